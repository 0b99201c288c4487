/*
 * Checks which action the build-database resolver picks for a Postgres schema brought into
 * different states. Each case writes V1 to V3 and migrates up to a chosen version, then deletes V3
 * from disk and can mark one applied version as failed. The resolver's private flywayInfo and
 * calculateUpdateAction are then called through reflection, and the returned action is mapped to
 * NOOP, MIGRATE or REPROVISION for comparison.
 */
package org.flywaydb.develop.builddatabase;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.MigrationInfoService;
import org.flywaydb.core.api.MigrationVersion;
import org.flywaydb.core.api.configuration.ClassicConfiguration;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.testing.TestDatabases;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The resolver's own decision on a build database in each state (a reprovision needs a licensed provisioner). */
class BuildDatabaseDecisionTest {
    private static final String SCHEMA = "i4_build";

    @TempDir
    Path dir;

    /**
     * Runs after each case; the test also drops the schema first, so a leftover from an aborted
     * run can't change a decision.
     */
    @AfterEach
    void dropSchema() throws Exception {
        TestDatabases.execute(TestDatabases.POSTGRES, "DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
    }

    /**
     * With V1 and V2 left on disk: applied to 2 is up to date (NOOP); applied to 1 leaves V2
     * pending (MIGRATE); a rebuild request, a failed V2, an applied V3 whose file is gone, or a
     * target of 1 below the applied 2 each lead to REPROVISION.
     */
    @ParameterizedTest(name = "applied to {0}, failed {1}, rebuild {2}, target {3} -> {4}")
    @CsvSource({
            "2,  , false,  , NOOP",
            "1,  , false,  , MIGRATE",
            "2,  , true,   , REPROVISION",
            "2, 2, false,  , REPROVISION",
            "3,  , false,  , REPROVISION",
            "2,  , false, 1, REPROVISION"})
    void decidesHowToBringTheBuildDatabaseUp(String applied, String failed, boolean rebuild, String target,
                                              String expected) throws Exception {
        dropSchema();
        for (int v = 1; v <= 3; v++) {
            Files.writeString(dir.resolve("V" + v + "__m" + v + ".sql"), "CREATE TABLE m" + v + " (id int);");
        }
        ClassicConfiguration config = TestDatabases.configure("locations=filesystem:" + dir,
                "environments.build.url=" + TestDatabases.POSTGRES, "environments.build.user=postgres",
                "environments.build.schemas=" + SCHEMA);
        // Migration stops at the applied version, so the applied value 3 records V3 in the history
        // before its file is deleted.
        Flyway.configure().configuration(config).environment("build").target(MigrationVersion.fromVersion(applied)).load().migrate();
        Files.delete(dir.resolve("V3__m3.sql")); // an applied V3 is now a future migration
        // Setting success to false in the history table makes that version read as failed without
        // running a broken script.
        if (failed != null) {
            try (var c = TestDatabases.connect(TestDatabases.POSTGRES);
                 var s = c.prepareStatement("UPDATE " + SCHEMA + ".flyway_schema_history SET success = false WHERE version = ?")) {
                s.setString(1, failed);
                s.executeUpdate();
            }
        }
        // An empty target cell means MigrationVersion.LATEST; the rebuild flag is passed as the
        // last argument.
        var args = new BuildDatabaseArgs("build", target == null ? MigrationVersion.LATEST : MigrationVersion.fromVersion(target),
                null, rebuild);

        var resolver = new BuildDatabaseResolverImpl();
        Method info = BuildDatabaseResolverImpl.class.getDeclaredMethod("flywayInfo", Configuration.class, BuildDatabaseArgs.class);
        Method decide = BuildDatabaseResolverImpl.class.getDeclaredMethod("calculateUpdateAction",
                Configuration.class, BuildDatabaseArgs.class, MigrationInfoService.class);
        info.setAccessible(true);
        decide.setAccessible(true);
        // The MigrationInfoService returned by flywayInfo is passed directly as the third argument
        // of calculateUpdateAction.
        var action = (BuildDatabaseUpdateAction) decide.invoke(resolver, config, args, info.invoke(resolver, config, args));

        // An action that is none of the three maps to ?, which matches no expected value, so the
        // case fails.
        assertEquals(expected, action.isNoOp() ? "NOOP" : action.isMigrate() ? "MIGRATE" : action.isReprovision() ? "REPROVISION" : "?");
    }
}
