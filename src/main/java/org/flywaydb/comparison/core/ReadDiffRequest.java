/*
 * Input to readDiff: artifact path and whether definitions are included.
 */
package org.flywaydb.comparison.core;

import java.nio.file.Path;

public record ReadDiffRequest(Path artifactPath, boolean includeDefinitions) {
}
