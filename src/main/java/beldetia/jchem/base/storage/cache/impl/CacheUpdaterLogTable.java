/*
 * Tracks database changes for a cache through a helper log table whose rows carry an update_info
 * change description and a cache_id tag. Each update cycle runs in order: markChanges retags rows
 * holding this cache's id with a fresh random marker, getChanges reads the rows with that marker
 * and sorts them into id lists or reload flags, and deleteMarkedChanges removes those same rows.
 * The cacheMarker field is the only state linking the three calls, so rows logged after marking
 * keep the cache id and wait for the next cycle. The static helpers create, recreate, drop, check
 * and widen the log table, with separate branches for some DBMS type codes.
 */
package beldetia.jchem.base.storage.cache.impl;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jchem.base.storage.ComplexStructureRecordRetriever;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureRecordRetriever;
import beldetia.jchem.base.storage.cache.CacheChanges;
import beldetia.jchem.base.storage.cache.CacheUpdater;
import beldetia.jchem.base.storage.impl.sql.SqlStructureRecordRetriever;
import beldetia.jchem.db.CacheRegistrationUtil;
import beldetia.jchem.db.DBUtil;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.cache.CommitablePreparedStatement;
import beldetia.jchem.db.sql.TableUtil;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.util.ConnectionHandler;

import com.google.common.collect.Maps;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reports that data is kept in the database and that the database is used for updates, while
 * structure records are read through an SQL-backed retriever.
 */
public class CacheUpdaterLogTable implements CacheUpdater {

    
    private static Logger logger = Logger.getLogger(CacheUpdaterLogTable.class.getName());
    
    
    /**
     * Columns that isCacheStructureInvalid requires in the log table; if any one is missing, the
     * cache structure counts as invalid.
     */
    private static String[] neededColumns = { "update_id", "update_info", "cache_id" };
    
    
    /**
     * The bracketed placeholder is filled with the log table name by
     * createPreparedStatementSqlInjectionSafe, while the cache id or marker is bound as a normal
     * parameter.
     */
    private static final String IS_VALID_SQL = 
        "SELECT 1 FROM [TABLENAME] WHERE cache_id= ?";

    private static final String GET_CHANGES_SQL = 
        "SELECT update_info FROM [TABLENAME] WHERE cache_id= ?";

    /**
     * The first parameter is the new marker and the second is the cache id, so matching rows move
     * from the cache's own tag to the marker.
     */
    private static final String MARK_CHANGES_SQL = 
        "UPDATE [TABLENAME]  SET cache_id= ? WHERE cache_id= ?";
    
    private static final String DELETE_CHANGES_SQL = 
        "DELETE FROM [TABLENAME] WHERE cache_id= ?";
    
    /**
     * Used only for DBMS type 1 in dropTableScript, where the sequence name comes from a parameter
     * map instead of a plain table name.
     */
    private static final String DROP_SEQUENCE_SQL =
        "DROP SEQUENCE [SEQUENCENAME]";
    
    
    /**
     * Derived from the base table name in the constructor, and used as the target of every
     * instance statement.
     */
    private final String logTableName;
    private final String cacheID;
    private final ComplexStructureRecordRetriever structureRecordRetriever;
    /**
     * Only reported back through isAllDataStoredInCache and not used anywhere else here.
     */
    private final boolean storeAllDataInCache;
    /**
     * Written by the synchronized markChanges and read without a lock by getChanges and
     * deleteMarkedChanges, so volatile makes the newest marker visible to them. It is null before
     * the first markChanges, and a JDBC null binds as SQL NULL, which equals no cache_id.
     */
    private volatile String cacheMarker;
    /**
     * Starts false and changes only through setCachePreferred; it is neither volatile nor
     * synchronized.
     */
    private boolean cachePreferred;
    
    
    
    
    /**
     * The connection handler is passed only to the retriever, which reads records from tableName
     * and indexedTableName; no statement runs here.
     */
    public CacheUpdaterLogTable(
            ConnectionHandler ch, 
            String cacheID, 
            String tableName,
            String indexedTableName,
            boolean storeAllDataInCache) throws PersistenceException {
        this.cacheID = cacheID;
        this.logTableName = getHelperTableName(tableName);
        structureRecordRetriever = 
            new SqlStructureRecordRetriever(ch, tableName, indexedTableName);
        this.storeAllDataInCache = storeAllDataInCache;
        this.cachePreferred = false;
    }

    
    
    
    @Override
    public boolean isValid(ConnectionHandler ch) throws PersistenceException {
        try {
            Connection con = ch.getConnection();
            boolean ret = false;
            PreparedStatement stmt = 
                SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                    con, 
                    IS_VALID_SQL, 
                    logTableName);
            try {
                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("\nChecking new log records for cache: " + logTableName);
                }
                stmt.setString(1, cacheID);
                // Only existence matters, so at most one row is fetched.
                stmt.setMaxRows(1);
                ResultSet rs = stmt.executeQuery();
                try {
                    // Returns false as soon as any row exists, which tells the caller to mark and
                    // fetch changes.
                    ret = !rs.next();
                } finally {
                    rs.close();
                }
            } finally {
                stmt.close();
            }
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Returning " + ret);
            }
            return ret;
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    
    // update_info can be: null or "Updates" (reload all),
    //                     "Inserts" or "Deletes" (compare id lists),
    //                     "Update:<id>"
    //                     "Deleted:<id>"
    //                     "Insert:<id1;id2;...>"
    @Override
    public CacheChanges getChanges(ConnectionHandler ch)
            throws PersistenceException {
        // All three lists start empty, and the result holds whatever was parsed before the loop
        // ends or stops early.
        IntVector updates = new IntVector();
        IntVector inserts = new IntVector();
        IntVector deletes = new IntVector();
        boolean loadByComparingIDList = false;
        boolean loadAll = false;
        try {
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("\nSQL for selecting marked log records for cache: " + logTableName + ", marker: " + cacheMarker);
            }
            PreparedStatement pstmt = 
                SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                    ch.getConnection(), 
                    GET_CHANGES_SQL, 
                    logTableName);
            try {
                // Only rows retagged by the latest markChanges match; rows that still hold the
                // plain cache id are left for the next cycle.
                pstmt.setString(1, cacheMarker);
                ResultSet rs = pstmt.executeQuery();
                try {
                    // For example, the rows "Update:12", "Insert:3;4" and "Deleted:7" give updates
                    // [12], inserts [3, 4] and deletes [7]. Unknown strings are skipped, and a
                    // non-numeric id throws NumberFormatException, which is not wrapped in
                    // PersistenceException.
                    while (rs.next()) {
                        String change = rs.getString(1);
                        if (change == null || change.equals("Updates")) {
                            loadAll = true;
                            // Once a full reload is needed, the remaining rows are not read.
                            break;
                        } else if (change.startsWith("Update:")) {
                            // Seven characters is the length of the "Update:" prefix; "Insert:"
                            // below has the same length and "Deleted:" has eight.
                            String num = change.substring(7);
                            updates.add(Integer.parseInt(num));
                        } else if (change.startsWith("Insert:")) {
                            String ids = change.substring(7);
                            // String.split drops trailing empty pieces, so "3;4;" still gives two
                            // ids, but an empty id list such as "Insert:" leaves one empty piece
                            // that parseInt rejects.
                            String[] nums = ids.split(";");
                            for (int i = 0; i < nums.length; i++) {
                                inserts.add(Integer.parseInt(nums[i]));
                            }
                        } else if (change.startsWith("Deleted:")) {
                            String num = change.substring(8);
                            deletes.add(Integer.parseInt(num));
                        } else if ("Inserts".equals(change) || "Deletes".equals(change)) {
                            // This only sets a flag and keeps reading, so explicit ids from other
                            // rows are still collected alongside it.
                            loadByComparingIDList = true;
                        }
                    }
                } finally {
                    rs.close();
                }
            } finally {
                pstmt.close();
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
        return new CacheChanges(updates, inserts, deletes, 
                loadByComparingIDList, loadAll);
    }

    
    /**
     * Synchronized so that concurrent callers cannot mix one marker assignment with another
     * caller's update. Rows tagged with an earlier marker keep that marker and are no longer seen
     * by getChanges once a new one is generated.
     */
    @Override
    public synchronized void markChanges(ConnectionHandler ch) throws PersistenceException {
        // The marker is replaced before the update runs, so if the update fails, later getChanges
        // and deleteMarkedChanges calls use a marker that tags no rows.
        cacheMarker = CacheRegistrationUtil.generateRandomID();
        try {
            
            CommitablePreparedStatement stmt = CommitablePreparedStatement.create(ch,
                    SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                            ch.getConnection(), 
                            MARK_CHANGES_SQL, 
                            logTableName));

            stmt.setString(1, cacheMarker);
            stmt.setString(2, cacheID);
            if (logger.isLoggable(Level.FINER)) {
                logger.log(Level.FINER, "\nMarking log records for cache: " + logTableName + ", " +
                    "marker: " + cacheMarker + ", cache id: " + cacheID);
            }
            try {
                stmt.executeUpdate();
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    
    /**
     * Deletes only rows carrying the current marker, so changes logged after markChanges keep the
     * cache id and are picked up on the next cycle.
     */
    @Override
    public void deleteMarkedChanges(ConnectionHandler ch) throws PersistenceException {
        try {
            CommitablePreparedStatement stmt = CommitablePreparedStatement.create(ch,
                    SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                            ch.getConnection(), 
                            DELETE_CHANGES_SQL, 
                            logTableName));
            stmt.setString(1, cacheMarker);
            if (logger.isLoggable(Level.FINER)) {
                logger.log(Level.FINER, "\nDeleting log records for cache: " +
                        logTableName + ", marker: " + cacheMarker);
            }
            try {
                stmt.executeUpdate();
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    
    /**
     * The same retriever instance is returned on every call and pointed at the given handler
     * first, so callers share it and the most recent handler wins.
     */
    @Override
    public StructureRecordRetriever getStructureRecordRetriever(ConnectionHandler ch) {
        structureRecordRetriever.setConnectionHandler(ch);
        return structureRecordRetriever;
    }
    

    @Override
    public boolean isFullReloadNeeded(int invalidItemCount, int itemCount)
    {
        // The reload is full when more than a tenth of the items are invalid. For example, with
        // 100 items, 10 invalid gives 100 > 100, which is false, and 11 gives 110 > 100, which is
        // true. With zero items, any invalid count triggers a full reload.
        return (10*invalidItemCount > itemCount);
    }
    


    /**
     * Table creation is delegated to TableInfo.createLogTable, and its SQLException is wrapped in
     * PersistenceException.
     */
    public static void createTableScript(
            Connection conn,
            DatabaseOptions dbOptions,
            String tableName, 
            int mySqlTableType) throws PersistenceException {
        try {
            TableInfo.createLogTable(conn, dbOptions, tableName, mySqlTableType);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Drops the existing log table and, for DBMS type 1, the log sequence as well, then creates
     * the table again. The existence checks keep the drop from running against objects that are
     * not there.
     */
    public static void reCreateTableScript(
            ConnectionHandler ch,
            DatabaseOptions dbOptions,
            String tableName, 
            int mySqlTableType
    ) throws PersistenceException {
        try {
            String helperTableName = getHelperTableName(tableName); 
            if (TableUtil.isTableExists(ch.getConnection(), helperTableName)) {
                DBUtil.dropTable(ch.getConnection(), helperTableName);
            }
            int dbmsType = DatabaseOptions.getDBMSType(ch);
            // DBMS type 1 uses a separate log sequence
            if (dbmsType == 1) {
                String logSequenceTableName = TableInfo.getLogSequenceName(tableName);
                if (TableUtil.isTableExists(ch.getConnection(), logSequenceTableName)) {
                    // The sequence object is removed through the same dropTable call that is used
                    // for tables.
                    DBUtil.dropTable(ch.getConnection(), logSequenceTableName);
                }
            }
            
            createTableScript(ch.getConnection(), dbOptions, tableName, mySqlTableType);        
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    
    /**
     * Runs the trigger or sequence cleanup even when dropping the table failed, and reports at
     * most one error at the end.
     */
    public static void dropTableScript(
            ConnectionHandler conh, 
            Connection con, 
            String tableName) throws PersistenceException {
        String logTableName = getHelperTableName(tableName); 
        // Holds the first failure, so a later cleanup error cannot hide an earlier table-drop
        // error.
        PersistenceException e = null;
        try {
            DBUtil.dropTable(con, logTableName);
        }
        catch (SQLException sqlE){
            e = new PersistenceException(sqlE);
        }
        try{
            int dbmsType = DatabaseOptions.getDBMSType(con);
            if (dbmsType == 5){
                // Under DBMS type 5, the trigger tied to the update_id column is cleaned up
                // separately.
                TableInfo.cleanupTrigger(conh, logTableName, "update_id");
            }
            if (dbmsType == 1){
                Map<String, String> parameters = Maps.newHashMap();
                // The map key matches the SEQUENCENAME placeholder in DROP_SEQUENCE_SQL.
                parameters.put("SEQUENCENAME", getHelperSeqName(tableName));
                PreparedStatement stmt = 
                    SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                        con, 
                        DROP_SEQUENCE_SQL, 
                        parameters);
                try {
                    stmt.execute();
                } finally {
                    stmt.close();
                }
            }
        }
        catch (SQLException sqlE){
            if (e == null){
                e = new PersistenceException(sqlE);
            }
        }
        if (e != null){
            // The stored exception is wrapped once more before it is thrown.
            throw new PersistenceException(e);
        }
    }
    
    
    /**
     * A null column list is treated the same as a missing column, so the caller sees the structure
     * as invalid.
     */
    public static boolean isCacheStructureInvalid(ConnectionHandler conh, String tableName) throws PersistenceException
    {
        try{            
            List<String> columns = TableInfo.getLogTableColumns(conh, tableName);
            if(columns == null || !columns.containsAll(Arrays.asList(neededColumns)))
            {
                return true;
            }
        }
        catch (SQLException e)
        {
            throw new PersistenceException(e);
        }        
        return false;
    }
    

    /**
     * Returns true only when the update_info display width differs from
     * TableInfo.UPDATE_INFO_LENGTH. A database error is logged and reported as false rather than
     * thrown.
     */
    public static boolean isHelperTableColumnSizeInvalid(ConnectionHandler conh, String tableName) throws PersistenceException {
        boolean sizeInvalid;
        try {
            String ulTable = getHelperTableName(tableName);
            // The always-false condition returns no rows, so the query yields only column
            // metadata.
            String sql = "SELECT update_info FROM [TABLENAME] WHERE 1 = 2";
            PreparedStatement stmt = 
                SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                    conh.getConnection(), 
                    sql, 
                    ulTable);
            try {
                ResultSet rs = stmt.executeQuery();
                try {
                    ResultSetMetaData rsmd = rs.getMetaData();
                    // The width must be exactly the size modifyHelperTable sets.
                    sizeInvalid = (rsmd.getColumnDisplaySize(1) != TableInfo.UPDATE_INFO_LENGTH);
                } finally {
                    rs.close();
                }
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            logger.throwing(CacheUpdaterLogTable.class.getName(), "isHelperTableColumnSizeInvalid", e);
            sizeInvalid = false;            
        }
        return sizeInvalid;
    }

    
    /**
     * Shared by the instance and static code so that every path resolves the same log table name.
     */
    public static String getHelperTableName(String tableName){
        return TableInfo.getLogTableName(tableName);
    }
    
    
    /**
     * Used by dropTableScript for DBMS type 1; reCreateTableScript calls
     * TableInfo.getLogSequenceName directly.
     */
    public static String getHelperSeqName(String tableName){
        return TableInfo.getLogSequenceName(tableName);
    }

    
    /**
     * Widens update_info to TableInfo.UPDATE_INFO_LENGTH using the database's local VARCHAR type
     * name.
     */
    public static void modifyHelperTable(ConnectionHandler conh, String tableName) throws PersistenceException {         
        try {
            int dbms = DatabaseOptions.getDBMSType(conh);
            final String sql;
            // The type name is looked up for this connection instead of being hard-coded as
            // VARCHAR.
            final String typeString = new TypeConverter(conh.getConnection()).getLocalTypeByCode(Types.VARCHAR);
            // column alteration syntax differs per DBMS type
            if (dbms == 7) {
                sql = "ALTER TABLE [TABLENAME] ALTER COLUMN update_info TYPE";
            } else if (dbms == 2 || dbms == 4) {
                sql = "ALTER TABLE [TABLENAME] ALTER COLUMN update_info";
            } else if (dbms == 9) {
                sql = "ALTER TABLE [TABLENAME] ALTER update_info SET DATA TYPE";
            } else {
                sql = "ALTER TABLE [TABLENAME] MODIFY update_info";
            }
            // For DBMS type 7, this produces "ALTER TABLE [TABLENAME] ALTER COLUMN update_info
            // TYPE [TYPENAME] (n)", where n is UPDATE_INFO_LENGTH; both placeholders are filled
            // from the parameter map.
            final String sqlWithTypeString = sql.concat(" [TYPENAME] (" + TableInfo.UPDATE_INFO_LENGTH + ")");
            Map<String, String> parameters = Maps.newHashMap();
            parameters.put("TABLENAME", getHelperTableName(tableName));
            parameters.put("TYPENAME", typeString);
            PreparedStatement stmt = 
                SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                    conh.getConnection(), 
                    sqlWithTypeString, 
                    parameters);
            try {
                stmt.executeUpdate();
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }
    
    
    /**
     * Deletes log rows whose cache_id matches none of the valid ids. Under SQL comparison rules,
     * rows with a NULL cache_id match no inequality and are kept.
     */
    private static void deleteLogs(Set<String> validCacheIds, ConnectionHandler conh, String logTableName) throws PersistenceException {
        StringBuilder sqlDeletelog = new StringBuilder();
        sqlDeletelog.append("DELETE FROM [TABLENAME] WHERE ");
        // One inequality is added per valid id; the ids {a, b} give "cache_id<> ? AND cache_id<>
        // ?".
        for(int i=0;i<validCacheIds.size();i++){
            if (i!=0){
                sqlDeletelog.append(" AND ");
            }
            sqlDeletelog.append("cache_id<> ?");
        }
        
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, "\nSQL for purging log records for invalid cache ids from table " +
                        logTableName + "\n  "+sqlDeletelog);
        }

        try {
            CommitablePreparedStatement pstmt = CommitablePreparedStatement.create(
                    conh, 
                    SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                        conh.getConnection(), 
                        sqlDeletelog.toString(), 
                        logTableName ) );
            try {
                int i = 1;
                // Binding walks the set in its own iteration order, and since every placeholder is
                // the same inequality, the order does not matter.
                for (String currentCacheId : validCacheIds) {
                    if(logger.isLoggable(Level.FINEST)){
                        logger.log(Level.FINEST, "** Cache ID: " +currentCacheId );
                    }                    
                    pstmt.setString(i, currentCacheId);
                    i++;
                    
                }
                // A failed delete or commit is logged at FINE and swallowed, while errors while
                // building the statement still reach the caller as PersistenceException.
                try{
                    pstmt.execute();
                }
                catch(SQLException e){
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "Could not purge or commit deletion of invalid cache-records from table " +
                                logTableName + ".", e);
                    }
                }
            } finally {
                pstmt.close();
            }
        }catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }


    /**
     * Delegates to the static helper using this instance's log table.
     */
    @Override
    public void deleteLogsForInvalidCacheids(Set<String> validCacheIds,
            ConnectionHandler conh) throws PersistenceException {
        deleteLogs(validCacheIds, conh, logTableName);
    }


    /**
     * Deletes every log row tagged with the given cache id. A failure while executing is logged at
     * FINER and the method returns without throwing.
     */
    @Override
    public void removeLogsForExpiredCacheid(ConnectionHandler ch,
            String expiredCacheId) throws PersistenceException {
        String sqlDeletelog = "DELETE FROM [TABLENAME] WHERE cache_id=?";
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, "\nSQL for purging expired log records from table " +
                        logTableName + "\n  "+sqlDeletelog);
        }

        try {
            CommitablePreparedStatement pstmt = CommitablePreparedStatement.create(
                    ch, 
                    SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                        ch.getConnection(), 
                        sqlDeletelog, 
                        logTableName));
            try {
                if(logger.isLoggable(Level.FINEST)){
                    logger.log(Level.FINEST, "** Cache ID: " +expiredCacheId );
                }
                
                pstmt.setString(1, expiredCacheId);
                try{
                    pstmt.execute();
                }
                catch(SQLException e){
                    if (logger.isLoggable(Level.FINER)) {
                        logger.log(Level.FINER, "Could not purge or commit deletion of expired cache-records from table " +
                                logTableName + ".", e);
                    }
                    pstmt.close();
                    return;
                }
            } finally {
                pstmt.close();
            }
        }catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }


    /**
     * Constant true for this updater.
     */
    @Override
    public boolean isDataStoredInDB() {
        return true;
    }


    /**
     * Returns the flag fixed at construction.
     */
    @Override
    public boolean isAllDataStoredInCache() {
        return storeAllDataInCache;
    }


    @Override
    public boolean isCachePreferred() {
        return cachePreferred;
    }
    
    
    /**
     * Not synchronized, so another thread may not see the new value right away.
     */
    public void setCachePreferred(boolean cachePreferred){
        this.cachePreferred = cachePreferred;
    }

    
    /**
     * Constant true, since changes are tracked through rows in the database log table.
     */
    @Override
    public boolean isDbUsedForUpdate() {
        return true;
    }
    
}
