/* Stand-in for the host program's API: the MySQL database type (jdbc:mysql:); a schema is a database. */
package org.flywaydb.core.internal.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import org.flywaydb.core.internal.jdbc.JdbcTemplate;

public class MySQLDatabaseType extends DatabaseType {
    @Override
    public String getName() {
        return "MySQL";
    }

    @Override
    public List<String> getSupportedEngines() {
        return List.of("mysql");
    }

    @Override
    public boolean handlesJDBCUrl(String url) {
        return url.startsWith("jdbc:mysql:");
    }

    @Override
    public String quote(String identifier) {
        return '`' + identifier.replace("`", "``") + '`';
    }

    @Override
    public String getCurrentSchema(Connection connection) throws SQLException {
        return connection.getCatalog();
    }

    @Override
    public void setCurrentSchema(Connection connection, String schema) throws SQLException {
        connection.setCatalog(schema);
    }

    /** Drops the views, tables, sequences and routines of the database, leaving the database. */
    @Override
    public void cleanSchema(JdbcTemplate jdbcTemplate, String schema) throws SQLException {
        jdbcTemplate.execute("SET FOREIGN_KEY_CHECKS = 0");
        try {
            for (List<String> object : jdbcTemplate.query(
                    "SELECT table_name, table_type FROM information_schema.tables WHERE table_schema = ? ORDER BY table_type = 'VIEW' DESC",
                    rs -> List.of(rs.getString(1), rs.getString(2)), schema)) {
                String kind = switch (object.get(1)) {
                    case "VIEW" -> "VIEW";
                    case "SEQUENCE" -> "SEQUENCE";
                    default -> "TABLE";
                };
                jdbcTemplate.execute("DROP " + kind + " " + quote(schema) + "." + quote(object.get(0)));
            }
            for (List<String> routine : jdbcTemplate.query(
                    "SELECT routine_name, routine_type FROM information_schema.routines WHERE routine_schema = ?",
                    rs -> List.of(rs.getString(1), rs.getString(2)), schema)) {
                String kind = "PROCEDURE".equalsIgnoreCase(routine.get(1)) ? "PROCEDURE" : "FUNCTION";
                jdbcTemplate.execute("DROP " + kind + " " + quote(schema) + "." + quote(routine.get(0)));
            }
        } finally {
            jdbcTemplate.execute("SET FOREIGN_KEY_CHECKS = 1");
        }
    }
}
