package org.flywaydb.comparison.core.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.eclipse.jetty.util.StringUtil;

public record DifferenceObject(

    //schema where the object exists
    String schema,

    //object name
    String name,

    //definition of object, e.g. create table a (id int)
    //this may be the full definition or a partial based on the object type (e.g. column definition)
    String definition) {

    /**
     * Keeps this derived value out of the serialized JSON.
     */
    @JsonIgnore
    public String fullName() {
        // Null or empty schema gives the bare name; schema "dbo", name "a" gives "dbo.a".
        return StringUtil.isEmpty(schema()) ? name() : schema() + "." + name();
    }

    /**
     * A null argument matches any value. A given schemaName never matches a null schema.
     */
    public boolean matches(String schemaName, String objectName) {
        if (schemaName != null && !schemaName.equalsIgnoreCase(schema())) {
            return false;
        }
        return objectName == null || objectName.equalsIgnoreCase(name());
    }
}
