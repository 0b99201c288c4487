/*
 * Mutable holder for the settings in the "diff" namespace, filled through setters.
 * DiffCommandExtension reads the source, target and artifact filename. ComparisonSourceFactoryImpl
 * reads the build environment, and getBuildEnvironmentArgs derives an immutable
 * DiffConfigurationBuildArgs from the build fields.
 */
package org.flywaydb.develop.config;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import org.flywaydb.core.api.MigrationVersion;
import org.flywaydb.core.extensibility.ConfigurationExtension;

public final class DiffConfigurationExtension implements ConfigurationExtension {

    private String artifactFilename;
    /**
     * The source and target are either a keyword ("empty", "schemaModel", "migrations") or an
     * environment name, and are interpreted by ComparisonSourceFactoryImpl.
     */
    private String source;
    private String target;
    private String buildEnvironment;
    /**
     * Kept as text and parsed only when the build arguments are requested.
     */
    private String buildVersion;
    private List<String> buildCherryPick;
    /**
     * Defaults to false when never set.
     */
    private boolean rebuild;

    /**
     * JsonIgnore keeps Jackson from treating this derived getter as a configuration property.
     */
    @JsonIgnore
    public DiffConfigurationBuildArgs getBuildEnvironmentArgs() {
        // A null version means LATEST; otherwise the text is parsed again on each call, so "2.1"
        // gives version 2.1.
        MigrationVersion version = buildVersion != null
            ? MigrationVersion.fromVersion(buildVersion)
            : MigrationVersion.LATEST;

        // The cherry-pick list is passed by reference, not copied, so later changes to it show in
        // the returned record.
        return new DiffConfigurationBuildArgs(buildEnvironment, version, buildCherryPick, rebuild);
    }

    @Override
    public String getNamespace() {
        return "diff";
    }

    @Override
    public String getConfigurationParameterFromEnvironmentVariable(String environmentVariable) {
        return null;
    }

    public String getArtifactFilename() {
        return artifactFilename;
    }

    public String getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }

    public String getBuildEnvironment() {
        return buildEnvironment;
    }

    public String getBuildVersion() {
        return buildVersion;
    }

    public List<String> getBuildCherryPick() {
        return buildCherryPick;
    }

    public boolean isRebuild() {
        return rebuild;
    }

    public void setArtifactFilename(String artifactFilename) {
        this.artifactFilename = artifactFilename;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setBuildEnvironment(String buildEnvironment) {
        this.buildEnvironment = buildEnvironment;
    }

    public void setBuildVersion(String buildVersion) {
        this.buildVersion = buildVersion;
    }

    public void setBuildCherryPick(List<String> buildCherryPick) {
        this.buildCherryPick = buildCherryPick;
    }

    public void setRebuild(boolean rebuild) {
        this.rebuild = rebuild;
    }
}
