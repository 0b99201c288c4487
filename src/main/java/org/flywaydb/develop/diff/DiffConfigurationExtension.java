/*
 * Holds the diff.* settings and turns them into what the comparison needs: comparison metadata,
 * and build database arguments for a migrations source or target. The static parameter list
 * describes each setting. The community-edition flag is marked JsonIgnore, so JSON binding skips
 * it.
 */
package org.flywaydb.develop.diff;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collection;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.flywaydb.comparison.core.models.ComparisonMetadata;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.MigrationVersion;
import org.flywaydb.core.extensibility.ConfigurationExtension;
import org.flywaydb.core.extensibility.ConfigurationParameter;
import org.flywaydb.develop.builddatabase.BuildDatabaseArgs;
import org.flywaydb.develop.comparison.ComparisonSourceArgs;

@Setter
@Getter
public final class DiffConfigurationExtension implements ConfigurationExtension, ComparisonSourceArgs {
    /**
     * Null makes ConfigParameterPathResolver fall back to flyway.artifact.diff in the temp
     * directory.
     */
    private String artifactFilename;
    /**
     * Source and target take the forms listed in getConfigurationParameters, such as an
     * environment name, empty, schemaModel, migrations or snapshot:<path>.
     */
    private String source;
    private String target;
    /**
     * The build fields are read by getBuildEnvironmentArgs and by the telemetry model.
     */
    private String buildEnvironment;
    private String buildVersion;
    private Collection<String> buildCherryPick;
    private boolean rebuild;
    private Collection<String> snapshotSchemas;
    private boolean includeDefinitions;
    private boolean includeFlywayObjects;

    /**
     * When true, DiffCommandExtension skips every license check.
     */
    @JsonIgnore
    @Setter
    private boolean isCommunityEditionAllowed;

    @JsonIgnore
    public ComparisonMetadata getComparisonMetadata() {
        // Carries the raw source and target strings, not their resolved types.
        return new ComparisonMetadata(source, target, includeFlywayObjects);
    }

    @JsonIgnore
    @Override
    public BuildDatabaseArgs getBuildEnvironmentArgs() {
        // Fails with a configuration error only when build arguments are requested. A missing
        // build environment therefore causes no error unless something asks for them.
        if (buildEnvironment == null)
            throw new FlywayException("The -diff.buildEnvironment parameter must be set when using 'migrations' as a source or target", CoreErrorCode.CONFIGURATION);

        // With no buildVersion, the build migrates to LATEST; buildVersion "2" gives version 2. A
        // null cherry-pick list is passed through as null.
        var version = (buildVersion != null) ? MigrationVersion.fromVersion(buildVersion) : MigrationVersion.LATEST;
        return new BuildDatabaseArgs(buildEnvironment, version, buildCherryPick, rebuild);
    }

    @Override
    public String getNamespace() {
        return "diff";
    }

    @Override
    public String getConfigurationParameterFromEnvironmentVariable(String environmentVariable) {
        // No environment variable maps to a diff setting.
        return null;
    }

    /**
     * Only diff.source and diff.target pass true as the third argument; every other parameter
     * passes false.
     */
    static List<ConfigurationParameter> getConfigurationParameters() {
        return List.of(
                new ConfigurationParameter("diff.source", """
                        The source to use for the diff operation. Valid values:
                         - <<env>> - uses the environment named <<env>>
                         - empty - models an empty database
                         - schemaModel - the schema model folder referenced by schemaModelLocation
                         - migrations - uses a buildEnvironment to represent the state of database after specified migrations have been applied
                         - snapshot:<<path>> - uses a snapshot file at the specified path
                        In the case where an environment shares a name with one of the other values, it can be prefixed with env:""", true),
                new ConfigurationParameter("diff.target", "The target to use for the diff operation. See: diff.source", true),
                new ConfigurationParameter("diff.buildEnvironment", "If source/target is migrations, this specifies the environment to use as the build environment", false),
                new ConfigurationParameter("diff.buildVersion", "If source/target is migrations, this specifies migration version to migrate the build environment to", false),
                new ConfigurationParameter("diff.buildCherryPick", "If source/target is migrations, this specifies list of migrations to migrate the build environment with", false),
                new ConfigurationParameter("diff.rebuild", "If source/target is migrations, forces a reprovision (rebuild) of the build environment", false),
                new ConfigurationParameter("diff.snapshotSchemas", "The schemas used for a snapshot comparison source/target", false),
                new ConfigurationParameter("diff.includeDefinitions", "Include object definitions in the diff output (json only)", false),
                new ConfigurationParameter("diff.includeFlywayObjects", "Should the diff include flyway objects (e.g. schema history table)", false),
                new ConfigurationParameter("diff.artifactFilename", """
                        The output location of the diff artifact.
                        Default: %temp%/flyway.artifact.diff""", false)
        );
    }
}
