/* Stand-in for the host program's API: the results of one statement (one per update count or result set). */
package org.flywaydb.core.internal.jdbc;

import java.util.List;

public class Results {
    private final List<Result> results;

    public Results(List<Result> results) {
        this.results = results;
    }

    public List<Result> getResults() {
        return results;
    }
}
