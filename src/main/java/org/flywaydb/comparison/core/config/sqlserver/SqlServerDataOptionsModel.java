/*
 * Groups the mapping, comparison and deployment settings for SQL Server data, each made up front
 * so a new instance returns non-null sections until a setter replaces them.
 */
package org.flywaydb.comparison.core.config.sqlserver;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class SqlServerDataOptionsModel {
    private SqlServerDataMappingModel mapping = new SqlServerDataMappingModel();
    private SqlServerDataComparisonModel comparison = new SqlServerDataComparisonModel();
    private SqlServerDataDeploymentModel deployment = new SqlServerDataDeploymentModel();
}
