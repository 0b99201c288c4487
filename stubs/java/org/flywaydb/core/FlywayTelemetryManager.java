/* Stand-in for the host program's API: the telemetry manager plug-in. It records and sends nothing. */
package org.flywaydb.core;

import org.flywaydb.core.extensibility.Plugin;

public class FlywayTelemetryManager implements Plugin {
    public FlywayTelemetryProperties getProperties() {
        return new FlywayTelemetryProperties(null, null, null);
    }
}
