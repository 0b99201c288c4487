/*
 * Provisions an environment from a database backup: it creates the database if a matching create
 * strategy finds it missing, restores a backup through a restorer chosen by BackupServiceLocator,
 * then baselines if the restored database has no schema history. postProvision stops right after
 * the create step when a schema history table already exists, while postReprovision always
 * restores. Both paths check the Enterprise licence first and run the dry-run check before any
 * step that changes the database. Both record outcome flags on a telemetry model that
 * try-with-resources closes on every exit.
 */
package org.flywaydb.provisioner.backup;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import lombok.AllArgsConstructor;

import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.logging.Log;
import org.flywaydb.core.api.logging.LogFactory;
import org.flywaydb.core.extensibility.LicenseGuard;
import org.flywaydb.core.extensibility.Tier;
import org.flywaydb.core.internal.configuration.models.ResolvedEnvironment;
import org.flywaydb.core.internal.configuration.resolvers.EnvironmentProvisioner;
import org.flywaydb.core.internal.configuration.resolvers.PropertyResolverContext;
import org.flywaydb.core.internal.configuration.resolvers.ProvisionerConfiguration;
import org.flywaydb.core.internal.util.StringUtils;
import org.flywaydb.provisioner.backup.config.BackupProvisionerConfigurationExtension;
import org.flywaydb.provisioner.common.BaselinePerformer;
import org.flywaydb.provisioner.common.SchemaHistoryManager;

/**
 * An environment provisioner that can create and/or restore a backup to a new or non-existent environment.
 */
@AllArgsConstructor
public class BackupProvisioner implements EnvironmentProvisioner {

    private static final Log LOG = LogFactory.getLog(BackupProvisioner.class);

    /**
     * Collaborators for history checks, plugin lookup and baselining; the Lombok all-args
     * constructor lets callers supply their own, while the no-arg constructor below builds
     * defaults.
     */
    private final SchemaHistoryManager schemaHistoryManager;
    private final BackupServiceLocator backupServiceLocator;
    private final BaselinePerformer baselinePerformer;

    public BackupProvisioner() {
        this.schemaHistoryManager = new SchemaHistoryManager();
        this.backupServiceLocator = new BackupServiceLocator();
        this.baselinePerformer = new BaselinePerformer();
    }

    @Override
    public String getName() {
        // Also the key under which restoreBackup and runBaselineIfNeeded fetch this provisioner's
        // configuration, so changing it changes which configuration section is read.
        return "backup";
    }

    @Override
    public boolean isLicensed(Configuration configuration) {
        // Licensed only at the Enterprise tier.
        return LicenseGuard.isLicensed(configuration, List.of(Tier.ENTERPRISE));
    }

    @Override
    public Class<?> getConfigClass() {
        return BackupProvisionerConfigurationExtension.class;
    }

    @Override
    public void postProvision(PropertyResolverContext context,
                              ResolvedEnvironment resolvedEnvironment,
                              ProgressLogger progress) {
        // The licence check runs before the telemetry model is opened and before any database
        // work.
        LicenseGuard.guard(context.getConfiguration(), List.of(Tier.ENTERPRISE), "Backup Provisioner");
        // Closed on the early return and on exceptions too; success stays false unless the last
        // line of the block is reached.
        try (BackupProvisionerEventTelemetryModel telemetryModel = new BackupProvisionerEventTelemetryModel(context.getTelemetryManager())) {
            // Only the first strategy that handles the environment is used; with none, no creation
            // is attempted.
            backupServiceLocator.findCreateStrategy(context, resolvedEnvironment).ifPresent(createDatabaseStrategy -> {
                if (!createDatabaseStrategy.databaseExists(context, resolvedEnvironment)) {
                    // The dry-run check sits inside this branch, so an existing database with
                    // schema history can still pass through in dry-run mode.
                    ProvisionerConfiguration.requireDryRunUnsetForProvision(context);
                    telemetryModel.setCreateRequested(true);
                    progress.log("Creating database for `" + context.getEnvironmentName() + "` environment");
                    createDatabaseStrategy.createDatabase(context, resolvedEnvironment);
                }
            });

            // An existing schema history table means the environment counts as provisioned:
            // restore and baseline are skipped, yet the run is still recorded as successful.
            if (schemaHistoryManager.schemaHistoryExists(context, resolvedEnvironment)) {
                LOG.debug(String.format("Schema history table already exists for environment %s, provisioning skipped", context.getEnvironmentName()));
                telemetryModel.setProvisionSkipped(true);
                telemetryModel.setSuccess(true);
                return;
            }

            // Checked again here because the restore below changes the database even when no
            // creation happened.
            ProvisionerConfiguration.requireDryRunUnsetForProvision(context);

            restoreBackup(context, resolvedEnvironment, progress);
            runBaselineIfNeeded(context, resolvedEnvironment, telemetryModel, progress);

            telemetryModel.setSuccess(true);
        }
    }

    @Override
    public void postReprovision(PropertyResolverContext context,
                                ResolvedEnvironment resolvedEnvironment,
                                ProgressLogger progress) {
        LicenseGuard.guard(context.getConfiguration(), List.of(Tier.ENTERPRISE), "Backup Provisioner");
        try (BackupProvisionerEventTelemetryModel telemetryModel = new BackupProvisionerEventTelemetryModel(context.getTelemetryManager())) {
            telemetryModel.setReprovision(true);

            // Unconditional and first, since reprovisioning always restores and so always changes
            // the database.
            ProvisionerConfiguration.requireDryRunUnsetForReprovision(context);

            // Same create step as postProvision, without its own dry-run check because the one
            // above already ran.
            backupServiceLocator.findCreateStrategy(context, resolvedEnvironment).ifPresent(createDatabaseStrategy -> {
                if (!createDatabaseStrategy.databaseExists(context, resolvedEnvironment)) {
                    telemetryModel.setCreateRequested(true);
                    progress.log("Creating database for `" + context.getEnvironmentName() + "` environment");
                    createDatabaseStrategy.createDatabase(context, resolvedEnvironment);
                }
            });

            // No schema-history check here: reprovisioning restores over whatever the database
            // holds.
            restoreBackup(context, resolvedEnvironment, progress);
            runBaselineIfNeeded(context, resolvedEnvironment, telemetryModel, progress);

            telemetryModel.setSuccess(true);
        }
    }

    /**
     * Fetches the backup configuration under this provisioner's name and picks a restorer, which
     * throws if none handles the environment. It then hands the configuration, unresolved, to the
     * restorer and logs how long the restore took.
     */
    private void restoreBackup(PropertyResolverContext context,
                               ResolvedEnvironment resolvedEnvironment,
                               ProgressLogger progress) {
        BackupProvisionerConfigurationExtension provisionerConfig = (BackupProvisionerConfigurationExtension) context.getResolverConfigurationOrThrow(getName());
        DatabaseBackupRestorer backupRestorer = backupServiceLocator.getBackupRestorer(context, resolvedEnvironment);
        progress.log("Restoring backup to environment " + context.getEnvironmentName());
        // Logs the configured version and path as written, before any placeholder resolution.
        LOG.debug(String.format("Restoring backup to environment %s to version %s using backup file %s",
                context.getEnvironmentName(), provisionerConfig.getBackupVersion(), provisionerConfig.getBackupFilePath()));
        // The timing brackets only the restorer call, not the lookup above it.
        Instant restoreStart = Instant.now();

        backupRestorer.restoreBackup(context, resolvedEnvironment, provisionerConfig, progress);

        // For example, a restore taking 2.5 seconds is logged as 2500ms.
        Duration restoreDuration = Duration.between(restoreStart, Instant.now());
        LOG.info(String.format("Restored backup to environment %s in %dms", context.getEnvironmentName(), restoreDuration.toMillis()));
    }

    /**
     * Runs after the restore: if the backup carried its own schema history table nothing more
     * happens; otherwise the configured version is resolved and used to baseline.
     */
    private void runBaselineIfNeeded(PropertyResolverContext context,
                                     ResolvedEnvironment resolvedEnvironment,
                                     BackupProvisionerEventTelemetryModel telemetryModel,
                                     ProgressLogger progress) {
        if (schemaHistoryManager.schemaHistoryExists(context, resolvedEnvironment)) {
            LOG.debug("Schema history table already exists in restored database, skipping baseline");
        } else {
            BackupProvisionerConfigurationExtension provisionerConfig = (BackupProvisionerConfigurationExtension) context.getResolverConfigurationOrThrow(getName());
            // The version is resolved (e.g. ${env.NAME}) before it is checked and used.
            String backupVersion = context.resolveValue(provisionerConfig.getBackupVersion(), progress);

            // A missing or blank resolved version is a configuration error, because without
            // history or a version there is nothing to baseline to.
            if (!StringUtils.hasText(backupVersion)) {
                throw new FlywayException("Backup version not specified - either the backup file being restored must contain a " + context.getConfiguration().getTable() + " table or the backup version parameter must be specified", CoreErrorCode.CONFIGURATION);
            }
            progress.log("Running baseline on " + context.getEnvironmentName());
            LOG.debug(String.format("Baselining environment %s to version %s", context.getEnvironmentName(), backupVersion));

            // Set before the baseline call, so telemetry records that a baseline was needed even
            // if it throws.
            telemetryModel.setBaselineRequired(true);
            baselinePerformer.baseline(context, resolvedEnvironment, backupVersion, "Baseline from backup");
        }
    }
}
