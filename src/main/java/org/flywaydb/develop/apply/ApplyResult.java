/*
 * Carries the apply summary back as the command's operation result.
 */
package org.flywaydb.develop.apply;

import org.flywaydb.comparison.core.models.ApplySummary;
import org.flywaydb.core.api.output.OperationResult;

public record ApplyResult(ApplySummary summary) implements OperationResult {
}
