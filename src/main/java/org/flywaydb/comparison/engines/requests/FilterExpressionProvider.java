package org.flywaydb.comparison.engines.requests;

import java.util.Collection;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.flywaydb.comparison.core.FilteredFlywayObject;
import org.flywaydb.comparison.engines.models.FilterExpression;
import org.flywaydb.core.api.configuration.Configuration;

/**
 * Builds the excludes sent to the engine: Flyway's own objects, with their types mapped to the
 * engine's type names (looked up ignoring case; an unknown type is sent as it is).
 */
@RequiredArgsConstructor
class FilterExpressionProvider {
    private final Map<String, String> flywayToEngineTypeMap;

    Collection<FilterExpression> getFilterExpressions(Configuration config) {
        return FilteredFlywayObject.filteredObjects(config).stream()
            .map(o -> new FilterExpression(toEngineType(o.type()), o.schema(), o.name()))
            .toList();
    }

    private String toEngineType(String type) {
        return flywayToEngineTypeMap.entrySet().stream()
            .filter(e -> e.getKey().equalsIgnoreCase(type))
            .map(Map.Entry::getValue)
            .findFirst()
            .orElse(type);
    }
}
