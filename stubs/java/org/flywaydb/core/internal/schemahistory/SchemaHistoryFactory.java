/* Stand-in for the host program's API: works out the default schema and the configured schemas. */
package org.flywaydb.core.internal.schemahistory;

import java.util.Arrays;
import java.util.List;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.internal.database.base.Connection;
import org.flywaydb.core.internal.database.base.Database;
import org.flywaydb.core.internal.database.base.Schema;
import org.flywaydb.core.internal.util.Pair;

public final class SchemaHistoryFactory {
    private SchemaHistoryFactory() {
    }

    /**
     * Left: the default schema (config.getDefaultSchema(), else the connection's current schema;
     * null when there is neither). Right: the configured schemas, else the default one.
     */
    public static Pair<Schema, List<Schema>> prepareSchemas(Configuration configuration, Database<?> database) {
        Connection connection = database.getMainConnection();
        Schema defaultSchema = configuration.getDefaultSchema() != null
                ? connection.getSchema(configuration.getDefaultSchema()) : connection.getCurrentSchema();
        List<Schema> schemas = Arrays.stream(configuration.getSchemas()).map(connection::getSchema).toList();
        if (schemas.isEmpty() && defaultSchema != null) {
            schemas = List.of(defaultSchema);
        }
        return Pair.of(defaultSchema, schemas);
    }
}
