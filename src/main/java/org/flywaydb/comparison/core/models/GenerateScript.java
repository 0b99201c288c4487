package org.flywaydb.comparison.core.models;

import java.util.List;

/**
 * Each script keeps its own dependencies and messages, apart from its counterpart's.
 */
public record GenerateScript(String location, String configPath, List<String> includedDependencies, List<ApplyMessage> messages) {
}
