/*
 * Lists the operations a difference can apply, each written to JSON as its capitalized label.
 */
package org.flywaydb.comparison.core.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public enum DifferenceType {

    ADD("Add"),
    EDIT("Edit"),
    DELETE("Delete");

    @JsonValue
    @Getter
    private final String type;

    @JsonIgnore
    public DifferenceType reverse() {
        // ADD and DELETE swap places, and EDIT maps to itself, since it has both sides.
        return switch (this) {
            case ADD -> DELETE;
            case DELETE -> ADD;
            default -> EDIT;
        };
    }
}
