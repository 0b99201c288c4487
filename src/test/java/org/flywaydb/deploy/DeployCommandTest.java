/*
 * Runs the deploy command through the command-line entry point against real test databases. A
 * script of several statements yields one result per statement. A missing script deploys nothing
 * and does not fail. A failing statement throws and leaves no trace of the statements before it.
 */
package org.flywaydb.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.flywaydb.commandline.Main;
import org.flywaydb.core.internal.jdbc.Result;
import org.flywaydb.deploy.exceptions.FlywayDeployCommandException;
import org.flywaydb.testing.TestDatabases;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

class DeployCommandTest {
    @TempDir
    Path dir;

    @ParameterizedTest
    @ValueSource(strings = {TestDatabases.POSTGRES, TestDatabases.MARIADB})
    void deploysEachStatementAndReturnsItsResult(String url) throws Exception {
        // Dropping the table before the run and again in finally keeps reruns free of leftovers.
        TestDatabases.execute(url, "DROP TABLE IF EXISTS deploy_t");
        Path script = Files.writeString(dir.resolve("D__test.sql"),
                "CREATE TABLE deploy_t (id int, name varchar(10));\n"
                        + "INSERT INTO deploy_t VALUES (1, 'a');\n"
                        + "INSERT INTO deploy_t VALUES (2, 'b');\n"
                        + "SELECT id, name FROM deploy_t ORDER BY id;\n");
        try {
            var result = (DeployResult) Main.run("deploy", "-url=" + url, "-user=" + TestDatabases.user(url),
                    "-deploy.scriptFilename=" + script);

            // database() is expected to be test on both servers.
            assertEquals(script.toString(), result.scriptExecuted());
            assertEquals("test", result.database());
            List<Result> results = List.copyOf(result.deploymentResults());
            // One result per statement, in script order: index 1 is the first INSERT, with one row
            // updated, and index 3 is the SELECT, whose values come back as strings.
            assertEquals(4, results.size());
            assertEquals(1, results.get(1).updateCount());
            assertEquals(List.of("id", "name"), results.get(3).columns());
            assertEquals(List.of(List.of("1", "a"), List.of("2", "b")), results.get(3).data());
        } finally {
            TestDatabases.execute(url, "DROP TABLE IF EXISTS deploy_t");
        }
    }

    @Test
    void missingScriptDeploysNothing() {
        var result = (DeployResult) Main.run("deploy", "-url=" + TestDatabases.POSTGRES, "-user=postgres",
                "-deploy.scriptFilename=" + dir.resolve("absent.sql"));

        // An absent script returns a result with no script and no results rather than throwing.
        assertNull(result.scriptExecuted());
        assertTrue(result.deploymentResults().isEmpty());
    }

    @Test
    void failingStatementRollsBackAndEndsInDeployError() throws Exception {
        // Dropped first so that the final check cannot see a table left from an earlier run.
        TestDatabases.execute(TestDatabases.POSTGRES, "DROP TABLE IF EXISTS deploy_fail");
        Path script = Files.writeString(dir.resolve("D__fail.sql"),
                "CREATE TABLE deploy_fail (id int);\nINSERT INTO no_such_table VALUES (1);\n");

        assertThrows(FlywayDeployCommandException.class, () -> Main.run("deploy", "-url=" + TestDatabases.POSTGRES,
                "-user=postgres", "-deploy.scriptFilename=" + script));
        // The CREATE ran before the failing INSERT, so an empty lookup shows it was rolled back
        // along with it.
        assertEquals(List.of(), TestDatabases.queryStrings(TestDatabases.POSTGRES,
                "SELECT table_name FROM information_schema.tables WHERE table_name = 'deploy_fail'"));
    }
}
