/*
 * Configuration extension holding the schema model location and its schemas, registered with an
 * empty namespace.
 */
package org.flywaydb.develop;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.flywaydb.core.extensibility.ConfigurationExtension;

public class DevelopConfigurationExtension implements ConfigurationExtension {

    @Getter
    @Setter
    private String schemaModelLocation;

    @Getter
    @Setter
    private List<String> schemaModelSchemas;

    @Override
    public String getNamespace() {
        return "";
    }

    @Override
    public String getConfigurationParameterFromEnvironmentVariable(String configurationParameter) {
        // Returns null for every parameter, so neither setting is read through this method.
        return null;
    }
}
