/*
 * Runs the SQL Server and Oracle performers end to end: it snapshots a schema model, diffs, reads
 * the diff artifact back and reads the text of one difference. It also checks that engine error
 * replies turn into FlywayExceptions with the matching CompareErrorCode. Files live in a per-test
 * temp directory, and differences are compared as "TYPE id" strings, so list equality checks their
 * order too.
 */
package org.flywaydb.comparison.engines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;
import org.flywaydb.comparison.core.CompareErrorCode;
import org.flywaydb.comparison.core.ComparisonPerformer;
import org.flywaydb.comparison.core.DiffRequest;
import org.flywaydb.comparison.core.DiffTextRequest;
import org.flywaydb.comparison.core.GenerateSnapshotRequest;
import org.flywaydb.comparison.core.ReadDiffRequest;
import org.flywaydb.comparison.core.models.ComparisonMetadata;
import org.flywaydb.comparison.core.models.DiffInfo;
import org.flywaydb.comparison.core.models.Difference;
import org.flywaydb.comparison.core.models.sources.ComparisonSource;
import org.flywaydb.comparison.core.models.sources.DatabaseComparisonSource;
import org.flywaydb.comparison.core.models.sources.EmptyComparisonSource;
import org.flywaydb.comparison.core.models.sources.SchemaModelComparisonSource;
import org.flywaydb.comparison.core.models.sources.SnapshotComparisonSource;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.internal.configuration.models.ResolvedEnvironment;
import org.flywaydb.testing.TestDatabases;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.junit.jupiter.params.provider.ValueSource;

/** The engine performers against the stand-in engine (found through FLYWAY_COMPARE_HOME). */
class EnginePerformerTest {
    @TempDir
    Path dir;

    private Configuration config() {
        return TestDatabases.configure("workingDirectory=" + dir);
    }

    /**
     * Any engine name other than oracle gets the SQL Server performer.
     */
    private static ComparisonPerformer performer(String engine) {
        return "oracle".equals(engine) ? new OracleComparisonPerformer() : new SqlServerComparisonPerformer();
    }

    /**
     * Creates any missing parent folders, so a nested model path can be written in one call;
     * returns the written path.
     */
    private Path file(String relative, String text) throws Exception {
        Path path = dir.resolve(relative);
        Files.createDirectories(path.getParent());
        return Files.writeString(path, text);
    }

    /**
     * Turns each difference into its type and id, such as EDIT View:app.v1.
     */
    private static List<String> ids(Collection<Difference> differences) {
        return differences.stream().map(d -> d.differenceType() + " " + d.id()).toList();
    }

    /**
     * Uses a fresh configuration and fixed metadata (snap, model), which the round trip later
     * expects readDiff to return.
     */
    private Collection<Difference> diff(ComparisonPerformer performer, ComparisonSource from, ComparisonSource to,
                                        Path artifact) {
        Configuration config = config();
        return performer.diff(config, new DiffRequest(from, to, artifact, new ComparisonMetadata("snap", "model"),
                false, false), config.createProgress("diff"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlserver", "oracle"})
    void snapshotDiffReadDiffAndDiffTextRoundTrip(String engine) throws Exception {
        ComparisonPerformer performer = performer(engine);
        Configuration config = config();
        file("model/Tables/app.t1.sql", "CREATE TABLE app.t1 (id int);\n");
        file("model/Views/app.v1.sql", "CREATE VIEW app.v1 AS\nSELECT 1 AS x;\n");
        SchemaModelComparisonSource model = new SchemaModelComparisonSource(dir.resolve("model"), List.of());
        Path snap = dir.resolve("out/snap.json");
        performer.generateSnapshot(config, new GenerateSnapshotRequest(model, snap), config.createProgress("snapshot"));
        SnapshotComparisonSource snapshot = new SnapshotComparisonSource(snap, List.of());

        // The snapshot was just taken from this model, so nothing differs.
        assertEquals(List.of(), ids(diff(performer, snapshot, model, dir.resolve("equal.diff"))));

        // After these edits, t1 exists only in the snapshot, t2 only in the model, and v1 selects
        // 2 instead of 1.
        Files.delete(dir.resolve("model/Tables/app.t1.sql"));
        file("model/Tables/app.t2.sql", "CREATE TABLE app.t2 (id int);\n");
        file("model/Views/app.v1.sql", "CREATE VIEW app.v1 AS\nSELECT 2 AS x;\n");
        Path artifact = dir.resolve("out/a.diff");
        // Objects only in the from source (the snapshot) come back as ADD, objects only in the to
        // source as DELETE, and changed objects as EDIT.
        List<String> expected = List.of("ADD Table:app.t1", "DELETE Table:app.t2", "EDIT View:app.v1");
        assertEquals(expected, ids(diff(performer, snapshot, model, artifact)));

        // Reading the artifact must yield the same differences and the metadata that was given to
        // diff.
        DiffInfo read = performer.readDiff(config, new ReadDiffRequest(artifact, false), config.createProgress("read"));
        assertEquals(expected, ids(read.differences()));
        assertEquals(new ComparisonMetadata("snap", "model"), read.metadata());

        // Asks for the text of View:app.v1 only, so one difference comes back. Its from side holds
        // the snapshot's definition and its to side holds the current file.
        Collection<Difference> text = performer.readDiffText(config,
                new DiffTextRequest(artifact, List.of("View:app.v1")), config.createProgress("text"));
        assertEquals(List.of("EDIT View:app.v1"), ids(text));
        Difference view = text.iterator().next();
        assertEquals("CREATE VIEW app.v1 AS\nSELECT 1 AS x;\n", view.from().definition());
        assertEquals("CREATE VIEW app.v1 AS\nSELECT 2 AS x;\n", view.to().definition());
    }

    /**
     * Lets the static argument source pass actions that need a test instance for its temp
     * directory and configuration.
     */
    interface Call {
        void run(EnginePerformerTest test, ComparisonPerformer performer) throws Exception;
    }

    /**
     * All three cases run against the SQL Server performer: an unreachable server, an artifact
     * that does not exist, and a snapshot whose database-engine is oracle.
     */
    static Stream<Arguments> engineErrors() {
        Call database = (t, p) -> t.diff(p, new DatabaseComparisonSource(new ResolvedEnvironment(
                "jdbc:sqlserver://nohost:1;databaseName=d", "sa", "pw", List.of("dbo"), null)),
                new EmptyComparisonSource(List.of()), t.dir.resolve("a.diff"));
        Call missingArtifact = (t, p) -> p.readDiff(t.config(),
                new ReadDiffRequest(t.dir.resolve("missing.diff"), false), t.config().createProgress("read"));
        Call otherEnginesSnapshot = (t, p) -> t.diff(p, new SnapshotComparisonSource(
                t.file("s.json", "{\"database-engine\":\"oracle\",\"schemas\":[],\"objects\":[]}"), List.of()),
                new EmptyComparisonSource(List.of()), t.dir.resolve("a.diff"));
        return Stream.of(
                Arguments.of(database, CompareErrorCode.COMPARISON_DATABASE_CONNECTION_FAILED,
                        "Could not connect to jdbc:sqlserver://nohost:1;databaseName=d: no SQL Server server"),
                Arguments.of(missingArtifact, CompareErrorCode.COMPARISON_ARTIFACT_NOT_FOUND, "missing.diff"),
                Arguments.of(otherEnginesSnapshot, CompareErrorCode.COMPARISON_FAULT, "made by the oracle engine"));
    }

    @ParameterizedTest
    @MethodSource("engineErrors")
    void engineErrorReplyBecomesFlywayExceptionWithMappedCode(Call call, CompareErrorCode code, String message) {
        // Only a substring of the message is checked, and the full message is shown when it is
        // missing.
        FlywayException e = assertThrows(FlywayException.class, () -> call.run(this, performer("sqlserver")));
        assertEquals(code, e.getErrorCode());
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }
}
