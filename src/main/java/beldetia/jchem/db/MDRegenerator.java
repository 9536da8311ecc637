/*
 * Rebuilds molecular descriptor rows by reading each structure from a structure table and passing
 * it to one shared MDDBWriter set to update mode. The run overloads nest: run() visits every
 * structure table, run(table) checks that the table is registered and visits each of its
 * descriptors, and run(table, descriptor) walks the structures in ascending cd_id order, one row
 * per query. The writer and the DatabaseProperties are built once in the constructor and reused by
 * every run, so close should be called after the last run. Failures on single molecules and SQL
 * errors inside the walk are logged and recorded in wasError instead of being thrown.
 */
package beldetia.jchem.db;

import beldetia.descriptors.MDDBWriter;
import beldetia.descriptors.MDWriterException;
import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.MolHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Regeneration tool for MD tables. Recalculates MD tables for databases
 * where MD tables are corrupted, but there is hope to regenerate them.
 */
public class MDRegenerator {
    
    private final ConnectionHandler conh;
    private final ProgressWriter pw;
    private final MDDBWriter writer;
    private final DatabaseProperties dbProp;
    
    /**
     * Set to true on any failed molecule or caught SQL error and never reset here, so it covers
     * every run made with this instance.
     */
    public boolean wasError = false;
    
    public MDRegenerator(ConnectionHandler conh, ProgressWriter pw) throws SQLException {
        this.conh = conh;
        this.pw = pw;
        writer = new MDDBWriter();
        writer.setConnectionHandler(conh);
        writer.setUpdateMode(true);
        dbProp = new DatabaseProperties(conh, false);
    }
    
    public MDRegenerator(ConnectionHandler conh) throws SQLException {
        this(conh, null);
    }
    
    public void close() {
        try {
            writer.close();
        } catch (MDWriterException e) {
            e.printStackTrace();
        }
    }
    
    public void run(String strucTableName, String descriptor) throws SQLException {
        // Descriptor names are matched case-insensitively against those registered for the table,
        // before any query is built.
        if (!checkDescriptor(strucTableName, descriptor)) {
            throw new SQLException("Descriptor '" + descriptor + "' is not found for structure table '" + strucTableName + "'.");
        }
        
        // query fetching the next structure after the given cd_id, per DBMS type
        String sql = "";
        // Each branch builds a query that returns at most one row: the smallest cd_id greater than
        // the parameter. The type codes only choose the row-limiting syntax, and any other code
        // aborts before anything is written.
        if (dbProp.dbmsType == 3 ||
            dbProp.dbmsType == 7 ||
            dbProp.dbmsType == 8) {
            sql =
                "SELECT cd_id, cd_structure FROM [TABLENAME] " +
                "WHERE cd_id > ? " +
                "ORDER BY cd_id LIMIT 1";
        }
        else if (dbProp.dbmsType == 1) {
            sql =
                "SELECT cd_id, cd_structure FROM " +
                "(SELECT cd_id, cd_structure " +
                "FROM [TABLENAME] " +
                "WHERE cd_id > ? ORDER BY cd_id) " +
                "WHERE rownum <= 1 " +
                "ORDER BY cd_id";
        }
        else if (dbProp.dbmsType == 9) {
            sql =
                "SELECT cd_id, cd_structure FROM [TABLENAME] " +
                "WHERE cd_id > ? " +
                "ORDER BY cd_id FETCH FIRST 1 ROWS ONLY";
        }
        else if (dbProp.dbmsType == 6) {
            sql =
                "SELECT cd_id, cd_structure " +
                "FROM [TABLENAME] " +
                "WHERE cd_id > ? " + 
                "ORDER BY cd_id FETCH FIRST 1 ROWS ONLY";
        }
        else if (dbProp.dbmsType == 2 ||
                dbProp.dbmsType == 4) {
            sql =
                "SELECT TOP 1 cd_id, cd_structure " +
                "FROM [TABLENAME] " +
                "WHERE cd_id > ? " +
                "ORDER BY cd_id";
        }
        else {
            throw new SQLException("Operation is not supported for this database");
        }
        // id starts at 0, so the first query returns the lowest positive cd_id. With cd_ids 5, 9
        // and 12, the queries use 0, 5, 9 and 12 and return 5, 9, 12 and then no row, which ends
        // the loop.
        int id = 0;
        int count = 0;
        String mdNames[] = new String[1];
        mdNames[0] = descriptor;
        writer.setMDNames(mdNames);
        writer.setStructureTable(strucTableName);
        if (pw != null) {
            pw.reset();
            pw.setMaximum(DBUtil.getRowCount(conh.getConnection(), strucTableName));
        }
        
        try {
            PreparedStatement pstmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(conh.getConnection(), sql, strucTableName);

            try {
                // The same prepared statement is re-run with the last seen id on each pass.
                // Cancellation is checked only between rows, so a cancel takes effect after the
                // current molecule is written.
                while (pw == null || !pw.isCanceled()) {
                    pstmt.setInt(1, id);
                    ResultSet rs = pstmt.executeQuery();
                    
                    try {
                        if (!rs.next()) {
                            break;
                        }
                        
                        id = rs.getInt(1);
                        byte[] structure = DatabaseTools.readBytes(rs, 2);

                        // The result set is closed as soon as the structure bytes are read, before
                        // the slower write; the finally block closes it a second time.
                        rs.close();
                        if (pw != null) {
                            // Progress is the number of rows handled, measured against the row
                            // count set as maximum.
                            pw.setProgress(++count);
                            pw.setNote("Descriptor name: " + descriptor + "     ID: " + id);
                        }
                        
                        // id has already advanced, so a structure that fails here is skipped by
                        // the next query rather than retried, and the walk goes on.
                        try {
                            writer.put(new MolHandler(structure).getMolecule(), id);
                        }
                        catch(Throwable e) {
                            e.printStackTrace();
                            
                            if (pw != null) {
                                pw.log(0, "Error at molecule with cd_id: " + id, e);
                            }
                            wasError = true;
                        }
                    }
                    finally {
                        rs.close();
                    }
                }
            }
            finally {
                pstmt.close();
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
            wasError = true;
        }
    }

    public void run(String strucTableName) throws SQLException {
        Vector<String> tables = dbProp.getStructureTableNames();

        // The name is qualified with its schema before the registry check, and that form is used
        // for every later lookup and write.
        String tableNameWithSchema = TableInfo.getTableNameWithSchema(conh.getConnection(), strucTableName);
        if (!containsTable(tables, tableNameWithSchema)) {
            throw new SQLException("Table '" + tableNameWithSchema + "' is not found.");
        }
        
        String[] descriptors = dbProp.getMolecularDescriptors(tableNameWithSchema);
        for (int i = 0; i < descriptors.length; i++) {
            run(tableNameWithSchema, descriptors[i]);
        }

        // A cancel during any descriptor skips the mdVersion update for the whole table. Runs that
        // only recorded errors in wasError still update it.
        if (pw == null || !pw.isCanceled()) {
            updatePropertiesAfterRegen(dbProp, tableNameWithSchema);
        }
    }

    private boolean containsTable(Vector<String> tables, String tableNameWithSchema) {
        for (String table : tables) {
            // Table names are compared case-insensitively, so a registered name differing only in
            // case still matches.
            if (tableNameWithSchema.equalsIgnoreCase(table)) {
                return true;
            }
        }
        return false;
    }

    public void run() throws SQLException {
        Vector<String> tables = dbProp.getStructureTableNames();
        for (int i = 0; i < tables.size(); i++) {
            run(tables.get(i));
        }
    }
    
    private boolean checkDescriptor(String strucTableName, String descriptor) throws SQLException {
        // An empty descriptor list makes this return false, and run then throws.
        String[] descriptors = dbProp.getMolecularDescriptors(strucTableName);
        boolean descFound = false;

        for (int i = 0; i < descriptors.length; i++) {
            if (descriptors[i].equalsIgnoreCase(descriptor)) {
                descFound = true;
                break;
            }
        }
        return descFound;
    }

    /**
     * @param tableName Assumed to have schema
     */
    static void updatePropertiesAfterRegen(DatabaseProperties dbProp, String tableName) throws SQLException {
        // add the deduced mdVersion
        dbProp.setTableProperty(tableName, "mdVersion",
                RegenerationChecker.deduceTableVersion(tableName, dbProp, 3).toString());
    }
}
