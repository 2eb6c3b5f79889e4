package com.welbenex.ecs.exec;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Opens the JDBC connection of an EXEC SQL connection name: through the driver manager from a
 * URL (the driver class is loaded first when given), or from a DataSource bound in a naming
 * context under the URL.
 */
public class SqlConnectionFactory {

    private SqlConnectionFactory() {
    }

    public static Connection create(String url, String driverName, Object username, Object password)
            throws SQLException {
        if (url == null)
            return null;
        if (driverName != null && driverName.length() > 0) {
            try {
                Class.forName(driverName);
            } catch (ClassNotFoundException e) {
                throw new SQLException("JDBC driver not found: " + driverName, "08001", e);
            }
        }
        if (username == null)
            return DriverManager.getConnection(url);
        return DriverManager.getConnection(url, String.valueOf(username),
                password == null ? null : String.valueOf(password));
    }

    /** The connection of the DataSource bound under the URL, or null if none is bound there. */
    public static Connection create(String url, String driverName, Object username, Object password,
            javax.naming.Context namingContext) throws SQLException {
        Object bound;
        try {
            bound = namingContext.lookup(url);
        } catch (NamingException e) {
            return null;
        }
        if (!(bound instanceof DataSource))
            return null;
        DataSource dataSource = (DataSource) bound;
        if (username == null)
            return dataSource.getConnection();
        return dataSource.getConnection(String.valueOf(username),
                password == null ? null : String.valueOf(password));
    }
}
