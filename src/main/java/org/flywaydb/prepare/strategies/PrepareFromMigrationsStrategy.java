/*
 * Produces a deployment script by running a dry-run migrate against the target environment and
 * saving the SQL it would have executed. The dry-run output is buffered in memory. Only when at
 * least one migration would run is the output path validated and the buffer written there,
 * creating any missing parent directories.
 */
package org.flywaydb.prepare.strategies;

import static org.flywaydb.prepare.strategies.PrepareStrategyResult.createResultWithNoOp;
import static org.flywaydb.prepare.strategies.PrepareStrategyResult.createResultWithScript;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.flywaydb.comparison.core.models.GeneratedDeploymentScript;
import org.flywaydb.core.Flyway;
import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.extensibility.LicenseGuard;
import org.flywaydb.core.extensibility.Tier;
import org.flywaydb.core.internal.configuration.extensions.PrepareScriptFilenameConfigurationExtension;
import org.flywaydb.develop.configuration.ConfigParameterPathResolver;
import org.flywaydb.prepare.configuration.PrepareConfigurationExtension;
import org.flywaydb.prepare.exceptions.FlywayPrepareCommandException;
import org.flywaydb.prepare.telemetry.PrepareTelemetryModel;

@AllArgsConstructor
public class PrepareFromMigrationsStrategy implements PrepareStrategy {

    private final ConfigParameterPathResolver configPathResolver;
    /**
     * Compared case-insensitively, so "Migrations" or "MIGRATIONS" also select this strategy,
     * given a Premium licence.
     */
    private static final String MIGRATIONS_SOURCE = "migrations";

    @Override
    public boolean handlesSource(String source, Configuration config) {
        return MIGRATIONS_SOURCE.equalsIgnoreCase(source) && LicenseGuard.isLicensed(config, Tier.PREMIUM);
    }

    @Override
    public PrepareStrategyResult generateDeploymentScript(Configuration config,
                                                          PrepareTelemetryModel telemetryModel,
                                                          ProgressLogger progress) {
        telemetryModel.setSourceType("migrations");
        progress.pushSteps(1);

        var prepareConfig = config.getPluginRegister().getPlugin(PrepareConfigurationExtension.class);
        var prepareScriptConfig = config.getPluginRegister().getPlugin(PrepareScriptFilenameConfigurationExtension.class);

        progress.log("Generating deployment script");

        var dryRun = new ByteArrayOutputStream();
        // A null target falls back to the configuration's current environment name.
        var targetEnvironment = Optional.ofNullable(prepareConfig.getTarget()).orElseGet(config::getCurrentEnvironmentName);

        // A new Flyway instance copies the configuration, overrides the environment, and sends the
        // dry-run SQL into the in-memory buffer.
        var result = Flyway.configure().configuration(config)
                .environment(targetEnvironment)
                .dryRunOutput(dryRun).load().migrate();

        // Zero pending migrations means nothing is written and the output path is never checked.
        if (result.migrationsExecuted == 0) return createResultWithNoOp();

        var outputPath = configPathResolver.getAbsoluteFilePathAndValidate(config.getWorkingDirectory(),
                prepareScriptConfig.getScriptFilename(), prepareConfig.isForce());

        // Parent directories are created first, so a script filename inside a new folder still
        // works; the whole buffer is copied in one write.
        try (OutputStream outputStream =
                     Files.newOutputStream(Files.createDirectories(outputPath.getParent()).resolve(outputPath.getFileName()))) {
            dryRun.writeTo(outputStream);

            // Only the script path is filled in; the other two fields are null for this source.
            return createResultWithScript(new GeneratedDeploymentScript(outputPath.toString(), null, null));
        } catch (IOException e) {
            throw new FlywayPrepareCommandException("Failed to write out deployment script to " + outputPath, e);
        }
    }
}
