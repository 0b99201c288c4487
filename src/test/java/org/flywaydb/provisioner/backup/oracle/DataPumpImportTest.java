/*
 * Checks the impdp command lines that the Oracle Data Pump runner builds from an ImportRequest. It
 * wraps the real ExternalProcessRunner so that every command is recorded in commands and every
 * stdout line in output, then passed on. In every case here, an import starts with an impdp
 * HELP=yes run. That run is followed by one run for all schemas or one run per mapped schema, and
 * existing users become an EXCLUDE=USER filter. A failed run throws unless the request ignores
 * errors. The last test drives OracleBackupRestorer with recording executors to fix the order
 * clean, users, import, recompile.
 */
package org.flywaydb.provisioner.backup.oracle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.ClassicConfiguration;
import org.flywaydb.core.internal.configuration.models.ResolvedEnvironment;
import org.flywaydb.core.internal.configuration.resolvers.PropertyResolverContext;
import org.flywaydb.core.internal.util.ExternalProcessRunner;
import org.flywaydb.provisioner.ProvisionerTesting;
import org.flywaydb.provisioner.backup.config.BackupProvisionerConfigurationExtension;
import org.flywaydb.provisioner.backup.config.oracle.ImportContent;
import org.flywaydb.provisioner.clean.CleanEnvironmentPerformer;
import org.flywaydb.testing.TestDatabases;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The impdp command lines of the Oracle restorer, run against stubs/bin/impdp (first on the tests' PATH), and the restore's order. */
class DataPumpImportTest {
    /**
     * Passed through verbatim as the second impdp argument, and reused by the restore test as its
     * connectionIdentifier.
     */
    private static final String CONNECTION = "scott/tiger@//db/orcl";

    @TempDir
    Path dir;

    /**
     * Each command array in the order it ran; the tests compare the whole list, so the HELP=yes
     * run must be the first entry.
     */
    private final List<List<String>> commands = new ArrayList<>();
    /**
     * Standard output lines of all runs in a test, gathered in one list.
     */
    private final List<String> output = new ArrayList<>();
    /**
     * Wraps the real runner rather than replacing it, so commands still execute and their exit
     * codes and stderr reach the Data Pump runner unchanged.
     */
    private final OracleDataPumpProcessRunner dataPump = new OracleDataPumpProcessRunner(new ExternalProcessRunner() {
        @Override
        public int run(String[] command, Consumer<String> stdOut, Consumer<String> stdErr) {
            // Recorded before the run, so a command that fails still counts in commands.size().
            commands.add(List.of(command));
            return super.run(command, line -> {
                // Copied, then forwarded, so the runner's own handling of each line still happens.
                output.add(line);
                stdOut.accept(line);
            }, stdErr);
        }
    });

    @Test
    void importsEverySchemaExcludingTheExistingUsers() throws Exception {
        // Created empty so the runs succeed; the failure test below uses a path that does not
        // exist.
        String dump = Files.createFile(dir.resolve("app.dmp")).toString();
        String parFile = Files.createFile(dir.resolve("app.par")).toString();

        // ALL content with an empty mapping gives a single run, and both existing users go into
        // one IN list in the order given.
        dataPump.importDumpFile(new ImportRequest(ImportContent.ALL, CONNECTION, dump, parFile, Map.of(), false,
                List.of("SYS", "APP")));

        // The parfile argument comes last, after the EXCLUDE filter.
        assertEquals(List.of(List.of("impdp", "HELP=yes"), List.of("impdp", CONNECTION, "CONTENT=ALL", "DUMPFILE=" + dump,
                "EXCLUDE=USER:\"IN ('SYS', 'APP')\"", "PARFILE=" + parFile)), commands);
        // Checks the filter also shows in the process output, not only in the recorded command.
        assertTrue(output.contains("Excluding USER:\"IN ('SYS', 'APP')\""), output::toString);
    }

    @Test
    void importsOneRunPerMappedSchemaExcludingTheSourceOfAnExistingTarget() throws Exception {
        String dump = Files.createFile(dir.resolve("app.dmp")).toString();
        // LinkedHashMap keeps APP before HR, so the per-schema runs come out in that order; Map.of
        // has no fixed iteration order.
        Map<String, String> mapping = new LinkedHashMap<>(Map.of("APP", "APP_TEST"));
        mapping.put("HR", "HR_TEST");

        // Only APP_TEST exists, so only APP's run (target APP_TEST) excludes its source user APP,
        // and HR's run gets no EXCLUDE; a null parfile adds no PARFILE argument.
        dataPump.importDumpFile(new ImportRequest(ImportContent.METADATA_ONLY, CONNECTION, dump, null, mapping, false,
                List.of("APP_TEST")));

        // Arguments shared by both per-schema runs, ahead of their SCHEMAS and REMAP_SCHEMA parts.
        List<String> common = List.of("impdp", CONNECTION, "CONTENT=METADATA_ONLY", "DUMPFILE=" + dump);
        assertEquals(List.of(List.of("impdp", "HELP=yes"),
                concat(common, "SCHEMAS=APP", "REMAP_SCHEMA=APP:APP_TEST", "EXCLUDE=USER:\"='APP'\""),
                concat(common, "SCHEMAS=HR", "REMAP_SCHEMA=HR:HR_TEST")), commands);
        assertTrue(output.containsAll(List.of("Remapping schema APP to APP_TEST", "Remapping schema HR to HR_TEST")),
                output::toString);
    }

    @Test
    void failedImportStopsAndThrowsUnlessErrorsAreIgnored() {
        // Never created, so every import run against it fails.
        String dump = dir.resolve("absent.dmp").toString();
        Map<String, String> mapping = new LinkedHashMap<>(Map.of("APP", "APP_TEST"));
        mapping.put("HR", "HR_TEST");

        // With errors not ignored, the first failing run throws.
        FlywayException e = assertThrows(FlywayException.class, () -> dataPump.importDumpFile(
                new ImportRequest(ImportContent.ALL, CONNECTION, dump, null, mapping, false, List.of())));
        assertEquals(CoreErrorCode.ENVIRONMENT_PROVISION, e.getErrorCode());
        // The message carries the exit code and the process output.
        assertTrue(e.getMessage().startsWith("Error running impdp (code 1): ORA-39001"), e.getMessage());
        // Two commands, the HELP=yes run and APP's run: HR's run never starts after the failure.
        assertEquals(2, commands.size());

        // With errors ignored, the same failing runs do not throw and both mapped schemas are
        // attempted.
        dataPump.importDumpFile(new ImportRequest(ImportContent.ALL, CONNECTION, dump, null, mapping, true, List.of()));
        // The 2 earlier commands plus the HELP=yes run and both schema runs make 5.
        assertEquals(5, commands.size());
    }

    /** The restorer cleans the environment before it reads the existing users and imports, then recompiles. */
    @Test
    void restoreCleansBeforeTheImport() throws Exception {
        String dump = Files.createFile(dir.resolve("app.dmp")).toString();
        // Only the backup file and connection are set; the import content comes from the restore's
        // own defaults.
        ClassicConfiguration config = TestDatabases.configure("environment=ora", "environments.ora.url=jdbc:oracle:thin:@//localhost:1/orcl",
                "environments.ora.provisioner=backup", "environments.ora.resolvers.backup.backupFilePath=" + dump,
                "environments.ora.resolvers.backup.oracle.connectionIdentifier=" + CONNECTION);
        var context = ProvisionerTesting.context(config);
        List<String> steps = new ArrayList<>();
        // Each replaced executor only appends to steps, so the list records the call order without
        // a database.
        var restorer = new OracleBackupRestorer(dataPump, new RecompileScriptExecutor() {
            @Override
            List<String> execute(PropertyResolverContext c, ResolvedEnvironment e) {
                // Records how many commands had run by then; 2 means the HELP=yes run and the one
                // import finished before recompile.
                steps.add("recompile after " + commands.size() + " impdp runs");
                return List.of();
            }
        }, new ExistingUsersScriptExecutor() {
            @Override
            List<String> getUsers(PropertyResolverContext c, ResolvedEnvironment e) {
                steps.add("users");
                // SYS as the only existing user, which should appear in the import's EXCLUDE
                // filter.
                return List.of("SYS");
            }
        }, new CleanEnvironmentPerformer() {
            @Override
            public void reprovision(PropertyResolverContext c, ResolvedEnvironment e) {
                steps.add("clean");
            }
        });

        restorer.restoreBackup(context, ProvisionerTesting.resolved(config),
                (BackupProvisionerConfigurationExtension) context.getResolverConfigurationOrThrow("backup"), new ProvisionerTesting.Progress());

        // Clean must come first, because the users read afterwards are the ones the import
        // excludes.
        assertEquals(List.of("clean", "users", "recompile after 2 impdp runs"), steps);
        // The import after the HELP=yes run: with no content set, the restore imports
        // METADATA_ONLY in one run, excluding SYS.
        assertEquals(List.of("impdp", CONNECTION, "CONTENT=METADATA_ONLY", "DUMPFILE=" + dump, "EXCLUDE=USER:\"='SYS'\""),
                commands.get(1));
    }

    /**
     * Returns a new list and leaves first unchanged, so common can be reused for both expected
     * runs.
     */
    private static List<String> concat(List<String> first, String... rest) {
        List<String> all = new ArrayList<>(first);
        all.addAll(List.of(rest));
        return all;
    }
}
