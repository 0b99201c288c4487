/*
 * Applies a snapshot file to a live database in stages that callers run in order. runDiff compares
 * the snapshot with the database and writes a diff artifact to a temporary zip. applyDiff turns
 * the chosen differences into a SQL script and runs the deploy command on it. runBaseline then
 * records the snapshot version in schema history. The two temporary paths are the state shared
 * between stages, so applyDiff depends on an earlier runDiff on the same instance, and close
 * removes both files.
 */
package org.flywaydb.provisioner.snapshots;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import lombok.CustomLog;

import org.flywaydb.comparison.core.CompareErrorCode;
import org.flywaydb.comparison.core.ComparisonPerformer;
import org.flywaydb.comparison.core.DiffRequest;
import org.flywaydb.comparison.core.GenerateRequest;
import org.flywaydb.comparison.core.models.ComparisonDirection;
import org.flywaydb.comparison.core.models.ComparisonMetadata;
import org.flywaydb.comparison.core.models.Difference;
import org.flywaydb.comparison.core.models.sources.DatabaseComparisonSource;
import org.flywaydb.comparison.core.models.sources.SnapshotComparisonSource;
import org.flywaydb.core.Flyway;
import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.ClassicConfiguration;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.output.BaselineResult;
import org.flywaydb.core.internal.configuration.extensions.DeployScriptFilenameConfigurationExtension;
import org.flywaydb.core.internal.util.CommandExtensionUtils;

@CustomLog
class SnapshotApplyOperation implements AutoCloseable {
    /**
     * Temporary zip that the diff writes and the generate step reads back.
     */
    private final Path diffArtifactPath;
    /**
     * Temporary SQL file that the generate step writes and the deploy command is pointed at.
     */
    private final Path deployScriptPath;
    private final Configuration configuration;
    private final DatabaseComparisonSource databaseSource;
    private final SnapshotComparisonSource snapshotSource;
    private final ComparisonPerformer comparisonPerformer;

    SnapshotApplyOperation(
            Configuration configuration,
            DatabaseComparisonSource databaseSource,
            SnapshotComparisonSource snapshotSource,
            ComparisonPerformer comparisonPerformer) {
        this.configuration = configuration;
        this.databaseSource = databaseSource;
        this.snapshotSource = snapshotSource;
        this.comparisonPerformer = comparisonPerformer;

        // Both files go in the JVM temp directory, and each gets its own random UUID, so separate
        // operations never share a file name.
        this.diffArtifactPath = Path.of(System.getProperty("java.io.tmpdir"), "snapshot-provisioner-artifact-" + UUID.randomUUID() + ".zip");
        this.deployScriptPath = Path.of(System.getProperty("java.io.tmpdir"), "snapshot-provisioner-script-" + UUID.randomUUID() + ".sql");
    }

    Collection<Difference> runDiff(ProgressLogger progress) {
        LOG.info("Comparing snapshot against " + configuration.getCurrentEnvironmentName());
        progress.log("Comparing snapshot against " + configuration.getCurrentEnvironmentName());
        // Labels the two sides of the comparison as "snapshot:" plus the snapshot path and "env:"
        // plus the environment name.
        ComparisonMetadata diffMetadata = new ComparisonMetadata("snapshot:" + snapshotSource.path(), "env:" + configuration.getCurrentEnvironmentName());
        // The snapshot is the source and the database the target, which matches the
        // SOURCE_TO_TARGET direction used later when generating the script.
        DiffRequest diffRequest = new DiffRequest(snapshotSource, databaseSource, diffArtifactPath, diffMetadata, false, true);
        // tryRun wraps any FlywayException that is not a configuration error as an
        // ENVIRONMENT_PROVISION error.
        return tryRun(() -> comparisonPerformer.diff(configuration, diffRequest, progress.subTask("diff-snapshot")));
    }

    void applyDiff(Collection<Difference> changes, ProgressLogger progress) {
        LOG.info("Applying changes from snapshot to " + configuration.getCurrentEnvironmentName());
        progress.log("Applying changes from snapshot to " + configuration.getCurrentEnvironmentName());
        // The timing covers both script generation and deployment, and is logged in milliseconds
        // once deploy returns.
        Instant startTime = Instant.now();
        runGenerate(changes, progress);
        runDeploy(progress);
        Duration duration = Duration.between(startTime, Instant.now());
        LOG.info(String.format("Applied snapshot to environment %s in %dms", configuration.getCurrentEnvironmentName(), duration.toMillis()));
    }

    void runBaseline(String version, ProgressLogger progress) {
        progress.log("Running baseline on " + configuration.getCurrentEnvironmentName());
        LOG.debug(String.format("Baselining environment %s to version %s", configuration.getCurrentEnvironmentName(), version));
        // The baseline runs through a separate Flyway instance, built from a ClassicConfiguration
        // that carries the snapshot version, a fixed description and the current environment name.
        ClassicConfiguration classicConfig = new ClassicConfiguration(configuration);
        classicConfig.setBaselineVersion(version);
        classicConfig.setBaselineDescription("Baseline from snapshot");
        classicConfig.setEnvironment(configuration.getCurrentEnvironmentName());

        tryRun(() -> {
            BaselineResult result = Flyway.configure()
                    .configuration(classicConfig)
                    .load()
                    .baseline();
            // A baseline that returns without success becomes an ENVIRONMENT_PROVISION error.
            // Because its code is not CONFIGURATION, tryRun wraps it again as the cause of "Failed
            // to provision with snapshot".
            if (!result.successfullyBaselined) {
                throw new FlywayException("Failed to provision environment due to baseline failure", CoreErrorCode.ENVIRONMENT_PROVISION);
            }
            // tryRun takes a Supplier, so this lambda has to return something even though baseline
            // yields no useful value.
            return null;
        });
    }

    private void runGenerate(Collection<Difference> changes, ProgressLogger progress) {
        progress.log("Generating deployment script");
        // Selects, by id, only the differences passed in from the artifact that runDiff wrote, and
        // targets deployScriptPath for the output.
        GenerateRequest generateRequest = new GenerateRequest(
                diffArtifactPath,
                ComparisonDirection.SOURCE_TO_TARGET,
                changes.stream().map(Difference::id).toList(),
                deployScriptPath);
        // This call is not wrapped by tryRun, so its exceptions reach the caller exactly as
        // thrown.
        comparisonPerformer.generateDeploymentScript(configuration, generateRequest, progress.subTask("generate-script"));
    }

    private void runDeploy(ProgressLogger progress) {
        progress.log("Deploying snapshot to " + configuration.getCurrentEnvironmentName());

        // Points the registered deploy-script filename extension at the generated script, then
        // runs the deploy command extension with no arguments.
        DeployScriptFilenameConfigurationExtension deployConfig = configuration.getPluginRegister().getPlugin(DeployScriptFilenameConfigurationExtension.class);
        deployConfig.setScriptFilename(deployScriptPath.toString());
        CommandExtensionUtils.runCommandExtension(configuration, "deploy", List.of());
    }

    @Override
    public void close() throws FlywayException {
        // deleteIfExists does not fail on a file that was never written, for example when the diff
        // threw before producing its artifact.
        deleteTemporaryFile(diffArtifactPath);
        deleteTemporaryFile(deployScriptPath);
    }

    /**
     * Lets CONFIGURATION errors through unchanged so that settings mistakes show up directly.
     * Every other FlywayException becomes the cause of a generic ENVIRONMENT_PROVISION error.
     * Exceptions of other types are not caught.
     */
    private static <T> T tryRun(Supplier<T> supplier) {
        try {
            return supplier.get();
        } catch (FlywayException e) {
            throw e.getErrorCode() == CoreErrorCode.CONFIGURATION
                    ? e
                    : new FlywayException("Failed to provision with snapshot", e, CoreErrorCode.ENVIRONMENT_PROVISION);
        }
    }

    /**
     * An IOException raised while deleting is turned into a FlywayException with the comparison
     * filesystem error code, so close can throw.
     */
    private static void deleteTemporaryFile(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException e) {
            throw new FlywayException(e.getMessage(), e, CompareErrorCode.COMPARISON_FILESYSTEM_ERROR);
        }
    }
}
