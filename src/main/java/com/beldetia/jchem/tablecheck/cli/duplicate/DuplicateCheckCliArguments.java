/*
 * Parses the duplicate-check command line with Apache Commons CLI and supplies connection
 * settings, falling back to a properties file. The constructor parses the arguments against the
 * static option set and then loads the properties file named by -f, or a default ".jchem" file in
 * the dot directory. Each connection getter returns the command-line value when the option is
 * present, otherwise the matching connection.* property, and null when neither exists. Table
 * names, flags and the standardizer config are read only from the command line.
 */
package com.beldetia.jchem.tablecheck.cli.duplicate;

import beldetia.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class DuplicateCheckCliArguments {

	/**
	 * Long option names, which are also the keys passed to commandLine.hasOption and
	 * getOptionValue.
	 */
	private static final String STANDARDIZER_CONFIG = "standardizerConfig";
	private static final String JC_PROPS = "jcProps";
	private static final String JC_TABLE = "jcTable";
	private static final String DRIVER = "driver";
	private static final String PASSWORD = "password";
	private static final String USER = "user";
	private static final String HELP = "help";
	private static final String PROPS_FILE = "propsFile";
	private static final String URL = "url";
	private static final String BUG_ONLY = "bugOnly";
	private static final String CARTRIDGE_MODE = "cartridgeMode";

	/**
	 * Must be initialised before OPTIONS, because buildOptions puts this file's absolute path into
	 * the -f description; if the order were swapped, class initialisation would hit a null
	 * reference.
	 */
	private static final File JCHEM_PROPERTIES_FILE = buildDotFile();
	private static final Options OPTIONS = buildOptions();

	/**
	 * Property keys read from the loaded file when the matching option is absent.
	 */
	private static final String PROPERTY_TABLE = "connection.propertyTable";
	private static final String PASSWORD_PROPERTY = "connection.password";
	private static final String LOGIN_NAME_PROPERTY = "connection.login";
	private static final String DRIVER_PROPERTY = "connection.jdbcDriver";

	private static final String URL_PROPERTY = "connection.jdbcUrl";

	private final CommandLine commandLine;
	private final Properties loadedProperties;

	/**
	 * Unknown or malformed options throw ParseException here. The properties file is read even
	 * when only help is requested, so an existing but unreadable file fails before help is
	 * printed.
	 */
	public DuplicateCheckCliArguments(String[] arguments) throws ParseException, FileNotFoundException, IOException {
		commandLine = new DefaultParser().parse(OPTIONS, arguments);
		loadedProperties = loadProperties();
	}

	/**
	 * A missing file gives empty Properties rather than an error, so all settings may come from
	 * options alone.
	 */
	private Properties loadProperties() throws FileNotFoundException, IOException {
		File f = getPropertiesFile();
		if (f.exists()) {
			Properties p = new Properties();
			try (FileInputStream fis = new FileInputStream(f);) {
				p.load(fis);
			}
			return p;
		}
		return new Properties();
	}

	public String getProeprtiesTableName() {
		if (commandLine.hasOption(JC_PROPS)) {
			return commandLine.getOptionValue(JC_PROPS);
		}
		return loadedProperties.getProperty(PROPERTY_TABLE);
	}

	/**
	 * Builds a new mutable list on each call, empty when -t is absent. Because -t accepts several
	 * values, "-t table1 table2" yields two entries in the order given.
	 */
	public List<String> getTableNames() {
		List<String> result = new ArrayList<>();
		if (commandLine.hasOption(JC_TABLE)) {
			result.addAll(Arrays.asList(commandLine.getOptionValues(JC_TABLE)));
		}
		return result;
	}

	public String getDriver() {
		if (commandLine.hasOption(DRIVER)) {
			return commandLine.getOptionValue(DRIVER);
		}
		return loadedProperties.getProperty(DRIVER_PROPERTY);
	}

	public String getPassword() {
		if (commandLine.hasOption(PASSWORD)) {
			return commandLine.getOptionValue(PASSWORD);
		}
		return loadedProperties.getProperty(PASSWORD_PROPERTY);
	}

	public String getUser() {
		if (commandLine.hasOption(USER)) {
			return commandLine.getOptionValue(USER);
		}
		return loadedProperties.getProperty(LOGIN_NAME_PROPERTY);
	}

	public String getUrl() {
		if (commandLine.hasOption(URL)) {
			return commandLine.getOptionValue(URL);
		}
		return loadedProperties.getProperty(URL_PROPERTY);
	}

	private File getPropertiesFile() {
		if (commandLine.hasOption(PROPS_FILE)) {
			return new File(commandLine.getOptionValue(PROPS_FILE));
		}
		return JCHEM_PROPERTIES_FILE;
	}

	/**
	 * Reads the whole file named by -s and joins its lines with "\n", dropping the final line
	 * break; lines "a" and "b" give "a\nb". Without -s the result is an empty string. Any read
	 * failure becomes an IllegalArgumentException naming the path.
	 */
	public String getStandardizerConfig() {
		StringBuilder sb = new StringBuilder();
		if (commandLine.hasOption(STANDARDIZER_CONFIG)) {
			try (BufferedReader br = new BufferedReader(new FileReader(new File(commandLine.getOptionValue(STANDARDIZER_CONFIG))));){
				String line = null;
				while((line = br.readLine()) != null) {
					// The separator goes before every line except the first, so the result has no
					// leading or trailing newline.
					if (sb.length() > 0) {
						sb.append("\n");
					}
					sb.append(line);
				}
			} catch (Exception exception) {
				throw new IllegalArgumentException("The provided config file: "
						+ commandLine.getOptionValue(STANDARDIZER_CONFIG) + " can not be used.", exception);
			}
		}
		return sb.toString();
	}

	public boolean isHelpRequested() {
		return commandLine.hasOption(HELP);
	}

	public boolean isBugOnly() {
		return commandLine.hasOption(BUG_ONLY);
	}

	public boolean isCartridge() {
		return commandLine.hasOption(CARTRIDGE_MODE);
	}

	/**
	 * Long options are shown with "=" at a width of 120. The null comparator keeps the options in
	 * the order buildOptions adds them instead of sorting them.
	 */
	public void printHelp() {
		HelpFormatter hf = new HelpFormatter();
		hf.setLongOptSeparator("=");
		hf.setWidth(120);
		hf.setOptionComparator(null);
		hf.printHelp("duplicatecheck",
				"preforms a duplicate check on the tables"
				+ " to see if any molecule is inserted multiple times",
				OPTIONS, "the resulted id pairs are the same molecules\n" +
				"Examples:\n"
				+ "duplicatecheck -u jdbc:derby:./db/jcdb;create=true  -un user -pw secret -d org.apache.derby.jdbc.EmbeddedDriver -p JChemProperties -t table1 table2\n\n"
				+ "duplicatecheck --url=jdbc:derby:./db/jcdb;create=true  --user=user --password=secret --driver=org.apache.derby.jdbc.EmbeddedDriver --jcProps=JChemProperties --jcTable=table1 --jcTable=table2\n\n"
				+ "duplicatecheck --propsFile=./jchem_connection.properties -t myJchemTable --cartridgeMode --bugOnly\n\n",
				true);
	}

	/**
	 * Each option pairs a short name with a long name from the constants above. All are optional,
	 * so a missing value falls back to the properties file or to null.
	 */
	private static Options buildOptions() {
		Options opts = new Options();
		opts.addOption(Option.builder("u")
				.longOpt(URL)
				.argName("URL")
				.desc("jdbc connection url")
				.hasArg()
				.required(false)
				.build());
		opts.addOption(Option.builder("d")
				.longOpt(DRIVER)
				.desc("jdbc driver's fully quvalified name")
				.hasArg()
				.argName(DRIVER)
				.required(false)
				.build());
		opts.addOption(Option.builder("un")
				.longOpt(USER)
				.desc("User name to connect to database")
				.hasArg()
				.argName("username")
				.required(false)
				.build());
		opts.addOption(Option.builder("pw")
				.longOpt(PASSWORD)
				.desc("Password to connect to database")
				.hasArg()
				.argName("password")
				.required(false)
				.build());
		opts.addOption(Option.builder("p")
				.longOpt(JC_PROPS)
				.desc("name of the JChem Properties Table")
				.hasArg()
				.argName("tableName")
				.required(false)
				.build());
		// hasArgs lets -t take several values and be repeated, and getOptionValues returns them
		// all.
		opts.addOption(Option.builder("t")
				.longOpt(JC_TABLE)
				.desc("name of the JChem Tables")
				.hasArgs()
				.argName("tableName")
				.required(false)
				.build());
		opts.addOption(Option.builder("f")
				.longOpt(PROPS_FILE)
				.desc("properties file to load the settings from " +
						"by default it is " + JCHEM_PROPERTIES_FILE.getAbsolutePath())
				.hasArg().argName("filePath")
				.required(false)
				.build());
		opts.addOption(Option.builder("s")
				.longOpt(STANDARDIZER_CONFIG)
				.desc("path to standardizer config file if it is not set defaults are used.")
				.hasArg().argName("filePath")
				.required(false)
				.build());
		// The last three options take no argument; only their presence is checked.
		opts.addOption(Option.builder("c")
				.longOpt(CARTRIDGE_MODE)
				.desc("Execute check on cartridge index table")
				.build());
		opts.addOption(Option.builder("b")
				.longOpt(BUG_ONLY)
				.desc("Only checks for possible bug cases before 17.29.0")
				.build());
		opts.addOption(Option.builder("h")
				.longOpt(HELP)
				.desc("Prints this help")
				.build());
		return opts;
	}

	/**
	 * The default settings file is ".jchem" inside the directory returned by
	 * DotfileUtil.getDotDir.
	 */
	private static File buildDotFile() {
		return new File(DotfileUtil.getDotDir(), ".jchem");
	}
}
