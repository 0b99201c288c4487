/*
 * Mutable Lombok bean with one string setting, which defaults to "identical-only".
 */
package org.flywaydb.comparison.core.config.postgresql;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class PostgreSqlBehaviorModel {
    private String detectRenames = "identical-only";
}
