/* Stand-in for the host program's API: runs the command extension that handles a verb. */
package org.flywaydb.core.internal.util;

import java.util.List;
import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.output.OperationResult;
import org.flywaydb.core.extensibility.CommandExtension;

public final class CommandExtensionUtils {
    private CommandExtensionUtils() {
    }

    public static OperationResult runCommandExtension(Configuration configuration, String command, List<String> flags) {
        return runCommandExtension(configuration, command, flags, TelemetryUtils.getTelemetryManager(configuration));
    }

    /** Calls the first enabled command extension that handles the verb; throws when there is none. */
    public static OperationResult runCommandExtension(Configuration configuration, String command, List<String> flags,
                                                      FlywayTelemetryManager telemetryManager) {
        CommandExtension extension = configuration.getPluginRegister().getPlugins(CommandExtension.class).stream()
                .filter(CommandExtension::isEnabled)
                .filter(e -> e.handlesCommand(command))
                .findFirst()
                .orElseThrow(() -> new FlywayException("No command extension found to handle command: " + command,
                                                       CoreErrorCode.CONFIGURATION));
        return extension.handle(command, configuration, flags, telemetryManager);
    }
}
