/*
 * Tests the diff verb, which compares two sources, writes a diff artifact and reports the
 * differences. The configure helper sets the working directory and turns on the diff plugin's
 * community-edition switch in the configuration it returns. Runs through TestDatabases.run on that
 * configuration therefore get past the licence check, while Main.run builds its own configuration
 * and is refused. schemaModel writes object files under schema-model in the working directory. ids
 * turns each difference into "type id" and sorts them, so results compare as plain lists.
 */
package org.flywaydb.develop.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.flywaydb.commandline.Main;
import org.flywaydb.comparison.core.models.Difference;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.ClassicConfiguration;
import org.flywaydb.core.extensibility.CommandExtension;
import org.flywaydb.core.internal.license.FlywayEditionUpgradeRequiredException;
import org.flywaydb.core.internal.util.TelemetryUtils;
import org.flywaydb.testing.TestDatabases;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class DiffCommandTest {

    @TempDir
    Path dir;

    /** The start's configuration with the command's own switch past the licence check turned on. */
    private ClassicConfiguration configure(String... settings) {
        List<String> all = new ArrayList<>(List.of("workingDirectory=" + dir));
        all.addAll(List.of(settings));
        ClassicConfiguration config = TestDatabases.configure(all.toArray(String[]::new));
        // Set on this configuration's plugin object only; passing
        // -diff.communityEditionAllowed=true on the command line, as the first test does, is still
        // refused.
        config.getPluginRegister().getPlugin(DiffConfigurationExtension.class).setCommunityEditionAllowed(true);
        return config;
    }

    private void schemaModel(String file, String sql) throws Exception {
        Path path = dir.resolve("schema-model").resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, sql);
    }

    private static List<String> ids(Collection<Difference> differences) {
        return differences.stream().map(d -> d.differenceType().getType() + " " + d.id()).sorted().toList();
    }

    @Test
    void newerDiffKeepsTheVerbAndIsRefusedWithoutLicence() {
        // Exactly two registered command extensions answer to diff: first the newer one in this
        // package, then the older one in org.flywaydb.develop.
        assertEquals(List.of(DiffCommandExtension.class, org.flywaydb.develop.DiffCommandExtension.class),
                configure().getPluginRegister().getPlugins(CommandExtension.class).stream()
                        .filter(c -> c.handlesCommand("diff")).map(Object::getClass).toList());
        assertThrows(FlywayEditionUpgradeRequiredException.class,
                () -> Main.run("diff", "-workingDirectory=" + dir, "-diff.source=schemaModel", "-diff.target=empty"));
        // Even with the community-edition flag given as a command-line argument, the run through
        // Main is refused.
        assertThrows(FlywayEditionUpgradeRequiredException.class,
                () -> Main.run("diff", "-workingDirectory=" + dir, "-diff.source=schemaModel", "-diff.target=empty",
                        "-diff.communityEditionAllowed=true"));
    }

    @Test
    void schemaModelAgainstEmptyWritesArtifactAndLogsTableUnlessQuiet() throws Exception {
        schemaModel("Tables/app.t1.sql", "CREATE TABLE app.t1 (id int);");
        schemaModel("Views/app.v1.sql", "CREATE VIEW app.v1 AS SELECT 1;");
        ClassicConfiguration config = configure("diff.source=schemaModel", "diff.target=empty", "diff.artifactFilename=out/a.diff");
        Path artifact = dir.resolve("out/a.diff");

        // The same configuration runs twice, once normally and once with -q, each time with
        // System.out pointed at its own buffer.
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

        // An empty target turns every object in the model into an Add.
        assertEquals(List.of("Add Table:app.t1", "Add View:app.v1"), ids(result.differences()));
        assertTrue(Files.size(artifact) > 0);
        assertTrue(loud.toString().contains("diff artifact generated: " + artifact), loud.toString());
        // The (?s) flag lets .* cross line breaks, so the regex finds the table row for
        // Table:app.t1 with its Add, Table, app and t1 cells anywhere in the log.
        assertTrue(loud.toString().matches("(?s).*Table:app\\.t1 +\\| Add +\\| Table +\\| app +\\| t1 .*"), loud.toString());
        // With -q the command prints nothing, not even the artifact line.
        assertEquals("", quiet.toString());
    }

    /** The newer command takes the snapshot as its source; the older one, still registered, compares the other way. */
    @Test
    void snapshotAgainstSchemaModelInTheNewerAndTheOlderCommand() throws Exception {
        schemaModel("Tables/app.t1.sql", "CREATE TABLE app.t1 (id int);");
        schemaModel("Tables/app.t2.sql", "CREATE TABLE app.t2 (id int);");
        // The snapshot holds t1 with a bigint column and a t3 the model lacks, while the model
        // holds t1 with an int column and t2.
        Files.writeString(dir.resolve("snap.json"), """
                {"database-engine":"sqlserver","schemas":["app"],"objects":[
                 {"type":"Table","schema":"app","name":"t1","definition":"CREATE TABLE app.t1 (id bigint);"},
                 {"type":"Table","schema":"app","name":"t3","definition":"CREATE TABLE app.t3 (id int);"}]}""");

        var result = (DiffCommandResult) TestDatabases.run(
                configure("diff.source=snapshot:snap.json", "diff.target=schemaModel"), "diff", "-q");

        // With the snapshot as source, t3 (only in the snapshot) is an Add, t2 (only in the model)
        // is a Delete, and t1 differs in its column type, so it is an Edit.
        assertEquals(List.of("Add Table:app.t3", "Delete Table:app.t2", "Edit Table:app.t1"), ids(result.differences()));

        // The older command is found among the registered extensions by class and called directly
        // with the sides reversed, so Add and Delete swap while t1 stays an Edit, and it still
        // writes its own artifact.
        ClassicConfiguration config = configure("diff.source=schemaModel", "diff.target=snapshot:snap.json", "diff.artifactFilename=old.diff");
        CommandExtension older = config.getPluginRegister().getPlugins(CommandExtension.class).stream()
                .filter(org.flywaydb.develop.DiffCommandExtension.class::isInstance).findFirst().orElseThrow();
        var olderResult = (org.flywaydb.develop.DiffCommandResult) older.handle("diff", config, List.of(),
                TelemetryUtils.getTelemetryManager(config));
        assertEquals(List.of("Add Table:app.t2", "Delete Table:app.t3", "Edit Table:app.t1"), ids(olderResult.differences()));
        assertTrue(Files.size(dir.resolve("old.diff")) > 0);
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "env:pg     | No comparison capability found that supports both types",
            "env:mssql  | Could not connect to jdbc:sqlserver://localhost:1",
            "nosuch     | Invalid comparison source specified: nosuch",
            "migrations | The -diff.buildEnvironment parameter must be set"})
    void diffErrors(String source, String message) {
        // Both environments are defined for every row: pg is a live Postgres paired with an empty
        // target, for which no capability exists; mssql points at port 1, so connecting fails;
        // migrations fails because no build environment is set.
        ClassicConfiguration config = configure("diff.source=" + source, "diff.target=empty",
                "environments.pg.url=" + TestDatabases.POSTGRES, "environments.pg.user=postgres",
                "environments.mssql.url=jdbc:sqlserver://localhost:1;databaseName=x", "environments.mssql.user=sa");

        var e = assertThrows(FlywayException.class, () -> TestDatabases.run(config, "diff", "-q"));
        // contains is used because the thrown messages carry more text than the expected fragment.
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }
}
