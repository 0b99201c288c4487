/*
 * Configuration extension holding desktop settings (development and shadow environment names, a
 * schema model and repeatable types) under its own namespace.
 */
package org.flywaydb.develop;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.flywaydb.core.extensibility.ConfigurationExtension;

public class DesktopConfigurationExtension implements ConfigurationExtension {
    @Getter
    @Setter
    private String developmentEnvironment;
    @Getter
    @Setter
    private String shadowEnvironment;
    @Getter
    @Setter
    private String schemaModel;
    @Getter
    @Setter
    private List<String> repeatableTypes = List.of();

    @Override
    public String getNamespace() {
        return "\\flywayDesktop";
    }

    @Override
    public String getConfigurationParameterFromEnvironmentVariable(String environmentVariableName) {
        // Returns null for every variable name, so none of these settings are supplied through
        // this method.
        return null;
    }
}
