/*
 * Names the kinds of migration script that generate can write. Each constant has a lower-case type
 * string, which is also its JSON value, and placeholder content: a one-line SQL comment ending in
 * the platform's line separator. forValue is the JSON creator and accepts the type string in any
 * case.
 */
package org.flywaydb.develop.generate.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;

@Getter
@AllArgsConstructor
public enum MigrationScriptType {
    VERSIONED("versioned", "-- Add your migration SQL here" + System.lineSeparator()),
    BASELINE("baseline", "-- Add your baseline SQL here" + System.lineSeparator()),
    UNDO("undo", "-- Add your undo migration SQL here" + System.lineSeparator()),
    REPEATABLE("repeatable", "-- Add your repeatable migration SQL here" + System.lineSeparator());

    @JsonValue
    private final String type;
    private final String initialContent;

    @JsonCreator
    public static MigrationScriptType forValue(final Object value) {
        // The list of accepted values is built before matching, from the lower-case type strings
        // rather than the constant names.
        final String[] types = Arrays.stream(values()).map(MigrationScriptType::getType).toArray(String[]::new);
        return Arrays
            .stream(values())
            .filter(element -> value instanceof String && element.type.equalsIgnoreCase((String)value))
            .findFirst()
            .orElseThrow(
                () ->
                    new FlywayException("Invalid value provided '"
                            + value
                            + "', the values accepted are "
                            + String.join("|", types) + ".", CoreErrorCode.CONFIGURATION));
    }
}
