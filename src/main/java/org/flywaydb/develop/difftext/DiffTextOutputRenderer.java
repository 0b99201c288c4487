/*
 * Turns a whole collection of differences into one printable string.
 */
package org.flywaydb.develop.difftext;

import java.util.Collection;

import org.flywaydb.comparison.core.models.Difference;

interface DiffTextOutputRenderer {
    String render(Collection<Difference> differences);
}
