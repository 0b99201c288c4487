/*
 * Holds the snapshot resolver's settings: the snapshot file, the version to baseline at, and
 * whether reprovisioning first cleans a database that already exists.
 */
package org.flywaydb.provisioner.snapshots;

import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.extensibility.ConfigurationExtension;

public record SnapshotEnvironmentProvisionerConfigurationExtension(String filename, String snapshotVersion,
                                                                   boolean cleanOnReprovision) implements
        ConfigurationExtension {
    @Override
    public String getNamespace() {
        return null;
    }

    @Override
    public String getConfigurationParameterFromEnvironmentVariable(String environmentVariable) {
        return null;
    }

    /**
     * Only filename and snapshotVersion are required, because cleanOnReprovision is a primitive
     * and cannot be null. Each message names the full key, so environment "dev" gives
     * environments.dev.resolvers.snapshot.filename.
     */
    void validate(String environment) {
        if (filename == null) {
            throw new FlywayException(String.format("environments.%s.resolvers.snapshot.filename is required", environment), CoreErrorCode.CONFIGURATION);
        }
        if (snapshotVersion == null) {
            throw new FlywayException(String.format("environments.%s.resolvers.snapshot.snapshotVersion is required", environment), CoreErrorCode.CONFIGURATION);
        }
    }
}
