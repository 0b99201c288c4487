/*
 * Creates a MySQL database for an environment whose URL names it. Both databaseExists and
 * createDatabase first strip the database name from the URL and build a configuration for that
 * server-level URL. They then run their SQL through a Flyway executor on its main connection, so
 * neither connects to the target database itself. Existence is read from
 * information_schema.schemata, and creation issues CREATE DATABASE with the name as a quoted
 * identifier.
 */
package org.flywaydb.provisioner.createdatabase;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Objects;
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
import org.flywaydb.core.internal.util.StringUtils;

public class MySQLEnvironmentCreator implements CreateEnvironmentStrategy {

    private static final Log LOG = LogFactory.getLog(MySQLEnvironmentCreator.class);

    @Override
    public boolean handlesEnvironment(final PropertyResolverContext context, final ResolvedEnvironment resolvedEnvironment) {
        // Matches when any database type registered for the URL lists mysql as a supported engine,
        // compared without regard to case.
        return DatabaseTypeRegister.getDatabaseTypesForUrl(resolvedEnvironment.getUrl(), context.getConfiguration())
                .stream()
                .map(DatabaseType::getSupportedEngines)
                .flatMap(Collection::stream)
                .anyMatch(dbe -> "mysql".equalsIgnoreCase(dbe));
    }

    @Override
    public boolean databaseExists(final PropertyResolverContext context, final ResolvedEnvironment resolvedEnvironment) {
        final ConnectionConfig connectionConfig = getNonDbSpecificConfiguration(context, resolvedEnvironment);

        return execute(connectionConfig.configuration,
                       jdbcTemplate -> {
                           try {
                               // The name is bound as a parameter; any returned row means the
                               // database exists.
                               return !jdbcTemplate.queryForStringList("SELECT `schema_name` FROM `information_schema`.`schemata` WHERE `schema_name` = ?", connectionConfig.databaseName())
                                                   .isEmpty();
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
                        // Backticks in the name are doubled so it stays a single quoted identifier
                        jdbcTemplate.execute("CREATE DATABASE `" + connectionConfig.databaseName().replace("`", "``") + "`");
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
     * Pairs the server-level configuration with the database name taken from the URL.
     */
    private record ConnectionConfig(Configuration configuration, String databaseName) {}

    // Removes the database name from the URL so the connection goes to the server itself
    private ConnectionConfig getNonDbSpecificConfiguration(PropertyResolverContext context, ResolvedEnvironment resolvedEnvironment) {
        final var environmentModel = resolvedEnvironment.toEnvironmentModel();
        final Pattern databaseNamePattern = Pattern.compile("^(.+?://[^/]+/)([^?]*)(.*)$");
        final Matcher matcher = databaseNamePattern.matcher(environmentModel.getUrl());
        if (!(matcher.find() && StringUtils.hasText(matcher.group(2)))) {
            throw new FlywayException("Unable to determine database name from connection URL", CoreErrorCode.ENVIRONMENT_PROVISION);
        }

        final String databaseName = matcher.group(2);
        environmentModel.setUrl(matcher.group(1) + Objects.toString(matcher.group(3), ""));

        // The configuration is built from the rewritten environment model, and the name extracted
        // above travels with it.
        return new ConnectionConfig(ProvisionerConfiguration.createConfigurationWithEnvironment(context, environmentModel), databaseName);
    }

    private static <T> T execute(final Configuration config, final Function<? super JdbcTemplate, T> consumer) {
        // Runs the function with the JdbcTemplate of the executor's main database connection and
        // returns its result.
        return new FlywayExecutor(config)
                .execute((migrationResolver, schemaHistory, database, defaultSchema, schemas, callbackExecutor, statementInterceptor) -> consumer.apply(database.getMainConnection().getJdbcTemplate()), true, null);
    }
}
