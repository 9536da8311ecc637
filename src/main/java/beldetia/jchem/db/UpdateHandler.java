/*
 * The public entry points choose what to recompute, and each one ends in recalculate. That method
 * reads each row's stored structure by cd_id, standardizes it and builds one value per output
 * column. It writes those values through one prepared statement (UPDATE, or INSERT into the
 * pre-regeneration table) or, when only chemical terms columns change, through a CTColumnsUpdater.
 * structureColumnNames and structureValues must list their columns in the same order, because
 * values are bound to parameters by position. After the loop, the table properties record either
 * the pre-regeneration status or the new versions and validity timestamp.
 */
package beldetia.jchem.db;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.file.ProgressWriter;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.standardizer.QueryTargetStandardizer;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


/**
 * Computes the data a structure table holds beside its structures, row by row, from cd_structure
 * after the table's standardizer: cd_smiles (cd_smarts in query tables), the formulas, the
 * weight, cd_hash (of the canonical SMILES), the fingerprint columns, the CdTableField columns and
 * the chemical terms columns. The optional overrides (standardizer configuration, fingerprint
 * ints/ones/edges, chemical terms columns) are null for the table's stored settings.
 * regenMode 0 updates the rows in place, 1 writes them into the pre-regeneration table
 * ("T_PR") and marks them as pre-calculated, 2 updates only the rows not pre-calculated.
 */
public class UpdateHandler {

    private static final Logger LOG = Logger.getLogger(UpdateHandler.class.getName());

    /**
     * Matches one element symbol and its optional count, so "C12H22O11" yields (C,12), (H,22) and
     * (O,11); find skips characters outside such pairs, such as charges or dots.
     */
    private static final Pattern ELEMENT_COUNT = Pattern.compile("([A-Z][a-z]?)(\\d*)");

    /**
     * Shorthand for regenMode 0, which updates the rows in place.
     */
    public static boolean recalculateTable(ConnectionHandler conh, String tableName, boolean indexTable,
            String standardizerConfig, int[] fingerprintParams, Map<String, String> chemTermColsConfig,
            ProgressWriter pw) throws Exception {
        return recalculateTable(conh, tableName, indexTable, standardizerConfig, fingerprintParams,
                chemTermColsConfig, pw, 0);
    }

    public static boolean recalculateTable(ConnectionHandler conh, String tableName, boolean indexTable,
            String standardizerConfig, int[] fingerprintParams, Map<String, String> chemTermColsConfig,
            ProgressWriter pw, int regenMode) throws Exception {
        DatabaseProperties props = new DatabaseProperties(conh, indexTable);
        // A non-null configuration is saved before the column list is read back on the next line,
        // so the run uses the new set of chemical terms columns.
        if (chemTermColsConfig != null) {
            TableInfo.saveChemTermColNamesAndExprs(conh, props, tableName, chemTermColsConfig);
        }
        return recalculate(conh, props, tableName, standardizerConfig, fingerprintParams, true,
                props.getChemTermColumns(tableName), pw, regenMode);
    }

    public static boolean recalculateWithoutCTColumns(ConnectionHandler conh, String tableName, boolean indexTable,
            String standardizerConfig, int[] fingerprintParams, ProgressWriter pw) throws Exception {
        return recalculateWithoutCTColumns(conh, tableName, indexTable, standardizerConfig, fingerprintParams, pw, 0);
    }

    /**
     * Recomputes the structure columns only: with an empty chemical terms list, no expression is
     * compiled and the statement covers just structureColumnNames.
     */
    public static boolean recalculateWithoutCTColumns(ConnectionHandler conh, String tableName, boolean indexTable,
            String standardizerConfig, int[] fingerprintParams, ProgressWriter pw, int regenMode) throws Exception {
        return recalculate(conh, new DatabaseProperties(conh, indexTable), tableName, standardizerConfig,
                fingerprintParams, true, new String[0], pw, regenMode);
    }

    public static boolean recalculateCTColumns(ConnectionHandler conh, String tableName, String[] columns,
            ProgressWriter pw) throws Exception {
        return recalculateCTColumns(conh, tableName, columns, pw, 0);
    }

    /**
     * Recomputes only the named chemical terms columns. Because structureColumns is false, the
     * fingerprint settings are neither read nor saved, and the standardizer comes from the stored
     * configuration.
     */
    public static boolean recalculateCTColumns(ConnectionHandler conh, String tableName, String[] columns,
            ProgressWriter pw, int regenMode) throws Exception {
        return recalculate(conh, new DatabaseProperties(conh, false), tableName, null, null, false, columns, pw,
                regenMode);
    }

    /**
     * Recomputes the table's molecular descriptors and stores its mdVersion.
     */
    public static boolean recalculateMDTables(ConnectionHandler conh, String tableName, ProgressWriter pw)
            throws Exception {
        MDRegenerator regenerator = new MDRegenerator(conh, pw);
        regenerator.run(tableName);
        // run reports failure through wasError rather than by throwing.
        return !regenerator.wasError;
    }

    /**
     * Marks a row as pre-calculated (or not). A row written into a pre-regeneration table is
     * marked in its structure table.
     */
    public static void setPreCalculated(ConnectionHandler conh, String tableName, int cdId, boolean value)
            throws SQLException {
        // getTempTableName on an empty name yields just the suffix it appends, so a name like
        // "T_PR" is cut back to "T" and the flag lands on the structure table, not on the copy.
        String suffix = PreRegeneration.getTempTableName("");
        String table = tableName.endsWith(suffix) ? tableName.substring(0, tableName.length() - suffix.length())
                : tableName;
        PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                conh.getConnection(), "UPDATE [TABLENAME] SET cd_pre_calculated = ? WHERE cd_id = ?", table);
        try {
            // Stored as 1 or 0; ids tests for cd_pre_calculated = 0 in regenMode 2.
            stmt.setInt(1, value ? 1 : 0);
            stmt.setInt(2, cdId);
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }
    }

    /**
     * A chemical terms value must be a number, a text or a truth value.
     *
     * @throws IllegalArgumentException for any other value
     */
    public static Object checkChemTermColValue(Object value) {
        if (value instanceof Number || value instanceof String || value instanceof Boolean) {
            return value;
        }
        // null fails all three instanceof tests, so it reaches this exception with "null" in the
        // message.
        throw new IllegalArgumentException("Chemical terms value of unsupported type: "
                + (value == null ? "null" : value.getClass().getSimpleName()));
    }

    private static boolean recalculate(ConnectionHandler conh, DatabaseProperties props, String tableName,
            String standardizerConfig, int[] fingerprintParams, boolean structureColumns, String[] ctColumns,
            ProgressWriter pw, int regenMode) throws Exception {
        int tableType = props.getTableType(tableName);
        int ints = 0;
        int ones = 0;
        int edges = 0;
        if (structureColumns) {
            // Without overrides, fingerprint.numberOfBits is converted to 32-bit ints, so 512 bits
            // gives 16 ints and the columns cd_fp1 to cd_fp16. Overrides give the int count
            // directly, in the order ints, ones, edges.
            ints = fingerprintParams != null ? fingerprintParams[0]
                    : props.getTableIntProperty(tableName, "fingerprint.numberOfBits") / 32;
            ones = fingerprintParams != null ? fingerprintParams[1]
                    : props.getTableIntProperty(tableName, "fingerprint.numberOfOnes");
            edges = fingerprintParams != null ? fingerprintParams[2]
                    : props.getTableIntProperty(tableName, "fingerprint.numberOfEdges");
            if (fingerprintParams != null) {
                // Overrides are stored back as bits (ints * 32), so the saved settings match what
                // the rows are about to hold.
                TableInfo.save(props, tableName, ints * 32, ones, edges, 0, null);
            }
            if (standardizerConfig != null) {
                props.setStandardizerConfigOption(tableName, standardizerConfig);
            }
        }
        // A null override falls back to the stored configuration, and a missing stored one falls
        // back to the default; the table type decides how the target standardizer is wrapped.
        String config = standardizerConfig != null ? standardizerConfig : props.getTableProperty(tableName,
                "standardizerConfig");
        QueryTargetStandardizer standardizer = new QueryTargetStandardizer.Builder()
                .tableType(StructureCollectionType.forTableType(tableType))
                .targetStandardizer(new Standardizer(config != null ? config : TableInfo.DEFAULT_STANDARDIZER_CONFIG))
                .create();
        List<ChemJEP> expressions = new ArrayList<ChemJEP>();
        if (ctColumns.length > 0) {
            // Every expression is compiled once before any row is read, so a bad chemical term
            // fails the whole call rather than each row. The expressions keep ctColumns order to
            // match the column list.
            Evaluator evaluator = new Evaluator();
            for (String column : ctColumns) {
                expressions.add(evaluator.compile(props.getChemTermForColumn(tableName, column), MolContext.class));
            }
        }
        List<String> columns = new ArrayList<String>();
        if (structureColumns) {
            columns.addAll(structureColumnNames(tableType, ints));
        }
        // Only regenMode 1 writes into the pre-regeneration table; the reader below still reads
        // structures from tableName.
        String target = regenMode == 1 ? PreRegeneration.getTempTableName(tableName) : tableName;
        // The CTColumnsUpdater path is taken only for runs with chemical terms columns alone, and
        // at least one of them. Any run with structure columns goes through the single writer
        // statement, so writer is null exactly when ctUpdater is not.
        CTColumnsUpdater ctUpdater = structureColumns || ctColumns.length == 0 ? null
                : new CTColumnsUpdater(conh, target, ctColumns, regenMode);
        // Chemical terms columns follow the structure columns, which is also the order in which
        // each row's values are added.
        for (String column : ctColumns) {
            columns.add(column);
        }
        PreparedStatement writer = ctUpdater != null ? null : writer(conh, target, columns, regenMode);
        PreparedStatement reader = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                conh.getConnection(), "SELECT cd_structure FROM [TABLENAME] WHERE cd_id = ?", tableName);

        // All ids are fetched before the loop, in ascending cd_id order, so the progress maximum
        // is known up front; regenMode 2 leaves out rows already pre-calculated.
        List<Integer> ids = ids(conh, tableName, regenMode);
        if (pw != null) {
            pw.setMaximum(ids.size());
        }
        boolean success = true;
        try {
            for (int i = 0; i < ids.size(); i++) {
                if (pw != null) {
                    if (pw.isCanceled()) {
                        // Cancelling returns at once: the finally block still closes both
                        // statements, but the status and version properties after the loop are not
                        // written.
                        return false;
                    }
                    pw.setProgress(i);
                }
                int id = ids.get(i);
                try {
                    Molecule mol = MolImporter.importMol(structure(reader, id));
                    // The row is standardized as a target before any value is derived, so the key,
                    // formula, hashes and chemical terms all describe the standardized structure.
                    standardizer.standardizeTarget(mol);
                    List<Object> values = new ArrayList<Object>();
                    if (structureColumns) {
                        values.addAll(structureValues(mol, tableType, ints, ones, edges));
                    }
                    MolContext context = new MolContext();
                    context.setMolecule(mol);
                    for (ChemJEP expression : expressions) {
                        values.add(checkChemTermColValue(expression.evaluate(context)));
                    }
                    if (ctUpdater != null) {
                        ctUpdater.updateRow(id, values.toArray());
                    } else {
                        // Values bind to parameters 1..n and the id to n+1. This fits both the
                        // UPDATE, where cd_id sits in the WHERE clause, and the INSERT, where
                        // cd_id is the last listed column. For example, with 16 fingerprint ints,
                        // one CdTableField and two chemical terms, n is 5 + 16 + 1 + 2 = 24 and
                        // the id is parameter 25.
                        for (int v = 0; v < values.size(); v++) {
                            writer.setObject(v + 1, values.get(v));
                        }
                        writer.setInt(values.size() + 1, id);
                        writer.executeUpdate();
                        // In regenMode 1 the row is copied rather than updated, so the source row
                        // is flagged at once, and a later regenMode 2 run skips it.
                        if (regenMode == 1) {
                            setPreCalculated(conh, tableName, id, true);
                        }
                    }
                } catch (Exception e) {
                    // A failing row is logged and counted, but the loop goes on; the call returns
                    // false after still writing the table properties.
                    success = false;
                    String message = "Error at molecule with cd_id: " + id + " in table " + tableName;
                    if (pw != null) {
                        pw.log(0, message, e);
                    } else {
                        LOG.log(Level.WARNING, message, e);
                    }
                }
            }
        } finally {
            reader.close();
            if (writer != null) {
                writer.close();
            }
        }
        // regenMode 2 shares the branch of mode 0, so finishing the remaining rows also updates
        // the versions and the validity timestamp.
        if (regenMode == 1) {
            props.setTableProperty(tableName, PreRegeneration.PROP_PREREGEN_STATUS, PreRegeneration.VALUE_STATUS_READY);
        } else {
            // version is deduced again only when structure columns were rewritten, while ctVersion
            // is refreshed on every run outside regenMode 1.
            if (structureColumns) {
                props.setTableProperty(tableName, "version",
                        RegenerationChecker.deduceTableVersion(tableName, props, 2).toString());
            }
            props.setTableProperty(tableName, "ctVersion",
                    RegenerationChecker.deduceTableVersion(tableName, props, 1).toString());
            TableInfo.resetTableValidityTimestamp(props, tableName);
        }
        return success;
    }

    /**
     * The computed structure columns of a table, in the order structureValues gives them.
     */
    static List<String> structureColumnNames(int tableType, int fingerprintInts) {
        List<String> names = new ArrayList<String>();
        // Type 4 is the table type stored as SMARTS; the same test picks the export format in
        // structureValues.
        names.add(tableType == 4 ? "cd_smarts" : "cd_smiles");
        names.add("cd_formula");
        names.add("cd_sortable_formula");
        names.add("cd_molweight");
        names.add("cd_hash");
        // Five fixed columns come first, then one column per fingerprint int, then one per
        // CdTableField in enum order.
        for (int i = 1; i <= fingerprintInts; i++) {
            names.add("cd_fp" + i);
        }
        for (CdTableField field : CdTableField.values()) {
            names.add(field.getFieldName());
        }
        return names;
    }

    private static List<Object> structureValues(Molecule mol, int tableType, int ints, int ones, int edges)
            throws Exception {
        List<Object> values = new ArrayList<Object>();
        // key is the exported SMILES or SMARTS. Its Java String hashCode becomes cd_hash, so equal
        // keys always share a hash, but a shared hash does not prove the keys are equal.
        String key = MolExporter.exportToFormat(mol, tableType == 4 ? "smarts" : "smiles");
        values.add(key);
        String formula = mol.getFormula();
        values.add(formula);
        values.add(sortableFormula(formula));
        values.add(mol.getMass());
        values.add(key.hashCode());
        // getFingerprint is asked for ints values, one per cd_fp column, which keeps the values in
        // step with structureColumnNames.
        for (int fp : mol.getFingerprint(ints, ones, edges)) {
            values.add(fp);
        }
        for (CdTableField field : CdTableField.values()) {
            // Each CdTableField needs its own case here; a field without one throws, failing the
            // row instead of writing misaligned values.
            switch (field) {
                case CD_TAUT_HASH:
                    values.add(getTautomerHash(mol));
                    break;
                default:
                    throw new IllegalStateException("No value for " + field);
            }
        }
        return values;
    }

    /**
     * The hash of a standardized structure's tautomer key, its standard InChI; 0 for an empty
     * structure.
     */
    public static int getTautomerHash(Molecule mol) throws IOException {
        // An empty structure gets 0 without calling the InChI export.
        return mol.getAtomCount() == 0 ? 0 : MolExporter.exportToFormat(mol, "inchi").hashCode();
    }

    /**
     * The formula with each element's count padded to five digits ("C00002H00006O00001"), so that
     * formulas sort by their counts.
     */
    private static String sortableFormula(String formula) {
        StringBuilder sb = new StringBuilder();
        Matcher m = ELEMENT_COUNT.matcher(formula);
        while (m.find()) {
            // A bare symbol counts as 1, so "CH4" becomes "C00001H00004"; counts above 99999 keep
            // all their digits.
            sb.append(m.group(1)).append(String.format("%05d", m.group(2).isEmpty() ? 1 : Integer.parseInt(m.group(2))));
        }
        return sb.toString();
    }

    private static PreparedStatement writer(ConnectionHandler conh, String table, List<String> columns,
            int regenMode) throws SQLException {
        Map<String, String> parameters = Maps.newHashMap();
        parameters.put("TABLENAME", table);
        StringBuilder sql = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (String column : columns) {
            // Each column name is also passed as a parameter, so the bracketed [column]
            // placeholders are substituted along with [TABLENAME].
            parameters.put(column, column);
            if (regenMode == 1) {
                // For columns a and b, regenMode 1 builds "INSERT INTO [TABLENAME] ([a], [b],
                // cd_id) VALUES (?, ?, ?)"; the ", " after each name lets cd_id be appended last.
                sql.append(sql.length() == 0 ? "INSERT INTO [TABLENAME] (" : "").append('[').append(column).append("], ");
                marks.append("?, ");
            } else {
                // Other modes build "UPDATE [TABLENAME] SET [a] = ?, [b] = ? WHERE cd_id = ?".
                sql.append(sql.length() == 0 ? "UPDATE [TABLENAME] SET " : ", ").append('[').append(column).append("] = ?");
            }
        }
        sql.append(regenMode == 1 ? "cd_id) VALUES (" + marks + "?)" : " WHERE cd_id = ?");
        return SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(conh.getConnection(),
                sql.toString(), parameters);
    }

    private static List<Integer> ids(ConnectionHandler conh, String table, int regenMode) throws SQLException {
        List<Integer> ids = new ArrayList<Integer>();
        PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                conh.getConnection(), "SELECT cd_id FROM [TABLENAME]"
                        + (regenMode == 2 ? " WHERE cd_pre_calculated = 0" : "") + " ORDER BY cd_id", table);
        try {
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                ids.add(rs.getInt(1));
            }
            rs.close();
        } finally {
            stmt.close();
        }
        return ids;
    }

    private static byte[] structure(PreparedStatement reader, int id) throws SQLException {
        reader.setInt(1, id);
        ResultSet rs = reader.executeQuery();
        try {
            // A missing row gives null rather than an exception. The reader is reused for every
            // id, so only its result set is closed here.
            return rs.next() ? DatabaseTools.readBytes(rs, 1) : null;
        } finally {
            rs.close();
        }
    }
}
