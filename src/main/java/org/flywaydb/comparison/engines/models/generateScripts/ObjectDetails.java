/*
 * Holds one changed object's id, qualified name, difference type and SQL.
 */
package org.flywaydb.comparison.engines.models.generateScripts;

import org.flywaydb.comparison.engines.models.comparison.ComparisonDifferenceType;

public record ObjectDetails(String id, String fullyQualifiedName, ComparisonDifferenceType differenceType, String sql) {

}
