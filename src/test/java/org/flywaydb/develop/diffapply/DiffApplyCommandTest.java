/*
 * Tests the diffApply verb: its licence refusal through the command line, and otherwise the
 * private apply method that handle runs once the check passes. model builds a schema-model folder
 * from path and content pairs, and artifact writes a.diff comparing two folders under two side
 * names. The diffApply helper adds the artifact name and a Postgres environment i6pg limited to
 * the test schema, then invokes apply through reflection with a telemetry model and a progress
 * logger and returns what it printed. Outcomes are checked in the target folder, the database
 * catalog, the log or the thrown error.
 */
package org.flywaydb.develop.diffapply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.flywaydb.commandline.Main;
import org.flywaydb.comparison.core.CompareErrorCode;
import org.flywaydb.comparison.core.ComparisonPerformerRegister;
import org.flywaydb.comparison.core.DiffRequest;
import org.flywaydb.comparison.core.models.ComparisonMetadata;
import org.flywaydb.comparison.core.models.sources.SchemaModelComparisonSource;
import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.ProgressLoggerEmpty;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.ClassicConfiguration;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.internal.license.FlywayEditionUpgradeRequiredException;
import org.flywaydb.core.internal.util.TelemetryUtils;
import org.flywaydb.testing.TestDatabases;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** diffApply behind its licence check: the command's own code below LicenseGuard.guard. */
class DiffApplyCommandTest {
    /**
     * Names the schema used for object files in the models, as the i6pg environment's schemas
     * setting, and for the schema dropped after each test.
     */
    private static final String SCHEMA = "i6_diffapply";

    @TempDir
    Path dir;

    /**
     * Runs after every test, including those that write only folders, so no schema from a database
     * test is left behind.
     */
    @AfterEach
    void dropSchema() throws Exception {
        TestDatabases.execute(TestDatabases.POSTGRES, "DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
    }

    /**
     * files is read as path and content pairs, so it must have an even length; with no files the
     * folder is created empty and serves as an empty side.
     */
    private Path model(String folder, String... files) throws Exception {
        Path root = Files.createDirectories(dir.resolve(folder));
        for (int i = 0; i < files.length; i += 2) {
            Path file = root.resolve(files[i]);
            Files.createDirectories(file.getParent());
            Files.writeString(file, files[i + 1]);
        }
        return root;
    }

    /** The artifact the SQL Server engine stand-in makes of two schema-model folders, with the diff's side names. */
    private void artifact(Path source, Path target, String sourceName, String targetName) {
        Configuration config = TestDatabases.configure("workingDirectory=" + dir);
        var from = new SchemaModelComparisonSource(source, List.of());
        var to = new SchemaModelComparisonSource(target, List.of());
        ComparisonPerformerRegister.getComparisonPerformerByPairOrThrow(config, from, to).diff(config,
                new DiffRequest(from, to, dir.resolve("a.diff"), new ComparisonMetadata(sourceName, targetName), false, false),
                new ProgressLoggerEmpty());
    }

    /** Runs what handle runs after the licence check, as handle joins it; returns what it logged. */
    private String diffApply(String... settings) throws Throwable {
        List<String> all = new ArrayList<>(List.of("workingDirectory=" + dir, "diffApply.artifactFilename=a.diff",
                "environments.i6pg.url=" + TestDatabases.POSTGRES, "environments.i6pg.user=postgres",
                "environments.i6pg.schemas=" + SCHEMA));
        all.addAll(List.of(settings));
        ClassicConfiguration config = TestDatabases.configure(all.toArray(String[]::new));
        FlywayTelemetryManager telemetry = TelemetryUtils.getTelemetryManager(config);
        // The lookup needs the exact parameter types of apply; setAccessible lets a private method
        // be invoked.
        Method apply = DiffApplyCommandExtension.class.getDeclaredMethod("apply", Configuration.class,
                DiffApplyTelemetryModel.class, FlywayTelemetryManager.class, ProgressLogger.class);
        apply.setAccessible(true);
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The telemetry model is closed by try-with-resources whether apply returns or throws.
        try (var telemetryModel = new DiffApplyTelemetryModel(telemetry)) {
            System.setOut(new PrintStream(out, true));
            apply.invoke(new DiffApplyCommandExtension(), config, telemetryModel, telemetry, config.createProgress("diffApply"));
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } finally {
            // Restored in finally so a failing apply doesn't leave System.out pointing at the
            // buffer.
            System.setOut(original);
        }
        return out.toString();
    }

    /**
     * Lists the test schema's tables, sorted by name so results compare as lists.
     */
    private static List<String> tables() throws Exception {
        return TestDatabases.queryStrings(TestDatabases.POSTGRES, "SELECT table_name FROM information_schema.tables"
                + " WHERE table_schema = '" + SCHEMA + "' ORDER BY 1");
    }

    @Test
    void diffApplyIsRefusedWithoutLicence() {
        // Going through Main runs the licence check first, so the call is refused before any
        // artifact is read.
        assertThrows(FlywayEditionUpgradeRequiredException.class,
                () -> Main.run("diffApply", "-workingDirectory=" + dir, "-diffApply.target=schemaModel"));
    }

    @Test
    void appliesChosenChangesToTheTargetSchemaModel() throws Throwable {
        Path source = model("src", "Tables/app.t1.sql", "CREATE TABLE app.t1 (id int);",
                "Tables/app.t2.sql", "CREATE TABLE app.t2 (id int);", "Views/app.v1.sql", "CREATE VIEW app.v1 AS SELECT 1;");
        Path target = model("tgt");
        artifact(source, target, "env:dev", "schemaModel");

        // Only the listed change ids are applied, so t2, though present in the artifact, isn't
        // written; the log lists each updated file on its own line under the target's name.
        String log = diffApply("schemaModelLocation=tgt", "diffApply.changes=Table:app.t1,View:app.v1");

        assertEquals("CREATE TABLE app.t1 (id int);", Files.readString(target.resolve("Tables/app.t1.sql")));
        assertEquals("CREATE VIEW app.v1 AS SELECT 1;", Files.readString(target.resolve("Views/app.v1.sql")));
        assertFalse(Files.exists(target.resolve("Tables/app.t2.sql")));
        assertTrue(log.contains("Applied to schemaModel" + System.lineSeparator() + " File updated: Tables/app.t1.sql"
                + System.lineSeparator() + " File updated: Views/app.v1.sql"), log);
    }

    @Test
    void appliesToADatabaseThroughDeployWithoutTransactionWhenWarned() throws Throwable {
        Path source = model("src", "Security/Schemas/" + SCHEMA + ".sql", "CREATE SCHEMA " + SCHEMA + ";",
                "Tables/" + SCHEMA + ".t1.sql", "CREATE TABLE " + SCHEMA + ".t1 (id int);",
                "Indexes/" + SCHEMA + ".t1_idx.sql", "CREATE INDEX CONCURRENTLY t1_idx ON " + SCHEMA + ".t1 (id);");
        artifact(source, model("tgt"), "schemaModel", "i6pg");

        // mixed=true lets the script combine CREATE INDEX CONCURRENTLY, which can't run inside a
        // transaction, with the other statements, and the log warns that apply runs without a
        // transaction.
        String log = diffApply("mixed=true");

        assertEquals(List.of("t1"), tables());
        assertEquals(List.of("t1_idx"), TestDatabases.queryStrings(TestDatabases.POSTGRES,
                "SELECT indexname FROM pg_indexes WHERE schemaname = '" + SCHEMA + "'"));
        assertTrue(log.contains("Apply will be run without a transaction"), log);
    }

    /** Applying to the diff's source makes it like the diff's target: the target's objects are created. */
    @Test
    void applyingToTheDiffsSourceRunsTargetToSource() throws Throwable {
        // Here the objects sit in the target folder, the source folder is empty, and the diff's
        // source side is named i6pg.
        Path target = model("tgt", "Security/Schemas/" + SCHEMA + ".sql", "CREATE SCHEMA " + SCHEMA + ";",
                "Tables/" + SCHEMA + ".t2.sql", "CREATE TABLE " + SCHEMA + ".t2 (id int);");
        artifact(model("src"), target, "i6pg", "schemaModel");

        // Applying to i6pg, the diff's source, must create t2, because the script is generated
        // from target to source.
        diffApply("diffApply.target=i6pg");

        assertEquals(List.of("t2"), tables());
    }

    @Test
    void failingScriptEndsInApplyToTargetError() throws Throwable {
        // no_such_type is an unknown column type, so the table statement fails after CREATE
        // SCHEMA.
        Path source = model("src", "Security/Schemas/" + SCHEMA + ".sql", "CREATE SCHEMA " + SCHEMA + ";",
                "Tables/" + SCHEMA + ".t1.sql", "CREATE TABLE " + SCHEMA + ".t1 (id no_such_type);");
        artifact(source, model("tgt"), "schemaModel", "i6pg");

        var e = assertThrows(FlywayException.class, () -> diffApply());

        // The schema is absent afterwards, so the CREATE SCHEMA that ran before the failing
        // statement left nothing behind.
        assertEquals(CompareErrorCode.COMPARISON_APPLY_TO_TARGET_FAILED, e.getErrorCode());
        assertEquals("Failed to apply generated script to target database.", e.getMessage());
        assertEquals(List.of(), TestDatabases.queryStrings(TestDatabases.POSTGRES,
                "SELECT nspname FROM pg_namespace WHERE nspname = '" + SCHEMA + "'"));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "empty       | Cannot apply to an empty target. If you wanted to generate a baseline migration",
            "Migrations  | Cannot apply to an empty target. If you wanted to generate a migration",
            "snapshot:x  | Cannot apply changes to a snapshot",
            "schemaModel | Cannot apply to a target that wasn't present in the diff artifact"})
    void targetErrors(String target, String message) throws Throwable {
        // The artifact's sides are env:dev and i6pg, so each target in the rows below is refused
        // before anything is applied.
        artifact(model("src", "Tables/app.t1.sql", "CREATE TABLE app.t1 (id int);"), model("tgt"), "env:dev", "i6pg");

        var e = assertThrows(FlywayException.class, () -> diffApply("diffApply.target=" + target));

        // Empty targets and Migrations point to generating a baseline or a migration instead, a
        // snapshot target is refused outright, and schemaModel is refused because it isn't one of
        // the artifact's sides.
        assertTrue(e.getMessage().startsWith(message), e.getMessage());
    }
}
