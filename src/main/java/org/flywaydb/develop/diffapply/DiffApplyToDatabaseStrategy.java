/*
 * Applies selected diff changes to a database. It asks the comparison performer to write a
 * deployment script for the chosen changes into a temporary file, then runs Flyway's deploy
 * command against the target environment with that script. Warnings from generation decide whether
 * deploy runs in a transaction. The warnings, minus the transaction-related ones, become the
 * returned summary, which lists no changed files. A FlywayException from either step is rethrown
 * with the apply-failed error code.
 */
package org.flywaydb.develop.diffapply;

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
import org.flywaydb.comparison.core.models.CompareWarning;
import org.flywaydb.comparison.core.models.ComparisonDirection;
import org.flywaydb.comparison.core.models.DiffApplySummary;
import org.flywaydb.comparison.core.models.DiffApplyWarning;
import org.flywaydb.comparison.core.models.GeneratedDeploymentScript;
import org.flywaydb.comparison.core.models.sources.ComparisonSource;
import org.flywaydb.comparison.core.models.sources.DatabaseComparisonSource;
import org.flywaydb.core.Flyway;
import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.configuration.FluentConfiguration;
import org.flywaydb.core.api.logging.Log;
import org.flywaydb.core.api.logging.LogFactory;
import org.flywaydb.core.internal.configuration.extensions.DeployScriptFilenameConfigurationExtension;
import org.flywaydb.core.internal.configuration.models.EnvironmentModel;
import org.flywaydb.core.internal.configuration.resolvers.ProvisionerMode;
import org.flywaydb.core.internal.proprietaryStubs.LicensingConfigurationExtensionStub;
import org.flywaydb.core.internal.util.CommandExtensionUtils;

class DiffApplyToDatabaseStrategy implements DiffApplyStrategy {

	private static final Log LOG = LogFactory.getLog(DiffApplyToDatabaseStrategy.class);

	private final ComparisonPerformer comparisonPerformer;
	private final FlywayTelemetryManager telemetryManager;

	@Override
	public boolean accepts(ComparisonSource source) {
		// The command calls apply only after this returns true, and the cast in apply depends on
		// that.
		return source instanceof DatabaseComparisonSource;
	}

    @Override
    public DiffApplySummary apply(
            Configuration config,
            Path artifactPath,
            ComparisonSource target,
            Collection<String> changes,
            ComparisonDirection direction,
            ProgressLogger progress) {
        GeneratedDeploymentScript script = generateScript(config, artifactPath, changes, direction, progress);

        deployScript(config, (DatabaseComparisonSource) target, script, progress);

        // Transaction warnings are dropped here because deployScript has already acted on them by
        // choosing the transaction mode; the rest are converted for the summary.
        List<DiffApplyWarning> warnings = script.warnings().stream()
                .filter(x -> x.type() != CompareWarning.WarningType.NO_TRANSACTION &&
                             x.type() != CompareWarning.WarningType.TRANSACTION_INCOMPATIBLE)
                .map(DiffApplyStrategy::toDiffApplyWarning)
                .toList();

        // The third list is empty since a database apply changes no files.
        return new DiffApplySummary(warnings, script.includedDependencies(), List.of());
    }

	private GeneratedDeploymentScript generateScript(
			Configuration configuration,
			Path artifactPath,
			Collection<String> changes,
			ComparisonDirection direction,
            ProgressLogger progress) {
		GeneratedDeploymentScript result;
		try {
			// The file is created inside the try, so a FlywayException from file creation is also
			// rewrapped as an apply failure.
			Path tempScriptPath = createTemporaryFile();
            GenerateRequest request = new GenerateRequest(artifactPath, direction, changes, tempScriptPath);
			result = comparisonPerformer.generateDeploymentScript(
                    configuration,
				request,
                    progress.subTask("generate"));
		} catch (FlywayException exception) {
			throw new FlywayException("Failed to generated script for applying to target database.", exception,
					CompareErrorCode.COMPARISON_APPLY_TO_TARGET_FAILED);
		}

		// A null script from the performer is treated as a failure rather than passed on to
		// deploy.
		return Optional.ofNullable(result).orElseThrow(() ->
				new FlywayException("Failed to generated script for applying to target database.",
						CompareErrorCode.COMPARISON_APPLY_TO_TARGET_FAILED));
	}

	private void deployScript(
			Configuration configuration,
			DatabaseComparisonSource target,
			GeneratedDeploymentScript generatedScript,
            ProgressLogger progress) {
		boolean transactionIncompatibleObjects = generatedScript.warnings().stream()
			.anyMatch(
				x -> x.type() == CompareWarning.WarningType.TRANSACTION_INCOMPATIBLE
			);
		// Example: with executeInTransaction configured true, a TRANSACTION_INCOMPATIBLE warning
		// still makes deploy run without a transaction; without such a warning the configured
		// setting is used.
		boolean executeInTransaction = !transactionIncompatibleObjects && configuration.isExecuteInTransaction();
		if (transactionIncompatibleObjects) {
			LOG.info("Detected objects which cannot be run in a transaction. Apply will be run without a transaction.");
		}

		try {
			// The target's environment is registered under the name default and then selected, so
			// deploy connects to the diff target rather than the original configuration's
			// environment.
			Map<String, EnvironmentModel> environments = Map.of(
				"default",
				target.environment().toEnvironmentModel()
			);
			// Provisioning is skipped, and any cached resolution of default is cleared so the
			// newly supplied environment model is the one resolved.
			FluentConfiguration deployConfig = Flyway.configure()
				.configuration(configuration)
				.allEnvironments(environments)
				.executeInTransaction(executeInTransaction)
				.environment("default")
				.provisionMode(ProvisionerMode.Skip)
				.clearCachedResolvedEnvironment("default");

			// Reads the license key from the licensing extension and sets it back on it
			String licenseKey = getLicenseKey(configuration);
			setLicenseKey(configuration, licenseKey);

			// The script location is set on the plugin of deployConfig, not the original
			// configuration, so deploy picks up the generated file.
			deployConfig.getPluginRegister()
				.getPlugin(DeployScriptFilenameConfigurationExtension.class)
				.setScriptFilename(generatedScript.location());

			progress.log("Applying changes to target database.");

			// Runs the deploy command extension with no extra parameters, reporting to the same
			// telemetry manager as the command.
			CommandExtensionUtils.runCommandExtension(deployConfig, "deploy", List.of(), telemetryManager);
		} catch (FlywayException exception) {
			throw new FlywayException("Failed to apply generated script to target database.", exception,
					CompareErrorCode.COMPARISON_APPLY_TO_TARGET_FAILED);
		}
	}

	private Path createTemporaryFile() {
		try {
			Path outFile = Files.createTempFile("flyway-apply", ".gen.sql");
			// deleteOnExit removes the file only at JVM shutdown, so it is still there when deploy
			// reads it.
			outFile.toFile().deleteOnExit();
			return outFile;
		} catch (IOException e) {
			throw new FlywayException(e.getMessage(), e, CompareErrorCode.COMPARISON_FILESYSTEM_ERROR);
		}
	}

	/**
	 * Takes the key of the first registered licensing plugin, or null when there is no such plugin
	 * or it has no key.
	 */
	private String getLicenseKey(Configuration configuration) {
		return configuration.getPluginRegister()
			.getPlugins(LicensingConfigurationExtensionStub.class)
			.stream()
			.findFirst()
			.map(LicensingConfigurationExtensionStub::getLicenseKey)
			.orElse(null);
	}

	private void setLicenseKey(Configuration configuration, String key) {
		// A null key leaves the plugin unchanged.
		if (key != null) {
			configuration.getPluginRegister()
				.getPlugins(LicensingConfigurationExtensionStub.class)
				.stream()
				.findFirst()
				.ifPresent(p -> p.setLicenseKey(key));
		}
	}

public DiffApplyToDatabaseStrategy(ComparisonPerformer comparisonPerformer, FlywayTelemetryManager telemetryManager) {
    this.comparisonPerformer = comparisonPerformer;
    this.telemetryManager = telemetryManager;
}
}
