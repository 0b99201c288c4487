/*
 * Gathers messages, warnings, included dependencies and the selected objects' details, and can
 * list the warnings that touch one change id.
 */
package org.flywaydb.comparison.engines.models.generateScripts;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collection;
import java.util.List;

import org.flywaydb.comparison.engines.models.apply.ComparisonWarning;

public record ObjectDetailsSummary(Collection<ComparisonWarning> messages, Collection<ComparisonWarning> warnings,
                                   Collection<String> includedDependencies,
                                   Collection<ObjectDetails> selectedObjectDetails) {

    /**
     * Jackson skips this method when it serializes the record.
     */
    @JsonIgnore
    public Collection<ComparisonWarning> getWarningsForObject(String id) {
        // A null warnings collection gives an empty immutable list. Otherwise the result keeps
        // each warning whose containsChangeId accepts the id, and Stream.toList makes it
        // unmodifiable.
        return warnings == null ? List.of() : warnings.stream().filter(w -> w.containsChangeId(id)).toList();
    }

}
