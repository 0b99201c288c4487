/*
 * Holds the outcome of a diff run: the differences found, plus the preparation info of the source
 * and of the target.
 */
package org.flywaydb.develop.diff;

import java.util.Collection;

import org.flywaydb.comparison.core.models.Difference;
import org.flywaydb.core.api.output.OperationResult;
import org.flywaydb.develop.resolution.ComparisonSourcePreparationInfo;

public record DiffCommandResult(
        Collection<Difference> differences,
        ComparisonSourcePreparationInfo sourcePreparationInfo,
        ComparisonSourcePreparationInfo targetPreparationInfo)
        implements OperationResult {}
