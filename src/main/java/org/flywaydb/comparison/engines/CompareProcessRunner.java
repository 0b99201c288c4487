/*
 * Runs one comparison-engine command as an external process and turns its JSON output into a typed
 * result. runRequest serialises the request with the shared ObjectMapper and passes it to the
 * process with a command verb and telemetry environment variables. It collects standard output for
 * the final result and routes each error-stream message through handleProgress, which maps engine
 * log entries onto the logger and the progress reporter. Callers get either the parsed result or a
 * FlywayException.
 */
package org.flywaydb.comparison.engines;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.CustomLog;

import org.flywaydb.comparison.engines.models.EngineRequest;
import org.flywaydb.comparison.engines.models.LogMessage;
import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.FlywayTelemetryProperties;
import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.internal.util.ExternalProcessRunner;

/**
 * The ObjectMapper is used for three things: writing the request, reading the final result and
 * reading each progress message.
 */
@CustomLog
@AllArgsConstructor(access = AccessLevel.PACKAGE)
class CompareProcessRunner {

    private final ExternalProcessRunner processRunner;
    private final ObjectMapper objectMapper;

    /**
     * Default wiring; the package-level all-args constructor lets a different process runner or
     * mapper be supplied.
     */
    CompareProcessRunner() {
        this(new ExternalProcessRunner(), new ObjectMapper());
    }

    <T> T runRequest(Configuration config, Path commandLinePath, String verb, EngineRequest request, ProgressLogger progress, Class<T> resultType) {
        // Reserves 100 progress steps before the engine starts sending progress messages, which
        // handleProgress reports through the same ProgressLogger.
        progress.pushSteps(100);
        StringBuilder stdout = new StringBuilder();
        // The engine's log level follows this class's logger: "Verbose" when debug logging is on,
        // otherwise "Default". Output chunks are joined with the platform line separator so the
        // buffer can be parsed as one JSON document.
        processRunner.run(
            new String[]{
                commandLinePath.toString(),
                verb,
                "--log-level", LOG.isDebugEnabled() ? "Verbose" : "Default",
                "--i-agree-to-the-eula"
            },
            null,
            createTelemetryEnvironmentVariables(config),
            createRequest(request),
            out -> stdout.append(out).append(System.lineSeparator()),
            err -> handleProgress(err, progress)
        );
        // Only output is parsed here; stderr never contributes to the result.
        String output = stdout.toString();
        try {
            return objectMapper.readValue(output, resultType);
        } catch (Exception e) {
            // Includes the whole raw output in the message, so a malformed or empty reply is
            // visible in the error.
            throw new FlywayException("Error parsing comparison engine output: " + output, e, CoreErrorCode.FAULT);
        }
    }

    private static Map<String, String> createTelemetryEnvironmentVariables(Configuration config) {
        // Assumes the plugin register holds a FlywayTelemetryManager; the cast makes it a
        // FlywayTelemetryManager for reading the telemetry properties.
        FlywayTelemetryManager telemetryManager = (FlywayTelemetryManager) config.getPluginRegister().getPluginInstanceOf(FlywayTelemetryManager.class);
        FlywayTelemetryProperties telemetryProperties = telemetryManager.getProperties();

        Map<String, String> env = new HashMap<>();
        // Null telemetry values are omitted rather than sent as empty strings, so the variable is
        // simply absent for the child process.
        Optional.ofNullable(telemetryProperties.userId()).ifPresent(value -> env.put("RG_TELEMETRY_ANONYMOUS_USER_ID", value));
        Optional.ofNullable(telemetryProperties.sessionId()).ifPresent(value -> env.put("RG_TELEMETRY_SESSION_ID", value));
        Optional.ofNullable(telemetryProperties.operationId()).ifPresent(value -> env.put("RG_TELEMETRY_OPERATION_ID", value));

        return env;
    }

    private String createRequest(EngineRequest request) {
        try {
            return objectMapper.writeValueAsString(request);
        } catch (Exception e) {
            throw new FlywayException("Error creating comparison engine request", e, CoreErrorCode.FAULT);
        }
    }

    /**
     * Each message is expected to be a JSON LogMessage. Types are matched case-insensitively, so
     * "Progress" and "PROGRESS" both advance the progress reporter. Unknown types are ignored.
     */
    private void handleProgress(String messageJson, ProgressLogger progress) {
        try {
            LogMessage logMessage = objectMapper.readValue(messageJson, LogMessage.class);
            switch (logMessage.type().toLowerCase(Locale.ENGLISH)) {
                case "error":
                    LOG.error(logMessage.message());
                    break;
                case "info":
                    LOG.info(logMessage.message());
                    break;
                case "verbose":
                    LOG.debug(logMessage.message());
                    break;
                case "progress":
                    progress.log(logMessage.message(), logMessage.progress());
                    break;
            }
        } catch (Exception e) {
            LOG.error("Error handling progress message", e);
        }
    }
}
