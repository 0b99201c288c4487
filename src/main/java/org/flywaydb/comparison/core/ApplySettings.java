/*
 * Holds apply options; includeDependencies is a boxed Boolean, so it may be null.
 */
package org.flywaydb.comparison.core;

public record ApplySettings(Boolean includeDependencies) { }
