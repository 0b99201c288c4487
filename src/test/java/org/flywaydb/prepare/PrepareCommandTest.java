package org.flywaydb.prepare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.flywaydb.comparison.core.ComparisonPerformerRegister;
import org.flywaydb.comparison.core.DiffRequest;
import org.flywaydb.comparison.core.models.ComparisonMetadata;
import org.flywaydb.comparison.core.models.sources.ComparisonSource;
import org.flywaydb.comparison.core.models.sources.EmptyComparisonSource;
import org.flywaydb.comparison.core.models.sources.SchemaModelComparisonSource;
import org.flywaydb.core.Flyway;
import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.ClassicConfiguration;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.prepare.exceptions.FlywayPrepareErrorCode;
import org.flywaydb.prepare.strategies.PrepareFromArtifactStrategy;
import org.flywaydb.prepare.strategies.PrepareFromMigrationsStrategy;
import org.flywaydb.prepare.strategies.PrepareStrategy;
import org.flywaydb.prepare.strategies.PrepareStrategyResult;
import org.flywaydb.prepare.telemetry.PrepareTelemetryModel;
import org.flywaydb.testing.TestDatabases;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The licence stand-in refuses every licensed strategy, so the jobs run behind the check: the command
 * is built through its own constructor with its own strategies, whose licence answers alone are
 * replaced so that the chosen strategy takes the source.
 */
class PrepareCommandTest {
    @TempDir
    static Path shared;
    static Path addArtifact;
    static Path dropArtifact;

    @TempDir
    Path dir;

    /** Artifacts made by the stand-in engine: a schema-model folder against empty, and the reverse. */
    @BeforeAll
    static void artifacts() throws Exception {
        Path model = Files.createDirectories(shared.resolve("schema-model/Tables"));
        Files.writeString(model.resolve("dbo.a.sql"), "CREATE TABLE [dbo].[a] (id int)\n");
        Files.writeString(model.resolve("dbo.b.sql"), "CREATE TABLE [dbo].[b] (id int)\nCREATE INDEX CONCURRENTLY ix ON [dbo].[b] (id)\n");
        ComparisonSource folder = new SchemaModelComparisonSource(model.getParent(), List.of());
        ComparisonSource empty = new EmptyComparisonSource(List.of());
        addArtifact = diff(folder, empty, shared.resolve("add.zip"));
        dropArtifact = diff(empty, folder, shared.resolve("drop.zip"));
    }

    private static Path diff(ComparisonSource from, ComparisonSource to, Path artifact) {
        ClassicConfiguration config = TestDatabases.configure();
        ComparisonPerformerRegister.getComparisonPerformerByPairOrThrow(config, from, to).diff(config,
                new DiffRequest(from, to, artifact, new ComparisonMetadata("a", "b"), false, false), config.createProgress("diff"));
        return artifact;
    }

    @SuppressWarnings("unchecked")
    private static PrepareResult prepare(Class<? extends PrepareStrategy> chosen, String... settings) throws Exception {
        Method own = PrepareCommandExtension.class.getDeclaredMethod("getStrategies");
        own.setAccessible(true);
        List<PrepareStrategy> licensed = ((Collection<PrepareStrategy>) own.invoke(null)).stream()
                .map(strategy -> (PrepareStrategy) new PrepareStrategy() {
                    @Override
                    public boolean handlesSource(String source, Configuration config) {
                        return chosen.isInstance(strategy);
                    }

                    @Override
                    public PrepareStrategyResult generateDeploymentScript(Configuration config, PrepareTelemetryModel model, ProgressLogger progress) {
                        return strategy.generateDeploymentScript(config, model, progress);
                    }
                }).toList();
        return (PrepareResult) new PrepareCommandExtension(licensed, PrepareTelemetryModel::new)
                .handle("prepare", TestDatabases.configure(settings), List.of());
    }

    private PrepareResult prepareFromArtifact(Path artifact, String... settings) throws Exception {
        List<String> all = new ArrayList<>(List.of(settings));
        all.add("prepare.artifactFilename=" + artifact);
        all.add("prepare.scriptFilename=" + dir.resolve("D__x.sql"));
        return prepare(PrepareFromArtifactStrategy.class, all.toArray(String[]::new));
    }

    @ParameterizedTest
    @CsvSource({
            "prepare.source=schemaModel, No licensed strategy found to handle source",
            "prepare.source=empty, Empty source is not supported"})
    void onlyTheEmptySourceGetsPastTheLicenceCheck(String setting, String message) {
        FlywayException e = assertThrows(FlywayException.class, () -> TestDatabases.run(TestDatabases.configure(setting), "prepare"));
        assertEquals(message, e.getMessage());
    }

    @ParameterizedTest
    @ValueSource(strings = {TestDatabases.POSTGRES, TestDatabases.MARIADB})
    void migrationsWriteThePendingSqlWithoutRunningIt(String url) throws Exception {
        String drop = url.equals(TestDatabases.POSTGRES) ? "DROP SCHEMA IF EXISTS i7_prepare CASCADE" : "DROP DATABASE IF EXISTS i7_prepare";
        Path migrations = Files.createDirectories(dir.resolve("migrations"));
        Files.writeString(migrations.resolve("V1__a.sql"), "CREATE TABLE i7_a (id int);\n");
        Path script = dir.resolve("deployments/D__deployment.sql");
        String[] settings = {"url=" + url, "user=" + TestDatabases.user(url), "schemas=i7_prepare",
                "locations=filesystem:" + migrations, "prepare.scriptFilename=" + script};
        TestDatabases.execute(url, drop);
        try {
            new Flyway(TestDatabases.configure(settings)).migrate();
            Files.writeString(migrations.resolve("V2__b.sql"), "CREATE TABLE i7_b (id int);\n");

            PrepareResult result = prepare(PrepareFromMigrationsStrategy.class, settings);

            assertEquals(script.toString(), result.scriptFilename());
            assertEquals("-- Migration V2__b.sql\nCREATE TABLE i7_b (id int);\n\n", Files.readString(script));
            assertEquals(List.of("1"), TestDatabases.queryStrings(url, "SELECT version FROM i7_prepare.flyway_schema_history"));
            assertEquals(List.of(), TestDatabases.queryStrings(url,
                    "SELECT table_name FROM information_schema.tables WHERE table_name = 'i7_b'"));

            Files.delete(script);
            new Flyway(TestDatabases.configure(settings)).migrate();
            assertFalse(prepare(PrepareFromMigrationsStrategy.class, settings).scriptWasGenerated());
            assertFalse(Files.exists(script));
        } finally {
            TestDatabases.execute(url, drop);
        }
    }

    @ParameterizedTest
    @CsvSource({"Table:dbo.a, CREATE TABLE [dbo].[a] (id int)", "Table:dbo.zz,"})
    void artifactScriptHoldsOnlyTheChosenChanges(String changes, String script) throws Exception {
        PrepareResult result = prepareFromArtifact(addArtifact, "prepare.changes=" + changes);

        assertEquals(script != null, result.scriptWasGenerated());
        assertEquals(script != null, Files.exists(dir.resolve("D__x.sql")));
        if (script != null) {
            assertEquals(script, Files.readString(dir.resolve("D__x.sql")).strip());
        }
    }

    @Test
    void existingScriptIsKeptUnlessForced() throws Exception {
        Path script = Files.writeString(dir.resolve("D__x.sql"), "old");

        FlywayException e = assertThrows(FlywayException.class, () -> prepareFromArtifact(addArtifact));
        assertTrue(e.getMessage().startsWith(script + " already exists"), e.getMessage());
        assertEquals("old", Files.readString(script));

        prepareFromArtifact(addArtifact, "prepare.force=true");
        assertTrue(Files.readString(script).contains("CREATE TABLE [dbo].[b]"));
    }

    /** A dropped table warns at High; an index built concurrently warns at Information, which no threshold names. */
    @ParameterizedTest
    @CsvSource({"drop, None, false, 2, DROP TABLE [dbo].[a];", "drop, High, true, 0, DROP TABLE [dbo].[a];",
            "add, High, false, 1, CREATE INDEX CONCURRENTLY"})
    void warningsAbortAtOrAboveTheThresholdAfterTheScriptIsWritten(String artifact, String severity, boolean aborts,
                                                                   int warnings, String script) throws Exception {
        String setting = "prepare.abortOnWarningSeverity=" + severity;
        Path chosen = artifact.equals("drop") ? dropArtifact : addArtifact;
        if (aborts) {
            FlywayException e = assertThrows(FlywayException.class, () -> prepareFromArtifact(chosen, setting));
            assertEquals(FlywayPrepareErrorCode.PREPARE_ABORT_ON_WARNINGS, e.getErrorCode());
            assertTrue(e.getMessage().contains("The table [dbo].[a] is being dropped."), e.getMessage());
        } else {
            assertEquals(warnings, prepareFromArtifact(chosen, setting).warnings().size());
        }
        assertTrue(Files.readString(dir.resolve("D__x.sql")).contains(script));
    }
}
