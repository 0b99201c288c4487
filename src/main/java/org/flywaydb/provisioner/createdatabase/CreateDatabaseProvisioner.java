/*
 * Makes sure the database named by a resolved environment exists, as an Enterprise-tier
 * provisioner. Both entry points check the licence, pick a database-specific strategy through the
 * locator, and record the outcome in a telemetry model that the try-with-resources block closes on
 * every exit. Provisioning creates the database only when it is missing. Reprovisioning cleans an
 * existing database or creates a missing one, and the configuration extension's allowClean flag
 * can refuse the clean.
 */
package org.flywaydb.provisioner.createdatabase;

import java.util.List;

import lombok.AllArgsConstructor;

import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.extensibility.LicenseGuard;
import org.flywaydb.core.extensibility.Tier;
import org.flywaydb.core.internal.configuration.models.ResolvedEnvironment;
import org.flywaydb.core.internal.configuration.resolvers.EnvironmentProvisioner;
import org.flywaydb.core.internal.configuration.resolvers.PropertyResolverContext;
import org.flywaydb.core.internal.configuration.resolvers.ProvisionerConfiguration;

@AllArgsConstructor
public class CreateDatabaseProvisioner implements EnvironmentProvisioner {

    /**
     * Chooses the create strategy on each call and supplies the clean performer; Lombok's all-args
     * constructor lets a different locator be passed in.
     */
    private final CreateDatabaseStrategyLocator strategyLocator;

    /**
     * Builds the default locator when none is given.
     */
    public CreateDatabaseProvisioner() {
        this.strategyLocator = new CreateDatabaseStrategyLocator();
    }

    @Override
    public String getName() {
        return "create-database";
    }

    @Override
    public Class<?> getConfigClass() {
        return CreateDatabaseProvisionerConfigurationExtension.class;
    }

    @Override
    public boolean isLicensed(Configuration configuration) {
        // Only the Enterprise tier is listed, matching the guard calls at the start of both
        // provisioning methods.
        return LicenseGuard.isLicensed(configuration, List.of(Tier.ENTERPRISE));
    }

    @Override
    public void postProvision(PropertyResolverContext context, ResolvedEnvironment resolvedEnvironment, ProgressLogger progress) {
        // Requires the Enterprise tier
        LicenseGuard.guard(context.getConfiguration(), List.of(Tier.ENTERPRISE), getName());

        // Flags left unset stay false, so if any step throws, success is never marked before the
        // model is closed.
        try (CreateDatabaseProvisionerEventTelemetryModel telemetryModel = new CreateDatabaseProvisionerEventTelemetryModel(context.getTelemetryManager())) {
            var strategy = strategyLocator.getCreateStrategy(context, resolvedEnvironment);
            // An existing database ends the call before the dry-run check is reached, so nothing
            // is changed and the run is recorded as a skipped but successful create.
            if (strategy.databaseExists(context, resolvedEnvironment)) {
                telemetryModel.setCreateSkipped(true);
                telemetryModel.setSuccess(true);
                return;
            }

            // Reached only when the database is missing, so the dry-run rule applies just to an
            // actual create.
            ProvisionerConfiguration.requireDryRunUnsetForProvision(context);

            progress.log("Creating database for " + context.getEnvironmentName());
            strategy.createDatabase(context, resolvedEnvironment);

            telemetryModel.setCreateSuccessful(true);
            telemetryModel.setSuccess(true);
        }
    }

    @Override
    public void postReprovision(PropertyResolverContext context, ResolvedEnvironment resolvedEnvironment, ProgressLogger progress) {
        // Requires the Enterprise tier
        LicenseGuard.guard(context.getConfiguration(), List.of(Tier.ENTERPRISE), getName());

        try (CreateDatabaseProvisionerEventTelemetryModel telemetryModel = new CreateDatabaseProvisionerEventTelemetryModel(context.getTelemetryManager())) {
            telemetryModel.setReprovision(true);

            // Checked before the strategy is looked up, so it covers both the clean branch and the
            // create branch.
            ProvisionerConfiguration.requireDryRunUnsetForReprovision(context);

            var strategy = strategyLocator.getCreateStrategy(context, resolvedEnvironment);
            // A present database is cleaned and createSuccessful stays false; an absent one is
            // created and cleanSuccessful stays false.
            if (strategy.databaseExists(context, resolvedEnvironment)) {
                progress.log("Cleaning database for " + context.getEnvironmentName());
                cleanDatabase(context, resolvedEnvironment);
                telemetryModel.setCleanSuccessful(true);
            } else {
                progress.log("Creating database for " + context.getEnvironmentName());
                strategy.createDatabase(context, resolvedEnvironment);
                telemetryModel.setCreateSuccessful(true);
            }

            telemetryModel.setSuccess(true);
        }
    }

    private void cleanDatabase(final PropertyResolverContext context, final ResolvedEnvironment resolvedEnvironment) {
        // The extension is looked up under this provisioner's name; with no such configuration the
        // clean goes ahead, just as the default allowClean of true allows it.
        final CreateDatabaseProvisionerConfigurationExtension config = (CreateDatabaseProvisionerConfigurationExtension) context.getResolverConfiguration(getName());
        if (config != null && !config.isAllowClean()) {
            throw new FlywayException("Clean is not permitted for " + context.getEnvironmentName(), CoreErrorCode.CONFIGURATION);
        }

        strategyLocator.getCleanStrategy().reprovision(context, resolvedEnvironment);
    }
}
