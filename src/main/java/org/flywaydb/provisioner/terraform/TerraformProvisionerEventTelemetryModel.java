/*
 * Telemetry event for the terraform provisioner, named provisioner-terraform, that records whether
 * the run was a reprovision and whether it succeeded; both flags start false.
 */
package org.flywaydb.provisioner.terraform;

import lombok.Getter;
import lombok.Setter;

import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.extensibility.EventTelemetryModel;

public class TerraformProvisionerEventTelemetryModel extends EventTelemetryModel {

    @Getter @Setter
    private boolean reprovision;

    @Getter @Setter
    private boolean success;

    public TerraformProvisionerEventTelemetryModel(FlywayTelemetryManager flywayTelemetryManager) {
        super("provisioner-terraform", flywayTelemetryManager);
    }
}
