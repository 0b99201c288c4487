/*
 * Builds an empty comparison source for the literal "empty" in any case, limited to the schema
 * model schemas from the develop configuration.
 */
package org.flywaydb.develop.comparison;

import org.flywaydb.comparison.core.models.sources.EmptyComparisonSource;
import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.develop.DevelopConfigurationExtension;

class EmptyComparisonSourceFactory implements ComparisonSourceFactory {

    private static final String SOURCE_TYPE = "empty";

    @Override
    public String getSourceName(String source) {
        return SOURCE_TYPE;
    }

    @Override
    public boolean handlesSource(String source) {
        return SOURCE_TYPE.equalsIgnoreCase(source);
    }

    @Override
    public ResolvedComparisonSource createComparisonSource(
            String source, Configuration config, ComparisonSourceArgs sourceArgs, ProgressLogger progress) {
        // The source string and sourceArgs are unused; the schema list is passed as read, without
        // the empty-list default that the schema-model factory applies.
        DevelopConfigurationExtension developConfig = config.getPluginRegister().getPlugin(DevelopConfigurationExtension.class);
        return new ResolvedComparisonSource(
                new EmptyComparisonSource(developConfig.getSchemaModelSchemas()), null);
    }
}
