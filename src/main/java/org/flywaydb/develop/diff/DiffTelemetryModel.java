/*
 * Collects diff usage data for a telemetry event. The configured options are set once from the
 * configuration. The build database details are set from each side's preparation info, and a
 * failure flag is set when a migrations side cannot be created. Source and target are stored as
 * source types rather than raw strings.
 */
package org.flywaydb.develop.diff;

import lombok.Getter;

import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.extensibility.EventTelemetryModel;
import org.flywaydb.develop.comparison.ComparisonSourceUtils;
import org.flywaydb.develop.resolution.BuildDatabasePreparationInfo;
import org.flywaydb.develop.resolution.ComparisonSourcePreparationInfo;

public class DiffTelemetryModel extends EventTelemetryModel {

    /**
     * Holds the source and target types returned by getSourceType, not the raw config values.
     */
    @Getter
    private String source;
    @Getter
    private String target;
    @Getter
    private int snapshotSchemaCount;
    @Getter
    private boolean buildVersionGiven;
    @Getter
    private boolean buildCherryPicked;
    @Getter
    private boolean rebuildRequested;
    @Getter
    private boolean includeDefinitions;
    @Getter
    private boolean includeFlywayObjects;

    /**
     * The build fields keep their defaults unless a side was prepared as a build database.
     */
    @Getter
    private String buildProvisioner;
    @Getter
    private boolean buildEnvironmentRebuilt;
    @Getter
    private boolean buildMigrationsExecuted;
    @Getter
    private boolean buildEnvironmentFailed;
    @Getter
    private int buildPendingMigrations;
    @Getter
    private int buildAppliedMigrations;
    @Getter
    private int buildFailedMigrations;
    @Getter
    private int buildTotalMigrations;

    public DiffTelemetryModel(FlywayTelemetryManager flywayTelemetryManager) {
        super("diff", flywayTelemetryManager);
    }

    public void setFromConfig(DiffConfigurationExtension config) {
        source = ComparisonSourceUtils.getSourceType(config.getSource());
        target = ComparisonSourceUtils.getSourceType(config.getTarget());

        // A null schema list counts as zero.
        snapshotSchemaCount =(config.getSnapshotSchemas() != null) ? config.getSnapshotSchemas().size() : 0;

        // A null or empty cherry-pick list both count as not cherry-picked.
        buildCherryPicked = config.getBuildCherryPick() != null && !config.getBuildCherryPick().isEmpty();
        buildVersionGiven = config.getBuildVersion() != null;
        rebuildRequested = config.isRebuild();

        includeDefinitions = config.isIncludeDefinitions();
        includeFlywayObjects = config.isIncludeFlywayObjects();
    }

    void setPreparationInfo(ComparisonSourcePreparationInfo preparationInfo) {
        // Other preparation info types are ignored. If both sides are builds, the later call
        // overwrites the earlier one.
        if (preparationInfo instanceof BuildDatabasePreparationInfo buildInfo) {
            buildProvisioner = buildInfo.provisioner();
            buildEnvironmentRebuilt = buildInfo.reprovisioned();
            // Records only whether any migration ran, not how many.
            buildMigrationsExecuted = (buildInfo.migrationsExecuted() > 0);

            buildPendingMigrations = buildInfo.migrationState().pending();
            buildAppliedMigrations = buildInfo.migrationState().applied();
            buildFailedMigrations = buildInfo.migrationState().failed();
            buildTotalMigrations = buildInfo.migrationState().total();
        }
    }

    void setComparisonSourceCreationFailed(String comparisonSource) {
        // Only a source whose type is "migrations" sets the flag; failures of other kinds leave it
        // unchanged.
        if ("migrations".equals(ComparisonSourceUtils.getSourceType(comparisonSource))) {
            buildEnvironmentFailed = true;
        }
    }

}
