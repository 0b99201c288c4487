/*
 * Builds the MOVE clauses appended to a SQL Server RESTORE ... WITH REPLACE statement, as a
 * fragment of ? placeholders plus the matching flat list of logical-name and target-path
 * parameters. Files listed in the settings take precedence; otherwise, when generation is enabled,
 * the file list is read from the backup and target paths are derived from the instance's default
 * data and log directories; otherwise the result is empty. Each file contributes one ", MOVE ? TO
 * ?" and exactly two parameters, so the fragment and the list stay aligned.
 */
package org.flywaydb.provisioner.backup.sqlserver;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.RequiredArgsConstructor;

import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.internal.jdbc.JdbcTemplate;
import org.flywaydb.provisioner.backup.config.sqlserver.SqlServerBackupRestorerSettings;

/**
 * Generates a counterpart 'WITH MOVE' query part (`, MOVE ? TO ?, MOVE ? TO ?...`)
 * to a RESTORE statement
 * `RESTORE DATABASE ' + databaseName + ' FROM DISK = ? WITH REPLACE` query
 */
@RequiredArgsConstructor
class SqlServerWithMoveGenerator {

    /**
     * Used only when generating from the backup file, on the caller's connection.
     */
    private final JdbcTemplate jdbcTemplate;

    /**
     * A non-empty configured file list wins even when isGenerateWithMove is also set.
     */
    SqlServerWithMoveResult generateWithMove(
            SqlServerBackupRestorerSettings backupRestorerSettings,
            String databaseName) throws SQLException {

        if (!backupRestorerSettings.sqlServer().getFiles().isEmpty()) {
            return generateFromUserConfig(backupRestorerSettings);
        }

        if (backupRestorerSettings.sqlServer().isGenerateWithMove()) {
            return generateFromBackupFile(backupRestorerSettings, databaseName);
        }

        return SqlServerWithMoveResult.empty();
    }

    private static SqlServerWithMoveResult generateFromUserConfig(
            SqlServerBackupRestorerSettings backupRestorerSettings) {

        // Counted from the same list the parameters are built from, so placeholders and parameters
        // always agree.
        String queryPart = generateQueryPart(backupRestorerSettings.sqlServer().getFiles().size());
        // Example: files (A, /x/a.mdf) and (B, /x/b.ldf) give [A, /x/a.mdf, B, /x/b.ldf].
        List<String> parameters = backupRestorerSettings.sqlServer().getFiles().stream()
                .map(file -> List.of(file.logicalName(), file.filePath()))
                .flatMap(Collection::stream)
                .toList();

        return new SqlServerWithMoveResult(queryPart, parameters);
    }

    private static String generateQueryPart(int fileCount) {
        // Example: 0 gives an empty string; 2 gives ", MOVE ? TO ?, MOVE ? TO ?".
        return ", MOVE ? TO ?".repeat(fileCount);
    }

    private SqlServerWithMoveResult generateFromBackupFile(
            SqlServerBackupRestorerSettings backupRestorerSettings,
            String databaseName) throws SQLException {

        // A null server property aborts generation; the returned path is joined to the database
        // name with no separator added.
        String dataPath = Optional.ofNullable(
                        jdbcTemplate.queryForString("SELECT SERVERPROPERTY('InstanceDefaultDataPath')"))
                .orElseThrow(() -> new FlywayException("Unable to determine default path to instance data files"));

        String logPath = Optional.ofNullable(
                        jdbcTemplate.queryForString("SELECT SERVERPROPERTY('InstanceDefaultLogPath')"))
                .orElseThrow(() -> new FlywayException("Unable to determine default path to instance log files"));

        // Lists the files inside the backup without restoring it, one FileEntry per row, in the
        // order that drives the MOVE pairs.
        List<FileEntry> fileEntries = jdbcTemplate.query(
                "RESTORE FILELISTONLY FROM DISK = ?",
                SqlServerWithMoveGenerator::mapToFileEntry, backupRestorerSettings.backupFilePath());

        // Separate counters per file type, so numbering restarts at 1 for each type.
        Map<String, AtomicInteger> fileTypeCount = new HashMap<>();

        List<String> parameters = fileEntries.stream()
                .map(file -> {
                    // Example: database "app" with entries of type D, L, D gives app_data1.mdf,
                    // app_log1.ldf and app_data2.mdf.
                    int fileCount = fileTypeCount.computeIfAbsent(file.type, k -> new AtomicInteger())
                            .incrementAndGet();

                    String logicalName = file.logicalName;
                    String filePath = switch (file.type) {
                        case "L" -> logPath + databaseName + "_log" + fileCount + ".ldf";
                        case "D" -> dataPath + databaseName + "_data" + fileCount + ".mdf";
                        case "F" -> dataPath + databaseName + "_full_text_catalog" + fileCount;
                        case "S" -> dataPath + databaseName + "_filestream" + fileCount;
                        // Any other type gets no suffix, only the database name and that type's
                        // counter under the data path.
                        default -> dataPath + databaseName + fileCount;
                    };

                    return List.of(logicalName, filePath);
                })
                .flatMap(Collection::stream)
                .toList();

        String queryPart = generateQueryPart(fileEntries.size());

        return new SqlServerWithMoveResult(queryPart, parameters);
    }

    private static FileEntry mapToFileEntry(ResultSet resultSet) throws SQLException {
        return new FileEntry(
                resultSet.getString("LogicalName"),
                resultSet.getString("PhysicalName"),
                resultSet.getString("Type"));
    }

    /**
     * One row of the backup's file list.
     */
    record FileEntry(String logicalName, String filePath, String type) {
    }

}
