/* Stand-in for the host program's API: the cherryPick setting (root key, a list of migration patterns). */
package org.flywaydb.cherrypick;

import java.util.List;
import org.flywaydb.core.extensibility.ConfigurationExtension;

public class CherryPickConfigurationExtension implements ConfigurationExtension {
    private List<String> cherryPick;

    public List<String> getCherryPick() {
        return cherryPick;
    }

    public void setCherryPick(List<String> cherryPick) {
        this.cherryPick = cherryPick;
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
