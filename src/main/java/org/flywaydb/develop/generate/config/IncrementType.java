/*
 * Maps an increment level to an index into a version's components. It also parses the level from
 * configuration text, ignoring case.
 */
package org.flywaydb.develop.generate.config;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Arrays;

import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;

public enum IncrementType {
    MAJOR,
    MINOR,
    PATCH;

    /**
     * With size 3, MAJOR gives 0, MINOR 1 and PATCH 2; with size 1 all three give 0. A size of
     * zero or less throws an IllegalArgumentException.
     */
    public int getIncrementIndex(final int size) {
        if (size <= 0) {
            throw new IllegalArgumentException("Size must be greater than 0");
        }

        return switch (this) {
            case MAJOR -> 0;
            case MINOR -> size > 1 ? 1 : 0;
            case PATCH -> size - 1;
        };
    }

    @JsonCreator
    public static IncrementType forValue(final Object value) {
        // Only String values can match, compared with the constant names ignoring case. Null or
        // any other value throws a configuration FlywayException listing MAJOR|MINOR|PATCH.
        return Arrays
            .stream(values())
            .filter(element -> value instanceof String && element.name().equalsIgnoreCase((String)value))
            .findFirst()
            .orElseThrow(
                () ->
                    new FlywayException("Invalid value provided '"
                                                + value
                                                + "', the values accepted are "
                                                + String.join("|", Arrays.stream(values()).map(IncrementType::name)
                                                        .toArray(String[]::new)) + ".", CoreErrorCode.CONFIGURATION));
    }
}
