/*
 * Records, for the diffApply telemetry event, which kind of target was used, the comparison
 * direction and how many changes were selected. The command sets these during apply while the
 * model is open.
 */
package org.flywaydb.develop.diffapply;

import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.extensibility.EventTelemetryModel;

public class DiffApplyTelemetryModel extends EventTelemetryModel {
    private String target;
    private String direction;
    /**
     * Number of change ids left after filtering; it stays zero until set.
     */
    private int changesCount;

    public DiffApplyTelemetryModel(FlywayTelemetryManager flywayTelemetryManager) {
        super("diffApply", flywayTelemetryManager);
    }

    public String getTarget() {
        return this.target;
    }

    public String getDirection() {
        return this.direction;
    }

    public int getChangesCount() {
        return this.changesCount;
    }

    public void setTarget(final String target) {
        this.target = target;
    }

    public void setDirection(final String direction) {
        this.direction = direction;
    }

    public void setChangesCount(final int changesCount) {
        this.changesCount = changesCount;
    }
}
