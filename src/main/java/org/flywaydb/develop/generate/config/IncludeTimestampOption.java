/*
 * Decides whether a generated migration version gets the current time as a timestamp. It also
 * parses the option from configuration text, ignoring case.
 */
package org.flywaydb.develop.generate.config;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;

public enum IncludeTimestampOption {
    ALWAYS,
    NEVER,
    AUTO;

    public ZonedDateTime maybeCreateTimestamp(final String previousVersion) {
        return switch (this) {
            case ALWAYS -> ZonedDateTime.now();
            // A previous version of '1.2' yields null. A null previous version, or one holding
            // fourteen consecutive digits, yields the current time.
            case AUTO -> previousVersion == null || versionContainsTimestamp(previousVersion) ? ZonedDateTime.now() : null;
            case NEVER -> null;
        };
    }

    @JsonCreator
    public static IncludeTimestampOption forValue(final Object value) {
        // Only String values can match, and they are compared with the constant names ignoring
        // case, so 'auto' gives AUTO. Null or any other value throws a configuration
        // FlywayException listing ALWAYS|NEVER|AUTO.
        return Arrays
                .stream(values())
                .filter(element -> value instanceof String && element.name().equalsIgnoreCase((String)value))
                .findFirst()
                .orElseThrow(
                    () ->
                        new FlywayException("Invalid value provided '"
                                                    + value
                                                    + "', the values accepted are "
                                                    + String.join("|", Arrays.stream(values()).map(IncludeTimestampOption::name)
                                                            .toArray(String[]::new)) + ".", CoreErrorCode.CONFIGURATION));
    }

    private static boolean versionContainsTimestamp(final CharSequence version) {
        // find searches anywhere in the text, so a run of fifteen or more digits also matches.
        return Pattern.compile("\\d{14}").matcher(version).find();
    }
}
