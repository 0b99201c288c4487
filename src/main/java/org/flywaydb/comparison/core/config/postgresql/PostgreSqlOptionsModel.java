/*
 * Wraps the PostgreSQL options; each no-args instance starts with its own new PostgreSqlOptions.
 */
package org.flywaydb.comparison.core.config.postgresql;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * PostgreSQL settings under redgateCompare.postgresql.
 */
@Data
@NoArgsConstructor
public class PostgreSqlOptionsModel {
    /**
     * Non-null after no-args construction.
     */
    private PostgreSqlOptions options = new PostgreSqlOptions();
}
