package org.flywaydb.develop.resolution;

/**
 * How a comparison source was prepared before comparing. Build-database sources carry a
 * type-specific subtype.
 */
public interface ComparisonSourcePreparationInfo {}
