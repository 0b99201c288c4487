/*
 * Telemetry event for diffText recording how many change ids were requested and whether text
 * output was rendered; the command fills both fields during its span.
 */
package org.flywaydb.develop.difftext;

import lombok.Getter;

import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.extensibility.EventTelemetryModel;

public class DiffTextTelemetryModel extends EventTelemetryModel {

    @Getter
    private int changesCount;

    @Getter
    private boolean renderedHumanReadable;

    public void setChangesCount(int changesCount) {
        this.changesCount = changesCount;
    }

    public void setRenderedHumanReadable(boolean renderedHumanReadable) {
        this.renderedHumanReadable = renderedHumanReadable;
    }

    DiffTextTelemetryModel(FlywayTelemetryManager flywayTelemetryManager) {
        super("diffText", flywayTelemetryManager);
    }
}
