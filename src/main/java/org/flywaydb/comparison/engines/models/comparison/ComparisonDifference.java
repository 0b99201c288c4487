/*
 * One difference found by the engine, with its id, the object as seen in source and in target, and
 * the difference kind and object type as text.
 */
package org.flywaydb.comparison.engines.models.comparison;

public record ComparisonDifference(String id,
                                   ComparisonDifferenceObject objectInSource,
                                   ComparisonDifferenceObject objectInTarget,
                                   String differenceType,
                                   String objectType) {
}
