package beldetia.util;

import beldetia.jchem.db.DatabaseProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Holds the JDBC settings of a JChem repository, its open connection and the name of its
 * property table.
 */
public class ConnectionHandler {

    private String driver;
    private String url;
    private String loginName;
    private String password;
    private String propertyTable = DatabaseProperties.DEFAULT_PROPERTY_TABLE;
    private Connection connection;

    public ConnectionHandler() {
    }

    public ConnectionHandler(Connection connection, String propertyTable) {
        this.connection = connection;
        setPropertyTable(propertyTable);
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * A null or blank name keeps the default property table, JChemProperties.
     */
    public void setPropertyTable(String propertyTable) {
        if (propertyTable != null && !propertyTable.trim().isEmpty()) {
            this.propertyTable = propertyTable.trim();
        }
    }

    public String getPropertyTable() {
        return propertyTable;
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * Loads the driver class when one is given, then opens the connection.
     */
    public void connectToDatabase() throws SQLException, ClassNotFoundException {
        if (driver != null && !driver.trim().isEmpty()) {
            Class.forName(driver.trim());
        }
        if (url == null) {
            throw new SQLException("No JDBC URL is given.");
        }
        connection = DriverManager.getConnection(url, loginName, password);
    }

    /**
     * Closes the connection; a second call does nothing.
     */
    public void close() throws SQLException {
        if (connection != null) {
            try {
                connection.close();
            } finally {
                connection = null;
            }
        }
    }

    @Override
    public String toString() {
        return "url=" + url + ", user=" + loginName + ", propertyTable=" + propertyTable;
    }
}
