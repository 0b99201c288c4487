/*
 * Builds and runs a terraform apply command with JSON output and no interactive prompts, then
 * turns its output into progress messages or an error. Each standard output line is parsed as a
 * JSON log entry. Info messages go to the progress logger. Error messages, unparsable lines and
 * every standard error line are gathered into one buffer, which becomes the exception message when
 * the exit code is non-zero.
 */
package org.flywaydb.provisioner.terraform;

import static java.lang.System.lineSeparator;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.ProgressLoggerSynchronized;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.internal.util.ExternalProcessRunner;
import org.flywaydb.core.internal.util.JsonUtils;

public class TerraformProcessImpl implements TerraformProcess {
    private final ExternalProcessRunner processRunner;

    TerraformProcessImpl(ExternalProcessRunner processRunner) {
        this.processRunner = processRunner;
    }

    @Override
    public void apply(Path configDir, List<String> replace, List<String> variables, ProgressLogger progress) {
        ProgressLoggerSynchronized progressSync = new ProgressLoggerSynchronized(progress);
        var args = Stream.of(
                "terraform",
                "apply",
                "-input=false",
                "-auto-approve",
                "-json"
        );

        if (replace != null) {
            // For example, targets ["aws_instance.db"] add "-replace=aws_instance.db".
            args = Stream.concat(args, replace.stream().map(x -> "-replace=" + x));
        }

        if (variables != null) {
            // Each variable becomes two arguments, so ["region=eu"] adds "-var", "region=eu".
            args = Stream.concat(args, variables.stream().flatMap(x -> Stream.of("-var", x)));
        }

        var errorStream = new StringBuilder();

        // Each stdout line is a JSON log entry; errors are collected, info messages are forwarded
        Consumer<String> onStdOut = line -> {
            try {
                var obj = JsonUtils.getJsonMapper().readTree(line);
                // A missing field yields null, and entries at any other level, such as warn, are
                // dropped.
                var level = obj.has("@level") ? obj.get("@level").asText() : null;
                var message = obj.has("@message") ? obj.get("@message").asText() : null;
                if ("error".equalsIgnoreCase(level)) {
                    errorStream.append(message).append(lineSeparator());
                } else if ("info".equalsIgnoreCase(level)) {
                    progressSync.log(message);
                }
            } catch (Exception e) {
                // A line that is not valid JSON is kept, marked, in the error buffer rather than
                // lost.
                errorStream.append("(Unparsed): ").append(line).append(lineSeparator());
            }
        };

        Consumer<String> onStdErr = line -> errorStream.append(line).append(lineSeparator());

        var exitCode = processRunner.run(args.toArray(String[]::new), configDir, onStdOut, onStdErr);

        // The collected errors are reported only on failure and are discarded when the exit code
        // is 0; trim removes the trailing separator.
        if (exitCode != 0) {
            throw new FlywayException("Error running terraform apply (code " + exitCode + "): " + errorStream.toString().trim());
        }
    }
}
