// Stand-in for the management server's API: the CMS database, handed on to H2.
package com.hp.mx.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class DatabaseManager
{
    private static final DatabaseManager defaultDatabase = new DatabaseManager();
    private boolean tablesCreated = false;

    public static DatabaseManager getDefaultDatabase()
    {
        return defaultDatabase;
    }

    /** The JDBC URL is the system property cms.database.url; by default an in-memory database kept open. */
    public synchronized Connection getConnection(String purpose) throws SQLException
    {
        Connection connection = DriverManager.getConnection(System.getProperty("cms.database.url", "jdbc:h2:mem:cms;DB_CLOSE_DELAY=-1"));
        if (!tablesCreated) {
            Statement statement = connection.createStatement();
            statement.execute("create table if not exists device_associations (devicekey1 INT, devicekey2 INT, associationtype VARCHAR(64),"
                    + " primary key (devicekey1, devicekey2, associationtype))");
            statement.close();
            tablesCreated = true;
        }
        return connection;
    }
}
