package org.flywaydb.develop.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.flywaydb.commandline.Main;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.ClassicConfiguration;
import org.flywaydb.core.extensibility.CommandExtension;
import org.flywaydb.core.internal.license.FlywayEditionUpgradeRequiredException;
import org.flywaydb.testing.TestDatabases;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class DiffCommandTest {
    private static final String SCHEMA = "i4_diff";

    @TempDir
    Path dir;

    /** The start's configuration with the command's own switch past the licence check turned on. */
    private ClassicConfiguration configure(String... settings) {
        List<String> all = new ArrayList<>(List.of("workingDirectory=" + dir));
        all.addAll(List.of(settings));
        ClassicConfiguration config = TestDatabases.configure(all.toArray(String[]::new));
        config.getPluginRegister().getPlugin(DiffConfigurationExtension.class).setCommunityEditionAllowed(true);
        return config;
    }

    private void schemaModel(String file, String sql) throws Exception {
        Path path = dir.resolve("schema-model").resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, sql);
    }

    private static List<String> ids(DiffCommandResult result) {
        return result.differences().stream().map(d -> d.differenceType().getType() + " " + d.id()).sorted().toList();
    }

    @Test
    void newerDiffKeepsTheVerbAndIsRefusedWithoutLicence() {
        assertEquals(List.of(DiffCommandExtension.class, org.flywaydb.develop.DiffCommandExtension.class),
                configure().getPluginRegister().getPlugins(CommandExtension.class).stream()
                        .filter(c -> c.handlesCommand("diff")).map(Object::getClass).toList());
        assertThrows(FlywayEditionUpgradeRequiredException.class,
                () -> Main.run("diff", "-workingDirectory=" + dir, "-diff.source=schemaModel", "-diff.target=empty"));
    }

    @Test
    void schemaModelAgainstEmptyWritesArtifactAndLogsTableUnlessQuiet() throws Exception {
        schemaModel("Tables/app.t1.sql", "CREATE TABLE app.t1 (id int);");
        schemaModel("Views/app.v1.sql", "CREATE VIEW app.v1 AS SELECT 1;");
        ClassicConfiguration config = configure("diff.source=schemaModel", "diff.target=empty", "diff.artifactFilename=out/a.diff");
        Path artifact = dir.resolve("out/a.diff");

        PrintStream original = System.out;
        ByteArrayOutputStream loud = new ByteArrayOutputStream();
        ByteArrayOutputStream quiet = new ByteArrayOutputStream();
        DiffCommandResult result;
        try {
            System.setOut(new PrintStream(loud, true));
            result = (DiffCommandResult) TestDatabases.run(config, "diff");
            System.setOut(new PrintStream(quiet, true));
            TestDatabases.run(config, "diff", "-q");
        } finally {
            System.setOut(original);
        }

        assertEquals(List.of("Add Table:app.t1", "Add View:app.v1"), ids(result));
        assertTrue(Files.size(artifact) > 0);
        assertTrue(loud.toString().contains("diff artifact generated: " + artifact), loud.toString());
        assertTrue(loud.toString().matches("(?s).*Table:app\\.t1 +\\| Add +\\| Table +\\| app +\\| t1 .*"), loud.toString());
        assertEquals("", quiet.toString());
    }

    @Test
    void snapshotAgainstSchemaModel() throws Exception {
        schemaModel("Tables/app.t1.sql", "CREATE TABLE app.t1 (id int);");
        schemaModel("Tables/app.t2.sql", "CREATE TABLE app.t2 (id int);");
        Files.writeString(dir.resolve("snap.json"), """
                {"database-engine":"sqlserver","schemas":["app"],"objects":[
                 {"type":"Table","schema":"app","name":"t1","definition":"CREATE TABLE app.t1 (id bigint);"},
                 {"type":"Table","schema":"app","name":"t3","definition":"CREATE TABLE app.t3 (id int);"}]}""");

        var result = (DiffCommandResult) TestDatabases.run(
                configure("diff.source=snapshot:snap.json", "diff.target=schemaModel"), "diff", "-q");

        assertEquals(List.of("Add Table:app.t3", "Delete Table:app.t2", "Edit Table:app.t1"), ids(result));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "env:pg     | No comparison capability found that supports both types",
            "env:mssql  | Could not connect to jdbc:sqlserver://localhost:1",
            "nosuch     | Invalid comparison source specified: nosuch",
            "migrations | The -diff.buildEnvironment parameter must be set"})
    void diffErrors(String source, String message) {
        ClassicConfiguration config = configure("diff.source=" + source, "diff.target=empty",
                "environments.pg.url=" + TestDatabases.POSTGRES, "environments.pg.user=postgres",
                "environments.mssql.url=jdbc:sqlserver://localhost:1;databaseName=x", "environments.mssql.user=sa");

        var e = assertThrows(FlywayException.class, () -> TestDatabases.run(config, "diff", "-q"));
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }

    @Test
    void migrationsSourceMigratesTheBuildDatabaseBeforeThePairLookupFails() throws Exception {
        Path migrations = Files.createDirectories(dir.resolve("migrations"));
        Files.writeString(migrations.resolve("V1__one.sql"), "CREATE TABLE one (id int);");
        Files.writeString(migrations.resolve("V2__two.sql"), "CREATE TABLE two (id int);");
        TestDatabases.execute(TestDatabases.POSTGRES, "DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
        try {
            ClassicConfiguration config = configure("diff.source=migrations", "diff.target=empty",
                    "diff.buildEnvironment=build", "locations=filesystem:" + migrations,
                    "environments.build.url=" + TestDatabases.POSTGRES, "environments.build.user=postgres",
                    "environments.build.schemas=" + SCHEMA);

            var e = assertThrows(FlywayException.class, () -> TestDatabases.run(config, "diff", "-q"));

            assertTrue(e.getMessage().contains("No comparison capability found that supports both types"), e.getMessage());
            assertEquals(List.of("1", "2"), TestDatabases.queryStrings(TestDatabases.POSTGRES,
                    "SELECT version FROM " + SCHEMA + ".flyway_schema_history WHERE success ORDER BY installed_rank"));
        } finally {
            TestDatabases.execute(TestDatabases.POSTGRES, "DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
        }
    }
}
