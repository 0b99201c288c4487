/* Stand-in for the host program's API: the Oracle database type (jdbc:oracle:). */
package org.flywaydb.database.oracle;

import java.util.List;
import org.flywaydb.core.internal.database.DatabaseType;

public class OracleDatabaseType extends DatabaseType {
    @Override
    public String getName() {
        return "Oracle";
    }

    @Override
    public List<String> getSupportedEngines() {
        return List.of("oracle");
    }

    @Override
    public boolean handlesJDBCUrl(String url) {
        return url.startsWith("jdbc:oracle:");
    }
}
