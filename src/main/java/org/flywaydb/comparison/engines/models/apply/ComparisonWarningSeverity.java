/*
 * Warning severity levels, each paired with the text form the engine uses.
 */
package org.flywaydb.comparison.engines.models.apply;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum ComparisonWarningSeverity {
    INFORMATION("Information"),
    LOW("Low"),
    MEDIUM("Medium"),
    HIGH("High");

    private final String value;

    /**
     * Jackson builds values through this lookup, which ignores case, so high gives HIGH; unknown
     * or null text yields null instead of an error.
     */
    @JsonCreator
    public static ComparisonWarningSeverity fromValue(String value) {
        return Arrays.stream(ComparisonWarningSeverity.values())
                .filter(x -> x.value.equalsIgnoreCase(value))
                .findFirst()
                .orElse(null);
    }

}
