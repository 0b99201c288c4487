package org.flywaydb.develop.difftext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import org.flywaydb.comparison.core.DiffRequest;
import org.flywaydb.comparison.core.models.ComparisonMetadata;
import org.flywaydb.comparison.core.models.Difference;
import org.flywaydb.comparison.core.models.sources.SchemaModelComparisonSource;
import org.flywaydb.comparison.engines.SqlServerComparisonPerformer;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.testing.TestDatabases;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class DiffTextCommandTest {
    private static final String PLAIN = """
            --- none
            +++ Table/app.t1 (Table:app.t1)
            +CREATE TABLE app.t1 (id int);
            --- View/app.v1 (View:app.v1)
            +++ View/app.v1 (View:app.v1)
             CREATE VIEW app.v1 AS
            -SELECT 1;
            +SELECT 2;
            """;

    @TempDir
    Path dir;

    /** An artifact made by the SQL Server stand-in engine: folder "new" (source) against folder "old". */
    @BeforeEach
    void artifact() throws Exception {
        write("new/Tables/app.t1.sql", "CREATE TABLE app.t1 (id int);");
        write("new/Views/app.v1.sql", "CREATE VIEW app.v1 AS\nSELECT 2;\n");
        write("old/Views/app.v1.sql", "CREATE VIEW app.v1 AS\nSELECT 1;\n");
        Configuration config = TestDatabases.configure("workingDirectory=" + dir);
        new SqlServerComparisonPerformer().diff(config, new DiffRequest(
                new SchemaModelComparisonSource(dir.resolve("new"), List.of()),
                new SchemaModelComparisonSource(dir.resolve("old"), List.of()),
                dir.resolve("a.diff"), new ComparisonMetadata("new", "old"), false, false), config.createProgress("diff"));
    }

    private void write(String file, String text) throws Exception {
        Files.createDirectories(dir.resolve(file).getParent());
        Files.writeString(dir.resolve(file), text);
    }

    /** Runs diffText through the start's configuration and dispatch with this stdin; returns ids and stdout. */
    private String run(String stdin, String... settings) {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(stdin.getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
            String[] all = Stream.concat(Stream.of("workingDirectory=" + dir), Stream.of(settings)).toArray(String[]::new);
            var result = (DiffTextCommandResult) TestDatabases.run(TestDatabases.configure(all), "diffText");
            return result.differences().stream().map(Difference::id).toList() + "\n" + printed.toString(StandardCharsets.UTF_8);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
    }

    @Test
    void printsTheDefinitionsDiffOfEveryChange() {
        assertEquals("[Table:app.t1, View:app.v1]\n" + PLAIN, run("", "diffText.artifactFilename=a.diff"));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {"View:app.v1 | ''", "- | 'View:app.v1,Nope:x\n'"})
    void changesNarrowTheOutputAndDashReadsThemFromStdin(String changes, String stdin) {
        assertEquals("[View:app.v1]\n" + PLAIN.substring(PLAIN.indexOf("--- View")),
                run(stdin, "diffText.artifactFilename=a.diff", "diffText.changes=" + changes));
    }

    /** json prints nothing (the start prints the result); a colour setting that allows it gives ANSI text. */
    @ParameterizedTest
    @CsvSource({"outputType=json, ''", "color=always, '\u001B[1;31m--- none\u001B[0m\n'"})
    void outputTypeAndColour(String setting, String start) {
        String printed = run("", "diffText.artifactFilename=a.diff", setting);
        String output = printed.substring(printed.indexOf('\n') + 1);
        assertEquals(start, output.substring(0, Math.min(output.length(), Math.max(start.length(), 1))));
    }
}
