/*
 * Holds the schema model settings, its location and its schema list, which are filled through
 * setters. ComparisonSourceFactoryImpl reads them when it builds empty and schema model sources.
 * The namespace is empty and no environment variable is mapped.
 */
package org.flywaydb.develop.config;

import java.util.List;

import org.flywaydb.core.extensibility.ConfigurationExtension;

public class DevelopConfigurationExtension implements ConfigurationExtension {

    /**
     * Stored as given; it is resolved against the working directory only when a schema model
     * source is built.
     */
    private String schemaModelLocation;
    /**
     * Passed unchanged, possibly null, to both the empty and the schema model comparison sources.
     */
    private List<String> schemaModelSchemas;

    @Override
    public String getNamespace() {
        return "";
    }

    @Override
    public String getConfigurationParameterFromEnvironmentVariable(String environmentVariable) {
        return null;
    }

    public String getSchemaModelLocation() {
        return schemaModelLocation;
    }

    public List<String> getSchemaModelSchemas() {
        return schemaModelSchemas;
    }

    public void setSchemaModelLocation(String schemaModelLocation) {
        this.schemaModelLocation = schemaModelLocation;
    }

    public void setSchemaModelSchemas(List<String> schemaModelSchemas) {
        this.schemaModelSchemas = schemaModelSchemas;
    }
}
