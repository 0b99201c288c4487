/* Stand-in for the host program's API: opens JDBC connections on the configured DataSource. */
package org.flywaydb.core.internal.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import javax.sql.DataSource;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.internal.database.DatabaseType;
import org.flywaydb.core.internal.database.DatabaseTypeRegister;
import org.flywaydb.core.internal.exception.FlywaySqlException;

/**
 * Connects only in openConnection, in one attempt, and picks the database type from the URL;
 * Flyway's factory connects on construction, retrying as configured, and reads the type from that
 * connection.
 */
public class JdbcConnectionFactory {
    private static final String NO_URL = "Unable to connect to the database: no environment url is configured";

    private final DataSource dataSource;
    private final Configuration configuration;

    public JdbcConnectionFactory(DataSource dataSource, Configuration configuration, StatementInterceptor statementInterceptor) {
        this.dataSource = dataSource;
        this.configuration = configuration;
    }

    /** The type that handles the configured URL. */
    public DatabaseType getDatabaseType() {
        List<DatabaseType> types = DatabaseTypeRegister.getDatabaseTypesForUrl(configuration.getUrl(), configuration);
        if (types.isEmpty()) {
            throw new FlywayException(configuration.getUrl() == null ? NO_URL : "No database found to handle " + configuration.getUrl(),
                                      CoreErrorCode.CONFIGURATION);
        }
        return types.get(0);
    }

    /** A new connection in auto-commit mode; a failure is a FlywaySqlException. */
    public Connection openConnection() {
        if (dataSource == null) {
            throw new FlywayException(NO_URL, CoreErrorCode.CONFIGURATION);
        }
        try {
            Connection connection = dataSource.getConnection();
            connection.setAutoCommit(true);
            return connection;
        } catch (SQLException e) {
            throw new FlywaySqlException("Unable to obtain connection from database (" + configuration.getUrl() + ")", e);
        }
    }
}
