/*
 * Stand-in for the host program's API: runs an external process, feeding stdin text and extra
 * environment variables, streaming each stdout/stderr line to a consumer, and returning the exit code.
 */
package org.flywaydb.core.internal.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Consumer;
import org.flywaydb.core.api.FlywayException;

public class ExternalProcessRunner {

    public int run(String[] command, Consumer<String> stdOut, Consumer<String> stdErr) {
        return run(command, null, null, null, stdOut, stdErr);
    }

    public int run(String[] command, Path workingDirectory, Consumer<String> stdOut, Consumer<String> stdErr) {
        return run(command, workingDirectory, null, null, stdOut, stdErr);
    }

    public int run(String[] command, Path workingDirectory, Map<String, String> environment, String stdIn,
                   Consumer<String> stdOut, Consumer<String> stdErr) {
        ProcessBuilder builder = new ProcessBuilder(command);
        if (workingDirectory != null) {
            builder.directory(workingDirectory.toFile());
        }
        if (environment != null) {
            builder.environment().putAll(environment);
        }
        try {
            Process process = builder.start();
            Thread out = pump(process.getInputStream(), stdOut);
            Thread err = pump(process.getErrorStream(), stdErr);
            try (OutputStream in = process.getOutputStream()) {
                if (stdIn != null) {
                    in.write(stdIn.getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException ignored) {
                // The process closed its stdin early; its exit code tells what happened.
            }
            int exitCode = process.waitFor();
            out.join();
            err.join();
            return exitCode;
        } catch (IOException e) {
            throw new FlywayException("Unable to run " + command[0] + ": " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new FlywayException("Interrupted while running " + command[0], e);
        }
    }

    private static Thread pump(InputStream stream, Consumer<String> consumer) {
        Thread thread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (consumer != null) {
                        consumer.accept(line);
                    }
                }
            } catch (IOException ignored) {
                // The stream ends with the process.
            }
        });
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
