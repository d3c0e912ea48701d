/*
 * Closes the statement and then the connection left by a JDBC call, skipping nulls and logging any
 * close error instead of throwing it.
 */
package util;

import java.sql.Connection;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseUtil {
    private static final Logger logger = LoggerFactory.getLogger(DatabaseUtil.class);

    public static void closeDbRelatedConnection(Connection connection, Statement statement) {
        try {
            if (statement != null) {
                statement.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
            // Swallowed, so a finally block that calls this does not throw.
            logger.error("Error while closing database resources:", e);
        }
    }
}
