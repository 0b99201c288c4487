/*
 * The differences found by a comparison, together with any engine error.
 */
package org.flywaydb.comparison.engines.models.comparison;

import java.util.List;

public record ComparisonResult(List<ComparisonDifference> result, ComparisonError error) {
}
