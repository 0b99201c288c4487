/*
 * Checks how ComparisonSourceUtils.createSource turns a source string into a comparison source
 * and, for the migrations source, how it prepares a build database. The resolve helper always sets
 * a working directory and a Postgres environment named pg, appends the test's settings, and passes
 * in the diff configuration plugin taken from the plugin register. describe reduces a database
 * source to its URL and uses toString for every other source, so expected results can be written
 * as text.
 */
package org.flywaydb.develop.comparison;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import org.flywaydb.comparison.core.models.sources.ComparisonSource;
import org.flywaydb.comparison.core.models.sources.DatabaseComparisonSource;
import org.flywaydb.core.ProgressLoggerEmpty;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.ClassicConfiguration;
import org.flywaydb.develop.diff.DiffConfigurationExtension;
import org.flywaydb.develop.resolution.BuildDatabaseMigrationState;
import org.flywaydb.develop.resolution.BuildDatabasePreparationInfo;
import org.flywaydb.testing.TestDatabases;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class ComparisonSourceResolutionTest {
    private static final String SCHEMA = "i4_source";

    @TempDir
    Path dir;

    private ResolvedComparisonSource resolve(String source, String... settings) {
        List<String> all = new ArrayList<>(List.of("workingDirectory=" + dir,
                "environments.pg.url=" + TestDatabases.POSTGRES, "environments.pg.user=postgres"));
        all.addAll(List.of(settings));
        ClassicConfiguration config = TestDatabases.configure(all.toArray(String[]::new));
        return ComparisonSourceUtils.createSource(source, config,
                config.getPluginRegister().getPlugin(DiffConfigurationExtension.class), new ProgressLoggerEmpty());
    }

    private static String describe(ComparisonSource source) {
        return source instanceof DatabaseComparisonSource db ? "Database " + db.environment().getUrl() : source.toString();
    }

    /**
     * The source word matches regardless of case (schemamodel); the flywayDesktop settings supply
     * both the folder and the development environment's schemas; schemaModel with no settings
     * falls back to schema-model under the working directory with no schemas; a bare name or an
     * env: prefix selects a configured environment.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "EMPTY           | schemaModelSchemas=a,b    | EmptyComparisonSource[schemas=[a, b]]",
            "schemaModel     | schemaModelLocation=m;schemaModelSchemas=a | SchemaModelComparisonSource[path=$DIR/m, schemas=[a]]",
            "schemamodel     | flywayDesktop.schemaModel=legacy;flywayDesktop.developmentEnvironment=dev;environments.dev.schemas=x | SchemaModelComparisonSource[path=$DIR/legacy, schemas=[x]]",
            "schemaModel     |                           | SchemaModelComparisonSource[path=$DIR/schema-model, schemas=[]]",
            "snapshot:s.json | diff.snapshotSchemas=s1   | SnapshotComparisonSource[path=$DIR/s.json, schemas=[s1]]",
            "pg              |                           | Database " + TestDatabases.POSTGRES,
            "env:empty       | environments.empty.url=" + TestDatabases.MARIADB + " | Database " + TestDatabases.MARIADB})
    void eachSourceKindResolves(String source, String settings, String expected) {
        // An empty settings cell arrives as null; otherwise one cell can hold several settings
        // separated by semicolons.
        var resolved = resolve(source, settings == null ? new String[0] : settings.split(";"));

        // $DIR stands for the temp folder, whose path is known only at run time.
        assertEquals(expected.replace("$DIR", dir.toString()), describe(resolved.source()));
        // In these rows no source reports preparation info; only the migrations source in the next
        // test does.
        assertEquals(null, resolved.preparationInfo());
    }

    @Test
    void migrationsBringsTheBuildDatabaseUpAndReportsHowItWasPreparedButCherryPickIsRefused() throws Exception {
        Files.writeString(dir.resolve("V1__one.sql"), "CREATE TABLE one (id int);");
        Files.writeString(dir.resolve("V2__two.sql"), "CREATE TABLE two (id int);");
        String[] settings = {"diff.buildEnvironment=pg", "locations=filesystem:" + dir, "environments.pg.schemas=" + SCHEMA};
        // Dropping the schema first makes the first resolve start from an empty build database.
        TestDatabases.execute(TestDatabases.POSTGRES, "DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
        try {
            // Resolving twice against the same database: the first call applies both migrations
            // and the second finds them applied, so the state changes from (2, 0, 0, 2) to (0, 2,
            // 0, 2), the last count from 2 to 0, and the source string keeps the case it was
            // given.
            var first = resolve("migrations", settings);
            var second = resolve("MIGRATIONS", settings);

            assertEquals("Database " + TestDatabases.POSTGRES, describe(first.source()));
            assertEquals(new BuildDatabasePreparationInfo("migrations", "unknown",
                    new BuildDatabaseMigrationState(2, 0, 0, 2), false, "2", 2), first.preparationInfo());
            assertEquals(new BuildDatabasePreparationInfo("MIGRATIONS", "unknown",
                    new BuildDatabaseMigrationState(0, 2, 0, 2), false, "2", 0), second.preparationInfo());
            // Adding a diff.buildCherryPick list to the same settings makes resolution fail with
            // the message that the cherry-pick plugin isn't available.
            var cherryPick = assertThrows(FlywayException.class,
                    () -> resolve("migrations", Stream.concat(Stream.of(settings), Stream.of("diff.buildCherryPick=1,2")).toArray(String[]::new)));
            assertEquals("CherryPick plugin not available", cherryPick.getMessage());
        } finally {
            TestDatabases.execute(TestDatabases.POSTGRES, "DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
        }
    }
}
