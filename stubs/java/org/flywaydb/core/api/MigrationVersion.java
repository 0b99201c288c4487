/*
 * Stand-in for the host program's API: a migration version such as 1, 1.2, 002 or 20240101120000,
 * compared numerically part by part ("1.0" equals "1"). LATEST and EMPTY are singletons.
 */
package org.flywaydb.core.api;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public final class MigrationVersion implements Comparable<MigrationVersion> {
    /** Before any migration. */
    public static final MigrationVersion EMPTY = new MigrationVersion(List.of(), null);
    /** After every migration. */
    public static final MigrationVersion LATEST = new MigrationVersion(List.of(), "latest");

    private final List<BigInteger> parts;
    private final String rawVersion;

    private MigrationVersion(List<BigInteger> parts, String rawVersion) {
        this.parts = parts;
        this.rawVersion = rawVersion;
    }

    /** Parses a version; '_' counts as '.'. "latest" gives LATEST, null gives EMPTY. */
    public static MigrationVersion fromVersion(String version) {
        if (version == null) {
            return EMPTY;
        }
        if ("latest".equalsIgnoreCase(version.trim())) {
            return LATEST;
        }
        List<BigInteger> parts = new ArrayList<>();
        for (String part : version.replace('_', '.').split("\\.", -1)) {
            if (!part.matches("[0-9]+")) {
                throw new FlywayException("Invalid version containing non-numeric characters or empty parts. Only 0..9, '.' and '_' are allowed. Invalid version: " + version);
            }
            parts.add(new BigInteger(part));
        }
        // Trailing zeros do not change the version: 1.0 equals 1.
        while (parts.size() > 1 && parts.get(parts.size() - 1).signum() == 0) {
            parts.remove(parts.size() - 1);
        }
        return new MigrationVersion(List.copyOf(parts), version);
    }

    /** The version as written, with '_' shown as '.'; null for EMPTY. */
    public String getVersion() {
        return rawVersion == null ? null : rawVersion.replace('_', '.');
    }

    /** The version exactly as written (zero padding and '_' kept). */
    public String getRawVersion() {
        return rawVersion;
    }

    @Override
    public int compareTo(MigrationVersion other) {
        if (this == other) {
            return 0;
        }
        if (this == EMPTY || other == LATEST) {
            return -1;
        }
        if (this == LATEST || other == EMPTY) {
            return 1;
        }
        for (int i = 0; i < Math.max(parts.size(), other.parts.size()); i++) {
            BigInteger mine = i < parts.size() ? parts.get(i) : BigInteger.ZERO;
            BigInteger theirs = i < other.parts.size() ? other.parts.get(i) : BigInteger.ZERO;
            int result = mine.compareTo(theirs);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MigrationVersion other && compareTo(other) == 0;
    }

    @Override
    public int hashCode() {
        return this == LATEST ? -1 : parts.hashCode();
    }

    @Override
    public String toString() {
        return this == EMPTY ? "<< Empty Schema >>" : this == LATEST ? "<< Latest Version >>" : getVersion();
    }
}
