/*
 * Creates a SQL Server database named by the databaseName property of an environment's URL. Both
 * databaseExists and createDatabase rewrite that property to master and build a configuration for
 * the new URL. They then run one statement through a Flyway executor on its main connection.
 * Existence is a count over sys.databases, and creation issues CREATE DATABASE with the name in
 * square brackets.
 */
package org.flywaydb.provisioner.createdatabase;

import java.sql.SQLException;
import java.util.Collection;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.flywaydb.core.FlywayExecutor;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.logging.Log;
import org.flywaydb.core.api.logging.LogFactory;
import org.flywaydb.core.internal.configuration.models.ResolvedEnvironment;
import org.flywaydb.core.internal.configuration.resolvers.PropertyResolverContext;
import org.flywaydb.core.internal.configuration.resolvers.ProvisionerConfiguration;
import org.flywaydb.core.internal.database.DatabaseType;
import org.flywaydb.core.internal.database.DatabaseTypeRegister;
import org.flywaydb.core.internal.jdbc.JdbcTemplate;

public class SqlServerEnvironmentCreator implements CreateEnvironmentStrategy {

    private static final Log LOG = LogFactory.getLog(SqlServerEnvironmentCreator.class);

    @Override
    public boolean handlesEnvironment(final PropertyResolverContext context, final ResolvedEnvironment resolvedEnvironment) {
        // Matches when any database type registered for the URL lists sqlserver as a supported
        // engine, compared without regard to case.
        return DatabaseTypeRegister.getDatabaseTypesForUrl(resolvedEnvironment.getUrl(), context.getConfiguration())
                .stream()
                .map(DatabaseType::getSupportedEngines)
                .flatMap(Collection::stream)
                .anyMatch(dbe -> "sqlserver".equalsIgnoreCase(dbe));
    }

    @Override
    public boolean databaseExists(final PropertyResolverContext context, final ResolvedEnvironment resolvedEnvironment) {
        final ConnectionConfig connectionConfig = getNonDbSpecificConfiguration(context, resolvedEnvironment);

        return execute(connectionConfig.configuration,
                       jdbcTemplate -> {
                           try {
                               // The name is bound as a parameter; a count above zero means the
                               // database exists.
                               return jdbcTemplate.queryForLong("SELECT COUNT(*) FROM sys.databases WHERE name = ?", connectionConfig.databaseName()) > 0L;
                           } catch (final SQLException e) {
                               // SQL errors are wrapped in a FlywayException carrying the
                               // provisioning error code and the database name.
                               throw new FlywayException(
                                       "Unable to determine database existence for " + connectionConfig.databaseName(),
                                       e, CoreErrorCode.ENVIRONMENT_PROVISION
                               );
                           }
                       }
        );
    }

    @Override
    public void createDatabase(final PropertyResolverContext context, final ResolvedEnvironment resolvedEnvironment) {
        final ConnectionConfig connectionConfig = getNonDbSpecificConfiguration(context, resolvedEnvironment);

        execute(connectionConfig.configuration,
                jdbcTemplate -> {
                    try {
                        // Closing brackets in the name are doubled so it stays a single quoted identifier
                        jdbcTemplate.execute("CREATE DATABASE [" + connectionConfig.databaseName().replace("]", "]]") + "]");
                        LOG.info("Created database " + connectionConfig.databaseName());
                    } catch (final SQLException e) {
                        throw new FlywayException(
                                "Unable to create database " + connectionConfig.databaseName(),
                                e, CoreErrorCode.ENVIRONMENT_PROVISION
                        );
                    }
                    // The function must return a value; null stands for no result.
                    return null;
                }
        );
    }

    /**
     * Pairs the master-database configuration with the target database name taken from the URL.
     */
    private record ConnectionConfig(Configuration configuration, String databaseName) {}

    // Points the connection at the master database instead of the target database
    private static ConnectionConfig getNonDbSpecificConfiguration(final PropertyResolverContext context, final ResolvedEnvironment resolvedEnvironment) {
        final var environmentModel = resolvedEnvironment.toEnvironmentModel();
        final Pattern databaseNamePattern = Pattern.compile("databaseName=([^;]+)");
        final Matcher matcher = databaseNamePattern.matcher(environmentModel.getUrl());
        // Without the property there is no name to create, so provisioning stops with an error.
        if (!(matcher.find())) {
            throw new FlywayException("databaseName not specified in connection URL", CoreErrorCode.ENVIRONMENT_PROVISION);
        }

        final String databaseName = matcher.group(1);
        environmentModel.setUrl(environmentModel.getUrl().replaceAll("databaseName=([^;]+)", "databaseName=master"));

        return new ConnectionConfig(ProvisionerConfiguration.createConfigurationWithEnvironment(context, environmentModel), databaseName);
    }

    private static <T> T execute(final Configuration config, final Function<? super JdbcTemplate, T> consumer) {
        // Runs the function with the JdbcTemplate of the executor's main database connection and
        // returns its result.
        return new FlywayExecutor(config)
                .execute((migrationResolver, schemaHistory, database, defaultSchema, schemas, callbackExecutor, statementInterceptor) -> consumer.apply(database.getMainConnection().getJdbcTemplate()), true, null);
    }
}
