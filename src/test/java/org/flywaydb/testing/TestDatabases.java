/*
 * Gives tests fixed JDBC URLs for local PostgreSQL and MariaDB servers, plus helpers that open a
 * fresh connection on each call to run statements or read one column of strings. Each helper
 * connects with a user chosen by the URL prefix and an empty password, and closes the connection
 * before it returns. configure turns key=value strings into a configuration through
 * ConfigurationLoader, and run passes that configuration and a verb to the command-extension
 * dispatch, so a test can drive a verb without the command line.
 */
package org.flywaydb.testing;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.flywaydb.core.api.configuration.ClassicConfiguration;
import org.flywaydb.core.api.output.OperationResult;
import org.flywaydb.core.internal.configuration.ConfigurationLoader;
import org.flywaydb.core.internal.util.CommandExtensionUtils;

/** The local test databases, and the start's own configuration and dispatch for a verb. */
public final class TestDatabases {
    public static final String POSTGRES = "jdbc:postgresql://127.0.0.1:5432/test";
    public static final String MARIADB = "jdbc:mariadb://127.0.0.1:3306/test";

    private TestDatabases() {
    }

    public static String user(String url) {
        // Any URL that does not start with the PostgreSQL prefix gets root, including MariaDB's.
        return url.startsWith("jdbc:postgresql:") ? "postgres" : "root";
    }

    public static Connection connect(String url) throws SQLException {
        return DriverManager.getConnection(url, user(url), "");
    }

    public static void execute(String url, String... sql) throws SQLException {
        try (Connection c = connect(url); Statement s = c.createStatement()) {
            for (String statement : sql) {
                s.execute(statement);
            }
        }
    }

    public static List<String> queryStrings(String url, String sql) throws SQLException {
        List<String> values = new ArrayList<>();
        try (Connection c = connect(url); var rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                // Only the first column of each row is read, and rows are added in result-set
                // order.
                values.add(rs.getString(1));
            }
        }
        return values;
    }

    /** The configuration the start builds from these "key=value" arguments. */
    public static ClassicConfiguration configure(String... arguments) {
        Map<String, String> settings = new LinkedHashMap<>();
        for (String argument : arguments) {
            int equals = argument.indexOf('=');
            // The split is at the first '=', so "a=b=c" gives key a and value b=c; a repeated key
            // keeps its last value.
            settings.put(argument.substring(0, equals), argument.substring(equals + 1));
        }
        return ConfigurationLoader.load(settings);
    }

    /** Runs a verb on a configuration as the start does. */
    public static OperationResult run(ClassicConfiguration configuration, String verb, String... flags) {
        return CommandExtensionUtils.runCommandExtension(configuration, verb, List.of(flags));
    }
}
