package org.flywaydb.provisioner.common;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.ClassicConfiguration;
import org.flywaydb.core.internal.configuration.models.ResolvedEnvironment;
import org.flywaydb.core.internal.configuration.resolvers.PropertyResolverContext;
import org.flywaydb.core.internal.configuration.resolvers.ProvisionerConfiguration;

/**
 * Baselines an environment at the given version, as the snapshot provisioner does; a baseline that
 * fails or returns without succeeding fails the provisioning.
 */
public class BaselinePerformer {

    public void baseline(PropertyResolverContext context, ResolvedEnvironment resolvedEnvironment, String version, String description) {
        // A copy of the context's configuration, so the baseline settings stay off the context's own.
        ClassicConfiguration baselineConfiguration = ProvisionerConfiguration.createConfigurationWithEnvironment(context, resolvedEnvironment);
        baselineConfiguration.setBaselineVersion(version);
        baselineConfiguration.setBaselineDescription(description);
        boolean baselined;
        try {
            baselined = Flyway.configure().configuration(baselineConfiguration).load().baseline().successfullyBaselined;
        } catch (FlywayException e) {
            // As the snapshot provisioner's tryRun: configuration errors pass through unchanged.
            throw e.getErrorCode() == CoreErrorCode.CONFIGURATION
                    ? e
                    : new FlywayException("Failed to provision environment due to baseline failure", e, CoreErrorCode.ENVIRONMENT_PROVISION);
        }
        if (!baselined) {
            throw new FlywayException("Failed to provision environment due to baseline failure", CoreErrorCode.ENVIRONMENT_PROVISION);
        }
    }
}
