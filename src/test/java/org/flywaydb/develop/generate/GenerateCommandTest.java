package org.flywaydb.develop.generate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.flywaydb.commandline.Main;
import org.flywaydb.comparison.core.DiffRequest;
import org.flywaydb.comparison.core.models.ComparisonMetadata;
import org.flywaydb.comparison.core.models.sources.EmptyComparisonSource;
import org.flywaydb.comparison.core.models.sources.SchemaModelComparisonSource;
import org.flywaydb.comparison.engines.SqlServerComparisonPerformer;
import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.ClassicConfiguration;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.internal.license.FlywayEditionUpgradeRequiredException;
import org.flywaydb.core.internal.util.TelemetryUtils;
import org.flywaydb.develop.generate.actions.GeneratedMigrationScript;
import org.flywaydb.develop.generate.config.GenerateTelemetryModel;
import org.flywaydb.testing.TestDatabases;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** generate is licensed: past the refusal, the registered command's own generation runs. */
class GenerateCommandTest {
    @TempDir
    Path dir;

    private Path migrations;

    private Path artifact;

    @BeforeEach
    void artifactOfSchemaModelAgainstEmpty() throws Exception {
        migrations = Files.createDirectories(dir.resolve("migrations"));
        Files.writeString(migrations.resolve("V1__init.sql"), "CREATE TABLE a (id int);");
        Files.writeString(migrations.resolve("V2__more.sql"), "CREATE TABLE b (id int);");
        Path model = dir.resolve("schema-model");
        for (String file : List.of("Tables/app.t1.sql", "Views/app.v1.sql", "Stored Procedures/app.p1.sql")) {
            Files.createDirectories(model.resolve(file).getParent());
        }
        Files.writeString(model.resolve("Tables/app.t1.sql"), "CREATE TABLE app.t1 (id int, application varchar(9) DEFAULT 'acme');");
        Files.writeString(model.resolve("Views/app.v1.sql"), "CREATE VIEW app.v1 AS SELECT id FROM app.t1;");
        Files.writeString(model.resolve("Stored Procedures/app.p1.sql"), "CREATE PROCEDURE app.p1 AS SELECT 1;");
        artifact = dir.resolve("a.diff");
        ClassicConfiguration config = configure();
        new SqlServerComparisonPerformer().diff(config, new DiffRequest(new SchemaModelComparisonSource(model, null),
                new EmptyComparisonSource(null), artifact, new ComparisonMetadata("schemaModel", "empty"), false, false),
                config.createProgress("diff"));
    }

    private ClassicConfiguration configure(String... settings) {
        List<String> all = new ArrayList<>(List.of("workingDirectory=" + dir, "locations=filesystem:" + migrations,
                "generate.artifactFilename=" + artifact));
        all.addAll(List.of(settings));
        return TestDatabases.configure(all.toArray(String[]::new));
    }

    /** The registered command's own generation behind its licence check; returns file name -> content. */
    private Map<String, String> generate(String... settings) throws Throwable {
        ClassicConfiguration config = configure(settings);
        Method generate = GenerateCommandExtension.class.getDeclaredMethod("generate", Configuration.class,
                GenerateTelemetryModel.class, ProgressLogger.class);
        generate.setAccessible(true);
        Collection<GeneratedMigrationScript> scripts;
        try {
            scripts = ((GenerateResult) generate.invoke(config.getPluginRegister().getPlugin(GenerateCommandExtension.class), config,
                    new GenerateTelemetryModel(TelemetryUtils.getTelemetryManager(config)), config.createProgress("generate"))).scripts();
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        Map<String, String> files = new TreeMap<>();
        for (var script : scripts) {
            Path path = Path.of(script.location());
            assertEquals(migrations, path.getParent());
            files.put(path.getFileName().toString(), Files.readString(path).replaceAll("\\s+", " ").trim());
        }
        return files;
    }

    @Test
    void generateIsRefusedWithoutLicence() {
        assertThrows(FlywayEditionUpgradeRequiredException.class, () -> Main.run("generate",
                "-workingDirectory=" + dir, "-locations=filesystem:" + migrations, "-generate.artifactFilename=" + artifact));
    }

    @Test
    void versionedUndoAndRepeatableScripts() throws Throwable {
        var files = generate("generate.types=versioned,undo,repeatable", "generate.repeatableObjectTypes=View,procedure",
                "generate.description=add_app");

        assertEquals(Map.of(
                "V3__add_app.sql", "CREATE TABLE app.t1 (id int, application varchar(9) DEFAULT 'acme');",
                "U3__add_app.sql", "DROP TABLE [app].[t1]; GO",
                "R__app.v1.sql", "CREATE VIEW app.v1 AS SELECT id FROM app.t1;",
                "R__app.p1.sql", "CREATE PROCEDURE app.p1 AS SELECT 1;"), files);
    }

    /** Baseline takes every change at the latest version; undo alone reuses the latest version and description. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "baseline | B2.sql       | CREATE TABLE app.t1 (id int, application varchar(9) DEFAULT 'acme'); "
                    + "CREATE VIEW app.v1 AS SELECT id FROM app.t1; CREATE PROCEDURE app.p1 AS SELECT 1;",
            "undo     | U2__more.sql | DROP PROCEDURE [app].[p1]; GO DROP VIEW [app].[v1]; GO DROP TABLE [app].[t1]; GO"})
    void scriptsWithoutANewVersion(String type, String name, String sql) throws Throwable {
        assertEquals(Map.of(name, sql), generate("generate.types=" + type));
    }

    @Test
    void versionChangesPlaceholdersAndForce() throws Throwable {
        String[] settings = {"generate.version=10", "generate.changes=Table:app.t1", "generate.usePlaceholders=true",
                "placeholders.schema=app", "placeholders.dflt=acme"};
        assertEquals(Map.of("V10.sql", "CREATE TABLE ${schema}.t1 (id int, application varchar(9) DEFAULT '${dflt}');"), generate(settings));

        var e = assertThrows(FlywayException.class, () -> generate(settings));
        assertTrue(e.getMessage().endsWith("V10.sql' already exists. Use -generate.force to overwrite it."), e.getMessage());

        List<String> forced = new ArrayList<>(List.of(settings));
        forced.set(2, "generate.usePlaceholders=false");
        forced.add("generate.force=true");
        assertTrue(generate(forced.toArray(String[]::new)).get("V10.sql").startsWith("CREATE TABLE app.t1"));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "generate.types=undo,baseline           | Cannot generate an undo script for a baseline migration",
            "generate.types=baseline,versioned      | Cannot generate a baseline and versioned migration",
            "generate.types=versioned,sideways      | Invalid value provided 'sideways'",
            "generate.versionedFilename=U3__x.sql   | Invalid prefix for versioned filename: U",
            "generate.undoFilename=V3__x.sql        | Invalid prefix for undo filename: V",
            "generate.baselineFilename=B3__x.txt    | Invalid baseline filename: Unrecognised migration name format"})
    void rejectedSettings(String setting, String message) {
        var e = assertThrows(FlywayException.class, () -> generate(setting));
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }
}
