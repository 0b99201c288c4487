/*
 * Plugin contract for a comparison back end: two predicates let ComparisonPerformerRegister pick a
 * performer, and each remaining method takes the configuration, a request record and a progress
 * logger. The register sorts the plugins, then takes the first whose handlesComparisonSource
 * accepts both source and target, or whose handlesArtifact accepts an existing artifact file.
 */
package org.flywaydb.comparison.core;

import java.nio.file.Path;
import java.util.Collection;

import org.flywaydb.comparison.core.models.DiffInfo;
import org.flywaydb.comparison.core.models.Difference;
import org.flywaydb.comparison.core.models.GeneratedDeploymentScript;
import org.flywaydb.comparison.core.models.GeneratedMigration;
import org.flywaydb.comparison.core.models.ModelSummary;
import org.flywaydb.comparison.core.models.sources.ComparisonSource;
import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.extensibility.Plugin;

public interface ComparisonPerformer extends Plugin {

    /**
     * Must return true for both source and target for the pair lookup to choose this performer.
     */
    boolean handlesComparisonSource(Configuration configuration, ComparisonSource comparisonSource);

    /**
     * Called only after the register has confirmed that the file exists.
     */
    boolean handlesArtifact(Path artifactPath);

    void generateSnapshot(Configuration configuration, GenerateSnapshotRequest request, ProgressLogger progress);

    Collection<Difference> diff(Configuration configuration, DiffRequest request, ProgressLogger progress);

    DiffInfo readDiff(Configuration configuration, ReadDiffRequest request, ProgressLogger progress);

    Collection<Difference> readDiffText(Configuration configuration, DiffTextRequest request, ProgressLogger progress);

    ModelSummary model(Configuration configuration, ApplyRequest request, ProgressLogger progress);

    GeneratedMigration generateVersionedMigration(Configuration configuration, GenerateRequest request, ProgressLogger progress);

    GeneratedDeploymentScript generateDeploymentScript(Configuration configuration, GenerateRequest request, ProgressLogger progress);

    Collection<GeneratedMigration> generateRepeatable(Configuration configuration, GenerateRepeatableRequest request, ProgressLogger progress);
}
