/* Stand-in for the host program's API: the placeholders a script's ${name} references are replaced by. */
package org.flywaydb.core.internal.parser;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.internal.database.base.Database;

public class ParsingContext {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");

    private final Map<String, String> placeholders = new HashMap<>();

    /** The configured placeholders plus flyway:defaultSchema, flyway:user and flyway:table. */
    public void populate(Database<?> database, Configuration configuration) {
        if (configuration.getPlaceholders() != null) {
            placeholders.putAll(configuration.getPlaceholders());
        }
        if (configuration.getDefaultSchema() != null) {
            placeholders.put("flyway:defaultSchema", configuration.getDefaultSchema());
        }
        if (configuration.getUser() != null) {
            placeholders.put("flyway:user", configuration.getUser());
        }
        placeholders.put("flyway:table", configuration.getTable());
    }

    /** Replaces each known ${name}; unknown ones stay as written. */
    public String replacePlaceholders(String text) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String value = placeholders.get(matcher.group(1));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
