package org.flywaydb.comparison.engines.models.snapshot;

import org.flywaydb.comparison.engines.models.comparison.ComparisonSettings;
import org.flywaydb.comparison.engines.models.sources.ComparisonSourceModel;

/**
 * The request model to take a snapshot with
 */
public record SnapshotRequest(String outputPath, ComparisonSourceModel source, ComparisonSettings comparisonSettings) {

}
