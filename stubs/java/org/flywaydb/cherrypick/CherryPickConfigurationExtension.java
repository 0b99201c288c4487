/*
 * Stand-in for the host program's API: the cherryPick setting (root key, a list of migration
 * patterns). Cherry-picking is a licensed feature, so the licence check answers for it.
 */
package org.flywaydb.cherrypick;

import java.util.List;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.extensibility.ConfigurationExtension;
import org.flywaydb.core.extensibility.LicenseGuard;
import org.flywaydb.core.extensibility.Tier;

public class CherryPickConfigurationExtension implements ConfigurationExtension {
    private List<String> cherryPick;

    public void setCherryPick(List<String> cherryPick) {
        this.cherryPick = cherryPick;
    }

    @Override
    public boolean isLicensed(Configuration configuration) {
        return LicenseGuard.isLicensed(configuration, Tier.PREMIUM);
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
