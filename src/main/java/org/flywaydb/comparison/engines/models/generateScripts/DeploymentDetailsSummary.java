/*
 * Describes one generated deployment or undo script with its informational messages, its warnings
 * and the names of any dependencies it pulled in.
 */
package org.flywaydb.comparison.engines.models.generateScripts;

import java.util.Collection;

import org.flywaydb.comparison.engines.models.apply.ComparisonWarning;

public record DeploymentDetailsSummary(Collection<ComparisonWarning> messages,
                                       Collection<ComparisonWarning> warnings, Collection<String> includedDependencies) {
}
