/* Stand-in for the host program's API: the deploy.scriptFilename setting (null when unset). */
package org.flywaydb.core.internal.configuration.extensions;

import java.util.List;
import org.flywaydb.core.extensibility.ConfigurationExtension;
import org.flywaydb.core.extensibility.ConfigurationParameter;

public class DeployScriptFilenameConfigurationExtension implements ConfigurationExtension {
    private String scriptFilename;

    public String getScriptFilename() {
        return scriptFilename;
    }

    public void setScriptFilename(String scriptFilename) {
        this.scriptFilename = scriptFilename;
    }

    public static List<ConfigurationParameter> getConfigurationParameters() {
        return List.of(new ConfigurationParameter("deploy.scriptFilename", "The path of the script to deploy", false));
    }

    @Override
    public String getNamespace() {
        return "deploy";
    }

    @Override
    public String getConfigurationParameterFromEnvironmentVariable(String environmentVariable) {
        return null;
    }
}
