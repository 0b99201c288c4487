package org.flywaydb.comparison.core.models;

public enum ComparisonDirection {
    SOURCE_TO_TARGET,
    TARGET_TO_SOURCE;

    /**
     * swap value between SOURCE_TO_TARGET and TARGET_TO_SOURCE
     *
     * @return the inverted comparison direction
     */
    public ComparisonDirection invert() {
        return switch (this) {
            case SOURCE_TO_TARGET -> TARGET_TO_SOURCE;
            // Catches TARGET_TO_SOURCE. Any constant added later would also map to
            // SOURCE_TO_TARGET.
            default -> SOURCE_TO_TARGET;
        };
    }
}
