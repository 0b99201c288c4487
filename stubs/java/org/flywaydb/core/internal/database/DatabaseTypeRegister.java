/* Stand-in for the host program's API: the known database types, looked up by JDBC URL. */
package org.flywaydb.core.internal.database;

import java.util.List;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.database.oracle.OracleDatabaseType;
import org.flywaydb.database.sqlserver.SQLServerDatabaseType;

public final class DatabaseTypeRegister {
    private static final List<DatabaseType> TYPES = List.of(new PostgreSQLDatabaseType(), new MySQLDatabaseType(),
            new MariaDBDatabaseType(), new SQLServerDatabaseType(), new OracleDatabaseType());

    private DatabaseTypeRegister() {
    }

    /** Every type that accepts the URL; empty when none does or the URL is null. */
    public static List<DatabaseType> getDatabaseTypesForUrl(String url, Configuration configuration) {
        if (url == null) {
            return List.of();
        }
        return TYPES.stream().filter(type -> type.handlesJDBCUrl(url)).toList();
    }
}
