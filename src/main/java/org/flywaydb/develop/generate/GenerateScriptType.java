/*
 * Lists the kinds of script that generate can produce; Jackson writes each constant as its
 * lowercase name.
 */
package org.flywaydb.develop.generate;

import com.fasterxml.jackson.annotation.JsonValue;

public enum GenerateScriptType {
    VERSIONED("versioned"),
    BASELINE("baseline");

    @JsonValue
    private final String type;

    GenerateScriptType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
