/*
 * Contract for running one SQL script file against the configured database and reporting its
 * results.
 */
package org.flywaydb.deploy;

import java.nio.file.Path;

import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.configuration.Configuration;

interface ScriptDeployer {

    DeployResult deploy(Configuration config, Path scriptPath, ProgressLogger progressLogger);
}
