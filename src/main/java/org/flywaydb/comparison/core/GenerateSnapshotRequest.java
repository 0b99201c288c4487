/*
 * Input to generateSnapshot: the source to capture and the snapshot path.
 */
package org.flywaydb.comparison.core;

import java.nio.file.Path;

import org.flywaydb.comparison.core.models.sources.ComparisonSource;

public record GenerateSnapshotRequest(ComparisonSource source, Path snapshotPath) {
}
