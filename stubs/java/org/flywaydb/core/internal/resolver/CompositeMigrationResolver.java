/*
 * Stand-in for the host program's API: finds the versioned (V) and repeatable (R) SQL migrations
 * in the configured filesystem: locations, recursively, without a database. Versioned ones come
 * first in version order, then repeatable ones by description.
 */
package org.flywaydb.core.internal.resolver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.Location;
import org.flywaydb.core.api.MigrationVersion;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.resolver.ResolvedMigration;
import org.flywaydb.core.internal.resource.ResourceName;
import org.flywaydb.core.internal.resource.ResourceNameParser;
import org.flywaydb.core.internal.resource.filesystem.FileSystemResource;

/**
 * Resolves only SQL files in filesystem: locations; Flyway also scans classpath: locations, where
 * its default location points, and adds Java migrations and migrations from configured custom
 * resolvers.
 */
public class CompositeMigrationResolver {

    private record SqlMigration(MigrationVersion getVersion, String getDescription, String getScript,
                                Integer getChecksum, String getPhysicalLocation) implements ResolvedMigration {
    }

    public List<ResolvedMigration> resolveMigrations(Configuration configuration) {
        ResourceNameParser parser = new ResourceNameParser(configuration);
        List<ResolvedMigration> migrations = new ArrayList<>();
        for (Location location : configuration.getLocations()) {
            Path root = Path.of(location.getPath());
            if (!location.isFileSystem() || !Files.isDirectory(root)) {
                continue;
            }
            List<Path> files;
            try (Stream<Path> walk = Files.walk(root)) {
                files = walk.filter(Files::isRegularFile).sorted().toList();
            } catch (IOException e) {
                throw new FlywayException("Unable to scan location " + location + ": " + e.getMessage(), e);
            }
            for (Path file : files) {
                ResourceName name = parser.parse(file.getFileName().toString());
                boolean versioned = configuration.getSqlMigrationPrefix().equals(name.getPrefix());
                if (!name.isValid() || !(versioned || configuration.getRepeatableSqlMigrationPrefix().equals(name.getPrefix()))) {
                    continue;
                }
                FileSystemResource resource = new FileSystemResource(location, file.toString(), configuration.getEncoding(), false);
                migrations.add(new SqlMigration(versioned ? MigrationVersion.fromVersion(name.getVersion()) : null,
                        name.getDescription(), resource.getRelativePath(), checksum(resource.read()), resource.getAbsolutePath()));
            }
        }
        migrations.sort(Comparator.comparing(ResolvedMigration::getVersion, Comparator.nullsLast(Comparator.naturalOrder()))
                                  .thenComparing(ResolvedMigration::getDescription));
        for (int i = 1; i < migrations.size(); i++) {
            MigrationVersion version = migrations.get(i).getVersion();
            if (version != null && version.equals(migrations.get(i - 1).getVersion())) {
                throw new FlywayException("Found more than one migration with version " + version + "\nOffenders:\n-> "
                        + migrations.get(i - 1).getPhysicalLocation() + "\n-> " + migrations.get(i).getPhysicalLocation());
            }
        }
        return migrations;
    }

    /** CRC32 over the lines, without line endings. */
    private static int checksum(String text) {
        CRC32 crc = new CRC32();
        text.lines().forEach(line -> crc.update(line.getBytes(StandardCharsets.UTF_8)));
        return (int) crc.getValue();
    }
}
