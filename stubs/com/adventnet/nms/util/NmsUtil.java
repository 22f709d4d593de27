/*
 * Stand-in for the outside server's state: its role, whether its database answers, the database
 * itself (relapi) and its message resources.
 */
package com.adventnet.nms.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ResourceBundle;

public class NmsUtil {
    public static boolean isCentral = false;
    public static boolean isProbe = false;
    public static boolean isDBConnectionAlive = true;
    public static final RelationalAPI relapi = new RelationalAPI();

    /**
     * 1 on central, 2 on a probe, 0 before the role is set.
     */
    public static int getServerRole() {
        return isCentral ? 1 : isProbe ? 2 : 0;
    }

    public static String GetString(String key) {
        return ResourceBundle.getBundle("ee_messages").getString(key);
    }

    /**
     * The server's database: the JDBC URL of the setting ee.db.url, an in-memory H2 database when
     * none is given. The schema ee_schema.sql is applied when it is first opened.
     */
    public static class RelationalAPI {
        private Connection connection = null;

        public synchronized PreparedStatement getPreparedStatement(String query) throws SQLException {
            if (connection == null) {
                String url = System.getProperty("ee.db.url", "");
                connection = DriverManager.getConnection(url.isEmpty() ? "jdbc:h2:mem:ee;DB_CLOSE_DELAY=-1" : url);
                connection.createStatement().execute("RUNSCRIPT FROM 'classpath:/ee_schema.sql'");
            }
            return connection.prepareStatement(query);
        }

        public ResultSet executeQuery(PreparedStatement statement) throws SQLException {
            return statement.executeQuery();
        }
    }
}
