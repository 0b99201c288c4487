/*
 * Stand-in for the host program's API: runs a command against the configured database. The
 * connection opens on first use, so a command that only resolves migrations works even when the
 * database cannot be reached (or no database type handles the URL); the database is closed after.
 */
package org.flywaydb.core;

import java.util.List;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.internal.callback.CallbackExecutor;
import org.flywaydb.core.internal.callback.NoopCallbackExecutor;
import org.flywaydb.core.internal.database.DatabaseType;
import org.flywaydb.core.internal.database.DatabaseTypeRegister;
import org.flywaydb.core.internal.database.base.Database;
import org.flywaydb.core.internal.database.base.Schema;
import org.flywaydb.core.internal.jdbc.JdbcConnectionFactory;
import org.flywaydb.core.internal.jdbc.StatementInterceptor;
import org.flywaydb.core.internal.resolver.CompositeMigrationResolver;
import org.flywaydb.core.internal.schemahistory.SchemaHistory;
import org.flywaydb.core.internal.schemahistory.SchemaHistoryFactory;
import org.flywaydb.core.internal.util.Pair;

public class FlywayExecutor {
    /** The work to do; the parameter types are raw as the callers' lambdas declare them. */
    public interface Command<T> {
        @SuppressWarnings("rawtypes")
        T execute(CompositeMigrationResolver migrationResolver, SchemaHistory schemaHistory, Database database,
                  Schema defaultSchema, Schema[] schemas, CallbackExecutor callbackExecutor,
                  StatementInterceptor statementInterceptor);
    }

    private final Configuration configuration;

    public FlywayExecutor(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * Calls the command with a resolver for the configured locations, the schema history table of
     * the default schema, the database, the default schema (null when it cannot be worked out) and
     * the configured schemas; no callbacks and no interceptor.
     */
    public <T> T execute(Command<T> command, boolean scannerRequired, FlywayTelemetryManager telemetryManager) {
        JdbcConnectionFactory jdbcConnectionFactory = new JdbcConnectionFactory(configuration.getDataSource(), configuration, null);
        List<DatabaseType> types = DatabaseTypeRegister.getDatabaseTypesForUrl(configuration.getUrl(), configuration);
        try (Database<?> database = types.isEmpty() ? new Database<>(null, jdbcConnectionFactory)
                : types.get(0).createDatabase(configuration, jdbcConnectionFactory, null)) {
            Schema defaultSchema = null;
            Schema[] schemas = new Schema[0];
            if (!types.isEmpty()) {
                try {
                    Pair<Schema, List<Schema>> prepared = SchemaHistoryFactory.prepareSchemas(configuration, database);
                    defaultSchema = prepared.getLeft();
                    schemas = prepared.getRight().toArray(Schema[]::new);
                } catch (FlywayException e) {
                    // Unreachable: left to fail when the command uses the database.
                }
            }
            return command.execute(new CompositeMigrationResolver(), new SchemaHistory(configuration, database, defaultSchema),
                                   database, defaultSchema, schemas, NoopCallbackExecutor.INSTANCE, null);
        }
    }
}
