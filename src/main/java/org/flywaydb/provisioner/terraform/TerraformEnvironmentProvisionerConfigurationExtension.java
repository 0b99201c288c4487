/*
 * Holds the terraform provisioner's settings: the configuration directory, the targets replaced on
 * reprovision, and the variables passed as -var arguments. Both interface methods return null.
 */
package org.flywaydb.provisioner.terraform;

import java.util.List;

import org.flywaydb.core.extensibility.ConfigurationExtension;

public record TerraformEnvironmentProvisionerConfigurationExtension(String configurationDirectory,
                                                                    List<String> targets,
                                                                    List<String> variables)
        implements ConfigurationExtension {

    @Override
    public String getNamespace() {
        return null;
    }

    @Override
    public String getConfigurationParameterFromEnvironmentVariable(String environmentVariable) {
        return null;
    }
}
