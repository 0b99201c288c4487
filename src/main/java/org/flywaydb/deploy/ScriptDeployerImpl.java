/*
 * Runs one SQL script file directly against the configured database. The public deploy opens the
 * database from the data source, builds the parsing context and script executor factory, and
 * switches the migration connection to the default schema. It then hands off to the private
 * deploy, which loads and parses the file and executes it, inside a transaction template when the
 * script allows. Results are flattened and rebuilt into a DeployResult.
 */
package org.flywaydb.deploy;

import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.CustomLog;
import lombok.experimental.FieldDefaults;

import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.Location;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.internal.callback.NoopCallbackExecutor;
import org.flywaydb.core.internal.database.DatabaseType;
import org.flywaydb.core.internal.database.base.Connection;
import org.flywaydb.core.internal.database.base.Database;
import org.flywaydb.core.internal.database.base.Schema;
import org.flywaydb.core.internal.exception.FlywaySqlException;
import org.flywaydb.core.internal.jdbc.ExecutionTemplateFactory;
import org.flywaydb.core.internal.jdbc.JdbcConnectionFactory;
import org.flywaydb.core.internal.jdbc.Result;
import org.flywaydb.core.internal.jdbc.Results;
import org.flywaydb.core.internal.parser.ParsingContext;
import org.flywaydb.core.internal.resolver.sql.SqlMigrationExecutor;
import org.flywaydb.core.internal.resource.NoopResourceProvider;
import org.flywaydb.core.internal.resource.filesystem.FileSystemResource;
import org.flywaydb.core.internal.schemahistory.SchemaHistoryFactory;
import org.flywaydb.core.internal.sqlscript.SqlScript;
import org.flywaydb.core.internal.sqlscript.SqlScriptExecutorFactory;
import org.flywaydb.deploy.exceptions.FlywayDeployCommandException;

@CustomLog
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
class ScriptDeployerImpl implements ScriptDeployer {

  @Override
  public DeployResult deploy(Configuration config, Path scriptPath, ProgressLogger progressLogger) {
    // Fails before any connection is attempted, and the message points to environment
    // configuration as where the data source comes from.
    if (config.getDataSource() == null) {
      throw new FlywayDeployCommandException("Data source cannot be null. Ensure an environment is configured");
    }

    var jdbcConnectionFactory = new JdbcConnectionFactory(config.getDataSource(), config, null);
    DeployResult result;

    DatabaseType databaseType = jdbcConnectionFactory.getDatabaseType();
    // Try-with-resources closes the database even when parsing or execution throws.
    try (Database database = databaseType.createDatabase(config, jdbcConnectionFactory, null)) {
      database.ensureSupported(config);
      ParsingContext parsingContext = new ParsingContext();
      parsingContext.populate(database, config);
      SqlScriptExecutorFactory sqlScriptExecutorFactory = databaseType.createSqlScriptExecutorFactory(jdbcConnectionFactory, NoopCallbackExecutor.INSTANCE, null);

      Connection connection = database.getMigrationConnection();
      // prepareSchemas returns a pair, and only its left element, the default schema, is used
      // here.
      Schema defaultSchema = SchemaHistoryFactory.prepareSchemas(config, database).getLeft();

      // Registers a single progress step for the one script; the log gets the full path, while the
      // progress output gets only the file name.
      progressLogger.pushSteps(1);
      LOG.info("Executing script: " + scriptPath);
      progressLogger.log("Executing script: " + scriptPath.getFileName());

      try {
        // Resets the connection before switching schema, so the script starts from the original
        // connection state plus the default schema.
        connection.restoreOriginalState();
        connection.changeCurrentSchemaTo(defaultSchema);

        List<Results> deployResults = deploy(config, database, parsingContext, sqlScriptExecutorFactory, scriptPath);
        LOG.info("Successfully executed");

        // Keep only the update count, columns and data of each result
        var serializableResults = deployResults.stream()
          .filter(Objects::nonNull)
          .flatMap(x -> x.getResults().stream())
          .map(sanitized -> new Result(sanitized.updateCount(), sanitized.columns(), sanitized.data(), null))
          .toList();
        // When getCatalog returns null, the result reports an empty database name instead.
        var databaseName = database.getCatalog() != null ? database.getCatalog() : "";
        result = new DeployResult(scriptPath.toString(), serializableResults, databaseName);
      } catch (SQLException e) {
        // Checked SQL failures are rethrown as FlywaySqlException naming the script path.
        throw new FlywaySqlException("Unable to deploy script: " + scriptPath, e);
      }
    }
    return result;
  }

  /**
   * Parses the file with the configuration's encoding, streaming and mixed settings, then returns
   * the executor's results list.
   */
  private List<Results> deploy(Configuration config, Database<?> database, ParsingContext parsingContext,
                               SqlScriptExecutorFactory sqlScriptExecutorFactory, Path scriptPath
  ) throws SQLException {
    // The location is the script's parent directory with a filesystem prefix; for example,
    // /scripts/a.sql gives filesystem:/scripts.
    var resource = new FileSystemResource(
        new Location("filesystem:" + scriptPath.getParent().toString()),
        scriptPath.toString(), config.getEncoding(), config.isStream());

      SqlScript sqlScript = database.getDatabaseType()
        .createSqlScriptFactory(config, parsingContext)
        .createSqlScript(resource, config.isMixed(), NoopResourceProvider.INSTANCE);

      SqlMigrationExecutor executor = new SqlMigrationExecutor(
        sqlScriptExecutorFactory, sqlScript, false, config.isBatch());

      var deployContext = new DeployContext(config, database);

      // Transactional scripts run inside an execution template on the same JDBC connection, and
      // the others run directly.
      if (executor.canExecuteInTransaction()) {
        return ExecutionTemplateFactory.createExecutionTemplate(deployContext.getConnection(), database)
          .execute(() -> executor.execute(deployContext));
      } else {
        return executor.execute(deployContext);
      }
    }
}
