/*
 * Decides whether a comparison difference is kept. Unless the comparison metadata asks for
 * internal objects, it hides the objects Flyway itself keeps in the default schema. The logging
 * variant reuses the same decision and reports each filtered object by name.
 */
package org.flywaydb.develop.diff;

import org.flywaydb.comparison.core.models.ComparisonMetadata;
import org.flywaydb.comparison.core.models.Difference;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.logging.Log;

public class DiffFiltering {
    public static boolean shouldIncludeDifference(Configuration configuration, ComparisonMetadata metadata, Difference difference) {
        if (metadata.includeInternalObjects()) {
            return true;
        }

        return !isFlywayObject(configuration, difference);
    }

    public static boolean shouldIncludeDifferenceWithLog(Configuration configuration,
            ComparisonMetadata metadata,
            Difference difference,
            Log log) {
        if (shouldIncludeDifference(configuration, metadata, difference)) {
            return true;
        }

        // Names the object from its to side, falling back to the from side when to() is null.
        log.info("Filtered difference: " + (difference.to() != null ? difference.to().fullName() : difference.from().fullName()));
        return false;
    }

    private static boolean isFlywayObject(Configuration configuration, Difference difference) {
        // The history table name comes from configuration. With a table called hist, the hidden
        // objects are redgate_schema_snapshot, hist, and the indexes hist_s_idx and
        // hist.hist_s_idx.
        return difference.matches("table", configuration.getDefaultSchema(), "redgate_schema_snapshot") ||
                difference.matches("table", configuration.getDefaultSchema(), configuration.getTable()) ||
                difference.matches("index", configuration.getDefaultSchema(), configuration.getTable() + "_s_idx") ||
                difference.matches("index", configuration.getDefaultSchema(), configuration.getTable() + "." + configuration.getTable() + "_s_idx");

    }

    private DiffFiltering() {
    }
}
