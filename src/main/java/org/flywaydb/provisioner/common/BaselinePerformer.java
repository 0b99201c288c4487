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
 * returns without succeeding fails the provisioning.
 */
public class BaselinePerformer {

    public void baseline(PropertyResolverContext context, ResolvedEnvironment resolvedEnvironment, String version, String description) {
        ClassicConfiguration configuration = ProvisionerConfiguration.createConfigurationWithEnvironment(context, resolvedEnvironment);
        ClassicConfiguration baselineConfiguration = new ClassicConfiguration(configuration);
        baselineConfiguration.setBaselineVersion(version);
        baselineConfiguration.setBaselineDescription(description);
        baselineConfiguration.setEnvironment(configuration.getCurrentEnvironmentName());
        if (!Flyway.configure().configuration(baselineConfiguration).load().baseline().successfullyBaselined) {
            throw new FlywayException("Failed to provision environment due to baseline failure", CoreErrorCode.ENVIRONMENT_PROVISION);
        }
    }
}
