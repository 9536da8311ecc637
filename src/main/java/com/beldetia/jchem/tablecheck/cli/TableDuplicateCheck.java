/*
 * Command-line entry point that connects to a database, runs a DuplicateChecker on each chosen
 * structure table and writes all duplicate molecules it finds into one MRV file in the working
 * directory. main stores the parsed arguments in cliArgs and then builds dbProps from the open
 * connection, and the static helpers read both fields, so they must be set before the table list
 * is built or any table is checked. Table names come from the -t option; when none are given, they
 * come from the database properties, narrowed to duplicate-filtering tables in bugOnly mode.
 */
package com.beldetia.jchem.tablecheck.cli;

import beldetia.formats.MolExporter;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.marvin.io.formats.cml.MrvExport;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import com.beldetia.jchem.tablecheck.cli.duplicate.DuplicateCheckCliArguments;
import com.beldetia.jchem.tablecheck.cli.duplicate.DuplicateChecker;

import java.io.File;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableDuplicateCheck {

	private static final Logger LOG = LoggerFactory.getLogger(TableDuplicateCheck.class);

	/**
	 * Static state written once by main and read by every helper, so the helpers work only after
	 * main has set both fields.
	 */
	private static DuplicateCheckCliArguments cliArgs;
	private static DatabaseProperties dbProps;

	public static void main(String[] args) throws Exception  {
		cliArgs = new DuplicateCheckCliArguments(args);
		cliArgs.getTableNames();
		// Help is handled before any connection is made, so --help needs no database settings.
		if (cliArgs.isHelpRequested()) {
			cliArgs.printHelp();
			return;
		}
        ConnectionHandler ch = null;
		try {
		    ch = getConnectedConnectionHandler();
	        // Built after the connection opens because it reads table properties through ch;
	        // getTableNames and checkTable depend on it.
	        dbProps = new DatabaseProperties(ch, cliArgs.isCartridge());
	        LOG.info("connection: {}", ch);
	        List<String> tables = getTableNames();
	        List<Molecule> duplicateMols = getDuplicatesOfTables(ch, tables);
	        // When nothing is found, no file is written, so an existing duplicates.mrv is left
	        // unchanged.
	        if (!duplicateMols.isEmpty()) {
	            try (PrintWriter pw = new PrintWriter(new File("duplicates.mrv"));) {
	                // Duplicates from all tables are exported together as one MRV document and
	                // printed in a single call.
	                pw.println((String) MolExporter.exportToObject(duplicateMols.toArray(new Molecule[0]), "mrv", new MrvExport("UTF-8")));
	                pw.flush();
	            }
	        }
        } finally {
            // Closing in finally releases the connection even when a table check or the export
            // throws.
            if (ch != null) {
                ch.close();
            }
        }
	}

	/**
	 * Tables are checked one after another in list order, and their duplicate lists are
	 * concatenated; an exception from any table ends the whole run.
	 */
	private static List<Molecule> getDuplicatesOfTables(ConnectionHandler ch, List<String> tables) {
		return tables
				.stream()
				.map(checkTable(ch))
				.flatMap(List::stream)
				.collect(Collectors.toList());
	}

	/**
	 * Returns a function that captures the shared connection, and each call builds a new
	 * DuplicateChecker for one table. Only the values of the duplicates map are kept, flattened
	 * into one list; the keys are dropped.
	 */
	private static Function<String, List<Molecule>> checkTable(ConnectionHandler ch){
		return table -> {
			LOG.info("working on: {}", table);
			// The second argument is 128 when bugOnly is set and 1 otherwise.
			DuplicateChecker dc = new DuplicateChecker(ch, table,
					cliArgs.isBugOnly() ? 128 : 1,
					dbProps, cliArgs.getStandardizerConfig());
			dc.checkTable();
			return dc.getDuplicates()
					.entrySet()
					.stream()
					.map(Map.Entry::getValue)
					.flatMap(Collection::stream)
					.collect(Collectors.toList());
		};
	}

	private static List<String> getTableNames() throws SQLException {
		List<String> result = cliArgs.getTableNames();
		// Explicit -t names take priority, and the database is consulted only when the list is
		// empty. getTableNames returns a new list each time, so adding to it here is fine.
		if (result.isEmpty()) {
			result.addAll(getTablesFromDatabaseProperties());
		}
		return result;
	}

	private static List<String> getTablesFromDatabaseProperties() throws SQLException {
	    if (cliArgs.isBugOnly()) {
	        return collectDuplicateFilteringTables();
	    }
		return new ArrayList<>(dbProps.getStructureTableNames());
	}

    private static List<String> collectDuplicateFilteringTables() throws SQLException {
        return dbProps
        .getStructureTableNames()
        .stream()
        .filter(TableDuplicateCheck::isDuplicateFilteringTable)
        .collect(Collectors.toList());
    }

    /**
     * SQLException is rethrown unchecked because a stream filter cannot throw checked exceptions.
     * It aborts building the table list.
     */
    private static boolean isDuplicateFilteringTable(String name) {
        try {
            return dbProps.isDuplicateFilteringOption(name) || dbProps.isTautomerDuplicateFilteringEnabled(name);
        } catch (SQLException exception) {
            LOG.warn("could not read properties for table: " + name, exception);
            throw new IllegalStateException("Could not retrieve table peoperties for table: " + name, exception);
        }
    }

	/**
	 * connectToDatabase runs last so that every setting is in place first. Any setting may be null
	 * when neither an option nor the properties file supplies it.
	 */
	private static ConnectionHandler getConnectedConnectionHandler() throws SQLException, ClassNotFoundException {
	    ConnectionHandler ch = new ConnectionHandler();
        ch.setDriver(cliArgs.getDriver());
        ch.setLoginName(cliArgs.getUser());
        ch.setPassword(cliArgs.getPassword());
        ch.setPropertyTable(cliArgs.getProeprtiesTableName());
        ch.setUrl(cliArgs.getUrl());
        ch.connectToDatabase();
        return ch;
	}
}
