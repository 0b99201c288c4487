/*
 * Top-level SQL Server settings: a filter file path plus general options and data options, the
 * nested objects being prefilled when built through the no-argument constructor.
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
public class SqlServerOptionsModel {
    /**
     * Has no initializer, so it stays null until set.
     */
    private String filterFile;
    private SqlServerOptions options = new SqlServerOptions();
    private SqlServerDataModel data = new SqlServerDataModel();
}
