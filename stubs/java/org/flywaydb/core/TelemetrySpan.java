/* Stand-in for the host program's API: runs a body inside a telemetry event; nothing is sent anywhere. */
package org.flywaydb.core;

import java.util.function.Function;
import org.flywaydb.core.extensibility.EventTelemetryModel;

public final class TelemetrySpan {
    private TelemetrySpan() {
    }

    /** Runs the body and closes the model, also when the body throws (the exception is rethrown). */
    public static <T extends EventTelemetryModel, R> R trackSpan(T model, Function<T, R> body) {
        try (model) {
            return body.apply(model);
        }
    }
}
