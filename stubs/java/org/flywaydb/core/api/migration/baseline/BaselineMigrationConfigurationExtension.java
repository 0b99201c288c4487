/* Stand-in for the host program's API: the baselineMigrationPrefix setting (root key, default "B"). */
package org.flywaydb.core.api.migration.baseline;

import org.flywaydb.core.extensibility.ConfigurationExtension;

public class BaselineMigrationConfigurationExtension implements ConfigurationExtension {
    private String baselineMigrationPrefix = "B";

    public String getBaselineMigrationPrefix() {
        return baselineMigrationPrefix;
    }

    public void setBaselineMigrationPrefix(String baselineMigrationPrefix) {
        this.baselineMigrationPrefix = baselineMigrationPrefix;
    }

    @Override
    public String getNamespace() {
        return "";
    }

    @Override
    public String getConfigurationParameterFromEnvironmentVariable(String environmentVariable) {
        return null;
    }
}
