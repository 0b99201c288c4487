/*
 * Tests how the SQL Server backup restorer builds the MOVE part of its RESTORE statement and
 * brackets the restore with single- and multi-user mode, with no SQL Server running. Configured
 * files become MOVE pairs directly. Otherwise the generator asks the server, through JdbcTemplate,
 * for its default data and log paths and the backup's file list, then names each file from the
 * database name, file type and a per-type counter. The last test calls the private restore method
 * by reflection, with a template that records SQL and fails only the RESTORE.
 */
package org.flywaydb.provisioner.backup.sqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.flywaydb.core.internal.jdbc.JdbcTemplate;
import org.flywaydb.core.internal.jdbc.RowMapper;
import org.flywaydb.provisioner.backup.config.sqlserver.SqlServerBackupFile;
import org.flywaydb.provisioner.backup.config.sqlserver.SqlServerBackupRestorerSettings;
import org.flywaydb.provisioner.backup.config.sqlserver.SqlServerConfig;
import org.flywaydb.testing.TestDatabases;
import org.junit.jupiter.api.Test;

/** The SQL Server restore's statements and their MOVE part (no SQL Server here). */
class WithMoveTest {
    /**
     * Sent as the one parameter of RESTORE FILELISTONLY, and as the DISK of the restore itself.
     */
    private static final String BACKUP = "/backups/app.bak";

    @Test
    void configuredFilesAreMovedAndNoneWithoutGenerationIsNoMove() throws Exception {
        // Files are set explicitly, so the generator is given a null template and still succeeds
        // without querying a server.
        SqlServerConfig sqlServer = new SqlServerConfig();
        sqlServer.setFiles(List.of(new SqlServerBackupFile("app", "D:\\data\\app.mdf"),
                new SqlServerBackupFile("app_log", "L:\\log\\app.ldf")));

        SqlServerWithMoveResult moves = new SqlServerWithMoveGenerator(null).generateWithMove(settings(sqlServer), "shop");

        // Each file adds ", MOVE ? TO ?" and two parameters, its logical and physical names, in
        // list order.
        assertEquals(new SqlServerWithMoveResult(", MOVE ? TO ?, MOVE ? TO ?",
                List.of("app", "D:\\data\\app.mdf", "app_log", "L:\\log\\app.ldf")), moves);
        // With no files and generation off, no MOVE is required, again without touching the null
        // template.
        sqlServer.setFiles(List.of());
        sqlServer.setGenerateWithMove(false);
        assertFalse(new SqlServerWithMoveGenerator(null).generateWithMove(settings(sqlServer), "shop").withMoveRequired());
    }

    @Test
    void generatedMovesNumberEachFileTypeUnderTheServersDefaultPaths() throws Exception {
        // The PostgreSQL connection only serves canned rows through VALUES; the SQL Server queries
        // are intercepted below.
        try (Connection connection = TestDatabases.connect(TestDatabases.POSTGRES)) {
            // Answers the server-property queries, and RESTORE FILELISTONLY with PostgreSQL rows of its columns.
            JdbcTemplate server = new JdbcTemplate(connection) {
                @Override
                public String queryForString(String sql, String... params) {
                    // Log path for the InstanceDefaultLogPath query, data path for any other
                    // property query.
                    return sql.contains("InstanceDefaultLogPath") ? "L:\\log\\" : "D:\\data\\";
                }

                @Override
                public <T> List<T> query(String sql, RowMapper<T> rowMapper, Object... params) throws SQLException {
                    assertEquals("RESTORE FILELISTONLY FROM DISK = ?", sql);
                    assertEquals(List.of(BACKUP), List.of(params));
                    // Six rows with Type letters D, L, D, F, S and X; the column names are
                    // double-quoted so PostgreSQL keeps their case for the row mapper.
                    return super.query("SELECT * FROM (VALUES ('a', 'x', 'D'), ('b', 'x', 'L'), ('c', 'x', 'D'), ('d', 'x', 'F'),"
                            + " ('e', 'x', 'S'), ('f', 'x', 'X')) AS f(\"LogicalName\", \"PhysicalName\", \"Type\")", rowMapper);
                }
            };

            // A default config, so the MOVE pairs are generated from the server's answers.
            SqlServerWithMoveResult moves = new SqlServerWithMoveGenerator(server).generateWithMove(settings(new SqlServerConfig()), "shop");

            assertEquals(", MOVE ? TO ?".repeat(6), moves.queryPart());
            // Counters run per type: the two D files become data1 and data2, L becomes log1 under
            // the log path, F and S get full_text_catalog1 and filestream1 with no extension, and
            // X gets the database name plus 1; all but L use the data path.
            assertEquals(List.of("a", "D:\\data\\shop_data1.mdf", "b", "L:\\log\\shop_log1.ldf", "c", "D:\\data\\shop_data2.mdf",
                    "d", "D:\\data\\shop_full_text_catalog1", "e", "D:\\data\\shop_filestream1", "f", "D:\\data\\shop1"),
                    moves.parameters());
        }
    }

    @Test
    void failedRestoreStillSetsTheDatabaseBackToMultiUser() throws Exception {
        List<String> executed = new ArrayList<>();
        // Null connection: in this test only the overridden execute is reached.
        JdbcTemplate server = new JdbcTemplate(null) {
            @Override
            public void execute(String sql, Object... params) throws SQLException {
                executed.add(sql);
                // Only the RESTORE fails, so the ALTER statements around it show whether the later
                // step still runs.
                if (sql.startsWith("RESTORE")) {
                    throw new SQLException("Cannot open backup device");
                }
            }
        };
        SqlServerConfig sqlServer = new SqlServerConfig();
        // Generation off and no files, so the RESTORE has no MOVE part and the template gets no
        // queries.
        sqlServer.setGenerateWithMove(false);
        // The method is private, so it is looked up and opened by reflection.
        Method restore = SqlServerBackupRestorer.class.getDeclaredMethod("runRestoreBackupSql",
                JdbcTemplate.class, SqlServerBackupRestorerSettings.class, String.class);
        restore.setAccessible(true);

        // Reflection wraps whatever the method throws, so the restorer's own error is the cause.
        InvocationTargetException e = assertThrows(InvocationTargetException.class,
                () -> restore.invoke(new SqlServerBackupRestorer(), server, settings(sqlServer), "shop"));
        assertEquals("Error restoring backup", e.getCause().getMessage());
        // MULTI_USER still runs after the failed RESTORE, so the database does not stay in
        // single-user mode.
        assertEquals(List.of("ALTER DATABASE [shop] SET SINGLE_USER WITH ROLLBACK IMMEDIATE;",
                "RESTORE DATABASE [shop] FROM DISK = ? WITH REPLACE", "ALTER DATABASE [shop] SET MULTI_USER;"), executed);
    }

    private static SqlServerBackupRestorerSettings settings(SqlServerConfig sqlServer) {
        // Pairs the given config with the shared backup path.
        return new SqlServerBackupRestorerSettings(BACKUP, null, sqlServer);
    }
}
