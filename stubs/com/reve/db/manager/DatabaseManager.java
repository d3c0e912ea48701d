/*
 * Replacement for the maker's own DatabaseManager library, which is not served: hands out JDBC
 * connections to MariaDB. The system properties db.url, db.user and db.password default to the
 * database that .ci/run creates on this machine.
 */
package com.reve.db.manager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DatabaseManager {
    private static final DatabaseManager databaseManager = new DatabaseManager();

    public static DatabaseManager getInstance() {
        return databaseManager;
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(System.getProperty("db.url", "jdbc:mariadb://127.0.0.1:3306/mailmodule"),
            System.getProperty("db.user", "mailmodule"), System.getProperty("db.password", "mailmodule"));
    }
}
