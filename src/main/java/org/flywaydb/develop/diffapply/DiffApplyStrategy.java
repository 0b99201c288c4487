/*
 * Describes a place diffApply can write changes to. The command asks each strategy whether it
 * accepts the resolved source, then calls apply on the first that does, passing the artifact, the
 * chosen change ids and the direction.
 */
package org.flywaydb.develop.diffapply;

import java.nio.file.Path;
import java.util.Collection;

import org.flywaydb.comparison.core.models.CompareWarning;
import org.flywaydb.comparison.core.models.ComparisonDirection;
import org.flywaydb.comparison.core.models.DiffApplySummary;
import org.flywaydb.comparison.core.models.DiffApplyWarning;
import org.flywaydb.comparison.core.models.sources.ComparisonSource;
import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.configuration.Configuration;

interface DiffApplyStrategy {

	boolean accepts(ComparisonSource source);

	DiffApplySummary apply(
		Configuration configuration,
		Path artifactPath,
		ComparisonSource source,
		Collection<String> changes,
		ComparisonDirection direction,
        ProgressLogger progress
    );

	/**
	 * The performer reports CompareWarnings; the summary carries the same type and message as
	 * DiffApplyWarnings.
	 */
	static DiffApplyWarning toDiffApplyWarning(CompareWarning warning) {
		// valueOf maps by constant name, so a CompareWarning type without a same-named
		// DiffApplyWarning type throws IllegalArgumentException.
		return new DiffApplyWarning(DiffApplyWarning.WarningType.valueOf(warning.type().name()), warning.message());
	}
}
