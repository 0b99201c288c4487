/*
 * Checks which comparison performer the register picks for a pair of sources and for a diff
 * artifact, and the CONFIGURATION errors it raises when there is no match. Sources are built on
 * disk in a temp directory from a kind name. Artifacts are zip files that hold only empty, named
 * entries.
 */
package org.flywaydb.comparison.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.flywaydb.comparison.core.models.sources.ComparisonSource;
import org.flywaydb.comparison.core.models.sources.EmptyComparisonSource;
import org.flywaydb.comparison.core.models.sources.SchemaModelComparisonSource;
import org.flywaydb.comparison.core.models.sources.SnapshotComparisonSource;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.testing.TestDatabases;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The registered performers, looked up by source pair and by artifact. */
class ComparisonPerformerRegisterTest {
    /**
     * Fresh for each test; config() points the working directory here.
     */
    @TempDir
    Path dir;

    private Configuration config() {
        return TestDatabases.configure("workingDirectory=" + dir);
    }

    /** empty, a missing folder, a schema model (optionally with a marker file), or an engine's snapshot. */
    private ComparisonSource source(String kind) throws Exception {
        // Kinds empty and missingFolder need no files. The snapshot kinds write a JSON file whose
        // database-engine is the kind without Snapshot, so oracleSnapshot gives oracle. Any other
        // kind becomes a model folder.
        return switch (kind) {
            case "empty" -> new EmptyComparisonSource(List.of());
            case "missingFolder" -> new SchemaModelComparisonSource(dir.resolve("nothing"), List.of());
            case "sqlserverSnapshot", "oracleSnapshot" -> new SnapshotComparisonSource(Files.writeString(
                    dir.resolve(kind + ".json"), "{\"database-engine\":\"" + kind.replace("Snapshot", "") + "\"}"), null);
            default -> {
                // Every model gets one table script under Tables, so the folder is never empty.
                Path model = Files.createDirectories(dir.resolve(kind).resolve("Tables"));
                Files.writeString(model.resolve("app.t.sql"), "CREATE TABLE app.t (id int);");
                // Only oracleModel and sqlserverModel get a marker file; plain model has none, and
                // the table expects it to resolve to SQL Server.
                String marker = kind.equals("oracleModel") ? "DatabaseInformation.xml"
                        : kind.equals("sqlserverModel") ? "RedGateDatabaseInfo.xml" : null;
                if (marker != null) {
                    Files.writeString(dir.resolve(kind).resolve(marker), "<x/>");
                }
                yield new SchemaModelComparisonSource(dir.resolve(kind), List.of());
            }
        };
    }

    /**
     * A blank expected column reaches the method as null and marks a pair that no performer
     * handles, such as sqlserverModel against oracleModel.
     */
    @ParameterizedTest
    @CsvSource({
            "empty,             empty,             EmptyComparisonPerformer",
            "missingFolder,     empty,             EmptyComparisonPerformer",
            "model,             empty,             SqlServerComparisonPerformer",
            "oracleModel,       empty,             OracleComparisonPerformer",
            "oracleSnapshot,    model,             OracleComparisonPerformer",
            "sqlserverSnapshot, sqlserverModel,    SqlServerComparisonPerformer",
            "sqlserverModel,    oracleModel,       "})
    void pairLookup(String source, String target, String expected) throws Exception {
        Configuration config = config();
        ComparisonSource from = source(source);
        ComparisonSource to = source(target);
        if (expected == null) {
            FlywayException e = assertThrows(FlywayException.class,
                    () -> ComparisonPerformerRegister.getComparisonPerformerByPairOrThrow(config, from, to));
            assertEquals(CoreErrorCode.CONFIGURATION, e.getErrorCode());
            assertTrue(e.getMessage().contains("No comparison capability found"), e.getMessage());
        } else {
            assertEquals(expected, ComparisonPerformerRegister.getComparisonPerformerByPairOrThrow(config, from, to)
                    .getClass().getSimpleName());
        }
    }

    /**
     * Entries are comma-separated zip entry names. The blank row reaches the method as null and
     * creates no file at all.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "source.snp,target.snp,comparison.json | SqlServerComparisonPerformer",
            "source.onp,target.onp,comparison.json | OracleComparisonPerformer",
            "comparison.json                       | Unrecognised flyway diff artifact:",
            "                                      | Flyway diff artifact does not exist:"})
    void artifactLookup(String entries, String expected) throws Exception {
        Path artifact = dir.resolve("a.diff");
        if (entries != null) {
            // Each entry is written empty; closing the ZipOutputStream finishes the archive before
            // the lookup reads it.
            try (OutputStream out = Files.newOutputStream(artifact); ZipOutputStream zip = new ZipOutputStream(out)) {
                for (String entry : entries.split(",")) {
                    zip.putNextEntry(new ZipEntry(entry));
                    zip.closeEntry();
                }
            }
        }
        // A trailing colon marks the error rows. The full message is that prefix, a space and the
        // artifact path, such as "Flyway diff artifact does not exist: " followed by dir/a.diff.
        if (expected.endsWith(":")) {
            FlywayException e = assertThrows(FlywayException.class,
                    () -> ComparisonPerformerRegister.getComparisonPerformerByArtifactOrThrow(config(), artifact));
            assertEquals(CoreErrorCode.CONFIGURATION, e.getErrorCode());
            assertEquals(expected + " " + artifact, e.getMessage());
        } else {
            assertEquals(expected, ComparisonPerformerRegister.getComparisonPerformerByArtifactOrThrow(config(), artifact)
                    .getClass().getSimpleName());
        }
    }
}
