/*
 * Builds database comparison sources, either from a named configured environment or, for
 * "migrations", from a build database prepared by the injected resolver. It claims every source
 * string, so it acts as the catch-all factory. Only the migrations path returns preparation info;
 * environment sources carry null.
 */
package org.flywaydb.develop.comparison;

import lombok.AllArgsConstructor;

import org.flywaydb.comparison.core.models.sources.DatabaseComparisonSource;
import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.internal.configuration.models.ResolvedEnvironment;
import org.flywaydb.core.internal.configuration.resolvers.ProvisionerMode;
import org.flywaydb.develop.builddatabase.BuildDatabaseResolver;
import org.flywaydb.develop.builddatabase.BuildDatabaseResolverImpl;
import org.flywaydb.develop.builddatabase.ResolvedBuildDatabase;

@AllArgsConstructor
public class DatabaseComparisonSourceFactory implements ComparisonSourceFactory {

    private static final String DB_SOURCE_TYPE = "database";

    private static final String MIGRATIONS_SOURCE_TYPE = "migrations";

    private final BuildDatabaseResolver buildDatabaseResolver;

    /**
     * By default it uses BuildDatabaseResolverImpl; the generated all-args constructor lets a
     * different resolver be supplied.
     */
    public DatabaseComparisonSourceFactory() {
        this(new BuildDatabaseResolverImpl());
    }

    @Override
    public String getSourceName(String source) {
        // Any casing of "migrations" is reported in lower case; every other string, including
        // null, is labelled "database".
        return MIGRATIONS_SOURCE_TYPE.equalsIgnoreCase(source) ? MIGRATIONS_SOURCE_TYPE : DB_SOURCE_TYPE;
    }

    @Override
    public boolean handlesSource(String source) {
        return true;
    }

    @Override
    public ResolvedComparisonSource createComparisonSource(
            String source, Configuration config, ComparisonSourceArgs sourceArgs, ProgressLogger progress) {
        if (source == null) {
            throw new FlywayException("Unspecified diff source/target type", CoreErrorCode.CONFIGURATION);
        }
        if (MIGRATIONS_SOURCE_TYPE.equalsIgnoreCase(source)) {
            // Requires non-null sourceArgs, because its build-database arguments are read here;
            // the resolver's preparation info is passed on along with the environment.
            ResolvedBuildDatabase buildDatabase = buildDatabaseResolver.resolve(config, sourceArgs.getBuildEnvironmentArgs(), source, progress);
            return new ResolvedComparisonSource(new DatabaseComparisonSource(buildDatabase.environment()), buildDatabase.preparationInfo());
        }
        // An optional "env:" prefix is stripped to get the environment name
        String envName = source.startsWith("env:") && source.length() > "env:".length()
                ? source.substring("env:".length())
                : source;
        // For example "env:dev" looks up "dev", while a bare "env:" is used unchanged; a null
        // result means no such environment and leads to the exception below.
        ResolvedEnvironment env = config.getResolvedEnvironment(envName, ProvisionerMode.Provision, progress);
        if (env != null) {
            return new ResolvedComparisonSource(new DatabaseComparisonSource(env), null);
        }
        throw new FlywayException(
                String.format("Invalid comparison source specified: %s", source), CoreErrorCode.CONFIGURATION);
    }
}
