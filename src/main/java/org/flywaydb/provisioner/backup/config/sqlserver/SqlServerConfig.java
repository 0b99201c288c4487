/*
 * Holds SQL Server restore options: the backup file entries, which default to none, and a
 * generate-with-move flag, which defaults to true.
 */
package org.flywaydb.provisioner.backup.config.sqlserver;

import java.util.Collection;
import java.util.List;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@ToString
@EqualsAndHashCode
public class SqlServerConfig {
    private Collection<SqlServerBackupFile> files = List.of();
    private boolean generateWithMove = true;

    /**
     * Validates entries in order, and the first incomplete one throws; an empty collection passes.
     */
    public void validate() {
        files.forEach(SqlServerBackupFile::validate);
    }
}
