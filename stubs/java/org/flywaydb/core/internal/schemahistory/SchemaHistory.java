/*
 * Stand-in for the host program's API: the schema history table (config.getTable()) in the
 * default schema: installed_rank, version, description, type, script, checksum, installed_by,
 * installed_on, execution_time, success.
 */
package org.flywaydb.core.internal.schemahistory;

import java.sql.SQLException;
import java.util.List;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.MigrationVersion;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.internal.database.base.Database;
import org.flywaydb.core.internal.database.base.Schema;
import org.flywaydb.core.internal.exception.FlywaySqlException;
import org.flywaydb.core.internal.jdbc.JdbcTemplate;

public class SchemaHistory {
    /** One row of the table. */
    public record AppliedMigration(int installedRank, MigrationVersion version, String description, String type,
                                   String script, Integer checksum, boolean success) {
    }

    private final Configuration configuration;
    private final Database<?> database;
    private final Schema schema;

    public SchemaHistory(Configuration configuration, Database<?> database, Schema schema) {
        this.configuration = configuration;
        this.database = database;
        this.schema = schema;
    }

    /** Whether the table exists (false when there is no default schema). */
    public boolean exists() {
        try {
            return schema != null && jdbcTemplate().queryForLong(
                    "SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = ? AND table_name = ?",
                    schema.getName(), configuration.getTable()) > 0;
        } catch (SQLException e) {
            throw new FlywaySqlException("Unable to check whether the schema history table " + this + " exists", e);
        }
    }

    /** Drops the table when it exists. */
    public void drop() {
        if (exists()) {
            run("DROP TABLE " + this);
        }
    }

    /** Creates the table, and its schema when missing. */
    public void create() {
        if (schema == null) {
            throw new FlywayException("Unable to determine the schema for the schema history table: set defaultSchema or schemas",
                                      CoreErrorCode.CONFIGURATION);
        }
        if (!schema.exists()) {
            schema.create();
        }
        // Flyway's own schema history table also gets an index on the success column. This stub
        // creates only the table and its primary key.
        run("CREATE TABLE " + this + " (installed_rank INT NOT NULL PRIMARY KEY, version VARCHAR(50),"
            + " description VARCHAR(200) NOT NULL, type VARCHAR(20) NOT NULL, script VARCHAR(1000) NOT NULL, checksum INT,"
            + " installed_by VARCHAR(100) NOT NULL, installed_on TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,"
            + " execution_time INT NOT NULL, success BOOLEAN NOT NULL)");
    }

    /** The rows in installed order; empty when the table does not exist. */
    public List<AppliedMigration> allAppliedMigrations() {
        if (!exists()) {
            return List.of();
        }
        try {
            return jdbcTemplate().query("SELECT installed_rank, version, description, type, script, checksum, success FROM "
                                        + this + " ORDER BY installed_rank", rs -> {
                int checksum = rs.getInt(6);
                Integer checksumOrNull = rs.wasNull() ? null : checksum;
                String version = rs.getString(2);
                return new AppliedMigration(rs.getInt(1), version == null ? null : MigrationVersion.fromVersion(version),
                                            rs.getString(3), rs.getString(4), rs.getString(5), checksumOrNull, rs.getBoolean(7));
            });
        } catch (SQLException e) {
            throw new FlywaySqlException("Unable to read the schema history table " + this, e);
        }
    }

    /** Appends a row with the next installed_rank. */
    public void addAppliedMigration(MigrationVersion version, String description, String type, String script,
                                    Integer checksum, int executionTime, boolean success) {
        try {
            JdbcTemplate jdbcTemplate = jdbcTemplate();
            long rank = jdbcTemplate.queryForLong("SELECT COALESCE(MAX(installed_rank), 0) + 1 FROM " + this);
            // Flyway records the installedBy setting when it is set, else the database's current
            // user. This stub never reads installedBy: it takes the configured connection user,
            // else the user name the JDBC driver reports.
            String user = configuration.getUser() != null ? configuration.getUser()
                    : database.getMainConnection().getJdbcConnection().getMetaData().getUserName();
            jdbcTemplate.execute("INSERT INTO " + this + " (installed_rank, version, description, type, script, checksum,"
                                 + " installed_by, execution_time, success) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                                 (int) rank, version == null ? null : version.getVersion(), description, type, script,
                                 checksum, user, executionTime, success);
        } catch (SQLException e) {
            throw new FlywaySqlException("Unable to insert a row into the schema history table " + this, e);
        }
    }

    private void run(String sql) {
        try {
            jdbcTemplate().execute(sql);
        } catch (SQLException e) {
            throw new FlywaySqlException("Unable to change the schema history table " + this, e);
        }
    }

    private JdbcTemplate jdbcTemplate() {
        return database.getMainConnection().getJdbcTemplate();
    }

    /** The table's qualified, quoted name. */
    @Override
    public String toString() {
        String table = database.getDatabaseType().quote(configuration.getTable());
        return schema == null ? table : database.getDatabaseType().quote(schema.getName()) + "." + table;
    }
}
