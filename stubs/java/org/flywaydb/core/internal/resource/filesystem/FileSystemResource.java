/* Stand-in for the host program's API: a script file read from the file system. */
package org.flywaydb.core.internal.resource.filesystem;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.Location;

public class FileSystemResource {
    private final Location location;
    private final Path path;
    private final Charset encoding;

    /** The stream flag (read large scripts lazily) makes no difference in the stand-in. */
    public FileSystemResource(Location location, String path, Charset encoding, boolean stream) {
        this.location = location;
        this.path = Path.of(path);
        this.encoding = encoding;
    }

    public String getAbsolutePath() {
        return path.toAbsolutePath().toString();
    }

    public String getFilename() {
        return path.getFileName().toString();
    }

    /** The path relative to the location, with '/' separators. */
    public String getRelativePath() {
        if (location == null || !location.isFileSystem()) {
            return getFilename();
        }
        Path root = Path.of(location.getPath()).toAbsolutePath().normalize();
        return root.relativize(path.toAbsolutePath().normalize()).toString().replace('\\', '/');
    }

    public String read() {
        try {
            String text = Files.readString(path, encoding);
            return text.startsWith("\uFEFF") ? text.substring(1) : text;
        } catch (IOException e) {
            throw new FlywayException("Unable to read " + path + ": " + e.getMessage(), e);
        }
    }
}
