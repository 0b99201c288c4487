/*
 * Three patterns that pick objects by type, schema and name.
 */
package org.flywaydb.comparison.engines.models;

public record FilterExpression (String objectTypePattern, String schemaPattern, String namePattern){ }
