/*
 * Hands the snapshot provisioner its database preparation strategies: a new clean performer on
 * each call, and the first licensed create strategy that says it can handle the resolved
 * environment.
 */
package org.flywaydb.provisioner.snapshots;

import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.internal.configuration.models.ResolvedEnvironment;
import org.flywaydb.core.internal.configuration.resolvers.PropertyResolverContext;
import org.flywaydb.provisioner.clean.CleanEnvironmentPerformer;
import org.flywaydb.provisioner.createdatabase.CreateEnvironmentStrategy;

class CreateDatabaseStrategyLocator {

    CleanEnvironmentPerformer getCleanStrategy() {
        return new CleanEnvironmentPerformer();
    }

    /**
     * Takes the licensed CreateEnvironmentStrategy plugins from the plugin register and keeps the
     * first one whose handlesEnvironment accepts this context and environment, so plugin order
     * settles ties. When none match, a CONFIGURATION error naming the environment is thrown
     * instead of returning null.
     */
    CreateEnvironmentStrategy getCreateStrategy(PropertyResolverContext context, ResolvedEnvironment resolvedEnvironment) {
        Configuration configuration = context.getConfiguration();
        return configuration.getPluginRegister()
                            .getLicensedPlugins(CreateEnvironmentStrategy.class, configuration)
                            .stream()
                            .filter(plugin -> plugin.handlesEnvironment(context, resolvedEnvironment))
                            .findFirst()
                            .orElseThrow(() -> new FlywayException(
                                    "Create provisioner is not supported for the database type in " + context.getEnvironmentName(),
                                    CoreErrorCode.CONFIGURATION));
    }
}
