/*
 * Builds a schema-model comparison source for "schemaModel" in any case, working out where the
 * model lives on disk and which schemas it covers. Three settings are tried in order, stopping at
 * the first that gives a source: the develop extension's schema model location, then the legacy
 * desktop extension settings, then the default "schema-model" folder. Each location is resolved
 * against the configured working directory and made absolute. The source string and sourceArgs are
 * not used.
 */
package org.flywaydb.develop.comparison;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import lombok.CustomLog;

import org.flywaydb.comparison.core.models.sources.SchemaModelComparisonSource;
import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.internal.configuration.ConfigUtils;
import org.flywaydb.core.internal.configuration.models.EnvironmentModel;
import org.flywaydb.develop.DesktopConfigurationExtension;
import org.flywaydb.develop.DevelopConfigurationExtension;

@CustomLog
public class SchemaModelComparisonSourceFactory implements ComparisonSourceFactory {

    public static final String SOURCE_TYPE = "schemaModel";

    private static final String DEFAULT_SCHEMA_MODEL_LOCATION = "schema-model";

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

        // Configured location first, then legacy Flyway Desktop settings, then the default location
        SchemaModelComparisonSource comparisonSource = getSource(config)
                .or(() -> getLegacySource(config))
                .orElseGet(() -> getSource(config, DEFAULT_SCHEMA_MODEL_LOCATION));

        return new ResolvedComparisonSource(comparisonSource, null);
    }

    private static Optional<SchemaModelComparisonSource> getSource(Configuration config) {
        DevelopConfigurationExtension devConfig =
                config.getPluginRegister().getPlugin(DevelopConfigurationExtension.class);
        // Empty when no location is configured, which lets the caller fall through to the legacy
        // settings.
        return Optional.ofNullable(devConfig.getSchemaModelLocation()).map(location -> getSource(config, location));
    }

    private static SchemaModelComparisonSource getSource(Configuration config, String schemaModelLocation) {
        DevelopConfigurationExtension devConfig =
                config.getPluginRegister().getPlugin(DevelopConfigurationExtension.class);
        String location = ConfigUtils.getFilenameWithWorkingDirectory(schemaModelLocation, config);
        // Unset schemas become an empty list; the default-location fallback also takes its schemas
        // from this step.
        List<String> schemas = Optional.ofNullable(devConfig.getSchemaModelSchemas())
                .orElseGet(List::of);

        return new SchemaModelComparisonSource(Path.of(location).toAbsolutePath(), schemas);
    }

    private static Optional<SchemaModelComparisonSource> getLegacySource(Configuration config) {
        DesktopConfigurationExtension desktopConfig =
                config.getPluginRegister().getPlugin(DesktopConfigurationExtension.class);
        // With no legacy schema model setting, this path gives nothing and the default location is
        // used instead.
        if (desktopConfig.getSchemaModel() == null) {
            return Optional.empty();
        }
        String location = ConfigUtils.getFilenameWithWorkingDirectory(desktopConfig.getSchemaModel(), config);

        // Each configured environment name is looked up in the modern config's environments; an
        // unknown name gives an empty Optional, and so does an unset one.
        Optional<EnvironmentModel> devEnvironment = Optional.ofNullable(desktopConfig.getDevelopmentEnvironment())
                .map(x -> config.getModernConfig().getEnvironments().get(x));
        Optional<EnvironmentModel> shadowEnvironment = Optional.ofNullable(desktopConfig.getShadowEnvironment())
                .map(x -> config.getModernConfig().getEnvironments().get(x));

        if (devEnvironment.isEmpty() && shadowEnvironment.isEmpty()) {
            LOG.warn(
                    "Flyway Desktop development & shadow environments not found when reading legacy schema model settings. Assuming no schema model schemas.");
        }

        // The development environment wins whenever it is found, even if its schema list is null;
        // in that case the result is an empty list and the shadow environment is not consulted.
        List<String> schemas = devEnvironment
                .or(() -> shadowEnvironment)
                .map(EnvironmentModel::getSchemas)
                .orElseGet(List::of);

        return Optional.of(new SchemaModelComparisonSource(Path.of(location).toAbsolutePath(), schemas));
    }
}
