/* Stand-in for the host program's API: what info() returns. */
package org.flywaydb.core.api;

import org.flywaydb.core.api.output.InfoResult;

public interface MigrationInfoService {
    /** Every migration: versioned ones in version order, then repeatable ones. */
    MigrationInfo[] all();

    /** The applied versioned migration with the highest version, or null. */
    MigrationInfo current();

    /** The migrations recorded in the schema history table, in the order they were applied. */
    MigrationInfo[] applied();

    InfoResult getInfoResult();
}
