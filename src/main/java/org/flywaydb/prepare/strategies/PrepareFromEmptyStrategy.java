/*
 * Recognises the literal source "empty" so that it can be rejected explicitly.
 */
package org.flywaydb.prepare.strategies;

import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.prepare.exceptions.FlywayPrepareCommandException;
import org.flywaydb.prepare.telemetry.PrepareTelemetryModel;

public class PrepareFromEmptyStrategy implements PrepareStrategy {
    @Override
    public boolean handlesSource(String source, Configuration config) {
        // Matching is case-sensitive and, unlike the other strategies, needs no licence.
        return "empty".equals(source);
    }

    @Override
    public PrepareStrategyResult generateDeploymentScript(Configuration config,
                                                          PrepareTelemetryModel telemetryModel,
                                                          ProgressLogger progress) {
        // Choosing this strategy always ends the prepare command with this exception; no result is
        // ever produced.
        throw new FlywayPrepareCommandException("Empty source is not supported");
    }
}
