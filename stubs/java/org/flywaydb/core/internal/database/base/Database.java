/*
 * Stand-in for the host program's API: an open database. Its one JDBC connection opens on first
 * use, so a database that cannot be reached fails only when it is used.
 */
package org.flywaydb.core.internal.database.base;

import java.sql.SQLException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.internal.database.DatabaseType;
import org.flywaydb.core.internal.exception.FlywaySqlException;
import org.flywaydb.core.internal.jdbc.JdbcConnectionFactory;

public class Database<C extends Connection> implements AutoCloseable {
    private final DatabaseType databaseType;
    private final JdbcConnectionFactory jdbcConnectionFactory;
    private C connection;
    private RuntimeException openFailure;

    public Database(DatabaseType databaseType, JdbcConnectionFactory jdbcConnectionFactory) {
        this.databaseType = databaseType;
        this.jdbcConnectionFactory = jdbcConnectionFactory;
    }

    public DatabaseType getDatabaseType() {
        return databaseType;
    }

    public void ensureSupported(Configuration configuration) {
        // Every type the stand-in knows is accepted; reaching it is checked on first use.
    }

    @SuppressWarnings("unchecked")
    public C getMainConnection() {
        if (openFailure != null) {
            throw openFailure; // tried once already
        }
        if (connection == null) {
            java.sql.Connection jdbcConnection;
            try {
                if (databaseType == null) {
                    jdbcConnectionFactory.getDatabaseType(); // throws: no type handles the URL
                }
                jdbcConnection = jdbcConnectionFactory.openConnection();
            } catch (RuntimeException e) {
                openFailure = e;
                throw e;
            }
            try {
                connection = (C) new Connection(this, jdbcConnection);
            } catch (RuntimeException e) {
                closeQuietly(jdbcConnection);
                throw e;
            }
        }
        return connection;
    }

    /** The same connection as the main one. */
    public C getMigrationConnection() {
        return getMainConnection();
    }

    /** The current database name, or null. */
    public String getCatalog() {
        try {
            return getMainConnection().getJdbcConnection().getCatalog();
        } catch (SQLException e) {
            throw new FlywaySqlException("Unable to read the current database name", e);
        }
    }

    @Override
    public void close() {
        if (connection != null) {
            closeQuietly(connection.getJdbcConnection());
            connection = null;
        }
    }

    private static void closeQuietly(java.sql.Connection jdbcConnection) {
        try {
            jdbcConnection.close();
        } catch (SQLException e) {
            // Nothing more can be done with a connection that fails to close.
        }
    }
}
