/*
 * Groups the PostgreSQL ignore and behavior settings; each field starts as a new default instance,
 * so a fresh object returns non-null parts unless a setter passes null.
 */
package org.flywaydb.comparison.core.config.postgresql;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class PostgreSqlOptions {
    private PostgreSqlIgnoresModel ignores = new PostgreSqlIgnoresModel();
    private PostgreSqlBehaviorModel behavior = new PostgreSqlBehaviorModel();
}
