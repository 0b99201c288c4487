/*
 * The three kinds of difference, which Jackson writes as their text values, e.g. OnlyInSource.
 */
package org.flywaydb.comparison.engines.models.comparison;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public enum ComparisonDifferenceType {
    ONLY_IN_SOURCE("OnlyInSource"),
    ONLY_IN_TARGET("OnlyInTarget"),
    DIFFERENT("Different");

    @JsonValue
    private final String value;
}
