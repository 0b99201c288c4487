/*
 * Telemetry event for the add command. setFromConfig fills it from the add-migration config before
 * the outcome is known, and the success flag is set separately afterwards through its setter.
 */
package org.flywaydb.develop.add;

import lombok.Getter;
import lombok.Setter;

import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.extensibility.EventTelemetryModel;

@Getter
public class AddMigrationTelemetryModel extends EventTelemetryModel {
    private String scriptType;
    private boolean autoVersion;
    private boolean autoDescription;
    private boolean autoLocation;
    private boolean nameOnly;
    private boolean force;
    private String timestamp;
    private String incrementType;
    @Setter
    private boolean success;

    public AddMigrationTelemetryModel(final FlywayTelemetryManager flywayTelemetryManager) {
        // Passes the event name "add" and the manager to the base model.
        super("add", flywayTelemetryManager);
    }

    public void setFromConfig(final AddMigrationConfigExtension config) {
        this.scriptType = config.getType().toString();
        // Each auto flag is true when the matching option was left null, recording only whether a
        // value was given, not the value itself.
        this.autoVersion = config.getVersion() == null;
        this.autoDescription = config.getDescription() == null;
        this.autoLocation = config.getLocation() == null;
        this.nameOnly = config.isNameOnly();
        this.force = config.isForce();
        this.timestamp = config.getTimestamp().toString();
        this.incrementType = config.getIncrement().toString();
    }
}
