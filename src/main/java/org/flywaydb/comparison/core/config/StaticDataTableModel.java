package org.flywaydb.comparison.core.config;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One entry of redgateCompare.staticDataTables. excludedColumns starts as an empty list, so it is
 * never null unless a setter passes null.
 */
@Data
@NoArgsConstructor
public class StaticDataTableModel {
    private String schema;
    private String table;
    private List<String> excludedColumns = List.of();
    private String whereClause;
}
