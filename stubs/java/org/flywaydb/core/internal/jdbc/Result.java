/*
 * Stand-in for the host program's API: what one statement gave: an update count (-1 for a result
 * set), or the column names and rows (values as strings; null for an update count), and the statement.
 */
package org.flywaydb.core.internal.jdbc;

import java.util.List;

public record Result(long updateCount, List<String> columns, List<List<String>> data, String sql) {
}
