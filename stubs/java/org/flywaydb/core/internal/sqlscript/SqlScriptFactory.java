/*
 * Stand-in for the host program's API: reads a script, replaces its placeholders and splits it into
 * statements at the delimiter (";"), outside quotes and comments. PostgreSQL: $$ and $tag$ dollar
 * quoting, E'' strings, nested block comments, and statements that cannot run in a transaction
 * (CREATE DATABASE, VACUUM, ... CONCURRENTLY). MySQL/MariaDB: DELIMITER lines, backticks, '#'
 * comments and backslash escapes.
 */
package org.flywaydb.core.internal.sqlscript;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.internal.database.DatabaseType;
import org.flywaydb.core.internal.parser.ParsingContext;
import org.flywaydb.core.internal.resource.ResourceProvider;
import org.flywaydb.core.internal.resource.filesystem.FileSystemResource;

public class SqlScriptFactory {
    /**
     * Flyway's PostgreSQL parser also treats ALTER TYPE ... ADD VALUE as unable to run in a
     * transaction on servers before version 12. This pattern does not match it, so this stub
     * counts such a statement as transactional.
     */
    private static final Pattern PG_NON_TRANSACTIONAL = Pattern.compile(
            "^(CREATE|DROP)\\s+(DATABASE|TABLESPACE|SUBSCRIPTION)\\b|^(VACUUM|ALTER\\s+SYSTEM)\\b"
            + "|^(CREATE\\s+(UNIQUE\\s+)?INDEX|DROP\\s+INDEX|REINDEX)\\b.*\\bCONCURRENTLY\\b",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern DOLLAR_TAG = Pattern.compile("\\$([A-Za-z_][A-Za-z0-9_]*)?\\$");
    private static final Pattern DELIMITER_LINE = Pattern.compile("(?i)DELIMITER[ \\t]+(\\S+)[^\\n]*");

    private final Configuration configuration;
    private final ParsingContext parsingContext;
    private final boolean postgres;
    private final boolean mysql;

    public SqlScriptFactory(DatabaseType databaseType, Configuration configuration, ParsingContext parsingContext) {
        this.configuration = configuration;
        this.parsingContext = parsingContext;
        this.postgres = databaseType.getSupportedEngines().contains("postgresql");
        this.mysql = databaseType.getSupportedEngines().contains("mysql");
    }

    public SqlScript createSqlScript(FileSystemResource resource, boolean mixed, ResourceProvider resourceProvider) {
        String sql = parsingContext.replacePlaceholders(resource.read());
        List<SqlScript.Statement> statements = split(sql);
        boolean nonTransactional = statements.stream().anyMatch(s -> !s.transactional());
        if (nonTransactional && !mixed && statements.stream().anyMatch(SqlScript.Statement::transactional)) {
            throw new FlywayException("Detected both transactional and non-transactional statements within the same script "
                                      + resource.getFilename() + " (even though mixed is false)", CoreErrorCode.CONFIGURATION);
        }
        return new SqlScript(resource.getRelativePath(), statements,
                             configuration.isExecuteInTransaction() && !nonTransactional);
    }

    List<SqlScript.Statement> split(String sql) {
        List<SqlScript.Statement> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        String delimiter = ";";
        int contentStart = -1;
        int contentLine = 0;
        int line = 1;
        int i = 0;
        while (i <= sql.length()) {
            Matcher delimiterLine = null;
            // DELIMITER is a client command: only at the start of a line, between statements.
            if (mysql && contentStart < 0 && i < sql.length() && atLineStart(sql, i)) {
                delimiterLine = DELIMITER_LINE.matcher(sql).region(i, sql.length());
                if (!delimiterLine.lookingAt()) {
                    delimiterLine = null;
                }
            }
            if (i == sql.length() || delimiterLine != null || sql.startsWith(delimiter, i)) {
                if (contentStart >= 0) {
                    String text = current.substring(contentStart).strip();
                    boolean transactional = !(postgres && PG_NON_TRANSACTIONAL.matcher(text).find());
                    statements.add(new SqlScript.Statement(contentLine, text, transactional));
                }
                current.setLength(0);
                contentStart = -1;
                if (i == sql.length()) {
                    break;
                }
                if (delimiterLine != null) {
                    delimiter = delimiterLine.group(1);
                    i = delimiterLine.end();
                } else {
                    i += delimiter.length();
                }
                continue;
            }
            int end = tokenEnd(sql, i);
            String piece = sql.substring(i, end);
            if (contentStart < 0 && !piece.isBlank() && !isComment(sql, i)) {
                contentStart = current.length();
                contentLine = line;
            }
            current.append(piece);
            line += (int) piece.chars().filter(ch -> ch == '\n').count();
            i = end;
        }
        return statements;
    }

    /** The end of the quoted text or comment starting at i, else i + 1. */
    private int tokenEnd(String sql, int i) {
        char c = sql.charAt(i);
        char next = i + 1 < sql.length() ? sql.charAt(i + 1) : 0;
        if ((c == '-' && next == '-') || (mysql && c == '#')) {
            int end = sql.indexOf('\n', i);
            return end < 0 ? sql.length() : end;
        }
        if (c == '/' && next == '*') {
            int depth = 1;
            int j = i + 2;
            while (j < sql.length()) {
                if (postgres && sql.startsWith("/*", j)) {
                    depth++;
                    j += 2;
                } else if (sql.startsWith("*/", j)) {
                    if (--depth == 0) {
                        return j + 2;
                    }
                    j += 2;
                } else {
                    j++;
                }
            }
            return sql.length();
        }
        if (c == '\'') {
            boolean escapeString = postgres && i > 0 && (sql.charAt(i - 1) == 'E' || sql.charAt(i - 1) == 'e')
                                   && (i < 2 || !isIdentifierChar(sql.charAt(i - 2)));
            return quotedEnd(sql, i, c, mysql || escapeString);
        }
        if (c == '"' || (mysql && c == '`')) {
            return quotedEnd(sql, i, c, mysql && c == '"');
        }
        if (postgres && c == '$' && (i == 0 || !isIdentifierChar(sql.charAt(i - 1)))) {
            Matcher tag = DOLLAR_TAG.matcher(sql).region(i, sql.length());
            if (tag.lookingAt()) {
                int close = sql.indexOf(tag.group(), tag.end());
                return close < 0 ? sql.length() : close + tag.group().length();
            }
        }
        return i + 1;
    }

    private static int quotedEnd(String sql, int i, char quote, boolean backslashEscapes) {
        for (int j = i + 1; j < sql.length(); j++) {
            char c = sql.charAt(j);
            if (backslashEscapes && c == '\\') {
                j++;
            } else if (c == quote) {
                if (j + 1 < sql.length() && sql.charAt(j + 1) == quote) {
                    j++;
                } else {
                    return j + 1;
                }
            }
        }
        return sql.length();
    }

    private boolean isComment(String sql, int i) {
        return sql.startsWith("--", i) || (mysql && sql.startsWith("#", i))
               || (sql.startsWith("/*", i) && !(mysql && sql.startsWith("/*!", i)));
    }

    private static boolean atLineStart(String sql, int i) {
        int j = i - 1;
        while (j >= 0 && (sql.charAt(j) == ' ' || sql.charAt(j) == '\t')) {
            j--;
        }
        return j < 0 || sql.charAt(j) == '\n' || sql.charAt(j) == '\r';
    }

    private static boolean isIdentifierChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }
}
