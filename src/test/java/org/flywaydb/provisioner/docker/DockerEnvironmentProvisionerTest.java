/*
 * Tests the docker provisioner's version query and its compose-up step, running the docker command
 * found on the tests' PATH in a temporary working directory. Settings are written there as
 * settings.toml and picked up through workingDirectory, so the compose file path resolves against
 * that directory. The Progress lines show which services were brought up, in what state, and
 * whether a health wait ran.
 */
package org.flywaydb.provisioner.docker;

import static org.flywaydb.provisioner.ProvisionerTesting.context;
import static org.flywaydb.provisioner.ProvisionerTesting.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.ClassicConfiguration;
import org.flywaydb.core.internal.util.ExternalProcessRunner;
import org.flywaydb.provisioner.ProvisionerTesting.Progress;
import org.flywaydb.testing.TestDatabases;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The docker provisioner's steps below its licence check, against the docker in stubs/bin. */
class DockerEnvironmentProvisionerTest {
    @TempDir
    Path dir;

    private ClassicConfiguration environment(String dockerSettings) throws Exception {
        // Extra keys are appended under the resolvers.docker table, so the argument must be TOML
        // lines for that table.
        Files.writeString(dir.resolve("settings.toml"), """
                [environments.i8]
                url = "jdbc:postgresql://127.0.0.1:5432/test"
                provisioner = "docker"

                [environments.i8.resolvers.docker]
                composeFile = "compose.yml"
                """ + dockerSettings);
        // workingDirectory makes the settings.toml written above, and the relative composeFile,
        // resolve inside the temp directory.
        return TestDatabases.configure("workingDirectory=" + dir, "environment=i8");
    }

    @Test
    void reportsClientAndServerVersion() {
        assertEquals(new DockerVersion("28.2.2-standin", "28.2.2-standin"),
                     new DockerProcessImpl(new ExternalProcessRunner()).version());
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "false|  |    |db,web|db-1 Created,web-1 Started",
            "true |1m|web |web   |web-1 Recreated,web-1 Healthy (wait timeout 60s)"})
    void composeUpRunsTheComposeFileFromTheWorkingDirectory(boolean reprovision, String waitTimeout, String service,
                                                            String reported, String expected) throws Exception {
        Files.writeString(dir.resolve("compose.yml"), "services:\n  db:\n    image: postgres:15\n  web:\n    image: nginx\n");
        // Each optional key is written only when its cell is given.
        ClassicConfiguration config = environment((waitTimeout == null ? "" : "waitTimeout = \"" + waitTimeout + "\"\n")
                + (service == null ? "" : "services = [\"" + service + "\"]\n"));
        Progress progress = new Progress();

        step(new DockerEnvironmentProvisioner(), "dockerComposeUp", context(config), reprovision, progress);

        // One bracketed line per service that compose resolved, in order: both services when none
        // are listed, only web when it is.
        assertEquals(Stream.of(reported.split(",")).map(s -> "[" + s + "] resolve service definition from " + dir.resolve("compose.yml")).toList(),
                     progress.lines.stream().filter(l -> l.startsWith("[")).toList());
        // Container names start with the project name, here the lowercased name of the temp
        // directory.
        String container = "Container " + dir.getFileName().toString().toLowerCase() + "-";
        for (String line : expected.split(",")) {
            assertTrue(progress.lines.contains(container + line), line + " in " + progress.lines);
        }
        // A Healthy line appears only when a wait timeout was set; the row's 1m is reported as
        // 60s.
        assertEquals(waitTimeout != null, progress.lines.stream().anyMatch(l -> l.contains("Healthy")));
    }

    @Test
    void missingComposeFileIsAnError() throws Exception {
        // No compose.yml is written, so compose up fails.
        ClassicConfiguration config = environment("");

        FlywayException e = assertThrows(FlywayException.class,
                () -> step(new DockerEnvironmentProvisioner(), "dockerComposeUp", context(config), false, new Progress()));
        assertEquals(CoreErrorCode.ENVIRONMENT_PROVISION, e.getErrorCode());
        assertEquals("Docker provisioner: Calling docker compose up failed", e.getMessage());
        // The process error is kept as the cause, with the exit code and docker's message.
        assertEquals("Error running docker compose up (code 1): open " + dir.resolve("compose.yml")
                + ": no such file or directory", e.getCause().getMessage());
    }
}
