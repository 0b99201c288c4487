/*
 * Engine-side model of a scripts-folder source given by a path string; orSchemas keeps the path
 * and substitutes the fallback schemas only when its own are null or empty.
 */
package org.flywaydb.comparison.engines.models.sources;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;

public record ScriptsFolderSource(String path, Collection<String> schemas) implements ComparisonSourceModel {
    @Override
    @JsonProperty
    public String getType() {
        return "ScriptsFolder";
    }

    @Override
    public ComparisonSourceModel orSchemas(Collection<String> fallbackSchemas) {
        return this.schemas != null && !this.schemas.isEmpty() ? this : new ScriptsFolderSource(path, fallbackSchemas);
    }
}
