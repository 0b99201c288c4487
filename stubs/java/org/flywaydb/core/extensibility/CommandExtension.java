/*
 * Stand-in for the host program's API: a plug-in that handles a command verb. Either handle form
 * may be overridden: each default delegates to the other.
 */
package org.flywaydb.core.extensibility;

import java.util.List;
import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.output.OperationResult;
import org.flywaydb.core.internal.util.Pair;
import org.flywaydb.core.internal.util.TelemetryUtils;

public interface CommandExtension extends Plugin {
    boolean handlesCommand(String command);

    boolean handlesParameter(String parameter);

    default OperationResult handle(String command, Configuration config, List<String> flags) throws FlywayException {
        return handle(command, config, flags, TelemetryUtils.getTelemetryManager(config));
    }

    default OperationResult handle(String command, Configuration config, List<String> flags,
                                   FlywayTelemetryManager telemetryManager) throws FlywayException {
        return handle(command, config, flags);
    }

    default String getDescription() {
        return null;
    }

    default String getExample() {
        return null;
    }

    default List<Pair<String, String>> getUsage() {
        return List.of();
    }

    default List<ConfigurationParameter> getConfigurationParameters() {
        return List.of();
    }

    default boolean isEnabled() {
        return true;
    }

    default boolean inPreview() {
        return false;
    }
}
