/*
 * Models a set of named changes, or the special case of every change. It can be built from an
 * explicit list, from a config value, or from the first line of a stream.
 */
package org.flywaydb.develop.configuration;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Scanner;
import java.util.Set;

import lombok.Getter;

@Getter
public class ChangeSet {

    private final boolean all;
    private final Set<String> changes;

    private ChangeSet(boolean all, Set<String> changes) {
        this.all = all;
        this.changes = changes;
    }

    /**
     * Returns true for any name when built by all(), and otherwise only for names in the set.
     */
    public boolean contains(String change) {
        return all || changes.contains(change);
    }

    public boolean isEmpty() {
        // An all() set holds no names but is still not empty.
        return changes.isEmpty() && !all;
    }

    public static ChangeSet of(String... changes) {
        return new ChangeSet(false, Set.of(changes));
    }

    public static ChangeSet of(Collection<String> changes) {
        return new ChangeSet(false, Set.copyOf(changes));
    }

    public static ChangeSet all() {
        return new ChangeSet(true, Set.of());
    }

    /**
     * Reads only the first line and splits it on commas without trimming, so "a, b" yields "a" and
     * " b". Set.of throws on duplicate names, so "a,a" fails. With no line at all, the result is
     * an empty set.
     */
    static ChangeSet fromInputStream(InputStream inputStream) {
        try (Scanner scanner = new Scanner(inputStream, StandardCharsets.UTF_8)) {
            if (scanner.hasNextLine())
                return of(scanner.nextLine().split(","));
        }

        return of();
    }

    /**
     * A null or empty value means every change. A single "-" reads the list from the stream, and
     * anything else is used as given.
     */
    public static ChangeSet fromConfigValue(Collection<String> value, InputStream inputStream) {
        if (value == null || value.isEmpty())
            return all();

        if (value.size() == 1 && "-".equals(value.iterator().next()))
            return fromInputStream(inputStream);

        return of(value);
    }
}
