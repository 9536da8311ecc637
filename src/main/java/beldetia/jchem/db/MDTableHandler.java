package beldetia.jchem.db;

import beldetia.descriptors.MDDBWriter;
import beldetia.descriptors.MDSet;
import beldetia.descriptors.MDWriterException;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jchem.base.storage.util.PersistenceUtil;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;

import com.beldetia.common.annotations.PublicAPI;
import com.google.common.collect.Maps;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * For managing Molecular Descriptor tables. Creating, deleting, updating
 * molecular descriptor tables.
 */
@PublicAPI
public class MDTableHandler {

    /** Molecular Descriptor property: Type of property. */
    public static final String MD_PROPERTY_TYPE = "Type";
    /** Molecular Descriptor property: Settings (configuration) of the molecular descriptor. */
    public static final String MD_PROPERTY_SETTINGS = "Settings";
    /** Molecular Descriptor property: Comment (longer description). */
    public static final String MD_PROPERTY_COMMENT = "Comment";
    /** Molecular Descriptor property: Indicates if the descriptor data should be updated on the insertion of new molecules. */
    public static final String MD_PROPERTY_UPDATE = "UpdateOnInsert";
    
    /**
     * Prefix for configuration items that are grouped together.
     */
    public static final String MD_PROPERTY_CONF_PREFIX = "CONF";
    
    /**
     * Bracketed names are replaced from the table names passed to
     * createPreparedStatementSqlInjectionSafe; only "?" marks bind values.
     */
    private static final String GET_MAX_ID_SQL =
        "SELECT MAX(cd_id) FROM [TABLENAME]";
    private static final String GET_IDS_SQL_ORDERED =
        "SELECT cd_id FROM [TABLENAME] ORDER BY " +
        "cd_id";
    private static final String GET_IDS_SQL =
        "SELECT cd_id FROM [TABLENAME]";
    private static final String DROP_TABLE_SQL =
        "DROP TABLE [TABLENAME]";
    private static final String GET_STRUCTURE_SQL =
        "SELECT cd_structure FROM [TABLENAME] WHERE cd_id=?";
    private static final String GET_SUBSELECT_SQL =
        "SELECT cd_id FROM [TABLENAME] WHERE cd_id NOT IN (SELECT cd_id from [MDTABLENAME])";
    
    private final ConnectionHandler conh;
    private final String strucTableName;
    private final DatabaseProperties dbProp;
    
    
    public MDTableHandler(ConnectionHandler conh, String strucTableName) throws SQLException {
        this(conh, strucTableName, false);
    }
    
    /**
     * @param tableName The name of the structure table
     */
    public MDTableHandler(ConnectionHandler conh, String tableName, boolean indexTable) throws SQLException {
        this.conh = conh;
        // The stored name always includes the schema, and every later query and property key uses
        // this form.
        this.strucTableName = TableInfo.getTableNameWithSchema(conh.getConnection(), tableName);
        dbProp = new DatabaseProperties(conh, indexTable);
        Vector<String> tableNames = dbProp.getStructureTableNames();
        // Names are compared in upper case, so the registered table matches regardless of case.
        Vector<String> tableNamesWithUpperCase = new Vector();
        for(String string : tableNames) {
            tableNamesWithUpperCase.add(string.toUpperCase());
        }
        if(!tableNamesWithUpperCase.contains(this.strucTableName.toUpperCase())) {
            throw new SQLException("Error: Table \"" + strucTableName + 
                    "\" is not defined in property table \"" + 
                    conh.getPropertyTable() + "\".");
        }
    }
    
    /**
     * Gets the name of the molecular descriptor table for the given structure
     * table and descriptor name.
     * @param strucTableName The name of the structure table with or without a schema name
     * @return The name of the molecular descriptor table
     */
    public static String getMDTableName(String strucTableName, String descriptorName) {
        return PersistenceUtil.getMdTableName(strucTableName, descriptorName);
    }
    
    /**
     * Creates a molecular descriptor table which is not updated on insert.
     * @param descriptorName The descriptor name
     * @param descType Type of descriptor
     * @param descComment Comment for the descriptors
     * @param descSettings Settings (configuration) for the descriptor
     */
    public void createMDTable(String descriptorName, String descType,
            String descSettings, String descComment) throws SQLException {
        // Shorthand for a table with updateOnInsert false.
        createMDTable(descriptorName, descType, descSettings, descComment, false);
    }
    
    /**
     * Creates a molecular descriptor table.
     * @param descriptorName The descriptor name
     * @param descType Type of descriptor
     * @param descComment Comment for the descriptors
     * @param descSettings Settings (configuration) for the descriptor
     * @param updateOnInsert Whether the descriptor data should be updated on insertion of new molecules
     */
    public void createMDTable(String descriptorName, String descType,
            String descSettings, String descComment, boolean updateOnInsert) throws SQLException {
        String tableName = getMDTableName(strucTableName, descriptorName);
        DatabaseOptions dbOptions = new DatabaseOptions(conh);
        
        int dbmsType = DatabaseOptions.getDBMSType(conh);
        
        // Length limit for dbmsType 1 and 10 is 26 minus the length of the structure table name
        // without schema. A table named MOLS leaves 22 characters for the descriptor name.
        int maxOracleDescNameLength = 26 - TableInfo.getTableNameWithoutSchema(strucTableName).length();
        
        // This check runs before the dbmsType 10 rejection below, so a too-long name there reports
        // the length error instead.
        if ((dbmsType == 1 || dbmsType == 10) 
        		&& descriptorName.length() > maxOracleDescNameLength) {
            throw new IllegalArgumentException("Descriptor name is too long. The maximum allowed length is " 
                    + maxOracleDescNameLength + ".");
        }
        
        String size = "";
        
        if ((dbmsType == 10)) {
            throw new IllegalArgumentException("JChem does not support the table creation for Composite databases");
        }
        if (dbmsType == 6) {
            // The size suffix is appended to the binary column type only for dbmsType 6.
            size = "(1M)";
        }
        
        TypeConverter tc = new TypeConverter(conh.getConnection());
        String idType = tc.getLocalTypeByCode(Types.INTEGER);
        
        boolean constraintNeeded =  dbOptions.constraintNeededForPrimaryKey;
        
        Map<String, String> parameters = Maps.newHashMap();
        parameters.put("TABLENAME", tableName);
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE ");
        // For dbmsType 8, CACHED is inserted before TABLE.
        if (dbmsType == 8) {
            sql.append("CACHED ");
        }
        sql.append (" TABLE [TABLENAME] ( CD_ID " +
                        idType + " NOT NULL ");
        
        if (constraintNeeded) {
            // The constraint name is derived from the MD table name, so each MD table gets its
            // own.
            parameters.put("CONSTRAINTNAME", "Costraint_" + tableName + "_PK");
            sql.append ("CONSTRAINT [CONSTRAINTNAME] ");
        }
            
        sql.append ("PRIMARY KEY");

        if (DatabaseOptions.usesForeignKey(dbmsType)) {
            parameters.put("STRUCTURETABLENAME", strucTableName);
            // reference to the structure table
            sql.append (" REFERENCES [STRUCTURETABLENAME](cd_id) ON DELETE CASCADE");
            if (dbmsType == 1) {
            	sql.append (" INITIALLY DEFERRED DEFERRABLE");
            } 
        }
        
        sql.append(", MD_DATA ");
        // dbmsType 1 stores MD_DATA as BLOB; the others use LONGVARBINARY plus the size suffix.
        if (dbmsType == 1) {
            sql.append (tc.getLocalTypeByCode(Types.BLOB));
        }
        else {
            sql.append(tc.getLocalTypeByCode(Types.LONGVARBINARY) + size);
        }
        sql.append(" NOT NULL)");

        PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(conh.getConnection(), sql.toString(), parameters);
        try {
            stmt.execute();
        } finally {
            stmt.close();
        }
        
        // Properties are written only after the table exists. If any write fails, the table and
        // its properties are dropped again, cleanup errors are ignored and the original exception
        // is rethrown.
        try {
            // saves the properties of the md table in the property table
            dbProp.setMDTableProperty(strucTableName, descriptorName, MD_PROPERTY_SETTINGS, descSettings);
            dbProp.setMDTableProperty(strucTableName, descriptorName, MD_PROPERTY_TYPE, descType);
            dbProp.setMDTableProperty(strucTableName, descriptorName, MD_PROPERTY_COMMENT, descComment);
            dbProp.setMDTableProperty(strucTableName, descriptorName, MD_PROPERTY_UPDATE, Boolean.toString(updateOnInsert));
        } catch (SQLException e) {
            try {
                deleteMDTable(descriptorName);
            } catch (Exception e2) {
                //ignore
            }
            throw e;
        }
    }
    
    /**
     * Deletes the molecular descriptor table based on the given descriptor name.
     */
    public void deleteMDTable(String descriptorName) throws SQLException {
        
        int dbmsType = DatabaseOptions.getDBMSType(conh);
    
        if ((dbmsType == 10)) {
            throw new IllegalArgumentException("JChem does not support the table creation for Composite databases");
        }
        
        // Properties are removed first; if the DROP then fails, the table remains without its
        // property entries.
        dbProp.deleteMDProperties(strucTableName, descriptorName);
        
        String tableName = getMDTableName(strucTableName, descriptorName);
        PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                conh.getConnection(),
                DROP_TABLE_SQL, 
                tableName);
        try{
            stmt.execute();
        } finally {
            stmt.close();
        }
    }
    
    /**
     * Checks if the MD table is up-to-date by comparing the maximal cd_id
     * of the structure table and of the MD table. If it is not up-to-date
     * it can be regenerated using {@link #incRegenerateDescriptorTable}.
     *
     * @return 'true' if the MD table is up-to-date
     * @throws SQLException
     *             if the descriptor table is not a valid subset of the
     *             structure table
     */
    public boolean isMDTableValid(String descriptorName) throws SQLException {
        int strucMax = -1;
        int mdMax = -1;
        String mdTableName = null;
        
        PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                conh.getConnection(),
                GET_MAX_ID_SQL, 
                strucTableName);
        try {
            ResultSet rs = stmt.executeQuery();

            try {
                if (rs.next()) {
                    strucMax = rs.getInt(1);
                }

                mdTableName = getMDTableName(strucTableName, descriptorName);

                PreparedStatement stmtMdMax = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                        conh.getConnection(),
                        GET_MAX_ID_SQL, 
                        mdTableName);
                try {
                    ResultSet rsMdMax = stmtMdMax.executeQuery();
                    try {
                        if (rsMdMax.next()) {
                            mdMax = rsMdMax.getInt(1);
                        }
                    } finally {
                        rsMdMax.close();
                    }
                } finally {
                    stmtMdMax.close();
                }

            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        
        // Only the maxima are compared, so an MD table missing rows below the top cd_id still
        // counts as up to date. MAX over an empty table is SQL NULL, which getInt returns as 0.
        // Two empty tables therefore compare equal, and an empty MD table beside a filled
        // structure table gives false.
        if (strucMax == mdMax) {
            return true;
        }
        
        // An MD maximum above the structure maximum means at least one MD row has no structure
        // row.
        if (strucMax < mdMax) {
            throw new SQLException("Molecular Descriptor table " + mdTableName + " contains some rows without pair in structure table " + strucTableName);
        }
        
        return false; //if table contains all but newer molecules
    }
    
    /**
     * Checks if the MD table is up-to-date by comparing all cd_id values of
     * the structure table and of the MD table. If it is not up-to-date but it
     * is valid at least (meaning it contains a subset of the structure
     * table), it can be regenerated using {@link #incRegenerateDescriptorTable}.
     *
     * @return 'true' if the MD table is up-to-date
     * @throws SQLException
     *             if the descriptor table is not a valid subset of the
     *             structure table
     */
    public boolean isMDTableValidByAllIDs(String descriptorName) throws SQLException {
        // Loaded in cd_id order; the pairing loop below depends on that order.
        List<Integer> strucIDs = new LinkedList();
        PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                conh.getConnection(),
                GET_IDS_SQL_ORDERED, 
                strucTableName);
        try {
            ResultSet rs = stmt.executeQuery();
            try {
                while (rs.next()) {
                    int id = rs.getInt(1);
                    strucIDs.add(id);
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }

        String tableName = getMDTableName(strucTableName, descriptorName);
        stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                conh.getConnection(),
                GET_IDS_SQL, 
                tableName);
        try {
            ResultSet rs = stmt.executeQuery();
            try {
                while (rs.next()) {
                    int mdid = rs.getInt(1);
                    boolean found = false;
                    // strucIDs is sorted, so the scan stops at the first larger id. Matched ids
                    // are removed, so a cd_id that appears twice in the MD table fails on its
                    // second occurrence.
                    for (int x = 0; x < strucIDs.size(); x++) {
                        int id = strucIDs.get(x);
                        if (id == mdid) {
                            found = true;
                            strucIDs.remove(x);
                            break;
                        } else if (id > mdid) {
                            break;
                        }
                    }
                    if (!found) {
                        throw new SQLException("Molecular Descriptor table " + tableName + " contains some rows without pair in structure table " + strucTableName);
                    }
                }
            } finally {
                rs.close();
            }
            // True only when every structure id found its pair.
            if (strucIDs.isEmpty())
                return true;
        } finally {
            stmt.close();
        }
        return false;
    }
    
    /**
     * Regenerates the MD table. It adds missing molecular values, which are not yet represented in the descriptor table.
     * @param descriptorName The descriptor name
     */
    public void incRegenerateDescriptorTable(String descriptorName) throws SQLException {
        MDDBWriter writer = new MDDBWriter();
        writer.setConnectionHandler(conh);
        writer.setStructureTable(strucTableName);
        {
        String[] mdNames = new String[1];
        mdNames[0] = descriptorName;
        writer.setMDNames(mdNames);
        }
        // Ids are collected up front. A structure deleted in the meantime returns no row and is
        // skipped.
        List<Integer> idList = getMissingMDRows(strucTableName, descriptorName);
        PreparedStatement pstmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                conh.getConnection(),
                GET_STRUCTURE_SQL, 
                strucTableName);
        try {
            for (int x = 0; x < idList.size(); x++) {
                int id = idList.get(x);
                pstmt.setInt(1, id);
                byte data[] = null;
                ResultSet rs = pstmt.executeQuery();
                try {
                    if (rs.next()) {
                        data = DatabaseTools.readBytes(rs, 1);
                    } else {
                        rs.close();
                        continue;
                    }
                } finally {
                    rs.close();
                }
                Molecule mol = null;
                try {
                    mol = MolImporter.importMol(data);
                } catch (MolFormatException e) {
                    e.printStackTrace();
                    continue;
                }
                writer.put(mol, id);
            }
            
            writer.close();
            
        } catch (MDWriterException e) {
            throw new SQLException(e);
        } finally {
            pstmt.close();
        }
    }
    
    /**
     * All descriptor names in the index table according to the structure table.
     * It is read from the index table.
     */
    public String[] getMolecularDescriptors() throws SQLException {
        return dbProp.getMolecularDescriptors(strucTableName);
    }
        
    /**
     * All MD configurations by calculator (descriptorName) according to the structure table.
     * It is read from the index table.
     */
    public String[] getMDConfigs(String descriptorName) throws SQLException {
        return dbProp.getMDConfigs(strucTableName, descriptorName);
    }
    
    /**
     * Retrieves a configuration (named setting) item of the given descriptor from
     * the index table.
     * @param mdName The name of the descriptor type
     * @param configName Name of the configuration item
     * @return The settings string
     * @see DatabaseProperties#getMDTableProperty(String, String, String)
     */
    public String getMDConfig(String mdName, String configName) throws SQLException {
        // Configuration items are stored under "CONF." plus the item name, so configName "fp"
        // gives the key "CONF.fp".
        return dbProp.getMDTableProperty(strucTableName, mdName, MD_PROPERTY_CONF_PREFIX + "." + configName);
    }
    
    /**
     * Sets a configuration item of a given descriptor in the index table.
     * If there is a configuration with the same name, it is replaced.
     * @param mdName Name of the descriptor type
     * @param configName Name of the configuration
     * @param config The settings string of the configuration
     * @see DatabaseProperties#setMDTableProperty(String, String, String, String)
     */
    public void setMDConfig(String mdName, String configName, String config) throws SQLException {
        dbProp.setMDTableProperty(strucTableName, mdName, MD_PROPERTY_CONF_PREFIX + "." + configName, config);
    }
    
    /**
     * Deletes a named configuration item of the given descriptor in the index table.
     * @param mdName The name of the descriptor type
     * @param configName Name of the configuration item
     * @see DatabaseProperties#deleteMDTableProperty(String, String, String)
     */
    public void deleteMDConfig(String mdName, String configName) throws SQLException {
        dbProp.deleteMDTableProperty(strucTableName, mdName, MD_PROPERTY_CONF_PREFIX + "." + configName);
    }
    
    /**
     * Gives the settings (configuration) of the given molecular descriptor.
     * @param mdName The name of the descriptor (not type)
     * @return The settings of the descriptor
     * @see DatabaseProperties#getMDTableProperty(String, String, String)
     */
    public String getMDSettings(String mdName) throws SQLException {
        return dbProp.getMDTableProperty(strucTableName, mdName, MD_PROPERTY_SETTINGS);
    }
   
    /**
     * Gives the type of the given molecular descriptor.
     * @param mdName The name of the descriptor (not type)
     * @return The type of the descriptor
     * @see DatabaseProperties#getMDTableProperty(String, String, String)
     */
    public String getMDType(String mdName) throws SQLException {
        return dbProp.getMDTableProperty(strucTableName, mdName, MD_PROPERTY_TYPE);
    }
    
    /**
     * Gives the comment of the given molecular descriptor.
     * This comment is free text, which describes the descriptor.
     * @param mdName The name of the descriptor (not type)
     * @return The comment of the descriptor
     * @see DatabaseProperties#getMDTableProperty(String, String, String)
     */
    public String getMDComment(String mdName) throws SQLException {
        return dbProp.getMDTableProperty(strucTableName, mdName, MD_PROPERTY_COMMENT);
    }
    
    /**
     * Gives if the descriptor data should be updated on the insertion of new molecules.
     * @param mdName The name of the descriptor (not type)
     * @return Update or not
     * @see DatabaseProperties#getMDTableProperty(String, String, String)
     */
    public boolean getMDUpdateOnInsert(String mdName) throws SQLException {
        String prop = dbProp.getMDTableProperty(strucTableName, mdName, MD_PROPERTY_UPDATE);
        // A missing property, or any value other than "true" in any letter case, reads as false.
        return "true".equalsIgnoreCase(prop);
    }
    
    /**
     * Gets all the missing row structure IDs from the MD table.
     */
    private List<Integer> getMissingMDRows(String strucTableName,
            String descriptorName) throws SQLException {
        
        LinkedList<Integer> strucIDs = new LinkedList();
        String mdTableName = getMDTableName(strucTableName, descriptorName);
        
        Connection con = conh.getConnection();
        boolean subSelect = DatabaseOptions.isSubselectSupported(con);
        
        Map<String, String> parameters = Maps.newHashMap();
        String sql;
        if (subSelect) {
            sql = GET_SUBSELECT_SQL;
            parameters.put("TABLENAME", strucTableName);
            parameters.put("MDTABLENAME", mdTableName);
        }
        else {
            sql = GET_IDS_SQL_ORDERED;
            parameters.put("TABLENAME", strucTableName);
        }
        
        PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                con,
                sql, 
                parameters);
        try {
            ResultSet rs = stmt.executeQuery();
            try {
                while (rs.next()) {
                    int id = rs.getInt(1);
                    strucIDs.add(id);
                }
            } finally {
                rs.close();
            }
            
            // With subselect support the database has already returned only the missing ids.
            if (subSelect) {
                return strucIDs;
            }
        } finally {
            stmt.close();
        }
        
        // Without subselect support, all structure ids are loaded in order and each MD id removes
        // its match. MD ids with no structure pair are ignored here rather than reported.
        stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                con,
                GET_IDS_SQL, 
                mdTableName);
        try {
            ResultSet rs = stmt.executeQuery();
            try {
                while (rs.next()) {
                    int mdid = rs.getInt(1);
                    for (int x = 0; x < strucIDs.size(); x++) {
                        int id = strucIDs.get(x);
                        if (id == mdid) {
                            strucIDs.remove(x);
                            break;
                        } else if (id > mdid) {
                            break;
                        }
                    }
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        return strucIDs;
    }
    
    /**
     * Creates a {@link MDSet} for the given molecular descriptors.
     * @param mdNames The names of the descriptors
     * @return The composed {@link MDSet}
     * @throws IllegalArgumentException if not all descriptor names refer to a descriptor
     */
    public MDSet createMDSet(String[] mdNames) throws SQLException {
        int descriptorCount = mdNames.length;
        MDSet mdSet = new MDSet(descriptorCount);
        // Descriptors keep the order of mdNames. The first undefined name throws, and no set is
        // returned.
        for (int x = 0; x < descriptorCount; x++) {
            MolecularDescriptor descriptor = createMD(mdNames[x]);
            mdSet.setDescriptor(x, descriptor);
        }
        
        return mdSet;
    }
    
    /**
     * Creates a {@link MolecularDescriptor} for the given descriptor name.
     * The type and settings of the descriptor must be defined in
     * the index table.
     * @param mdName The name of the descriptor
     * @return The created descriptor
     * @throws IllegalArgumentException if no such descriptor is defined
     */
    public MolecularDescriptor createMD(String mdName) throws SQLException {
        String type = getMDType(mdName);
        // An undefined descriptor is detected only by a null type; settings are not checked.
        if (type == null) {
            throw new IllegalArgumentException("The descriptor \"" +
                    mdName + "\" is not defined for table: \"" +
                    strucTableName + "\"");
        }
        
        String settings= getMDSettings(mdName);
        MolecularDescriptor descriptor =
                MolecularDescriptor.newInstance(type);
        descriptor.setParameters(settings);
        return descriptor;
    }
    
    /**
     * Gets the names of all the MD tables for a structure table
     * @return The names of the MD tables
     */
    public String[] getMDTables() throws SQLException {
        String[] descriptors = getMolecularDescriptors();
        String[] mdTables = new String[descriptors.length];
        // The result is index-aligned with getMolecularDescriptors().
        for (int x = 0; x < descriptors.length; x++) {
            mdTables[x] = getMDTableName(strucTableName, descriptors[x]);
        }
        return mdTables;
    }
}
