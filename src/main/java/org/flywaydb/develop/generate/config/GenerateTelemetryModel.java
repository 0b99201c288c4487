/*
 * Collects a usage record for the generate command. setFromConfig copies the user options out of
 * the generate configuration, and the calculated counts and direction are exposed through setters
 * for the caller to fill. A filename flag is set only when its script type was requested and an
 * override was given. The auto flags and the recorded timestamp depend on whether any requested
 * script still needs a derived name.
 */
package org.flywaydb.develop.generate.config;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.extensibility.EventTelemetryModel;
import org.flywaydb.develop.comparison.ComparisonSourceUtils;

@Getter
public class GenerateTelemetryModel extends EventTelemetryModel {

    // User options
    private String target;
    private Set<String> scriptTypesRequested;
    private Set<String> repeatableObjectTypes;
    private boolean givenVersionedFilename;
    private boolean givenBaselineFilename;
    private boolean givenUndoFilename;
    private boolean autoVersion;
    private boolean autoDescription;
    private boolean autoLocation;
    private String timestamp;
    private boolean force;
    private boolean usePlaceholders;

    // Calculated info
    @Setter
    private int vScriptChanges;
    @Setter
    private int uScriptChanges;
    @Setter
    private int bScriptChanges;
    @Setter
    private int repeatableChanges;
    @Setter
    private String direction;

    public GenerateTelemetryModel(FlywayTelemetryManager flywayTelemetryManager) {
        super("generate", flywayTelemetryManager);
    }

    public void setFromConfig(GenerateConfigurationExtension config) {
        // getTypesSet can throw for baseline combined with undo or versioned, and since it runs
        // first, a rejected type mix stops here before any field is set.
        final Collection<MigrationScriptType> types = config.getTypesSet();
        target = ComparisonSourceUtils.getSourceType(config.getTarget());

        scriptTypesRequested = types.stream().map(MigrationScriptType::getType).collect(Collectors.toSet());

        // Copies the raw configured types, not the lower-cased set that GenerateChangeSet uses, so
        // this is empty unless they were set in the generate configuration.
        repeatableObjectTypes = new HashSet<>(config.getRepeatableObjectTypes());

        givenVersionedFilename = types.contains(MigrationScriptType.VERSIONED)
                && config.getVersionedFilename() != null;
        givenBaselineFilename = types.contains(MigrationScriptType.BASELINE)
                && config.getBaselineFilename() != null;
        givenUndoFilename = types.contains(MigrationScriptType.UNDO)
                && config.getUndoFilename() != null;

        // True when any requested type lacks a filename override. Example: types {versioned, undo}
        // with only versionedFilename set gives true, because undo still needs a derived name.
        final boolean autoName = (types.contains(MigrationScriptType.VERSIONED)
                && config.getVersionedFilename() == null)
                || (types.contains(MigrationScriptType.BASELINE)
                && config.getBaselineFilename() == null)
                || (types.contains(MigrationScriptType.UNDO)
                        && config.getUndoFilename() == null);

        // Version, description and location count as automatic only when some name is derived and
        // the option itself was left null.
        autoVersion = config.getVersion() == null && autoName;
        autoDescription = config.getDescription() == null && autoName;
        autoLocation = config.getLocation() == null && autoName;

        // When every requested script is named explicitly, the timestamp is recorded as NEVER,
        // whatever the configuration says.
        timestamp = (autoName ? config.getTimestamp() : IncludeTimestampOption.NEVER)
                .toString();

        force = config.isForce();

        usePlaceholders = config.isUsePlaceholders();
    }
}
