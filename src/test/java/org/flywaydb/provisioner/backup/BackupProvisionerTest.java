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

    private static void step(ClassicConfiguration config, String name) {
        var context = ProvisionerTesting.context(config);
        var progress = new ProvisionerTesting.Progress();
        BackupProvisioner provisioner = new BackupProvisioner();
        if (name.equals("restoreBackup")) {
            ProvisionerTesting.step(provisioner, name, context, ProvisionerTesting.resolved(config), progress);
        } else {
            ProvisionerTesting.step(provisioner, name, context, ProvisionerTesting.resolved(config),
                    new BackupProvisionerEventTelemetryModel(context.getTelemetryManager()), progress);
        }
    }

    @Test
    void restoreFindsNoRestorerAndBaselineNeedsAndWritesTheResolvedVersion() throws Exception {
        TestDatabases.execute(TestDatabases.POSTGRES, "DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
        try {
            var restore = assertThrows(FlywayException.class, () -> step(configure("backupVersion=${env.BACKUP_VERSION}"), "restoreBackup"));
            assertEquals("No backup restorer found for environment pg", restore.getMessage());

            var missing = assertThrows(FlywayException.class, () -> step(configure(), "runBaselineIfNeeded"));
            assertEquals(CoreErrorCode.CONFIGURATION, missing.getErrorCode());
            assertTrue(missing.getMessage().startsWith("Backup version not specified"), missing.getMessage());

            step(configure("backupVersion=${env.BACKUP_VERSION}"), "runBaselineIfNeeded");
            assertEquals(List.of("3.1 BASELINE"), TestDatabases.queryStrings(TestDatabases.POSTGRES,
                    "SELECT version || ' ' || type FROM " + SCHEMA + ".flyway_schema_history"));
        } finally {
            TestDatabases.execute(TestDatabases.POSTGRES, "DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
        }
    }
}
