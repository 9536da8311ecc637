/*
 * Detects and applies repository upgrades for structure tables and the property table, one
 * numbered step at a time. getNextUpdateInfo advances the shared currentStep counter through steps
 * 1 to 20, calls the matching getUpdateInfoFor method, and returns the first UpdateInfo that
 * describes pending work, remembering its entity list and extra data. performCurrentUpdate then
 * dispatches on the same counter to a static method that alters tables, rebuilds cache tables or
 * recalculates data, so callers alternate the two calls. An optional tablesToLookAt list narrows
 * most detected tables by exact name, and dbmsType codes from DatabaseOptions choose each SQL
 * variant.
 */
package beldetia.jchem.db;

import beldetia.jchem.base.APIEvolutionSupport;
import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.cache.CacheUpdaterType;
import beldetia.jchem.db.sql.TableUtil;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;

import com.beldetia.common.annotations.PublicAPI;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * This class is responsible for updating JChem repository tables between different versions of
 * JChem framework.
 * 
 */
@PublicAPI
public class Updater {

    /**
     * Set as the progress text before each step is examined; the note shown beside it comes from
     * getUpdateInfoMessage for the step number.
     */
    private static final String UPDATE_INFO_TEXT = "Checking whether table update is necessary";

    /**
     * The condition is never true, so the query returns no rows and reads no data; only the
     * ResultSetMetaData is used, to learn the column count and column type names of the table that
     * SqlInjectionSafe puts in place of [TABLENAME].
     */
    private static final String SELECT_COLUMN_DATA_SQL = "SELECT * FROM [TABLENAME] WHERE 1=2";

    /**
     * Used only for dbmsType 7, where addHashColumn adds cd_hash without a default or a NOT NULL
     * clause; the constraint is added afterwards with this separate statement.
     */
    private static final String ALTER_HASH_POSTGRES_SQL = "ALTER TABLE [TABLENAME] ALTER COLUMN cd_hash SET NOT NULL";

    /**
     * Also only for dbmsType 7: cd_timestamp is added nullable, filled for every row by the UPDATE
     * in addHashColumn, and only then set NOT NULL, so the constraint is added after each existing
     * row holds a value.
     */
    private static final String ALTER_DATE_POSTGRES_SQL = "ALTER TABLE [TABLENAME] ALTER COLUMN cd_timestamp SET NOT NULL";

    /**
     * Step 8 drops the old cd_sortable_formula column with this statement and then re-adds it
     * through addSortableFormulaColumn, so the values that were in the dropped column are not
     * carried over.
     */
    private static final String DROP_SORTED_FORMULA_SQL = "ALTER TABLE [TABLENAME] DROP COLUMN cd_sortable_formula";

    /**
     * Step 10 drops cd_smarts with this statement before updateCdSmartsColumns adds it back with a
     * VARCHAR type; any values stored in the old column go with the drop.
     */
    private static final String DROP_SMARTS_SQL = "ALTER TABLE [TABLENAME] DROP COLUMN cd_smarts";

    /**
     * Run only for dbmsType 6, between dropping a column and adding its replacement, in
     * updateCdSmartsColumns and in changeCdTableColumns.
     */
    private static final String REORG_SQL = "CALL SYSPROC.ADMIN_CMD ('REORG TABLE [TABLENAME]')";

    /**
     * Issued by createCacheTables after the cache tables are recreated; it removes every property
     * whose name matches either LIKE pattern, such as a per-table updateCounter key. A failure of
     * this delete is reported in the returned message rather than thrown.
     */
    private static final String DELETE_UPDATE_FROM_PROPTABLE_SQL = "DELETE FROM [TABLENAME] WHERE prop_name LIKE 'table.%.updateCounter' OR prop_name LIKE 'update.%'";

    /**
     * The bound pattern is upper-cased by the caller and compared with upper(prop_name), so the
     * match ignores the case in which property names were stored.
     */
    private static final String SELECT_PROPTABLE_SQL = "select prop_name from [TABLENAME] where upper(prop_name) like ?";

    /**
     * Renames one property key in place: the first parameter is the new name and the second is the
     * exact old name read by the preceding select.
     */
    private static final String UPDATE_PROPTABLE_SQL = "update [TABLENAME] set prop_name = ? where prop_name = ?";

    /**
     * Supplies the connection and the property table name to every detection method; the static
     * update methods receive the same handler as an argument.
     */
    private ConnectionHandler conh = null;

    /**
     * The current update step.
     */
    private int currentStep = 0;

    /**
     * Equals the highest case in both switch statements. getNextUpdateInfo stops advancing once
     * currentStep reaches it, so after a final null result every further call returns null without
     * checking anything.
     */
    private static final int MAX_STEPS = 20;

    /**
     * Entity list of the UpdateInfo most recently returned by getNextUpdateInfo, or null;
     * performCurrentUpdate hands it to the step method chosen by currentStep, so the two must come
     * from the same lookup.
     */
    private String[] lastEntityList = null;

    /**
     * Runs parallel to lastEntityList for steps 11 and 12, where entry i names the CdTableField
     * constant to apply to table i; null for every other step.
     */
    private String[] lastAdditionalInformation = null;

    private static final Log log = LogFactory.getLog(Updater.class);

    /**
     * Schema-qualified names of the tables the caller restricts the upgrade to; null means no
     * restriction. intersectTables reads it, and a non-null empty list lets no table through.
     */
    private List<String> tablesToLookAt;

    /**
     * This class contains all information necessary to describe one update step.
     */
    public class UpdateInfo implements Serializable {

        private static final long serialVersionUID = 4160146885445230514L;

        /**
         * Status message for the current update step.
         */
        public String message = null;

        /**
         * Tables to apply the performUpdate() function for.
         */
        public String[] entityList = null;

        /**
         * Processing message.
         */
        public String processingMessage = null;

        /**
         * This property is true, if we are executing regeneration.
         */
        @Deprecated
        public boolean isRegeneration = false;

        /**
         * This property is true, if the update step supports progress monitoring.
         */
        public boolean isProgressMonitoringSupported = false;

        /**
         * Type of regeneration.
         */
        public int regenerationType = -1;

        /**
         * Whether the update step is required.
         */
        public boolean isOperationRequired = true;

        /**
         * Whether the update step changes the table structure.
         */
        public boolean isStructuralChange = true;

        /**
         * Additional information for the update logic.
         */
        public String[] additionalInformation;

    }

    /**
     * Constructor.
     * 
     * @param conh
     *            Connection handler.
     */
    public Updater(ConnectionHandler conh) {
        // The one-argument form leaves tablesToLookAt null, so intersectTables passes every
        // detected table through unchanged.
        this.conh = conh;
        // Zero means no step has been examined yet; the first getNextUpdateInfo call moves to step
        // 1 before checking anything.
        currentStep = 0;
    }

    /**
     * Builds the filter by resolving each given name to its schema-qualified form with
     * TableInfo.getTableNameWithSchema, because intersectTables compares names with plain equals.
     * A name whose lookup throws SQLException is logged and left out, so if every lookup fails the
     * filter is empty and no step that filters finds any table.
     */
    public Updater(ConnectionHandler conh, List<String> tablesToConsider) {
        this(conh);
        this.tablesToLookAt = new ArrayList<String>();
        for (String tableName : tablesToConsider) {
            try {
                this.tablesToLookAt.add(TableInfo.getTableNameWithSchema(conh.getConnection(), tableName));
            } catch (SQLException e) {
                log.info("Table doesn't exist: " + tableName);
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the next update step without progress monitoring.
     * 
     * @return a new update step, or null if there is none.
     * @throws SQLException
     *             if database connection errors occur.
     */
    public UpdateInfo getNextUpdateInfo() throws SQLException {
        // Delegates with a null ProgressWriter, so no progress text or note is set while the steps
        // are checked and no cancellation can be seen through it.
        return getNextUpdateInfo(null);
    }

    /**
     * Returns the next update step.
     * 
     * @param pw
     *            A ProgressWriter (can be null).
     * @return a new update step, or null if there is none.
     * @throws SQLException
     *             if database connection errors occur.
     */
    public UpdateInfo getNextUpdateInfo(ProgressWriter pw) throws SQLException {
        UpdateInfo ui = null;

        // Advances through the steps until one reports work or step 20 has been examined. Example:
        // starting at currentStep 0 with nothing to do at steps 1 and 2, the loop runs 1, 2 and 3
        // and returns step 3's UpdateInfo with currentStep left at 3.
        while (ui == null && currentStep < MAX_STEPS) {
            // Incrementing before the switch leaves currentStep on the step whose UpdateInfo is
            // returned, which is exactly the value performCurrentUpdate later dispatches on.
            ++currentStep;
            if (log.isDebugEnabled()) {
                log.debug("currentStep in getNextUpdateInfo: " + currentStep);
            }
            // The text and note are set before the step's check runs, so the note names the step
            // being examined while its check is in progress or if it is cancelled.
            if (pw != null) {
                pw.setText(UPDATE_INFO_TEXT);
                pw.setNote(Updater.getUpdateInfoMessage(currentStep));
            }
            
            // A fresh table-name iterator is made for step 1 and steps 4 to 14, the ones that scan
            // structure tables; the other steps receive null here and their methods take no
            // iterator.
            Iterator<String> tables = (currentStep == 1 || (currentStep >= 4 && currentStep <= 14))
                                    ? TableNames.iterator(conh, pw) : null;

            try {
                switch (currentStep) {
                case 1:
                    // Step 1 returns null at once for any dbmsType other than 7, and the loop
                    // moves on to step 2.
                    ui = getUpdateInfoForMissingPgSchemaPrefix(tables);
                    break;

                case 2:
                    // Step 2 returns an UpdateInfo with a null entityList when the property table
                    // needs its extra column; isUpdateNeededForTable treats a null list as
                    // affecting every table.
                    ui = getUpdateInfoForPropertyTableUpdate();
                    break;

                case 3:
                    // Steps 3 and 4 mark their UpdateInfo as not required, so
                    // isUpdateNeededForTable passes over them.
                    ui = getUpdateInfoForGlobalProperties();
                    break;

                case 4:
                    ui = getUpdateInfoForTableProperties(tables);
                    break;

                case 5:
                    ui = getUpdateInfoForAddingHashColumn(tables);
                    break;

                case 6:
                    ui = getUpdateInfoForCacheTables(tables);
                    break;

                case 7:
                    ui = getUpdateInfoForAddingSortableFormulaColumn(tables);
                    break;

                case 8:
                    ui = getUpdateInfoForUpdatingSortableFormulaColumn(tables);
                    break;

                case 9:
                    ui = getUpdateInfoForAddingPreCalculatedColumn(tables);
                    break;

                case 10:
                    ui = getUpdateInfoForUpdatingCdSmartsColumns(tables);
                    break;

                case 11:
                    ui = getUpdateInfoForUpdatingCdTableColumns(tables);
                    break;

                case 12:
                    ui = getUpdateInfoForAddingCdTableColumns(tables);
                    break;

                case 13:
                    ui = getUpdateInfoForModifyingLogTables(tables);
                    break;

                case 14:
                    ui = getUpdateInfoForUpgradingMarkushDescriptorTables(tables);
                    break;

                case 15:
                    ui = getUpdateInfoForPropertyTablePropValueExtUpdate();
                    break;
                    
                case 16:
                    // There is no need to use the tables iterator.
                    ui = getUpdateInfoForPreCalculatedData(pw);
                    break;

                case 17:
                    // There is no need to use the tables iterator.
                    ui = getUpdateInfoForRegeneratingMDTables(pw);
                    break;

                case 18:
                    // There is no need to use the tables iterator.
                    ui = getUpdateInfoForRegeneratingCTColumns(pw);
                    break;

                case 19:
                    // There is no need to use the tables iterator.
                    ui = getUpdateInfoForRegeneratingWithoutCTColumns(pw);
                    break;

                case 20:
                    // There is no need to use the tables iterator.
                    ui = getUpdateInfoForRegeneratingTables(pw);
                    break;

                default:
                    ui = null;
                }
            } catch (NoSuchElementException e) {
                // Currently it is possible to interrupt the structure iteration only.
                log.debug("------- INTERRUPT -------");
                // Reaching this catch means the table iterator stopped in the middle of a scan;
                // the assertion states that a cancelled ProgressWriter is the expected cause and
                // is checked only when assertions are enabled.
                assert pw != null && pw.isCanceled();
                ui = null;
                // Leaves the loop with a null result; currentStep stays on the interrupted step,
                // so a following call resumes with the step after it.
                break;
            }
        }

        // Stored even when null, so a later performCurrentUpdate never receives the lists of an
        // older step.
        storeEntityList(ui);
        return ui;
    }
    
    /**
     * Gives the progress note for a step number, and an empty string for numbers outside 1 to 20.
     * The texts follow the order of the detection switch in getNextUpdateInfo, so a new step needs
     * a case here, there and in performCurrentUpdate.
     */
    private static String getUpdateInfoMessage(int step) {
        switch (step) {
        case 1:
            return "Tables with missing schema prefix ...";
        case 2:
            return "Deciding Property table update ...";
        case 3:
            return "Global properties ...";
        case 4:
            return "Table properties ...";
        case 5:
            return "Tables with adition of hash column ...";
        case 6:
            return "Cache tables ...";
        case 7:
            return "Tables with addition of sortable forumla column ...";
        case 8:
            return "Tables with sortable formula column ....";
        case 9:
            return "Tables with addition of precalculated column ...";
        case 10:
            return "Tables with upgrade of columns ...";
        case 11:
            return "Tables with upgrade of new columns ...";
        case 12:
            return "Tables with addition of new columns ...";
        case 13:
            return "Log tables ...";
        case 14:
            return "Markush descriptor tables ...";
        case 15:
            return "Deciding Property table prop_value_ext column update ...";
        case 16:
            return "Precalculated data ...";
        case 17:
            return "MD tables ...";
        case 18:
            return "Tables with CT columns ...";
        case 19:
            return "Tables without CT columns ...";
        case 20:
            return "Tables to regenerate ...";
        default:
            return "";
        }
    }
    
    

    /**
     * Returns true if at least one update step exists for the specified table.
     * 
     * @param entityName
     *            the table name.
     * @return true if at least one update step exists for the specified table.
     * @throws SQLException
     *             if database connection errors occur.
     */
    public boolean isUpdateNeededForTable(String entityName) throws SQLException {
        // The name is normalised once here, and each candidate from an entity list is normalised
        // the same way before the case-insensitive comparison.
        entityName = TableInfo.getTableNameWithoutSchema(entityName);
        UpdateInfo ui;
        // Uses the same currentStep counter as the normal walk, so this check consumes the steps
        // it passes: afterwards the Updater stands on the matching step, or after step 20 when the
        // result is false.
        while ((ui = getNextUpdateInfo()) != null) {
            // Only steps that are both required and structural count. Steps 3, 4 and 13 set
            // isOperationRequired false and steps 16 to 20 set isStructuralChange false, so only
            // steps 1, 2, 5 to 12, 14 and 15 can make the result true.
            if (!ui.isOperationRequired || !ui.isStructuralChange) {
                continue;
            }
            if (!ui.isProgressMonitoringSupported) {
                // A null entityList, as steps 2 and 15 produce for the property table and step 6
                // produces when only the registration table is missing, applies to all tables, so
                // the answer is true for any name.
                if (ui.entityList == null) {
                    return true;
                }
                for (String tableName : ui.entityList) {
                    tableName = TableInfo.getTableNameWithoutSchema(tableName);
                    if (tableName.equalsIgnoreCase(entityName)) {
                        return true;
                    }
                } // forall tableName
            } // if log update operation
        } // while
        // False is returned only after getNextUpdateInfo has returned null, which leaves the step
        // walk finished.
        return false;
    }

    /**
     * Performs the last update step obtained by getNextUpdateInfo() without progress monitoring.
     * 
     * @return Name of the applied update step.
     * @throws SQLException
     *             if database connection errors occur.
     */
    public String performCurrentUpdate() throws SQLException {
        // Uses a null ProgressWriter, so the recalculation steps run without progress text and
        // without any cancellation check.
        return performCurrentUpdate(null);
    }

    /**
     * Performs the last update step obtained by getNextUpdateInfo().
     * 
     * @param pw
     *            A ProgressWriter (can be null).
     * @return the name of the update step.
     * @throws SQLException
     *             if database connection errors occur.
     */
    public String performCurrentUpdate(ProgressWriter pw) throws SQLException {
        if (log.isDebugEnabled()) {
            log.debug("currentStep in performCurrentUpdate: " + currentStep);
        }
        if (log.isTraceEnabled()) {
            log.trace("performCurrentUpdate", new Throwable("performCurrentUpdate"));
        }
        // Dispatches on the step left by the last getNextUpdateInfo call and passes the lists
        // saved by storeEntityList; with currentStep still 0, before any lookup, the default
        // branch returns null.
        switch (currentStep) {
        case 1:
            return addPgSchemaPrefix(conh, lastEntityList);

        case 2:
            // Steps 2 and 15 work on the property table alone and take no entity list.
            return updatePropertyTable(conh);

        case 3:
            return ensureGlobalProperties(conh, lastEntityList);

        case 4:
            return ensureTableProperties(conh, lastEntityList);

        case 5:
            return addHashColumn(conh, lastEntityList);

        case 6:
            return createCacheTables(conh, lastEntityList);

        case 7:
            return addSortableFormulaColumn(conh, lastEntityList);

        case 8:
            return dropSortableFormulaColumn(conh, lastEntityList);

        case 9:
            return addPreCalculatedColumn(conh, lastEntityList);

        case 10:
            return updateCdSmartsColumns(conh, lastEntityList);

        case 11:
            // Steps 11 and 12 also pass lastAdditionalInformation, whose entry i names the field
            // for table i of lastEntityList.
            return updateCdTableColumns(conh, lastEntityList, lastAdditionalInformation);

        case 12:
            return addCdTableColumns(conh, lastEntityList, lastAdditionalInformation);

        case 13:
            return modifyUpdateLogTables(conh, lastEntityList);

        case 14:
            return upgradeMarkushDescriptorTables(conh, lastEntityList);

        case 15:
            return updatePropValueExtColumnInPropertyTable(conh);

        case 16:
            // Steps 16 to 20 are the only ones handed the ProgressWriter, matching the detection
            // steps that set isProgressMonitoringSupported.
            return applyPreCalculatedData(conh, lastEntityList, pw);

        case 17:
            return regenerateMDTables(conh, lastEntityList, pw);

        case 18:
            return regenerateCTColumns(conh, lastEntityList, pw);

        case 19:
            return regenerateAllButCTColumns(conh, lastEntityList, pw);
            
        case 20:
            return regenerateTables(conh, lastEntityList, pw);

        default:
            return null;
        }
    }

    /**
     * Intersection the given tables names with the tables names to have a look at. The
     * {@link Updater#tablesToLookAt} can be null, then the intersection is not needed.
     * 
     * @param oldTables
     * @return the intersection of the given table names and the tables to look at.
     */
    private String[] intersectTables(List<String> oldTables) {

        // An empty input yields null rather than an empty array, so each caller tests for null
        // alone to decide that its step has nothing to do.
        if (oldTables.isEmpty()) {
            if (log.isDebugEnabled()) {
                log.debug("No tables were found");
            }
            return null;
        }
        if (log.isDebugEnabled()) {
            if (tablesToLookAt == null) {
                log.debug("No table names defined for filtering");
            } else {
                for (String t : tablesToLookAt) {
                    log.debug(t);
                }
            }
        }

        List<String> upgradedTableList = new ArrayList<String>();
        // Without a filter the input list is used as it is. With one, a table is kept only when
        // the filter holds an equal string, so case and schema prefix must match exactly. Example:
        // input [S.A, S.B, S.C] with filter [S.B, S.D] gives [S.B].
        if (tablesToLookAt == null) {
            upgradedTableList = oldTables;
        } else {
            for (String oldTable : oldTables) {
                if (tablesToLookAt.contains(oldTable)) {
                    upgradedTableList.add(oldTable);
                }
            }
        }
        // A filter that matches none of the detected tables also yields null, so the step is
        // skipped.
        if (upgradedTableList.isEmpty()) {
            return null;
        }
        String[] tables = new String[upgradedTableList.size()];
        upgradedTableList.toArray(tables);
        return tables;
    }

    /**
     * Stores the entity list of the last UpdateInfo object.
     * 
     * @param ui
     */
    private void storeEntityList(UpdateInfo ui) {
        // Keeps the entity list and the additional information together, so both always come from
        // the same UpdateInfo or are both cleared.
        if (ui == null) {
            lastEntityList = null;
            lastAdditionalInformation = null;
        } else {
            lastEntityList = ui.entityList;
            lastAdditionalInformation = ui.additionalInformation;
        }
    }

    /**
     * Step 2: the property table needs its extra column when its column count is not exactly
     * three; the returned step names the table in its message and leaves entityList null.
     */
    private UpdateInfo getUpdateInfoForPropertyTableUpdate() throws SQLException {
        if (!propertyTableUpdateNeeded(conh)) {
            return null;
        }

        String propTable = conh.getPropertyTable();
        UpdateInfo ui = this.new UpdateInfo();
        ui.message = "JChem has detected that property table \"" + propTable
                + "\" was created with an older version of JChem.\n\n"
                + "Do you want JChem to upgrade the table now?\n\n"
                + "Before you select Proceed, please stop all other JChem applications.\n"
                + "NOTE: You must have the sufficient rights to ALTER this table.";
        ui.processingMessage = "Upgrading property table \"" + propTable + "\"";
        return ui;
    }

    /**
     * Step 15: applies only to dbmsType 1, when the third property table column does not carry the
     * local LONGVARBINARY type name; entityList stays null.
     */
    private UpdateInfo getUpdateInfoForPropertyTablePropValueExtUpdate()
            throws SQLException {

        if (!propertyTablePropValueExtUpdateNeeded(conh)) {
            return null;
        }

        String propTable = conh.getPropertyTable();
        UpdateInfo ui = this.new UpdateInfo();
        ui.message = "JChem has detected that property table \"" + propTable
                + "\" was created with an older version of JChem.\n\n"
                + "Do you want JChem to upgrade the table now?\n\n"
                + "Before you select Proceed, please stop all other JChem applications.\n"
                + "NOTE: You must have the sufficient rights to ALTER this table.";
        ui.processingMessage = "Upgrading column prop_value_ext of property table \""
                + propTable + "\"";
        return ui;
    }

    /**
     * Step 3: checks that each listed global property has a value and returns the missing names as
     * the entity list that ensureGlobalProperties later reads.
     */
    private UpdateInfo getUpdateInfoForGlobalProperties() throws SQLException {
        UpdateInfo ui = this.new UpdateInfo();

        List<String> generalPropertiesToCheck = new ArrayList<String>();
        // The only property checked; ensureGlobalProperties acts on exactly this name, so a new
        // entry here needs a matching branch there.
        generalPropertiesToCheck.add("propertytable.identifier");
        DatabaseProperties dbProps = new DatabaseProperties(conh, false);

        List<String> missingProps = new ArrayList<String>();
        for (String prop : generalPropertiesToCheck) {
            if (dbProps.getProperty(prop) == null) {
                missingProps.add(prop);
            }
        }

        if (missingProps.isEmpty()) {
            return null;
        }

        ui.message = "JChem has detected that some important properties are missing from the "
                + "property table.\n\n"
                + "Do you want JChem to add these properties now?\n\n"
                + "Before you select Proceed, please stop all other JChem applications.\n"
                + "NOTE: You must have the sufficient rights to UPDATE the property table.";
        ui.processingMessage = "Adding new properties";
        ui.entityList = missingProps.toArray(new String[0]);
        // Marked not required, which keeps the step out of isUpdateNeededForTable; the names are
        // property keys, so they are not passed through intersectTables.
        ui.isOperationRequired = false;
        return ui;
    }

    /**
     * Step 4: collects tables for which TableInfo.checkRequiredGeneralProperties reports missing
     * entries. The list is used without intersectTables, so tablesToLookAt does not narrow this
     * step.
     */
    private UpdateInfo getUpdateInfoForTableProperties(Iterator<String> tables)
            throws SQLException {

        UpdateInfo ui = this.new UpdateInfo();

        List<String> oldTables = new ArrayList<String>();
        while (tables.hasNext()) {
            String tableName = tables.next();
            if (!TableInfo.checkRequiredGeneralProperties(conh, false, tableName)) {
                oldTables.add(tableName);
            }
        }
        if (oldTables.isEmpty()) {
            return null;
        }

        ui.message = "JChem has detected that some important table properties are missing "
                + "from the property table.\n\n"
                + "Do you want JChem to add these properties now?\n\n"
                + "Before you select Proceed, please stop all other JChem applications.\n"
                + "NOTE: You must have the sufficient rights to UPDATE the property table.";
        ui.processingMessage = "Adding new table properties";
        ui.entityList = oldTables.toArray(new String[0]);
        // Marked not required, like step 3, so isUpdateNeededForTable passes over it.
        ui.isOperationRequired = false;
        return ui;

    }

    /**
     * Step 5: tables lacking cd_hash. addHashColumn then adds cd_hash, cd_flags and cd_timestamp
     * together, so cd_hash alone is tested.
     */
    private UpdateInfo getUpdateInfoForAddingHashColumn(Iterator<String> tables)
            throws SQLException {
        List<String> oldTables = getTablesWithColumnMissing(conh, "cd_hash", tables);

        String[] alterTables = intersectTables(oldTables);
        if (alterTables == null) {
            return null;
        }

        UpdateInfo ui = this.new UpdateInfo();
        ui.message = "JChem has detected that some tables were created with an older version of JChem,"
                + " and should be altered to be usable with this version.\n\n"
                + "Do you want JChem to upgrade these tables now?\n\n"
                + "Before you select Proceed, please stop all other JChem applications.\n"
                + "NOTE: You must have the sufficient rights to ALTER these tables.";
        ui.processingMessage = "Altering tables";
        ui.entityList = alterTables;
        return ui;
    }

    /**
     * Step 8 detection: applies only to dbmsType 3 when the server's major version is below 5, and
     * then returns the tables whose stored table version is 107. Any other combination gives an
     * empty list, so the step is skipped.
     */
    private static List<String> getTablesWithWrongSortableFormulaColumn(ConnectionHandler conh,
            Iterator<String> tables) throws SQLException {

        List<String> oldTables = new ArrayList<String>();
        Connection con = conh.getConnection();
        int dbmsType = DatabaseOptions.getDBMSType(con);

        if (dbmsType == 3) {
            DatabaseMetaData metaData = con.getMetaData();
            int dataBaseVersion = 0;
            // A driver that does not implement getDatabaseMajorVersion raises AbstractMethodError,
            // and the step is then treated as having nothing to do.
            try {
                dataBaseVersion = metaData.getDatabaseMajorVersion();
            } catch (AbstractMethodError e) {
                // old driver
                return new ArrayList<String>();
            }
            if (dataBaseVersion < 5) {
                // The iterator is consumed only inside this branch, so for other servers the table
                // names are never read.
                while (tables.hasNext()) {
                    String tName = tables.next();
                    int version = TableInfo.getTableVersion(conh, tName);
                    if (version == 107) {
                        oldTables.add(tName);
                    }
                }
            }
        }

        return oldTables;
    }

    /**
     * Returns the tables holding colName with the local type name of the given java.sql.Types
     * code. A table whose check throws SQLException is reported on standard error and skipped, so
     * one unreadable table does not stop detection.
     */
    private static List<String> getTablesWithWrongCdTableColumn(ConnectionHandler conh,
            String colName, int wrongColumnType, Iterator<String> tables)
            throws SQLException {
        TypeConverter tc = new TypeConverter(conh.getConnection());
        List<String> oldTables = new ArrayList<String>();
        while (tables.hasNext()) {
            String tName = tables.next();
            boolean containsColumn = false;
            try {
                containsColumn = TableInfo.containsColumn(conh, tName, colName,
                        tc.getLocalTypeByCode(wrongColumnType));
            } catch (SQLException e) {
                System.err.println("Error for table " + tName);
                e.printStackTrace();
                continue;
            }
            if (containsColumn) {
                oldTables.add(tName);
            }
        }
        return oldTables;
    }

    /**
     * Step 8: the tables found go to dropSortableFormulaColumn, which drops the column and re-adds
     * it with its index.
     */
    private UpdateInfo getUpdateInfoForUpdatingSortableFormulaColumn(Iterator<String> tables)
            throws SQLException {
        List<String> oldTables = getTablesWithWrongSortableFormulaColumn(conh, tables);

        String[] alterTables = intersectTables(oldTables);
        if (alterTables == null) {
            return null;
        }

        UpdateInfo ui = this.new UpdateInfo();
        ui.message = "JChem has detected that some tables were created with an older version of JChem,"
                + " and the column type \"of cd_sortable_formula\" has changed in this version.\n\n"
                + "Do you want JChem to upgrade these tables now?\n\n"
                + "Before you select Proceed, please stop all other JChem applications.\n"
                + "NOTE: You must have the sufficient rights to ALTER these tables.";
        ui.processingMessage = "Altering tables";
        ui.entityList = alterTables;
        return ui;
    }

    /**
     * Step 7: tables lacking cd_sortable_formula, which addSortableFormulaColumn adds together
     * with its index.
     */
    private UpdateInfo getUpdateInfoForAddingSortableFormulaColumn(Iterator<String> tables)
            throws SQLException {
        List<String> oldTables = getTablesWithColumnMissing(conh, "cd_sortable_formula", tables);

        String[] alterTables = intersectTables(oldTables);
        if (alterTables == null) {
            return null;
        }

        UpdateInfo ui = this.new UpdateInfo();
        ui.message = "JChem has detected that some tables were created with an older version of JChem,\n"
                + " and the column \"cd_sortable_formula\" should be added to be usable with this version.\n\n"
                + "Do you want JChem to upgrade these tables now?\n\n"
                + "Before you select Proceed, please stop all other JChem applications.\n"
                + "NOTE: You must have the sufficient rights to ALTER these tables.";
        ui.processingMessage = "Altering tables";
        ui.entityList = alterTables;
        return ui;
    }

    /**
     * Step 9: tables lacking cd_pre_calculated, which addPreCalculatedColumn adds together with
     * its index.
     */
    private UpdateInfo getUpdateInfoForAddingPreCalculatedColumn(Iterator<String> tables)
            throws SQLException {
        List<String> oldTables = getTablesWithColumnMissing(conh, "cd_pre_calculated", tables);

        String[] alterTables = intersectTables(oldTables);
        if (alterTables == null) {
            return null;
        }

        UpdateInfo ui = this.new UpdateInfo();
        ui.message = "JChem has detected that some tables were created with an older version of JChem,\n"
                + " and the column \"cd_pre_calculated\" should be added to be usable with this version.\n\n"
                + "Do you want JChem to upgrade these tables now?\n\n"
                + "This may take several minutes for large tables.\n"
                + "Before you select Proceed, please stop all other JChem applications.\n"
                + "NOTE: You must have the sufficient rights to ALTER these tables.";
        ui.processingMessage = "Altering tables";
        ui.entityList = alterTables;
        return ui;
    }

    /**
     * Step 12: for each CdTableField, finds the tables lacking its column and flattens the result
     * into two parallel arrays, tables in entityList and constant names in additionalInformation.
     * Example: if T1 lacks fields A and B and T2 lacks B, the pairs are (T1,A), (T1,B) and (T2,B),
     * so size is 3 and a table appears once per missing column.
     */
    private UpdateInfo getUpdateInfoForAddingCdTableColumns(Iterator<String> tables)
            throws SQLException {

        Map<CdTableField, String[]> changedTables = new HashMap<CdTableField, String[]>();
        int size = 0;

        // The iterator can be read only once, so the names are buffered and a new iterator over
        // the buffer is made for each field.
        List<String> iteratedTables = new ArrayList<String>();
        while (tables.hasNext()) {
            iteratedTables.add(tables.next());
        }

        // Each field scans all buffered tables, so the number of column checks is the number of
        // fields times the number of tables.
        for (CdTableField cdTableField : CdTableField.values()) {
            List<String> oldTables = getTablesWithColumnMissing(conh,
                    cdTableField.getFieldName(), iteratedTables.iterator());

            String[] interSectedTables = intersectTables(oldTables);
            if (interSectedTables != null) {
                size = size + interSectedTables.length;

                changedTables.put(cdTableField, interSectedTables);
            }
        }
        if (size == 0) {
            return null;
        }
        // size counts table and field pairs, not distinct tables.
        String[] alterTables = new String[size];
        String[] columnNames = new String[size];
        int current = 0;
        // Pairs are laid out in HashMap key order, which need not follow the enum order;
        // changeCdTableColumns processes them by index, so this order decides the order of column
        // changes.
        for (CdTableField cdTableField : changedTables.keySet()) {
            String[] interSectedTables = changedTables.get(cdTableField);
            for (int i = 0; i < interSectedTables.length; i++) {
                alterTables[current] = interSectedTables[i];
                // name() is the enum constant name, which changeCdTableColumns turns back into the
                // constant with CdTableField.valueOf.
                columnNames[current] = cdTableField.name();
                current++;
            }
        }

        UpdateInfo ui = this.new UpdateInfo();
        ui.message = "JChem has detected that some tables were created with an older version of JChem,\n"
                + " and some columns should be added to be usable with this version.\n\n"
                + "Do you want JChem to upgrade these tables now?\n\n"
                + "This may take several minutes for large tables.\n"
                + "Before you select Proceed, please stop all other JChem applications.\n"
                + "NOTE: You must have the sufficient rights to ALTER these tables.";
        ui.processingMessage = "Altering tables";
        ui.entityList = alterTables;
        ui.additionalInformation = columnNames;
        return ui;
    }

    /**
     * Step 11: like step 12, but only for fields that declare an obsolete SQL type, and it finds
     * tables whose column still has that type; changeCdTableColumns then drops and re-adds each
     * such column.
     */
    private UpdateInfo getUpdateInfoForUpdatingCdTableColumns(Iterator<String> tables)
            throws SQLException {
        Map<CdTableField, String[]> changedTables = new HashMap<CdTableField, String[]>();
        int size = 0;

        List<String> iteratedTables = new ArrayList<String>();
        while (tables.hasNext()) {
            iteratedTables.add(tables.next());
        }
        for (CdTableField cdTableField : CdTableField.values()) {
            // Fields whose getObsoleteSqlType is null are not checked at all.
            if (cdTableField.getObsoleteSqlType() != null) {

                List<String> oldTables = getTablesWithWrongCdTableColumn(conh,
                        cdTableField.getFieldName(), cdTableField.getObsoleteSqlType(),
                        iteratedTables.iterator());

                String[] interSectedTables = intersectTables(oldTables);
                if (interSectedTables != null) {
                    size = size + interSectedTables.length;
                    changedTables.put(cdTableField, interSectedTables);
                }
            }
        }
        if (size == 0) {
            return null;
        }
        String[] alterTables = new String[size];
        String[] columnNames = new String[size];
        int current = 0;
        for (CdTableField cdTableField : changedTables.keySet()) {
            String[] interSectedTables = changedTables.get(cdTableField);
            for (int i = 0; i < interSectedTables.length; i++) {
                alterTables[current] = interSectedTables[i];
                columnNames[current] = cdTableField.name();
                current++;
            }
        }

        UpdateInfo ui = this.new UpdateInfo();
        ui.message = "JChem has detected that some tables were created with an older version of JChem,\n"
                + " and the type of some columns should be modified to be usable with this version.\n\n"
                + "Do you want JChem to upgrade these tables now?\n\n"
                + "This may take several minutes for large tables.\n"
                + "Before you select Proceed, please stop all other JChem applications.\n"
                + "NOTE: You must have the sufficient rights to ALTER these tables.";
        ui.processingMessage = "Altering tables";
        ui.entityList = alterTables;
        ui.additionalInformation = columnNames;
        return ui;
    }

    /**
     * Step 10: tables whose cd_smarts column has the local BLOB type name; updateCdSmartsColumns
     * recreates the column as VARCHAR.
     */
    private UpdateInfo getUpdateInfoForUpdatingCdSmartsColumns(Iterator<String> tables)
            throws SQLException {

        List<String> oldTables = getTablesWithWrongCdTableColumn(conh, "cd_smarts",
                Types.BLOB, tables);

        String[] alterTables = intersectTables(oldTables);
        if (alterTables == null || alterTables.length == 0) {
            return null;
        } else {
            UpdateInfo ui = this.new UpdateInfo();
            ui.message = "JChem has detected that some tables were created with an older version of JChem,\n"
                    + " and the type of cd_smarts columns should be modified to be usable with this version.\n\n"
                    + "Do you want JChem to upgrade these tables now?\n\n"
                    + "This may take several minutes for large tables.\n"
                    + "Before you select Proceed, please stop all other JChem applications.\n"
                    + "NOTE: You must have the sufficient rights to ALTER these tables.";
            ui.processingMessage = "Altering tables";
            ui.entityList = alterTables;
            return ui;

        }

    }

    /**
     * Step 6: tables whose cache structure is invalid according to their cache updater type. The
     * step is also returned, with a null entityList, when no table needs work but the registration
     * table name is unset or that table does not exist; createCacheTables then only creates the
     * registration table and clears the update properties.
     */
    private UpdateInfo getUpdateInfoForCacheTables(Iterator<String> tables)
            throws SQLException {
        DatabaseProperties dbProps = new DatabaseProperties(conh, false);
        List<String> oldTables = getTablesForWrongLogTables(conh, dbProps, tables);

        String[] alterTables = intersectTables(oldTables);

        String regTableName = dbProps.getCacheRegistrationTableName();
        // Null is returned only when no table needs work and a registration table is configured
        // and exists. Example: no stale tables with a missing registration table still yields an
        // UpdateInfo.
        if (alterTables == null) {
            if (regTableName == null) {
                // if cache registration table name not set up, we have no cache tables
            } else if (TableUtil.isTableExists(conh.getConnection(), regTableName)) {
                return null;
            }
        }
        UpdateInfo ui = this.new UpdateInfo();
        ui.message = "JChem has detected that some tables were created with an older version of JChem,"
                + " and cache tables should be created for them to be usable with this version.\n\n"
                + "Do you want JChem to create these cache tables now?\n\n"
                + "Before you select Proceed, please stop all JChem operations and searches.\n"
                + "NOTE: You must have the CREATE TABLE right for this.";
        ui.processingMessage = "Creating log tables";
        ui.entityList = alterTables;
        return ui;

    }

    /**
     * Step 13: tables whose cache log table has an invalid column size according to the cache
     * updater type stored for each table.
     */
    private UpdateInfo getUpdateInfoForModifyingLogTables(Iterator<String> stTables)
            throws SQLException {
        DatabaseProperties dbProps = new DatabaseProperties(conh, false);

        List<String> modTables = new ArrayList<String>();
        while (stTables.hasNext()) {
            String table = stTables.next();
            CacheUpdaterType cacheUpdaterType = CacheUpdaterType.getTypeOnMaster(dbProps
                    .getCacheUpdaterType(table));

            try {
                if (cacheUpdaterType.isCacheColumnSizeInvalid(conh, table)) {
                    modTables.add(table);
                }
            } catch (PersistenceException e) {
                // A PersistenceException is rethrown as an SQLException through
                // APIEvolutionSupport, keeping the method's declared exception type.
                APIEvolutionSupport.throwSQLException(e);
            }

        }

        String[] tables = intersectTables(modTables);
        if (tables == null) {
            return null;
        }

        UpdateInfo ui = this.new UpdateInfo();
        ui.message = "JChem has detected that some tables were created with an older version of JChem\n"
                + "and the field definition of the corresponding cache log tables are obsolete.\n\n"
                + "Do you want JChem to update cache log tables now?\n\n"
                + "Before you select Proceed, please stop all JChem operations and searches.\n"
                + "NOTE: You must have the ALTER TABLE right for this.";
        ui.processingMessage = "Modifying log tables";
        // Optional step, so isUpdateNeededForTable passes over it.
        ui.isOperationRequired = false;
        ui.entityList = tables;
        return ui;
    }

    /**
     * Returns the update step for Markush library tables whose descriptor tables are missing or
     * need an upgrade.
     * 
     * @param tables
     *            The iterator pointing to the table names.
     * @return the update step, or null if there is nothing to do.
     * @throws SQLException
     */
    private UpdateInfo getUpdateInfoForUpgradingMarkushDescriptorTables(
            Iterator<String> tables) throws SQLException {
        List<String> oldTables = getMarkushTablesToUpgrade(conh, tables);

        String[] uiTables = intersectTables(oldTables);
        if (uiTables == null) {
            return null;
        }

        UpdateInfo ui = this.new UpdateInfo();
        ui.message = "JChem has detected that some Markush library tables were created with an older version of JChem,\n"
                + "and internal descriptor tables should be created or upgraded for them to be usable with this version.\n\n"
                + "Do you want JChem to upgrade these tables now?\n\n"
                + "Before you select Proceed, please stop all other JChem applications.\n"
                + "NOTE: You must have the sufficient rights to upgrade descriptor tables.";
        ui.processingMessage = "Upgrading internal Markush descriptor tables";
        ui.entityList = uiTables;
        return ui;
    }

    /**
     * Step 16: gathers tables needing regeneration of types 0, 1 or 2 and keeps those for which
     * PreRegeneration already holds precalculated data, so stored results can be applied by
     * applyPreCalculatedData.
     */
    private UpdateInfo getUpdateInfoForPreCalculatedData(ProgressWriter pw)
            throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("getUpdateInfoForPreCalculatedData", new Throwable(
                    "getUpdateInfoForPreCalculatedData"));
        }
        // Type 3, the one step 17 uses, is not gathered here.
        List<String> oldTables = RegenerationChecker.getTablesToRegenerate(conh,
                0, pw);
        // The lists are joined without removing duplicates, so a table returned for two types is
        // examined and listed twice.
        oldTables.addAll(RegenerationChecker.getTablesToRegenerate(conh,
                1, pw));
        oldTables.addAll(RegenerationChecker.getTablesToRegenerate(conh,
                2, pw));
        List<String> preCalcTables = new ArrayList<String>();
        PreRegeneration pr = new PreRegeneration(conh);
        for (String table : oldTables) {
            if (pr.preRegeneratedDataExist(table)) {
                preCalcTables.add(table);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("These tables are examined if they need to be regenerated:");
            for (String tableName : preCalcTables) {
                log.debug(tableName);
            }
        }

        // The three lists above are built without the tablesToLookAt filter, which is applied only
        // here.
        String[] tables = intersectTables(preCalcTables);
        if (tables == null) {
            if (log.isDebugEnabled()) {
                log.debug("nothing to do");
            }
            return null;
        }

        UpdateInfo ui = this.new UpdateInfo();
        ui.message = "JChem has detected that some tables were precalculated with this version of JChem.\n\n"
                + "Do you want JChem to apply these changes ?\n\n"
                + "This may take some time, depending on the size of your database.\n"
                + "If you select Skip, recalculation may be needed on the live system.\n";
        ui.processingMessage = "Applying precalculated data";
        ui.entityList = tables;
        // Progress monitoring on, not required and not structural: isUpdateNeededForTable ignores
        // this step, and performCurrentUpdate passes the ProgressWriter to applyPreCalculatedData.
        ui.isProgressMonitoringSupported = true;
        ui.isOperationRequired = false;
        ui.isStructuralChange = false;
        return ui;
    }

    /**
     * Step 20: tables reported for regeneration type 0; the type is stored in regenerationType and
     * performCurrentUpdate runs regenerateTables on them.
     */
    private UpdateInfo getUpdateInfoForRegeneratingTables(ProgressWriter pw)
            throws SQLException {

        List<String> oldTables = RegenerationChecker.getTablesToRegenerate(conh,
                0, pw);
        String[] tables = intersectTables(oldTables);
        if (tables == null) {
            return null;
        }

        UpdateInfo ui = this.new UpdateInfo();
        ui.message = "JChem has detected that some tables were created with an older version of JChem,\n"
                + "and may contain obsolete calculated values or Chemical Terms data that need\n"
                + "full recalculation.\n\n"
                + "Do you want JChem to recalculate these tables?\n\n"
                + "This may take some time, possibly hours, depending on the size of your database.\n"
                + "If you select Skip, search results will be inaccurate for these tables.\n";
        ui.processingMessage = "Recalculating structure tables";
        ui.entityList = tables;
        // The deprecated isRegeneration flag is set by this step alone.
        ui.isRegeneration = true;
        ui.isProgressMonitoringSupported = true;
        ui.regenerationType = 0;
        ui.isStructuralChange = false;
        return ui;
    }

    /**
     * Step 19: tables reported for regeneration type 2, later recalculated by
     * regenerateAllButCTColumns.
     */
    private UpdateInfo getUpdateInfoForRegeneratingWithoutCTColumns(ProgressWriter pw)
            throws SQLException {

        List<String> oldTables = RegenerationChecker.getTablesToRegenerate(conh,
                2, pw);
        String[] tables = intersectTables(oldTables);
        if (tables == null) {
            return null;
        }

        UpdateInfo ui = this.new UpdateInfo();
        ui.message = "JChem has detected that some tables were created with an older version of JChem,\n"
                + "and may contain obsolete calculated values that need recalculation.\n\n"
                + "Do you want JChem to recalculate these tables?\n\n"
                + "This may take some time, possibly hours, depending on the size of your database.\n"
                + "If you select Skip, search results will be inaccurate for these tables.\n";
        ui.processingMessage = "Recalculating structure tables";
        ui.entityList = tables;
        ui.isProgressMonitoringSupported = true;
        ui.regenerationType = 2;
        ui.isStructuralChange = false;
        return ui;
    }

    /**
     * Step 18: tables reported for regeneration type 1, later recalculated by regenerateCTColumns
     * with their Chemical Terms columns from DatabaseProperties.
     */
    private UpdateInfo getUpdateInfoForRegeneratingCTColumns(ProgressWriter pw)
            throws SQLException {
        List<String> oldTables = RegenerationChecker.getTablesToRegenerate(conh,
                1, pw);

        String[] tables = intersectTables(oldTables);
        if (tables == null) {
            return null;
        }

        UpdateInfo ui = this.new UpdateInfo();
        ui.message = "JChem has detected that some tables were created with an older version of JChem,\n"
                + "and may contain obsolete Chemical Terms data that need to be recalculated.\n\n"
                + "Do you want JChem to recalculate these tables?\n\n"
                + "This may take some time, possibly hours, depending on the size of your database.\n"
                + "If you select Skip, search results will be inaccurate for these tables.\n";
        ui.processingMessage = "Recalculating chemical terms in structure tables";
        ui.entityList = tables;
        ui.isProgressMonitoringSupported = true;
        ui.regenerationType = 1;
        ui.isStructuralChange = false;
        return ui;
    }

    /**
     * Step 17: tables reported for regeneration type 3, later recalculated by regenerateMDTables.
     */
    private UpdateInfo getUpdateInfoForRegeneratingMDTables(ProgressWriter pw)
            throws SQLException {
        List<String> oldTables = RegenerationChecker.getTablesToRegenerate(conh,
                3, pw);

        String[] tables = intersectTables(oldTables);
        if (tables == null) {
            return null;
        }

        UpdateInfo ui = this.new UpdateInfo();
        ui.message = "JChem has detected that some tables were created with an older version of JChem,\n"
                + "and may contain obsolete Molecular Decriptors that need to be recalculated.\n\n"
                + "Do you want JChem to recalculate these tables?\n\n"
                + "This may take some time, possibly hours, depending on the size of your database.\n"
                + "If you select Skip, search results will be inaccurate for these tables.\n";
        ui.processingMessage = "Recalculating molecular descriptors";
        ui.entityList = tables;
        ui.isProgressMonitoringSupported = true;
        ui.regenerationType = 3;
        ui.isStructuralChange = false;
        return ui;
    }

    /**
     * Step 1: runs only for dbmsType 7; other servers skip it without reading the iterator.
     */
    private UpdateInfo getUpdateInfoForMissingPgSchemaPrefix(Iterator<String> tables)
            throws SQLException {
        if (DatabaseOptions.getDBMSType(conh.getConnection()) != 7) {
            return null;
        }

        List<String> tablesToProcess = getTablesWithMissingPgSchemaPrefix(conh, tables);
        String[] uiTables = intersectTables(tablesToProcess);
        if (uiTables == null) {
            return null;
        }

        UpdateInfo ui = this.new UpdateInfo();
        ui.message = "JChem has detected that some tables were created with an older version of JChem,\n"
                + "and their names in the JChemProperties table are not schema-prefixed.\n In order for these tables to work properly with the current version of JChem, \n"
                + "the names of these tables must be prefixed with the proper schema name.\n\n"
                + "Do you want JChem to add the schema-prefixes now?\n\n"
                + "Before you select Proceed, please stop all other JChem applications.\n";
        ui.processingMessage = "Prefixing names of structure tables";
        ui.entityList = uiTables;
        return ui;
    }

    // ---------------- implementations of update steps ---------------------

    /**
     * Returns true unless the property table already has 3 columns.
     * 
     * @param conh
     *            Connection handler.
     * @return true if table update needed.
     * @throws SQLException
     *             propagated exceptions.
     */
    private static boolean propertyTableUpdateNeeded(ConnectionHandler conh)
            throws SQLException {

        String propTable = conh.getPropertyTable();
        Connection con = conh.getConnection();
        boolean result = true;

        // SqlInjectionSafe fills [TABLENAME] with the property table name; the statement and
        // result set are closed in nested finally blocks even if reading the metadata throws.
        PreparedStatement stmt = SqlInjectionSafe.INSTANCE
                .createPreparedStatementSqlInjectionSafe(con,
                        Updater.SELECT_COLUMN_DATA_SQL, propTable);

        try {
            ResultSet rs = stmt.executeQuery();
            try {
                ResultSetMetaData rsmd = rs.getMetaData();
                // Only a count of exactly three means no update, so a table with two columns or
                // with four or more is reported as needing it.
                if (rsmd.getColumnCount() == 3) {
                    result = false;
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }

        return result;
    }

    /**
     * Returns true if conh points to an Oracle repository, where the third column of the
     * property table does not have the local type of LONGVARBINARY.
     * 
     * @param conh
     *            Connection handler.
     * @return true if table update needed.
     * @throws SQLException
     *             propagated exceptions.
     */
    private static boolean propertyTablePropValueExtUpdateNeeded(ConnectionHandler conh)
            throws SQLException {

        Connection con = conh.getConnection();
        int dbmsType = DatabaseOptions.getDBMSType(con);

        // Every dbmsType other than 1 reports that no update is needed, without touching the
        // table.
        if (dbmsType != 1) {
            return false;
        }

        boolean result = true;
        TypeConverter tc = new TypeConverter(con);
        String typeName = tc.getLocalTypeByCode(Types.LONGVARBINARY);

        PreparedStatement stmt = SqlInjectionSafe.INSTANCE
                .createPreparedStatementSqlInjectionSafe(con,
                        Updater.SELECT_COLUMN_DATA_SQL, conh.getPropertyTable());

        try {
            ResultSet rs = stmt.executeQuery();
            try {
                ResultSetMetaData rsmd = rs.getMetaData();
                // The index 3 means the third column under JDBC's 1-based numbering; its type name
                // must equal the local LONGVARBINARY name exactly, case included.
                if (typeName.equals(rsmd.getColumnTypeName(3))) {
                    result = false;
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }

        return result;
    }

    /**
     * Performs the update of the property table: adds a 3rd column to conh.getPropertyTable() .
     * 
     * @param conh
     *            Connection handler.
     * @return message.
     * @throws SQLException
     *             propagated exceptions.
     */
    private static String updatePropertyTable(ConnectionHandler conh)
            throws SQLException {
        Connection con = conh.getConnection();
        String propTable = conh.getPropertyTable();
        int dbmsType = DatabaseOptions.getDBMSType(con);
        TypeConverter tc = new TypeConverter(con);
        String typeName = tc.getLocalTypeByCode(Types.LONGVARBINARY);
        // Only dbmsType 6 gets an explicit size, so for it the statement becomes "ALTER TABLE t
        // ADD prop_value_ext <local type>(1M)" with no NULL clause.
        if (dbmsType == 6) {
            typeName += "(1M)";
        }

        String sql = "ALTER TABLE [TABLENAME] ADD prop_value_ext " + typeName;
        // Types 5, 6 and 9 get no explicit NULL clause.
        if (dbmsType != 6
                && dbmsType != 5 && dbmsType != 9) {
            sql += " NULL";
        }
        PreparedStatement stmt = SqlInjectionSafe.INSTANCE
                .createPreparedStatementSqlInjectionSafe(con, sql, propTable);

        try {
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }

        return "Property table " + propTable + " has been upgraded successfully.";
    }

    /**
     * Performs the update of the prop_value_ext column of the property table on Oracle.
     * 
     * @param conh
     *            Connection handler.
     * @return message.
     * @throws SQLException
     *             propagated exceptions.
     */
    private static String updatePropValueExtColumnInPropertyTable(ConnectionHandler conh)
            throws SQLException {
        // The MODIFY syntax is issued only for dbmsType 1; other types get a message saying
        // nothing was changed instead of an exception.
        if (DatabaseOptions.getDBMSType(conh) != 1) {
            return "Property table NOT upgraded as underlying DB is not Oracle.";
        }

        modifyExtColumnInOraclePropertyTable(conh);

        return "Property table " + conh.getPropertyTable()
                + " has been upgraded successfully.";
    }

    /**
     * Public and static, so it can run outside step 15. It changes prop_value_ext to the local
     * LONGVARBINARY type with MODIFY, then looks up in all_indexes each NORMAL index of the
     * property table whose status is not VALID and rebuilds it by its owner-qualified name.
     */
    public static void modifyExtColumnInOraclePropertyTable(ConnectionHandler conh)
            throws SQLException {
        Connection con = conh.getConnection();
        String propTable = conh.getPropertyTable();

        TypeConverter tc = new TypeConverter(con);
        String typeName = tc.getLocalTypeByCode(Types.LONGVARBINARY);

        String sql = "ALTER TABLE [TABLENAME] MODIFY(prop_value_ext " + typeName + ")";
        PreparedStatement stmt = SqlInjectionSafe.INSTANCE
                .createPreparedStatementSqlInjectionSafe(con, sql, propTable);

        try {
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }

        /*
         * Rebuild the invalid normal indexes of the property table.
         */
        String tableName;
        String userName;
        // Splits an owner prefix at the first dot. Example: "SCH.PROPS" gives owner SCH and table
        // PROPS; a name with no dot, or with a dot at position 0, is used whole and the owner
        // condition is left out of the query.
        int indexOf = propTable.indexOf(".");
        if (indexOf > 0) {
            tableName = propTable.substring(indexOf+1);
            userName = propTable.substring(0, indexOf);
        } else {
            tableName = propTable;
            userName = null;
        }
        
        // Table and owner are both compared in upper case, so the split parts need not match the
        // case stored in the dictionary.
        String sqlIndex = (userName != null)
                ? "select owner,index_name from all_indexes where upper(table_name)= upper(?) "
                        + "and upper(table_owner) = upper(?) and index_type='NORMAL' and status!='VALID'"
                : "select owner,index_name from all_indexes where upper(table_name)= upper(?) "
                        + "and index_type='NORMAL' and status!='VALID'";
        
        String sqlIndexRebuild =  "ALTER INDEX [INDEXNAME] REBUILD";
        
        try(PreparedStatement sqlIndexStmt = SqlInjectionSafe.INSTANCE
                .createPreparedStatementSqlInjectionSafe(con, sqlIndex)) {
            sqlIndexStmt.setString(1, tableName);
            if (userName != null) {
                sqlIndexStmt.setString(2, userName);
            }
            try(ResultSet indexList = sqlIndexStmt.executeQuery()){
                while (indexList.next()) {
                    String indexOwner = indexList.getString(1);
                    String indexName = indexList.getString(2);
                    Map<String, String> parameters = Maps.newHashMap();
                    // The index name goes through the parameter map rather than a bind variable,
                    // because ALTER INDEX takes an identifier, not a value; owner and name come
                    // from the dictionary query.
                    parameters.put("INDEXNAME", indexOwner +"."+ indexName);
                    try(PreparedStatement rebuildStmt = SqlInjectionSafe.INSTANCE
                            .createPreparedStatementSqlInjectionSafe(con, sqlIndexRebuild, parameters)){
                        rebuildStmt.executeUpdate();
                    }
                }
            }
        }

    }

    /**
     * Ensures that some general properties are found in the property table.
     * 
     * @param conh
     *            Connection handler.
     * @param properties
     *            List of properties to ensure.
     * @return message.
     * @throws SQLException
     *             propagated exceptions.
     */
    private static String ensureGlobalProperties(ConnectionHandler conh,
            String[] properties) throws SQLException {
        // Walks the names found missing by step 3 and sets each known one; any other name is
        // passed over without error.
        DatabaseProperties dbProps = new DatabaseProperties(conh, false);
        for (String prop : properties) {
            if (prop.equals("propertytable.identifier")) {
                DatabaseOptions.setPropertyTableIdentifier(dbProps);
            }
        }

        return "Properties have been added successfully.";
    }

    /**
     * Ensures that the required general properties are stored in the property table for the
     * given tables.
     * 
     * @param conh
     *            Connection handler.
     * @param oldTables
     *            List of table names to add properties to.
     * @return message.
     * @throws SQLException
     *             propagated exceptions.
     */
    private static String ensureTableProperties(ConnectionHandler conh, String[] oldTables)
            throws SQLException {
        // Writes the required general properties for each table found by step 4, one table at a
        // time; an SQLException stops at the failing table.
        for (String tName : oldTables) {
            TableInfo.ensureRequiredGeneralProperties(conh, false, tName);
        }

        return "Table properties have been added successfully.";
    }

    /**
     * Returns the names of the given tables that are missing a column with the provided name.
     * 
     * @param conh
     *            Connection handler.
     * @param colName
     *            The name of the column to find.
     * @param tables
     *            List of table names to iterate over.
     * @return List of table names missing the given column.
     * @throws SQLException
     *             propagated exceptions.
     */
    private static List<String> getTablesWithColumnMissing(ConnectionHandler conh,
            String colName, Iterator<String> tables) throws SQLException {
        // Shared by steps 5, 7, 9 and 12. A table whose column check throws SQLException is
        // printed to standard error and skipped, so it is not reported as missing the column.
        List<String> oldTables = new ArrayList<String>();
        while (tables.hasNext()) {
            String tName = tables.next();
            boolean containsColumn = false;
            try {
                containsColumn = TableInfo.containsColumn(conh, tName, colName);
            } catch (SQLException e) {
                System.err.println("Error for table " + tName);
                e.printStackTrace();
                continue;
            }
            if (!containsColumn) {
                oldTables.add(tName);
            }
        }

        return oldTables;
    }

    /**
     * Adds an additional hash column to tables missing the column.
     * 
     * @param conh
     *            Connection handler.
     * @param oldTables
     *            List of table names to add the column to.
     * @return message.
     * @throws SQLException
     *             propagated exceptions.
     */
    private static String addHashColumn(ConnectionHandler conh, String[] oldTables)
            throws SQLException {
        // For each table, adds cd_hash, cd_flags and cd_timestamp, fills timestamps where the
        // column has no default, replaces the old fingerprint index with a hash index and, on
        // dbmsType 1, creates a per-table sequence. Each column definition depends on dbmsType.
        Connection con = conh.getConnection();
        int dbmsType = DatabaseOptions.getDBMSType(con);
        String timeStamp = DatabaseOptions.getTimestamp(dbmsType);
        String sql;

        for (int x = 0; x < oldTables.length; x++) {
            String tableName = oldTables[x];

            Map<String, String> parameters = Maps.newHashMap();
            parameters.put("TABLENAME", tableName);
            TypeConverter tc = new TypeConverter(con);

            String typeName = tc.getLocalTypeByCode(Types.INTEGER);
            // cd_hash gets DEFAULT 0 NOT NULL except that type 4 omits the default and type 7
            // omits both, gaining NOT NULL later. Example for type 1: "cd_hash <INTEGER type>
            // DEFAULT 0  NOT NULL".
            String hashDef = "cd_hash " + typeName;
            if (dbmsType != 7) {
                if (dbmsType != 4) {
                    hashDef += " DEFAULT " + 0 + " ";
                }
                hashDef += " NOT NULL";
            }

            // cd_flags is a 20-character VARCHAR marked NULL, except that types 5, 6 and 9 get no
            // NULL keyword.
            String flagsDef = "cd_flags " + tc.getLocalTypeByCode(Types.VARCHAR)
                    + "(" + 20 + ")";
            if (dbmsType != 6
                    && dbmsType != 5
                    && dbmsType != 9) {
                flagsDef += " NULL";
            }

            // cd_timestamp defaults to the expression from DatabaseOptions.getTimestamp except on
            // types 3 and 4, which only get NOT NULL, and type 7, which gets neither; those types,
            // plus type 5, are filled by the UPDATE below.
            String timeStampDef = "cd_timestamp " + tc.getLocalTypeByCode(Types.TIMESTAMP);
            if (dbmsType != 7) {
                if (dbmsType != 3 && dbmsType != 4) {
                    timeStampDef += " DEFAULT " + timeStamp;
                }
                timeStampDef += " NOT NULL";
            }

            // Types 4 to 7 and 9 add the three columns in three statements. The others add them in one
            // statement, in parentheses except for type 2. For example, type 2 builds "ALTER TABLE
            // t ADD cd_hash ..., cd_flags ..., cd_timestamp ...".
            if (dbmsType != 4
                    && dbmsType != 5
                    && dbmsType != 6
                    && dbmsType != 7 && dbmsType != 9) {
                sql = "ALTER TABLE [TABLENAME] ADD ";
                if (dbmsType != 2) {
                    sql += "(";
                }
                sql += hashDef + ", " + flagsDef + ", " + timeStampDef;
                if (dbmsType != 2) {
                    sql += ")";
                }
                PreparedStatement pstmt = SqlInjectionSafe.INSTANCE
                        .createPreparedStatementSqlInjectionSafe(con, sql, parameters);
                try {
                    pstmt.executeUpdate();
                } finally {
                    pstmt.close();
                }
            } else {
                // Type 4 puts the COLUMN keyword into each of its three statements; the other
                // split types use plain ADD.
                String column = dbmsType == 4 ? "COLUMN " : "";

                sql = "ALTER TABLE [TABLENAME] ADD " + column + hashDef;
                PreparedStatement pstmtHash = SqlInjectionSafe.INSTANCE
                        .createPreparedStatementSqlInjectionSafe(con, sql, parameters);
                try {
                    pstmtHash.executeUpdate();
                } finally {
                    pstmtHash.close();
                }

                sql = "ALTER TABLE [TABLENAME] ADD " + column + flagsDef;
                PreparedStatement pstmtFlags = SqlInjectionSafe.INSTANCE
                        .createPreparedStatementSqlInjectionSafe(con, sql, parameters);
                try {
                    pstmtFlags.executeUpdate();
                } finally {
                    pstmtFlags.close();
                }

                sql = "ALTER TABLE [TABLENAME] ADD " + column + timeStampDef;
                PreparedStatement pstmtTimeStamp = SqlInjectionSafe.INSTANCE
                        .createPreparedStatementSqlInjectionSafe(con, sql, parameters);
                try {
                    pstmtTimeStamp.executeUpdate();
                } finally {
                    pstmtTimeStamp.close();
                }
            }

            // Types 3, 4, 7 and 5 set cd_timestamp on every existing row to the timestamp
            // expression, since their column definition gave no default value.
            if (dbmsType == 3
                    || dbmsType == 4
                    || dbmsType == 7
                    || dbmsType == 5) {
                sql = "UPDATE [TABLENAME] SET cd_timestamp=" + timeStamp;
                PreparedStatement pstmt = SqlInjectionSafe.INSTANCE
                        .createPreparedStatementSqlInjectionSafe(con, sql, parameters);
                try {
                    pstmt.executeUpdate();
                } finally {
                    pstmt.close();
                }
            }

            // Type 7 adds its NOT NULL constraints only now, after the UPDATE above has filled
            // cd_timestamp.
            if (dbmsType == 7) {
                PreparedStatement pstmtAlterHash = SqlInjectionSafe.INSTANCE
                        .createPreparedStatementSqlInjectionSafe(con,
                                Updater.ALTER_HASH_POSTGRES_SQL, tableName);
                try {
                    pstmtAlterHash.executeUpdate();
                } finally {
                    pstmtAlterHash.close();
                }

                PreparedStatement pstmtAlterDate = SqlInjectionSafe.INSTANCE
                        .createPreparedStatementSqlInjectionSafe(con,
                                Updater.ALTER_DATE_POSTGRES_SQL, tableName);
                try {
                    pstmtAlterDate.executeUpdate();
                } finally {
                    pstmtAlterDate.close();
                }
            }

            // Drops the old [TABLENAME]_fp index; type 2 qualifies the index with the table name
            // and types 3 and 4 append ON [TABLENAME]. Any SQLException here, such as from an
            // absent index, is printed and ignored so the hash index is still created.
            try {
                sql = "DROP INDEX ";
                if (dbmsType == 2) {
                    sql += "[TABLENAME].";
                }
                sql += "[TABLENAME]_fp";
                if (dbmsType == 3
                        || dbmsType == 4) {
                    sql += " ON [TABLENAME]";
                }
                PreparedStatement pstmt = SqlInjectionSafe.INSTANCE
                        .createPreparedStatementSqlInjectionSafe(con, sql, parameters);
                try {
                    pstmt.executeUpdate();
                } finally {
                    pstmt.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // The statement text comes from TableInfo and uses the same parameters map, so its
            // placeholders are filled by SqlInjectionSafe like the others.
            sql = TableInfo.createCreateIndexOnHashStatement(con, tableName, "cd_hash",
                    "hx", parameters);
            PreparedStatement pstmt = SqlInjectionSafe.INSTANCE
                    .createPreparedStatementSqlInjectionSafe(con, sql, parameters);
            try {
                pstmt.executeUpdate();
            } finally {
                pstmt.close();
            }

            // Only dbmsType 1 creates a sequence, named after the table with the suffix _USQ and
            // starting at 1.
            if (dbmsType == 1) {
                Map<String, String> sequenceParameters = Maps.newHashMap();
                sequenceParameters.put("SEQUENCENAME", tableName + "_USQ");
                sequenceParameters.put("STARTWITH", "1");
                PreparedStatement createSequenceStatement = SqlInjectionSafe.INSTANCE
                        .createPreparedStatementSqlInjectionSafe(con,
                                "CREATE SEQUENCE [SEQUENCENAME] INCREMENT BY 1 START WITH [STARTWITH]",
                                sequenceParameters);
                try {
                    createSequenceStatement.execute();
                } finally {
                    createSequenceStatement.close();
                }
            }
        }

        return "New columns have been added successfully to structure tables.";
    }

    /**
     * Updates sortable formula column on the given tables.
     * 
     * @param conh
     *            Connection handler.
     * @param oldTables
     *            List of table names with the obsolete column.
     * @return Message.
     * @throws SQLException
     *             propagated exceptions.
     */
    private static String dropSortableFormulaColumn(ConnectionHandler conh, String[] oldTables)
            throws SQLException {
        // Starts as an empty string, so an empty table list returns an empty message.
        String message = "";
        if (oldTables.length != 0) {
            Connection con = conh.getConnection();
            for (int x = 0; x < oldTables.length; x++) {
                String tableName = oldTables[x];
                PreparedStatement stmt = SqlInjectionSafe.INSTANCE
                        .createPreparedStatementSqlInjectionSafe(con,
                                Updater.DROP_SORTED_FORMULA_SQL, tableName);
                try {
                    stmt.executeUpdate();
                } finally {
                    stmt.close();
                }

                // Re-adds the column and its index right after each drop, table by table; the
                // message returned is the one from the last call.
                message = addSortableFormulaColumn(conh, new String[] { tableName });
            }
        }
        return message;
    }

    /**
     * Add sortable formula column on the given tables.
     * 
     * @param conh
     *            Connection handler.
     * @param oldTables
     *            List of table names missing the column.
     * @return Message.
     * @throws SQLException
     *             propagated exceptions.
     */
    private static String addSortableFormulaColumn(ConnectionHandler conh, String[] oldTables)
            throws SQLException {
        Connection con = conh.getConnection();
        int dbmsType = DatabaseOptions.getDBMSType(con);
        // The column is 255 characters wide, or 500 for dbmsType 1.
        int sortableFormulaLength = 255;
        if (dbmsType == 1) {
            sortableFormulaLength = 500;
        }
        for (int x = 0; x < oldTables.length; x++) {
            String tableName = oldTables[x];
            TypeConverter tc = new TypeConverter(con);

            String fieldDef = "cd_sortable_formula " + tc.getLocalTypeByCode(Types.VARCHAR)
                    + "(" + sortableFormulaLength + ")";
            // Type 4 needs the COLUMN keyword after ADD; the others get an empty string here.
            String column = dbmsType == 4 ? "COLUMN " : "";
            String sql = "ALTER TABLE [TABLENAME] ADD " + column + " " + fieldDef;
            Map<String, String> parameters = Maps.newHashMap();
            parameters.put("TABLENAME", tableName);
            PreparedStatement stmt = SqlInjectionSafe.INSTANCE
                    .createPreparedStatementSqlInjectionSafe(con, sql, parameters);
            try {
                stmt.executeUpdate();
            } finally {
                stmt.close();
            }

            // The index is created in the same table iteration as the column; a failure of either
            // statement stops the loop, leaving earlier tables altered and later ones unchanged.
            sql = TableInfo.createCreateIndexOnSortableFormulaStatement(con, tableName, parameters);
            PreparedStatement stmtIndex = SqlInjectionSafe.INSTANCE
                    .createPreparedStatementSqlInjectionSafe(con, sql, parameters);
            try {
                stmtIndex.executeUpdate();
            } finally {
                stmtIndex.close();
            }
        }

        return "Column \"cd_sortable_formula\" has been added successfully to structure tables.";
    }

    /**
     * Adds an additional cd_pre_calculated column to tables missing the column.
     * 
     * @param conh
     *            Connection handler.
     * @param oldTables
     *            List of table names to add the column to.
     * @return message.
     * @throws SQLException
     *             propagated exceptions.
     */
    private static String addPreCalculatedColumn(ConnectionHandler conh, String[] oldTables)
            throws SQLException {
        Connection con = conh.getConnection();
        int dbmsType = DatabaseOptions.getDBMSType(con);

        for (int x = 0; x < oldTables.length; x++) {
            String tableName = oldTables[x];
            TypeConverter tc = new TypeConverter(con);

            // Declared with the local BIT type and NOT NULL, with DEFAULT 0 on every dbmsType
            // except 4, which gets no default.
            String fieldDef = "cd_pre_calculated "
                    + tc.getLocalTypeByCode(Types.BIT)
                    + (dbmsType == 4 ? "" : " DEFAULT 0")
                    + " NOT NULL";
            String column = dbmsType == 4 ? "COLUMN " : "";
            Map<String, String> parameters = Maps.newHashMap();
            parameters.put("TABLENAME", tableName);
            String sql = "ALTER TABLE [TABLENAME] ADD " + column + " " + fieldDef;
            PreparedStatement stmt = SqlInjectionSafe.INSTANCE
                    .createPreparedStatementSqlInjectionSafe(con, sql, parameters);
            try {
                stmt.executeUpdate();
            } finally {
                stmt.close();
            }

            sql = TableInfo.createCreateIndexOnPreCalculatedStatement(con, tableName, parameters);
            PreparedStatement stmtIndex = SqlInjectionSafe.INSTANCE
                    .createPreparedStatementSqlInjectionSafe(con, sql, parameters);
            try {
                stmtIndex.execute();
            } finally {
                stmtIndex.close();
            }
        }

        return "Column \"cd_pre_calculated\" has been added successfully to structure tables.";
    }

    /**
     * Adds additional columns to structure tables based on the cdTableFields list.
     * 
     * @param conh
     *            Connection handler.
     * @param oldTables
     *            List of table names to add columns to.
     * @param cdTableFieldString
     *            List of field names to add to the table.
     * @return message.
     * @throws SQLException
     *             propagated exceptions.
     */
    private static String addCdTableColumns(ConnectionHandler conh, String[] oldTables,
            String[] cdTableFieldString) throws SQLException {
        // False keeps existing columns: changeCdTableColumns only adds, reorganises on type 6,
        // finalises and indexes.
        changeCdTableColumns(conh, oldTables, cdTableFieldString, false);
        return "Columns have been added successfully to structure tables.";
    }

    /**
     * Updates column types of tables to match the actual column type in cdTableFields.
     * 
     * @param conh
     *            Connection handler.
     * @param oldTables
     *            List of table names to update columns in.
     * @param cdTableFieldString
     *            List of field names to update the column type of.
     * @return message.
     * @throws SQLException
     *             propagated exceptions.
     */
    private static String updateCdTableColumns(ConnectionHandler conh,
            String[] oldTables, String[] cdTableFieldString) throws SQLException {
        // True makes changeCdTableColumns drop each column before re-adding it with its current
        // definition, so the values held in that column are not kept.
        changeCdTableColumns(conh, oldTables, cdTableFieldString, true);
        return "Columns have been updated successfully in structure tables.";
    }

    /**
     * Step 10: for each table, drops cd_smarts, reorganises the table on dbmsType 6 and adds
     * cd_smarts back as VARCHAR. Each failing statement is printed with its table and rethrown,
     * stopping the remaining tables.
     */
    private static String updateCdSmartsColumns(ConnectionHandler conh, String[] oldTables)
            throws SQLException {
        Connection con = conh.getConnection();
        int dbmsType = DatabaseOptions.getDBMSType(con);

        for (int x = 0; x < oldTables.length; x++) {
            String tableName = oldTables[x];
            TypeConverter tc = new TypeConverter(con);
            PreparedStatement stmt = SqlInjectionSafe.INSTANCE
                    .createPreparedStatementSqlInjectionSafe(con,
                            Updater.DROP_SMARTS_SQL, tableName);
            try {
                stmt.executeUpdate();
            } catch (SQLException sqlE) {
                System.err.println("Error for query "
                        + Updater.DROP_SMARTS_SQL + " with table " + tableName);
                throw sqlE;
            } finally {
                stmt.close();
            }
            if (dbmsType == 6) { // run reorg
                PreparedStatement stmtReorg = SqlInjectionSafe.INSTANCE
                        .createPreparedStatementSqlInjectionSafe(con,
                                Updater.REORG_SQL, tableName);
                try {
                    stmtReorg.execute();
                } catch (SQLException sqlE) {
                    System.err.println("Error for query " + Updater.REORG_SQL
                            + " with table " + tableName);
                    throw sqlE;
                } finally {
                    stmtReorg.close();
                }

            }
            String column = dbmsType == 4 ? "COLUMN " : "";
            Map<String, String> parameters = Maps.newHashMap();
            parameters.put("TABLENAME", tableName);
            StringBuilder sbAlter = new StringBuilder("ALTER TABLE [TABLENAME] ADD "
                    + column);

            String localType = tc.getLocalTypeByCode(Types.VARCHAR);
            sbAlter.append("cd_smarts " + localType);
            int size;
            // Length is TableInfo.DEFAULT_ORACLE_SMILES_LENGTH for type 1, 255 for type 4 and
            // TableInfo.DEFAULT_SMILES_LENGTH otherwise; the NULL clause below follows the same 5,
            // 6 and 9 rule as cd_flags.
            if (dbmsType == 1) {
                size = TableInfo.DEFAULT_ORACLE_SMILES_LENGTH;
            } else if (dbmsType == 4) {
                size = 255;
            } else {
                size = TableInfo.DEFAULT_SMILES_LENGTH;
            }
            sbAlter.append("(" + String.valueOf(size) + ")");
            if (dbmsType != 6
                    && dbmsType != 5
                    && dbmsType != 9) {
                sbAlter.append(" NULL");
            }
            PreparedStatement stmtAlter = SqlInjectionSafe.INSTANCE
                    .createPreparedStatementSqlInjectionSafe(con, sbAlter.toString(),
                            parameters);
            try {
                stmtAlter.executeUpdate();
            } catch (SQLException sqlE) {
                System.err.println("Error for query " + sbAlter.toString() + " with parameters " + parameters);
                throw sqlE;
            } finally {
                stmtAlter.close();
            }

        }

        return "Cd_smarts column have been updated successfully in structure tables.";

    }

    /**
     * Processes the two arrays pairwise: entry x of oldTables goes with entry x of
     * cdTableFieldString, so both must have the same length and order. Per pair it may drop the
     * column, runs REORG on dbmsType 6, adds the column from CdTableFieldHandler, applies any
     * ALTER COLUMN finalisation and creates any index.
     */
    private static void changeCdTableColumns(ConnectionHandler conh, String[] oldTables,
            String[] cdTableFieldString, boolean dropFirst) throws SQLException {
        Connection con = conh.getConnection();
        int dbmsType = DatabaseOptions.getDBMSType(con);

        for (int x = 0; x < oldTables.length; x++) {
            String tableName = oldTables[x];
            Map<String, String> parameters = Maps.newHashMap();
            parameters.put("TABLENAME", tableName);
            TypeConverter tc = new TypeConverter(con);

            // valueOf expects the enum constant name written by step 11 or 12 detection; a name
            // that matches no constant throws IllegalArgumentException.
            CdTableField cdTableField = CdTableField.valueOf(cdTableFieldString[x]);
            CdTableFieldHandler cdTableFieldHandler = new CdTableFieldHandler(cdTableField);

            if (dropFirst) {
                String sqlDrop = "ALTER TABLE [TABLENAME] DROP COLUMN "
                        + cdTableField.getFieldName();

                PreparedStatement stmt = SqlInjectionSafe.INSTANCE
                        .createPreparedStatementSqlInjectionSafe(con, sqlDrop,
                                parameters);
                try {
                    stmt.executeUpdate();
                } catch (SQLException sqlE) {
                    System.err.println("Error for query " + sqlDrop);
                    throw sqlE;
                } finally {
                    stmt.close();
                }
            }
            // The REORG runs on type 6 whether or not a column was dropped first.
            if (dbmsType == 6) {
                // run reorg
                PreparedStatement stmt = SqlInjectionSafe.INSTANCE
                        .createPreparedStatementSqlInjectionSafe(con,
                                Updater.REORG_SQL, tableName);
                try {
                    stmt.execute();
                } catch (SQLException sqlE) {
                    System.err.println("Error for query " + Updater.REORG_SQL
                            + " with query " + tableName);
                    throw sqlE;
                } finally {
                    stmt.close();
                }
            }
            String column = dbmsType == 4 ? "COLUMN " : "";

            StringBuilder sbAlter = new StringBuilder("ALTER TABLE [TABLENAME] ADD "
                    + column);
            // The column definition, type and constraints, comes from the handler for this
            // dbmsType.
            sbAlter.append(cdTableFieldHandler.getAlterTableScript(tc, dbmsType));
            PreparedStatement stmt = SqlInjectionSafe.INSTANCE
                    .createPreparedStatementSqlInjectionSafe(con, sbAlter.toString(),
                            parameters);
            try {
                stmt.executeUpdate();
            } catch (SQLException sqlE) {
                System.err.println("Error for query " + sbAlter.toString() + " with table " + tableName);
                throw sqlE;
            } finally {
                stmt.close();
            }
            // A null finalisation means the added column needs no second ALTER COLUMN statement.
            String alterFinalization = cdTableFieldHandler
                    .getAlterTableScriptFinalization(dbmsType);
            if (alterFinalization != null) {
                String sqlFinalize = "ALTER TABLE [TABLENAME] ALTER COLUMN "
                        + alterFinalization;
                PreparedStatement stmtFinalize = SqlInjectionSafe.INSTANCE
                        .createPreparedStatementSqlInjectionSafe(con, sqlFinalize,
                                parameters);

                try {
                    stmtFinalize.executeUpdate();
                } catch (SQLException sqlE) {
                    System.err.println("Error for query " + sqlFinalize + " with table " + tableName);
                    throw sqlE;
                } finally {
                    stmtFinalize.close();
                }
            }

            // A null index script means the field has no index to create, and the pair is
            // finished.
            String sqlCreateIndex = cdTableFieldHandler.getCreateIndexScript(
                    tableName, dbmsType, parameters);

            if (sqlCreateIndex != null) {
                PreparedStatement stmtCreateIndex = SqlInjectionSafe.INSTANCE
                        .createPreparedStatementSqlInjectionSafe(con,
                                sqlCreateIndex, parameters);
                try {

                    stmtCreateIndex.execute();
                } catch (SQLException sqlE) {
                    System.err.println("Error for query " + sqlCreateIndex);
                    throw sqlE;
                } finally {
                    stmtCreateIndex.close();
                }
            }
        }
    }

    /**
     * Step 6 detection: resolves each table's cache updater type with
     * CacheUpdaterType.getTypeOnMaster from its stored setting and asks whether the cache
     * structure is invalid.
     */
    private static List<String> getTablesForWrongLogTables(ConnectionHandler conh,
            DatabaseProperties dbProps, Iterator<String> tables) throws SQLException {

        List<String> oldTables = new ArrayList<String>();
        while (tables.hasNext()) {
            String tName = tables.next();
            CacheUpdaterType cacheUpdaterType = CacheUpdaterType.getTypeOnMaster(dbProps
                    .getCacheUpdaterType(tName));

            try {
                if (cacheUpdaterType.isCacheStructureInvalid(conh, tName)) {
                    oldTables.add(tName);
                }
            } catch (PersistenceException e) {
                APIEvolutionSupport.throwSQLException(e);
            }

        }
        return oldTables;
    }

    /**
     * Recreates the cache tables of the given tables and the cache registration table.
     * 
     * @param conh
     *            the ConnectionHandler.
     * 
     * @param oldTables
     *            the array of old Molecule tables ahead to upgrade.
     * 
     * @return message.
     * @throws SQLException
     *             propagated exceptions.
     */
    private static String createCacheTables(ConnectionHandler conh, String[] oldTables)
            throws SQLException {
        // Step 6: recreates the cache tables of each listed table through its cache updater type,
        // then creates the cache registration table with its property and deletes the leftover
        // update properties.
        Connection con = conh.getConnection();
        DatabaseOptions dbOptions = new DatabaseOptions(conh);

        // oldTables is null when step 6 was chosen only for the registration table; then no cache
        // tables are recreated.
        if (oldTables != null) {
            for (String tableName : oldTables) {
                DatabaseProperties dbProps = new DatabaseProperties(conh, false);
                CacheUpdaterType cacheUpdaterType = CacheUpdaterType.getTypeOnMaster(dbProps
                        .getCacheUpdaterType(tableName));
                try {
                    cacheUpdaterType.reCreateTableScript(conh, dbOptions, tableName, 0);
                } catch (PersistenceException e) {
                    APIEvolutionSupport.throwSQLException(e);
                }

            }
        }

        TableInfo.createCacheRegistrationTableWithProperty(conh);

        String propTable = conh.getPropertyTable();
        String msg = "Cache tables have been created successfully.";
        try {
            PreparedStatement stmt = SqlInjectionSafe.INSTANCE
                    .createPreparedStatementSqlInjectionSafe(con,
                            Updater.DELETE_UPDATE_FROM_PROPTABLE_SQL, propTable);

            try {
                stmt.execute();
            } finally {
                stmt.close();
            }

        } catch (SQLException e) {
            // A failing delete does not abort the step: its error message is put before the
            // success text and returned.
            msg = e.getMessage() + "\n" + msg;
        }

        return msg;
    }

    /**
     * Modifies old cache log tables to make them compatible with newer versions.
     */
    private static String modifyUpdateLogTables(ConnectionHandler conh, String[] modTables)
            throws SQLException {

        // Step 13: modifies each listed table's cache log table through its cache updater type; a
        // PersistenceException becomes an SQLException and stops the loop.
        DatabaseProperties dbProp = new DatabaseProperties(conh, false);
        for (String table : modTables) {
            CacheUpdaterType cacheUpdaterType = CacheUpdaterType.getTypeOnMaster(dbProp
                    .getCacheUpdaterType(table));

            try {
                cacheUpdaterType.modifyHelperTable(conh, table);
            } catch (PersistenceException e) {
                APIEvolutionSupport.throwSQLException(e);
            }
        }

        return "Cache log tables have been modified successfully.";
    }

    /**
     * It searches for those Markush library tables, where the descriptor table(s) do not
     * exist or need an upgrade.
     * 
     * @param conh
     *            the connection handler.
     * @param tables
     *            the list of the table names to search in.
     * @return list of the Markush library table names.
     * @throws SQLException
     *             on database errors.
     */
    private static List<String> getMarkushTablesToUpgrade(ConnectionHandler conh,
            Iterator<String> tables) throws SQLException {

        List<String> oldTables = new ArrayList<String>();
        DatabaseProperties dp = new DatabaseProperties(conh, false);
        while (tables.hasNext()) {
            String tName = tables.next();
            // Only tables whose DatabaseProperties table type is 3 are considered; the rest are
            // skipped before the descriptor check.
            if (dp.getTableType(tName) != 3) {
                continue;
            }
            boolean tableExists = MarkushTableInfo.checkMarkushDescriptorTables(conh, tName);
            if (!tableExists) {
                oldTables.add(tName);
            }
        }
        return oldTables;
    }

    /**
     * It upgrades the Markush descriptor table(s).
     * 
     * @param conh
     *            the connection handler.
     * @param oldTables
     *            the list of the Markush library tables to upgrade the descriptor tables of.
     * @return The message that the descriptor tables were upgraded.
     * @throws SQLException
     *             propagated exceptions.
     */
    private static String upgradeMarkushDescriptorTables(ConnectionHandler conh,
            String[] oldTables) throws SQLException {

        // Upgrades the descriptor tables of each table in order; an SQLException stops at the
        // failing table.
        for (String tName : oldTables) {
            MarkushTableInfo.upgradeMarkushDescriptorTables(conh, tName);
        }
        return "Internal Markush descriptor tables have been upgraded successfully.";
    }

    /**
     * It applies the pre regenerated data.
     * 
     * @param conh
     *            the ConnectionHandler.
     * 
     * @param preCalculatedTables
     *            list of tables where precalculated regeneration results exists.
     * 
     * @return the message that the table(s) has been regenerated successfully.
     *         
     * @throws SQLException
     *             on database errors.
     */
    private static String applyPreCalculatedData(ConnectionHandler conh,
            String[] preCalculatedTables, ProgressWriter pw) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("applyPreCalculatedData", new Throwable("applyPreCalculatedData"));
        }
        // Turns false at the first failed recalculation and stays false, which also keeps the
        // temporary tables of all later tables from being removed.
        boolean success = true;
        PreRegeneration pr = new PreRegeneration(conh);
        for (String table : preCalculatedTables) {
            // Checked again here, so only tables that still have precalculated data are applied.
            if (pr.preRegeneratedDataExist(table)) {
                if (pw != null) {
                    pw.reset();
                    pw.setText("Applying precalculated data for " + table + "...\n");
                }
                // The stored results are applied first; the recalculation type read afterwards
                // chooses the follow-up method.
                pr.applyRegeneratedData(table);
                int regenType = pr.getPreRegenerationType(table);
                // Type -1 means no recorded type: a message is printed, no recalculation runs and
                // the temporary table is kept.
                if (regenType == -1) {
                    System.err.println("Recalculation type not found for table: "
                            + table);
                } else {
                    try {
                        // Type 0 calls recalculateTable, 2 calls recalculateWithoutCTColumns and 1
                        // calls recalculateCTColumns, each with a final argument 2; any other type
                        // runs no recalculation but still reaches the temporary-table removal.
                        if (regenType == 0) {
                            if (!UpdateHandler.recalculateTable(conh, table, false, null,
                                    null, null, pw, 2)) {
                                success = false;
                            }
                        } else if (regenType == 2) {
                            if (!UpdateHandler.recalculateWithoutCTColumns(conh, table,
                                    false, null, null, pw, 2)) {
                                success = false;
                            }
                        } else if (regenType == 1) {
                            if (!UpdateHandler.recalculateCTColumns(conh, table, pr
                                    .getDbProperties().getChemTermColumns(table), pw, 2)) {
                                success = false;
                            }
                        }
                        // The temporary table is removed only while every recalculation so far has
                        // succeeded.
                        if (success) {
                            pr.removeTempTable(table);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception, checked or not, is turned into an SQLException carrying
                        // only its message; the stack trace goes to standard error first.
                        throw new SQLException(e.getMessage());
                    }
                    // Cancellation is checked after each table, so the current table finishes
                    // before the method returns; the message says whether errors occurred.
                    if (pw != null && pw.isCanceled()) {
                        if (success) {
                            return "Applying precalculation results cancelled.";
                        } else {
                            return "Applying precalculation results canceled.\nCheck the console output because errors have occurred during recalculation.";
                        }
                    }
                }
            }
        }
        if (success) {
            return "Precalculation results have been set successfully.";
        } else {
            return "Errors have occurred during the application of precalculated results.\nCheck the console output for details.";
        }
    }

    /**
     * It recalculates a structure table.
     * 
     * @param conh
     *            the ConnectionHandler.
     * 
     * @param oldTables
     *            the list of the Molecule table(s) to regenerate.
     * 
     * @return the message that the table(s) has been regenerated successfully.
     * @throws SQLException
     *             propagated exceptions.
     */
    private static String regenerateTables(ConnectionHandler conh, String[] oldTables,
            ProgressWriter pw) throws SQLException {
        // Step 20: recalculates each table with UpdateHandler.recalculateTable. A false result
        // marks failure but the loop goes on; a cancelled ProgressWriter ends it after the current
        // table, and any exception is rethrown as an SQLException with the same message.
        boolean success = true;
        for (int x = 0; x < oldTables.length; x++) {
            String tableName = oldTables[x];
            if (pw != null) {
                pw.reset();
                pw.setText("Recalculating " + tableName + "...\n");
            }
            try {
                if (!UpdateHandler.recalculateTable(conh, tableName, false, null, null,
                        null, pw)) {
                    success = false;
                }
                if (pw != null && pw.isCanceled()) {
                    if (success) {
                        return "Recalculation cancelled.";
                    } else {
                        return "Recalculation cancelled.\nCheck the console output because errors have occurred during recalculation.";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new SQLException(e.getMessage());
            }
        }
        if (success) {
            return "Tables have been recalculated successfully.";
        } else {
            return "Errors have occurred during recalculation.\nCheck the console output for details.";
        }
    }

    /**
     * It recalculates all but Chemical Terms columns of a structure table.
     */
    private static String regenerateAllButCTColumns(ConnectionHandler conh,
            String[] oldTables, ProgressWriter pw) throws SQLException {
        // Step 19: same pattern as regenerateTables, recalculating with
        // recalculateWithoutCTColumns.
        boolean success = true;
        for (int x = 0; x < oldTables.length; x++) {
            String tableName = oldTables[x];
            if (pw != null) {
                pw.reset();
                pw.setText("Recalculating " + tableName + "...\n");
            }
            try {
                if (!UpdateHandler.recalculateWithoutCTColumns(conh, tableName, false,
                        null, null, pw)) {
                    success = false;
                }
                if (pw != null && pw.isCanceled()) {
                    if (success) {
                        return "Recalculation cancelled";
                    } else {
                        return "Recalculation cancelled.\nCheck the console output because errors have occurred during recalculation.";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new SQLException(e.getMessage());
            }
        }
        if (success) {
            return "Tables have been recalculated successfully";
        } else {
            return "Errors have occurred during recalculation.\nCheck the console output for details.";
        }
    }

    /**
     * It recalculates Chemical Terms columns of a structure table.
     */
    private static String regenerateCTColumns(ConnectionHandler conh, String[] oldTables,
            ProgressWriter pw) throws SQLException {
        boolean success = true;
        // Created once and used to supply each table's Chemical Terms column list to
        // recalculateCTColumns.
        DatabaseProperties dbProp = new DatabaseProperties(conh, false);
        for (int x = 0; x < oldTables.length; x++) {
            String tableName = oldTables[x];
            if (pw != null) {
                pw.reset();
                pw.setText("Recalculating Chemical Terms of " + tableName + "...\n");
            }
            try {
                if (!UpdateHandler.recalculateCTColumns(conh, tableName, dbProp
                        .getChemTermColumns(tableName), pw)) {
                    success = false;
                }
                if (pw != null && pw.isCanceled()) {
                    if (success) {
                        return "Chemical Terms recalculation cancelled";
                    } else {
                        return "Chemical Terms recalculation cancelled.\nCheck the console output because errors have occurred during recalculation.";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new SQLException(e.getMessage());
            }
        }
        if (success) {
            return "Chemical Terms columns have been recalculated successfully.";
        } else {
            return "Errors have occurred during Chermical Terms recalculation."
                    + "Check the console output for details.";
        }
    }

    /**
     * It recalculates Molecular Descriptors tables of a structure table.
     */
    private static String regenerateMDTables(ConnectionHandler conh, String[] oldTables,
            ProgressWriter pw) throws SQLException {
        // Step 17: same pattern, recalculating with UpdateHandler.recalculateMDTables.
        boolean success = true;
        for (int x = 0; x < oldTables.length; x++) {
            String tableName = oldTables[x];
            if (pw != null) {
                pw.reset();
                pw.setText("Recalculating Molecular Descriptors of " + tableName + "...\n");
            }
            try {
                if (!UpdateHandler.recalculateMDTables(conh, tableName, pw)) {
                    success = false;
                }
                if (pw != null && pw.isCanceled()) {
                    if (success) {
                        return "Molecular Descriptors recalculation cancelled";
                    } else {
                        return "Molecular Descriptors recalculation cancelled.Check the console output because errors have occurred during recalculation.";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new SQLException(e.getMessage());
            }
        }
        if (success) {
            return "Molecular Descriptors have been recalculated successfully";
        } else {
            return "Errors have occurred during Molecular Descriptors recalculation.\nCheck the console output for details.";
        }
    }

    /**
     * It searches for those Molecule (structure) tables, which have no schema-prefix in
     * dbProperties.
     * 
     * @param conh
     *            the connection handler.
     * @param tables
     *            the names of the tables, connected to Molecule COURs
     * @return list of Molecule tables names.
     * 
     * @throws SQLException
     *             on database errors.
     */
    private static List<String> getTablesWithMissingPgSchemaPrefix(ConnectionHandler conh,
            Iterator<String> tables) throws SQLException {

        // Only names without a dot are candidates, and of those only names for which
        // TableInfo.getPgSchemaName finds a schema are returned.
        List<String> tablesWithMissingPrefix = new ArrayList<String>();
        while (tables.hasNext()) {
            String tName = tables.next();

            if (tName.indexOf('.') == -1) {
                String schemaName = TableInfo
                        .getPgSchemaName(conh.getConnection(), tName);
                if (schemaName != null) {
                    tablesWithMissingPrefix.add(tName);
                }
            }
        }
        return tablesWithMissingPrefix;
    }

    /**
     * It adds schema prefix for the given tables in the global properties, if it's missing.
     * 
     * @param conh
     *            the connection handler.
     * @param tables
     *            the names of the tables, connected to Molecule COURs
     * @return the message of successful updates.
     * @throws SQLException
     *             propagated exceptions.
     */
    private static String addPgSchemaPrefix(ConnectionHandler conh, String[] tables)
            throws SQLException {

        Connection con = conh.getConnection();
        // The renames are committed together at the end, so auto-commit is off until then; a
        // connection that was in auto-commit mode gets it back, after a failed step's renames are
        // rolled back.
        final boolean isAutoCommit = con.getAutoCommit();
        con.setAutoCommit(false);
        try {
            for (int x = 0; x < tables.length; x++) {
                String tableName = tables[x];
                // get the schema name
                String schemaName = TableInfo.getPgSchemaName(con, tableName);
                DatabaseProperties dbProp = new DatabaseProperties(conh, false);
                // Example: table mols gives the pattern TABLE.MOLS.%, matched against
                // upper(prop_name), so a key such as table.mols.x is found whatever its stored
                // case.
                String propNamePattern = "table." + tableName + ".%";
                propNamePattern = propNamePattern.toUpperCase();
                /*
                 * The general structure of global properties:
                 * (table|experiment|...).(Name of the table|experiment|... without scheme
                 * prefix).property name
                 */
                PreparedStatement psSelect = SqlInjectionSafe.INSTANCE
                        .createPreparedStatementSqlInjectionSafe(con,
                                Updater.SELECT_PROPTABLE_SQL, conh.getPropertyTable());
                try {
                    psSelect.setString(1, propNamePattern);

                    ResultSet rs = psSelect.executeQuery();
                    try {
                        while (rs.next()) {
                            String oldPropName = rs.getString(1);
                            StringBuffer propName = new StringBuffer(oldPropName);
                            int firstDotPos = propName.indexOf(".");
                            // Inserts the schema and a dot right after the first dot: table.mols.x
                            // with schema s becomes table.s.mols.x.
                            propName.insert(firstDotPos + 1, schemaName + ".");

                            PreparedStatement psUpdate = SqlInjectionSafe.INSTANCE
                                    .createPreparedStatementSqlInjectionSafe(con,
                                            Updater.UPDATE_PROPTABLE_SQL,
                                            conh.getPropertyTable());

                            try {
                                psUpdate.setString(1, propName.toString());
                                psUpdate.setString(2, oldPropName);
                                psUpdate.execute();
                            } finally {
                                psUpdate.close();
                            }
                        }
                    } finally {
                        rs.close();
                    }
                } finally {
                    psSelect.close();
                }
            }
            // One commit covers the renames of all tables; an exception before it skips the
            // commit.
            con.commit();
        } finally {
            if (isAutoCommit) {
                con.rollback();
                con.setAutoCommit(true);
            }
        }
        return "Schema-prefixes have been added successfully";
    }

}
