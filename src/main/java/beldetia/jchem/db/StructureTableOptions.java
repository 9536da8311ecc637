/*
 * A mutable set of table-creation settings whose defaults come from the field initializers. A
 * caller changes only what differs and reads the values back through the getters. mysqlTableType
 * has no setter and so stays 0. The three fingerprint values change only together, through
 * setFingerprint. The nested StructuralKeyConfig turns a list of SMARTS lines into the number of
 * int columns its keys need.
 */
package beldetia.jchem.db;

import beldetia.jchem.base.storage.cache.CacheUpdaterType;
import beldetia.sss.search.options.TautomerTransformationMode;

import java.util.Map;

/**
 * The settings a structure table is created with.
 */
public class StructureTableOptions {

    private String name;
    /**
     * Defaults to 2 with the no-argument constructor as well.
     */
    private int tableType = 2;
    private int structureColumnType;
    /**
     * The default fingerprint is 16 ints, that is 512 bits, with 2 bits per pattern and paths of
     * up to 5 edges.
     */
    private int fpNumberOfInts = 16;
    private int fpNumberOfOnes = 2;
    private int fpNumberOfEdges = 5;
    private StructuralKeyConfig structuralKeyConfig;
    private String extraColumnDefinitions;
    /**
     * No setter writes this field, so it keeps the int default of 0.
     */
    private int mysqlTableType;
    private String standardizerConfig;
    /**
     * Absolute stereo is on by default, while the two boolean duplicate flags below start false.
     */
    private boolean absoluteStereo = true;
    private boolean tautomerDuplicateChecking;
    private boolean duplicateFiltering;
    /**
     * Starts null, as do tautomerEqualityMode, chemTermColsConfig and structuralKeyConfig, until
     * their setters are called.
     */
    private CacheUpdaterType cacheUpdaterType;
    private TautomerTransformationMode tautomerEqualityMode;
    private Map<String, String> chemTermColsConfig;

    /**
     * Leaves name null and tableType at 2.
     */
    public StructureTableOptions() {
    }

    public StructureTableOptions(String name, int tableType) {
        this.name = name;
        this.tableType = tableType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** 1 reactions, 2 molecules (the default), 3 Markush libraries, 4 query structures. */
    public int getTableType() {
        return tableType;
    }

    public void setTableType(int tableType) {
        this.tableType = tableType;
    }

    /** The java.sql.Types code of cd_structure; 0 for the database's default binary type. */
    public int getStructureColumnType() {
        return structureColumnType;
    }

    public void setStructureColumnType(int structureColumnType) {
        this.structureColumnType = structureColumnType;
    }

    public int getFpNumberOfInts() {
        return fpNumberOfInts;
    }

    public int getFpNumberOfOnes() {
        return fpNumberOfOnes;
    }

    public int getFpNumberOfEdges() {
        return fpNumberOfEdges;
    }

    /** The fingerprint's length in 32-bit ints, the bits a pattern sets and the longest path. */
    public void setFingerprint(int numberOfInts, int numberOfOnes, int numberOfEdges) {
        // Values are stored as given, without any range check.
        this.fpNumberOfInts = numberOfInts;
        this.fpNumberOfOnes = numberOfOnes;
        this.fpNumberOfEdges = numberOfEdges;
    }

    public StructuralKeyConfig getStructuralKeyConfig() {
        return structuralKeyConfig;
    }

    public void setStructuralKeyConfig(StructuralKeyConfig structuralKeyConfig) {
        this.structuralKeyConfig = structuralKeyConfig;
    }

    public String getExtraColumnDefinitions() {
        return extraColumnDefinitions;
    }

    public void setExtraColumnDefinitions(String extraColumnDefinitions) {
        this.extraColumnDefinitions = extraColumnDefinitions;
    }

    public int getMysqlTableType() {
        return mysqlTableType;
    }

    public String getStandardizerConfig() {
        return standardizerConfig;
    }

    public void setStandardizerConfig(String standardizerConfig) {
        this.standardizerConfig = standardizerConfig;
    }

    public boolean isAbsoluteStereo() {
        return absoluteStereo;
    }

    public void setAbsoluteStereo(boolean absoluteStereo) {
        this.absoluteStereo = absoluteStereo;
    }

    public boolean isTautomerDuplicateChecking() {
        return tautomerDuplicateChecking;
    }

    public void setTautomerDuplicateChecking(boolean tautomerDuplicateChecking) {
        this.tautomerDuplicateChecking = tautomerDuplicateChecking;
    }

    public boolean isDuplicateFiltering() {
        return duplicateFiltering;
    }

    public void setDuplicateFiltering(boolean duplicateFiltering) {
        this.duplicateFiltering = duplicateFiltering;
    }

    public CacheUpdaterType getCacheUpdaterType() {
        return cacheUpdaterType;
    }

    public void setCacheUpdaterType(CacheUpdaterType cacheUpdaterType) {
        this.cacheUpdaterType = cacheUpdaterType;
    }

    public TautomerTransformationMode getTautomerEqualityMode() {
        return tautomerEqualityMode;
    }

    public void setTautomerEqualityMode(TautomerTransformationMode tautomerEqualityMode) {
        this.tautomerEqualityMode = tautomerEqualityMode;
    }

    /** Chemical terms columns: column name to expression. */
    public Map<String, String> getChemTermColsConfig() {
        // Returns the stored map itself, so any change the caller makes to it shows up here.
        return chemTermColsConfig;
    }

    public void setChemTermColsConfig(Map<String, String> chemTermColsConfig) {
        this.chemTermColsConfig = chemTermColsConfig;
    }

    /**
     * Structural keys: SMARTS patterns, one a line, each setting one bit of the structural key
     * columns that follow the fingerprint columns.
     */
    public static class StructuralKeyConfig {

        private final String config;

        public StructuralKeyConfig(String config) {
            this.config = config;
        }

        public int getNumberOfIntegersNeeded() {
            int keys = 0;
            // Splits on LF or CRLF and skips lines that are empty after trimming, so a trailing
            // newline or blank line adds no key.
            for (String line : config.split("\\r?\\n")) {
                if (!line.trim().isEmpty()) {
                    keys++;
                }
            }
            // Rounds up to whole 32-bit ints: 0 keys give 0, 1 to 32 keys give 1, and 33 keys give
            // 2.
            return (keys + 31) / 32;
        }

        public String getConfig() {
            return config;
        }
    }
}
