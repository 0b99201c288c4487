/*
 * Maps one engine comparison difference onto the Flyway Difference model. The engine's
 * difference-type string becomes ADD, DELETE or EDIT. The object type is renamed through a lookup
 * table. The source and target objects are copied, and their definitions are kept only when
 * requested.
 */
package org.flywaydb.comparison.engines;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.flywaydb.comparison.core.models.Difference;
import org.flywaydb.comparison.core.models.DifferenceObject;
import org.flywaydb.comparison.core.models.DifferenceType;
import org.flywaydb.comparison.engines.models.comparison.ComparisonDifference;
import org.flywaydb.comparison.engines.models.comparison.ComparisonDifferenceObject;
import org.flywaydb.core.api.FlywayException;

@RequiredArgsConstructor
public class DifferenceConverter {

    /**
     * When false, every converted DifferenceObject has a null definition, even if the engine
     * supplied one.
     */
    private final boolean includeDefinitions;
    /**
     * Maps engine object-type names to Flyway names; a type with no entry is passed through
     * unchanged.
     */
    private final Map<String, String> objectTypeLookup;

    Difference convertDifference(ComparisonDifference comparisonDifference) {
        String objectType = comparisonDifference.objectType();
        return new Difference(
            comparisonDifference.id(),
            convertDifferenceType(comparisonDifference),
            objectTypeLookup.getOrDefault(objectType, objectType),
            convertObject(comparisonDifference.objectInSource()),
            convertObject(comparisonDifference.objectInTarget())
        );
    }

    private static DifferenceType convertDifferenceType(ComparisonDifference comparisonDifference) {
        // Matching is exact and case-sensitive; any other string, including a differently cased
        // one, throws.
        return switch (comparisonDifference.differenceType()) {
            case "OnlyInSource" -> DifferenceType.ADD;
            case "OnlyInTarget" -> DifferenceType.DELETE;
            case "Different" -> DifferenceType.EDIT;
            default ->
                throw new FlywayException("Unknown difference type: " + comparisonDifference.differenceType());
        };
    }

    private DifferenceObject convertObject(ComparisonDifferenceObject object) {
        // A null side, such as an object absent from one database, stays null instead of becoming
        // an empty object.
        return object != null ? new DifferenceObject(
            object.schema(),
            object.name(),
            includeDefinitions ? object.definition() : null
        ) : null;
    }
}
