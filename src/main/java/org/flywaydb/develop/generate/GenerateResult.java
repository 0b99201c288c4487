/*
 * Carries the migration scripts from one generate run as an operation result, which the renderer
 * turns into text.
 */
package org.flywaydb.develop.generate;

import java.util.Collection;

import org.flywaydb.core.api.output.OperationResult;
import org.flywaydb.develop.generate.actions.GeneratedMigrationScript;

public record GenerateResult(Collection<GeneratedMigrationScript> scripts) implements OperationResult {
}
