/* Stand-in for the host program's API: the prepare.scriptFilename setting (default deployments/D__deployment.sql). */
package org.flywaydb.core.internal.configuration.extensions;

import org.flywaydb.core.extensibility.ConfigurationExtension;

public class PrepareScriptFilenameConfigurationExtension implements ConfigurationExtension {
    private String scriptFilename = "deployments/D__deployment.sql";

    public String getScriptFilename() {
        return scriptFilename;
    }

    public void setScriptFilename(String scriptFilename) {
        this.scriptFilename = scriptFilename;
    }

    @Override
    public String getNamespace() {
        return "prepare";
    }

    @Override
    public String getConfigurationParameterFromEnvironmentVariable(String environmentVariable) {
        return null;
    }
}
