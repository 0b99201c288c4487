/*
 * Turns an optional artifact filename into an absolute path on the injected file system.
 * getArtifactPath takes the first non-null candidate and resolves it through getAbsoluteFilePath
 * against the configured working directory. When every candidate is null, it falls back to
 * flyway.artifact.diff in the JVM temporary directory.
 */
package org.flywaydb.develop.configuration;

import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import org.flywaydb.core.api.configuration.Configuration;

public class ArtifactPathResolver {

	private static final String DEFAULT_ARTIFACT_FILENAME = "flyway.artifact.diff";

	private static final String DEFAULT_ARTIFACT_LOCATION = System.getProperty("java.io.tmpdir");

	private final FileSystem fileSystem;

	/**
	 * Candidates are tried in argument order, so the caller puts the more specific setting first.
	 * For (null, "out.diff") with working directory /work, the result is /work/out.diff.
	 */
	public Path getArtifactPath(Configuration config, String... maybeArtifactFilenames) {
		return Arrays.stream(maybeArtifactFilenames)
				.filter(Objects::nonNull)
				.findFirst()
				.map(x -> getAbsoluteFilePath(config.getWorkingDirectory(), x))
				.orElse(getDefaultArtifactPath());
	}

public ArtifactPathResolver(FileSystem fileSystem) {
    this.fileSystem = fileSystem;
}

	private Path getDefaultArtifactPath() {
		return fileSystem.getPath(DEFAULT_ARTIFACT_LOCATION, DEFAULT_ARTIFACT_FILENAME)
				.toAbsolutePath();
	}

	public Path getAbsoluteFilePath(String workingDirectory, String path) {
		Path suppliedPath = fileSystem.getPath(path);

		Optional<String> maybeWorkingDirectory = Optional.ofNullable(workingDirectory);

		// A relative path is joined to the working directory when one is set, so "a.diff" under
		// /proj gives /proj/a.diff. An absolute path, or any path when the directory is null, is
		// made absolute against the process's current directory.
		return !suppliedPath.isAbsolute() && !maybeWorkingDirectory.isEmpty() ?
			fileSystem.getPath(maybeWorkingDirectory.get(),
					path
			).toAbsolutePath() : suppliedPath.toAbsolutePath();
	}
}
