/*
 * Restores a SQL Server database from the backup file named in the provisioner settings, using the
 * connection Flyway opens for the resolved environment. handlesEnvironment picks this restorer
 * when any database type registered for the URL lists the "sqlserver" engine. restoreBackup
 * records the connection's current catalog, switches to master, and passes the recorded name to
 * runRestoreBackupSql as the database to restore. That method puts the database into single-user
 * mode, runs RESTORE ... WITH REPLACE plus any MOVE clauses from SqlServerWithMoveGenerator, then
 * sets it back to multi-user and read-write. SQL failures surface as FlywayException, with a
 * file-access hint for error 3201.
 */
package org.flywaydb.provisioner.backup.sqlserver;

import com.microsoft.sqlserver.jdbc.SQLServerException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.flywaydb.core.FlywayExecutor;
import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.ClassicConfiguration;
import org.flywaydb.core.internal.callback.CallbackExecutor;
import org.flywaydb.core.internal.configuration.models.ResolvedEnvironment;
import org.flywaydb.core.internal.configuration.resolvers.PropertyResolverContext;
import org.flywaydb.core.internal.configuration.resolvers.ProvisionerConfiguration;
import org.flywaydb.core.internal.database.DatabaseType;
import org.flywaydb.core.internal.database.DatabaseTypeRegister;
import org.flywaydb.core.internal.database.base.Database;
import org.flywaydb.core.internal.database.base.Schema;
import org.flywaydb.core.internal.jdbc.JdbcTemplate;
import org.flywaydb.core.internal.jdbc.StatementInterceptor;
import org.flywaydb.core.internal.resolver.CompositeMigrationResolver;
import org.flywaydb.core.internal.schemahistory.SchemaHistory;
import org.flywaydb.provisioner.backup.DatabaseBackupRestorer;
import org.flywaydb.provisioner.backup.config.BackupProvisionerConfigurationExtension;
import org.flywaydb.provisioner.backup.config.sqlserver.SqlServerBackupRestorerSettings;

public class SqlServerBackupRestorer implements DatabaseBackupRestorer {

    /**
     * The one error number the catch block maps to the backup-file access message; every other
     * code gets the generic message.
     */
    private static final int BAD_OPEN_ERROR_CODE = 3201;

    @Override
    public boolean handlesEnvironment(
            PropertyResolverContext propertyResolverContext,
            ResolvedEnvironment resolvedEnvironment) {

        // Example: a URL matching one type whose engines include "SQLServer" returns true because
        // the comparison ignores case; a URL matching no type returns false.
        return DatabaseTypeRegister.getDatabaseTypesForUrl(resolvedEnvironment.getUrl(),
                        propertyResolverContext.getConfiguration()).stream()
                .map(DatabaseType::getSupportedEngines)
                .flatMap(Collection::stream)
                .anyMatch("sqlserver"::equalsIgnoreCase);
    }

    @Override
    public void restoreBackup(PropertyResolverContext propertyResolverContext,
                              ResolvedEnvironment resolvedEnvironment,
                              BackupProvisionerConfigurationExtension backupProvisionerConfiguration,
                              ProgressLogger progressLogger) {

        // Built first so the backup path is available for the log line and for the restore
        // statement.
        SqlServerBackupRestorerSettings backupRestorerSettings = backupProvisionerConfiguration
                .createSqlServerBackupRestorerSettings(propertyResolverContext, progressLogger);

        ClassicConfiguration config = ProvisionerConfiguration.createConfigurationWithEnvironment(
                propertyResolverContext,
                resolvedEnvironment);

        progressLogger.log("Restoring backup from path: " + backupRestorerSettings.backupFilePath());

        new FlywayExecutor(config).execute((
                        CompositeMigrationResolver migrationResolver,
                        SchemaHistory schemaHistory,
                        Database database,
                        Schema defaultSchema,
                        Schema[] schemas,
                        CallbackExecutor callbackExecutor,
                        StatementInterceptor statementInterceptor
                ) -> {

                    try {
                        Connection connection = database.getMainConnection().getJdbcConnection();

                        // Set default catalog so restore is performed against the master catalog.
                        // When user specifies a URL with a specific database, then default to that database.
                        String originalCatalogName = connection.getCatalog();
                        connection.setCatalog("master");

                        // The database restored is the catalog read before the switch to master,
                        // not master itself.
                        runRestoreBackupSql(database.getMainConnection().getJdbcTemplate(), backupRestorerSettings,
                                originalCatalogName);

                        // Reset the default catalog
                        connection.setCatalog(originalCatalogName);
                    } catch (SQLException e) {
                        // Only the catalog calls can land here; runRestoreBackupSql converts its
                        // own SQLExceptions to FlywayException, which passes through unchanged.
                        throw new FlywayException("Error connecting to database", e, CoreErrorCode.ENVIRONMENT_PROVISION);
                    }

                    return null;
                },
                true,
                null
        );

    }

    /**
     * databaseName arrives unescaped; it is escaped only for the SQL text and passed raw to the
     * MOVE generator, which uses it in target file names.
     */
    private void runRestoreBackupSql(JdbcTemplate jdbcTemplate,
                                     SqlServerBackupRestorerSettings backupRestorerSettings,
                                     String databaseName) {

        // Example: "a]b" becomes "a]]b", giving the identifier [a]]b].
        String quotedName = escapeIdentifier(databaseName);

        // Only the escaped database name is spliced into the SQL; the backup path and any MOVE
        // pairs are bound as ? parameters.
        StringBuilder restoreQuery = new StringBuilder("RESTORE DATABASE [").append(quotedName)
                .append("] FROM DISK = ? WITH REPLACE");

        // Mutable because MOVE parameters may be appended; the order must follow the placeholders,
        // with the backup path first and then logical name and target path pairs.
        Collection<String> parameters = new ArrayList<>(List.of(backupRestorerSettings.backupFilePath()));

        try {
            // May query the server and read the backup's file list, before the database is
            // switched to single-user mode.
            SqlServerWithMoveResult withMoveResult = new SqlServerWithMoveGenerator(jdbcTemplate)
                    .generateWithMove(backupRestorerSettings, databaseName);

            // Example: with two files the query ends in ", MOVE ? TO ?, MOVE ? TO ?" and the
            // parameters grow from 1 to 5.
            if (withMoveResult.withMoveRequired()) {
                restoreQuery.append(withMoveResult.queryPart());
                parameters.addAll(withMoveResult.parameters());
            }

            // ROLLBACK IMMEDIATE rolls back and disconnects other sessions so the restore can take
            // exclusive use of the database.
            jdbcTemplate.execute(
                    "ALTER DATABASE [" + quotedName + "] SET SINGLE_USER WITH ROLLBACK IMMEDIATE;",
                    new Object[] {});

            try {
                // If this throws, the finally block still restores MULTI_USER before the exception
                // reaches the catch below; an exception from that ALTER would replace the
                // restore's own.
                jdbcTemplate.execute(restoreQuery.toString(), parameters.toArray(Object[]::new));
            } finally {
                // Reset databases back to MULTI_USER & READ_WRITE; MULTI_USER also after a failed restore
                jdbcTemplate.execute("ALTER DATABASE [" + quotedName + "] SET MULTI_USER;", new Object[] {});
            }
            // Runs only after a successful restore, after MULTI_USER has been set.
            jdbcTemplate.execute("ALTER DATABASE [" + quotedName + "] SET READ_WRITE;", new Object[] {});

        } catch (SQLException e) {
            // Any other SQL failure gets the generic message, including one from the ALTER
            // statements.
            if (e instanceof SQLServerException sqlServerException &&
                    sqlServerException.getErrorCode() == BAD_OPEN_ERROR_CODE)
                throw new FlywayException(
                        "Error restoring backup - Please ensure the backup file is accessible to the database server, " +
                                "and that the operating system user account under which the database server runs, " +
                                "has permission to read the backup file",
                        e,
                        CoreErrorCode.ENVIRONMENT_PROVISION);
            else {
                // Covers every other SQLException, including one from the ALTER statements or the
                // MOVE generation queries.
                throw new FlywayException("Error restoring backup", e, CoreErrorCode.ENVIRONMENT_PROVISION);
            }
        }
    }

    // Escapes a name for use inside a bracket-delimited identifier
    private static String escapeIdentifier(String name) {
        // Doubling a closing bracket is how it is written inside a bracketed identifier; null
        // passes through.
        return name == null ? null : name.replace("]", "]]");
    }

}
