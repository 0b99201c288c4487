/*
 * Contract for one way of preparing a deployment script: handlesSource decides from the source
 * string and the licence whether an implementation applies, and generateDeploymentScript then
 * produces the result.
 */
package org.flywaydb.prepare.strategies;

import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.prepare.telemetry.PrepareTelemetryModel;

public interface PrepareStrategy {
    boolean handlesSource(String source, Configuration config);

    PrepareStrategyResult generateDeploymentScript(Configuration config,
                                                   PrepareTelemetryModel telemetryModel,
                                                   ProgressLogger progress);
}
