package org.flywaydb.provisioner.backup.oracle;

import java.util.List;
import java.util.Map;

import org.flywaydb.provisioner.backup.config.oracle.ImportContent;

/**
 * Holds values used to import a dump file to a database. This is all essentially the same
 * as in {@link org.flywaydb.provisioner.backup.config.oracle.OracleConfig} as well as the list of ignoreUsers.
 */
record ImportRequest(
    ImportContent importContent,
    String connectionIdentifier,
    String dumpFilePath,
    String parFilePath,
    Map<String, String> schemaMapping,
    boolean ignoreErrors,
    List<String> ignoreUsers
) {}
