/*
 * Exercises the create-database provisioner's detection, creation and clean against live
 * PostgreSQL and MariaDB servers, along with its error cases. Each test builds an environment i8
 * from command-line style settings. CreateDatabaseStrategyLocator picks a creator from the URL,
 * and ProvisionerTesting.step calls the provisioner's cleanDatabase step directly. The live tests
 * drop their database before and after each run, so state does not carry over between cases.
 */
package org.flywaydb.provisioner.createdatabase;

import static org.flywaydb.provisioner.ProvisionerTesting.context;
import static org.flywaydb.provisioner.ProvisionerTesting.resolved;
import static org.flywaydb.provisioner.ProvisionerTesting.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.ClassicConfiguration;
import org.flywaydb.provisioner.clean.CleanEnvironmentPerformer;
import org.flywaydb.testing.TestDatabases;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The create-database provisioner's steps below its licence check, as its hooks take them. */
class CreateDatabaseProvisionerTest {
    /**
     * Dropped before and after each live run, so creation always starts from a missing database.
     */
    private static final String DATABASE = "i8_created";

    private static ClassicConfiguration environment(String url, String... settings) {
        // The four fixed settings come first, then any extras, which can set further keys for i8.
        String[] arguments = new String[settings.length + 4];
        arguments[0] = "environment=i8";
        arguments[1] = "environments.i8.url=" + url;
        arguments[2] = "environments.i8.user=" + TestDatabases.user(url);
        arguments[3] = "environments.i8.provisioner=create-database";
        System.arraycopy(settings, 0, arguments, 4, settings.length);
        return TestDatabases.configure(arguments);
    }

    private static void dropDatabase(String server) throws Exception {
        // Runs the drop through the test database on the same server, since the target cannot be
        // dropped while connected to it; on PostgreSQL WITH (FORCE) also ends other sessions still
        // open on it.
        TestDatabases.execute(server + "test", server.startsWith("jdbc:postgresql:")
                ? "DROP DATABASE IF EXISTS " + DATABASE + " WITH (FORCE)" : "DROP DATABASE IF EXISTS " + DATABASE);
    }

    @ParameterizedTest
    @CsvSource({"jdbc:postgresql://127.0.0.1:5432/, PostgreSQLEnvironmentCreator,",
                "jdbc:mariadb://127.0.0.1:3306/, MySQLEnvironmentCreator,",
                "jdbc:postgresql://127.0.0.1:5432/, PostgreSQLEnvironmentCreator, ?sslmode=disable&sslrootcert=/etc/ssl/root.crt",
                "jdbc:mariadb://127.0.0.1:3306/, MySQLEnvironmentCreator, ?serverSslCert=/etc/ssl/ca.pem"})
    void createsMissingDatabaseFindsItAndCleansItOnReprovision(String server, String creator, String query) throws Exception {
        String url = server + DATABASE + (query == null ? "" : query);
        dropDatabase(server);
        try {
            ClassicConfiguration config = environment(url);
            var context = context(config);
            var env = resolved(config);

            CreateEnvironmentStrategy strategy = new CreateDatabaseStrategyLocator().getCreateStrategy(context, env);
            // The simple class name shows which creator the URL selected.
            assertEquals(creator, strategy.getClass().getSimpleName());
            assertFalse(strategy.databaseExists(context, env));
            strategy.createDatabase(context, env);
            assertTrue(strategy.databaseExists(context, env));

            // A table, a view on it and a table named like the schema history, so the clean has to
            // remove all three.
            TestDatabases.execute(url, "CREATE TABLE i8_table (id int)", "CREATE VIEW i8_view AS SELECT id FROM i8_table",
                                  "CREATE TABLE flyway_schema_history (installed_rank int)");
            step(new CreateDatabaseProvisioner(), "cleanDatabase", context, env);
            // PostgreSQL puts them in public; on MariaDB the schema is the database itself.
            assertEquals(List.of(), TestDatabases.queryStrings(url, "SELECT table_name FROM information_schema.tables"
                    + " WHERE table_name IN ('i8_table', 'i8_view', 'flyway_schema_history') AND table_schema = "
                    + (server.startsWith("jdbc:postgresql:") ? "'public'" : "'" + DATABASE + "'")));
        } finally {
            dropDatabase(server);
        }
    }

    @Test
    void reprovisionWithAllowCleanFalseIsRefused() {
        // A database that does not exist, so a clean that went ahead would fail rather than empty anything
        ClassicConfiguration config = environment("jdbc:postgresql://127.0.0.1:5432/i8_absent",
                                                  "environments.i8.resolvers.create-database.allowClean=false");

        // Refused as a configuration error, unlike the provision error that an attempted clean of
        // the absent database gives in the next test.
        FlywayException e = assertThrows(FlywayException.class,
                () -> step(new CreateDatabaseProvisioner(), "cleanDatabase", context(config), resolved(config)));
        assertEquals(CoreErrorCode.CONFIGURATION, e.getErrorCode());
        assertEquals("Clean is not permitted for i8", e.getMessage());
    }

    @Test
    void failedCleanIsAProvisionError() {
        // allowClean is left unset, so the clean is attempted and fails on the absent database.
        ClassicConfiguration config = environment("jdbc:postgresql://127.0.0.1:5432/i8_absent");

        FlywayException e = assertThrows(FlywayException.class,
                () -> new CleanEnvironmentPerformer().reprovision(context(config), resolved(config)));
        // The failure is reported as a provision error naming the environment.
        assertEquals(CoreErrorCode.ENVIRONMENT_PROVISION, e.getErrorCode());
        assertEquals("Unable to clean environment i8", e.getMessage());
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "jdbc:postgresql://127.0.0.1:5432/|Unable to determine database name from connection URL",
            "jdbc:mariadb://127.0.0.1:3306/?connectTimeout=1000|Unable to determine database name from connection URL",
            "jdbc:sqlserver://127.0.0.1:1433;encrypt=false|databaseName not specified in connection URL"})
    void urlWithoutDatabaseNameIsAnError(String url, String message) {
        ClassicConfiguration config = environment(url);
        var context = context(config);
        var env = resolved(config);
        // The locator succeeds; the error comes only when databaseExists needs the name.
        var strategy = new CreateDatabaseStrategyLocator().getCreateStrategy(context, env);

        FlywayException e = assertThrows(FlywayException.class, () -> strategy.databaseExists(context, env));
        assertEquals(CoreErrorCode.ENVIRONMENT_PROVISION, e.getErrorCode());
        assertEquals(message, e.getMessage());
    }

    @Test
    void databaseTypeWithoutCreatorIsAnError() {
        // Oracle has no creator, so the locator itself fails, as a configuration error.
        ClassicConfiguration config = environment("jdbc:oracle:thin:@//127.0.0.1:1521/i8_absent");

        FlywayException e = assertThrows(FlywayException.class,
                () -> new CreateDatabaseStrategyLocator().getCreateStrategy(context(config), resolved(config)));
        assertEquals(CoreErrorCode.CONFIGURATION, e.getErrorCode());
        assertEquals("Create provisioner is not supported for the database type in i8", e.getMessage());
    }
}
