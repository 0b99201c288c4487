/*
 * Wraps the fetched differences as the diffText command's operation result.
 */
package org.flywaydb.develop.difftext;

import java.util.Collection;

import org.flywaydb.comparison.core.models.Difference;
import org.flywaydb.core.api.output.OperationResult;

public record DiffTextCommandResult(Collection<Difference> differences) implements OperationResult {
}
