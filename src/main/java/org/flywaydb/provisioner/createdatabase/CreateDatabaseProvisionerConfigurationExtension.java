/*
 * Holds the create-database provisioner's settings: allowClean, true by default, decides whether
 * reprovisioning may clean an existing database.
 */
package org.flywaydb.provisioner.createdatabase;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.flywaydb.core.extensibility.ConfigurationExtension;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CreateDatabaseProvisionerConfigurationExtension implements ConfigurationExtension {

    private boolean allowClean = true;

    @Override
    public String getNamespace() {
        return null;
    }

    @Override
    public String getConfigurationParameterFromEnvironmentVariable(String environmentVariable) {
        // Null is returned for every variable, so no environment variable is translated into a
        // setting here.
        return null;
    }
}
