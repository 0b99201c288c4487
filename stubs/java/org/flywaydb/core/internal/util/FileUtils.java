/* Stand-in for the host program's API: file helpers. */
package org.flywaydb.core.internal.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import org.flywaydb.core.api.FlywayException;

public final class FileUtils {
    private FileUtils() {
    }

    /** Reads the whole stream as text. */
    public static String copyToString(InputStream in, Charset charset) {
        try {
            return new String(in.readAllBytes(), charset);
        } catch (IOException e) {
            throw new FlywayException("Unable to read stream: " + e.getMessage(), e);
        }
    }
}
