/* Stand-in for the host program's API: the execute.scriptFilenames setting. */
package org.flywaydb.execute;

import org.flywaydb.core.extensibility.ConfigurationExtension;

public class ExecuteConfigurationExtension implements ConfigurationExtension {
    private String[] scriptFilenames;

    public String[] getScriptFilenames() {
        return scriptFilenames;
    }

    public void setScriptFilenames(String[] scriptFilenames) {
        this.scriptFilenames = scriptFilenames;
    }

    @Override
    public String getNamespace() {
        return "execute";
    }

    @Override
    public String getConfigurationParameterFromEnvironmentVariable(String environmentVariable) {
        return null;
    }
}
