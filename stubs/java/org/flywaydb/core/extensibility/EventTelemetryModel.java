/* Stand-in for the host program's API: a telemetry event. Closing it sends nothing anywhere. */
package org.flywaydb.core.extensibility;

import org.flywaydb.core.FlywayTelemetryManager;

public class EventTelemetryModel implements AutoCloseable {
    private final String eventName;
    private final FlywayTelemetryManager telemetryManager;

    public EventTelemetryModel(String eventName, FlywayTelemetryManager telemetryManager) {
        this.eventName = eventName;
        this.telemetryManager = telemetryManager;
    }

    @Override
    public void close() {
        // No telemetry is recorded or sent.
    }
}
