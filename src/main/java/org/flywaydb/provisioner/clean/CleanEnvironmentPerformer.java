package org.flywaydb.provisioner.clean;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.internal.configuration.models.ResolvedEnvironment;
import org.flywaydb.core.internal.configuration.resolvers.PropertyResolverContext;
import org.flywaydb.core.internal.configuration.resolvers.ProvisionerConfiguration;

/**
 * Empties an environment's schemas (the schema history table included) through the host's clean;
 * the database itself stays. Callers check dry run and their own clean permission first.
 */
public class CleanEnvironmentPerformer {

    public void reprovision(PropertyResolverContext context, ResolvedEnvironment resolvedEnvironment) {
        try {
            new Flyway(ProvisionerConfiguration.createConfigurationWithEnvironment(context, resolvedEnvironment)).clean();
        } catch (RuntimeException e) {
            throw new FlywayException("Unable to clean environment " + context.getEnvironmentName(), e, CoreErrorCode.ENVIRONMENT_PROVISION);
        }
    }
}
