/*
 * Decides how source schemas map onto target schemas for a compare request. A mapping set in the
 * compare configuration wins outright. Otherwise the two schema lists must have equal length and
 * no duplicates, and are paired position by position in iteration order. Each rule it rejects
 * raises a FlywayException with the configuration error code.
 */
package org.flywaydb.comparison.engines.requests;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Collectors;

import org.flywaydb.comparison.core.config.RedgateCompareConfigurationExtension;
import org.flywaydb.comparison.engines.models.sources.ComparisonSourceModel;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.logging.Log;
import org.flywaydb.core.api.logging.LogFactory;

/**
 * Figures out the schema mapping to provide for comparison
 */
class SchemaMappingProvider {
    private static final Log LOG = LogFactory.getLog(SchemaMappingProvider.class);

    Map<String, String> getMapping(
        RedgateCompareConfigurationExtension compareConfig,
        ComparisonSourceModel from,
        ComparisonSourceModel to
    ) {
        // A configured mapping is returned as is, skipping the length and duplicate checks.
        if (compareConfig.getSchemaMapping() != null) {
            return compareConfig.getSchemaMapping();
        }
        // Example: source [HR, SALES] against target [HR_DEV] fails here, before any pairing.
        if (to.schemas().size() != from.schemas().size()) {
            throw new FlywayException("Schema sets in source and target for comparison have different lengths. Source schemas: "
                + String.join(", ", from.schemas()) + ". Target schemas: " + String.join(", ", to.schemas()) + ".",
                CoreErrorCode.CONFIGURATION);
        }
        // A duplicate shows up as a distinct count below the size: [HR, HR] has size 2 but one
        // distinct name. Without this check, the second HR would overwrite the first map key.
        if (from.schemas().size() != from.schemas().stream().distinct().count()) {
            throw new FlywayException("Duplicate schemas set in comparison source: " + String.join(", ", from.schemas()),
                CoreErrorCode.CONFIGURATION);
        }
        if (to.schemas().size() != to.schemas().stream().distinct().count()) {
            throw new FlywayException("Duplicate schemas set in comparison target: " + String.join(", ", to.schemas()),
                CoreErrorCode.CONFIGURATION);
        }
        final Map<String, String> result = new HashMap<>();
        final Iterator<String> iteratorFrom = from.schemas().iterator();
        final Iterator<String> iteratorTo = to.schemas().iterator();
        // The lengths are equal by now, so both iterators end together; [HR, SALES] with [HR_DEV,
        // SALES_DEV] gives HR->HR_DEV and SALES->SALES_DEV.
        while (iteratorFrom.hasNext() && iteratorTo.hasNext()) {
            result.put(iteratorFrom.next(), iteratorTo.next());
        }
        // Two empty schema lists give an empty map and no log line.
        if (!result.isEmpty()) {
            LOG.info("Source schemas are mapped to target schemas as follows: " +
                result.entrySet().stream().map(x -> x.getKey() + " -> " + x.getValue()).collect(Collectors.joining(", ")));
        }
        return result;
    }
}
