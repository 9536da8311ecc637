/*
 * Runs a library workflow end to end against an in-memory Derby database: it creates the property
 * and structure tables, inserts three SMILES rows, recalculates the table, applies pending
 * updates, then searches with a query structure and checks the returned ids. One connection is
 * shared by every step.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import beldetia.formats.MolImporter;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.db.Updater;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.util.ConnectionHandler;

import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

/** The library example of the README, as it stands there. */
class LibraryExampleTest {

    @Test
    void runsAsWritten() throws Exception {
        ConnectionHandler ch = new ConnectionHandler();
        ch.setDriver("org.apache.derby.jdbc.EmbeddedDriver");
        // The memory URL with create=true makes a database that exists only inside this JVM.
        ch.setUrl("jdbc:derby:memory:example;create=true");
        ch.connectToDatabase();

        DatabaseProperties.createPropertyTable(ch);
        StructureTableOptions options = new StructureTableOptions("MOLS", 2);
        options.setFingerprint(4, 2, 5);
        TableInfo.createTable(ch, options, null);

        // Only cd_structure gets real data; the other columns get zeros, and the table is
        // recalculated once all rows are in.
        PreparedStatement insert = ch.getConnection().prepareStatement("INSERT INTO MOLS (cd_structure, cd_hash,"
                + " cd_timestamp, cd_taut_hash, cd_fp1, cd_fp2, cd_fp3, cd_fp4)"
                + " VALUES (?, 0, CURRENT_TIMESTAMP, 0, 0, 0, 0, 0)");
        for (String smiles : new String[] {"CCO", "c1ccccc1O", "OCC"}) {
            insert.setBytes(1, smiles.getBytes(StandardCharsets.UTF_8));
            insert.executeUpdate();
        }
        UpdateHandler.recalculateTable(ch, "MOLS", false, null, null, null, null);

        Updater updater = new Updater(ch);
        // Pending updates are applied one at a time until no update info remains.
        while (updater.getNextUpdateInfo() != null) {
            System.out.println(updater.performCurrentUpdate(null));
        }

        JChemSearch search = new JChemSearch();
        search.setConnectionHandler(ch);
        search.setStructureTable("MOLS");
        search.setSearchOptions(new JChemSearchOptions(2));
        search.setQueryStructure(MolImporter.importMol("CO"));
        search.run();
        // Results are read before the shared connection is closed.
        int[] hits = search.getResults();
        ch.close();

        assertArrayEquals(new int[] {1, 3}, hits);
    }
}
