/*
 * Stand-in for the host program's API: the licence-key setting (root key licenseKey). The key is
 * only stored: LicenseGuard never reads it.
 */
package org.flywaydb.core.internal.proprietaryStubs;

import org.flywaydb.core.extensibility.ConfigurationExtension;

public class LicensingConfigurationExtensionStub implements ConfigurationExtension {
    private String licenseKey;

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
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
