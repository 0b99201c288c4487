/*
 * Stand-in for the host program's command line: reads `<verb> -key=value ... flags`, builds the
 * configuration (settings.toml in the working directory plus the arguments), runs the first enabled
 * CommandExtension that handles the verb and prints its result (pretty JSON with -outputType=json;
 * nothing with the -q flag otherwise).
 */
package org.flywaydb.commandline;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.ClassicConfiguration;
import org.flywaydb.core.api.logging.LogFactory;
import org.flywaydb.core.api.output.OperationResult;
import org.flywaydb.core.internal.configuration.ConfigurationLoader;
import org.flywaydb.core.internal.util.CommandExtensionUtils;
import org.flywaydb.core.internal.util.TelemetryUtils;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) {
        try {
            Outcome outcome = execute(args);
            OperationResult result = outcome.result();
            // -q (quiet) leaves stdout to the command itself unless JSON is asked for.
            if (result != null && (outcome.json() || !List.of(args).contains("-q"))) {
                System.out.println(outcome.json()
                        ? new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
                                .registerModule(new SimpleModule().addSerializer(Path.class, ToStringSerializer.instance))
                                .writerWithDefaultPrettyPrinter().writeValueAsString(result)
                        : result.toString());
            }
        } catch (Exception e) {
            StringBuilder message = new StringBuilder(String.valueOf(e.getMessage()));
            for (Throwable cause = e.getCause(); cause != null && cause != cause.getCause(); cause = cause.getCause()) {
                if (cause.getMessage() != null && !message.toString().contains(cause.getMessage())) {
                    message.append(System.lineSeparator()).append("Caused by: ").append(cause.getMessage());
                }
            }
            System.err.println("ERROR: " + message);
            if (List.of(args).contains("-X")) {
                e.printStackTrace();
            }
            System.exit(1);
        }
        System.exit(0);
    }

    /** Runs one command and returns its result; throws FlywayException for a missing or unknown verb. */
    public static OperationResult run(String... args) {
        return execute(args).result();
    }

    private record Outcome(OperationResult result, boolean json) {
    }

    private static Outcome execute(String... args) {
        String verb = null;
        Map<String, String> settings = new LinkedHashMap<>();
        List<String> flags = new ArrayList<>();
        for (String arg : args) {
            int equals = arg.indexOf('=');
            if (arg.startsWith("-") && equals > 1) {
                settings.put(arg.substring(1, equals), arg.substring(equals + 1));
            } else if (arg.startsWith("-") && arg.indexOf('.') > 1) {
                // A namespaced switch given without a value, e.g. -add.nameOnly, is set to true.
                settings.put(arg.substring(1), "true");
            } else if (arg.startsWith("-")) {
                flags.add(arg);
            } else if (verb == null) {
                verb = arg;
            } else {
                throw new FlywayException("Unexpected argument: " + arg, CoreErrorCode.CONFIGURATION);
            }
        }
        LogFactory.setDebug(flags.contains("-X") || Boolean.getBoolean("stubs.debug"));
        if (verb == null) {
            throw new FlywayException("No command given. Usage: <command> [-key=value ...] [flags]", CoreErrorCode.CONFIGURATION);
        }
        ClassicConfiguration configuration = ConfigurationLoader.load(settings);
        boolean json = "json".equalsIgnoreCase(configuration.getModernConfig().getFlyway().getOutputType());
        // Keeps stdout for the JSON document.
        LogFactory.setInfoToStderr(json);
        return new Outcome(CommandExtensionUtils.runCommandExtension(configuration, verb, flags,
                                                                     TelemetryUtils.getTelemetryManager(configuration)), json);
    }
}
