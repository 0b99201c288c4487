/*
 * Pairs an inner result with a ComparisonError. The inner result holds the list of comparison
 * differences and the metadata stored with them as userData.
 */
package org.flywaydb.comparison.engines.models.readDiff;

import java.util.List;

import org.flywaydb.comparison.core.models.ComparisonMetadata;
import org.flywaydb.comparison.engines.models.comparison.ComparisonDifference;
import org.flywaydb.comparison.engines.models.comparison.ComparisonError;

public record ReadDiffResult(ReadDiffResult.InnerResult result, ComparisonError error) {

    public record InnerResult(List<ComparisonDifference> comparison, ComparisonMetadata userData) {
    }
}
