/*
 * Holds the docker provisioner's settings: compose file path, optional service names and a
 * wait-timeout string. Both overrides return null.
 */
package org.flywaydb.provisioner.docker;

import java.util.List;

import org.flywaydb.core.extensibility.ConfigurationExtension;

public record DockerEnvironmentProvisionerConfigurationExtension(
        String composeFile,
        List<String> services,
        String waitTimeout
) implements ConfigurationExtension {
    @Override
    public String getNamespace() {
        return null;
    }

    @Override
    public String getConfigurationParameterFromEnvironmentVariable(String environmentVariable) {
        return null;
    }
}
