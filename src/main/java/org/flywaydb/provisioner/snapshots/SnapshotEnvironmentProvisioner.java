/*
 * Provisions or reprovisions an environment's database from a snapshot file, and is licensed only
 * for the Enterprise tier. Both entry points first make sure the database exists, creating it
 * through the located create strategy when it does not. They then call provision, which diffs the
 * snapshot against the database, applies any differences, drops any schema history table present
 * afterwards, and baselines at the configured snapshot version. postProvision skips all of this
 * when schema history already exists, while postReprovision always reapplies and may clean first.
 * Each run records its choices and outcome in a telemetry model that is closed when the run ends.
 */
package org.flywaydb.provisioner.snapshots;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.CustomLog;

import org.flywaydb.comparison.core.models.Difference;
import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.extensibility.LicenseGuard;
import org.flywaydb.core.extensibility.Tier;
import org.flywaydb.core.internal.configuration.ConfigUtils;
import org.flywaydb.core.internal.configuration.models.ResolvedEnvironment;
import org.flywaydb.core.internal.configuration.resolvers.EnvironmentProvisioner;
import org.flywaydb.core.internal.configuration.resolvers.PropertyResolverContext;
import org.flywaydb.core.internal.configuration.resolvers.ProvisionerConfiguration;
import org.flywaydb.provisioner.common.SchemaHistoryManager;
import org.flywaydb.provisioner.createdatabase.CreateEnvironmentStrategy;

@CustomLog
@AllArgsConstructor
public class SnapshotEnvironmentProvisioner implements EnvironmentProvisioner {
    private final SchemaHistoryManager schemaHistoryManager;
    /**
     * Supplies both the create strategy and the clean performer.
     */
    private final CreateDatabaseStrategyLocator createDatabaseStrategyLocator;
    private final SnapshotApplyOperationFactory operationFactory;

    /**
     * Default wiring; the Lombok all-args constructor allows other collaborators to be passed in
     * instead.
     */
    public SnapshotEnvironmentProvisioner() {
        this.schemaHistoryManager = new SchemaHistoryManager();
        this.createDatabaseStrategyLocator = new CreateDatabaseStrategyLocator();
        this.operationFactory = new SnapshotApplyOperationFactory();
    }

    @Override
    public String getName() {
        return "snapshot";
    }

    @Override
    public boolean isLicensed(Configuration configuration) {
        return LicenseGuard.isLicensed(configuration, List.of(Tier.ENTERPRISE));
    }

    @Override
    public Class<?> getConfigClass() {
        return SnapshotEnvironmentProvisionerConfigurationExtension.class;
    }

    @Override
    public void postProvision(PropertyResolverContext context, ResolvedEnvironment resolvedEnvironment, ProgressLogger progress) {
        // isLicensed only reports the tier, whereas this guard stops the run when the Enterprise
        // tier is missing.
        LicenseGuard.guard(context.getConfiguration(), List.of(Tier.ENTERPRISE), "Snapshot Provisioner");
        // success is set only at the end of each path, so if anything throws, the model is closed
        // with success still false.
        try (SnapshotProvisionerEventTelemetryModel telemetryModel = new SnapshotProvisionerEventTelemetryModel(context.getTelemetryManager())) {
            CreateEnvironmentStrategy createDatabaseStrategy = createDatabaseStrategyLocator.getCreateStrategy(context, resolvedEnvironment);
            if (!createDatabaseStrategy.databaseExists(context, resolvedEnvironment)) {
                telemetryModel.setCreateRequested(true);
                // The dry-run check happens only when a database has to be created here or further
                // down before provisioning, so a dry run against an environment that is already
                // provisioned returns without it.
                ProvisionerConfiguration.requireDryRunUnsetForProvision(context);
                progress.log("Creating database for `" + context.getEnvironmentName() + "` environment");
                createDatabaseStrategy.createDatabase(context, resolvedEnvironment);
            }

            // An existing schema history marks the environment as already provisioned. The run is
            // recorded as skipped and successful, and the snapshot is not applied.
            if (schemaHistoryManager.schemaHistoryExists(context, resolvedEnvironment)) {
                telemetryModel.setProvisionSkipped(true);
                telemetryModel.setSuccess(true);
                LOG.debug("No provisioning required");
                return;
            }

            progress.log("Provisioning `" + context.getEnvironmentName() + "` environment from snapshot");
            ProvisionerConfiguration.requireDryRunUnsetForProvision(context);
            provision(context, resolvedEnvironment, telemetryModel, progress);
            telemetryModel.setSuccess(true);
        }
    }

    @Override
    public void postReprovision(PropertyResolverContext context, ResolvedEnvironment resolvedEnvironment, ProgressLogger progress) {
        LicenseGuard.guard(context.getConfiguration(), List.of(Tier.ENTERPRISE), "Snapshot Provisioner");
        try (SnapshotProvisionerEventTelemetryModel telemetryModel = new SnapshotProvisionerEventTelemetryModel(context.getTelemetryManager())) {
            telemetryModel.setReprovision(true);
            // When reprovisioning, the dry-run check comes before any create or clean step.
            ProvisionerConfiguration.requireDryRunUnsetForReprovision(context);
            // Read here only for cleanOnReprovision; provision reads the same settings again and
            // validates them.
            SnapshotEnvironmentProvisionerConfigurationExtension snapshotConfig = (SnapshotEnvironmentProvisionerConfigurationExtension) context.getResolverConfigurationOrThrow(getName());
            CreateEnvironmentStrategy createDatabaseStrategy = createDatabaseStrategyLocator.getCreateStrategy(context, resolvedEnvironment);
            if (!createDatabaseStrategy.databaseExists(context, resolvedEnvironment)) {
                telemetryModel.setCreateRequested(true);
                progress.log("Creating database for `" + context.getEnvironmentName() + "` environment");
                createDatabaseStrategy.createDatabase(context, resolvedEnvironment);
            } else if (snapshotConfig.cleanOnReprovision()) {
                telemetryModel.setCleanRequested(true);
                progress.log("Cleaning database for `" + context.getEnvironmentName() + "` environment");
                createDatabaseStrategyLocator.getCleanStrategy().reprovision(context, resolvedEnvironment);
            }

            progress.log("Reprovisioning `" + context.getEnvironmentName() + "` environment from snapshot");
            provision(context, resolvedEnvironment, telemetryModel, progress);
            telemetryModel.setSuccess(true);
        }
    }

    private void provision(PropertyResolverContext context, ResolvedEnvironment resolvedEnvironment, SnapshotProvisionerEventTelemetryModel telemetryModel, ProgressLogger progress) {
        progress.log("Provisioning environment " + context.getEnvironmentName() + " with snapshot");
        SnapshotEnvironmentProvisionerConfigurationExtension snapshotConfig = (SnapshotEnvironmentProvisionerConfigurationExtension) context.getResolverConfigurationOrThrow(getName());
        // Throws CONFIGURATION errors when filename or snapshotVersion is missing, which tryRun
        // elsewhere lets through unchanged.
        snapshotConfig.validate(context.getEnvironmentName());
        // The filename goes through the working-directory helper and is then made absolute, so the
        // diff metadata records a full path.
        Path snapshotPath = Path.of(ConfigUtils.getFilenameWithWorkingDirectory(snapshotConfig.filename(), context.getConfiguration())).toAbsolutePath();

        // try-with-resources removes the temporary diff artifact and script whether provisioning
        // succeeds or throws.
        try (SnapshotApplyOperation operation = operationFactory.createWithConfigCopy(context, resolvedEnvironment, snapshotPath)) {
            Collection<Difference> differences = operation.runDiff(progress);
            LOG.info(differences.size() + " differences found between snapshot and target environment");
            // When there are no differences, generate and deploy are skipped, but the baseline
            // still runs.
            if (!differences.isEmpty()) {
                operation.applyDiff(differences, progress);
            }
            // Any history table present after the snapshot is applied is dropped, so the baseline
            // that follows starts a fresh history at the snapshot version.
            if (schemaHistoryManager.schemaHistoryExists(context, resolvedEnvironment)) {
                LOG.info("Schema history table already exists after provision, resetting schema history");
                telemetryModel.setResetHistoryRequired(true);
                tryRun(() -> schemaHistoryManager.dropSchemaHistory(context, resolvedEnvironment));
            }
            operation.runBaseline(snapshotConfig.snapshotVersion(), progress);
        }
    }

    /**
     * Uses the same error mapping as SnapshotApplyOperation.tryRun, but for actions that return
     * nothing.
     */
    private static void tryRun(Runnable runnable) {
        try {
            runnable.run();
        } catch (FlywayException e) {
            throw e.getErrorCode() == CoreErrorCode.CONFIGURATION
                    ? e
                    : new FlywayException("Failed to provision with snapshot", e, CoreErrorCode.ENVIRONMENT_PROVISION);
        }
    }
}
