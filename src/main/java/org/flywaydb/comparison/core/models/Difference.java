package org.flywaydb.comparison.core.models;

public record Difference(

    //unique identifier
    String id,

    //operation to transform source to target
    DifferenceType differenceType,

    //e.g. table, function, view, sequence
    String objectType,

    //the source's object: present for ADD and EDIT
    DifferenceObject from,

    //the target's object: present for DELETE and EDIT
    DifferenceObject to) {

    /**
     * A null argument matches anything. Text compares ignore case, and a match on either side
     * counts.
     */
    public boolean matches(String objectType, String schemaName, String objectName) {
        // The parameter shadows the field, so the accessor is needed to read the record's own
        // type.
        if (objectType != null && !objectType.equalsIgnoreCase(objectType())) {
            return false;
        }
        return (from != null && from.matches(schemaName, objectName)) || (to != null && to.matches(schemaName,
                                                                                                   objectName));
    }
}
