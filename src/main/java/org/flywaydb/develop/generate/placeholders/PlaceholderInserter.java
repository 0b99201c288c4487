/*
 * Rewrites a generated migration script in place so that literal placeholder values become ${name}
 * references. It inverts the placeholder map, builds one alternation regex from the values, and
 * replaces the matches in the file read from the script's location.
 */
package org.flywaydb.develop.generate.placeholders;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.flywaydb.core.api.FlywayException;
import org.flywaydb.develop.generate.actions.GeneratedMigrationScript;

/**
 * Replaces each placeholder's value, where it stands as a whole word, in a written script by
 * ${name}. Longer values are matched first, and empty values are skipped.
 */
@RequiredArgsConstructor
public class PlaceholderInserter {

    private final FileSystem fileSystem;

    public void insertPlaceholders(GeneratedMigrationScript script, Map<String, String> placeholders) {
        Map<String, String> namesByValue = new HashMap<>();
        placeholders.forEach((name, value) -> {
            if (value != null && !value.isEmpty()) {
                // When two names share a value, the name the map's iteration visits first wins.
                namesByValue.putIfAbsent(value, name);
            }
        });
        if (namesByValue.isEmpty()) {
            // With nothing to insert, the file is neither read nor rewritten.
            return;
        }
        // Example: schema=app and target=app.db give (?<!\w)(?:\Qapp.db\E|\Qapp\E)(?!\w), so
        // app.db becomes ${target}, not ${schema}.db.
        Pattern pattern = Pattern.compile(namesByValue.keySet().stream()
                .sorted(Comparator.comparingInt(String::length).reversed())
                .map(Pattern::quote)
                .collect(Collectors.joining("|", "(?<!\\w)(?:", ")(?!\\w)")));
        var path = fileSystem.getPath(script.location());
        try {
            String content = Files.readString(path);
            String replaced = pattern.matcher(content)
                    .replaceAll(m -> Matcher.quoteReplacement("${" + namesByValue.get(m.group()) + "}"));
            Files.writeString(path, replaced);
        } catch (IOException e) {
            throw new FlywayException("Unable to insert placeholders into " + path, e);
        }
    }
}
