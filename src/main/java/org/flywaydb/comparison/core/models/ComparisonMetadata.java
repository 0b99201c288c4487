/*
 * Holds the source and target of a comparison; the two-argument constructor sets
 * includeInternalObjects to false.
 */
package org.flywaydb.comparison.core.models;

import lombok.With;

@With
public record ComparisonMetadata(
    String source,
    String target,
    boolean includeInternalObjects
) {
    public ComparisonMetadata(String source, String target) {
        this(source, target, false);
    }
}
