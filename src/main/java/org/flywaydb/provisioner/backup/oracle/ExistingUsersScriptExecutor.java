/*
 * Returns the strings produced by running the bundled existing-users script against the
 * environment; the restorer uses them as users to leave out of the import.
 */
package org.flywaydb.provisioner.backup.oracle;

import java.util.List;

import org.flywaydb.core.internal.configuration.models.ResolvedEnvironment;
import org.flywaydb.core.internal.configuration.resolvers.PropertyResolverContext;

class ExistingUsersScriptExecutor {
    List<String> getUsers(PropertyResolverContext context, ResolvedEnvironment resolvedEnvironment) {
        return ScriptExecutor.executeScript("/oracle/existing-users.sql", "flyway-existing-users", context, resolvedEnvironment);
    }
}
