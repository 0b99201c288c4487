/* Stand-in for the host program's API: finds the registered telemetry manager. */
package org.flywaydb.core.internal.util;

import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.api.configuration.Configuration;

public final class TelemetryUtils {
    private TelemetryUtils() {
    }

    /** The registered telemetry manager, or null when none is registered. */
    public static FlywayTelemetryManager getTelemetryManager(Configuration configuration) {
        return configuration.getPluginRegister().getPlugin(FlywayTelemetryManager.class);
    }
}
