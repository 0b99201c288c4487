/*
 * Bundles SQL Server behavior and ignore settings; Lombok adds accessors, equality, both
 * constructors and a builder whose toBuilder starts from an existing instance's values.
 */
package org.flywaydb.comparison.core.config.sqlserver;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder(toBuilder = true)
public class SqlServerOptions {
    private SqlServerBehaviorModel behavior = new SqlServerBehaviorModel();
    private SqlServerIgnoresModel ignores = new SqlServerIgnoresModel();
}
