/*
 * Builds docker command lines and runs them through `ExternalProcessRunner`, handling output line
 * by line. `version` buffers stdout and stderr. It parses a two-part templated version string and
 * throws on a non-zero exit code or on output of the wrong shape. `composeUp` builds the `compose
 * up` arguments from the reprovision flag, wait timeout and services. It sends build-step lines
 * from stdout and every stderr line to progress, and keeps stderr for the error message.
 */
package org.flywaydb.provisioner.docker;

import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.ProgressLoggerSynchronized;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.logging.Log;
import org.flywaydb.core.api.logging.LogFactory;
import org.flywaydb.core.internal.util.ExternalProcessRunner;

public class DockerProcessImpl implements DockerProcess {

    private static final Log LOG = LogFactory.getLog(DockerProcessImpl.class);

    /**
     * Matches numbered plain-progress lines: "#12 DONE 0.1s" captures "DONE 0.1s"; lines without
     * the "#n " prefix are only debug-logged.
     */
    private static final Pattern PROGRESS_PATTERN = Pattern.compile("^#\\d+\\s+(.+)$");

    private final ExternalProcessRunner processRunner;

    DockerProcessImpl(ExternalProcessRunner processRunner) {
        this.processRunner = processRunner;
    }

    @Override
    public DockerVersion version() {
        StringBuilder stderr = new StringBuilder();
        StringBuilder stdout = new StringBuilder();
        Consumer<String> handleStdOut = out -> {
            stdout.append(out).append(System.lineSeparator());
            LOG.debug("out: " + out);
        };
        Consumer<String> handleStdErr = err -> {
            stderr.append(err).append(System.lineSeparator());
            LOG.debug("err: " + err);
        };
        // The Go template prints both versions on one line joined by "<>", for example "X<>Y".
        String[] args = {"docker", "version", "--format", "{{.Client.Version}}<>{{.Server.Version}}"};
        int exitCode = processRunner.run(args, handleStdOut, handleStdErr);
        if (exitCode != 0) {
            throw new FlywayException("Error running docker version (code " + exitCode + "): " + stderr.toString().trim());
        }
        // Output must split into exactly two parts: "X<>Y" gives two, while "X<>" gives one
        // because `split` drops trailing empty strings, so that output is rejected.
        String[] versions = stdout.toString().trim().split("<>");
        if (versions.length != 2) {
            throw new FlywayException("Unable to determine docker version from output: " + stdout.toString().trim());
        }

        return new DockerVersion(versions[0], versions[1]);
    }

    @Override
    public void composeUp(
            final String configurationFilePath,
            boolean reprovision,
            List<String> services,
            Long waitTimeout,
            ProgressLogger progress) {
        // One synchronized wrapper is shared by the stdout and stderr handlers that both log
        // progress.
        ProgressLoggerSynchronized pls = new ProgressLoggerSynchronized(progress);
        // Plain progress and no ANSI keep output line-based for the regex, and `--detach` lets the
        // command return. Reprovision forces containers to be recreated; otherwise existing ones
        // are kept.
        var args = Stream.of(
                "docker",
                "compose",
                "--progress",
                "plain",
                "--ansi",
                "never",
                "-f",
                configurationFilePath,
                "up",
                "--build",
                "--detach",
                reprovision ? "--force-recreate" : "--no-recreate"
        );
        // A timeout of 30 appends "--wait --wait-timeout 30"; null, zero or negative adds no wait
        // flags.
        if (waitTimeout != null && waitTimeout > 0) {
            args = Stream.concat(args, Stream.of(
                    "--wait",
                    "--wait-timeout",
                    String.valueOf(waitTimeout)
            ));
        }
        // Service names go last as positional arguments; with none, compose acts on every service
        // in the file.
        if (services != null) {
            args = Stream.concat(args, services.stream());
        }
        StringBuilder errorStream = new StringBuilder();
        Consumer<String> handleStdOut = out -> {
            Matcher matcher = PROGRESS_PATTERN.matcher(out);
            if (matcher.matches()) {
                pls.log(matcher.group(1).trim());
            }
            LOG.debug("out: " + out);
        };
        Consumer<String> handleStdErr = err -> {
            // Each stderr line is shown as progress and also kept so that a failure message can
            // include it.
            pls.log(err.trim());
            errorStream.append(err).append(System.lineSeparator());
            LOG.debug("err: " + err);
        };
        // The argument stream is consumed once here, after all optional parts have been
        // concatenated.
        int exitCode = processRunner.run(args.toArray(String[]::new), handleStdOut, handleStdErr);
        if (exitCode != 0) {
            throw new FlywayException("Error running docker compose up (code " + exitCode + "): " + errorStream.toString().trim());
        }
    }
}
