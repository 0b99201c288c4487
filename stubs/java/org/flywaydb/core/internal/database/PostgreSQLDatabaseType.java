/* Stand-in for the host program's API: the PostgreSQL database type (jdbc:postgresql:). */
package org.flywaydb.core.internal.database;

import java.sql.SQLException;
import java.util.List;
import org.flywaydb.core.internal.jdbc.JdbcTemplate;

public class PostgreSQLDatabaseType extends DatabaseType {
    @Override
    public String getName() {
        return "PostgreSQL";
    }

    @Override
    public List<String> getSupportedEngines() {
        return List.of("postgresql");
    }

    @Override
    public boolean handlesJDBCUrl(String url) {
        return url.startsWith("jdbc:postgresql:");
    }

    /** Drops the schema with everything in it and creates it again. */
    @Override
    public void cleanSchema(JdbcTemplate jdbcTemplate, String schema) throws SQLException {
        jdbcTemplate.execute("DROP SCHEMA IF EXISTS " + quote(schema) + " CASCADE");
        jdbcTemplate.execute("CREATE SCHEMA " + quote(schema));
    }

    @Override
    public boolean supportsDdlTransactions() {
        return true;
    }
}
