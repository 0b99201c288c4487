package org.flywaydb.comparison.core.models;

import java.util.Collection;

// Record to return multiple important outcomes of diff-apply
public record DiffApplySummary(Collection<DiffApplyWarning> warnings, Collection<String> includedDependencies,
                               Collection<String> filesChanged) {
}
