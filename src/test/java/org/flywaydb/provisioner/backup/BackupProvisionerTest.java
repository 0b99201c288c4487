package org.flywaydb.provisioner.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.ClassicConfiguration;
import org.flywaydb.provisioner.ProvisionerTesting;
import org.flywaydb.testing.TestDatabases;
import org.junit.jupiter.api.Test;

/** The provisioner's own steps behind its licence check, on PostgreSQL, which no backup restorer handles. */
class BackupProvisionerTest {
    private static final String SCHEMA = "i8_backup";

    private static ClassicConfiguration configure(String... backupSettings) {
        List<String> settings = new ArrayList<>(List.of("environment=pg", "environments.pg.url=" + TestDatabases.POSTGRES,
                "environments.pg.user=postgres", "environments.pg.schemas=" + SCHEMA, "environments.pg.provisioner=backup",
                "environments.pg.resolvers.backup.backupFilePath=app.bak"));
        List.of(backupSettings).forEach(s -> settings.add("environments.pg.resolvers.backup." + s));
        return TestDatabases.configure(settings.toArray(String[]::new));
    }

    private static void restore(ClassicConfiguration config) {
        ProvisionerTesting.step(new BackupProvisioner(), "restoreBackup", ProvisionerTesting.context(config),
                ProvisionerTesting.resolved(config), new ProvisionerTesting.Progress());
    }

    private static void baseline(ClassicConfiguration config) {
        var context = ProvisionerTesting.context(config);
        ProvisionerTesting.step(new BackupProvisioner(), "runBaselineIfNeeded", context, ProvisionerTesting.resolved(config),
                new BackupProvisionerEventTelemetryModel(context.getTelemetryManager()), new ProvisionerTesting.Progress());
    }

    @Test
    void restoreFindsNoRestorerAndBaselineNeedsAndWritesTheResolvedVersion() throws Exception {
        TestDatabases.execute(TestDatabases.POSTGRES, "DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
        try {
            var noRestorer = assertThrows(FlywayException.class, () -> restore(configure("backupVersion=${env.BACKUP_VERSION}")));
            assertEquals("No backup restorer found for environment pg", noRestorer.getMessage());

            var missing = assertThrows(FlywayException.class, () -> baseline(configure()));
            assertEquals(CoreErrorCode.CONFIGURATION, missing.getErrorCode());
            assertTrue(missing.getMessage().startsWith("Backup version not specified"), missing.getMessage());

            baseline(configure("backupVersion=${env.BACKUP_VERSION}"));
            assertEquals(List.of("3.1 BASELINE"), TestDatabases.queryStrings(TestDatabases.POSTGRES,
                    "SELECT version || ' ' || type FROM " + SCHEMA + ".flyway_schema_history"));
        } finally {
            TestDatabases.execute(TestDatabases.POSTGRES, "DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
        }
    }
}
