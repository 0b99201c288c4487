package org.flywaydb.develop.configuration;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import lombok.CustomLog;
import lombok.RequiredArgsConstructor;

import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;

/**
 * Resolves user-supplied file paths against the configured working directory. Paths go through the
 * injected FileSystem rather than the default one.
 */
@CustomLog
@RequiredArgsConstructor
public class ConfigParameterPathResolver {

    private static final String DEFAULT_ARTIFACT_FILENAME = "flyway.artifact.diff";
    private static final String DEFAULT_ARTIFACT_LOCATION = System.getProperty("java.io.tmpdir");

    private final FileSystem fileSystem;

    /**
     * The first non-null name wins. Relative names are resolved against the working directory, so
     * "/proj" plus "out.diff" gives "/proj/out.diff". With no non-null name, the default file in
     * java.io.tmpdir is used.
     */
    public Path getArtifactPath(Configuration config, String... maybeArtifactFilenames) {
        return Arrays.stream(maybeArtifactFilenames)
                .filter(Objects::nonNull)
                .findFirst()
                .map(x -> getAbsoluteFilePath(config.getWorkingDirectory(), x))
                .orElse(getDefaultArtifactPath());
    }

    private Path getDefaultArtifactPath() {
        return fileSystem.getPath(DEFAULT_ARTIFACT_LOCATION, DEFAULT_ARTIFACT_FILENAME)
                .toAbsolutePath();
    }

    /**
     * Resolves a path as it was supplied.
     * If it is a relative file path, the supplied working directory will be prepended
     *
     * @param workingDirectory the working directory, may be null
     * @param path             A file path, can be relative or absolute
     * @param force            will delete the file if it already exists
     * @throws FlywayException if the file already exists, and `force` is not true
     */
    public Path getAbsoluteFilePathAndValidate(String workingDirectory, String path, boolean force) {

        Path absoluteFilePath = getAbsoluteFilePath(workingDirectory, path);

        // An existing directory at this path is neither rejected nor deleted; the path is returned
        // unchanged.
        if (Files.exists(absoluteFilePath) && !Files.isDirectory(absoluteFilePath)) {
            if (!force) {
                throw new FlywayException(absoluteFilePath + " already exists. If you want to overwrite it, set `force` to `true`.");
            }

            LOG.info(absoluteFilePath + " already exists. Deleting it as force flag was set.");
            // A failed delete is only logged, and the path is still returned.
            try {
                Files.delete(absoluteFilePath);
            } catch (IOException e) {
                LOG.warn("Failed to delete " + absoluteFilePath + ": " + e.getMessage());
            }
        }
        return absoluteFilePath;
    }

    /**
     * An absolute path ignores workingDirectory. With a null working directory, a relative path
     * resolves against the process's current directory.
     */
    private Path getAbsoluteFilePath(String workingDirectory, String path) {
        Path suppliedPath = fileSystem.getPath(path);

        Optional<String> maybeWorkingDirectory = Optional.ofNullable(workingDirectory);

        return !suppliedPath.isAbsolute() && !maybeWorkingDirectory.isEmpty()
                ? fileSystem.getPath(maybeWorkingDirectory.get(), path).toAbsolutePath()
                : suppliedPath.toAbsolutePath();
    }
}
