/*
 * Selects the differences of a schema comparison that belong to a generate run, and splits them
 * into versioned changes and repeatable objects by object type. The static factory resolves the
 * repeatable type set once, in lower case. Each query then filters the diff's differences by the
 * change set and compares each difference's lower-cased object type with that set, so type
 * matching ignores case. Results keep the diff's own order.
 */
package org.flywaydb.develop.generate.config;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.flywaydb.comparison.core.models.DiffInfo;
import org.flywaydb.comparison.core.models.Difference;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.develop.DesktopConfigurationExtension;
import org.flywaydb.develop.configuration.ChangeSet;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class GenerateChangeSet {

    private final Configuration config;
    private final DiffInfo diffInfo;
    private final ChangeSet changeSet;
    private final Set<String> repeatableTypes;

    public static GenerateChangeSet create(final Configuration config, final DiffInfo diffInfo,
                                           final GenerateConfigurationExtension generateConfig,
                                           final DesktopConfigurationExtension desktopConfig) {
        // Types from the generate configuration are used whenever that collection is non-empty,
        // and the desktop configuration's types are used otherwise; both are lower-cased with the
        // root locale, so 'VIEW' and 'view' count as one type.
        final Set<String> repeatableTypes = !generateConfig.getRepeatableObjectTypes().isEmpty()
                ? generateConfig.getRepeatableObjectTypes().stream().map(s -> s.toLowerCase(Locale.ROOT)).collect(Collectors.toSet())
                : desktopConfig.getRepeatableTypes().stream().map(s -> s.toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
        return new GenerateChangeSet(config, diffInfo, generateConfig.getChangeSet(), repeatableTypes);
    }

    /**
     * Ignores object type, so the result equals the ids of getVersionedChanges and of
     * getRepeatableObjects together, in diff order.
     */
    public List<String> getAllChanges() {
        return diffInfo.differences().stream()
                .map(Difference::id)
                .filter(changeSet::contains)
                .toList();
    }

    public List<String> getVersionedChanges() {
        return diffInfo.differences().stream()
                .filter(d -> changeSet.contains(d.id()))
                .filter(d -> !repeatableTypes.contains(d.objectType().toLowerCase(Locale.ROOT)))
                .map(Difference::id)
                .toList();
    }

    /**
     * Returns whole Difference objects rather than ids, so callers keep each repeatable change's
     * object type.
     */
    public List<Difference> getRepeatableObjects() {
        return diffInfo.differences().stream()
                .filter(d -> changeSet.contains(d.id()))
                .filter(d -> repeatableTypes.contains(d.objectType().toLowerCase(Locale.ROOT)))
                .toList();
    }

    public Set<String> getRepeatableTypes() {
        // An immutable copy means callers cannot alter the set that the filters above depend on.
        return Set.copyOf(repeatableTypes);
    }
}
