/*
 * Read-only view over a static data table model. It exposes the schema, table, excluded columns
 * and where clause through getters that delegate to the wrapped model.
 */
package org.flywaydb.comparison.engines.models.comparison;

import java.util.Collection;

import org.flywaydb.comparison.core.config.StaticDataTableModel;

public class ConfiguredStaticDataTable {
    /**
     * Each getter reads this model at call time, so later changes to the model show through.
     */
    private final StaticDataTableModel model;

    public ConfiguredStaticDataTable(StaticDataTableModel model) {
        this.model = model;
    }

    public String getSchema() {
        return model.getSchema();
    }

    public String getTable() {
        return model.getTable();
    }

    public Collection<String> getExcludedColumns() {
        return model.getExcludedColumns();
    }

    public String getWhereClause() {
        return model.getWhereClause();
    }
}
