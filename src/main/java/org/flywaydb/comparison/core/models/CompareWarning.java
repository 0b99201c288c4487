package org.flywaydb.comparison.core.models;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Represents a warning from a previous action.
 *
 * @param type     The type of warning.
 * @param severity The severity of the warning: Low, Medium or High.
 * @param message  A description of what the warning relates to.
 */
public record CompareWarning(
    WarningType type,
    WarningSeverity severity,
    String message
) {
    @RequiredArgsConstructor
    public enum WarningType {
        WARNING("Warning"),
        NO_TRANSACTION("No transaction"),
        TRANSACTION_INCOMPATIBLE("Transaction incompatible");

        @Getter
        private final String name;
    }

    @RequiredArgsConstructor
    public enum WarningSeverity {
        LOW("Low"),
        MEDIUM("Medium"),
        HIGH("High");

        /**
         * Serialized to JSON as the display value ("Low"), not the constant name.
         */
        @JsonValue
        @Getter
        private final String value;

        /**
         * Matches the display value ignoring case, so "high" gives HIGH. Returns null when nothing
         * matches, including for null input, so callers must check.
         */
        public static WarningSeverity fromValue(String value) {
            return Arrays.stream(values()).filter(x -> x.value.equalsIgnoreCase(value)).findFirst().orElse(null);
        }
    }

}
