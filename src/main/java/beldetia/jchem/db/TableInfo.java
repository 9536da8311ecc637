/*
 * Describes the columns of one structure table and holds the static SQL helpers that create,
 * describe and drop such tables together with their log, cache registration, index and trigger
 * objects. An instance reads column metadata through an empty query in its constructor and keeps
 * an ordered vector of FieldInfo objects. Each time a field is added, checkFixFields records its
 * role (id, structure, formula, hash and so on). Import and export code pairs these fields with
 * file fields through each FieldInfo's other name, and save writes those pairings back to
 * properties. The static side builds statements with bracketed placeholders such as [TABLENAME],
 * fills them from a parameters map, runs them through SqlInjectionSafe.INSTANCE and stores table
 * settings in DatabaseProperties; createTable chains these steps in a fixed order and deleteTable
 * undoes them one by one.
 */
package beldetia.jchem.db;

import beldetia.formats.MolFormatException;
import beldetia.jchem.base.APIEvolutionSupport;
import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.persist.PersistenceSupport;
import beldetia.jchem.base.persist.impl.sql.OracleColumnSettings;
import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jchem.base.storage.PersistenceConstants;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.PersistenceObjectFactory;
import beldetia.jchem.base.storage.StructureCollectionMetaData;
import beldetia.jchem.base.storage.cache.CacheUpdaterType;
import beldetia.jchem.db.cache.PrivateCacheRegistrationUtil;
import beldetia.jchem.db.sql.TableUtil;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.jchem.version.TableVersion;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import org.nfunk.jep.ParseException;
import beldetia.standardizer.Standardizer;
import beldetia.util.ConnectionHandler;
import beldetia.util.MolHandler;
import beldetia.util.standardizer.StandardizerUtil;

import com.beldetia.version.VersionInfo;
import com.google.common.collect.Maps;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Information about a structure data table.
 */
public class TableInfo implements PersistenceConstants {
    private static final Log log = LogFactory.getLog(TableInfo.class);

    public static final int IMPORT = 0;

    public static final int EXPORT = 1;

    public static final int DELETE = 2;

    public static final int REGENERATE = 3;

    public static final int OPTIONS = 4;

    /**
     * Width of the VARCHAR cd_smiles or cd_smarts column built by createCreateTableStatement for
     * every dbmsType except 1, 3 and 4. dbmsType 1 uses DEFAULT_ORACLE_SMILES_LENGTH, while 3 and
     * 4 use TEXT and MEMO, which have no width.
     */
    public static final int DEFAULT_SMILES_LENGTH = 1000;

    public static final int DEFAULT_ORACLE_SMILES_LENGTH = 4000;

    public static final int MAX_SUFFIX_LENGTH = 4;

    public static final int MAX_ORACLE_NAME_LENGTH = 30;

    public static final int MIN_DESCRIPTOR_NAME_LENGTH = 1;

    /**
     * Width of the update_info column in the log table built by createCreateLogTableStatement.
     */
    public static final int UPDATE_INFO_LENGTH = 120;

    /**
     * A header block, a counts line of zeros and an M  END line, kept as one string;
     * EMPTY_STRUCTURE_AS_BYTES holds the same text converted to bytes once, when the class loads.
     */
    public static final String EMPTY_STRUCTURE_AS_STRING = "\n" +
                                                           "  Empty structure\n" +
                                                           "\n" +
                                                           "  0  0  0  0  0  0            999 V2000\n" +
                                                           "M  END";

    public static final byte[] EMPTY_STRUCTURE_AS_BYTES = ByteArrayConverterUtil.convertToByteArray(EMPTY_STRUCTURE_AS_STRING);

    /**
     * Role fields set by checkFixFields whenever a field is added. Each getter returns null until
     * a matching column has been added, and a later matching field replaces an earlier one.
     */
    private FieldInfo idField = null;

    private FieldInfo structureField = null;

    private FieldInfo smilesField = null;

    private FieldInfo formulaField = null;

    private FieldInfo sortableFormulaField = null;

    private FieldInfo molWeightField = null;

    private FieldInfo hashField = null;

    private FieldInfo flagsField = null;

    private FieldInfo dateField = null;

    /**
     * Filled in the constructor with a null entry for every CdTableField constant, so every key is
     * present from the start; checkFixFields then replaces the null with the FieldInfo whose
     * lowercased name equals that constant's field name.
     */
    private Map<CdTableField, FieldInfo> cdTableFields;

    /**
     * The condition 1=2 returns no rows, so executing the query yields only the column metadata
     * (names and types) that the constructor and containsColumn read.
     */
    public static final String GET_TABLE_COLUMN_DATA_SQL = "SELECT * FROM [TABLENAME] WHERE 1=2";

    /**
     * Run by saveCreationProperties against the property table with a LIKE pattern bound as
     * parameter 1, to drop every property whose name starts with "update.<table>.".
     */
    private static final String DELETE_LIKE_SQL = "DELETE FROM [TABLENAME] WHERE prop_name LIKE ?";

    /**
     * Succeeds only when the named column exists; saveChemTermColNamesAndExprs treats any
     * SQLException from it as a missing column.
     */
    private static final String COLUMN_EXISTS_CHECK_SQL = "SELECT [COLUMNNAME] FROM [TABLENAME]";

    /**
     * Used by deleteTable on dbmsType 7 to drop the "<table>_cd_id_seq" sequence once the table is
     * gone.
     */
    private static final String DROP_SCHEMA_SQL = "drop sequence if exists [SEQUENCENAME]";

    /**
     * Incremented once per clearValues call, so it counts the rows processed through this
     * instance.
     */
    int counter = 0;

    /**
     * Ordered list of the table's columns. The column order matches the metadata order until
     * selectFields, selectDefaults, insertElementAt or removeMolNameField change it.
     */
    Vector<FieldInfo> vector = new Vector<FieldInfo>(10);

    String tableName;

    /**
     * The Properties given to the constructor. connectFieldsForImport and save work on the
     * Properties passed to them as arguments, not on this field.
     */
    Properties settings;

    /**
     * Connection taken from the handler in the constructor and kept for the instance's lifetime;
     * this class does not close it.
     */
    Connection con;

    /**
     * Reads every column of tableName from an empty result set, wraps each in a FieldInfo and adds
     * it with addElement, so the role fields are set as a side effect. Columns that
     * DatabaseProperties lists as Chemical Terms columns are flagged, and their expression is
     * stored as the other name. The ResultSet and statement are closed in nested finally blocks,
     * even when reading metadata fails.
     */
    protected TableInfo(final String tableName, final Properties settings, final ConnectionHandler conh)
            throws SQLException {
        this.tableName = tableName;
        this.settings = settings;
        // Pre-fills every enum key with null so lookups never hit a missing key, even when a table
        // lacks some cd_ column.
        cdTableFields = new HashMap<CdTableField, FieldInfo>();
        for (CdTableField cdTableField : CdTableField.values()) {
            cdTableFields.put(cdTableField, null);
        }
        con = conh.getConnection();
        // The table name fills the [TABLENAME] placeholder of GET_TABLE_COLUMN_DATA_SQL.
        PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con,
                                                                                                    GET_TABLE_COLUMN_DATA_SQL,
                                                                                                    tableName);
        try {
            ResultSet rs = stmt.executeQuery();

            try {
                ResultSetMetaData rsmd = rs.getMetaData();
                // The false argument selects the regular properties rather than the index-table
                // properties, matching the false used by deleteTable and getJChemVersion.
                DatabaseProperties dbProps = new DatabaseProperties(conh, false);
                String[] ctBasedColNames = dbProps.getChemTermColumns(tableName);
                List<String> ctBasedColNameList = Arrays.asList(ctBasedColNames);
                // JDBC metadata columns are numbered from 1, so the loop runs from 1 to
                // getColumnCount inclusive.
                for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                    // Names are uppercased so that the contains check below can match the
                    // uppercased column names that saveChemTermColNamesAndExprs stores.
                    String name = rsmd.getColumnName(i).toUpperCase();
                    int type = rsmd.getColumnType(i);
                    String typeName = rsmd.getColumnTypeName(i);
                    FieldInfo fi = new FieldInfo(name, type, typeName);
                    addElement(fi);
                    // For a Chemical Terms column, the other name holds the expression rather than
                    // a file field. connectFieldsForImport skips such fields, so the expression
                    // survives pairing.
                    if (ctBasedColNameList.contains(name)) {
                        fi.setChemTermBased(true);
                        String chemTermExpr = dbProps.getChemTermForColumn(tableName, name);
                        fi.setOtherName(chemTermExpr);
                    }
                }

            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
    }

    /**
     * Adds the specified element to the end of this structure.
     */
    public final void addElement(final FieldInfo fieldInfo) {
        // The field is appended before its role is checked, so a getter such as getIdField never
        // returns a field that is missing from the vector at the moment it is set.
        vector.addElement(fieldInfo);
        checkFixFields(fieldInfo);
    }

    /**
     * Same as connectFieldsForImport with name pairing enabled: a table field with no saved
     * pairing is linked to a file field whose name matches it, ignoring case.
     */
    public void autoConnectFieldsForImport(final List<String> fileFields, final Properties s) {
        connectFieldsForImport(fileFields, s, true);
    }

    /**
     * Sets each field's other name to the file field or marker it is fed from during import.
     * Chemical Terms fields are left unchanged. Generated columns get bracketed markers such as
     * "[Structure]" or "[Hash code]". CdTableField columns get their constant's other field name.
     * Every remaining field first gets "[Not connected]", then takes a saved pairing from settings
     * if that file field exists. Otherwise, when makePairsByName is true, it takes a file field
     * with the same name ignoring case. Example: table field NAME with file fields ["id","name"]
     * ends up paired with "name".
     */
    public void connectFieldsForImport(final List<String> fileFields,
                                       final Properties settings,
                                       final boolean makePairsByName) {
        Enumeration<FieldInfo> eTable = elements();
        while (eTable.hasMoreElements()) {
            FieldInfo fieldInfo = eTable.nextElement();
            // Skipped so that the Chemical Terms expression set in the constructor stays in the
            // other name.
            if (fieldInfo.isChemTermBased()) {
                continue;
            }
            String capTableField = fieldInfo.getName().toUpperCase();
            // The default is assigned first, so any field that none of the branches below handles
            // ends as "[Not connected]".
            fieldInfo.setOtherName("[Not connected]");
            // Role checks compare object identity with the role fields, so only the exact
            // FieldInfo recorded by checkFixFields gets these markers, not another column of the
            // same kind.
            if (fieldInfo == getStructureField()) {
                fieldInfo.setOtherName("[Structure]");
                continue;
            }
            if (fieldInfo == getSmilesField()) {
                fieldInfo.setOtherName("[Smiles]");
                continue;
            }
            if (fieldInfo == getFormulaField()) {
                fieldInfo.setOtherName("[Formula]");
                continue;
            }
            if (fieldInfo == getSortableFormulaField()) {
                fieldInfo.setOtherName("[Sortable formula]");
                continue;
            }
            if (fieldInfo == getMolWeightField()) {
                fieldInfo.setOtherName("[Molweight]");
                continue;
            }
            if (fieldInfo.isFingerprint()) {
                fieldInfo.setOtherName("[Fingerprint]");
                continue;
            }
            if (fieldInfo.isHash()) {
                fieldInfo.setOtherName("[Hash code]");
                continue;
            }
            if (fieldInfo.isFlags()) {
                fieldInfo.setOtherName("[Flags]");
                continue;
            }
            if (fieldInfo.isDate()) {
                fieldInfo.setOtherName("[Timestamp]");
                continue;
            }
            if (fieldInfo.isPrecalculated()) {
                fieldInfo.setOtherName("[Is precalculated]");
                continue;
            }
            boolean found = false;
            // There is no break, so if several constants had the same field name, the last one
            // would set the other name; a match also turns off the settings and name-based pairing
            // below.
            for (CdTableField cdTableField : CdTableField.values()) {
                if (fieldInfo.getName().toLowerCase().equals(cdTableField.getFieldName())) {
                    fieldInfo.setOtherName(cdTableField.getOtherFieldName());
                    found = true;
                }
            }
            if (!found) {
                // The id column is marked "[Auto incrementing]" and never paired by name, but a
                // saved pairing from settings can still override the marker on the next step.
                boolean lookForPairs = makePairsByName;
                if (fieldInfo == getIdField()) {
                    fieldInfo.setOtherName("[Auto incrementing]");
                    lookForPairs = false;
                }

                // The key uses the field name as stored (uppercased by the constructor), the same
                // key that save writes, so saved pairings round-trip between the two methods.
                String fromSettings = settings.getProperty("import.ConnectFields.Field." +
                                                           fieldInfo.getName());
                // A saved pairing is used only if the current file still has that field; otherwise
                // the field falls through to name matching or keeps its marker.
                if (fromSettings != null && fileFields.contains(fromSettings)) {
                    fieldInfo.setOtherName(fromSettings);
                } else if (lookForPairs) {
                    // Stops at the first file field whose uppercased name equals the uppercased
                    // table field name.
                    for (String fileField : fileFields) {
                        String capFileField = fileField.toUpperCase();
                        if (capTableField.equals(capFileField)) {
                            fieldInfo.setOtherName(fileField);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks structure and fingerprint fields with bracketed markers and pairs every other field
     * with its own column name, so exported fields keep the table's column names.
     */
    public void autoConnectFieldsForExport() {
        Enumeration<FieldInfo> eTable = elements();
        while (eTable.hasMoreElements()) {
            FieldInfo fieldInfo = eTable.nextElement();
            if (fieldInfo.isStructure()) {
                fieldInfo.setOtherName("[Structure]");
                continue;
            }
            if (fieldInfo.isFingerprint()) {
                fieldInfo.setOtherName("[Fingerprint]");
                continue;
            }
            fieldInfo.setOtherName(fieldInfo.getName());
        }
    }

    /**
     * Keeps, in their original order, only the fields whose names appear in flist ignoring case,
     * plus CD_STRUCTURE in every case. Example: fields CD_ID, CD_STRUCTURE, NAME and flist
     * ["name"] leave CD_STRUCTURE and NAME.
     */
    public void selectFields(final List<String> flist) {
        // The fields are copied out first because elements() enumerates the vector itself, which
        // clear() then empties.
        List<FieldInfo> fields = new ArrayList<FieldInfo>();
        Enumeration<FieldInfo> fenum = elements();
        while (fenum.hasMoreElements()) {
            final FieldInfo fi = fenum.nextElement();
            fields.add(fi);
        }
        // clear() empties only the vector, so the role fields set by checkFixFields keep pointing
        // at their earlier FieldInfo objects; the addElement calls below overwrite only the roles
        // of the kept fields.
        clear();
        for (final FieldInfo fi : fields) {
            String fieldName = fi.getName().toUpperCase();
            boolean needed = false;
            for (final String selected : flist) {
                String selectedName = selected.toUpperCase();
                if (selectedName.equals(fieldName)) {
                    needed = true;
                    break;
                }
            }
            // The structure column is always kept, whether or not flist lists it.
            if ("CD_STRUCTURE".equals(fieldName)) {
                needed = true;
            }
            if (needed) {
                addElement(fi);
            }
        }

    }

    /**
     * Splits fieldList on whitespace; for example "CD_ID  name\tmw" becomes ["CD_ID","name","mw"]
     * before delegating to the list version.
     */
    public void selectFields(final String fieldList) {
        List<String> flist = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(fieldList);
        while (st.hasMoreTokens()) {
            flist.add(st.nextToken());
        }
        selectFields(flist);
    }

    /**
     * Rebuilds the field list from a copy in original order, dropping columns whose names start
     * with "cd_" unless they are the id or the structure field. When format is 3 or 11, only the
     * structure field is kept.
     */
    public void selectDefaults(final int format) {
        List<FieldInfo> fields = new ArrayList<FieldInfo>();
        Enumeration<FieldInfo> fenum = elements();
        while (fenum.hasMoreElements()) {
            fields.add(fenum.nextElement());
        }
        clear();

        for (final FieldInfo field : fields) {
            FieldInfo fi = field;
            String name = fi.getName().toLowerCase();
            // For example, cd_formula and cd_hash are dropped, cd_id and cd_structure stay, and a
            // user column such as NAME stays.
            if (name.startsWith("cd_") && !fi.isId() && !fi.isStructure()) {
                continue;
            }
            if ((format == 3 || format == 11) && !fi.isStructure()) {
                continue;
            }
            addElement(fi);
        }
    }

    /**
     * Records the field under the first role it matches, checking in this order: id, structure,
     * smiles, formula, sortable formula, mol weight, hash, flags, date. A field matching an
     * earlier test is never checked against later ones.
     */
    public void checkFixFields(final FieldInfo fieldInfo) {
        if (fieldInfo.isId()) {
            idField = fieldInfo;
        } else if (fieldInfo.isStructure()) {
            structureField = fieldInfo;
        } else if (fieldInfo.isSmiles()) {
            smilesField = fieldInfo;
        } else if (fieldInfo.isFormula()) {
            formulaField = fieldInfo;
        } else if (fieldInfo.isSortableFormula()) {
            sortableFormulaField = fieldInfo;
        } else if (fieldInfo.isMolWeight()) {
            molWeightField = fieldInfo;
        } else if (fieldInfo.isHash()) {
            hashField = fieldInfo;
        } else if (fieldInfo.isFlags()) {
            flagsField = fieldInfo;
        } else if (fieldInfo.isDate()) {
            dateField = fieldInfo;
        } else {
            // Only fields with none of the roles above are matched against CdTableField names,
            // using the lowercased column name.
            for (CdTableField cdTableField : CdTableField.values()) {
                if (fieldInfo.getName().toLowerCase().equals(cdTableField.getFieldName())) {
                    cdTableFields.put(cdTableField, fieldInfo);
                }
            }
        }
    }

    /**
     * Increments the row counter and resets the values of all fields.
     */
    public void clearValues() {
        // The counter is advanced before the values are reset, so after the n-th call it equals n.
        counter++;
        Enumeration<FieldInfo> eTable = elements();
        while (eTable.hasMoreElements()) {
            FieldInfo fieldInfo = eTable.nextElement();
            fieldInfo.setValue(null);
        }
    }

    /**
     * Returns an enumeration of the components of this structure.
     */
    public Enumeration<FieldInfo> elements() {
        // Vector.elements returns an enumeration backed by the live vector, which is why methods
        // that clear the vector copy the fields into a list first.
        return vector.elements();
    }

    /**
     * Returns the FieldInfo at the specified index in this structure.
     * 
     * @param index index of FieldInfo to return.
     * @return the FieldInfo at the specified index in this structure.
     * @exception ArrayIndexOutOfBoundsException Invalid index.
     */
    public FieldInfo fieldAt(final int index) {
        return vector.elementAt(index);
    }

    /**
     * Looks up FieldInfo by field name. Case-insensitive.
     * 
     * @param name Table column name.
     * @return Found FieldInfo or null if not found.
     */
    public FieldInfo getFieldByName(final String name) {
        // Returns the first match in vector order; equalsIgnoreCase lets "cd_id" find the
        // uppercased column CD_ID.
        Enumeration<FieldInfo> e = vector.elements();
        while (e.hasMoreElements()) {
            FieldInfo fieldInfo = e.nextElement();
            if (fieldInfo.getName().equalsIgnoreCase(name)) {
                return fieldInfo;
            }
        }
        return null;
    }

    /**
     * The comparison is exact and case-sensitive against each field's current other name, so it
     * finds fields by the file field or marker they were paired with; the first match in vector
     * order wins.
     */
    public FieldInfo getFieldByOtherName(final String name) {
        FieldInfo fieldInfo = null;
        Enumeration<FieldInfo> e = elements();
        while (e.hasMoreElements()) {
            fieldInfo = e.nextElement();
            if (fieldInfo.getOtherName().equals(name)) {
                return fieldInfo;
            }
        }
        return null;
    }

    /**
     * Removes the first mol name field from the fields.
     * 
     * @return Name of removed field or null if not found.
     */
    public String removeMolNameField() {
        // i tracks the position of the field being examined, so vector.remove(i) removes that same
        // field. The method returns right away, so the enumeration is never advanced after the
        // removal. Role fields set by checkFixFields are not changed.
        int i = 0;
        Enumeration<FieldInfo> e = vector.elements();
        while (e.hasMoreElements()) {
            FieldInfo fieldInfo = e.nextElement();
            if (fieldInfo.isMolName()) {
                vector.remove(i);
                return fieldInfo.getName();
            }
            i++;
        }
        return null;
    }

    /**
     * Inserts the specified FieldInfo at the specified position in this structure. Shifts the component currently at that position (if
     * any) and any subsequent components to the right (adds one to their indices).
     * 
     * @param fieldInfo The FieldInfo to be inserted.
     * @param index Position where to insert the specified FieldInfo.
     * @exception ArrayIndexOutOfBoundsException Invalid index.
     */
    public final synchronized void insertElementAt(final FieldInfo fieldInfo, final int index) {
        // Like addElement, this checks the role after inserting, so an inserted field can replace
        // an earlier field in the same role.
        vector.insertElementAt(fieldInfo, index);
        checkFixFields(fieldInfo);
    }

    /**
     * Saves connections in settings.
     */
    public void save(final Properties settings) {
        // Writes one "import.ConnectFields.Field.<name>" entry per field, holding its current
        // other name; connectFieldsForImport reads these keys back on the next import.
        Enumeration<FieldInfo> eTable = elements();
        while (eTable.hasMoreElements()) {
            FieldInfo fieldInfo = eTable.nextElement();
            // Structure and fingerprint fields are skipped because connectFieldsForImport always
            // assigns their markers itself.
            if (fieldInfo.isStructure() || fieldInfo.isFingerprint()) {
                continue;
            }
            settings.put("import.ConnectFields.Field." + fieldInfo.getName(), fieldInfo.getOtherName());
        }
    }

    /**
     * Returns the number of components in this structure.
     */
    public int size() {
        return vector.size();
    }

    /**
     * Removes all components from this structure and sets its size to zero.
     */
    public void clear() {
        // The role fields and the counter are left as they are.
        vector.clear();
    }

    public FieldInfo getIdField() {
        return idField;
    }

    public FieldInfo getStructureField() {
        return structureField;
    }

    public FieldInfo getSmilesField() {
        return smilesField;
    }

    public FieldInfo getFormulaField() {
        return formulaField;
    }

    public FieldInfo getSortableFormulaField() {
        return sortableFormulaField;
    }

    public FieldInfo getMolWeightField() {
        return molWeightField;
    }

    public FieldInfo getHashField() {
        return hashField;
    }

    public FieldInfo getFlagsField() {
        return flagsField;
    }

    public FieldInfo getDateField() {
        return dateField;
    }

    /**
     * Stores the five fingerprint settings as string table properties under "fingerprint." keys.
     * The bit count comes from the caller; saveCreationProperties passes the integer count times
     * 32.
     */
    public static void save(final DatabaseProperties prop,
                            final String tableName,
                            final int numberOfBits,
                            final int numberOfOnes,
                            final int numberOfEdges,
                            final int structuralKeyColumnCount,
                            final String structuralKeys) throws SQLException {
        prop.setTableProperty(tableName, "fingerprint.numberOfBits", Integer.toString(numberOfBits));
        prop.setTableProperty(tableName, "fingerprint.numberOfOnes", Integer.toString(numberOfOnes));
        prop.setTableProperty(tableName,
                              "fingerprint.numberOfEdges",
                              Integer.toString(numberOfEdges));
        prop.setTableProperty(tableName,
                              "fingerprint.numberOfStrucFPCols",
                              Integer.toString(structuralKeyColumnCount));
        prop.setTableProperty(tableName, "fingerprint.structuralKeys", structuralKeys);
    }

    /**
     * Each call builds a new instance and runs the metadata query against the database again.
     */
    public static TableInfo getTableInfo(final ConnectionHandler conh,
                                         final Properties s,
                                         final String table) throws SQLException {
        return new TableInfo(table, s, conh);
    }

    public static boolean isAbsoluteStereo(final ConnectionHandler conh, final String table)
            throws SQLException {
        return isAbsoluteStereo(conh, table, false);
    }

    /**
     * A missing property counts as absolute stereo; any stored value other than "true" (ignoring
     * case) gives false.
     */
    public static boolean isAbsoluteStereo(final ConnectionHandler conh,
                                           final String table,
                                           final boolean indexTable) throws SQLException {
        DatabaseProperties dbProp = new DatabaseProperties(conh, indexTable);
        String value = dbProp.getTableProperty(table, "absoluteStereo");
        return (value == null || value.equalsIgnoreCase("true")); // default if the property is missing
    }

    /**
     * Builds the id column type clause that follows the column name. Example for a dbmsType other
     * than 7, with the property set, no trigger and no constraint: "<INTEGER type> <propertyName>
     * NOT NULL PRIMARY KEY". When a constraint is needed, the literal [AUTOINCREMENTFIELDNAME]
     * placeholder is added, and its text is put into parameters for the caller's statement.
     */
    public static String getAutoIncrementIntDefinition(final Connection con,
                                                       final int dbmsType,
                                                       final DatabaseOptions dbOptions,
                                                       final TypeConverter tc,
                                                       final String tableName,
                                                       final Map<String, String> parameters) throws SQLException {
        StringBuffer sb = new StringBuffer();
        String idType = null;
        // dbmsType 7 gets the serial type and never the auto-increment property name below. Every
        // other type gets the local type for INTEGER.
        if (dbmsType == 7) {
            idType = "serial";
        } else {
            idType = tc.getLocalTypeByCode(Types.INTEGER);
        }
        sb.append(idType + " ");

        // auto-increment property/trigger
        if (dbOptions.isAutoIncrementProperty && !dbOptions.isAutoIncrementByTrigger
            && dbmsType != 7) {
            sb.append(dbOptions.autoIncrementPropertyName + " ");
        }

        // The constraint text is passed through the caller's parameters map rather than appended
        // directly, so it is substituted when the whole statement is prepared.
        boolean constraintNeeded = dbOptions.constraintNeededForPrimaryKey;
        if (constraintNeeded) {
            parameters.put("AUTOINCREMENTFIELDNAME", "CONSTRAINT Costraint_" + tableName + "_PK ");
            sb.append("[AUTOINCREMENTFIELDNAME]");
        }

        // A space is appended before NOT NULL because the placeholder text, when present, is
        // inserted without one.
        sb.append(" NOT NULL ");
        sb.append("PRIMARY KEY");
        return sb.toString();
    }

    /**
     * Creates the cache registration table with columns cache_id (VARCHAR of MAX_CACHE_ID_LENGTH,
     * primary key), registration_time (VARCHAR(30)) and is_protected (BIT). Table and constraint
     * names go in as placeholders, and the statement runs at once through executeSql.
     */
    public static void createCacheRegistrationTable(final ConnectionHandler conh,
                                                    final String registrationTableName) throws SQLException {

        Connection con = conh.getConnection();
        TypeConverter tc = new TypeConverter(con);
        final int dbmsType = DatabaseOptions.getDBMSType(con);

        Random randomNumGenerator = new Random();
        // The primary key constraint name contains a random integer, so repeated creations do not
        // reuse one fixed constraint name.
        String pkName = "cache_" + Math.abs(randomNumGenerator.nextInt()) + "_pk";
        Map<String, String> parameters = Maps.newHashMap();
        parameters.put("TABLENAME", registrationTableName);
        parameters.put("COLUMNNAME", pkName);
        StringBuffer sb = new StringBuffer("CREATE ");
        // dbmsType 8 gets CREATE CACHED TABLE; every other type gets plain CREATE TABLE.
        if (dbmsType == 8) {
            sb.append("CACHED ");
        }
        sb.append("TABLE [TABLENAME] (\n");
        sb.append("cache_id").append(" ").append(tc.getLocalTypeByCode(Types.VARCHAR));
        sb.append("(").append(PrivateCacheRegistrationUtil.MAX_CACHE_ID_LENGTH).append(") NOT NULL,\n");
        sb.append("registration_time").append(" ").append(tc.getLocalTypeByCode(Types.VARCHAR));
        sb.append("(30) NOT NULL,\n");
        sb.append("is_protected").append(" ").append(tc.getLocalTypeByCode(Types.BIT));
        // dbmsType 4 gets no DEFAULT clause on the BIT column; every other type defaults it to 0.
        if (dbmsType != 4) {
            sb.append(" DEFAULT 0");
        }
        sb.append(" NOT NULL,\n");
        sb.append(" CONSTRAINT [COLUMNNAME] PRIMARY KEY (cache_id))\n");
        // dbmsType 3 gets an INNODB engine clause after the closing parenthesis.
        if (dbmsType == 3) {
            sb.append(" ENGINE=INNODB;");
        }
        executeSql(con, sb.toString(), parameters);

    }

    /**
     * Looks up the registration table name in the properties and, when none is stored yet, lets
     * DatabaseProperties create and store one. The table is created only if it does not exist yet,
     * so every structure table created later shares the same registration table.
     */
    public static void createCacheRegistrationTableWithProperty(final ConnectionHandler conh)
            throws SQLException {
        DatabaseProperties dbProp = new DatabaseProperties(conh, false);
        String regTableName = dbProp.getCacheRegistrationTableName();
        if (regTableName == null) {
            regTableName = dbProp.setCacheRegistrationTableName();
        }
        if (!TableUtil.isTableExists(conh.getConnection(), regTableName)) {
            TableInfo.createCacheRegistrationTable(conh, regTableName);
        }
    }

    /**
     * Builds the CREATE TABLE statement for a structure table and returns it without running it.
     * Columns come in this order: cd_id, cd_structure, optional cd_markush, cd_smiles or
     * cd_smarts, the formula, weight, hash, flags, timestamp and pre-calculated columns, one line
     * per CdTableField, then cd_fp1..cd_fpN and any extra columns. Placeholder values are added to
     * the caller's parameters map, which must be passed unchanged to the statement factory.
     */
    public static String createCreateTableStatement(final ConnectionHandler conh,
                                                    final StructureTableOptions options,
                                                    final DatabaseOptions dbOptions,
                                                    final Map<String, String> parameters)
            throws SQLException {

        Connection con = conh.getConnection();
        TypeConverter tc = new TypeConverter(con);
        final int dbmsType = DatabaseOptions.getDBMSType(con);

        // The sortable formula column is 255 wide, or 500 on dbmsType 1.
        int sortableFormulaLength = 255;
        if (dbmsType == 1) {
            sortableFormulaLength = 500;
        }
        StringBuffer sb = new StringBuffer("CREATE ");
        if (dbmsType == 8) {
            sb.append("CACHED ");
        }
        // The table name enters only through the [TABLENAME] placeholder, not by string
        // concatenation.
        parameters.put("TABLENAME", options.getName());
        sb.append("TABLE [TABLENAME] (\n");
        // auto-increment id column comes first
        sb.append('\t').append("cd_id").append(" ");
        sb.append(getAutoIncrementIntDefinition(con,
                                                dbmsType,
                                                dbOptions,
                                                tc,
                                                options.getName(),
                                                parameters));
        sb.append(",\n");

        // structure column type
        int structureColumnType = getRealStructureColumnType(options, dbmsType);

        // Only CLOB, BLOB and LONGVARBINARY are accepted; any other explicit type ends the build
        // with IllegalArgumentException.
        if (structureColumnType == Types.CLOB || structureColumnType == Types.BLOB
            || structureColumnType == Types.LONGVARBINARY) {
            // Only dbmsType 6 gets an explicit "(1M)" size after the type.
            String size = dbmsType == 6 ? "(1M)" : "";
            String type = tc.getLocalTypeByCode(structureColumnType);
            sb.append('\t').append("cd_structure").append(" ").append(type).append(size);
        } else {
            throw new IllegalArgumentException("Unsupported SQL type: " + structureColumnType);
        }
        sb.append(" NOT NULL,\n");

        // Table type 3 (Markush) gets an extra cd_markush column of type BLOB.
        if (options.getTableType() == 3) {
            String type = tc.getLocalTypeByCode(Types.BLOB);
            sb.append('\t').append("cd_markush").append(" ").append(type).append(',').append('\n');
        }

        // Table type 4 stores its molecule text in cd_smarts; every other type uses cd_smiles.
        String moleculeFieldName = options.getTableType() == 4 ? "cd_smarts" : "cd_smiles";
        if (dbmsType == 3) {
            sb.append('\t').append(moleculeFieldName).append(" TEXT");
        } else if (dbmsType == 4) {
            sb.append('\t').append(moleculeFieldName).append(" MEMO");
        } else {
            sb.append('\t').append(moleculeFieldName).append(" ").append(tc.getLocalTypeByCode(Types.VARCHAR)).append("(");
            if (dbmsType == 1) {
                sb.append(DEFAULT_ORACLE_SMILES_LENGTH);
            } else {
                sb.append(DEFAULT_SMILES_LENGTH);
            }
            sb.append(")");
        }

        sb.append(",\n");
        sb.append('\t').append("cd_formula").append(" ").append(tc.getLocalTypeByCode(Types.VARCHAR)).append("(").append(100).append(")");
        sb.append(",\n");
        sb.append('\t').append("cd_sortable_formula").append(" ").append(tc.getLocalTypeByCode(Types.VARCHAR)).append("(").append(sortableFormulaLength).append(")");
        sb.append(",\n");
        sb.append('\t').append("cd_molweight").append(" ").append(tc.getLocalTypeByCode(Types.DOUBLE));
        sb.append(",\n");
        // cd_hash and cd_timestamp are NOT NULL, so every insert must supply values for them.
        sb.append('\t').append("cd_hash").append(" ").append(tc.getLocalTypeByCode(Types.INTEGER)).append(" NOT NULL,\n");
        sb.append('\t').append("cd_flags").append(" ").append(tc.getLocalTypeByCode(Types.VARCHAR)).append("(").append(20).append(")");
        sb.append(",\n");
        sb.append('\t').append("cd_timestamp").append(" ").append(tc.getLocalTypeByCode(Types.TIMESTAMP)).append(" NOT NULL,\n");
        sb.append('\t').append("cd_pre_calculated").append(" ").append(tc.getLocalTypeByCode(Types.BIT));
        if (dbmsType != 4) {
            sb.append(" DEFAULT 0");
        }
        sb.append(" NOT NULL,\n");

        // Each CdTableField line ends with ",\n", which is why the fingerprint columns that follow
        // need no leading separator for their first line.
        for (CdTableField cdTableField : CdTableField.values()) {
            CdTableFieldHandler cdTableFieldHandler = new CdTableFieldHandler(cdTableField);
            sb.append('\t').append(cdTableFieldHandler.getCreateTableScript(tc, dbmsType)).append(",\n");
        }

        // All three fingerprint counts must be positive; otherwise IllegalArgumentException is
        // thrown after the other columns were already built, and nothing is returned.
        if (options.getFpNumberOfInts() > 0 && options.getFpNumberOfEdges() > 0
            && options.getFpNumberOfOnes() > 0) {
            /* create all fingerprint columns: cd_fp1, ...cd_fpN */
            int fpCount = options.getFpNumberOfInts();
            // Structural key integers are added to the fingerprint integers. Example: 16
            // fingerprint ints and a key configuration needing 2 give columns cd_fp1 to cd_fp18,
            // all INTEGER NOT NULL.
            if (options.getStructuralKeyConfig() != null) {
                fpCount += options.getStructuralKeyConfig().getNumberOfIntegersNeeded();
            }
            for (int i = 1; i <= fpCount; i++) {
                if (i > 1) {
                    sb.append(",\n");
                }
                sb.append('\t').append("cd_fp").append(i).append(" ").append(tc.getLocalTypeByCode(Types.INTEGER) + " NOT NULL");
            }

            /* add any extra columns: */
            String extraCols = options.getExtraColumnDefinitions();
            // Extra column text is trimmed, and a comma is added only if the text does not start
            // with one, so both ",a INT" and "a INT" give one separator.
            if (extraCols != null) {
                extraCols = extraCols.trim();
                if (extraCols.length() > 0) {
                    if (!extraCols.startsWith(",")) {
                        sb.append(',');
                    }
                    // The whole trimmed text becomes both part of the placeholder name and its
                    // value, so it is inserted as given when the placeholders are filled.
                    parameters.put("EXTRACOL_" + extraCols, extraCols);
                    sb.append("[EXTRACOL_" + extraCols + "]");
                }
            }

            // The closing parenthesis comes before the engine or storage clauses from
            // getExtensionString.
            sb.append("\n)\n");
            sb.append(getExtensionString(con, dbmsType, options));
        } else {
            throw new IllegalArgumentException("fp_number options must be greater " +
                                               "than 0 in StructureTableOptions");
        }
        return sb.toString();
    }

    /**
     * Returns the text that follows the closing parenthesis. dbmsType 3 gets an ENGINE clause when
     * a non-default MySQL table type is chosen. dbmsType 1 gets storage clauses from
     * OracleColumnSettings. Every other type gets an empty string.
     */
    private static String getExtensionString(final Connection con,
                                             final int dbmsType,
                                             final StructureTableOptions options)
            throws SQLException {
        StringBuffer sb = new StringBuffer();
        // An unknown non-default MySQL table type makes this throw IllegalStateException, so the
        // statement is never built.
        if (dbmsType == 3 && options.getMysqlTableType() != TableTypeConstants.MYSQL_TABLE_TYPE_DEFAULT) {
            sb.append("ENGINE=");
            switch (options.getMysqlTableType()) {
                case TableTypeConstants.MYSQL_TABLE_TYPE_INNODB:
                    sb.append("INNODB;");
                    break;
                case TableTypeConstants.MYSQL_TABLE_TYPE_MYISAM:
                    sb.append("MyISAM;");
                    break;
                default:
                    throw new IllegalStateException("MySQL table type " +
                                                    options.getMysqlTableType() +
                                                    " is not supported");
            }
        } else if (dbmsType == 1) {
            // On dbmsType 1, storage clauses are added for a cd_structure of type BLOB or CLOB,
            // and for the Markush column of table type 3.
            int structureColumnType = getRealStructureColumnType(options, dbmsType);
            if (structureColumnType == Types.BLOB || structureColumnType == Types.CLOB) {
                sb.append(OracleColumnSettings.INSTANCE.getColumnStorageExtension(structureColumnType,
                                                                                  "cd_structure"));
            }
            if (options.getTableType() == 3) {
                sb.append(OracleColumnSettings.INSTANCE.getColumnStorageExtension(Types.BLOB,
                                                                                  "cd_markush"));
            }
        }
        return sb.toString();
    }

    /**
     * Builds the CREATE TABLE statement for the update log table with columns update_id,
     * update_info and cache_id, putting its name into parameters as [TABLENAME].
     */
    private static String createCreateLogTableStatement(final String tableName,
                                                        final DatabaseOptions dbOptions,
                                                        final Connection con,
                                                        final int mysqlTableType,
                                                        final Map<String, String> parameters)
            throws SQLException {
        TypeConverter tc = new TypeConverter(con);
        final int dbmsType = DatabaseOptions.getDBMSType(con);

        StringBuffer sb = new StringBuffer("CREATE ");
        parameters.put("TABLENAME", tableName);
        if (dbmsType == 8) {
            sb.append("CACHED ");
        }
        sb.append("TABLE [TABLENAME] (");
        sb.append("update_id ");
        // dbmsType 4 uses its counter type for update_id; every other type uses the same
        // auto-increment clause as cd_id.
        if (dbmsType == 4) {
            sb.append("counter NOT NULL PRIMARY KEY");
        } else {
            sb.append(getAutoIncrementIntDefinition(con,
                                                    dbmsType,
                                                    dbOptions,
                                                    tc,
                                                    tableName,
                                                    parameters));
        }
        // update_info holds at most UPDATE_INFO_LENGTH (120) characters, and cache_id holds
        // MAX_CACHE_ID_LENGTH (32), the same width as in the cache registration table.
        sb.append(", update_info ").append(tc.getLocalTypeByCode(Types.VARCHAR));
        sb.append("(").append(UPDATE_INFO_LENGTH).append(") NOT NULL,");
        sb.append("cache_id").append(" ").append(tc.getLocalTypeByCode(Types.VARCHAR));
        sb.append("(").append(PrivateCacheRegistrationUtil.MAX_CACHE_ID_LENGTH).append(") NOT NULL)\n");
        if (dbmsType == 3 && mysqlTableType != TableTypeConstants.MYSQL_TABLE_TYPE_DEFAULT) {
            sb.append(" ENGINE=");
            switch (mysqlTableType) {
                case TableTypeConstants.MYSQL_TABLE_TYPE_INNODB:
                    sb.append("INNODB;");
                    break;
                case TableTypeConstants.MYSQL_TABLE_TYPE_MYISAM:
                    sb.append("MyISAM;");
                    break;
                default:
                    throw new IllegalStateException("MySQL table type " + mysqlTableType +
                                                    " is not supported");
            }
        }
        return sb.toString();
    }

    /**
     * Shared by createCreateTableStatement and getExtensionString so both work from the same
     * resolved column type.
     */
    private static int getRealStructureColumnType(final StructureTableOptions options,
                                                  final int dbmsType) {
        int structureColumnType = options.getStructureColumnType();
        // 0 means unset and becomes BLOB on dbmsType 1 and LONGVARBINARY elsewhere. Explicit values
        // are kept as given.
        if (structureColumnType == 0) {
            if (dbmsType == 1) {
                structureColumnType = Types.BLOB;
            } else {
                structureColumnType = Types.LONGVARBINARY;
            }
        }
        return structureColumnType;
    }

    /**
     * Returns a CREATE INDEX statement whose index name is the schema-stripped table name, an
     * underscore and the postfix; createTable passes "cd_hash" and "hx", so table T gets index
     * T_hx.
     */
    public static String createCreateIndexOnHashStatement(final Connection con,
                                                          final String tableName,
                                                          final String fieldName,
                                                          final String indexNamePostFix,
                                                          final Map<String, String> parameters)
            throws SQLException {
        parameters.put("INDEXNAME", getIndexNamePrefix(con, tableName) + "_" + indexNamePostFix);
        parameters.put("TABLENAME", tableName);
        parameters.put("FIELDNAME", fieldName);

        StringBuffer sb = new StringBuffer();

        sb.append("CREATE INDEX [INDEXNAME] ON [TABLENAME] ([FIELDNAME])");
        return sb.toString();
    }

    private static String getIndexNamePrefix(final Connection con, final String tableName)
            throws SQLException {
        final int dbmsType = DatabaseOptions.getDBMSType(con);
        return getIndexNamePrefix(dbmsType, tableName);
    }

    /**
     * On dbmsType 7 or 2, everything up to the first dot is removed: "sch.mols" gives "mols", so
     * the index is named mols_hx, not sch.mols_hx. Names without a dot, and all other types, are
     * returned unchanged.
     */
    public static String getIndexNamePrefix(final int dbmsType, final String tableName) {
        if (dbmsType == 7 || dbmsType == 2) { // strip the schema prefix
            int dotPos = tableName.indexOf('.');
            if (dotPos != -1) {
                return tableName.substring(dotPos + 1);
            }
        }
        return tableName;
    }

    /**
     * Index on cd_sortable_formula, named with the "_fx" suffix.
     */
    public static String createCreateIndexOnSortableFormulaStatement(final Connection con,
                                                                     final String tableName,
                                                                     final Map<String, String> parameters)
            throws SQLException {
        parameters.put("INDEXNAME", getIndexNamePrefix(con, tableName) + "_fx");
        parameters.put("TABLENAME", tableName);

        StringBuffer sb = new StringBuffer();

        sb.append("CREATE INDEX [INDEXNAME] ON [TABLENAME] (cd_sortable_formula)");
        return sb.toString();
    }

    /**
     * Index on cd_pre_calculated, named with the "_px" suffix.
     */
    public static String createCreateIndexOnPreCalculatedStatement(final Connection con,
                                                                   final String tableName,
                                                                   final Map<String, String> parameters)
            throws SQLException {

        parameters.put("INDEXNAME", getIndexNamePrefix(con, tableName) + "_px");
        parameters.put("TABLENAME", tableName);

        StringBuffer sb = new StringBuffer();

        sb.append("CREATE INDEX [INDEXNAME] ON [TABLENAME] (cd_pre_calculated)");
        return sb.toString();
    }

    /**
     * The index name comes from the structure table while TABLENAME is set to the log table, so
     * for T the statement creates index T_cx on T_UL.
     */
    public static String createCreateIndexOnCacheIdStatement(final Connection con,
                                                             final String tableName,
                                                             final Map<String, String> parameters)
            throws SQLException {
        parameters.put("INDEXNAME", getIndexNamePrefix(con, tableName) + "_cx");
        parameters.put("TABLENAME", getLogTableName(tableName));

        StringBuffer sb = new StringBuffer();

        sb.append("CREATE INDEX [INDEXNAME] ON [TABLENAME] (cache_id)");
        return sb.toString();
    }

    /**
     * Builds the statement with placeholders filled from parameters, logs it, runs it as an update
     * and closes the statement even when execution fails.
     */
    protected static void executeSql(final Connection con,
                                     final String sql,
                                     final Map<String, String> parameters) throws SQLException {
        PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con,
                                                                                                    sql,
                                                                                                    parameters);
        try {
            debugSql(sql, parameters);
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }
    }

    /**
     * At trace level, a stack trace is logged through a Throwable created only to show the caller
     * path; nothing is thrown.
     */
    private static void debugSql(final String sql, final Map<String, String> parameters) {
        if (log.isDebugEnabled()) {
            log.debug("Execute SQL command:\n" + sql + "\nParameters:\n" + parameters);
            if (log.isTraceEnabled()) {
                log.trace("Stack trace:", new Throwable("This is not an exception."));
            }
        }
    }

    /**
     * Several SQL statements are separated by ";;".
     */
    public static void decipherAndExecute(final Connection con,
                                          final String sqls,
                                          final String tableName,
                                          final String colName) throws SQLException {
        // Delegates with a start value of 1.
        decipherAndExecute(con, sqls, tableName, colName, 1);
    }

    /**
     * Several SQL statements are separated by ";;".
     */
    public static void decipherAndExecute(final Connection con,
                                          final String sqls,
                                          final String tableName,
                                          final String colName,
                                          final int startValue) throws SQLException {
        // A null, empty or whitespace-only script does nothing.
        if (sqls == null || sqls.trim().equals("")) {
            return;
        }
        final String query = ";;";
        int beginIndex = 0;
        SQLException firstThrownException = null; // rethrown after all statements were tried
        do {
            // Splits on ";;" without trimming. Example: "A;;B" runs "A" with beginIndex 0, then
            // beginIndex becomes 3 and "B" runs to the end; beginIndex then becomes 6, which ends
            // the loop. A trailing ";;" adds no empty statement, because beginIndex then reaches
            // the length.
            int endIndex = sqls.indexOf(query, beginIndex);
            if (endIndex == -1) {
                endIndex = sqls.length();
            }
            final String sql = sqls.substring(beginIndex, endIndex);
            // Each piece gets its own parameters map with the table, column, trigger "<table>_TR",
            // sequence "<table>_SQ" and generator "GEN_<table>_<column>" names, so any piece can
            // use any of these placeholders.
            Map<String, String> parameters = Maps.newHashMap();
            parameters.put("TABLENAME", tableName);
            parameters.put("COLUMNNAME", colName);
            parameters.put("TRIGGERNAME", tableName + "_TR");
            parameters.put("SEQUENCENAME", tableName + "_SQ");
            parameters.put("GENERATORNAME", "GEN_" + tableName + "_" + colName);
            try {
                debugSql(sql, parameters);
                SqlInjectionSafe.INSTANCE.runStatementSqlInjectionSafe(con, sql, parameters);
            } catch (SQLException sqle) {
                if (firstThrownException == null) {
                    firstThrownException = sqle;
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("Further exception thrown", sqle);
                    }
                }
            }
            beginIndex = endIndex + query.length();
        } while (beginIndex < sqls.length());
        if (firstThrownException != null) {
            throw firstThrownException;
        }
    }

    public static String getTableNameWithSchema(final Connection con, final String tableName)
            throws SQLException {
        try {
            // The schema-qualified name comes from the physical configuration built for this
            // connection.
            return PersistenceObjectFactory.createCollectionPhysicalConfiguration(con, tableName).getNameWithSchema();
        } catch (PersistenceException e) {
            // The RuntimeException is reached only if throwSQLException returns normally.
            APIEvolutionSupport.throwSQLException(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Drops everything up to the first dot: "a.b" gives "b" and "a.b.c" gives "b.c"; a name
     * without a dot gives indexOf -1, so substring(0) returns it whole.
     */
    public static String getTableNameWithoutSchema(final String tableName) {
        return tableName.substring(tableName.indexOf(".") + 1);
    }

    /**
     * Records everything about a newly created table in DatabaseProperties under its
     * schema-qualified name: timestamps, creation options, index-table options, Chemical Terms
     * columns, the three deduced versions and the fingerprint settings. Stale update properties
     * are removed along the way. createTable calls it after the table, indexes and trigger exist.
     */
    static void saveCreationProperties(final ConnectionHandler conh,
                                       final StructureTableOptions options) throws SQLException {

        Connection con = conh.getConnection();
        String tableName = getTableNameWithSchema(con, options.getName());

        // Cartridge options mark an index table, which selects the index-table properties and adds
        // the four cartridge-only properties below.
        boolean indexTable = options instanceof StructureTableOptionsCartridge;
        DatabaseProperties prop = new DatabaseProperties(conh, indexTable);
        setTableCreationTimestamp(conh, tableName, indexTable);
        resetTableValidityTimestamp(prop, tableName);

        prop.setTableProperty(tableName, "JChemVersion", VersionInfo.getVersion());
        prop.setTableProperty(tableName, "tableType", String.valueOf(options.getTableType()));
        prop.setTableProperty(tableName, "standardizerConfig", options.getStandardizerConfig());
        prop.setTableProperty(tableName, "absoluteStereo", String.valueOf(options.isAbsoluteStereo()));
        prop.setTableProperty(tableName,
                              "tautomerDuplicateFiltering",
                              String.valueOf(options.isTautomerDuplicateChecking()));
        prop.setTableProperty(tableName,
                              "duplicateFiltering",
                              String.valueOf(options.isDuplicateFiltering()));
        if (options.getCacheUpdaterType() != null) {
            prop.setTableProperty(tableName,
                                  "cacheUpdaterType",
                                  String.valueOf(options.getCacheUpdaterType().name()));
        }
        if (options.getTautomerEqualityMode() != null) {
            prop.setTableProperty(tableName,
                                  "tautomerEqualityMode",
                                  String.valueOf(options.getTautomerEqualityMode().getOptionString()));
        }
        if (indexTable) {
            StructureTableOptionsCartridge optionsCartridge = (StructureTableOptionsCartridge) options;
            prop.setTableProperty(tableName,
                                  "exclusiveDuplicateFiltering",
                                  String.valueOf(optionsCartridge.isDuplicateExclusive()));
            prop.setTableProperty(tableName,
                                  "indexErrorHandling",
                                  String.valueOf(optionsCartridge.getHaltOnBadFormat()));
            prop.setTableProperty(tableName,
                                  "idxSubType",
                                  String.valueOf(optionsCartridge.getIdxSubType()));
            prop.setTableProperty(tableName,
                                  "errorTableName",
                                  optionsCartridge.getErrorTableName());
        }

        // Chemical Terms columns are validated and stored before the versions are deduced, because
        // deduceTableVersion reads from the same properties object.
        saveChemTermColNamesAndExprs(conh,
                                     prop,
                                     tableName,
                                     options.getChemTermColsConfig());
        // Three versions are deduced with kinds 2, 1 and 3 and stored as "version", "ctVersion"
        // and "mdVersion"; getTableVersion later reads "version".
        String version = RegenerationChecker.deduceTableVersion(tableName, prop, 2)
                                            .toString();

        prop.setTableProperty(tableName, "version", version);

        String ctVersion = RegenerationChecker.deduceTableVersion(tableName,
                                                                  prop,
                                                                  1)
                                              .toString();

        prop.setTableProperty(tableName, "ctVersion", ctVersion);

        String mdVersion = RegenerationChecker.deduceTableVersion(tableName,
                                                                  prop,
                                                                  3)
                                              .toString();

        prop.setTableProperty(tableName, "mdVersion", mdVersion);

        // remove stale update properties of the table
        PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con,
                                                                                                    DELETE_LIKE_SQL,
                                                                                                    conh.getPropertyTable());
        try {
            // For table S.T the pattern is "update.S.T.%", which removes every update property
            // left for a table of the same name.
            stmt.setString(1, "update." + tableName + ".%");
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }

        // Without a structural key configuration, the column count is 0 and the stored
        // configuration is null.
        int structuralKeyColumnCount = 0;
        String structuralKeyConfig = null;
        if (options.getStructuralKeyConfig() != null) {
            structuralKeyColumnCount = options.getStructuralKeyConfig().getNumberOfIntegersNeeded();
            structuralKeyConfig = options.getStructuralKeyConfig().getConfig();
        }

        // The stored bit count is ints times 32, so 16 fingerprint ints are recorded as 512 bits.
        save(prop,
             tableName,
             options.getFpNumberOfInts() * 32, // 32 bits in each int
             options.getFpNumberOfOnes(),
             options.getFpNumberOfEdges(),
             structuralKeyColumnCount,
             structuralKeyConfig);
    }

    /**
     * Checks if the property table contains the required general table properties.
     */
    public static boolean checkRequiredGeneralProperties(final ConnectionHandler conh,
                                                         final boolean indexTable,
                                                         final String tableName)
            throws SQLException {
        // Returns false as soon as one required property is missing; index tables also need
        // exclusiveDuplicateFiltering. switchOffAllProtections is not checked here, though
        // ensureRequiredGeneralProperties writes it.
        DatabaseProperties dbProp = new DatabaseProperties(conh, indexTable);
        if (dbProp.getTableProperty(tableName, "tableType") == null) {
            return false;
        }
        if (dbProp.getTableProperty(tableName, "absoluteStereo") == null) {
            return false;
        }
        if (dbProp.getTableProperty(tableName, "tautomerDuplicateFiltering") == null) {
            return false;
        }
        if (dbProp.getTableProperty(tableName, "duplicateFiltering") == null) {
            return false;
        }
        if (indexTable) {
            if (dbProp.getTableProperty(tableName, "exclusiveDuplicateFiltering") == null) {
                return false;
            }
        }
        return true;
    }

    public static void ensureRequiredGeneralProperties(final ConnectionHandler conh,
                                                       final boolean indexTable,
                                                       final String tableName)
            throws SQLException {
        // Fills in only missing properties with defaults: tableType "2", absoluteStereo "true",
        // and "false" for the duplicate-filtering and protection flags; values already present are
        // left alone.
        DatabaseProperties dbProp = new DatabaseProperties(conh, indexTable);
        ensureTableProperty(dbProp,
                            tableName,
                            "tableType",
                            String.valueOf(2));
        ensureTableProperty(dbProp, tableName, "absoluteStereo", String.valueOf(true));
        ensureTableProperty(dbProp, tableName, "tautomerDuplicateFiltering", String.valueOf(false));
        ensureTableProperty(dbProp, tableName, "duplicateFiltering", String.valueOf(false));
        ensureTableProperty(dbProp, tableName, "switchOffAllProtections", String.valueOf(false));
        if (indexTable) {
            ensureTableProperty(dbProp,
                                tableName,
                                "exclusiveDuplicateFiltering",
                                String.valueOf(false));
        }
    }

    private static void ensureTableProperty(final DatabaseProperties dbProp,
                                            final String tableName,
                                            final String propName,
                                            final String defaultValue) throws SQLException {
        // The value is written only when the current value is null, so calling this repeatedly has
        // no further effect.
        if (dbProp.getTableProperty(tableName, propName) == null) {
            if (log.isDebugEnabled()) {
                log.debug(propName + " property is missing for table " + tableName +
                          ". It is set to default value: " + defaultValue);
            }
            dbProp.setTableProperty(tableName, propName, defaultValue);
        }
    }

    /**
     * Checks the Chemical Terms columns and expressions and saves them in {@link DatabaseProperties}.
     */
    public static void saveChemTermColNamesAndExprs(final ConnectionHandler conh,
                                                    final DatabaseProperties prop,
                                                    final String tableName,
                                                    final Map<String, String> chemTermColsCfg) throws SQLException {

        // For each configured column, checks that the column exists and is not a reserved name,
        // compiles its expression, evaluates it once on a test molecule and stores the expression
        // under the uppercased column name. Columns are processed in the map's iteration order,
        // and properties stored before a failing column stay saved.
        String colName = null;
        String expression = null;
        if (chemTermColsCfg != null && !chemTermColsCfg.isEmpty()) {
            Iterator<String> iter = chemTermColsCfg.keySet().iterator();
            try {
                Evaluator evaluator = new Evaluator();

                MolContext context = new MolContext();
                // A small molecule built from "C" serves as the evaluation context, so expressions
                // that cannot produce a valid column value fail here rather than during import.
                context.setMolecule(new MolHandler("C").getMolecule());

                while (iter.hasNext()) {
                    colName = iter.next();
                    expression = chemTermColsCfg.get(colName);

                    Map<String, String> parameters = Maps.newHashMap();
                    parameters.put("TABLENAME", tableName);
                    parameters.put("COLUMNNAME", colName);
                    PreparedStatement stmt = null;
                    try {
                        // Any SQLException from selecting the column is turned into
                        // IllegalArgumentException. That exception is then caught by the outer
                        // IllegalArgumentException handler and rewrapped, so the final message
                        // reads "Error with Chemical Terms evaluation for column X: Column 'X' ...
                        // does not seem to exist."
                        stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(conh.getConnection(),
                                                                                                  COLUMN_EXISTS_CHECK_SQL,
                                                                                                  parameters);
                        ResultSet rs = stmt.executeQuery();
                        rs.close();
                    } catch (SQLException sqlE) {
                        throw new IllegalArgumentException("Column '" + colName +
                                                           "' (to hold values for the Chemical Terms expression " +
                                                           expression + ") does not seem to exist.");
                    } finally {
                        if (stmt != null) {
                            stmt.close();
                        }
                    }
                    // The reserved-name check runs after the existence check, so a reserved column
                    // that exists still fails here.
                    if (FieldInfo.isReservedColumnName(colName)) {
                        throw new IllegalArgumentException(colName +
                                                           " is name of a JChem table column reserved for internal use by JChem");
                    }
                    // Compiling can throw ParseException, and checkChemTermColValue rejects
                    // results it does not accept.
                    ChemJEP jep = evaluator.compile(expression, MolContext.class);
                    UpdateHandler.checkChemTermColValue(jep.evaluate(context));

                    // Stored uppercased so the constructor's contains check against uppercased
                    // metadata names finds the column.
                    prop.setChemTermForColumn(tableName, colName.toUpperCase(), expression);
                }
            } catch (ParseException pe) {
                // colName is still null only when the failure came before the first column was
                // read.
                if (colName == null) {
                    throw new RuntimeException("Error creating Evaluator instance: " +
                                               pe.getMessage(), pe);
                } else {
                    throw new IllegalArgumentException("Error while testing Chemical Terms '" +
                                                       expression + "' for column '" + colName +
                                                       "': " + pe.getMessage(), pe);
                }
            } catch (MolFormatException mfe) {
                // MolFormatException is wrapped with only its message, so its stack trace is not
                // kept.
                throw new RuntimeException(mfe.getMessage());
            } catch (IllegalArgumentException iae) {
                throw new IllegalArgumentException("Error with Chemical Terms evaluation for column " +
                                                   colName + ": " + iae.getMessage(), iae);
            }
        }
    }

    /**
     * Creates the "<table>_UL" log table, a trigger on dbmsType 5, the cache_id index and, on
     * dbmsType 1, the "<table>_USQ" sequence, in that order. A failing step stops the rest.
     */
    public static void createLogTable(final Connection con,
                                      final DatabaseOptions dbOptions,
                                      final String tableName,
                                      final int mysqlTableType) throws SQLException {
        // The name is trimmed once and the trimmed value is used for every derived name below.
        final String tName = tableName.trim();

        String logTableName = getLogTableName(tName);
        Map<String, String> parameters = Maps.newHashMap();
        String sqlCreateLogTable = createCreateLogTableStatement(logTableName,
                                                                 dbOptions,
                                                                 con,
                                                                 mysqlTableType,
                                                                 parameters);
        executeSql(con, sqlCreateLogTable, parameters);

        if (DatabaseOptions.getDBMSType(con) == 5) {
            createTriggerIfNeeded(con, dbOptions, logTableName, "update_id");
        }

        // The same parameters map is reused; the index statement overwrites TABLENAME with the log
        // table name and adds INDEXNAME.
        executeSql(con, createCreateIndexOnCacheIdStatement(con, tName, parameters), parameters);
        if (DatabaseOptions.getDBMSType(con) == 1) {
            Map<String, String> sequenceParameters = Maps.newHashMap();
            sequenceParameters.put("SEQUENCENAME", getLogSequenceName(tName));
            // The log sequence starts at 2, while the id sequence created by createTriggerIfNeeded
            // starts at 1.
            sequenceParameters.put("STARTWITH", "2");
            PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con,
                                                                                                        "CREATE SEQUENCE [SEQUENCENAME] INCREMENT BY 1 START WITH [STARTWITH]",
                                                                                                        sequenceParameters);
            try {
                stmt.execute();
            } finally {
                stmt.close();
            }
        }
    }

    public static void createTable(final ConnectionHandler conh, final StructureTableOptions options)
            throws SQLException {
        // Uses the generated CREATE TABLE statement.
        createTable(conh, options, null);
    }

    /**
     * Creates a molecule (structure data) table.
     * 
     * @param createTableSQL the SQL script to use for creating the table
     */
    public static void createTable(final ConnectionHandler conh,
                                   final StructureTableOptions options,
                                   final String createTableSQL) throws SQLException {
        // Creates a structure table in this order: the table itself, from generated or given SQL,
        // then the cache updater's tables, the cache registration table, indexes on hash, sortable
        // formula, pre-calculated and CdTableField columns, the id trigger and the creation
        // properties. Markush tables also get descriptor tables upgraded. Only failures after the
        // registration step make this delete the table again.
        final DatabaseOptions dbOptions = DatabaseOptions.getFromDatabase(conh);
        final Connection con = conh.getConnection();
        // The caller's auto-commit state is saved and restored in the finally block below, after
        // it was forced on for the index and property steps.
        final boolean isAutoCommit = con.getAutoCommit();

        final int dbmsType = DatabaseOptions.getDBMSType(conh);
        // The trimmed name is written back into options, so every later step, including
        // saveCreationProperties, sees it without spaces.
        options.setName(options.getName().trim());
        checkArguments(options, dbmsType);

        final String tableName = options.getName();

        // Names longer than 25 characters, not counting a schema prefix, are rejected on dbmsType
        // 1 and 10.
        int maxOracleTableNameLength = 25;
        if ((dbmsType == 1 || dbmsType == 10) &&
            getTableNameWithoutSchema(tableName).length() > maxOracleTableNameLength) {
            throw new IllegalArgumentException("Table name '" + tableName +
                                               "' is too long. The " +
                                               "maximum allowed length is " +
                                               maxOracleTableNameLength + ".");
        }

        try {
            Map<String, String> parameters = Maps.newHashMap();
            if (createTableSQL == null) {
                String sqlCreateTable = createCreateTableStatement(conh,
                                                                   options,
                                                                   dbOptions,
                                                                   parameters);
                debugSql(sqlCreateTable, parameters);
                PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con,
                                                                                                            sqlCreateTable,
                                                                                                            parameters);
                try {
                    stmt.executeUpdate();
                } finally {
                    stmt.close();
                }
            } else {
                // Caller-supplied SQL is run through the two-argument factory with no parameters,
                // so it must not rely on placeholders filled by this method.
                debugSql(createTableSQL, parameters);
                PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con,
                                                                                                            createTableSQL);
                try {
                    stmt.executeUpdate();
                } finally {
                    stmt.close();
                }
            }
        } catch (SQLException e) {
            // On dbmsType 7 without auto-commit, the transaction is rolled back before rethrowing,
            // so the connection is usable for the caller.
            if (dbmsType == 7 && !isAutoCommit) {
                con.rollback();
            }
            throw e;
        }
        try {
            // The cache updater type for the master database creates its own log objects; a
            // PersistenceException is rethrown as SQLException after the same rollback rule.
            CacheUpdaterType.getTypeOnMaster(options.getCacheUpdaterType()).createTableScript(con,
                                                                                              dbOptions,
                                                                                              options.getName(),
                                                                                              options.getMysqlTableType());

        } catch (PersistenceException e) {
            if (dbmsType == 7 && !isAutoCommit) {
                con.rollback();
            }
            APIEvolutionSupport.throwSQLException(e);
        }

        createCacheRegistrationTableWithProperty(conh);

        try {
            // Auto-commit is switched on so each index, trigger and property step is committed as
            // it runs.
            con.setAutoCommit(true);
            Map<String, String> parameters = Maps.newHashMap();
            String sqlCreateIndexOnHash = createCreateIndexOnHashStatement(conh.getConnection(),
                                                                           tableName,
                                                                           "cd_hash",
                                                                           "hx",
                                                                           parameters);
            executeSql(con, sqlCreateIndexOnHash, parameters);

            String sqlCreateIndexOnSortableFormula = createCreateIndexOnSortableFormulaStatement(conh.getConnection(),
                                                                                                 tableName,
                                                                                                 parameters);
            executeSql(con, sqlCreateIndexOnSortableFormula, parameters);

            String sqlCreateIndexOnPreCalculated = createCreateIndexOnPreCalculatedStatement(conh.getConnection(),
                                                                                             tableName,
                                                                                             parameters);
            executeSql(con, sqlCreateIndexOnPreCalculated, parameters);
            for (CdTableField cdTableField : CdTableField.values()) {
                CdTableFieldHandler cdTableFieldHandler = new CdTableFieldHandler(cdTableField);
                final String sqlCreateIndexOnField = cdTableFieldHandler.getCreateIndexScript(tableName,
                                                                                              dbmsType,
                                                                                              parameters);
                // A CdTableField whose handler returns null gets no index.
                if (sqlCreateIndexOnField != null) {
                    executeSql(con, sqlCreateIndexOnField, parameters);
                }
            }

            createTriggerIfNeeded(con, dbOptions, tableName, "cd_id");

            saveCreationProperties(conh, options);
            if (options.getTableType() == 3) {
                MarkushTableInfo.upgradeMarkushDescriptorTables(conh, tableName);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            try {
                deleteTable(conh, tableName);
            } catch (Exception e) {
                // just in case we couldn't delete it
            }
            throw new RuntimeException(ex);
        } finally {
            // Auto-commit is switched back off only if it was off when the method started.
            if (!isAutoCommit) {
                con.setAutoCommit(false);
            }
        }
    }

    /**
     * Rejects table type 3 on dbmsType 4 and any creation on dbmsType 10. For table type 1, the
     * fingerprint int count must be a positive multiple of 16: 16 and 32 pass, while 0 and 24
     * fail.
     */
    private static void checkArguments(final StructureTableOptions options, final int dbmsType) {
        if (dbmsType == 4 && options.getTableType() == 3) {
            throw new IllegalArgumentException("Markush table type is not allowed for Access dbms system");
        }
        if (dbmsType == 10) {
            throw new IllegalArgumentException("JChem does not support table creation for Composite Databases.");
        }
        if (options.getTableType() == 1 &&
            (options.getFpNumberOfInts() <= 0 || options.getFpNumberOfInts() % 16 != 0)) {
            throw new IllegalArgumentException("Fingerprint length must be multiple" +
                                               " of 16 integers (512 bits).");
        }
    }

    /**
     * Runs only when the database uses an auto-increment property created by trigger. dbmsType 1
     * gets a sequence "<table>_SQ" starting at 1 plus a PL/SQL trigger, dbmsType 5 gets a
     * generator, and every other type runs the script stored in DatabaseOptions. Each script is
     * run through decipherAndExecute with the table and column names.
     */
    public static void createTriggerIfNeeded(final Connection con,
                                             final DatabaseOptions dbOptions,
                                             final String tableName,
                                             final String column) throws SQLException {
        if (dbOptions.isAutoIncrementProperty && dbOptions.isAutoIncrementByTrigger) {
            try {
                int dbmsType = DatabaseOptions.getDBMSType(con);
                String sql;
                if (dbmsType == 1) {
                    // The trigger fills a null id from the sequence. For an explicit id larger
                    // than the sequence's current value, it advances the sequence until it reaches
                    // that id, so later generated ids do not collide. Any update that changes the
                    // id raises error -20000. The body contains no ";;", so decipherAndExecute
                    // runs it as one statement.
                    sql = "CREATE TRIGGER [TRIGGERNAME]\n" +
                          "   BEFORE INSERT OR UPDATE ON [TABLENAME]\n" +
                          "   FOR EACH ROW\n" +
                          "   DECLARE\n" +
                          "       ICOUNTER [TABLENAME].[COLUMNNAME]%TYPE;\n" +
                          "       ICURRENT [TABLENAME].[COLUMNNAME]%TYPE;\n" +
                          "       CANNOT_CHANGE_VALUE EXCEPTION;\n" +
                          "   BEGIN\n" +
                          "       IF INSERTING THEN\n" +
                          "           IF :NEW.[COLUMNNAME] IS NULL THEN\n" +
                          "               SELECT [SEQUENCENAME].NEXTVAL INTO ICOUNTER FROM DUAL;\n" +
                          "               :NEW.[COLUMNNAME] := ICOUNTER;\n" +
                          "           ELSE\n" +
                          "               BEGIN\n" +
                          "                   SELECT [SEQUENCENAME].CURRVAL INTO ICURRENT FROM DUAL;\n" +
                          "               EXCEPTION\n" +
                          "                   WHEN OTHERS THEN      /* ON FIRST RUN NO CURRVAL AVAILABLE */\n" +
                          "                       SELECT [SEQUENCENAME].NEXTVAL INTO ICURRENT FROM DUAL;\n" +
                          "               END;\n" +
                          "               IF :NEW.[COLUMNNAME] > ICURRENT THEN\n" +
                          "                   LOOP\n" +
                          "                       SELECT [SEQUENCENAME].NEXTVAL INTO ICOUNTER FROM DUAL;\n" +
                          "                       EXIT WHEN :NEW.[COLUMNNAME] <= ICOUNTER;\n" +
                          "                   END LOOP;\n" +
                          "               END IF;\n" +
                          "           END IF;\n" +
                          "       END IF;\n" +
                          "       IF UPDATING THEN\n" +
                          "           IF NOT (:NEW.[COLUMNNAME] = :OLD.[COLUMNNAME]) THEN\n" +
                          "               RAISE CANNOT_CHANGE_VALUE;\n" +
                          "           END IF;\n" +
                          "       END IF;\n" +
                          "   EXCEPTION\n" +
                          "       WHEN CANNOT_CHANGE_VALUE THEN\n" +
                          "           RAISE_APPLICATION_ERROR(-20000, 'CANNOT CHANGE [TABLENAME].[COLUMNNAME] VALUE');\n" +
                          "   END;\n";
                    Map<String, String> parameters = Maps.newHashMap();
                    // The sequence is created and executed before the trigger, because the
                    // trigger's body refers to it.
                    parameters.put("SEQUENCENAME", tableName + "_SQ");
                    parameters.put("STARTWITH", "1");
                    PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con,
                                                                                                                "CREATE SEQUENCE [SEQUENCENAME] INCREMENT BY 1 START WITH [STARTWITH]",
                                                                                                                parameters);
                    try {
                        stmt.execute();
                    } finally {
                        stmt.close();
                    }
                } else if (dbmsType == 5) {
                    // The generator name is resolved by decipherAndExecute as
                    // "GEN_<table>_<column>".
                    sql = "CREATE GENERATOR [GENERATORNAME]";
                } else {
                    sql = dbOptions.autoIncrementTriggerCreation;
                }
                decipherAndExecute(con, sql, tableName, column);
            } catch (SQLException e) {
                // The message goes to standard error before the SQLException is rethrown
                // unchanged.
                System.err.println("Auto-increment trigger creation failed");
                throw e;
            }
        }
    }

    /**
     * Drops a structure table with its descriptor tables, trigger, sequence or generator, log
     * objects and properties. The descriptor, trigger and log cleanups are each caught, and their
     * failures are collected and logged only at debug level. Dropping the main table and deleting
     * its properties is not caught, so a failure there propagates after the finally blocks run.
     */
    public static void deleteTable(final ConnectionHandler conh, final String tableName)
            throws SQLException {
        Connection con = conh.getConnection();
        // Every later step uses the schema-qualified name, which is also the key the properties
        // were saved under.
        String tableNameWithSchema = TableInfo.getTableNameWithSchema(con, tableName);
        final int dbmsType = DatabaseOptions.getDBMSType(conh);
        if (dbmsType == 10) {
            throw new IllegalArgumentException("JChem does not support drop table for Composite Databases.");
        }
        final boolean isAutoCommit = con.getAutoCommit();
        // collects the cleanup steps that failed
        StringBuilder errorText = new StringBuilder();
        try {
            // Auto-commit is forced on so each drop is committed independently; the outer finally
            // switches it back off if it was off at the start.
            con.setAutoCommit(true);
            try {
                MDTableHandler mdth = new MDTableHandler(conh, tableNameWithSchema);
                String[] mdTables = mdth.getMDTables();
                for (int x = 0; x < mdTables.length; x++) {
                    DBUtil.dropTable(con, mdTables[x]);
                }
            } catch (SQLException e) {
                errorText.append("Descriptor table cleanup failed for table " +
                                 tableNameWithSchema + " .\n");
                if (log.isTraceEnabled()) {
                    log.trace("Error while deleting descriptor tables for table " +
                              tableNameWithSchema, e);
                }
            }
            try {
                cleanupTrigger(conh, tableNameWithSchema, "cd_id");
            } catch (Exception e) {
                errorText.append("Trigger cleanup failed for table " + tableNameWithSchema + " .\n");
                if (log.isTraceEnabled()) {
                    log.trace("Trigger cleanup failed for table " + tableNameWithSchema, e);
                }
            }
            DatabaseProperties dbProps = new DatabaseProperties(conh, false);
            CacheUpdaterType cacheUpdaterType;
            try {
                // If the stored cache updater type cannot be read, the default type is used so the
                // log table cleanup can still run.
                cacheUpdaterType = CacheUpdaterType.getTypeOnMaster(dbProps.getCacheUpdaterType(tableNameWithSchema));
            } catch (Exception e) {
                cacheUpdaterType = CacheUpdaterType.getTypeOnMaster(CacheUpdaterType.getDefaultType());
            }
            try {
                cacheUpdaterType.dropTableScript(conh, con, tableNameWithSchema);
            } catch (Exception e) {
                errorText.append("Log table cleanup failed for table " + tableNameWithSchema +
                                 " .\n");
                if (log.isTraceEnabled()) {
                    log.trace("Log table cleanup failed for table " + tableNameWithSchema, e);
                }
            }

            try {
                // Properties are deleted only after the drop succeeds, so a failed drop leaves
                // them in place.
                DBUtil.dropTable(con, tableNameWithSchema);
                dbProps.deleteTableProperties(tableNameWithSchema);

            } finally {
                // The sequence "<table>_cd_id_seq" is dropped on dbmsType 7 whether or not the
                // table drop succeeded; a failure here is ignored.
                if (dbmsType == 7) {
                    try {
                        Map<String, String> parameters = Maps.newHashMap();
                        parameters.put("SEQUENCENAME", tableNameWithSchema + "_cd_id_seq");
                        PreparedStatement s = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con,
                                                                                                                 DROP_SCHEMA_SQL,
                                                                                                                 parameters);
                        try {
                            s.executeUpdate();
                        } finally {
                            s.close();
                        }
                    } catch (SQLException e) {
                        // sequence might not exist.
                    }
                }
            }
        } finally {
            if (!isAutoCommit) {
                con.setAutoCommit(false);
            }
            if (log.isDebugEnabled() && errorText.length() > 0) {
                log.debug(new String(errorText));
            }
        }
    }

    /**
     * Returns an empty string, never null, when the table has no JChemVersion property.
     */
    public static String getJChemVersion(final ConnectionHandler ch, final String tableName)
            throws SQLException {
        DatabaseProperties dp = new DatabaseProperties(ch, false);
        String version = dp.getTableProperty(tableName, "JChemVersion");
        if (version == null) {
            version = "";
        }
        return version;
    }

    /**
     * Gets table version from the table properties.
     */
    public static int getTableVersion(final ConnectionHandler ch, final String tableName)
            throws SQLException {
        return getTableVersion(ch, tableName, false);
    }

    /**
     * Returns -1 when no "version" property exists; otherwise TableVersion converts the stored
     * string to an int.
     */
    public static int getTableVersion(final ConnectionHandler ch,
                                      final String tableName,
                                      final boolean indexTable) throws SQLException {
        DatabaseProperties dp = new DatabaseProperties(ch, indexTable);
        String versionString = dp.getTableProperty(tableName, "version");
        int version = 0;
        if (versionString == null) {
            version = -1;
        } else {
            version = new TableVersion(versionString).toInt();
        }
        return version;
    }

    /**
     * Gets the last modification time of the table to be able to decide if a cached value is still usable.
     */
    public static String getTableValidityTimestamp(final DatabaseProperties dbProp,
                                                   final String tableName) throws SQLException {
        // The validity timestamp comes from the collection metadata built over these properties; a
        // PersistenceException is rethrown as SQLException.
        try {
            return createCollectionMetaData(dbProp, tableName).getValidityTimestamp();
        } catch (PersistenceException e) {
            return (String) APIEvolutionSupport.throwSQLException(e);
        }
    }

    /**
     * Sets the timestamp of the last modification of the table so that cached values are discarded.
     */
    public static void resetTableValidityTimestamp(final DatabaseProperties dbProp,
                                                   final String tableName) throws SQLException {
        // saveCreationProperties calls this for a new table, so caches keyed on an earlier
        // timestamp are discarded.
        try {
            createCollectionMetaData(dbProp, tableName).updateValidityTimestamp();
        } catch (PersistenceException e) {
            APIEvolutionSupport.throwSQLException(e);
        }
    }

    public static void setTableCreationTimestamp(final ConnectionHandler ch,
                                                 final String tableName,
                                                 final boolean indexTable) throws SQLException {
        DatabaseProperties dp = new DatabaseProperties(ch, indexTable);
        // Timestamp.toString gives the JDBC escape format yyyy-mm-dd hh:mm:ss.fffffffff, which is
        // stored as the "creationTime" property.
        String timeString = new Timestamp(System.currentTimeMillis()).toString();
        dp.setTableProperty(tableName, "creationTime", timeString);
    }

    /**
     * Comparison is delegated to PersistenceSupport.checkTimeStamp.
     */
    public static boolean isEqualTimeStamp(final String s1, final String s2) {
        return PersistenceSupport.checkTimeStamp(s1, s2);
    }

    public static String getStandardizerConfig(final ConnectionHandler ch, final String tableName)
            throws SQLException {
        return getStandardizerConfig(ch, tableName, false);
    }

    /**
     * Reads the raw property and may return null; the ConnectionHandler overloads go through the
     * collection metadata instead.
     */
    public static String getStandardizerConfig(final DatabaseProperties dbProp,
                                               final String tableName) throws SQLException {
        return dbProp.getTableProperty(tableName, "standardizerConfig");
    }

    public static String getStandardizerConfig(final ConnectionHandler ch,
                                               final String tableName,
                                               final boolean indexTable) throws SQLException {
        try {
            return createCollectionMetaData(ch, tableName, indexTable).getStandardizerConfig();
        } catch (PersistenceException e) {
            return (String) APIEvolutionSupport.throwSQLException(e);
        }
    }

    private static StructureCollectionMetaData createCollectionMetaData(final ConnectionHandler ch,
                                                                        final String tableName,
                                                                        final boolean indexTable)
            throws SQLException {
        try {
            return PersistenceObjectFactory.createStructureCollectionMetaData(ch, indexTable, tableName);
        } catch (PersistenceException e) {
            return (StructureCollectionMetaData) APIEvolutionSupport.throwSQLException(e);
        }
    }

    private static StructureCollectionMetaData createCollectionMetaData(final DatabaseProperties dbProps,
                                                                        final String tableName)
            throws SQLException {
        try {
            return PersistenceObjectFactory.createStructureCollectionMetaData(dbProps, tableName);
        } catch (PersistenceException e) {
            return (StructureCollectionMetaData) APIEvolutionSupport.throwSQLException(e);
        }
    }

    public static Standardizer getStandardizer(final ConnectionHandler ch,
                                               final String tableName) throws SQLException {
        return getStandardizer(ch, tableName, false);
    }

    /**
     * A missing configuration falls back to DEFAULT_STANDARDIZER_CONFIG, and the result is passed
     * to StandardizerUtil.checkStandardizer before it is returned.
     */
    public static Standardizer getStandardizer(final ConnectionHandler ch,
                                               final String tableName,
                                               final boolean indexTable) throws SQLException {
        String standardizerConfig = getStandardizerConfig(ch, tableName, indexTable);
        if (log.isDebugEnabled()) {
            log.debug("standardizerConfig = " + standardizerConfig);
        }
        Standardizer standardizer;
        if (standardizerConfig == null) {
            standardizer = new Standardizer(DEFAULT_STANDARDIZER_CONFIG);
        } else {
            standardizer = new Standardizer(standardizerConfig);
        }
        StandardizerUtil.checkStandardizer(standardizer);
        return standardizer;
    }

    public static Standardizer getStandardizer(final DatabaseProperties dbProp, final String tableName)
            throws SQLException {
        return getStandardizers(dbProp, tableName, 1)[0];
    }

    /**
     * Builds count separate Standardizer instances from the stored configuration string, or from
     * the default when there is none. Unlike getStandardizer(ConnectionHandler, ...), these are
     * not passed to checkStandardizer. A count of 0 gives an empty array.
     */
    public static Standardizer[] getStandardizers(final DatabaseProperties dbProp,
                                                  final String tableName,
                                                  final int count) throws SQLException {
        Standardizer[] standardizers = new Standardizer[count];
        String standardizerConfig = getStandardizerConfig(dbProp, tableName);
        if (log.isDebugEnabled()) {
            log.debug("standardizerConfig = " + standardizerConfig);
        }
        for (int x = 0; x < count; x++) {
            if (standardizerConfig != null) {
                standardizers[x] = new Standardizer(standardizerConfig);
            } else {
                standardizers[x] = new Standardizer(DEFAULT_STANDARDIZER_CONFIG);
            }
        }
        return standardizers;
    }

    /**
     * With count 0, an empty array is returned without touching the database. Otherwise the first
     * element is the checked standardizer from getStandardizer, and each further element is built
     * by the Standardizer copy constructor from it.
     */
    public static Standardizer[] getStandardizers(final ConnectionHandler ch,
                                                  final String tableName,
                                                  final boolean indexTable,
                                                  final int count) throws SQLException {
        Standardizer[] standardizers = new Standardizer[count];
        if (count == 0) {
            return standardizers;
        }
        Standardizer standardizer = getStandardizer(ch, tableName, indexTable);
        standardizers[0] = standardizer;
        for (int i = 1; i < count; i++) {
            standardizers[i] = new Standardizer(standardizer);
        }
        return standardizers;
    }

    /**
     * Drops the auto-increment trigger and its sequence or generator, if the database uses one.
     */
    public static void cleanupTrigger(final ConnectionHandler conh,
                                      final String tableName,
                                      final String columnName) throws SQLException {
        // Uses the same two DatabaseOptions flags as createTriggerIfNeeded, so it cleans up only
        // what that method created.
        Connection con = conh.getConnection();
        DatabaseOptions dbOptions = DatabaseOptions.getFromDatabase(conh);
        if (dbOptions.isAutoIncrementProperty && dbOptions.isAutoIncrementByTrigger) {
            int dbmsType = DatabaseOptions.getDBMSType(con);
            String sql;
            if (dbmsType == 1) {
                // The ";;" separator makes decipherAndExecute run the trigger drop and the
                // sequence drop as two statements; if the first fails, the second still runs.
                sql = "DROP TRIGGER [TRIGGERNAME];;\n" + "DROP SEQUENCE [SEQUENCENAME]\n";
            } else if (dbmsType == 5) {
                // On dbmsType 5 the generator is removed by deleting its row, with the name filled
                // in as "GEN_<table>_<column>".
                sql = "DELETE FROM RDB$GENERATORS\n" + " WHERE RDB$GENERATOR_NAME = '[GENERATORNAME]'";
            } else {
                sql = dbOptions.autoIncrementTriggerCleanup;
            }
            decipherAndExecute(con, sql, tableName, columnName);
        }
    }

    /**
     * Checks metadata from an empty query on the table, matching the column name ignoring case. An
     * SQLException, for example one caused by a missing table, propagates rather than giving
     * false.
     */
    public static boolean containsColumn(final ConnectionHandler conh,
                                         final String tName,
                                         final String colName) throws SQLException {
        Connection con = conh.getConnection();
        boolean found = false;
        PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con,
                                                                                                    "SELECT * FROM [TABLENAME] WHERE 1=2",
                                                                                                    tName);
        try {
            ResultSet rs = stmt.executeQuery();
            try {
                ResultSetMetaData rsmd = rs.getMetaData();
                int count = rsmd.getColumnCount();
                for (int x = 0; x < count; x++) {
                    String name = rsmd.getColumnName(x + 1);
                    if (name.equalsIgnoreCase(colName)) {
                        found = true;
                        break;
                    }
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        return found;
    }

    /**
     * Like containsColumn, but the column's database type name must also match sqlTypeName,
     * ignoring case.
     */
    public static boolean containsColumn(final ConnectionHandler conh,
                                         final String tName,
                                         final String colName,
                                         final String sqlTypeName) throws SQLException {
        Connection con = conh.getConnection();
        boolean found = false;
        PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con,
                                                                                                    "SELECT * FROM [TABLENAME] WHERE 1=2",
                                                                                                    tName);
        try {
            ResultSet rs = stmt.executeQuery();
            try {
                ResultSetMetaData rsmd = rs.getMetaData();
                int count = rsmd.getColumnCount();
                for (int x = 0; x < count; x++) {
                    String name = rsmd.getColumnName(x + 1);
                    String typeName = rsmd.getColumnTypeName(x + 1);
                    if (name.equalsIgnoreCase(colName) && sqlTypeName.equalsIgnoreCase(typeName)) {
                        found = true;
                        break;
                    }
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        return found;

    }

    /**
     * Returns true when an empty query on "<table>_UL" succeeds and false when it throws
     * SQLException, whatever the cause.
     */
    public static boolean hasLogTable(final ConnectionHandler conh, final String tName)
            throws SQLException {
        Connection con = conh.getConnection();

        PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con,
                                                                                                    "SELECT * FROM [TABLENAME] WHERE 1=2",
                                                                                                    getLogTableName(tName));
        boolean success = true;
        try {
            stmt.executeQuery();
        } catch (SQLException e) {
            success = false;
        }
        stmt.close();

        return success;
    }

    /**
     * Returns the log table's column names in lowercase, in metadata order, or null on any
     * SQLException. An empty list therefore means the query worked but found no columns, while
     * null means the query failed.
     */
    public static List<String> getLogTableColumns(final ConnectionHandler conh,
                                                  final String tableName) throws SQLException {
        List<String> columns = new ArrayList<String>();
        try {
            final PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(conh.getConnection(),
                                                                                                              "SELECT * FROM [TABLENAME] WHERE 1=2",
                                                                                                              getLogTableName(tableName));
            try {
                final ResultSet rs = stmt.executeQuery();
                try {
                    final ResultSetMetaData rsmd = rs.getMetaData();

                    for (int i = 1; i < rsmd.getColumnCount() + 1; i++) {
                        columns.add(rsmd.getColumnName(i).toLowerCase());
                    }
                } finally {
                    rs.close();
                }
            } finally {
                stmt.close();
            }
            return columns;

        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * Gets the name of the log table.
     */
    public static String getLogTableName(final String tableName) {
        // For table T the log table is T_UL; createLogTable, hasLogTable and the cache_id index
        // all rely on this suffix.
        return tableName + "_UL";
    }

    /**
     * For table T the log sequence is T_USQ, created by createLogTable on dbmsType 1.
     */
    public static String getLogSequenceName(final String tableName) {
        return tableName + "_USQ";
    }

    /**
     * True only for table types 4 and 2.
     */
    public static boolean hasOnlyMustFragmentForScreen(final int tableType) {
        return tableType == 4 || tableType == 2;
    }

    /**
     * False for table types 3 and 1, true for every other type.
     */
    public static boolean isFPusedinHashCode(final int tableType) {
        boolean notUsed = tableType == 3 || tableType == 1;
        return !notUsed;
    }

    /**
     * Schema name from the physical configuration; the RuntimeException after the rethrow is
     * reached only if throwSQLException returns normally.
     */
    public static String getPgSchemaName(final Connection connection, final String tableName)
            throws SQLException {
        try {
            return PersistenceObjectFactory.createCollectionPhysicalConfiguration(connection, tableName)
                                           .getPgSchemaName();
        } catch (PersistenceException e) {
            APIEvolutionSupport.throwSQLException(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Fetches row number row, counting from 1, and returns one map per column with a "name" key
     * and a string "value" key. SQL nulls become the text "null", and blobs are shortened for
     * display. A row past the end throws SQLException "No such row".
     */
    public static List<Map<String, String>> getRowDataForUi(final ConnectionHandler conh,
                                                            final String tableName,
                                                            final int row) throws SQLException {
        List<Map<String, String>> rowData = new ArrayList<Map<String, String>>();
        Map<String, String> parameters = Maps.newHashMap();
        parameters.put("TABLENAME", tableName);
        int rdbms = DatabaseOptions.getDBMSType(conh);
        String ss;
        // The row selection differs by dbmsType, and row is appended to the SQL as a number. For
        // row 5, dbmsType 3 and 7 use LIMIT 1 OFFSET 4, the default uses LIMIT 4, 1, and the
        // others compare a row number column with 5.
        switch (rdbms) {
            case 1:
                ss = "SELECT * FROM (SELECT [TABLENAME].*, rownum AS rn FROM [TABLENAME]) WHERE rn = " + row;
                break;
            case 2:
                ss = "select * from (select ROW_NUMBER() OVER (ORDER BY db_name()) rownum,* from [TABLENAME]) as t where rownum=" +
                     row;
                break;
            case 3:
            case 7:
                ss = "SELECT * FROM [TABLENAME] LIMIT 1 OFFSET " + (row - 1);
                break;
            case 9:
                ss = "SELECT * FROM (SELECT [TABLENAME].*,ROW_NUMBER() OVER() AS rownum FROM [TABLENAME]) AS tmp WHERE rownum = " +
                     row;
                break;
            default:
                ss = "SELECT * FROM [TABLENAME] LIMIT " + (row - 1) + ", 1";
                break;
        }
        final PreparedStatement st = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(conh.getConnection(),
                                                                                                       ss,
                                                                                                       parameters);
        try {
            ResultSet rs = st.executeQuery();
            try {
                boolean success = rs.next();
                if (!success) {
                    throw new SQLException("No such row: " + row);
                } else {
                    ResultSetMetaData rsmd = rs.getMetaData();
                    int cols = rsmd.getColumnCount();

                    Object obj;
                    for (int i = 1; i <= cols; i++) {
                        Map<String, String> column = new HashMap<String, String>();
                        column.put("name", rsmd.getColumnName(i));
                        obj = rs.getObject(i);
                        if (obj == null) {
                            column.put("value", "null");
                        } else if (obj instanceof Blob) {
                            long length = ((Blob) obj).length();
                            column.put("value",
                                       new String(((Blob) obj).getBytes(1L,
                                                                        length > 100 ? 97
                                                                                : (int) length))
                                             + ((length > 100) ? "..." : ""));
                        } else {
                            column.put("value", obj.toString());
                        }
                        rowData.add(column);
                    }
                }
            } finally {
                rs.close();
            }
        } finally {
            st.close();
        }
        return rowData;
    }

}
