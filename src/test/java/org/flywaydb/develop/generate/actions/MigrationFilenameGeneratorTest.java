package org.flywaydb.develop.generate.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.develop.generate.config.IncludeTimestampOption;
import org.flywaydb.develop.generate.config.IncrementType;
import org.flywaydb.testing.TestDatabases;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class MigrationFilenameGeneratorTest {
    private static final ZonedDateTime NOW = ZonedDateTime.of(2025, 3, 4, 5, 6, 7, 0, ZoneOffset.UTC);

    /** The version the callers pick: the next one after prev, else the default. */
    @ParameterizedTest
    @CsvSource({
            "1.2.3,              MINOR, false, 1.3.0",
            "7,                  MINOR, false, 8",
            "001,                PATCH, true,  002_20250304050607",
            "1.2.,               PATCH, false, 1.3",
            "abc,                PATCH, false, 001",
            "abc,                PATCH, true,  001_20250304050607",
            "20240101120000,     PATCH, true,  20250304050607",
            "001_20240101120000, PATCH, false, 002",
            "1_20240101120000_5, PATCH, true,  1_20250304050607_6"})
    void nextVersion(String previous, IncrementType increment, boolean withTimestamp, String expected) {
        ZonedDateTime time = withTimestamp ? NOW : null;
        assertEquals(expected, MigrationFilenameGenerator.getNextMigrationVersion(previous, time, increment)
                .orElseGet(() -> MigrationFilenameGenerator.getDefaultVersion(time)));
    }

    @ParameterizedTest
    @CsvSource({
            "ALWAYS, 1.9,                true",
            "NEVER,  ,                   false",
            "AUTO,   ,                   true",
            "AUTO,   1.9,                false",
            "AUTO,   001_20240101120000, true"})
    void timestampOption(IncludeTimestampOption option, String previous, boolean stamped) {
        assertEquals(stamped, option.maybeCreateTimestamp(previous) != null);
    }

    /** Prefixes come from the core settings and the undo and baseline plug-ins; .sql wins among the suffixes. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "            | V002__add_users.sql  | U002__add_users.sql  | B002__add_users.sql  | R__add_users.sql",
            ".pgsql      | M002-add_users.pgsql | X002-add_users.pgsql | Y002-add_users.pgsql | Q-add_users.pgsql",
            ".pgsql,.sql | M002-add_users.sql   | X002-add_users.sql   | Y002-add_users.sql   | Q-add_users.sql"})
    void filenames(String suffixes, String versioned, String undo, String baseline, String repeatable) {
        Configuration config = suffixes == null ? TestDatabases.configure() : TestDatabases.configure(
                "sqlMigrationSuffixes=" + suffixes, "sqlMigrationPrefix=M", "undoSqlMigrationPrefix=X",
                "baselineMigrationPrefix=Y", "repeatableSqlMigrationPrefix=Q", "sqlMigrationSeparator=-");
        assertEquals(versioned, MigrationFilenameGenerator.generateMigrationFilename(config, "002", "add_users"));
        assertEquals(undo, MigrationFilenameGenerator.generateUndoFilename(config, "002", "add_users"));
        assertEquals(baseline, MigrationFilenameGenerator.generateBaselineFilename(config, "002", "add_users"));
        assertEquals(repeatable, MigrationFilenameGenerator.generateRepeatableFilename(config, "add_users"));
    }

    @Test
    void withoutDescriptionTheSeparatorIsDroppedAndRepeatableFails() {
        Configuration config = TestDatabases.configure();
        assertEquals("V002.sql", MigrationFilenameGenerator.generateMigrationFilename(config, "002", ""));
        assertEquals("U002.sql", MigrationFilenameGenerator.generateUndoFilename(config, "002", null));
        assertThrows(FlywayException.class, () -> MigrationFilenameGenerator.generateRepeatableFilename(config, null));
    }
}
