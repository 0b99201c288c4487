/*
 * Names three ways a compared object differs between source and target.
 */
package org.flywaydb.comparison.engines.models.generateScripts;

import com.fasterxml.jackson.annotation.JsonValue;

public enum ComparisonDifferenceType {
    ONLY_IN_SOURCE("OnlyInSource"),

    ONLY_IN_TARGET("OnlyInTarget"),

    DIFFERENT("Different");

    /**
     * Jackson serializes each constant as this label, such as OnlyInSource.
     */
    @JsonValue
    private final String value;

    private ComparisonDifferenceType(final String value) {
        this.value = value;
    }
}
