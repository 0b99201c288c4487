/*
 * Input for applying selected changes from an artifact to a target, optionally as a dry run, with
 * apply settings.
 */
package org.flywaydb.comparison.engines.models.apply;

import java.util.Collection;

import org.flywaydb.comparison.core.ApplySettings;
import org.flywaydb.comparison.engines.models.sources.ComparisonSourceModel;

public record ApplyRequest(String artifact, Collection<String> changes, ComparisonSourceModel target, boolean dryRun, ApplySettings applySettings) {
}
