/*
 * Tests the older apply verb by first writing a diff artifact, a.diff, that compares a source
 * schema-model folder holding one schema and one table against an empty target folder. The
 * artifact's comparison metadata records a name for each side, and handle is then called directly
 * with settings that name the artifact. In the first test apply.target picks a schema-model
 * folder. In the second no target is set and the artifact's target name i6pg matches a configured
 * Postgres environment. Results are checked through the changed-file summary or by querying the
 * database.
 */
package org.flywaydb.develop.apply;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.flywaydb.comparison.core.ComparisonPerformerRegister;
import org.flywaydb.comparison.core.DiffRequest;
import org.flywaydb.comparison.core.models.ComparisonMetadata;
import org.flywaydb.comparison.core.models.sources.SchemaModelComparisonSource;
import org.flywaydb.core.ProgressLoggerEmpty;
import org.flywaydb.core.api.configuration.ClassicConfiguration;
import org.flywaydb.core.internal.util.TelemetryUtils;
import org.flywaydb.testing.TestDatabases;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The older apply verb. Its preview gate (REDGATE_FLYWAY_DIFF_VERB, read by isEnabled) keeps it from
 * the start's dispatch in tests, so handle is called directly.
 */
class ApplyCommandTest {
    /**
     * Used both for the object file names in the source model and for the Postgres schema dropped
     * after the database test.
     */
    private static final String SCHEMA = "i6_apply";

    @TempDir
    Path dir;

    /** A source folder with a schema and one table, an empty target folder, and the engine stand-in's artifact of them. */
    private void artifact(String sourceName, String targetName) throws Exception {
        // The Security/Schemas and Tables folders and the schema.object.sql names are what the
        // comparison reads as a schema and a table; tgt is created empty, so both objects appear
        // as additions.
        Path source = Files.createDirectories(dir.resolve("src/Tables"));
        Files.writeString(Files.createDirectories(dir.resolve("src/Security/Schemas")).resolve(SCHEMA + ".sql"),
                "CREATE SCHEMA " + SCHEMA + ";");
        Files.writeString(source.resolve(SCHEMA + ".t1.sql"), "CREATE TABLE " + SCHEMA + ".t1 (id int);");
        var from = new SchemaModelComparisonSource(dir.resolve("src"), List.of());
        var to = new SchemaModelComparisonSource(Files.createDirectories(dir.resolve("tgt")), List.of());
        ClassicConfiguration config = TestDatabases.configure("workingDirectory=" + dir);
        // Picks the comparison performer for the pair of schema-model sources and writes the
        // artifact under the working directory; the two names passed in ComparisonMetadata are
        // what apply later sees as the sides.
        ComparisonPerformerRegister.getComparisonPerformerByPairOrThrow(config, from, to).diff(config,
                new DiffRequest(from, to, dir.resolve("a.diff"), new ComparisonMetadata(sourceName, targetName), false, false),
                new ProgressLoggerEmpty());
    }

    private ApplyResult apply(String... settings) {
        ClassicConfiguration config = TestDatabases.configure(settings);
        // The empty argument list means every input comes from the configuration settings.
        return (ApplyResult) new ApplyCommandExtension().handle("apply", config, List.of(),
                TelemetryUtils.getTelemetryManager(config));
    }

    @Test
    void schemaModelTargetIsAppliedToTheSchemaModelFolder() throws Exception {
        artifact("env:dev", "schemaModel");

        var result = apply("workingDirectory=" + dir, "apply.artifactFilename=a.diff", "apply.target=schemaModel",
                "schemaModelLocation=tgt");

        // Sorted before comparing, so the test doesn't depend on the order in which the summary
        // lists files.
        assertEquals(List.of("Security/Schemas/" + SCHEMA + ".sql", "Tables/" + SCHEMA + ".t1.sql"),
                result.summary().filesChanged().stream().sorted().toList());
        assertEquals("CREATE TABLE " + SCHEMA + ".t1 (id int);", Files.readString(dir.resolve("tgt/Tables/" + SCHEMA + ".t1.sql")));
    }

    @Test
    void databaseTargetRunsTheScriptThroughExecute() throws Exception {
        artifact("schemaModel", "i6pg");
        // The schema is dropped in finally, so a failed assertion doesn't leave i6_apply in the
        // database for the next run.
        try {
            apply("workingDirectory=" + dir, "apply.artifactFilename=a.diff",
                    "environments.i6pg.url=" + TestDatabases.POSTGRES, "environments.i6pg.user=postgres");

            assertEquals(List.of("t1"), TestDatabases.queryStrings(TestDatabases.POSTGRES,
                    "SELECT table_name FROM information_schema.tables WHERE table_schema = '" + SCHEMA + "'"));
        } finally {
            TestDatabases.execute(TestDatabases.POSTGRES, "DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
        }
    }
}
