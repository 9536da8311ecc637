/*
 * Tests DatabaseProperties, the store of global and per-table settings in a Derby property table
 * created fresh in setUp. Global keys go through getProperty and setProperty. Table keys go
 * through setTableProperty and the typed getters built on it, such as table type, duplicate
 * filtering, tautomer mode and cache updater type. The property table comes with a cache
 * registration table and a stored identifier, and DatabaseOptions are read back from the same
 * store.
 */
package beldetia.jchem.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.base.storage.cache.CacheUpdaterType;
import beldetia.jchem.db.sql.TableUtil;
import beldetia.sss.search.options.TautomerTransformationMode;
import beldetia.util.ConnectionHandler;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DatabasePropertiesTest {

    private ConnectionHandler ch;
    private DatabaseProperties props;

    @BeforeEach
    void setUp() throws Exception {
        ch = Derby.connect();
        // A fresh Derby connection has no property table until createPropertyTable runs.
        assertFalse(DatabaseProperties.propertyTableExists(ch));
        DatabaseProperties.createPropertyTable(ch);
        props = new DatabaseProperties(ch, false);
    }

    @AfterEach
    void tearDown() throws Exception {
        ch.close();
        ch.close();
    }

    @Test
    void createsTheTableWithItsRegistrationTableAndIdentifier() throws Exception {
        assertTrue(DatabaseProperties.propertyTableExists(ch));
        assertEquals("JChemProperties_CR", props.getCacheRegistrationTableName());
        assertEquals("JChemProperties_CR", DatabaseProperties.getCacheRegistrationTableName(ch));
        assertTrue(TableUtil.isTableExists(ch.getConnection(), "JChemProperties_CR"));
        assertTrue(TableUtil.isTableExists(ch.getConnection(), "jchemproperties"));
        // Creation stores a non-empty identifier, and the read-only flag follows the
        // PROP_READONLY_DATABASE_NAME property.
        assertTrue(props.getProperty("propertytable.identifier").length() > 0);
        assertFalse(props.isDatabaseReadonly());
        props.setProperty(DatabaseProperties.PROP_READONLY_DATABASE_NAME, "true");
        assertTrue(props.isDatabaseReadonly());
    }

    @Test
    void globalPropertiesAreSetReadUpdatedIncrementedAndDeleted() throws Exception {
        assertNull(props.getProperty("a"));
        props.setProperty("a", "1");
        assertEquals("1", props.getProperty("a"));
        props.setProperty("a", "2");
        // getIntProperty parses the stored text. incrementProperty returns the new value, 3 from
        // 2, and starts a missing key at 1.
        assertEquals(2, props.getIntProperty("a"));
        assertEquals(3, props.incrementProperty("a"));
        assertEquals(1, props.incrementProperty("counter"));
        // Setting null removes the key, after which getIntProperty returns Integer.MIN_VALUE
        // instead of throwing; only a non-numeric value throws.
        props.setProperty("a", null);
        assertNull(props.getProperty("a"));
        assertEquals(Integer.MIN_VALUE, props.getIntProperty("a"));
        props.setProperty("bad", "x");
        assertThrows(NumberFormatException.class, () -> props.getIntProperty("bad"));
    }

    @Test
    void aCachedReaderFollowsANewConnectionHandler() throws Exception {
        // With prepared statements on, reads are tied to a handler. After setConnectionHandler,
        // they go to the other database and return there instead of here.
        props.setUsePreparedStatement(true);
        props.setProperty("a", "here");
        assertEquals("here", props.getProperty("a"));
        ConnectionHandler other = Derby.withPropertyTable();
        new DatabaseProperties(other, false).setProperty("a", "there");
        props.setConnectionHandler(other);
        assertEquals("there", props.getProperty("a"));
        other.close();
    }

    @Test
    void longValuesGoToTheExtendedColumnAndReadBackIntact() throws Exception {
        // The value is 5,008 characters, mostly a non-ASCII letter. The checks show that it and
        // its first and last characters survive a write, a longer overwrite and a table property.
        char[] chars = new char[5000];
        Arrays.fill(chars, 'é');
        String longValue = "start" + new String(chars) + "end";
        props.setProperty("long", longValue);
        assertEquals(longValue, props.getProperty("long"));
        props.setProperty("long", longValue + "!");
        assertEquals(longValue + "!", props.getProperty("long"));
        props.setTableProperty("T", "standardizerConfig", longValue);
        assertEquals(longValue, props.getTableProperties("T").get("standardizerConfig"));
        // Shrinking the value back reads back short, and getAllProperties prints each key with its
        // value on the next line after a tab.
        props.setProperty("long", "short");
        assertEquals("short", props.getProperty("long"));
        assertTrue(props.getAllProperties().toString().contains("long\n\tshort"));
    }

    @Test
    void tablePropertiesAndFlags() throws Exception {
        // Setting one table property is enough for a table to be listed by getStructureTableNames,
        // and the sort makes the check independent of order.
        props.setTableProperty("MOLS", "fingerprint.numberOfBits", "512");
        props.setTableProperty("OTHER", "fingerprint.numberOfBits", "512");
        assertEquals(Arrays.asList("MOLS", "OTHER"), props.getStructureTableNames().stream().sorted().toList());
        // getTableType reports 2 with no tableType stored, and again after it is deleted below. A
        // missing table int property throws IllegalArgumentException, unlike the global
        // getIntProperty.
        assertEquals(2, props.getTableType("MOLS"));
        assertEquals(512, props.getTableIntProperty("MOLS", "fingerprint.numberOfBits"));
        assertThrows(IllegalArgumentException.class, () -> props.getTableIntProperty("MOLS", "missing"));

        assertFalse(props.isDuplicateFilteringOption("MOLS"));
        props.setDuplicateFilteringOption("MOLS", true);
        assertTrue(props.isDuplicateFilteringOption("MOLS"));
        props.setTautomerDuplicateFilteringOption("MOLS", true);
        assertTrue(props.isTautomerDuplicateFilteringEnabled("MOLS"));
        // With tableType set to 4, tautomer duplicate filtering reports false even though it was
        // switched on.
        props.setTableProperty("MOLS", "tableType", "4");
        assertFalse(props.isTautomerDuplicateFilteringEnabled("MOLS"));

        Map<String, String> tableProps = props.getTableProperties("MOLS");
        assertEquals("512", tableProps.get("fingerprint.numberOfBits"));
        assertEquals("true", tableProps.get("duplicateFiltering"));

        props.deleteTableProperty("MOLS", "tableType");
        assertEquals(2, props.getTableType("MOLS"));
        // Deleting one table's properties leaves the other table's single property in place.
        props.deleteTableProperties("MOLS");
        assertTrue(props.getTableProperties("MOLS").isEmpty());
        assertEquals(1, props.getTableProperties("OTHER").size());
    }

    @Test
    void tautomerModeAndCacheUpdaterType() throws Exception {
        // An unset mode falls back to the default and a stored option string is parsed back, while
        // an unknown string throws IllegalArgumentException.
        assertEquals(TautomerTransformationMode.getDefault(), props.getTautomerEqualityMode("MOLS"));
        props.setTableProperty("MOLS", "tautomerEqualityMode", TautomerTransformationMode.GENERIC.getOptionString());
        assertEquals(TautomerTransformationMode.GENERIC, props.getTautomerEqualityMode("MOLS"));
        props.setTableProperty("MOLS", "tautomerEqualityMode", "nonsense");
        assertThrows(IllegalArgumentException.class, () -> props.getTautomerEqualityMode("MOLS"));

        assertEquals(CacheUpdaterType.getDefaultType(), props.getCacheUpdaterType("MOLS"));
        props.setCacheUpdaterType("MOLS", CacheUpdaterType.LOG_TABLE);
        // The updater type is stored under cacheUpdaterType as its enum name.
        assertEquals("LOG_TABLE", props.getTableProperty("MOLS", "cacheUpdaterType"));
        assertEquals(CacheUpdaterType.LOG_TABLE, props.getCacheUpdaterType("MOLS"));
    }

    @Test
    void savedDatabaseOptionsAreReadBack() throws Exception {
        DatabaseOptions saved = DatabaseOptions.getFromDatabase(ch);
        assertEquals(9, DatabaseOptions.getDBMSType(ch));
        assertTrue(saved.isAutoIncrementProperty);
        assertFalse(saved.isAutoIncrementByTrigger);
        assertEquals("GENERATED BY DEFAULT AS IDENTITY", saved.autoIncrementPropertyName);
        // The auto-increment name is read from dboptions.autoIncrementPropertyName, so
        // getFromDatabase reflects a change written there.
        props.setProperty("dboptions.autoIncrementPropertyName", "OTHER");
        assertEquals("OTHER", DatabaseOptions.getFromDatabase(ch).autoIncrementPropertyName);
    }
}
