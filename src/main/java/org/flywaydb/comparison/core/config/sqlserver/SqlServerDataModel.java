/*
 * Wraps the SQL Server data options in one field that can be set or built.
 */
package org.flywaydb.comparison.core.config.sqlserver;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Model class for SQL Server data configuration.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder(toBuilder = true)
public class SqlServerDataModel {
    /**
     * The default applies only under the no-args constructor; the builder and the all-args
     * constructor leave this null unless it is given.
     */
    private SqlServerDataOptionsModel options = new SqlServerDataOptionsModel();
}
