/*
 * Turns a diff source or target string into a comparison source. The keywords "empty",
 * "schemaModel" and "migrations" are matched ignoring case. Any other non-null string is treated
 * as an environment name, with an optional "env:" prefix. Only the "migrations" case goes through
 * the injected build database resolver, and only that case returns preparation info; the others
 * pair their source with null. getSourceName maps the same strings to category labels, and
 * handlesSource accepts every string, so this factory also catches whatever no other one claims.
 */
package org.flywaydb.develop.comparison;

import java.nio.file.Path;
import java.util.stream.Stream;

import org.flywaydb.comparison.core.models.sources.DatabaseComparisonSource;
import org.flywaydb.comparison.core.models.sources.EmptyComparisonSource;
import org.flywaydb.comparison.core.models.sources.SchemaModelComparisonSource;
import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.internal.configuration.ConfigUtils;
import org.flywaydb.core.internal.configuration.models.ResolvedEnvironment;
import org.flywaydb.core.internal.configuration.resolvers.ProvisionerMode;
import org.flywaydb.develop.DevelopConfigurationExtension;
import org.flywaydb.develop.builddatabase.BuildDatabaseResolver;
import org.flywaydb.develop.builddatabase.ResolvedBuildDatabase;
import org.flywaydb.develop.diff.DiffConfigurationExtension;

public class ComparisonSourceFactoryImpl implements ComparisonSourceFactory {

    /**
     * Consulted only for the "migrations" keyword.
     */
    private final BuildDatabaseResolver buildDatabaseResolver;

    public ComparisonSourceFactoryImpl(BuildDatabaseResolver buildDatabaseResolver) {
        this.buildDatabaseResolver = buildDatabaseResolver;
    }

    @Override
    public String getSourceName(String source) {
        // Returns the canonical spelling of a keyword, so "SCHEMAMODEL" gives "schemaModel".
        // Anything else, including "env:dev" or null, gives "database", because
        // equalsIgnoreCase(null) is false.
        return Stream.of("empty", "schemaModel", "migrations").filter(x -> x.equalsIgnoreCase(source)).findFirst().orElse("database");
    }

    @Override
    public boolean handlesSource(String source) {
        // Claims every value, null included; unrecognised strings fall through to the environment
        // lookup or to the final exception.
        return true;
    }

    @Override
    public ResolvedComparisonSource createComparisonSource(
            String source, Configuration config, ComparisonSourceArgs sourceArgs, ProgressLogger progress) {
        // Both configuration plugins are fetched up front, even though each branch uses at most
        // one of them.
        DevelopConfigurationExtension developConfig = config
            .getPluginRegister().getPlugin(DevelopConfigurationExtension.class);
        DiffConfigurationExtension diffConfig = config
            .getPluginRegister().getPlugin(DiffConfigurationExtension.class);

        if ("empty".equalsIgnoreCase(source)) {
            // The empty source is scoped to the schema model schemas, so the comparison covers the
            // same schemas as the schema model.
            return new ResolvedComparisonSource(new EmptyComparisonSource(developConfig.getSchemaModelSchemas()), null);
        }

        if ("schemaModel".equalsIgnoreCase(source)) {
            Path rootedPath = getSchemaModelLocation(config, developConfig);
            return new ResolvedComparisonSource(new SchemaModelComparisonSource(rootedPath, developConfig.getSchemaModelSchemas()), null);
        }

        if ("migrations".equalsIgnoreCase(source)) {
            // Checked here, before calling the resolver, so a missing build environment fails as a
            // configuration error.
            if (diffConfig.getBuildEnvironment() == null) {
                throw new FlywayException("Unspecified diff buildEnvironment", CoreErrorCode.CONFIGURATION);
            }

            // The resolver receives the build arguments (environment, version, cherry-pick list,
            // rebuild flag) and returns both an environment and its preparation info.
            ResolvedBuildDatabase buildDatabase = buildDatabaseResolver.resolve(config, diffConfig.getBuildEnvironmentArgs(), source, progress);
            return new ResolvedComparisonSource(new DatabaseComparisonSource(buildDatabase.environment()), buildDatabase.preparationInfo());
        }

        // Only null reaches the exception below; every other non-keyword string is looked up as an
        // environment.
        if (source != null) {
            // Trim "env:" prefix if present
            String envName = source.startsWith("env:") && source.length() > 4
                ? source.substring(4)
                : source;

            ResolvedEnvironment env = config.getResolvedEnvironment(
                    envName,
                    ProvisionerMode.Provision,
                    progress);

            return new ResolvedComparisonSource(new DatabaseComparisonSource(env), null);
        }

        throw new FlywayException("Unspecified diff source/target type", CoreErrorCode.CONFIGURATION);
    }

    private static Path getSchemaModelLocation(Configuration config, DevelopConfigurationExtension developConfig) {
        // The schema model location is required; without it the schemaModel source fails as a
        // configuration error.
        if (developConfig.getSchemaModelLocation() == null) {
            throw new FlywayException("Unspecified schema model location", CoreErrorCode.CONFIGURATION);
        }
        // A relative location is joined to the working directory and then made absolute.
        return Path.of(ConfigUtils.getFilenameWithWorkingDirectory(developConfig.getSchemaModelLocation(), config)).toAbsolutePath();
    }
}
