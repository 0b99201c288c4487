package org.flywaydb.provisioner.backup.sqlserver;

import java.util.List;

/**
 * The `, MOVE ? TO ?...` part of a RESTORE statement and its parameters (logical name, target
 * path, per file, in placeholder order).
 */
record SqlServerWithMoveResult(String queryPart, List<String> parameters) {

    static SqlServerWithMoveResult empty() {
        return new SqlServerWithMoveResult("", List.of());
    }

    boolean withMoveRequired() {
        return !parameters.isEmpty();
    }
}
