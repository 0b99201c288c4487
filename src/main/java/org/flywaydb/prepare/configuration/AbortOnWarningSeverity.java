/*
 * Maps the abortOnWarningSeverity setting to the set of warning severities that make prepare fail.
 * Each level includes every severity above it, and NONE aborts on nothing.
 */
package org.flywaydb.prepare.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

import org.flywaydb.comparison.core.models.CompareWarning;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.prepare.exceptions.FlywayPrepareCommandException;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Getter
public enum AbortOnWarningSeverity {
    NONE("None", Collections.emptySet()),
    HIGH("High", Set.of(CompareWarning.WarningSeverity.HIGH)),
    MEDIUM("Medium", Set.of(CompareWarning.WarningSeverity.HIGH, CompareWarning.WarningSeverity.MEDIUM)),
    LOW("Low", Set.of(CompareWarning.WarningSeverity.HIGH, CompareWarning.WarningSeverity.MEDIUM, CompareWarning.WarningSeverity.LOW));
    
    /**
     * Display value, both accepted from configuration and shown in the help text.
     */
    private final String value;
    private final Collection<CompareWarning.WarningSeverity> severitiesToAbortOn;

    /**
     * Jackson uses this to read the setting. Matching is case-insensitive against the display
     * value, so "medium" gives MEDIUM. An unknown value, including null, throws a configuration
     * error listing None, High, Medium, Low.
     */
    @JsonCreator
    public static AbortOnWarningSeverity fromValue(final String value) {
        return Arrays.stream(values())
            .filter(x -> x.value.equalsIgnoreCase(value))
            .findFirst()
            .orElseThrow(() -> new FlywayPrepareCommandException(
                "Invalid value specified for `abortOnWarningSeverity`: " + value + ". Valid values are: " +
                    Arrays.stream(values()).map(x -> x.value).collect(Collectors.joining(", ")),
                    CoreErrorCode.CONFIGURATION));
    }
}
