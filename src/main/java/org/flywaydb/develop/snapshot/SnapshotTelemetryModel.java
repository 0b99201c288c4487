/*
 * Gathers the values reported for a telemetry event named "snapshot". setFromConfig records the
 * source type and the build options the configuration supplies, and setPreparationInfo adds what
 * happened while the build database was prepared.
 */
package org.flywaydb.develop.snapshot;

import lombok.Getter;

import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.extensibility.EventTelemetryModel;
import org.flywaydb.develop.comparison.ComparisonSourceUtils;
import org.flywaydb.develop.resolution.BuildDatabasePreparationInfo;
import org.flywaydb.develop.resolution.ComparisonSourcePreparationInfo;

@Getter
public class SnapshotTelemetryModel extends EventTelemetryModel {
    private String source;
    private boolean buildVersionGiven;
    private boolean buildCherryPicked;
    private boolean rebuild;
    private boolean buildEnvironmentRebuilt;
    private boolean buildMigrationsExecuted;

    public SnapshotTelemetryModel(FlywayTelemetryManager flywayTelemetryManager) {
        super("snapshot", flywayTelemetryManager);
    }

    public void setFromConfig(SnapshotConfigurationExtension config) {
        this.source = ComparisonSourceUtils.getSourceType(config.getSource());
        // A null build version or cherry-pick counts as not given, so these flags record only
        // whether a value is present.
        this.buildVersionGiven = config.getBuildVersion() != null;
        this.buildCherryPicked = config.getBuildCherryPick() != null;
        this.rebuild = config.isRebuild();
    }

    void setPreparationInfo(ComparisonSourcePreparationInfo preparationInfo) {
        // Preparation info of any other type leaves both build flags false.
        if (preparationInfo instanceof BuildDatabasePreparationInfo buildInfo) {
            this.buildEnvironmentRebuilt = buildInfo.reprovisioned();
            // A migration count of 0 gives false, and 3 gives true.
            this.buildMigrationsExecuted = buildInfo.migrationsExecuted() > 0;
        }
    }
}
