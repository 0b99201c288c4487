/* Stand-in for the host program's API: the host's own error codes. */
package org.flywaydb.core.api;

public enum CoreErrorCode implements ErrorCode {
    CONFIGURATION,
    ENVIRONMENT_PROVISION,
    ERROR,
    FAULT,
    NON_EMPTY_SCHEMA_WITHOUT_SCHEMA_HISTORY_TABLE
}
