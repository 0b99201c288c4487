package org.flywaydb.comparison.engines.models.sources;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;

/**
 * A generic source model for comparisons
 */
public interface ComparisonSourceModel {

    /**
     * Serialized so the engine can tell which kind of source it was given.
     */
    @JsonProperty
    String getType();

    /**
     * Returns a new comparison source coalescing the schemas to the fallback if the schema list is not set
     * @param schemas The list of schemas to fallback to
     */
    @JsonIgnore
    ComparisonSourceModel orSchemas(Collection<String> schemas);

    /**
     * May be null or empty until orSchemas supplies a fallback.
     */
    Collection<String> schemas();
}
