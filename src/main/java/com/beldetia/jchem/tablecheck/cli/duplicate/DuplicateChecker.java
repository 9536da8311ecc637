/*
 * Finds duplicate structures in a chemical structure table. It first groups rows on a hash column,
 * then confirms duplicates with structure searches inside each group. The constructor picks the
 * hash column, detects whether a cartridge index serves the table, and configures one shared
 * JChemSearch. checkTable walks every hash whose row count exceeds the threshold, loads that
 * hash's molecules and searches each one against the molecules already kept. Confirmed duplicates
 * go into duplicateMap, which getDuplicates and getDuplicatingCdIdLists read only after checkTable
 * has run.
 */
package com.beldetia.jchem.tablecheck.cli.duplicate;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.JChemSearch;
import beldetia.marvin.io.formats.cml.MrvExport;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DuplicateChecker {
    private static final Logger LOG = LoggerFactory.getLogger(DuplicateChecker.class);

    /**
     * The value under this property is a ", "-joined list of cd_ids; saveMolAsDuplicate writes it
     * and toCdIds splits it, so both must use the same separator.
     */
    private static final String DUPLICATES = "duplicates";
    private static final String CD_STRUCTURE = "cd_structure";
    private static final String CD_ID = "cd_id";

    private final ConnectionHandler connectionHandler;
    private final String tableName;
    private final int threshold;
    private final DatabaseProperties dbProps;
    private final JChemSearch searcher;

    /**
     * Keyed by hash value; each list holds only the kept molecules that gained at least one
     * duplicate in that hash group.
     */
    private final Map<Integer, List<Molecule>> duplicateMap;
    /**
     * Set once in the constructor and then concatenated into the SQL of collectHashes and
     * getCdIdsForHash.
     */
    private String hashColumnName;
    /**
     * The two cartridge fields below stay null unless cartridge mode is detected.
     */
    private final boolean isCartridgeMode;
    private final String cartridgeTable;
    private final String cartridgeColumn;

    public DuplicateChecker(ConnectionHandler connectionHandler, String tableName, int threshold, DatabaseProperties dbProps, String standardizerConfig) {
        this.connectionHandler = connectionHandler;
        this.tableName = tableName;
        this.threshold = threshold;
        this.dbProps = dbProps;
        this.duplicateMap = new HashMap<>();

        // With tautomer filtering on, grouping uses cd_taut_hash, so tautomers of one structure
        // land in the same hash group.
        try {
            hashColumnName = dbProps.isTautomerDuplicateFilteringEnabled(tableName) ? "cd_taut_hash" : "cd_hash";
        } catch (SQLException ex) {
            throw new IllegalArgumentException(ex);
        }

        // Must be assigned before the next two calls, which test this field; if it were still
        // false they would both return null even for a cartridge table.
        isCartridgeMode = isCartridgeMode();
        cartridgeTable = initCartridgeTable();
        cartridgeColumn = initCartridgeColumn();
        // In cartridge mode the searcher is bound to the index's own table and column instead of
        // the default structure source.
        searcher = isCartridgeMode ? new JChemSearch(cartridgeTable, cartridgeColumn) : new JChemSearch();

        initSearcher(connectionHandler, tableName, searcher);
        searcher.setStandardizerConfig(standardizerConfig);
    }

    private String initCartridgeColumn() {
        String cdCartColumn = null;

        if (isCartridgeMode) {
            try (PreparedStatement ps = connectionHandler.getConnection()
                    .prepareStatement("SELECT * FROM USER_IND_COLUMNS WHERE index_name = ?")) {

                // The index name comes from the table name (see getIdxNameFromTableName).
                ps.setString(1, getIdxNameFromTableName());
                ResultSet rs = ps.executeQuery();
                // Only the first matching row is used; no row at all is turned into the failure
                // below.
                if (rs.next()) {
                    cdCartColumn = rs.getString("column_name");
                } else {
                    throw new IllegalStateException("Cartridge column can not be determined");
                }

            } catch (Exception e) {
                // Every failure, including the missing-row IllegalStateException above, surfaces
                // as an IllegalArgumentException from the constructor.
                throw new IllegalArgumentException("Can not determine cartridge column", e);
            }
        }

        return cdCartColumn;
    }

    private String initCartridgeTable() {
        String cartridgeTable = null;

        if (isCartridgeMode) {
            try (PreparedStatement ps = connectionHandler.getConnection()
                    .prepareStatement("SELECT * FROM all_indexes WHERE index_name = ?");) {

                ps.setString(1, getIdxNameFromTableName());
                ResultSet rs = ps.executeQuery();

                if (rs.next()) {
                    cartridgeTable = rs.getString("table_name");
                } else {
                    throw new IllegalStateException("Cartridge table is not found");
                }

            } catch (Exception e) {
                throw new IllegalArgumentException("Cartridge table can not be determined", e);
            }
        }

        return cartridgeTable;
    }

    private void initSearcher(ConnectionHandler ch, String tableName, JChemSearch jchemSearcher) {
        jchemSearcher.setConnectionHandler(ch);
        jchemSearcher.setStructureTable(tableName);

        JChemSearchOptions options = new JChemSearchOptions(5);
        // Tautomer search is switched on for every duplicate search this searcher runs.
        options.setTautomerSearch(1);

        jchemSearcher.setSearchOptions(options);
    }

    public void checkTable() {
        try {
            // If collecting hashes fails, nothing is checked and the failure ends the check.
            collectHashes().forEach(checkHash());
        } catch (Exception e) {
            LOG.warn("error while collecting hashes from table: " + tableName, e);
            throw new IllegalStateException("Could not collect hashes from table: " + tableName, e);
        }

    }

    /**
     * Returns the internal map itself rather than a copy; it is empty until checkTable has run.
     */
    public Map<Integer, List<Molecule>> getDuplicates() {
        return duplicateMap;
    }

    /**
     * Produces one list per kept molecule across all hashes, with the kept cd_id first and its
     * duplicates after it.
     */
    public List<List<Integer>> getDuplicatingCdIdLists() {
        List<List<Integer>> result = new ArrayList<>();

        duplicateMap.entrySet().forEach(e -> {
            try {
                result.addAll(e.getValue().stream().map(this::toCdIds).collect(Collectors.toList()));
            } catch (Exception exc) {
                throw new IllegalStateException("could not process molecule", exc);
            }
        });
        return result;
    }

    private List<Integer> toCdIds(Molecule m) {
        List<Integer> result = new ArrayList<>();

        // Example: a kept molecule with cd_id 7 and DUPLICATES "12, 15" yields [7, 12, 15].
        result.add((Integer) m.getPropertyObject(CD_ID));
        String duplicates = (String) m.getPropertyObject(DUPLICATES);
        // Only molecules returned by compareMolecules reach here, so DUPLICATES is never null at
        // this point.
        Arrays.stream(duplicates.split(", "))
                .map(Integer::parseInt)
                .forEach(result::add);
        return result;
    }

    /**
     * Errors for one hash are logged and swallowed, so the remaining hashes are still checked and
     * the failed hash simply has no entry.
     */
    private Consumer<? super Integer> checkHash() {
        return hash -> {
            try {
                List<Molecule> mols = getMoleculesForHash(hash);

                List<Molecule> duplicates = compareMolecules(mols).stream()
                        .map(m -> {
                            // Tags each reported molecule with its source table.
                            m.setPropertyObject("table", tableName);
                            return m;
                        })
                        .collect(Collectors.toList());

                if (!duplicates.isEmpty()) {
                    // The MRV export is built only when warn logging is on, since exporting every
                    // duplicate set is costly.
                    if (LOG.isWarnEnabled()) {
                        LOG.warn("in table: {} with hash {} has duplicates: {} ", tableName, hash,
                                MolExporter.exportToObject(duplicates.toArray(new Molecule[]{}), "mrv",
                                        new MrvExport("UTF-8")));
                    }
                    // Only hashes with confirmed duplicates are stored; a hash listed twice would
                    // overwrite its earlier entry.
                    duplicateMap.put(hash, duplicates);
                } else {
                    LOG.debug("in table: {} with hash {} has no duplicates. ", tableName, hash);
                }
            } catch (Exception e) {
                LOG.warn("error while searching duplicates for hash " + hash + " in table: " + tableName, e);
            }
        };
    }

    /**
     * Kept molecules accumulate in input order, and each new candidate is searched only against
     * the molecules kept so far.
     */
    private List<Molecule> compareMolecules(List<Molecule> mols) {
        LOG.debug("comparing {} molecules that will result {} duplicate searches",
                mols.size(), mols.size() * mols.size() - 1);
        List<Molecule> checkedMols = new ArrayList<>();
        // Lets a search hit's cd_id be turned back into its molecule; Collectors.toMap throws
        // IllegalStateException if two molecules carry the same cd_id.
        Map<Integer, Molecule> cdId2MolMap = mols.stream().collect(Collectors.toMap(m -> (Integer) m.getPropertyObject(CD_ID), m -> m));

        mols.forEach(m -> {
            // The shared searcher keeps this query for the run inside
            // addToCheckedMolsIfNotDuplicate, so it must be set first.
            searcher.setQueryStructure(m);
            addToCheckedMolsIfNotDuplicate(checkedMols, m, cdId2MolMap);
        });

        // Kept molecules that matched nothing are dropped; only those with a DUPLICATES property
        // are returned.
        return checkedMols.stream()
                .filter(this::hasDuplicates)
                .collect(Collectors.toList());
    }

    private boolean hasDuplicates(Molecule m) {
        return null != m.getPropertyObject(DUPLICATES);
    }

    private void addToCheckedMolsIfNotDuplicate(List<Molecule> checkedMols, Molecule candidate, Map<Integer, Molecule> cdId2MolMap) {
        // Collects the cd_ids of the molecules kept so far, which restricts the search to those
        // rows.
        int[] cdIds = checkedMols.stream().mapToInt(m -> (Integer) m.getPropertyObject(CD_ID)).toArray();
        searcher.setFilterIDList(cdIds);

        try {
            searcher.run();

            int[] results = searcher.getResults();
            // Expects at most one kept molecule to match, because a candidate that matched is
            // recorded as a duplicate and never kept itself.
            assert results.length < 2;

            // A hit means the candidate duplicates that kept molecule; its cd_id is appended there
            // and the candidate itself is not kept.
            if (results.length == 1) {
                saveMolAsDuplicate(cdId2MolMap.get(results[0]), candidate);
            } else {
                checkedMols.add(candidate);
            }
        } catch (Exception e) {
            logSearchException(candidate, e);
            // Rethrowing abandons the whole hash group; checkHash catches it and logs it.
            throw new IllegalStateException("Could not duplicate search the molecules", e);
        }
    }

    private void logSearchException(Molecule query, Exception exception) {
        // The query is exported as MRV only when debug logging is enabled.
        if (LOG.isDebugEnabled()) {
            try {
                LOG.debug("search has failed, with query:\n{}", MolExporter.exportToFormat(query, "mrv"));
            } catch (Exception exc) {
                LOG.error("could not export molecule", exc);
            }
        }
        LOG.warn("search exception", exception);
    }

    /**
     * Appends to the existing list, e.g. an existing value "12" plus cd_id 15 becomes "12, 15".
     */
    private void saveMolAsDuplicate(Molecule savedMol, Molecule duplicateMol) {
        StringBuilder sb = new StringBuilder();
        String duplicateProp = (String) savedMol.getPropertyObject(DUPLICATES);

        if (duplicateProp != null) {
            sb.append(duplicateProp);
            sb.append(", ");
        }
        sb.append(duplicateMol.getPropertyObject(CD_ID));
        savedMol.setProperty(DUPLICATES, sb.toString());
    }

    /**
     * A failure on any single cd_id aborts loading for the whole hash group.
     */
    private List<Molecule> getMoleculesForHash(Integer hash) throws SQLException {
        return getCdIdsForHash(hash).stream()
                .map(id -> {
                    try {
                        return getMoleculeForCdId(id);
                    } catch (Exception e) {
                        LOG.warn("Exception during working with cd_id" + id + " in table: " + tableName, e);
                        throw new IllegalStateException("Colud not work with cd_id: " + id + " on table: " + tableName, e);
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * Outside cartridge mode the structure is read from the cd_structure column of the table
     * itself.
     */
    private Molecule getMoleculeForCdId(int id) throws SQLException, MolFormatException, IOException {
        if (isCartridgeMode) {
            return getCartridgeMolecule(id);
        }

        try (Statement st = connectionHandler.getConnection().createStatement();
                ResultSet rs = st.executeQuery("SELECT " + CD_STRUCTURE + " FROM " + tableName + " WHERE " + CD_ID + "=" + id)) {

            // The column type is read from the result metadata, so it is known before the row is
            // fetched.
            boolean binary = isBinary(rs, 1);

            rs.next();
            Molecule m = readDbMolecule(rs, binary);
            // The structure read from the database does not carry cd_id; compareMolecules and
            // toCdIds both depend on this property.
            m.setPropertyObject(CD_ID, id);
            return m;
        }
    }

    private Molecule getCartridgeMolecule(int cdId) throws SQLException, MolFormatException, IOException {
        // Joins the cartridge table to the structure table by matching the cartridge ROWID against
        // the table's RID column.
        try (PreparedStatement ps = connectionHandler.getConnection().prepareStatement(
                "SELECT " + cartridgeTable + "." + cartridgeColumn + " AS CD_STRUCTURE, " +
                        tableName + ".CD_ID AS CD_ID FROM " + cartridgeTable + ", " + tableName + " WHERE " +
                        cartridgeTable + ".ROWID = " + tableName + ".RID AND " +
                        tableName + ".CD_ID=?")) {

            ps.setInt(1, cdId);
            ResultSet rs = ps.executeQuery();
            boolean binary = isBinary(rs, 1);

            rs.next();
            Molecule m = readDbMolecule(rs, binary);
            m.setPropertyObject(CD_ID, cdId);

            return m;

        }
    }

    // Index name is the table name (without schema) minus its "_JCX" suffix
    private String getIdxNameFromTableName() {
        // Example: "SCHEMA.MOLS_JCX" gives "MOLS"; the last four characters are dropped without
        // checking that they are "_JCX".
        String table = null;

        if (tableName.contains(".")) {
            table = tableName.split("\\.")[1];
        } else {
            table = tableName;
        }

        return table.substring(0, table.length() - ("_JCX").length());
    }

    private Molecule readDbMolecule(ResultSet rs, boolean binary) throws IOException, MolFormatException, SQLException {
        // Binary columns are parsed from a stream; other types are read as text and imported.
        if (binary) {
            try (MolImporter mi = new MolImporter(rs.getBinaryStream(CD_STRUCTURE))) {
                return mi.read();
            }
        }
        return MolImporter.importMol(rs.getString(CD_STRUCTURE));
    }

    private boolean isBinary(ResultSet rs, int columnIndex) throws SQLException {
        ResultSetMetaData metaData = rs.getMetaData();

        int type = metaData.getColumnType(columnIndex);

        // These four JDBC types are treated as binary; every other type is read as a string.
        return type == Types.LONGVARBINARY || type == Types.BLOB ||
                type == Types.VARBINARY || type == Types.BINARY;
    }

    /**
     * Returns every cd_id that shares the given hash, in database order.
     */
    private List<Integer> getCdIdsForHash(int hash) throws SQLException {
        List<Integer> results = new ArrayList<>();
        try (Statement st = connectionHandler.getConnection().createStatement();
                ResultSet rs = st.executeQuery("SELECT " + CD_ID + " FROM " + tableName + " WHERE " + hashColumnName + "=" + hash)) {

            while (rs.next()) {
                results.add(rs.getInt(CD_ID));
            }
        }

        return results;
    }

    private List<Integer> collectHashes() throws SQLException {
        List<Integer> result = new ArrayList<>();
        // The derived table gets a random numeric suffix for its alias, which the outer WHERE
        // clause refers to.
        int randomInt = new Random(System.currentTimeMillis()).nextInt(1000000000);
        // Only groups with more rows than the threshold qualify, e.g. with threshold 1 a hash
        // shared by 2 rows is checked but a unique one is not.
        String query = "SELECT * FROM ( SELECT " + hashColumnName + ", COUNT(*) AS hash_count FROM " + tableName +
                " GROUP BY " + hashColumnName + ") intermediate_" + randomInt +
                " WHERE intermediate_" + randomInt + ".hash_count > " + threshold;
        LOG.debug("query: {}", query);

        long sum = 0;

        try (Statement st = connectionHandler.getConnection().createStatement();
                ResultSet rs = st.executeQuery(query)) {

            while (rs.next()) {
                LOG.debug(hashColumnName + ": {},\tcount: {}", rs.getInt(hashColumnName), rs.getInt("hash_count"));
                result.add(rs.getInt(hashColumnName));
                // The sum of group sizes is logged as the number of molecules that will be loaded.
                sum += rs.getInt("hash_count");
            }
        }

        LOG.info("{} has {} hashes to check which means {} molecules", tableName, result.size(), sum);
        return result;
    }

    private boolean isCartridgeMode() {
        try {
            // Cartridge mode is detected when the string form of all table properties contains
            // "idxtable".
            return dbProps.getAllProperties().toString().contains("idxtable");
        } catch (SQLException ex) {
            throw new IllegalArgumentException("Could not work with Properties Table", ex);
        }
    }

    /**
     * Builds a fresh checker, runs the full check and returns the cd_id lists.
     */
    public static List<List<Integer>> getDuplicateMatrix(ConnectionHandler connectionHandler, String tableName,
                                                         int threshold, DatabaseProperties dbProps, String standardizerConfig) {
        DuplicateChecker dc = new DuplicateChecker(connectionHandler, tableName, threshold, dbProps, standardizerConfig);
        dc.checkTable();
        return dc.getDuplicatingCdIdLists();
    }

    /**
     * Same as getDuplicateMatrix but returns the per-hash molecule map instead.
     */
    public static Map<Integer, List<Molecule>> getDuplicateMolecules(ConnectionHandler connectionHandler, String tableName,
                                                                     int threshold, DatabaseProperties dbProps, String standardizerConfig) {
        DuplicateChecker dc = new DuplicateChecker(connectionHandler, tableName, threshold, dbProps, standardizerConfig);
        dc.checkTable();
        return dc.getDuplicates();
    }
}
