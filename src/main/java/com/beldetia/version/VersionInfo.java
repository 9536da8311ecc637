package com.beldetia.version;

/**
 * The version of this library, and the version of the structure tables it creates.
 */
public class VersionInfo {

    private static final String VERSION = "1.0.0";

    /**
     * Tables computed by this version carry this number; a table with a lower one must be
     * regenerated.
     */
    private static final int TABLE_VERSION = 111;

    public static String getVersion() {
        return VERSION;
    }

    public static int getJChemTableVersion() {
        return TABLE_VERSION;
    }
}
