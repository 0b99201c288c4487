/*
 * A warning reported by the engine, with the objects it affects. Helpers map its type text and its
 * severity onto the core CompareWarning model.
 */
package org.flywaydb.comparison.engines.models.apply;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import org.flywaydb.comparison.core.models.CompareWarning;

public record ComparisonWarning(String type,
                                ComparisonWarningSeverity severity,
                                String detail,
                                List<WarningObject> affectedObjects) {
    public record WarningObject(String id, String objectType) {}

    /**
     * JsonIgnore stops Jackson treating this getter as a warningType property.
     */
    @JsonIgnore
    public CompareWarning.WarningType getWarningType(){
        // Only the exact strings NoTransaction and TransactionIncompatible get their own types;
        // any other text, including other casing, becomes a plain warning.
        return switch (type()){
            case "NoTransaction" -> CompareWarning.WarningType.NO_TRANSACTION;
            case "TransactionIncompatible" -> CompareWarning.WarningType.TRANSACTION_INCOMPATIBLE;
            default -> CompareWarning.WarningType.WARNING;
        };
    }

    @JsonIgnore
    public boolean containsChangeId(String id){
        // Without affected objects no id can match.
        if(affectedObjects != null){
            return affectedObjects.stream().anyMatch(o -> o.id().equals(id));
        }
        return false;
    }

    @JsonIgnore
    public CompareWarning asWarningMessage(){
        // Severity passes through its text value, e.g. LOW hands Low to the core lookup.
        return new CompareWarning(getWarningType(), CompareWarning.WarningSeverity.fromValue(severity.getValue()), detail());
    }
}
