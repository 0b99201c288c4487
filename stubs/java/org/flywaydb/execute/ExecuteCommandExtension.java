/*
 * Stand-in for the host program's "execute" verb: runs the SQL files named by
 * execute.scriptFilenames (relative to the working directory) one after the other against the
 * current environment, with the host's own script classes (the same execution deploy uses): each
 * script in one transaction unless transactions are off or it holds a statement that cannot run in
 * one. A missing script or a failing statement ends the command with an error.
 */
package org.flywaydb.execute;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.flywaydb.core.FlywayExecutor;
import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.Location;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.executor.Context;
import org.flywaydb.core.api.logging.Log;
import org.flywaydb.core.api.logging.LogFactory;
import org.flywaydb.core.api.output.OperationResult;
import org.flywaydb.core.extensibility.CommandExtension;
import org.flywaydb.core.internal.callback.NoopCallbackExecutor;
import org.flywaydb.core.internal.database.DatabaseType;
import org.flywaydb.core.internal.database.base.Database;
import org.flywaydb.core.internal.exception.FlywaySqlException;
import org.flywaydb.core.internal.jdbc.ExecutionTemplateFactory;
import org.flywaydb.core.internal.parser.ParsingContext;
import org.flywaydb.core.internal.resolver.sql.SqlMigrationExecutor;
import org.flywaydb.core.internal.resource.NoopResourceProvider;
import org.flywaydb.core.internal.resource.filesystem.FileSystemResource;
import org.flywaydb.core.internal.sqlscript.SqlScript;

public class ExecuteCommandExtension implements CommandExtension {
    private static final Log LOG = LogFactory.getLog(ExecuteCommandExtension.class);

    /** The scripts run, in order. */
    public record ExecuteResult(List<String> scriptsExecuted) implements OperationResult {
    }

    @Override
    public boolean handlesCommand(String command) {
        return "execute".equals(command);
    }

    @Override
    public boolean handlesParameter(String parameter) {
        return false;
    }

    @Override
    public OperationResult handle(String command, Configuration config, List<String> flags,
                                  FlywayTelemetryManager telemetryManager) throws FlywayException {
        String[] names = config.getPluginRegister().getPlugin(ExecuteConfigurationExtension.class).getScriptFilenames();
        if (names == null || names.length == 0) {
            throw new FlywayException("No script to execute: set execute.scriptFilenames", CoreErrorCode.CONFIGURATION);
        }
        if (config.getDataSource() == null) {
            throw new FlywayException("Unable to execute: no environment is configured", CoreErrorCode.CONFIGURATION);
        }
        Path workingDirectory = Path.of(config.getWorkingDirectory() == null ? "" : config.getWorkingDirectory());
        List<Path> scripts = new ArrayList<>();
        for (String name : names) {
            Path script = workingDirectory.resolve(name.trim()).toAbsolutePath();
            if (!Files.isRegularFile(script)) {
                throw new FlywayException("Unable to find script to execute: " + script, CoreErrorCode.CONFIGURATION);
            }
            scripts.add(script);
        }
        return new FlywayExecutor(config).execute((resolver, history, database, defaultSchema, schemas, callbacks, interceptor) -> {
            List<String> executed = new ArrayList<>();
            Database<?> db = database;
            DatabaseType type = db.getDatabaseType();
            ParsingContext parsingContext = new ParsingContext();
            parsingContext.populate(db, config);
            java.sql.Connection connection = db.getMigrationConnection().getJdbcConnection();
            db.getMigrationConnection().changeCurrentSchemaTo(defaultSchema);
            Context context = new Context() {
                @Override
                public Configuration getConfiguration() {
                    return config;
                }

                @Override
                public java.sql.Connection getConnection() {
                    return connection;
                }
            };
            for (Path script : scripts) {
                LOG.info("Executing script: " + script);
                SqlScript sqlScript = type.createSqlScriptFactory(config, parsingContext).createSqlScript(
                        new FileSystemResource(new Location("filesystem:" + script.getParent()), script.toString(),
                                               config.getEncoding(), config.isStream()),
                        config.isMixed(), NoopResourceProvider.INSTANCE);
                SqlMigrationExecutor executor = new SqlMigrationExecutor(
                        type.createSqlScriptExecutorFactory(null, NoopCallbackExecutor.INSTANCE, null), sqlScript, false,
                        config.isBatch());
                try {
                    if (executor.canExecuteInTransaction()) {
                        ExecutionTemplateFactory.createExecutionTemplate(connection, db).execute(() -> executor.execute(context));
                    } else {
                        executor.execute(context);
                    }
                } catch (SQLException e) {
                    throw new FlywaySqlException("Unable to execute script: " + script, e);
                }
                executed.add(script.toString());
            }
            LOG.info("Successfully executed " + executed.size() + " script(s)");
            return new ExecuteResult(executed);
        }, false, telemetryManager);
    }
}
