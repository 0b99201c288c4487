/*
 * Runs the bundled recompile script against the environment; the restorer logs each returned
 * string as a compile warning.
 */
package org.flywaydb.provisioner.backup.oracle;

import java.util.List;

import org.flywaydb.core.internal.configuration.models.ResolvedEnvironment;
import org.flywaydb.core.internal.configuration.resolvers.PropertyResolverContext;

class RecompileScriptExecutor {
    List<String> execute(PropertyResolverContext context, ResolvedEnvironment resolvedEnvironment) {
        return ScriptExecutor.executeScript("/oracle/recompile.sql", "flyway-recompile", context, resolvedEnvironment);
    }
}
