package org.flywaydb.comparison.core.models;

/**
 * Pairs a message kind with its text; record equality compares both.
 */
public record ApplyMessage(MessageType type, String message) {
    public enum MessageType {
        INFO,
        WARNING,
        WARNING_NO_TRANSACTION,
        WARNING_TRANSACTION_INCOMPATIBLE,
    }
}
