/*
 * Telemetry event named "provisioner-docker" that records whether the run was a reprovision and
 * which docker client and server versions were found. The provisioner creates it per run, fills it
 * and closes it through try-with-resources.
 */
package org.flywaydb.provisioner.docker;

import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.extensibility.EventTelemetryModel;

public class DockerProvisionerEventTelemetryModel extends EventTelemetryModel {

    private boolean reprovision;

    private String clientVersion;

    private String serverVersion;

    public DockerProvisionerEventTelemetryModel(FlywayTelemetryManager flywayTelemetryManager) {
        super("provisioner-docker", flywayTelemetryManager);
    }

    public boolean isReprovision() {
        return reprovision;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public void setReprovision(boolean reprovision) {
        this.reprovision = reprovision;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }
}
