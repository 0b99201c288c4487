/* Stand-in for the host program's API: a schema (on MySQL/MariaDB, a database). */
package org.flywaydb.core.internal.database.base;

import java.sql.SQLException;
import org.flywaydb.core.internal.exception.FlywaySqlException;
import org.flywaydb.core.internal.jdbc.JdbcTemplate;

/**
 * Tests existence and emptiness with the same information_schema queries for every database type;
 * in Flyway, Schema is abstract and each database type implements these checks itself.
 */
public class Schema {
    private final Database<?> database;
    private final String name;

    public Schema(Database<?> database, String name) {
        this.database = database;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean exists() {
        return count("SELECT COUNT(*) FROM information_schema.schemata WHERE schema_name = ?", name) > 0;
    }

    /** True when the schema holds no table, view, sequence or routine. */
    public boolean empty() {
        return count("SELECT (SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = ?)"
                     + " + (SELECT COUNT(*) FROM information_schema.routines WHERE routine_schema = ?)", name, name) == 0;
    }

    public void create() {
        try {
            jdbcTemplate().execute("CREATE SCHEMA " + database.getDatabaseType().quote(name));
        } catch (SQLException e) {
            throw new FlywaySqlException("Unable to create schema " + this, e);
        }
    }

    /** Drops every object in the schema. */
    public void clean() {
        try {
            database.getDatabaseType().cleanSchema(jdbcTemplate(), name);
        } catch (SQLException e) {
            throw new FlywaySqlException("Unable to clean schema " + this, e);
        }
    }

    private long count(String sql, String... params) {
        try {
            return jdbcTemplate().queryForLong(sql, params);
        } catch (SQLException e) {
            throw new FlywaySqlException("Unable to inspect schema " + this, e);
        }
    }

    private JdbcTemplate jdbcTemplate() {
        return database.getMainConnection().getJdbcTemplate();
    }

    @Override
    public String toString() {
        return database.getDatabaseType().quote(name);
    }
}
