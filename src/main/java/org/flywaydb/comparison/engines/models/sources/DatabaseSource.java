/*
 * Engine-side model of a live database source, carrying the JDBC URL, credentials, schemas and
 * JDBC properties. orSchemas returns this record when its schemas are set and non-empty, otherwise
 * a copy with the fallback schemas.
 */
package org.flywaydb.comparison.engines.models.sources;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.Map;

public record DatabaseSource(
    String jdbcUrl,
    String username,
    String password,
    Collection<String> schemas,
    Map<String, String> jdbcProperties
) implements ComparisonSourceModel {
    @Override
    @JsonProperty
    public String getType() {
        return "Database";
    }

    @Override
    public ComparisonSourceModel orSchemas(Collection<String> fallbackSchemas) {
        return this.schemas != null && !this.schemas.isEmpty() ? this : new DatabaseSource(jdbcUrl, username, password, fallbackSchemas, jdbcProperties);
    }
}
