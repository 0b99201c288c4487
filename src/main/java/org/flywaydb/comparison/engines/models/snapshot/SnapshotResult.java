/*
 * Result of a snapshot run, holding only an error; unknown JSON properties are ignored when it is
 * read.
 */
package org.flywaydb.comparison.engines.models.snapshot;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.flywaydb.comparison.engines.models.comparison.ComparisonError;

@JsonIgnoreProperties(ignoreUnknown = true)
public record SnapshotResult(ComparisonError error) {

}
