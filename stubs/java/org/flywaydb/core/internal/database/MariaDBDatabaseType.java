/* Stand-in for the host program's API: the MariaDB database type (jdbc:mariadb:), of the "mysql" engine. */
package org.flywaydb.core.internal.database;

public class MariaDBDatabaseType extends MySQLDatabaseType {
    @Override
    public String getName() {
        return "MariaDB";
    }

    @Override
    public boolean handlesJDBCUrl(String url) {
        return url.startsWith("jdbc:mariadb:");
    }
}
