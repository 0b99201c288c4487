/*
 * Applies changes to a live database in two stages. The comparison performer first writes a
 * deployment script for the chosen changes into a temporary file. A separate Flyway configuration,
 * built from the caller's one but pointed only at the target's environment, then runs that file
 * through the execute command. Failures in either stage are rethrown as FlywayExceptions with the
 * apply-to-target error code. The summary carries the script's warnings, its included dependencies
 * and an empty list of changed files.
 */
package org.flywaydb.develop.apply;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.flywaydb.comparison.core.CompareErrorCode;
import org.flywaydb.comparison.core.ComparisonPerformer;
import org.flywaydb.comparison.core.GenerateRequest;
import org.flywaydb.comparison.core.models.ApplySummary;
import org.flywaydb.comparison.core.models.ComparisonDirection;
import org.flywaydb.comparison.core.models.GeneratedDeploymentScript;
import org.flywaydb.comparison.core.models.sources.ComparisonSource;
import org.flywaydb.comparison.core.models.sources.DatabaseComparisonSource;
import org.flywaydb.core.Flyway;
import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.configuration.FluentConfiguration;
import org.flywaydb.core.internal.configuration.models.EnvironmentModel;
import org.flywaydb.core.internal.configuration.resolvers.ProvisionerMode;
import org.flywaydb.core.internal.proprietaryStubs.LicensingConfigurationExtensionStub;
import org.flywaydb.core.internal.util.CommandExtensionUtils;
import org.flywaydb.execute.ExecuteConfigurationExtension;

class ApplyToDatabaseStrategy implements ApplyStrategy {
    private final ComparisonPerformer comparisonPerformer;
    private final FlywayTelemetryManager telemetryManager;

    @Override
    public boolean accepts(ComparisonSource source) {
        // Accepts only database sources; the cast in apply depends on this check.
        return source instanceof DatabaseComparisonSource;
    }

    @Override
    public ApplySummary apply(Configuration config,
                              Path artifactPath,
                              ComparisonSource target,
                              Collection<String> changes,
                              ComparisonDirection comparisonDirection,
                              ProgressLogger progress) {
        // The script is generated in full before anything runs, so a generation failure leaves the
        // database untouched.
        var script = generateScript(config, artifactPath, changes, comparisonDirection, progress);
        executeScript(config, (DatabaseComparisonSource) target, script, progress);
        // No files are listed as changed because the changes go to the database, not to files.
        return new ApplySummary(script.warnings().stream().map(ApplyStrategy::toApplyMessage).toList(),
                script.includedDependencies().stream().toList(), List.of());
    }

    private GeneratedDeploymentScript generateScript(Configuration config,
                                          Path artifactPath,
                                          Collection<String> changes,
                                          ComparisonDirection comparisonDirection,
                                          ProgressLogger progress) {
        GeneratedDeploymentScript result;
        try {
            // A temp-file IOException surfaces here as a FlywayException and is caught below. It
            // is rethrown with the apply-to-target code, with the filesystem error kept as its
            // cause.
            var tempScriptPath = createTemporaryFile();
            var request = new GenerateRequest(
                    artifactPath, comparisonDirection, changes, tempScriptPath
            );

            result = comparisonPerformer.generateDeploymentScript(config, request, progress.subTask("generate"));
        } catch (FlywayException exception) {
            throw new FlywayException("Failed to generated script for applying to target database.",
                    exception, CompareErrorCode.COMPARISON_APPLY_TO_TARGET_FAILED);
        }

        // A missing generation result counts as a failure.
        return Optional.ofNullable(result)
            .orElseThrow(() -> new FlywayException("Failed to generated script for applying to target database.",
                    CompareErrorCode.COMPARISON_APPLY_TO_TARGET_FAILED));
    }

    private void executeScript(Configuration config,
                               DatabaseComparisonSource target,
                               GeneratedDeploymentScript generatedScript,
                               ProgressLogger progress) {
        try {
            // The execute run sees one environment, named default, built from the target's
            // environment.
            var environments = Map.of("default", target.environment().toEnvironmentModel());

            // Starting from the caller's configuration, it swaps in only that environment, skips
            // provisioning and clears any cached resolution of default, so an earlier resolved
            // default does not replace the target's settings.
            var executeConfig = Flyway.configure()
                .configuration(config)
                .allEnvironments(environments)
                .environment("default")
                .environmentProvisionMode(ProvisionerMode.Skip)
                .clearCachedResolvedEnvironment("default");

            var licenseKey = getLicenseKey(config);
            setLicenseKey(config, licenseKey);
            // The generated script is set on the execute plugin of the new configuration, not on
            // the caller's.
            executeConfig.getPluginRegister()
                .getPlugin(ExecuteConfigurationExtension.class)
                .setScriptFilenames(new String[]{generatedScript.location()});

            progress.log("Applying changes to target database.");
            // Runs the execute command with no flags; its FlywayExceptions are rethrown with the
            // apply-to-target code.
            CommandExtensionUtils.runCommandExtension(executeConfig, "execute", List.of(),
                    telemetryManager);
        } catch (FlywayException exception) {
            throw new FlywayException("Failed to apply generated script to target database.", exception,
                    CompareErrorCode.COMPARISON_APPLY_TO_TARGET_FAILED);
        }
    }

    private Path createTemporaryFile() {
        try {
            // deleteOnExit keeps the file until the JVM exits normally, so the execute step can
            // still read it.
            var outFile = Files.createTempFile("flyway-apply", ".gen.sql");
            outFile.toFile().deleteOnExit();
            return outFile;
        } catch (IOException e) {
            throw new FlywayException(e.getMessage(), e, CompareErrorCode.COMPARISON_FILESYSTEM_ERROR);
        }
    }

    /**
     * Takes the key of the first licensing plugin, or null when there is none.
     */
    private String getLicenseKey(Configuration configuration) {
        return configuration.getPluginRegister()
            .getPlugins(LicensingConfigurationExtensionStub.class).stream()
            .findFirst().map(LicensingConfigurationExtensionStub::getLicenseKey).orElse(null);
    }

    /**
     * A null key changes nothing; otherwise the key goes to the first licensing plugin of the
     * given configuration.
     */
    private void setLicenseKey(Configuration configuration, String key) {
        if (key != null) {
            configuration.getPluginRegister()
                .getPlugins(LicensingConfigurationExtensionStub.class).stream()
                .findFirst().ifPresent(p -> p.setLicenseKey(key));
        }
    }

    public ApplyToDatabaseStrategy(ComparisonPerformer comparisonPerformer,
                                   FlywayTelemetryManager telemetryManager) {
        this.comparisonPerformer = comparisonPerformer;
        this.telemetryManager = telemetryManager;
    }
}
