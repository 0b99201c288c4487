/*
 * Carries the warnings, added dependencies and changed files of one diffApply run back to Flyway
 * as the command's operation result.
 */
package org.flywaydb.develop.diffapply;

import java.util.Collection;

import org.flywaydb.comparison.core.models.DiffApplyWarning;
import org.flywaydb.core.api.output.OperationResult;

public record DiffApplyResult(
		Collection<DiffApplyWarning> warnings,
		Collection<String> includedDependencies,
		Collection<String> filesChanged) implements OperationResult {
}
