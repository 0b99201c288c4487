/*
 * Builds a deployment script by comparing two configured database environments directly.
 * generateDeploymentScript creates comparison sources for the configured source and target and
 * picks a performer that supports that pair. It diffs them into a temporary artifact file, then
 * generates a source-to-target script covering every difference found. The temporary artifact
 * lives in the java.io.tmpdir directory on the output path's file system, and a finally block
 * deletes it whether generation succeeds, returns early or throws.
 */
package org.flywaydb.prepare.strategies;

import static org.flywaydb.prepare.strategies.PrepareStrategyResult.createResultWithScript;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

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
import org.flywaydb.develop.configuration.ConfigParameterPathResolver;
import org.flywaydb.develop.diff.DiffConfigurationExtension;
import org.flywaydb.prepare.configuration.PrepareConfigurationExtension;
import org.flywaydb.prepare.telemetry.PrepareTelemetryModel;

@CustomLog
@AllArgsConstructor
public class PrepareFromDatabaseStrategy implements PrepareStrategy {

    /**
     * Resolves and validates the output script path before any temporary file is created.
     */
    private final ConfigParameterPathResolver configPathResolver;

    @Override
    public boolean handlesSource(String source, Configuration config) {
        // The source argument is not consulted, so any call under an Enterprise licence returns
        // true whatever the source string is.
        return LicenseGuard.isLicensed(config, List.of(Tier.ENTERPRISE));
    }

    @Override
    public PrepareStrategyResult generateDeploymentScript(Configuration config,
                                                          PrepareTelemetryModel telemetryModel,
                                                          ProgressLogger progress) {
        telemetryModel.setSourceType("database");

        var diffConfig = config.getPluginRegister().getPlugin(DiffConfigurationExtension.class);
        var prepareConfig = config.getPluginRegister().getPlugin(PrepareConfigurationExtension.class);
        var prepareScriptConfig = config.getPluginRegister().getPlugin(PrepareScriptFilenameConfigurationExtension.class);

        progress.pushSteps(6);
        // Separate factory instances build the source and the target, each reporting under its own
        // progress subtask.
        var sourceFactory = new DatabaseComparisonSourceFactory();
        var source = sourceFactory.createComparisonSource(prepareConfig.getSource(), config, diffConfig,
                progress.subTask("source"));
        var targetFactory = new DatabaseComparisonSourceFactory();
        var target = targetFactory.createComparisonSource(prepareConfig.getTarget(), config, diffConfig,
                progress.subTask("target"));

        var comparisonMetadata = diffConfig.getComparisonMetadata();
        var comparisonPerformer = ComparisonPerformerRegister.getComparisonPerformerByPairOrThrow(config, source.source(),
                target.source());
        // The output path is validated, honouring the force flag, before the comparison runs, so a
        // rejected path fails before any diff work.
        var outputPath = configPathResolver.getAbsoluteFilePathAndValidate(config.getWorkingDirectory(),
                prepareScriptConfig.getScriptFilename(), prepareConfig.isForce());
        // Stays null until creation succeeds, so the finally block skips deletion when the
        // temporary file was never made.
        Path artifactPath = null;
        try {
            artifactPath = createTemporaryFile(outputPath.getFileSystem());
            progress.log("Comparing source and target");
            var diffRequest =
                    new DiffRequest(source.source(), target.source(), artifactPath, comparisonMetadata, false, false);
            // No change-set filter is applied here: every difference id goes into the script
            // request.
            List<String> changes = comparisonPerformer.diff(config, diffRequest, progress.subTask("comparison")).stream()
                    .map(Difference::id)
                    .toList();
            telemetryModel.setChangesCount(changes.size());
            progress.log("Generating deployment script");
            if (changes.isEmpty()) {
                progress.log("Skipping deployment script generation as no differences detected");
                return PrepareStrategyResult.createResultWithNoOp();
            }
            var request = new GenerateRequest(artifactPath, ComparisonDirection.SOURCE_TO_TARGET, changes, outputPath);
            return createResultWithScript(comparisonPerformer.generateDeploymentScript(
                    config, request, progress.subTask("generateDeploymentScript")));
        } finally {
            // A failed delete is only logged as a warning, so cleanup problems do not replace the
            // returned result or an exception thrown from the try block.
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
     * Creates an empty file named flyway-prepare plus a generated part plus .artifact.zip in
     * java.io.tmpdir, resolved on the given file system so it matches the output path's file
     * system. An IOException becomes a FlywayException carrying the comparison file-system error
     * code.
     */
    private Path createTemporaryFile(FileSystem fileSystem) {
        try {
            return Files.createTempFile(fileSystem.getPath(System.getProperty("java.io.tmpdir")), "flyway-prepare",
                    ".artifact.zip");
        } catch (IOException e) {
            throw new FlywayException(
                    "Failed to create temporary file: " + e.getMessage(),
                    e,
                    CompareErrorCode.COMPARISON_FILESYSTEM_ERROR
            );
        }
    }

}
