/* Stand-in for the host program's API: maps one row of a query. */
package org.flywaydb.core.internal.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface RowMapper<T> {
    T mapRow(ResultSet resultSet) throws SQLException;
}
