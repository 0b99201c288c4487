/* Stand-in for the host program's API: the host's wrapper around one JDBC connection. */
package org.flywaydb.core.internal.database.base;

import java.sql.SQLException;
import org.flywaydb.core.internal.exception.FlywaySqlException;
import org.flywaydb.core.internal.jdbc.JdbcTemplate;

public class Connection {
    private final Database<?> database;
    private final java.sql.Connection jdbcConnection;
    private final String originalSchema;

    public Connection(Database<?> database, java.sql.Connection jdbcConnection) {
        this.database = database;
        this.jdbcConnection = jdbcConnection;
        try {
            this.originalSchema = database.getDatabaseType().getCurrentSchema(jdbcConnection);
        } catch (SQLException e) {
            throw new FlywaySqlException("Unable to read the current schema", e);
        }
    }

    public java.sql.Connection getJdbcConnection() {
        return jdbcConnection;
    }

    public JdbcTemplate getJdbcTemplate() {
        return new JdbcTemplate(jdbcConnection);
    }

    public Schema getSchema(String name) {
        return new Schema(database, name);
    }

    /** The connection's current schema, or null when it has none (a MySQL server without a database). */
    public Schema getCurrentSchema() {
        try {
            String name = database.getDatabaseType().getCurrentSchema(jdbcConnection);
            return name == null ? null : getSchema(name);
        } catch (SQLException e) {
            throw new FlywaySqlException("Unable to read the current schema", e);
        }
    }

    /** Switches to the schema; nothing happens for null or a schema that does not exist. */
    public void changeCurrentSchemaTo(Schema schema) {
        if (schema == null || !schema.exists()) {
            return;
        }
        try {
            database.getDatabaseType().setCurrentSchema(jdbcConnection, schema.getName());
        } catch (SQLException e) {
            throw new FlywaySqlException("Error setting current schema to " + schema, e);
        }
    }

    /** Back to auto-commit and the schema the connection started in. */
    public void restoreOriginalState() throws SQLException {
        jdbcConnection.setAutoCommit(true);
        if (originalSchema != null) {
            database.getDatabaseType().setCurrentSchema(jdbcConnection, originalSchema);
        }
    }
}
