/*
 * Builds a deployment script by comparing a schema model, as the source, against a live database
 * target. The schema model factory builds the source, and the database factory builds the target
 * from the configured target, or from the current environment when none is set. The performer for
 * that pair diffs them into a temporary artifact, and every resulting difference goes to script
 * generation. A finally block deletes the temporary file on every exit path.
 */
package org.flywaydb.prepare.strategies;

import static org.flywaydb.prepare.strategies.PrepareStrategyResult.createResultWithScript;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.CustomLog;

import org.flywaydb.comparison.core.CompareErrorCode;
import org.flywaydb.comparison.core.ComparisonPerformerRegister;
import org.flywaydb.comparison.core.DiffRequest;
import org.flywaydb.comparison.core.GenerateRequest;
import org.flywaydb.comparison.core.models.ComparisonDirection;
import org.flywaydb.comparison.core.models.Difference;
import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.extensibility.LicenseGuard;
import org.flywaydb.core.extensibility.Tier;
import org.flywaydb.core.internal.configuration.extensions.PrepareScriptFilenameConfigurationExtension;
import org.flywaydb.develop.comparison.DatabaseComparisonSourceFactory;
import org.flywaydb.develop.comparison.SchemaModelComparisonSourceFactory;
import org.flywaydb.develop.configuration.ConfigParameterPathResolver;
import org.flywaydb.develop.diff.DiffConfigurationExtension;
import org.flywaydb.prepare.configuration.PrepareConfigurationExtension;
import org.flywaydb.prepare.telemetry.PrepareTelemetryModel;

@CustomLog
@AllArgsConstructor
public class PrepareFromSchemaModelStrategy implements PrepareStrategy {

    private final ConfigParameterPathResolver configPathResolver;
    /**
     * Matched case-insensitively against the source; selection also needs an Enterprise licence.
     */
    private static final String SCHEMA_MODEL_SOURCE = "schemaModel";

    @Override
    public boolean handlesSource(String source, Configuration config) {
        return SCHEMA_MODEL_SOURCE.equalsIgnoreCase(source) && LicenseGuard.isLicensed(config, List.of(Tier.ENTERPRISE));
    }

    @Override
    public PrepareStrategyResult generateDeploymentScript(Configuration config,
                                                          PrepareTelemetryModel telemetryModel,
                                                          ProgressLogger progress) {
        telemetryModel.setSourceType("schemaModel");

        var diffConfig = config.getPluginRegister().getPlugin(DiffConfigurationExtension.class);
        var prepareConfig = config.getPluginRegister().getPlugin(PrepareConfigurationExtension.class);
        var prepareScriptConfig = config.getPluginRegister().getPlugin(PrepareScriptFilenameConfigurationExtension.class);

        progress.pushSteps(6);
        // The configured source string is passed unchanged to the schema model factory, which
        // decides how to interpret it.
        var sourceFactory = new SchemaModelComparisonSourceFactory();
        var source = sourceFactory.createComparisonSource(prepareConfig.getSource(), config, diffConfig, progress.subTask("source"));

        var targetFactory = new DatabaseComparisonSourceFactory();
        // For example, with no target configured and a current environment named "default", the
        // comparison target is built from "default".
        var targetEnvironment = Optional.ofNullable(prepareConfig.getTarget()).orElseGet(config::getCurrentEnvironmentName);
        var target = targetFactory.createComparisonSource(targetEnvironment, config, diffConfig, progress.subTask("target"));

        var comparisonMetadata = diffConfig.getComparisonMetadata();
        var comparisonPerformer = ComparisonPerformerRegister.getComparisonPerformerByPairOrThrow(
                config,
                source.source(),
                target.source()
        );
        // Resolved and validated against the force flag before the temporary file exists, so an
        // invalid output path leaves nothing to clean up.
        var outputPath = configPathResolver.getAbsoluteFilePathAndValidate(config.getWorkingDirectory(),
                prepareScriptConfig.getScriptFilename(), prepareConfig.isForce());
        // Null until createTemporaryFile returns; if that call throws, it stays null and the
        // finally block skips deletion.
        Path artifactPath = null;
        try {
            artifactPath = createTemporaryFile(outputPath.getFileSystem());
            progress.log("Comparing source and target");
            var diffRequest = new DiffRequest(source.source(), target.source(), artifactPath, comparisonMetadata,
                    false, false);
            // All difference ids are kept with no change-set filtering, so two differences yield a
            // two-element change list and a script covering both.
            List<String> changes = comparisonPerformer.diff(
                            config,
                            diffRequest,
                            progress.subTask("comparison"))
                    .stream()
                    .map(Difference::id)
                    .toList();
            telemetryModel.setChangesCount(changes.size());

            progress.log("Generating deployment script");
            // An empty diff returns a no-op result, but the finally block still deletes the
            // artifact the comparison wrote.
            if (changes.isEmpty()) {
                progress.log("Skipping deployment script generation as no differences detected");
                return PrepareStrategyResult.createResultWithNoOp();
            }
            var request = new GenerateRequest(artifactPath, ComparisonDirection.SOURCE_TO_TARGET, changes, outputPath);
            return createResultWithScript(comparisonPerformer.generateDeploymentScript(
                    config,
                    request,
                    progress.subTask("generateDeploymentScript")
            ));
        } finally {
            // Deletion failures are logged as warnings and do not replace the method's result or
            // exception.
            if (artifactPath != null) {
                try {
                    Files.deleteIfExists(artifactPath);
                } catch (IOException e) {
                    LOG.warn("Unable to delete temporary file: " + artifactPath);
                }
            }
        }
    }

    /**
     * Places the artifact in java.io.tmpdir on the output path's file system, with a
     * flyway-prepare prefix and an .artifact.zip suffix. An IOException is rethrown as a
     * FlywayException tagged with the comparison file-system error code.
     */
    private Path createTemporaryFile(FileSystem fileSystem) {
        try {
            return Files.createTempFile(
                    fileSystem.getPath(System.getProperty("java.io.tmpdir")),
                    "flyway-prepare",
                    ".artifact.zip"
            );
        } catch (IOException e) {
            throw new FlywayException(
                    "Failed to create temporary file: " + e.getMessage(),
                    e,
                    CompareErrorCode.COMPARISON_FILESYSTEM_ERROR
            );
        }
    }

}
