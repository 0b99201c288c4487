/*
 * Runs one action against the schema history of a provisioner environment. Both public methods
 * build a configuration for the environment and pass a function over SchemaHistory to a
 * FlywayExecutor.
 */
package org.flywaydb.provisioner.common;

import java.util.function.Function;

import org.flywaydb.core.FlywayExecutor;
import org.flywaydb.core.internal.configuration.models.ResolvedEnvironment;
import org.flywaydb.core.internal.configuration.resolvers.PropertyResolverContext;
import org.flywaydb.core.internal.configuration.resolvers.ProvisionerConfiguration;
import org.flywaydb.core.internal.schemahistory.SchemaHistory;

/**
 * Checks for and drops the environment's schema history table (the configured table in the
 * environment's default schema) through the host's SchemaHistory.
 */
public class SchemaHistoryManager {

    public boolean schemaHistoryExists(PropertyResolverContext context, ResolvedEnvironment resolvedEnvironment) {
        return execute(context, resolvedEnvironment, SchemaHistory::exists);
    }

    public void dropSchemaHistory(PropertyResolverContext context, ResolvedEnvironment resolvedEnvironment) {
        // Function needs a result, so the drop returns null, which the caller discards.
        execute(context, resolvedEnvironment, schemaHistory -> {
            schemaHistory.drop();
            return null;
        });
    }

    private static <T> T execute(PropertyResolverContext context, ResolvedEnvironment resolvedEnvironment, Function<SchemaHistory, T> action) {
        // Only the schemaHistory argument reaches the action; the other executor arguments are
        // ignored, and the action's return value is passed back.
        return new FlywayExecutor(ProvisionerConfiguration.createConfigurationWithEnvironment(context, resolvedEnvironment))
                .execute((migrationResolver, schemaHistory, database, defaultSchema, schemas, callbackExecutor, statementInterceptor) -> action.apply(schemaHistory), true, null);
    }
}
