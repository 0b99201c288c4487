/*
 * Holds the outcome flags for one backup provisioning run under the event name
 * "provisioner-backup". BackupProvisioner sets the flags during a run, and each starts false until
 * set.
 */
package org.flywaydb.provisioner.backup;

import lombok.Getter;
import lombok.Setter;

import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.extensibility.EventTelemetryModel;

@Getter
@Setter
public class BackupProvisionerEventTelemetryModel extends EventTelemetryModel {

    private boolean provisionSkipped;
    private boolean reprovision;
    private boolean baselineRequired;
    private boolean createRequested;
    private boolean success;

    public BackupProvisionerEventTelemetryModel(FlywayTelemetryManager flywayTelemetryManager) {
        super("provisioner-backup", flywayTelemetryManager);
    }
}
