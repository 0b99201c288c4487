/*
 * Carries the filtered differences that DiffCommandExtension returns as the diff command's result.
 */
package org.flywaydb.develop;

import java.util.List;

import org.flywaydb.comparison.core.models.Difference;
import org.flywaydb.core.api.output.OperationResult;

public record DiffCommandResult(List<Difference> differences) implements OperationResult {
}
