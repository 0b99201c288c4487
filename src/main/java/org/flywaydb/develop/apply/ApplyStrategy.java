/*
 * Defines how a resolved target receives the selected changes. The command asks each strategy
 * whether it accepts the source, then calls apply on the first that does. Implementations share
 * the helper that turns comparison warnings into apply messages for the returned summary.
 */
package org.flywaydb.develop.apply;

import java.nio.file.Path;
import java.util.Collection;

import org.flywaydb.comparison.core.models.ApplyMessage;
import org.flywaydb.comparison.core.models.ApplySummary;
import org.flywaydb.comparison.core.models.CompareWarning;
import org.flywaydb.comparison.core.models.ComparisonDirection;
import org.flywaydb.comparison.core.models.sources.ComparisonSource;
import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.configuration.Configuration;

interface ApplyStrategy {
    boolean accepts(ComparisonSource source);
    /**
     * Called only after accepts returned true, so implementations may cast the target to the type
     * they accepted.
     */
    ApplySummary apply(Configuration config,
                       Path artifact,
                       ComparisonSource target,
                       Collection<String> changes,
                       ComparisonDirection comparisonDirection,
                       ProgressLogger progress);

    /**
     * The performer reports CompareWarnings; the summary carries them as warning messages.
     */
    static ApplyMessage toApplyMessage(CompareWarning warning) {
        // A switch expression with no default must cover every warning type, so adding a type
        // breaks compilation here until it is mapped.
        var type = switch (warning.type()) {
            case WARNING -> ApplyMessage.MessageType.WARNING;
            case NO_TRANSACTION -> ApplyMessage.MessageType.WARNING_NO_TRANSACTION;
            case TRANSACTION_INCOMPATIBLE -> ApplyMessage.MessageType.WARNING_TRANSACTION_INCOMPATIBLE;
        };
        return new ApplyMessage(type, warning.message());
    }
}
