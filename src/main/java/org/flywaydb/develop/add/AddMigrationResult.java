package org.flywaydb.develop.add;

import java.nio.file.Path;

import org.flywaydb.core.api.output.OperationResult;

/**
 * Result of the add command: the path of the migration written, or only named with nameOnly.
 */
public record AddMigrationResult(Path path) implements OperationResult {
}
