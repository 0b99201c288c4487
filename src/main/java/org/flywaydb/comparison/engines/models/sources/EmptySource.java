/*
 * Engine-side model of an empty comparison side that carries only schema names; orSchemas
 * substitutes the fallback list when its own schemas are null or empty.
 */
package org.flywaydb.comparison.engines.models.sources;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;

public record EmptySource(Collection<String> schemas) implements ComparisonSourceModel {
    @Override
    @JsonProperty
    public String getType() {
        return "Empty";
    }

    @Override
    public ComparisonSourceModel orSchemas(Collection<String> fallbackSchemas) {
        return this.schemas != null && !this.schemas.isEmpty() ? this : new EmptySource(fallbackSchemas);
    }
}
