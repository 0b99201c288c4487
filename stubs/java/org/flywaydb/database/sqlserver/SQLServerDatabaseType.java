/* Stand-in for the host program's API: the SQL Server database type (jdbc:sqlserver:). */
package org.flywaydb.database.sqlserver;

import java.util.List;
import org.flywaydb.core.internal.database.DatabaseType;

public class SQLServerDatabaseType extends DatabaseType {
    @Override
    public String getName() {
        return "SQL Server";
    }

    @Override
    public List<String> getSupportedEngines() {
        return List.of("sqlserver");
    }

    @Override
    public boolean handlesJDBCUrl(String url) {
        return url.startsWith("jdbc:sqlserver:");
    }
}
