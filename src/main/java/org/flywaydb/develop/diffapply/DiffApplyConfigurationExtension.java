/*
 * Holds the diffApply settings (artifact filename, target and the list of change ids), which are
 * set through the setters and read by the diffApply command. It also keeps an input stream,
 * System.in by default. getChangeSet passes that stream along with the configured ids, so a change
 * list can come from standard input.
 */
package org.flywaydb.develop.diffapply;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;

import org.flywaydb.core.extensibility.ConfigurationExtension;
import org.flywaydb.core.extensibility.ConfigurationParameter;
import org.flywaydb.develop.configuration.ChangeSet;

public class DiffApplyConfigurationExtension implements ConfigurationExtension {

	private String artifactFilename;
	private String target;
	private Collection<String> changes;

	/**
	 * Excluded from Jackson serialization so only the three settings are written; the
	 * package-private constructor lets another stream replace System.in.
	 */
	@JsonIgnore
	private final InputStream stdIn;

	public DiffApplyConfigurationExtension() {
		this(System.in);
	}

	@Override
	public String getNamespace() {
		return "diffApply";
	}

	/**
	 * Returns null for every variable, so no diffApply setting is taken from the environment.
	 */
	@Override
	public String getConfigurationParameterFromEnvironmentVariable(String environmentVariable) {
		return null;
	}

	/**
	 * Builds a new ChangeSet on each call from the current changes value and stdIn, so it reflects
	 * any setter called before it.
	 */
	@JsonIgnore
	ChangeSet getChangeSet() {
		return ChangeSet.fromConfigValue(changes, stdIn);
	}

	static List<ConfigurationParameter> getConfigurationParameters() {
		return List.of(
			new ConfigurationParameter(
				"diffApply.target",
				"The target to apply the changes to, must be either diff.source or diff.target used by flyway diff. Uses initial target if unspecified",
				false
			),
			new ConfigurationParameter(
				"diffApply.changes",
				"""
					A comma seperated list of change ids. If unspecified, all changes will be used.
					May specify - to read changes from stdin""",
				false
			),
			new ConfigurationParameter(
				"diffApply.artifactFilename",
				"""
					The location of the diff artifact to apply to the target.
					Defaults: diff.artifactFilename, %temp%/flyway.artifact.diff""",
				false
			)
		);
	}

	public void setArtifactFilename(String artifactFilename) {
		this.artifactFilename = artifactFilename;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public void setChanges(Collection<String> changes) {
		this.changes = changes;
	}

	DiffApplyConfigurationExtension(InputStream stdIn) {
		this.stdIn = stdIn;
	}

	public String getArtifactFilename() {
		return artifactFilename;
	}

	public String getTarget() {
		return target;
	}

	public Collection<String> getChanges() {
		return changes;
	}
}
