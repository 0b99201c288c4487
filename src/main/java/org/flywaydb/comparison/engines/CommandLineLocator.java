/*
 * Contract for finding the comparison engine executable that a performer launches.
 */
package org.flywaydb.comparison.engines;

import java.nio.file.Path;

interface CommandLineLocator {

    Path getCompareCommandLine();
}
