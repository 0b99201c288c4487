/*
 * Pairs a warning category with its message text, where each category carries a readable label for
 * display in diff-apply outcomes.
 */
package org.flywaydb.comparison.core.models;

public record DiffApplyWarning(WarningType type, String message) {
    public enum WarningType {
        WARNING("Warning"),
        NO_TRANSACTION("No transaction"),
        TRANSACTION_INCOMPATIBLE("Transaction incompatible");

        /**
         * Readable label returned by getName; it differs from the enum constant's own name().
         */
        private final String name;

        public String getName() {
            return name;
        }

        WarningType(String name) {
            this.name = name;
        }
    }
}
