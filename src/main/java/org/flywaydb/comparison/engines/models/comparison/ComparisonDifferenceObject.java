/*
 * An object's name, schema and definition on one side of a difference.
 */
package org.flywaydb.comparison.engines.models.comparison;

public record ComparisonDifferenceObject (String name, String schema, String definition) {
}
