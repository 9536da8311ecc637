/*
 * Tests the duplicate check command line tool against a Derby database that is built once in a
 * temporary folder. The database holds five tables with chosen duplicates. The run helper calls
 * TableDuplicateCheck.main with connection arguments plus extra options and reads the
 * duplicates.mrv file it writes in the working directory. It returns null when no file was
 * written. Tests cover help output, all-table and single-table runs, settings from a properties
 * file, the -b option for flagged large tables, a command-line standardizer config, several
 * failure cases, and whether statements opened during a check get closed.
 */
package com.beldetia.jchem.tablecheck.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;

import com.beldetia.jchem.tablecheck.cli.duplicate.DuplicateChecker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TableDuplicateCheckTest {

    /**
     * A relative path in the working directory; it is deleted after each test so exists() only
     * reflects the current run.
     */
    private static final File OUTPUT = new File("duplicates.mrv");

    @TempDir
    static Path folder;

    private static String url;

    @BeforeAll
    static void makeDatabase() throws Exception {
        // The database is created once for all tests, and the tests only read it.
        url = "jdbc:derby:" + folder.resolve("jcdb");
        ConnectionHandler ch = new ConnectionHandler();
        ch.setDriver("org.apache.derby.jdbc.EmbeddedDriver");
        ch.setUrl(url + ";create=true");
        ch.setLoginName("user");
        ch.setPassword("secret");
        ch.connectToDatabase();
        DatabaseProperties.createPropertyTable(ch);
        // MOLS strips salts and aromatizes without tautomer checking, so CCO, OCC and CCO.Cl form
        // one group and the two tautomers do not.
        table(ch, "MOLS", "stripsalts\naromatize", false, "CCO", "OCC", "CCO.Cl", "O=C1C=CC=CN1", "OC1=NC=CC=C1",
                "CCN");
        // TAUT enables tautomer checking, so its two ring forms count as duplicates and CCC stays
        // alone.
        table(ch, "TAUT", null, true, "O=C1C=CC=CN1", "OC1=NC=CC=C1", "CCC");
        table(ch, "PLAIN", null, false, "CCO", "CCN");
        // BIG holds 130 copies of one structure and is flagged for duplicate filtering; UNFLAGGED
        // has the same size but no flag, which the -b test depends on.
        String[] copies = new String[130];
        java.util.Arrays.fill(copies, "CCO");
        table(ch, "BIG", null, false, copies);
        new DatabaseProperties(ch, false).setDuplicateFilteringOption("BIG", true);
        java.util.Arrays.fill(copies, "CCN");
        table(ch, "UNFLAGGED", null, false, copies);
        ch.close();
    }

    private static void table(ConnectionHandler ch, String name, String config, boolean tautomerFiltering,
            String... structures) throws Exception {
        StructureTableOptions options = new StructureTableOptions(name, 2);
        options.setStandardizerConfig(config);
        options.setTautomerDuplicateChecking(tautomerFiltering);
        TableInfo.createTable(ch, options, null);
        StringBuilder fp = new StringBuilder();
        StringBuilder zeros = new StringBuilder();
        // cd_fp1 to cd_fp16 are listed so every fingerprint column receives a value on insert.
        for (int i = 1; i <= 16; i++) {
            fp.append(", cd_fp").append(i);
            zeros.append(", 0");
        }
        // Only cd_structure carries data; the other columns get zeros and the current time, and
        // the recalculation below derives them from the structure.
        PreparedStatement ps = ch.getConnection().prepareStatement("INSERT INTO " + name
                + " (cd_structure, cd_hash, cd_timestamp, cd_taut_hash" + fp + ") VALUES (?, 0, CURRENT_TIMESTAMP, 0"
                + zeros + ")");
        for (String structure : structures) {
            ps.setBytes(1, structure.getBytes(StandardCharsets.UTF_8));
            ps.executeUpdate();
        }
        ps.close();
        UpdateHandler.recalculateTable(ch, name, false, null, null, null, null);
    }

    @AfterEach
    void removeOutput() {
        OUTPUT.delete();
    }

    private static String run(String... extra) throws Exception {
        // The -p option names the property table; every run that uses this helper gets the same
        // connection settings.
        String[] base = {"-u", url, "-d", "org.apache.derby.jdbc.EmbeddedDriver", "-un", "user", "-pw", "secret",
            "-p", "JChemProperties"};
        String[] args = new String[base.length + extra.length];
        System.arraycopy(base, 0, args, 0, base.length);
        System.arraycopy(extra, 0, args, base.length, extra.length);
        TableDuplicateCheck.main(args);
        // Null means the run wrote no file, for example when no duplicates were found.
        return OUTPUT.exists() ? Files.readString(OUTPUT.toPath()) : null;
    }

    private static int count(String text, String part) {
        // A limit of -1 keeps trailing empty parts: "AxBx" split on "x" gives three parts, so the
        // count is 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void printsTheHelp() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Standard output is swapped so the help text can be captured, and restored in finally
        // even if main throws.
        System.setOut(new PrintStream(captured, true));
        try {
            TableDuplicateCheck.main(new String[] {"-h"});
        } finally {
            System.setOut(out);
        }
        assertTrue(captured.toString().contains("usage: duplicatecheck"));
        assertFalse(OUTPUT.exists());
    }

    @Test
    void writesTheKeptMoleculesWithTheirDuplicates() throws Exception {
        // For MOLS one kept molecule, cd_id 1, is written with duplicates 2 and 3, which are OCC
        // and the salt form.
        String mrv = run("-t", "MOLS");
        assertEquals(1, count(mrv, "<molecule "));
        assertTrue(mrv.contains("title=\"cd_id\"><scalar>1</scalar>"));
        assertTrue(mrv.contains("title=\"duplicates\"><scalar>2, 3</scalar>"));
        assertTrue(mrv.contains("title=\"table\"><scalar>MOLS</scalar>"));

        // Without -t all tables are checked; MOLS, TAUT, BIG and UNFLAGGED each give one kept
        // molecule, and PLAIN has none.
        String all = run();
        assertEquals(4, count(all, "<molecule "));
        assertTrue(all.contains("title=\"table\"><scalar>TAUT</scalar>"));
        assertTrue(all.contains("title=\"duplicates\"><scalar>2</scalar>"));
        assertFalse(all.contains("PLAIN"));
    }

    @Test
    void settingsComeFromAPropertiesFileAndTheCommandLineWins() throws Exception {
        Path props = folder.resolve("connection.properties");
        // The file sets the property table to NONE; -p on the command line overrides it, and a run
        // without -p fails with an SQLException.
        Files.writeString(props, "connection.jdbcUrl=" + url + "\nconnection.jdbcDriver=org.apache.derby.jdbc."
                + "EmbeddedDriver\nconnection.login=user\nconnection.password=secret\nconnection.propertyTable=NONE\n");
        TableDuplicateCheck.main(new String[] {"-f", props.toString(), "-p", "JChemProperties", "-t", "TAUT"});
        assertTrue(Files.readString(OUTPUT.toPath()).contains("<scalar>TAUT</scalar>"));
        OUTPUT.delete();
        assertThrows(SQLException.class, () -> TableDuplicateCheck.main(new String[] {"-f", props.toString()}));
    }

    @Test
    void bugOnlyChecksFlaggedTablesAboveTheThreshold() throws Exception {
        // The -b option reports only BIG, whose kept molecule lists duplicates 2 through 130.
        String mrv = run("-b");
        assertEquals(1, count(mrv, "<molecule "));
        assertTrue(mrv.contains("<scalar>BIG</scalar>"));
        assertTrue(mrv.contains("<scalar>2, 3, 4, "));
        assertTrue(mrv.contains(", 130</scalar>"));
        OUTPUT.delete();
        // PLAIN has no duplicates, so no file is written.
        assertEquals(null, run("-t", "PLAIN"));
    }

    @Test
    void theStandardizerConfigOfTheCommandLineIsUsedForTheCheck() throws Exception {
        Path config = folder.resolve("std.txt");
        Files.writeString(config, "aromatize\n");
        // The file config only aromatizes and does not strip salts, so only row 2 (OCC) remains a
        // duplicate of row 1.
        String mrv = run("-t", "MOLS", "-s", config.toString());
        assertTrue(mrv.contains("title=\"duplicates\"><scalar>2</scalar>"));
        // A config path that does not exist gives an IllegalArgumentException whose message names
        // the file.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> run("-t", "MOLS", "-s", folder.resolve("missing.txt").toString()));
        assertTrue(e.getMessage().contains("missing.txt"));
    }

    @Test
    void aTableThatCannotBeReadEndsTheRunWithItsError() {
        // A table that cannot be read ends the run with an IllegalStateException before any output
        // is written.
        assertThrows(IllegalStateException.class, () -> run("-t", "NOSUCH"));
        assertFalse(OUTPUT.exists());
    }

    @Test
    void theCheckClosesEveryStatementItOpens() throws Exception {
        Connection real = DriverManager.getConnection(url, "user", "secret");
        List<Statement> opened = new ArrayList<>();
        // The proxy records every Statement returned by any Connection method, so statements from
        // both createStatement and prepareStatement are checked.
        Connection spy = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Connection.class}, (proxy, method, args) -> {
                    Object result = method.invoke(real, args);
                    if (result instanceof Statement) {
                        opened.add((Statement) result);
                    }
                    return result;
                });
        ConnectionHandler ch = new ConnectionHandler(spy, "JChemProperties");
        // One entry is expected for MOLS; after the call, every recorded statement must be closed.
        assertEquals(1, DuplicateChecker.getDuplicateMatrix(ch, "MOLS", 1, new DatabaseProperties(ch, false), null)
                .size());
        for (Statement statement : opened) {
            assertTrue(statement.isClosed());
        }
        real.close();
    }

    @Test
    void aFailingConnectionEndsWithItsError() {
        // The URL has no create=true and points to a database that does not exist, so connecting
        // fails with an SQLException and no file is written.
        assertThrows(SQLException.class, () -> TableDuplicateCheck.main(new String[] {"-u",
            "jdbc:derby:" + folder.resolve("nothing"), "-d", "org.apache.derby.jdbc.EmbeddedDriver", "-t", "MOLS"}));
        assertFalse(OUTPUT.exists());
    }
}
