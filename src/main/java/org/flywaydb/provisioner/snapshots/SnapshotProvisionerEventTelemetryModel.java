/*
 * Telemetry event "provisioner-snapshot" with one flag for each decision the snapshot provisioner
 * makes. Lombok generates the accessors, and every flag starts false.
 */
package org.flywaydb.provisioner.snapshots;

import lombok.Getter;
import lombok.Setter;

import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.extensibility.EventTelemetryModel;

@Setter
@Getter
public class SnapshotProvisionerEventTelemetryModel extends EventTelemetryModel {
    private boolean provisionSkipped;
    private boolean reprovision;
    private boolean cleanRequested;
    private boolean resetHistoryRequired;
    private boolean createRequested;
    private boolean success;

    public SnapshotProvisionerEventTelemetryModel(FlywayTelemetryManager flywayTelemetryManager) {
        super("provisioner-snapshot", flywayTelemetryManager);
    }
}
