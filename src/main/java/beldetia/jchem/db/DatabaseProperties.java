package beldetia.jchem.db;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jchem.base.storage.cache.CacheUpdaterType;
import beldetia.jchem.db.sql.TableUtil;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.sss.search.options.TautomerTransformationMode;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;

import com.beldetia.common.annotations.PublicAPI;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>Class for property handling from the database.<br>
 * There are two kind of properties.<br>
 * The first one is the global property,
 * which is not linked to a table.
 * The second kind are the table properties:<br><br>
 * <table border=1>
 * <tr><th>Property name</th><th>Type</th><th>Explanation</th></tr>
 * <tr><td>table.{table_name}.tableType</td><td>integer</td><td>Type of the table.</td></tr>
 * <tr><td>table.{table_name}.fingerprint.numberOfBits</td><td>integer</td><td>Number of bits in the fingerprint.</td></tr>
 * <tr><td>table.{table_name}.fingerprint.numberOfOnes</td><td>integer</td><td>Number of 1-s in the fingerprint.</td></tr>
 * <tr><td>table.{table_name}.fingerprint.numberOfEdges</td><td>integer</td><td>Number of edges used in the fingerprint.</td></tr>
 * <tr><td>table.{table_name}.absoluteStereo</td><td>boolean</td><td>Absolute stereo option of the table.</td></tr>
 * <tr><td>table.{table_name}.duplicateFiltering</td><td>boolean</td><td>If true, then duplicates should be filtered.</td></tr>
 * <tr><td>table.{table_name}.tautomerDuplicateFiltering</td><td>boolean</td><td>If true, then tautomer duplicates should be filtered.</td></tr>
 * <tr><td>table.{table_name}.standardizerConfig</td><td>String</td><td>Standardizer configuration of the table.</td></tr>
 * <tr><td>table.{table_name}.MD.{name}.Type</td><td>String</td><td>Molecular descriptor type</td></tr>
 * <tr><td>table.{table_name}.MD.{name}.CONF.{plugin property}</td><td>String</td><td>Plugin property. Depends on the descriptor type.</td></tr></table><br>
 *
 * <p>These parameters are connection dependent.
 * Every connection can handle only one property table.
 * By default the property table's name is <b>JChemProperties</b>.<br></p>
 */
@PublicAPI
public class DatabaseProperties implements TableTypeConstants {

    private static final Logger logger = Logger.getLogger(DatabaseProperties.class.getName());
    /**
     * Default name of the property table.
     */
    public static final String DEFAULT_PROPERTY_TABLE = "JChemProperties";
    /**
     * Name of the name column.
     */
    public final static String NAME_COLUMN = "prop_name";
    /**
     * Name of the value column.
     */
    public final static String VALUE_COLUMN = "prop_value";
    /**
     * Name of the extended value column.
     */
    public final static String VALUE_COLUMN_EXT = "prop_value_ext";
    private final static String READER_SQL = 
        "SELECT " + VALUE_COLUMN + " , " + VALUE_COLUMN_EXT 
	+ " FROM [TABLENAME] WHERE " + NAME_COLUMN + " = ?";
    private final static String READER_EXTENDED_SQL =
        "SELECT " + VALUE_COLUMN_EXT + " FROM [TABLENAME] WHERE "
        + NAME_COLUMN + " = ?";
    private final static String INSERTER_EXTENDED_SQL = 
        "INSERT INTO [TABLENAME] (" + NAME_COLUMN + ", " + VALUE_COLUMN + ", "+
		VALUE_COLUMN_EXT + ") VALUES (?,?,?)";
    private final static String INSERTER_SQL =
        "INSERT INTO [TABLENAME] (" + NAME_COLUMN + ", " + VALUE_COLUMN + " )"
        + " VALUES (?,?)";
    private final static String UPDATE_EXTENDED_SQL =
        "UPDATE [TABLENAME] SET " + VALUE_COLUMN + "= ?, " +
		VALUE_COLUMN_EXT +"= ? WHERE " + NAME_COLUMN + " = ?";
    private final static String UPDATE_SQL 
	= "UPDATE [TABLENAME] SET " + VALUE_COLUMN + "= ? "
	+ " WHERE " + NAME_COLUMN + " = ?";
    private final static String DELETE_LIKE_SQL =
        "DELETE FROM [TABLENAME] WHERE " + NAME_COLUMN + " LIKE ?";
    private final static String DELETE_SQL =
        "DELETE FROM [TABLENAME] WHERE " + NAME_COLUMN + " = ?";
    private final static String GET_SQL =
        "SELECT " + NAME_COLUMN + " FROM [TABLENAME] WHERE "
        + NAME_COLUMN + " LIKE ?";
    private final static String GET_ORDERED_SQL =
        "SELECT " + NAME_COLUMN + " FROM [TABLENAME] WHERE "
        + NAME_COLUMN + " LIKE ? " + " ORDER BY " + NAME_COLUMN;
    private final static String GET_ALL_SQL =
        "SELECT * FROM [TABLENAME] WHERE "
        + NAME_COLUMN + " LIKE ?";
    private final static String GET_ALL_ORDERED_SQL =
        "SELECT " + NAME_COLUMN + " FROM [TABLENAME] ORDER BY " + NAME_COLUMN;
    /**
     * This number is both the VARCHAR size of prop_name and prop_value in createCreateStatement
     * and the length threshold for switching to prop_value_ext. The two uses must stay equal.
     */
    static final int COLUMN_LENGTH = 200;


    /**
     * MD properties have format:
     * table.table_name.MD.{descriptor_name}.
     * {CONF.plugin_property | Type}
     */
    public static final String MD_PROPERTY_PREFIX = "MD";

    public static final String PROP_READONLY_DATABASE_NAME
            = "database.isreadonly";
    Connection con;
    private String propertyTableName = null;
    int dbmsType;
    private PreparedStatement readerPreparedStatement;
    /**
     * Caching is off by default. When it is on, one reader statement lives until close().
     */
    private boolean cachePreparedStatement = false;
    boolean indexTable = false;


    /**
     * Creates an object for property handling using the given connection handler.
     * This constructor does not use the index tables.
     *
     * @deprecated by {@link #DatabaseProperties(beldetia.util.ConnectionHandler, boolean) }
     * @param conh The connection handler
     * @throws SQLException throws exception SQL error occurs
     */
    @Deprecated
    @SuppressWarnings("deprecation")
    public DatabaseProperties(ConnectionHandler conh) throws SQLException {
        // The deprecated form always uses table properties, not index-table properties.
        this(conh, false);
    }

    /**
     * Creates an object for property handling using the given connection handler.
     *
     * @param conh       The connection handler
     * @param indexTable Use the index table properties instead of the table properties.
     * @throws SQLException throws exception SQL error occurs
     */
    public DatabaseProperties(ConnectionHandler conh, boolean indexTable) throws SQLException {
        this.con = conh.getConnection();
        this.propertyTableName = conh.getPropertyTable();
        this.indexTable = indexTable;
        // The DBMS code is read once here. addProperty and the cached logic rely on this value.
        this.dbmsType = DatabaseOptions.getDBMSType(con);
    }

    /**
     * Returns with the property table's name.
     * @return the table's name which holds the properties.
     */
    public String getPropertyTableName() {
        return propertyTableName;
    }

    /**
     * Only the connection and property table name are replaced, and a cached reader statement is
     * released. dbmsType and indexTable keep their values from the constructor.
     */
    void setConnectionHandler(ConnectionHandler ch) throws SQLException {
        close();
        readerPreparedStatement = null;
        this.con = ch.getConnection();
        this.propertyTableName = ch.getPropertyTable();
    }

    private PreparedStatement getReaderPreparedStatement() throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("sql=%s, propery table name=%s",READER_SQL, propertyTableName));
        }
        // [TABLENAME] in READER_SQL is replaced with the property table name. The property name is
        // bound later as parameter 1.
        return SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con,READER_SQL, propertyTableName);
    }


    /**
     * Returns with the value of the property.
     *
     * @param name name of the property
     * @return The property's value if it exists, <code>null</code> otherwise.
     * @throws SQLException throws exception SQL error occurs
     */
    public String getProperty(String name) throws SQLException {
        // The existence flag is not needed by public callers, so a throwaway array receives it.
        return getProperty(name, new boolean[1]);
    }

    private boolean propertyExists(String name) throws SQLException {
        // the problem is that function returns with null, the query returns
        // with prop_name but there is no prop_value.
        final boolean[] exists = new boolean[1];
        // The value is discarded, and only the existence flag set by getProperty is used.
        getProperty(name, exists);
        return exists[0];
    }

    private String getProperty(String name, boolean[] exists) throws SQLException {
        String value = null;
        PreparedStatement stmt = null;
        try {
            ResultSet rs = null;
            try {
                if (cachePreparedStatement) {
                    if (readerPreparedStatement == null) {
                        readerPreparedStatement = getReaderPreparedStatement();
                    }
                    stmt = readerPreparedStatement;
                } else {
                    stmt = getReaderPreparedStatement();
                }
                stmt.setString(1, name);
                rs = stmt.executeQuery();
                // The flag is reset only after the query succeeded. If executeQuery throws, the
                // caller's array keeps whatever it held before.
                exists[0] = false;
                if (rs.next()) {
                    exists[0] = true;
                    value = rs.getString(1);
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }
            }
            // A NULL here means either no row or a row with only an extended value. Both cases
            // cost a second query through getExtendedProperty.
            if (value == null) {
                value = getExtendedProperty(name);
            }
        } finally {
            // A cached reader statement is deliberately left open for reuse. Only close() releases
            // it. Non-cached statements are closed after every lookup.
            if (stmt != null && !cachePreparedStatement) {
                stmt.close();
            }
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest(String.format("[%s]: returning %s", name,value));
        }
        return value;
    }

    private String getExtendedProperty(String name) throws SQLException {
        String value = null;
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("sql=%s, propery table name=%s, name=%s",READER_EXTENDED_SQL, propertyTableName,name));
        }

        PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con,READER_EXTENDED_SQL, propertyTableName);
        try {
            stmt.setString(1, name);
            ResultSet rs = stmt.executeQuery();
            try {
                if (rs.next()) {
                    // The bytes come from prop_value_ext and are decoded back to a String. A NULL
                    // column leaves the result null.
                    byte[] data = DatabaseTools.readBytes(rs, 1);

                    if (data != null) {
                        value = ByteArrayConverterUtil.convertToString(data);
                    }
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        return value;
    }

    /**
     * Returns with the integer value of the property.
     * Returns <code>Integer.MIN_VALUE</code> if the property does not exist.
     *
     * @param name name of the property
     * @return The property's value if it exists, <code>Integer.MIN_VALUE</code> otherwise.
     * @throws SQLException throws exception SQL error occurs
     */
    public int getIntProperty(String name) throws SQLException {
        String s = getProperty(name);
        if (s != null) {
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
                // The new exception names the property, not the offending text, and it carries no
                // cause.
                throw new NumberFormatException(
                        "ERROR: Cannot parse integer property \"" + name + "\" in property table"
                );
            }
        } else {
            // This sentinel is indistinguishable from a stored "-2147483648". Callers such as
            // getTableType treat it as "not set".
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Inserts the specified property into the table.
     * If the property value is null, then deletes the property.
     *
     * @param name  name of the property
     * @param value value of the property
     * @throws SQLException throws exception SQL error occurs
     */
    public void addProperty(String name, String value) throws SQLException {
        // A null value deletes the row instead of inserting, so the table never gets a row created
        // with a null value through this method.
        if (value == null) {
            deleteProperty(name);
            return;
        }

        boolean extended = false;
        // Values longer than COLUMN_LENGTH characters go to the binary prop_value_ext column.
        // Exactly 200 characters still fit in prop_value, but 201 do not. The test counts Java
        // chars, not encoded bytes.
        if (value.length() > COLUMN_LENGTH) {
            extended = true;
        }
        final String sql = extended ? INSERTER_EXTENDED_SQL : INSERTER_SQL;   
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("sql=%s, propery table name=%s, name=%s",sql, propertyTableName,name));
        }
        PreparedStatement pstmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, sql, propertyTableName);
        InputStream is = null;
        try {
            pstmt.setString(1, name);

            if (extended) {
                // prop_value is written as NULL on purpose. getProperty reads prop_value first and
                // falls back to prop_value_ext only when it finds NULL there.
                pstmt.setNull(2, java.sql.Types.VARCHAR);
                // With dbmsType 7 the bytes are bound directly. Every other DBMS gets them as a
                // stream.
                if (dbmsType == 7) {
                    pstmt.setBytes(3,
                            ByteArrayConverterUtil.convertToByteArray(value));
                } else {
                    is = new ByteArrayInputStream(
                            ByteArrayConverterUtil.convertToByteArray(value));
                    pstmt.setBinaryStream(3, is, ByteArrayConverterUtil.convertToByteArray(value).length);
                }
            } else {
                pstmt.setString(2, value);
            }
            pstmt.execute();
        } finally {
            pstmt.close();
            // The stream is closed after the statement. An IOException from closing it is wrapped
            // as SQLException.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    throw new SQLException(e);
                }
            }
        }
    }

    /**
     * Updates the value of the property.
     * If value is null, then the property will be removed.
     *
     * @param name  name of the property
     * @param value new value of the property
     * @throws SQLException throws exception SQL error occurs
     */
    public void updateProperty(String name, String value) throws SQLException {
        // A null value deletes the row, the same as in addProperty and setProperty.
        if (value == null) {
            deleteProperty(name);
            return;
        }

        boolean extended = false;
        if (value.length() > COLUMN_LENGTH)
            extended = true;
        final String sql = extended ? UPDATE_EXTENDED_SQL : UPDATE_SQL;
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("sql=%s, propery table name=%s, name=%s",sql, propertyTableName,name));
        }
        PreparedStatement pstmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, sql, propertyTableName);
        try {
            if (extended) {
                // prop_value must be cleared here. If it were not, an older short value would keep
                // shadowing the new extended one, because readers prefer a non-null prop_value.
                pstmt.setString(1, null);
                pstmt.setBytes(2, ByteArrayConverterUtil.convertToByteArray(value));
                pstmt.setString(3, name);
            } else {
                // prop_value_ext is left unchanged when a value shrinks to 200 characters or
                // fewer. The stale bytes are never returned, because readers stop at the now
                // non-null prop_value.
                pstmt.setString(1, value);
                pstmt.setString(2, name);
            }
            // If no row has this name, nothing is changed and no error is raised. setProperty
            // checks for existence first for that reason.
            pstmt.executeUpdate();
        } finally {
            pstmt.close();
        }
    }

    /**
     * Sets the specified property.
     * If the property does not exist, then it is created with the
     * specified value.
     * If the property exists, then it's value will be updated with the
     * specified value.
     * If value is null, then the property will be removed.
     *
     * @param name  name of the property
     * @param value value of the property
     * @throws SQLException throws exception SQL error occurs
     */
    public void setProperty(String name, String value) throws SQLException {
        if (value == null) {
            deleteProperty(name);
        } else {
            // setProperty cannot rely on a null from getProperty to mean "absent". A row can exist
            // with both value columns NULL, and inserting it again would hit the primary key on
            // prop_name.
            if (!propertyExists(name)) {
                addProperty(name, value);
            } else {
                updateProperty(name, value);
            }
        }
    }

    /**
     * Enables or disables duplicate filtering for the given table.
     *
     * @param tableName table's name
     * @param value     value of the parameter
     * @throws SQLException throws exception SQL error occurs
     */
    public void setDuplicateFilteringOption(String tableName, boolean value)
            throws SQLException {
        String propertyValue = String.valueOf(value);
        setTableProperty(tableName, "duplicateFiltering", propertyValue);
    }

    /**
     * Sets the absolute stereo option for the given table.
     *
     * @param tableName table's name
     * @param value     value of the parameter
     * @throws SQLException throws exception SQL error occurs
     */
    public void setAbsoluteStereoOption(String tableName, boolean value)
            throws SQLException {
        String propertyValue = String.valueOf(value);
        setTableProperty(tableName, "absoluteStereo", propertyValue);
    }

    /**
     * Enables or disables tautomer duplicate filtering for the given table.
     *
     * @param tableName table's name
     * @param value     value of the parameter
     * @throws SQLException throws exception SQL error occurs
     */
    public void setTautomerDuplicateFilteringOption(String tableName,
                                                    boolean value) throws SQLException {
        String propertyValue = String.valueOf(value);
        setTableProperty(tableName, "tautomerDuplicateFiltering",propertyValue);
    }

    /**
     * Sets the standardizer config for the given table.
     *
     * @param tableName table's name
     * @param value     value of the parameter
     * @throws SQLException throws exception SQL error occurs
     */
    public void setStandardizerConfigOption(String tableName, String value)
            throws SQLException {
        setTableProperty(tableName, "standardizerConfig", value);
    }

    /**
     * Set a property for table.
     * The key is:
     * table.{tablename}.{property name} = property value.
     *
     * @param tableName    name of the table
     * @param propName     name of the property
     * @param propValue    value of the property
     * @throws SQLException throws exception SQL error occurs
     */
    public void setTableProperty(String tableName, String propName, String propValue)
            throws SQLException {
        setProperty(tablePrefix(tableName) + "." + propName, propValue);
    }

    /**
     * Returns with a table property.
     * The key is:
     * table.{tablename}.{property name} = property value.
     *
     * @param tableName    name of the table
     * @param propName     name of the property
     * @return Returns with the value of property or null if not found.
     * @throws SQLException throws exception SQL error occurs
     */
    public String getTableProperty(String tableName, String propName) throws SQLException {
        return this.getProperty(tablePrefix(tableName) + "." + propName);
    }

    /**
     * Returns with the integer value of a table property.
     * <br>The key is:<br>
     * table.{tablename}.{property name} = property value.<br>
     * The value is interpreted as an integer number.
     *
     * @param tableName    name of the table
     * @param propName     name of the property
     * @return Returns with the value of the property.
     * @throws IllegalArgumentException when the specific property is not found
     * @throws NumberFormatException    when the specific property cannot be
     *                                   parsed as an integer number
     * @throws SQLException             throws exception SQL error occurs
     */
    public int getTableIntProperty(String tableName, String propName)
    throws IllegalArgumentException, NumberFormatException, SQLException {
        String strValue = getProperty(tablePrefix(tableName) + "." + propName);
        if (strValue != null) {
            try {
                return Integer.parseInt(strValue);

            } catch (NumberFormatException e) {
                throw new NumberFormatException(String.format(
                        "Integer property \"%s\" of table \"%s\" cannot be parsed.",
                        propName, tableName));
            }
        } else {
            throw new IllegalArgumentException(String.format("Property \"%s\" is not found for table \"%s\".",
                    propName, tableName));
        }
    }

    /**
     * Deletes a table's property.
     * <br>The key is:<br>
     * table.{tablename}.{property name} = property value.
     *
     * @param tableName    name of the table
     * @param propName     name of the property
     * @throws SQLException throws exception SQL error occurs
     */
    public void deleteTableProperty(String tableName, String propName) throws SQLException {
        deleteProperty(tablePrefix(tableName) + "." + propName);
    }

    /**
     * Deletes all properties which are linked to the table.
     * (molecular descriptors, fingerprint parameters, etc.)
     *
     * @param tableName    name of the table
     * @throws SQLException throws exception SQL error occurs
     */
    public void deleteTableProperties(String tableName) throws SQLException {
		String tableNameWithSchema = TableInfo.getTableNameWithSchema(con, tableName);
        //delete table properties
		if (logger.isLoggable(Level.FINER)) {
			logger.finer(String.format("sql=%s, propery table name=%s, table name with schema=%s",
				DELETE_LIKE_SQL, propertyTableName,tableNameWithSchema));
		}
        PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con,DELETE_LIKE_SQL, propertyTableName);
        try {
            // The leading % lets this pattern also match "idxtable.<name>." keys. Both table and
            // index-table properties of this name are therefore removed, whatever indexTable is
            // set to.
            stmt.setString(1, "%table." + tableNameWithSchema + ".%");
            stmt.executeUpdate();
            //delete update properties
            stmt.setString(1, "%update." + tableNameWithSchema + ".%");
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }
    }

    /**
     * Set a property for MD.
     * The key is:
     * table.{tablename}.MD.{descriptor name}.{property name} = property value.
     *
     * @param tableName    name of the table
     * @param descrName    name of the descriptor
     * @param propName     name of the property
     * @param propValue    value of the property
     * @throws SQLException throws exception SQL error occurs
     */
    public void setMDTableProperty(String tableName, String descrName,
                                   String propName, String propValue)
            throws SQLException {
        setProperty(tablePrefix(tableName) + "." + MD_PROPERTY_PREFIX + "."
                + descrName + "." + propName, propValue);
    }


    /**
     * Returns with a table property if exist, <code>null</code> otherwise.
     * The key is:
     * table.{tablename}.MD.{descriptor name}.{property name} = property value.
     *
     * @param tableName    name of the table
     * @param descrName    name of the descriptor
     * @param propName     name of the property
     * @return the value of the property if exist, <code>null</code> otherwise.
     * @throws SQLException throws exception SQL error occurs
     */
    public String getMDTableProperty(String tableName, String descrName,
                                     String propName) throws SQLException {
        return getProperty(tablePrefix(tableName) + "." + MD_PROPERTY_PREFIX
                + "." + descrName + "." + propName);
    }

    /**
     * Deletes a table property.
     *
     * @param tableName    name of the table
     * @param descrName    name of the descriptor
     * @param propName     name of the property
     * @throws SQLException throws exception SQL error occurs
     */
    public void deleteMDTableProperty(String tableName, String descrName,
                                      String propName) throws SQLException {
        deleteProperty(tablePrefix(tableName) + "." + MD_PROPERTY_PREFIX + "." + descrName + "." + propName);
    }


    /**
     * Increments a property.
     * If the property does not exist, it will be created
     * and the value will be 1.
     *
     * @param name name of the property
     * @return The property's value after the increment.
     * @throws SQLException throws exception SQL error occurs
     */
    public long incrementProperty(String name) throws SQLException {
        // A missing property starts at 1. A stored "41" becomes 42. Non-numeric text throws
        // NumberFormatException from parseLong. The read and the write are separate statements.
        long value = 0;
        String s = getProperty(name);
        if (s == null) {
            addProperty(name, "1");
            value = 1;
        } else {
            value = Long.parseLong(s);
            value++;
            updateProperty(name, Long.toString(value));
        }
        return value;
    }

    /**
     * Deletes the specified property from the table.
     *
     * @param name name of the property
     * @throws SQLException throws exception SQL error occurs
     */
    public void deleteProperty(String name) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("sql=%s, propery table name=%s, name=%s",DELETE_SQL, propertyTableName,name));
        }
        PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, DELETE_SQL, propertyTableName);
        try {
            stmt.setString(1, name);
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }
    }


    /**
     * Private function to create the SQL string for the
     * table creation.
     *
     * @param conh   connection handler for he database
     * @param mySqlTableType MySQL table type if mySqlMode is defined as any mode
     * @param constraintNeeded should we explicitly specify a constraint?
     * @param parameters map of parameters for prepared statement
     * @return table creation SQL string
     * @throws SQLException throws exception SQL error occurs
     */
    private static String createCreateStatement(ConnectionHandler conh, boolean constraintNeeded, int mySqlTableType, Map<String, String> parameters) throws SQLException {
        TypeConverter tc = new TypeConverter(conh.getConnection());
        String propertyTableName = conh.getPropertyTable();
        int dbmsType = DatabaseOptions.getDBMSType(conh.getConnection());
        // The extended column uses the driver's local name for LONGVARBINARY. For dbmsType 6 an
        // explicit "(1M)" size is appended to it.
        String typeName = tc.getLocalTypeByCode(java.sql.Types.LONGVARBINARY);
        if (dbmsType == 6) {
            typeName += "(1M)";
        }

        // These entries fill the [TABLENAME], [CONSTRAINT], [VARCHARTYPENAME] and [TYPENAME]
        // placeholders. createPropertyTable hands this same map to SqlInjectionSafe, so the keys
        // must match the bracketed names in the SQL text.
        parameters.put("TABLENAME", propertyTableName);
		// The trailing space is required. "PRIMARY KEY" is appended right after the placeholder,
		// giving "... CONSTRAINT Constraint_X_PK PRIMARY KEY".
		parameters.put("CONSTRAINT", "Constraint_" + propertyTableName + "_PK ");
        parameters.put("VARCHARTYPENAME", tc.getLocalTypeByCode(java.sql.Types.VARCHAR));
        parameters.put("TYPENAME", typeName);
        // Columns are created in the order name, value, extended value. getMdProperties and
        // getTableProperties read column 3 of "SELECT *" as prop_value_ext, so this order must not
        // change.
        String sql = "CREATE TABLE [TABLENAME] (\n"
                + "\t" + DatabaseProperties.NAME_COLUMN + " [VARCHARTYPENAME] (" + DatabaseProperties.COLUMN_LENGTH + ") NOT NULL "
                + (constraintNeeded ? "CONSTRAINT [CONSTRAINT]" : "")
                + "PRIMARY KEY,\n\t"
                + DatabaseProperties.VALUE_COLUMN + " [VARCHARTYPENAME] (" + DatabaseProperties.COLUMN_LENGTH + "), "
                + DatabaseProperties.VALUE_COLUMN_EXT + " [TYPENAME]";
        sql += ")";
        // The ENGINE clause is added only for dbmsType 3 with a non-zero table type. For any other
        // dbmsType, mySqlTableType is ignored, even values that would otherwise throw.
        if (dbmsType == 3 && mySqlTableType != MYSQL_TABLE_TYPE_DEFAULT) {
            sql += " ENGINE=";

            switch (mySqlTableType) {
                case MYSQL_TABLE_TYPE_INNODB:
                    sql += "INNODB;";
                    break;
                case MYSQL_TABLE_TYPE_MYISAM:
                    sql += "MyISAM;";
                    break;
                // For dbmsType 3, only 0, 1 and 2 are accepted. Any other non-zero value fails
                // here, before any SQL is run.
                default:
                    throw new IllegalStateException("MySQL table type " + mySqlTableType + " is not supported");
            }
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("sql=%s",sql));
        }
        return sql;
    }

    /**
     * Returns true if the property table exists, otherwise returns false.
     *
     * @param conh connection handler for the database
     * @return Returns true if the property table exists, otherwise returns false.
     */
    public static boolean propertyTableExists(ConnectionHandler conh) {
        try {
            // Any SQLException, including one from a broken connection, is reported as "table does
            // not exist".
            return TableUtil.isTableExists(conh.getConnection(), conh.getPropertyTable());
        } catch (SQLException e) {
            logger.throwing("DatabaseProperties", "propertyTableExists", e);
            return false;
        }
    }

    /**
     * Creates a JChem Property table.
     *
     * @param conh connection handler for the database. 
	 *             The database user must have CREATE TABLE permission.
     * @throws SQLException throws exception SQL error occurs
     */
    public static void createPropertyTable(ConnectionHandler conh) throws SQLException {
        createPropertyTable(conh, 0);
    }

    /**
     * Creates a JChem Property table.
     *
     * @param conh connection handler for the database.
	 *             The database user must have CREATE TABLE permission.
     * @param mySqlTableType table type if DBMS is MySQL. See values in {@link TableTypeConstants}
     * @throws SQLException throws exception SQL error occurs
     */
    public static void createPropertyTable(ConnectionHandler conh, int mySqlTableType) throws SQLException {

        final Connection con = conh.getConnection();
        DatabaseOptions dbOptions = new DatabaseOptions(conh);
        boolean constraintNeeded = dbOptions.constraintNeededForPrimaryKey;
        Map<String, String> parameters = Maps.newHashMap();
        String sql = createCreateStatement(conh, constraintNeeded, mySqlTableType, parameters);
        final PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, sql, parameters);
        try {
            // The statement takes its SQL text and placeholder values from createCreateStatement,
            // which filled the parameters map above.
            stmt.executeUpdate();
        } catch (SQLException e) {
            System.err.println("Error executing statement:\n" + sql);
            e.fillInStackTrace();
            throw e;
        } finally {
            stmt.close();
		}
		// The options are saved and the cache registration table is created only after the CREATE
		// succeeded. A failure above rethrows and skips both steps.
		dbOptions.save(conh);
		TableInfo.createCacheRegistrationTableWithProperty(conh);
    }

    /**
     * Returns with the names of tables involved in structure search.
     *
     * @return Returns with the names of tables involved in structure search.
     * @throws SQLException throws exception SQL error occurs
     */
    public Vector<String> getStructureTableNames() throws SQLException {
        Vector<String> names = new Vector<String>();
        // The prefix lengths are 6 for "table." and 9 for "idxtable.". The suffix is 25
        // characters. "table.MOLS.fingerprint.numberOfBits" therefore yields "MOLS".
        final String start = indexTable ? "idxtable." : "table.";
        final String end = ".fingerprint.numberOfBits";
		String likeCondition = start + "%" + end;
		if (logger.isLoggable(Level.FINER)) {
			logger.finer(String.format("sql=%s, property table name=%s, like condition=%s",
				GET_SQL, propertyTableName,likeCondition));
		}
        PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con,GET_SQL, propertyTableName);
        try {
            stmt.setString(1, likeCondition);
            ResultSet rs = stmt.executeQuery();
            try {
                while (rs.next()) {
                    String nameColumn = rs.getString(1);
                    // The name is trimmed before being cut by fixed prefix and suffix lengths.
                    // Otherwise surrounding whitespace would shift the cut.
                    nameColumn = nameColumn.trim();
                    String name = nameColumn.substring(start.length(),
                            nameColumn.length() - end.length());
                    names.addElement(name);
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest(String.format("Structure tables: %s",names));
		}
		return names;
    }

    /**
     * Returns with the name of molecular descriptors which belong to
     * a table.
     *
     * @param tableName table name
     * @return names of molecular descriptors
     * @throws SQLException throws exception SQL error occurs
     */
    public String[] getMolecularDescriptors(String tableName)
            throws SQLException {
        // Only descriptors that have a ".Type" key are listed. CONF entries without a Type key do
        // not show up.
        String propsPrefix = tablePrefix(tableName) + ".MD.";
        String postFix = ".Type";
        return getNames(propsPrefix, postFix);
    }

    /**
     * Returns true if molecular descriptor is defined at all, otherwise returns false.
     * @return true if any table has a molecular descriptor
     * @throws SQLException throws exception SQL error occurs
     */
    public boolean isMolecularDescriptorDefined() throws SQLException {
        // This pattern spans every table and matches both "table." and "idxtable." keys. One row
        // is enough for true.
        String prop = "%table.%.MD.%.Type";
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("sql=%s, propery table name=%s",GET_SQL, propertyTableName));
        }
        PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con,GET_SQL, propertyTableName);
        try {
            stmt.setString(1, prop);
            ResultSet rs = stmt.executeQuery();
            try {
                return rs.next();
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
    }

    private void jchemTablesOnly() {
        if (indexTable) {
            throw new UnsupportedOperationException(
                    "This operation doesn't support JChem Cartridge index tables.");
        }
    }

    /**
     * Returns with the config names for a defined molecular descriptor.
     *
     * @param tableName    table name
	 * @param descriptorName name of the molecular descriptor
     * @return configurations for a molecular descriptor in a defined table.
     * @throws SQLException throws exception SQL error occurs
     */
    public String[] getMDConfigs(String tableName, String descriptorName)
            throws SQLException {
        final String propsPrefix = tablePrefix(tableName) + "." + MD_PROPERTY_PREFIX + "." + descriptorName + ".CONF.";
		if (logger.isLoggable(Level.FINER)) {
			logger.finer(String.format("sql=%s, property table name=%s, descriptor name=%s",
					GET_ORDERED_SQL, propertyTableName,descriptorName));
		}
        // The list keeps the ORDER BY order, and the copy below preserves it in the array.
        List<String> mdConfigs = new Vector<String>();
        PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con,GET_ORDERED_SQL, propertyTableName);
        try {
            stmt.setString(1, propsPrefix + "%");
            ResultSet rs = stmt.executeQuery();
            try {
                while (rs.next()) {
                    String nameColumn = rs.getString(1);
                    // Only the prefix is stripped, so each result is the plugin property name
                    // after "CONF.". Rows arrive sorted by prop_name because of GET_ORDERED_SQL.
                    String name = nameColumn.substring(propsPrefix.length());
                    mdConfigs.add(name);
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        String[] configs = new String[mdConfigs.size()];
        for (int i = 0; i < configs.length; ++i) {
            configs[i] = mdConfigs.get(i);
        }
        return configs;
    }

    /**
     * Should be called before structure table name is used.
     * @param tableName structure table name.
     * @return the property name prefix of the table.
     */
    String tablePrefix(String tableName) throws SQLException {
        // Every table-scoped key is built here. It is "table." or "idxtable." followed by the
        // schema-qualified table name. For a table resolving to MOLS, the duplicate filter key is
        // "table.MOLS.duplicateFiltering".
        return (indexTable ? "idxtable." : "table.") + 
		TableInfo.getTableNameWithSchema(con, tableName);
    }

    /**
     * Get molecular descriptor properties by table name and descriptor type.
     * @param tableName        table name
     * @param descriptorID     descriptor id.
     * @return descriptor properties in a Properties object.
	 * @throws SQLException  throws exception SQL error occurs.
     */
    public Properties getMdProperties(String tableName, String descriptorID)
            throws SQLException {
        String prefix = tablePrefix(tableName) + "."
                + MD_PROPERTY_PREFIX + "." + descriptorID + ".";

        Properties properties;
		if (logger.isLoggable(Level.FINER)) {
			logger.finer(String.format("sql=%s, property table name=%s, descriptor id=%s",
					GET_ALL_SQL, propertyTableName,descriptorID));
		}
        PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, GET_ALL_SQL,propertyTableName);
        try {
            stmt.setString(1, prefix + "%");
            ResultSet rs = stmt.executeQuery();
            try {
                Properties props = new Properties();
                while (rs.next()) {
                    String name = rs.getString(NAME_COLUMN);
                    String value = rs.getString(VALUE_COLUMN);
                    if (value == null) {
                        // Column 3 is prop_value_ext, according to the column order in the CREATE
                        // TABLE. It is read only when prop_value is NULL.
                        value = DatabaseTools.readString(rs, 3);
                    }
                    // Rows whose two value columns are both NULL are skipped. Keys are kept in
                    // full, prefix included, unlike getTableProperties.
                    if (value != null) {
                        props.setProperty(name, value);
                    }
                }
                properties = props;
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }

        return properties;
    }

    /**
     * Returns with the names of defined molecular descriptors in a table.
     *
     * @param tableName name of the table
     * @return names of defined descriptors
     * @throws java.sql.SQLException throws exception SQL error occurs
     */
    public String[] getMolecularDescriptorNames(String tableName)
            throws SQLException {
        // The descriptor lookup gets a new handler around this object's connection, property table
        // name and index-table flag.
        MDTableHandler handler = new MDTableHandler(
                new ConnectionHandler(con, propertyTableName),
                tableName,
                indexTable);
        return handler.getMolecularDescriptors();
    }


    /**
     * Delete all properties belonging to a given molecular descriptor.
     *
     * @param tableName name of the table
     * @param descriptorID descriptor object name.
     * @throws java.sql.SQLException throws exception SQL error occurs
     */
    void deleteMDProperties(String tableName, String descriptorID)
            throws SQLException {
        String prefix = tablePrefix(tableName) + "."
                + MD_PROPERTY_PREFIX + "." + descriptorID + ".";
		if (logger.isLoggable(Level.FINER)) {
			logger.finer(String.format("sql=%s, property table name=%s, descriptor id=%s",
					DELETE_LIKE_SQL, propertyTableName,descriptorID));
		}
        PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con,DELETE_LIKE_SQL, propertyTableName);
        try {
            stmt.setString(1, prefix + "%");
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }
    }

    /**
     * Gets all synthesis names
     *
     * @return the names of syntheses.
     * @throws java.sql.SQLException throws exception if SQL error occurs
     */
    String[] getSynthesisNames() throws SQLException {
        // Synthesis properties are not supported in index-table mode and throw before any query
        // runs.
        jchemTablesOnly();
        String propsPrefix = "synthesis.";
        String postFix = ".Settings";
        return getNames(propsPrefix, postFix);
    }

    private String[] getNames(String propsPrefix, String postFix) throws SQLException {
		String likeCondition = propsPrefix + "%" + postFix;
		if (logger.isLoggable(Level.FINER)) {
			logger.finer(String.format("sql=%s, property table name=%s, like condition=%s",
					GET_SQL, propertyTableName,likeCondition));
		}
        List<String> namesList = new ArrayList<String>();
        PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con,GET_SQL, propertyTableName);
        try {
            stmt.setString(1, likeCondition);
            ResultSet rs = stmt.executeQuery();
            try {
                while (rs.next()) {
                    String nameColumn = rs.getString(1);

                    // Prefix and suffix are both stripped. "synthesis.A.Settings" gives "A", and
                    // "table.MOLS.MD.logp.Type" gives "logp".
                    String name = nameColumn.substring(propsPrefix.length(),
                            nameColumn.length() - postFix.length());
                    namesList.add(name);
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        String[] names = new String[namesList.size()];
        for (int i = 0; i < names.length; ++i)
            names[i] = namesList.get(i);
        return names;
    }

    /**
     * Deletes all synthesis properties for a synthesis name
     *
     * @param synthesisName name of the synthesis
	 * @throws SQLException throws exception SQL error occurs
     */
    void deleteSynthesisProperties(String synthesisName) throws SQLException {
        String prefix = "synthesis." + synthesisName + ".";
		if (logger.isLoggable(Level.FINER)) {
			logger.finer(String.format("sql=%s, property table name=%s, synthesis name=%s",
					DELETE_LIKE_SQL, propertyTableName,synthesisName));
		}
        PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con,DELETE_LIKE_SQL, propertyTableName);
        try {
            stmt.setString(1, prefix + "%");
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }
    }

    /**
     * Returns with true if class use prepared statement
     *
     * @return true if class use prepared statement
     */
    public boolean isUsePreparedStatement() {
        return this.cachePreparedStatement;
    }

    /**
     * Marks whether the class use prepared statement.
     *
     * @param usePreparedStatement true - class will use prepared statement.
     */
    public void setUsePreparedStatement(boolean usePreparedStatement) {
        this.cachePreparedStatement = usePreparedStatement;
    }


    /**
     * Returns the names of columns for which ChemTerms are defined.<br>
     * The names will be in uppercase, independently from their original
     * representation in the database.
     *
     * @param tableName The structure table name.
     * @return The names of columns in uppercase for which ChemTerms are defined.
	 * @throws SQLException            throws exception SQL error occurs
     */
    public String[] getChemTermColumns(String tableName) throws SQLException {
		String tableNameWithSchema = TableInfo.getTableNameWithSchema(con, tableName);
        final String propsPrefix = CTColumnPropUtil.getChemTermColumnPropNamePfx(tableNameWithSchema, indexTable);
		if (logger.isLoggable(Level.FINER)) {
			logger.finer(String.format("sql=%s, property table name=%s, props prefix=%s",
					GET_SQL, propertyTableName,propsPrefix));
		}
        List<String> ctColNames = new Vector<String>();
        PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con,GET_SQL, propertyTableName);
        try {
            stmt.setString(1, propsPrefix + "%");
            ResultSet rs = stmt.executeQuery();
            try {
                while (rs.next()) {
                    String propName = rs.getString(1);
                    // Everything after the last dot is taken as the column name. A key ending in
                    // ".mass" yields "MASS".
                    int lastDotPos = propName.lastIndexOf('.');
                    String colName = propName.substring(lastDotPos + 1);
                    ctColNames.add(colName.toUpperCase());
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        return ctColNames.toArray(new String[ctColNames.size()]);
    }

    /**
     * @return true if at least one ChemTerm is linked to a structure column.
     * @throws java.sql.SQLException throws exception SQL error occurs
     */
    public boolean isChemTermColumnDefined() throws SQLException {
        // Like the descriptor check, this spans all tables and both key prefixes, and returns true
        // on the first matching row.
        String prop = "%table.%.chemTermColumn.%";
        PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con,GET_SQL, propertyTableName);
        try {
            stmt.setString(1, prop);
            ResultSet rs = stmt.executeQuery();
            try {
                return rs.next();
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
    }


    /**
     * Sets a ChemTerm expression to fill up the column.
     *
     * @param tableName  structure table name.
     * @param columnName name of the column to set.
     * @param expression ChemTerm expression.
     * @throws SQLException            throws exception SQL error occurs
     *
     */
    public void setChemTermForColumn(String tableName, String columnName, String expression)
            throws SQLException {
		String tableNameWithSchema = TableInfo.getTableNameWithSchema(con, tableName);
        // A null expression deletes the ChemTerm entry, through setProperty.
        String name = CTColumnPropUtil.getChemTermColumnPropName(tableNameWithSchema, indexTable, columnName);
        String value = expression;
        setProperty(name, value);
    }

    /**
     * Returns a ChemTerm expression to fill up the column.
     *
     * @param tableName  structure table name.
     * @param columnName name of the column to set.
     * @return expression ChemTerm expression.
     * @throws SQLException            throws exception SQL error occurs
     *
     */
    public String getChemTermForColumn(String tableName, String columnName)
            throws SQLException {
		String tableNameWithSchema = TableInfo.getTableNameWithSchema(con, tableName);
        return getProperty(CTColumnPropUtil.getChemTermColumnPropName(tableNameWithSchema, indexTable, columnName));
    }

    /**
     * Delete a ChemTerm expression linked to a column.
     *
     * @param tableName  structure table name.
     * @param columnName name of the column to set.
     * @throws SQLException            throws exception SQL error occurs
     *
     */
    public void deleteChemTermForColumn(String tableName, String columnName)
            throws SQLException {
		String tableNameWithSchema = TableInfo.getTableNameWithSchema(con, tableName);
        deleteProperty(CTColumnPropUtil.getChemTermColumnPropName(tableNameWithSchema, indexTable, columnName));
    }

    /**
     * Returns the structure table type of one table.<br>
     * If the type is not set, 2 is returned.
     *
     * @param tableName The structure table name
     * @return Returns with the table type
	 * @throws SQLException            throws exception SQL error occurs
     */
    public int getTableType(String tableName) throws SQLException {
        // Integer.MIN_VALUE marks a missing property, and that case defaults to type 2. A stored
        // value of Integer.MIN_VALUE also ends up as 2.
        int mode = getIntProperty(tablePrefix(tableName) + "." + "tableType");
        if (mode == Integer.MIN_VALUE) {
            mode = 2;
        }
        return mode;
    }

    /**
     * Sets the cache registration table name to the conventionally derived one. Returns the
     * cache registration table name. 
     * @return the cache registration table name
     * @throws SQLException 
     */
    public String setCacheRegistrationTableName() throws SQLException {
        // A name without a dot is first resolved to its schema-qualified form. A name that already
        // has a dot is used as is, so "S.JChemProperties" becomes "S.JChemProperties_CR".
        String tableName =
          propertyTableName.indexOf('.') == -1 ?
          TableInfo.getTableNameWithSchema(con, propertyTableName) :
          propertyTableName;
        String cacheRegTableName = tableName + "_CR";
        // The derived name is stored under "cache.registration_table", which is the key
        // getCacheRegistrationTableName reads.
        setProperty("cache.registration_table", cacheRegTableName);
        return cacheRegTableName;
    }

	/**
     * Returns the cache registration table name.
     * @return the cache registration table name
     * @throws SQLException
     */
	public String getCacheRegistrationTableName() throws SQLException {
		return getProperty("cache.registration_table");
	}

    /**
     * Returns if tautomer duplicate filtering is enabled on the table.
     *
     * property value -> return value
     *
     * not defined -> false
     *
     * defined as true -> true
     *
     * defined as anything else -> false
     *
     * @param tableName table name
     * @return <code>true</code> if the tautomer duplicate filtering can be
     * enabled at insertion. Note that this will return "false" if the table
     * type is 3 or 4.
     * @throws SQLException throws exception if SQL error occurs
     */
    public boolean isTautomerDuplicateFilteringEnabled(String tableName)
            throws SQLException {
        final int tableType = getTableType(tableName);
        // Table types 3 and 4 always report false, whatever the stored tautomerDuplicateFiltering
        // value is.
        if ((tableType == 4)
                || (tableType == 3)) {
            return false;
        } else {
            String prop = getProperty(tablePrefix(tableName) + "."
                    + "tautomerDuplicateFiltering");
            // The value is trimmed and compared case-insensitively, so " TRUE " enables filtering.
            if (null != prop && prop.trim().equalsIgnoreCase("true")) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns the tautomer equality mode set for the given table.
     *
     * Property value -> return value
     *
     * not defined -> the default type (
     * {@link TautomerTransformationMode#getDefault()}
     *
     * exists -> the recognized type
     *
     * @param tableName table name
     * @return the requested {@link TautomerTransformationMode} (never
     * <code>null</code>)
     * @throws SQLException throws exception if SQL error occurs
     */
    public TautomerTransformationMode getTautomerEqualityMode(String tableName)
            throws SQLException {
        String prop = getProperty(tablePrefix(tableName) + "."
                + "tautomerEqualityMode");
        if (prop == null) {
            return TautomerTransformationMode.getDefault();
        }
        try {
            // An unrecognized value is rethrown as IllegalArgumentException carrying the trimmed
            // text. It does not fall back to the default.
            return TautomerTransformationMode.getType(prop.trim());
        } catch (IllegalArgumentException e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "invalid type", e);
            }
            throw new IllegalArgumentException("Invalid tautomerization type: "
                    + prop.trim());
        }
    }

    /**
     * Returns the value of the genericTautomerProtectsChirality table property.
     *
     * Property value -> return value
     *
     * not defined -> true
     *
     * defined as true -> true
     *
     * defined as not true -> false
     *
     * @param tableName table name
     * @return <code>true</code> if the property is not defined or is true,
     * otherwise <code>false</code>
     * @throws SQLException throws exception if SQL error occurs
     */
    @Deprecated
    public boolean isGenericTautomerProtectsChirality(String tableName)
            throws SQLException {
        final String prop = getProperty(tablePrefix(tableName) + "."
                + "genericTautomerProtectsChirality");
        // A missing property counts as true here. Only a defined value other than "true" gives
        // false.
        if (prop == null || prop.trim().equalsIgnoreCase("true")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the value of the switchOffAllProtections table property.
     *
     * Property value -> return value
     *
     * not defined -> false
     *
     * defined as true -> true
     *
     * defined as not true -> false
     *
     * @param tableName table name
     * @return <code>true</code> if the property is defined as true,
     * otherwise <code>false</code>
     * @throws SQLException throws exception if SQL error occurs
     */
    @Deprecated
    public boolean isSetSwitchOffAllProtectionsForTDF(String tableName)
            throws SQLException {
        String prop = getProperty(tablePrefix(tableName) + "."
                + "switchOffAllProtections");
        if (prop != null && prop.trim().equalsIgnoreCase("true")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true if the database properties mark the database as readonly.
     * @return true if the database is marked as readonly in the properties
     * @throws SQLException 
     */
    public boolean isDatabaseReadonly() throws SQLException {
        String prop = getProperty(PROP_READONLY_DATABASE_NAME);
        // Only a missing value or "false" (trimmed, any case) means writable. Any other text, such
        // as "no" or "0", marks the database readonly.
        if (prop == null || prop.trim().equalsIgnoreCase("false")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Closes prepared statement.
     * @throws SQLException throws exception SQL error occurs
     */
    public void close() throws SQLException {
        // Only the cached reader statement is closed here. The connection belongs to the
        // ConnectionHandler and stays open.
        if (readerPreparedStatement != null) {
            readerPreparedStatement.close();
        }
    }

    /**
     * Returns with fingerprint parameters.
     * <br>
     * <b>fpParams[0]:</b> fingerprint.numberOfBits <br>
     * <b>fpParams[1]:</b> fingerprint.numberOfOnes <br>
     * <b>fpParams[2]:</b> fingerprint.numberOfEdges <br>
     *
     * @param tableName name of table, table specific fingerprint
     *                  parameters will be loaded from the properties table.
     * @return String array for the parameter values. If property is null that
     *                               element is null.
     * @throws SQLException throws exception SQL error occurs
     */
    public String[] getFingerprintParams(String tableName)
            throws SQLException {
        String[] fpParams = new String[3];
        String prefix = tablePrefix(tableName) + ".";
        // Each parameter is a separate query. Any element is null when its property is missing.
        fpParams[0] = getProperty(prefix + "fingerprint.numberOfBits");
        fpParams[1] = getProperty(prefix + "fingerprint.numberOfOnes");
        fpParams[2] = getProperty(prefix + "fingerprint.numberOfEdges");
        return fpParams;
    }

    /**
     * Get all properties of a table.
     * @param tableName name of table
     * @return properties of a table
     */
    public Map<String, String> getTableProperties(String tableName) throws SQLException {
        Map<String, String> tableProps = new HashMap<String, String>();
        final String prefix = tablePrefix(tableName) + ".";
		if (logger.isLoggable(Level.FINER)) {
			logger.finer(String.format("sql=%s, property table name=%s, prefix=%s",
					GET_ALL_SQL, propertyTableName,prefix));
		}
        PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, GET_ALL_SQL, propertyTableName);
        try {
            stmt.setString(1, prefix + "%");
            ResultSet rs = stmt.executeQuery();
            try {
                while (rs.next()) {
                    String name = rs.getString(NAME_COLUMN);
                    String value = rs.getString(VALUE_COLUMN);
                    if (value == null) {
                        value = DatabaseTools.readString(rs, 3);
                    }
                    // Keys are stored without the prefix, so "table.MOLS.absoluteStereo" becomes
                    // "absoluteStereo". A null value is still put into the map.
                    tableProps.put(name.substring(prefix.length()), value);
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        return tableProps;
    }

	/**
     * Returns true if duplicate filtering is enabled on the table.
     * Returns true if property exists and equals to "true".
     *
     * @param tableName table name
     * @return <code>true</code> if duplicate filtering was enabled at insertion.
     */
    public boolean isDuplicateFilteringOption(String tableName)
            throws SQLException {
        String prop = getProperty(tablePrefix(tableName) + "."
                + "duplicateFiltering");
        // This comparison is exact and case-sensitive, with no trim. Only the literal "true"
        // counts. That is what setDuplicateFilteringOption writes via String.valueOf.
        if (prop != null && prop.equals("true")) {
            return true;
        } else {
            return false;
        }
    }

	/**
     * Returns a content of JChem property table, useful
	 * for debugging purpose.
     * @return a content of JChem property table
	 * @throws SQLException 
     */
	public StringBuilder getAllProperties() throws SQLException {
		final StringBuilder sb = new StringBuilder(
			"\n===============Content of JChem property table ======================\n");
		if (logger.isLoggable(Level.FINER)) {
			logger.finer(String.format("sql=%s, property table name=%s",GET_ALL_ORDERED_SQL, propertyTableName));
		}

		PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con,GET_ALL_ORDERED_SQL, propertyTableName);
		try {
		    ResultSet rs = stmt.executeQuery();
		    try {
		        while (rs.next()) {
		            String propertyName = rs.getString(1);
		            // Each value is fetched with a separate getProperty call while this result set
		            // is still open. A property with both columns NULL prints as "null".
		            sb.append(propertyName).append("\n\t").append(getProperty(propertyName)).		                   
		               append("\n");
		        }
		    } finally {
		        rs.close();
		    }
		} finally {
		    stmt.close();
		}
		return sb;
	}

	/**
     * Should be used when cache registration table name is needed, but can be missing.
     * @param conh the connection handler
     * @return the cache registration table name
     * @throws SQLException 
     */
    public static String getCacheRegistrationTableName(ConnectionHandler conh) throws SQLException {
        // This is a fresh instance with statement caching off, so it holds no statement that needs
        // closing.
        DatabaseProperties dp = new DatabaseProperties(conh, false);
        return dp.getCacheRegistrationTableName();
    }

	/**
     * Returns the structure table or index table name with schema.
     * @param tableName the table name
     * @return the structure table or index table name with schema
     * @throws SQLException 
     */
	public String getTableNameWithSchema(String tableName) throws SQLException {
		return TableInfo.getTableNameWithSchema(con, tableName);
	}

    /**
     * Returns a code of DBMS.
     * The value can be found in {@link DatabaseOptions}
     * @return code of database type.
     */
    public int getDbmsType() {
        return dbmsType;
    }

	/**
     * Returns the cache updater type for the given table.
     * @param tableName table name
     * @return the cache updater type
     * @throws SQLException 
     */
	public CacheUpdaterType getCacheUpdaterType(String tableName) throws SQLException {
		String cacheUpdaterString = getTableProperty(tableName, "cacheUpdaterType");
		// A missing or blank value falls back to the default type. Any other text must match a
		// name exactly after trimming, or valueOf throws.
		if (cacheUpdaterString == null || cacheUpdaterString.trim().length() == 0) {
			return CacheUpdaterType.getDefaultType();
		} else {
			return CacheUpdaterType.valueOf(cacheUpdaterString.trim());
		}
	}

	/**
     * Stores the cache updater type for the table in the database.
     * @param tableName table name
     * @param cacheUpdaterType the cache updater type to be stored
     * @throws SQLException 
     */
	public void setCacheUpdaterType(String tableName, CacheUpdaterType cacheUpdaterType) throws SQLException {
		// The value is written with name(), so getCacheUpdaterType can read it back with valueOf.
		setTableProperty(tableName, "cacheUpdaterType", cacheUpdaterType.name());
	}
}
