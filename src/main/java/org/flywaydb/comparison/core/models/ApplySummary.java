package org.flywaydb.comparison.core.models;

import java.util.List;

/**
 * The lists are stored as passed; the record makes no defensive copy.
 */
public record ApplySummary(
    List<ApplyMessage> messages,
    List<String> includedDependencies,
    List<String> filesChanged) {
}
