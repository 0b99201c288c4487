/*
 * Describes a database object by type, schema and name; filteredObjects lists four in the
 * configured default schema: a snapshot table, the configured table, and two spellings of its
 * index, e.g. table T gives T_s_idx and T.T_s_idx.
 */
package org.flywaydb.comparison.core;

import java.util.Collection;
import java.util.List;

import org.flywaydb.core.api.configuration.Configuration;

public record FilteredFlywayObject(
	String type,
	String schema,
    String name
) {
	public static Collection<FilteredFlywayObject> filteredObjects(Configuration configuration) {
		return List.of(
			new FilteredFlywayObject("table", configuration.getDefaultSchema(), "redgate_schema_snapshot"),
			new FilteredFlywayObject("table", configuration.getDefaultSchema(), configuration.getTable()),
			new FilteredFlywayObject("index", configuration.getDefaultSchema(), configuration.getTable() + "_s_idx"),
			new FilteredFlywayObject("index", configuration.getDefaultSchema(), configuration.getTable() + "." + configuration.getTable() + "_s_idx")
		);
	}
}
