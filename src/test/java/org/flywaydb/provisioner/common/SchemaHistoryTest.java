/*
 * Runs SchemaHistoryManager and BaselinePerformer against a real PostgreSQL and MariaDB schema
 * that is dropped before and after the test. It checks this sequence: no history at first, then a
 * baseline that creates a history row, then a refused second baseline on the existing history,
 * then a drop that removes the history.
 */
package org.flywaydb.provisioner.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.ClassicConfiguration;
import org.flywaydb.core.internal.configuration.models.ResolvedEnvironment;
import org.flywaydb.core.internal.configuration.resolvers.PropertyResolverContext;
import org.flywaydb.core.internal.configuration.resolvers.PropertyResolverContextImpl;
import org.flywaydb.core.internal.configuration.resolvers.ProvisionerMode;
import org.flywaydb.testing.TestDatabases;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The history check, drop and baseline the backup and snapshot provisioners run on a provisioned environment. */
class SchemaHistoryTest {
    /**
     * Dropped before and after the test, so reruns start without a history table.
     */
    private static final String SCHEMA = "i9_hist";

    @ParameterizedTest
    @ValueSource(strings = {TestDatabases.POSTGRES, TestDatabases.MARIADB})
    void baselinesWithoutHistoryThenFindsAndDropsIt(String url) throws Exception {
        // PostgreSQL needs CASCADE to drop a schema that still has tables; on MariaDB DROP SCHEMA
        // is DROP DATABASE and takes no CASCADE.
        String dropSchema = "DROP SCHEMA IF EXISTS " + SCHEMA + (url.equals(TestDatabases.POSTGRES) ? " CASCADE" : "");
        TestDatabases.execute(url, dropSchema);
        ClassicConfiguration configuration = TestDatabases.configure("environments.i9.url=" + url,
                "environments.i9.user=" + TestDatabases.user(url), "environments.i9.schemas=" + SCHEMA);
        PropertyResolverContext context = new PropertyResolverContextImpl(configuration, "i9",
                configuration.getModernConfig().getEnvironments().get("i9"));
        ResolvedEnvironment environment = configuration.getResolvedEnvironment("i9", ProvisionerMode.Skip, null);
        SchemaHistoryManager history = new SchemaHistoryManager();
        try {
            assertFalse(history.schemaHistoryExists(context, environment));

            // A baseline at 5.2 creates the history table with one BASELINE row.
            new BaselinePerformer().baseline(context, environment, "5.2", "Baseline from backup");

            assertTrue(history.schemaHistoryExists(context, environment));
            // CONCAT works on both databases, unlike ||, which MariaDB treats as OR by default.
            assertEquals(List.of("5.2 Baseline from backup BASELINE"), TestDatabases.queryStrings(url,
                    "SELECT CONCAT(version, ' ', description, ' ', type) FROM " + SCHEMA + ".flyway_schema_history"));
            // A second baseline while a history exists fails instead of adding a row.
            FlywayException notBaselined = assertThrows(FlywayException.class,
                    () -> new BaselinePerformer().baseline(context, environment, "6", "Baseline from backup"));
            assertEquals(CoreErrorCode.ENVIRONMENT_PROVISION, notBaselined.getErrorCode());

            history.dropSchemaHistory(context, environment);

            assertFalse(history.schemaHistoryExists(context, environment));
        } finally {
            // In finally, so a failed assertion still leaves no schema behind.
            TestDatabases.execute(url, dropSchema);
        }
    }
}
