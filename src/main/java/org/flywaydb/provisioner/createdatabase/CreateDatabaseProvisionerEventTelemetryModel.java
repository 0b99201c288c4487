/*
 * Collects the flags describing one create-database provisioning run and hands them, with a fixed
 * event name and the given telemetry manager, to the base telemetry model.
 */
package org.flywaydb.provisioner.createdatabase;

import lombok.Getter;
import lombok.Setter;

import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.extensibility.EventTelemetryModel;

/**
 * Every flag starts false; the provisioner sets only those that apply to the run.
 */
public class CreateDatabaseProvisionerEventTelemetryModel extends EventTelemetryModel {
    @Getter
    @Setter
    private boolean reprovision;

    @Getter
    @Setter
    private boolean createSkipped;

    @Getter
    @Setter
    private boolean createSuccessful;

    @Getter
    @Setter
    private boolean cleanSuccessful;

    @Getter
    @Setter
    private boolean success;

    public CreateDatabaseProvisionerEventTelemetryModel(final FlywayTelemetryManager flywayTelemetryManager) {
        super("provisioner-create-database", flywayTelemetryManager);
    }
}
