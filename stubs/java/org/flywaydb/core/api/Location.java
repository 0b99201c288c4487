/* Stand-in for the host program's API: a migration or script location such as "filesystem:sql". */
package org.flywaydb.core.api;

public class Location {
    private static final String FILESYSTEM_PREFIX = "filesystem:";

    private final String prefix;
    private final String path;

    public Location(String descriptor) {
        String text = descriptor.trim();
        // "filesystem:", "classpath:" and the like; no prefix means the classpath, as in the host.
        int colon = text.indexOf(':');
        prefix = colon > 1 && text.substring(0, colon).matches("[a-z0-9]+") ? text.substring(0, colon + 1) : "classpath:";
        path = text.startsWith(prefix) ? text.substring(prefix.length()) : text;
    }

    public boolean isFileSystem() {
        return FILESYSTEM_PREFIX.equals(prefix);
    }

    /** The path without its prefix. */
    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return prefix + path;
    }
}
