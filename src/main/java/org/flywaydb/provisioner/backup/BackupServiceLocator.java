/*
 * Finds plugins in the configuration's plugin register for BackupProvisioner: an optional
 * database-creation strategy and a required backup restorer.
 */
package org.flywaydb.provisioner.backup;

import java.util.Optional;

import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.internal.configuration.models.ResolvedEnvironment;
import org.flywaydb.core.internal.configuration.resolvers.PropertyResolverContext;
import org.flywaydb.provisioner.createdatabase.CreateEnvironmentStrategy;

class BackupServiceLocator {

    /**
     * Only licensed strategies are considered; the first in register order that handles the
     * environment wins, and an empty Optional means no creation step.
     */
    Optional<CreateEnvironmentStrategy> findCreateStrategy(PropertyResolverContext context,
                                                           ResolvedEnvironment resolvedEnvironment) {
        Configuration configuration = context.getConfiguration();

        return configuration
                .getPluginRegister()
                .getLicensedPlugins(CreateEnvironmentStrategy.class, configuration)
                .stream()
                .filter(plugin -> plugin.handlesEnvironment(context, resolvedEnvironment))
                .findFirst();
    }

    /**
     * Unlike the strategy lookup, this considers all registered restorers, not only licensed ones.
     * Matches are ordered by the plugins' natural ordering and the first wins. If none matches, a
     * FlywayException with ENVIRONMENT_PROVISION is thrown.
     */
    DatabaseBackupRestorer getBackupRestorer(PropertyResolverContext context,
                                             ResolvedEnvironment resolvedEnvironment) {
        return context.getConfiguration().getPluginRegister()
                .getPlugins(DatabaseBackupRestorer.class).stream()
                .filter(r -> r.handlesEnvironment(context, resolvedEnvironment))
                .sorted()
                .findFirst()
                .orElseThrow(() -> new FlywayException("No backup restorer found for environment " + context.getEnvironmentName(), CoreErrorCode.ENVIRONMENT_PROVISION));
    }
}
