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
import org.flywaydb.core.internal.util.ExternalProcessRunner;
import org.flywaydb.provisioner.backup.config.oracle.ImportContent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The impdp command lines of the Oracle restorer, run against stubs/bin/impdp (first on the tests' PATH). */
class DataPumpImportTest {
    private static final String CONNECTION = "scott/tiger@//db/orcl";

    @TempDir
    Path dir;

    private final List<List<String>> commands = new ArrayList<>();
    private final List<String> output = new ArrayList<>();
    private final OracleDataPumpProcessRunner dataPump = new OracleDataPumpProcessRunner(new ExternalProcessRunner() {
        @Override
        public int run(String[] command, Consumer<String> stdOut, Consumer<String> stdErr) {
            commands.add(List.of(command));
            return super.run(command, line -> {
                output.add(line);
                stdOut.accept(line);
            }, stdErr);
        }
    });

    @Test
    void importsEverySchemaExcludingTheExistingUsers() throws Exception {
        String dump = Files.createFile(dir.resolve("app.dmp")).toString();
        String parFile = Files.createFile(dir.resolve("app.par")).toString();

        dataPump.importDumpFile(new ImportRequest(ImportContent.ALL, CONNECTION, dump, parFile, Map.of(), false,
                List.of("SYS", "APP")));

        assertEquals(List.of(List.of("impdp", "HELP=yes"), List.of("impdp", CONNECTION, "CONTENT=ALL", "DUMPFILE=" + dump,
                "EXCLUDE=USER:\"IN ('SYS', 'APP')\"", "PARFILE=" + parFile)), commands);
        assertTrue(output.contains("Excluding USER:\"IN ('SYS', 'APP')\""), output::toString);
    }

    @Test
    void importsOneRunPerMappedSchemaExcludingTheSourceOfAnExistingTarget() throws Exception {
        String dump = Files.createFile(dir.resolve("app.dmp")).toString();
        Map<String, String> mapping = new LinkedHashMap<>(Map.of("APP", "APP_TEST"));
        mapping.put("HR", "HR_TEST");

        dataPump.importDumpFile(new ImportRequest(ImportContent.METADATA_ONLY, CONNECTION, dump, null, mapping, false,
                List.of("APP_TEST")));

        List<String> common = List.of("impdp", CONNECTION, "CONTENT=METADATA_ONLY", "DUMPFILE=" + dump);
        assertEquals(List.of(List.of("impdp", "HELP=yes"),
                concat(common, "SCHEMAS=APP", "REMAP_SCHEMA=APP:APP_TEST", "EXCLUDE=USER:\"='APP'\""),
                concat(common, "SCHEMAS=HR", "REMAP_SCHEMA=HR:HR_TEST")), commands);
        assertTrue(output.containsAll(List.of("Remapping schema APP to APP_TEST", "Remapping schema HR to HR_TEST")),
                output::toString);
    }

    @Test
    void failedImportStopsAndThrowsUnlessErrorsAreIgnored() {
        String dump = dir.resolve("absent.dmp").toString();
        Map<String, String> mapping = new LinkedHashMap<>(Map.of("APP", "APP_TEST"));
        mapping.put("HR", "HR_TEST");

        FlywayException e = assertThrows(FlywayException.class, () -> dataPump.importDumpFile(
                new ImportRequest(ImportContent.ALL, CONNECTION, dump, null, mapping, false, List.of())));
        assertEquals(CoreErrorCode.ENVIRONMENT_PROVISION, e.getErrorCode());
        assertTrue(e.getMessage().startsWith("Error running impdp (code 1): ORA-39001"), e.getMessage());
        assertEquals(2, commands.size());

        dataPump.importDumpFile(new ImportRequest(ImportContent.ALL, CONNECTION, dump, null, mapping, true, List.of()));
        assertEquals(5, commands.size());
    }

    private static List<String> concat(List<String> first, String... rest) {
        List<String> all = new ArrayList<>(first);
        all.addAll(List.of(rest));
        return all;
    }
}
