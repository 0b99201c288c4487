/*
 * Picks a renderer from the color setting. "never" gives plain text, and "auto" gives plain text
 * only when no console is present. Every other value, null included, gives ANSI output.
 */
package org.flywaydb.develop.difftext;

import java.io.Console;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;

import org.flywaydb.core.api.configuration.Configuration;

@AllArgsConstructor
class DiffTextOutputRendererFactory {
    /**
     * Defaults to System.console, which is queried on every create call and returns null when
     * there is no console.
     */
    private final Supplier<Console> consoleSupplier;
    DiffTextOutputRendererFactory() {
        this(System::console);
    }

    DiffTextOutputRenderer create(Configuration config) {
        final String color = config.getModernConfig().getFlyway().getColor();
        if ("never".equals(color)) {
            return new PlainTextDiffTextOutputRenderer();
        }
        if ("auto".equals(color) && consoleSupplier.get() == null) {
            return new PlainTextDiffTextOutputRenderer();
        }
        return ANSIDiffTextOutputRenderer.createAnsiRenderer();
    }
}
