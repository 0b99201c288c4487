/*
 * Tests the add verb, which writes a new migration file into the filesystem location given by the
 * locations setting. Before each test the temp folder holds V1, V1.9 and one repeatable migration,
 * so every version choice is traced against 1.9 as the highest versioned migration. The add helper
 * puts the location first, appends the test's own settings, runs the command through TestDatabases
 * with -q and casts the result. The tests check the chosen path, the file's starting content and
 * the errors raised for an existing file or a bad configuration.
 */
package org.flywaydb.develop.add;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.testing.TestDatabases;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class AddMigrationCommandTest {
    @TempDir
    Path dir;

    /**
     * Runs before every test, so each test starts from the same three files; the expected names
     * show that only the last version part grows, so 1.9 becomes 1.10 rather than 2.0.
     */
    @BeforeEach
    void existingMigrations() throws Exception {
        Files.writeString(dir.resolve("V1__init.sql"), "CREATE TABLE a (id int);");
        Files.writeString(dir.resolve("V1.9__more_tables.sql"), "CREATE TABLE b (id int);");
        Files.writeString(dir.resolve("R__views.sql"), "CREATE VIEW v AS SELECT 1;");
    }

    /**
     * The location setting comes first and per-test settings follow it; every call passes -q, so
     * quiet output is what the first test captures.
     */
    private AddMigrationResult add(String... settings) {
        List<String> all = new ArrayList<>(List.of("locations=filesystem:" + dir));
        all.addAll(List.of(settings));
        return (AddMigrationResult) TestDatabases.run(TestDatabases.configure(all.toArray(String[]::new)), "add", "-q");
    }

    @Test
    void addWritesTheNextVersionedMigrationAndQuietPrintsOnlyItsPath() throws Exception {
        // System.out is swapped for a buffer and restored in finally, so a failing add still
        // leaves later tests writing to the real console.
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AddMigrationResult result;
        try {
            System.setOut(new PrintStream(out, true));
            result = add("add.description=add_users");
        } finally {
            System.setOut(original);
        }

        // 1.9 is the highest versioned file, so the next version is 1.10; quiet mode must print
        // that path plus one line separator and nothing else, and the new file holds only the
        // template line.
        Path expected = dir.resolve("V1.10__add_users.sql");
        assertEquals(expected, result.path());
        assertEquals(expected + System.lineSeparator(), out.toString());
        assertEquals("-- Add your migration SQL here" + System.lineSeparator(), Files.readString(expected));
    }

    /** Each type and option picks the version and description its own way. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "add.type=undo                                 |                   | U1.9__more_tables.sql       | -- Add your undo",
            "add.type=undo         | add.description=again | U1.9__again.sql             | -- Add your undo",
            "add.type=baseline     | add.description=base  | B1.10__base.sql             | -- Add your baseline",
            "add.type=repeatable   | add.description=procs | R__procs.sql                | -- Add your repeatable",
            "add.version=007       | add.description=x     | V007__x.sql                 | -- Add your migration",
            "add.increment=major   | add.description=x     | V2.0__x.sql                 | -- Add your migration",
            "add.timestamp=always  | add.description=x     | V1.10_\\d{14}__x\\.sql      | -- Add your migration",
            "add.nameOnly=true     | add.description=x     | V1.10__x.sql                |"})
    void optionsChooseTheName(String option, String description, String name, String content) throws Exception {
        // An empty CSV cell arrives as null, so a row without a description passes only the
        // option; the first undo row then takes both version 1.9 and the description more_tables
        // from the latest versioned migration.
        Path path = description == null ? add(option).path() : add(option, description).path();

        assertEquals(dir, path.getParent());
        // The expected name is matched as a regular expression, which lets the timestamp row
        // accept any 14 digits between the version and the description.
        assertTrue(path.getFileName().toString().matches(name), path.toString());
        // A null content cell marks the nameOnly row: the name is still chosen, but no file may be
        // written.
        if (content == null) {
            assertFalse(Files.exists(path));
        } else {
            assertTrue(Files.readString(path).startsWith(content));
        }
    }

    @Test
    void existingFileNeedsForceWhichReplacesItsContent() throws Exception {
        Path existing = dir.resolve("V1.9__more_tables.sql");
        // Asking for the existing V1.9__more_tables without force is refused with the general
        // ERROR code, and the file keeps its CREATE TABLE b content.
        var e = assertThrows(FlywayException.class, () -> add("add.version=1.9", "add.description=more_tables"));
        assertTrue(e.getMessage().endsWith("already exists. Use -add.force to overwrite it."), e.getMessage());
        assertEquals(CoreErrorCode.ERROR, e.getErrorCode());

        // The same request with force succeeds and replaces the old statement with the template
        // text.
        add("add.version=1.9", "add.description=more_tables", "add.force=true");

        assertEquals("-- Add your migration SQL here" + System.lineSeparator(), Files.readString(existing));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "add.type=repeatable | locations=filesystem:/nonexistent | Description is required for repeatable migrations",
            "add.description=x   | locations=classpath:db/migration  | Unable to determine migration location"})
    void configurationErrors(String option, String locations, String message) {
        // These rows bypass the add helper, so no temp-folder location is set: a repeatable
        // migration without a description is refused first, and with only a classpath location the
        // command cannot find where to write; both are CONFIGURATION errors.
        var e = assertThrows(FlywayException.class,
                () -> TestDatabases.run(TestDatabases.configure(option, locations), "add"));
        assertEquals(message, e.getMessage());
        assertEquals(CoreErrorCode.CONFIGURATION, e.getErrorCode());
    }
}
