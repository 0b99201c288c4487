/*
 * Telemetry model for a "prepare" event, recording a change count, a human-readable rendering flag
 * and a source type.
 */
package org.flywaydb.prepare.telemetry;

import lombok.Getter;
import lombok.Setter;

import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.extensibility.EventTelemetryModel;

/**
 * Lombok generates accessors for all three fields, which callers fill after construction.
 */
@Setter
@Getter
public class PrepareTelemetryModel extends EventTelemetryModel {
    private int changesCount;
    private boolean renderedHumanReadable;
    private String sourceType;

    public PrepareTelemetryModel(FlywayTelemetryManager flywayTelemetryManager) {
        super("prepare", flywayTelemetryManager);
    }
}
