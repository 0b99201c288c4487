/* Stand-in for the host program's API: small parameterised JDBC helpers on one connection. */
package org.flywaydb.core.internal.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class JdbcTemplate {
    private final Connection connection;

    public JdbcTemplate(Connection connection) {
        this.connection = connection;
    }

    /** Runs a statement with the given values bound to its '?' parameters. */
    public void execute(String sql, Object... params) throws SQLException {
        try (PreparedStatement statement = prepare(sql, params)) {
            statement.execute();
        }
    }

    /** The first column of the first row, or null. */
    public String queryForString(String sql, String... params) throws SQLException {
        List<String> values = queryForStringList(sql, params);
        return values.isEmpty() ? null : values.get(0);
    }

    /** The first column of every row. */
    public List<String> queryForStringList(String sql, String... params) throws SQLException {
        return query(sql, rs -> rs.getString(1), (Object[]) params);
    }

    /** The first column of the first row as a number (0 when there is no row). */
    public long queryForLong(String sql, String... params) throws SQLException {
        List<Long> values = query(sql, rs -> rs.getLong(1), (Object[]) params);
        return values.isEmpty() ? 0 : values.get(0);
    }

    public <T> List<T> query(String sql, RowMapper<T> rowMapper, Object... params) throws SQLException {
        try (PreparedStatement statement = prepare(sql, params); ResultSet resultSet = statement.executeQuery()) {
            List<T> rows = new ArrayList<>();
            while (resultSet.next()) {
                rows.add(rowMapper.mapRow(resultSet));
            }
            return rows;
        }
    }

    private PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        try {
            for (int i = 0; params != null && i < params.length; i++) {
                if (params[i] == null) {
                    statement.setNull(i + 1, Types.NULL);
                } else {
                    statement.setObject(i + 1, params[i]);
                }
            }
        } catch (SQLException e) {
            statement.close();
            throw e;
        }
        return statement;
    }
}
