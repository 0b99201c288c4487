/*
 * Finds the objects the create-database provisioner works through: a new clean performer, and a
 * create strategy chosen from the licensed plugins.
 */
package org.flywaydb.provisioner.createdatabase;

import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.internal.configuration.models.ResolvedEnvironment;
import org.flywaydb.core.internal.configuration.resolvers.PropertyResolverContext;
import org.flywaydb.provisioner.clean.CleanEnvironmentPerformer;

class CreateDatabaseStrategyLocator {

    CleanEnvironmentPerformer getCleanStrategy() {
        return new CleanEnvironmentPerformer();
    }

    CreateEnvironmentStrategy getCreateStrategy(PropertyResolverContext context, ResolvedEnvironment resolvedEnvironment) {
        final Configuration configuration = context.getConfiguration();
        // Licensed CreateEnvironmentStrategy plugins are tested in the order the register returns
        // them, and the first whose handlesEnvironment is true wins. If none matches, a
        // configuration error naming the environment is thrown.
        return configuration.getPluginRegister().getLicensedPlugins(CreateEnvironmentStrategy.class, configuration)
                        .stream()
                        .filter(plugin -> plugin.handlesEnvironment(context, resolvedEnvironment))
                        .findFirst()
                        .orElseThrow(() -> new FlywayException("Create provisioner is not supported for the database type in " + context.getEnvironmentName(), CoreErrorCode.CONFIGURATION));
    }
}
