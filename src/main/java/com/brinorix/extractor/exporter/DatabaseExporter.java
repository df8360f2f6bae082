package com.brinorix.extractor.exporter;

import com.brinorix.extractor.configuration.Platform;
import com.brinorix.extractor.configuration.TypeGroup;
import com.brinorix.extractor.configuration.Vendor;
import com.brinorix.util.Logger;
import com.brinorix.util.StringHelper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Stack;

/**
 * Generic database exporter.
 * <p>
 * This object is able to do direct exports of a database server to a given row writer.
 */
public class DatabaseExporter extends Exporter {

	// Information on a unique database connection.
	private String dbUrl;
	/**
	 * Only "user" and "password" are put here; these properties are used for every connection
	 * created later.
	 */
	private Properties dbInfo;
	
	// Connection or not?
	private boolean connected;
	
	// Already created, reusable, database connections.
	private Stack<Connection> freeDbConnections;
	
    /************************ PUBLIC METHODS *********************/
	
	/**
	 * Base constructor.
	 * <p>
	 * The vendor/platform information are set when connecting.
	 * @param out the object used to write messages
	 */
	public DatabaseExporter(Logger out) {
		super(out);
		dbUrl = null;
		dbInfo = new Properties();
		connected = false;
		// Released connections are pushed here and popped again in LIFO order.
		freeDbConnections = new Stack<Connection>();
	}
	
	/**
	 * Connect to a database.
	 * <p>
	 * The platform detection is made here, which may alter the exporter's platform.
	 * @param vendorName vendor name as specified in the configuration (or null for a guess)
	 * @param platformName platform name as specified in the configuration
	 * @param jdbcDriverClassName potential JDBC driver class name (useful to the ones out of the configuration file)
	 * @param jdbcUrl URL of the database to export
	 * @param login database user(if needed)
	 * @param password password of the above user(if needed)
	 * @return whether the connection is successful (and a platform could be found)
	 */
	public final boolean connect(String vendorName, String platformName, String jdbcDriverClassName, String jdbcUrl, String login, String password) {
		
		// Perform the connection to the database, using the JDBC driver detected above.
		dbUrl = jdbcUrl;
		// Null or empty credentials are left out of the properties rather than sent as empty
		// strings.
		if ((login != null) && !"".equals(login)) {
			dbInfo.put("user", login);
		}
		if ((password != null) && !"".equals(password)) {
			dbInfo.put("password", password);
		}
		Vendor vendor = getConfiguration().getVendor(vendorName);
		String vendorDriverClassName = null;
		if (vendor != null) {
			vendorDriverClassName = vendor.getDriverClassName();
		}
		Platform forcedPlatform = getConfiguration().getPlatform(platformName);
		String platformDriverClassName = null;
		if (forcedPlatform != null) {
			platformDriverClassName = forcedPlatform.getDriverClassName();
		}
		if (StringHelper.isNull(jdbcDriverClassName)) {
			// Driver class precedence: the explicit argument, then the forced platform's driver,
			// then the vendor's.
			jdbcDriverClassName = StringHelper.isNull(platformDriverClassName) ? vendorDriverClassName : platformDriverClassName;
		}
		// A mismatch is only logged; the connection is still attempted with the chosen driver.
		if ((vendorDriverClassName != null) && !vendorDriverClassName.equals(jdbcDriverClassName)) {
			getOut().print("DB_EXPORTER_JDBC_VENDOR_INCONSISTENCY_ERROR", "VENDOR", vendorName);
		}
		if ((platformDriverClassName != null) && !platformDriverClassName.equals(jdbcDriverClassName)) {
			getOut().print("DB_EXPORTER_JDBC_PLATFORM_INCONSISTENCY_ERROR", "PLATFORM", platformName);
		}
		try {
			// Loading the class lets the JDBC driver register itself with DriverManager before
			// getConnection is used. Without a driver name, DriverManager looks for a driver of
			// the URL among those it finds on the class path.
			if (jdbcDriverClassName != null) {
				Class.forName(jdbcDriverClassName);
			}
		}
		catch (final ClassNotFoundException e) {
			getOut().print("DB_EXPORTER_JDBC_CONNECT_ERROR", "URL", jdbcUrl, "USER", login, "SYSLOG", e.getMessage());
			return false;
		}
		// This connection serves platform detection and is returned to the pool at the end, not
		// closed.
		Connection connection = getConnection();
		if (connection == null) {
			return false;
		}
		getOut().print("DB_EXPORTER_JDBC_CONNECTED", "URL", jdbcUrl, "USER", login);
		Platform platform = null;

		// Detect the platform from the vendor, if possible.
		if ((vendor != null) && (vendor.getPlatformName(2) == null)) {
			platform = getConfiguration().getPlatform(vendor.getPlatformName(1));
		}
		if ((vendor != null) && (platform == null)) {
			// The platform field index is zero-based while JDBC columns start at 1. For example,
			// index 0 reads column 1.
			int id = vendor.getPlatformFieldIndex() + 1;
			Statement statement = null;
			try {
				statement = connection.createStatement();
				for (String sqlQuery : vendor.getSqlIdentificationQueries()) {
					ResultSet resultSet = null;
					try {
						resultSet = statement.executeQuery(sqlQuery);
						if (resultSet.next()) {
							// The column value is mapped to a platform name through the vendor. A
							// value that maps to no platform leaves platform null, and the next
							// query is tried.
							int platformId = resultSet.getInt(id);
							platform = getConfiguration().getPlatform(vendor.getPlatformName(platformId));
						}
					}
					catch (SQLException e) {
						// A failing query is logged and the next identification query is tried.
						getOut().print("SQL_ERROR", "SYSLOG", e.getMessage());
					}
					finally {
						try {
							if (resultSet != null) {
								resultSet.close();
							}
						}
						catch (SQLException e) {
							getOut().print("SQL_ERROR", "SYSLOG", e.getMessage());
						}
					}
					// The first query that identifies a platform wins.
					if (platform != null) {
						break;
					}
				}
			}
			catch (final SQLException e) {
				getOut().print("SQL_ERROR", "SYSLOG", e.getMessage());
			}
			finally {
				close(statement);
			}
		}
		// Every path after a successful getConnection reaches this release, since all SQL
		// exceptions above are caught.
		releaseConnection(connection);
		
		// Update the configuration with the detected platform, if any.
		if (platform != null) {
			// A detected platform is used only when none was forced. A forced platform must be
			// compatible with the detected one, or the connection fails.
			if (forcedPlatform == null) {
				forcedPlatform = platform;
			}
			else {
				if (!platform.isCompatible(forcedPlatform)) {
					getOut().print("DB_EXPORTER_PLATFORM_INCONSISTENCY_ERROR", "PLATFORM", forcedPlatform.getName(), "DETECTED_PLATFORM", platform.getName());
					return false;
				}
			}
		}

		// Check the supported platform.
		if (forcedPlatform == null) {
			// Neither forced nor detected: exporting cannot proceed.
			getOut().print("DB_EXPORTER_UNKNOWN_PLATFORM_ERROR", "PLATFORM", platformName);
			return false;
		}

		// Check the supported vendor (if specified).
		boolean first = true;
		Vendor defaultVendor = null;
		boolean found = false;
		// The platform's first vendor becomes the default when no vendor was given. Membership is
		// tested by identity (==).
		for (Vendor v : forcedPlatform.getVendors()) {
			if (first) {
				defaultVendor = v;
				first = false;
			}
			if (vendor == v) {
				found = true;
				break;
			}
		}
		if (vendor == null) {
			vendor = defaultVendor;
		}
		else if (!found) {
			// An unknown vendor for the platform is only logged; it stays the current vendor.
			getOut().print("DB_EXPORTER_PLATFORM_VENDOR_INCONSISTENCY_ERROR", "VENDOR", vendorName);
			
		}
		if (vendor != null) {
			getOut().print("DB_EXPORTER_VENDOR", "VENDOR", vendor.getName());
		}
		getOut().print("DB_EXPORTER_PLATFORM", "PLATFORM", forcedPlatform.getName());
		
		// OK, it is working!
		setCurrentVendor(vendor);
		setCurrentPlatform(forcedPlatform);
		// Set only after a full success; exportServer refuses to run otherwise.
		connected = true;
		return true;
		
	}
	
    /************************ CONNECTION METHODS *********************/

	/**
	 * Create a new database connection.
	 * <p>
	 * We do not use here a pool, but only the user-defined URL and login/password values.
	 * <p>
	 * If the connection is impossible, the method returns <code>null</code> and an error message is written.
	 * @return the data base connection
	 */
	private Connection createConnection() {
		Connection connection = null;
		try {
			// Returns null on failure, so every caller must check the result.
			connection = DriverManager.getConnection(dbUrl, dbInfo);
		}
		catch (final SQLException e) {
			getOut().print("DB_EXPORTER_JDBC_CONNECTION_ERROR", "URL", dbUrl, "SYSLOG", e.getMessage());
		}
		return connection;
	}

	/**
	 * Return a database connection.
	 * <p>
	 * A free connection is reused if any, otherwise a new one is created.
	 * The connection must be given back using releaseConnection(), this can save some database connections.
	 * @return the DB connection
	 */
	public final synchronized Connection getConnection() {
		// Synchronized because group exporter threads share the pool. A pooled connection is
		// preferred over opening a new one.
		if (!freeDbConnections.isEmpty()) {
			return freeDbConnections.pop();
		}
		return createConnection();
	}
	
	/**
	 * Release a database connection.
	 * <p>
	 * The connection is kept for a later reuse.
	 */
	public final synchronized void releaseConnection(Connection connection) {
		// Each connection obtained through getConnection is expected to come back here. Only
		// pooled connections are closed by disconnect.
		freeDbConnections.push(connection);
	}
	
    /************************ EXPORT METHODS *********************/
	
	/**
	 * Disconnect from the DB, closing all the free connections.
	 */
	public final void disconnect() {
		// Connections still borrowed and not yet released are not closed here.
		for (Connection connection : freeDbConnections) {
			try {
				connection.close();
			}
			catch (SQLException e) {
				getOut().print("DB_EXPORTER_JDBC_CLOSE_CONNECTION_ERROR", "SYSLOG", e.getMessage());
			}
		}
		freeDbConnections.clear();
		getOut().print("DB_EXPORTER_JDBC_DISCONNECTED");
		getOut().println();
		connected = false;
	}

	/**
	 * Main export method.
	 *
	 * @param dataSetName output data set name. This name can be for example a directory path or a file name, according to the implementation of the writer
	 * @param format output format of the extracted data(among <code>text</code>, <code>xml</code> or "" (flat files))
	 * @param zip when "false", write the extracted data in a directory. when "true", write the extracted data in a zip
	 * @param multiThreaded when true, use multiple threads to extract data, improving extraction speed (when the output format supports it)
	 * @param options platform-specific options, as a semicolon separated list of <code>name=value</code> tags
	 * @param exportDetails flag for the export of CAST internal details
	 * @param tempFolder path to a temporary folder where files must be written instead of directly exported in the output directory
	 * @param restrictedTypeName name of a unique type whose layer must be exported
	 * @param verbose verbose mode(for debug purposes)
	 * @param stopOnFatalError stops the exporter at the first fatal error encountered
	 * @return the total number of written rows, the negated number of fatal errors if any, or -1 on failure
	 */
	public final int exportServer(String dataSetName, String format, boolean zip, boolean multiThreaded, String options, boolean exportDetails, String tempFolder, String restrictedTypeName, boolean verbose, boolean stopOnFatalError) {

		// Possible not connected.
		if (!connected) {
			// connect must have succeeded first. The -1 matches the failure value of export.
			getOut().print("DB_EXPORTER_JDBC_NOT_CONNECTED_ERROR");
			return -1;
		}
		
		// Retrieve the vendor parameters.
		addVendorParameters();

		// Everything is OK, proceed with the export.
		return export(dataSetName, format, zip, multiThreaded, options, exportDetails, tempFolder, restrictedTypeName, verbose, stopOnFatalError);

	}

	/**
	 * Add the parameters of the vendor to the exporter.
	 */
	private void addVendorParameters() {
		
		// No vendor.
		if (getCurrentVendor() == null) {
			return;
		}
		
		// Initialize the parameters.
		getOut().print("DB_EXPORTER_VENDOR_QUERIES");
		Connection connection = getConnection();
		if (connection == null) {
			return;
		}
		final String[] fieldNames = getCurrentVendor().getFieldNames();
		final int size = fieldNames.length;
		for (int i = 0; i < size; ++i) {
			getCurrentPlatform().getParameterValues(fieldNames[i], true);
		}

		// Add the parameter values, using the first executed query.
		Statement statement = null;
		try {
			statement = connection.createStatement();
			for (String sqlQuery : getCurrentVendor().getSqlIdentificationQueries()) {
				ResultSet resultSet = statement.executeQuery(sqlQuery);
				while (resultSet.next()) {
					for (int i = 0; i < size; ++i) {
						// Field i is read from result column i + 1. Each row's value is split on
						// commas and appended to that field's list.
						addParameter(getCurrentPlatform().getParameterValues(fieldNames[i], false), resultSet.getString(i + 1));
					}
				}
				resultSet.close();
				// The current platform is always set after connect, so only the first query that
				// runs without an exception supplies values.
				if (getCurrentPlatform() != null) {
					break;
				}
			}
		}
		catch (final SQLException e) {
			// An exception abandons the remaining queries, but the statement is still closed and
			// the connection released below.
			getOut().print("SQL_ERROR", "SYSLOG", e.getMessage());
		}
		finally {
			close(statement);
		}
		
		// Release the connection.
		releaseConnection(connection);

	}
	
	/**
	 * Validate the parameters.
	 * @return false if one of the query returned a row, true in other cases
	 */
	@Override
	protected boolean validateParameters() {
		
		// Validate the command line parameters.
		if (!super.validateParameters()) {
			return false;
		}
		
		// Launch the validation queries.
		int errorsNb = 0;
		Connection connection = getConnection();
		if (connection == null) {
			// Without a connection, validation fails.
			return false;
		}
		Statement statement = null;
		try {
			statement = connection.createStatement();
			for (String sqlQuery : getCurrentPlatform().getSqlValidationQueries()) {
				ResultSet resultSet = statement.executeQuery(sqlQuery);
				while (resultSet.next()) {
					// Every row returned by a validation query counts as one error. Column 1 is
					// its number and column 2 its message.
					++errorsNb;
					getOut().print("DB_EXPORTER_VALIDATION_ERROR", "ERROR_NUMBER", resultSet.getInt(1), "ERROR_MESSAGE", resultSet.getString(2));
				}
				resultSet.close();
			}
		}
		catch (final SQLException e){
			// A failing validation query is only logged and does not count as an error.
			getOut().print("SQL_ERROR", "SYSLOG", e.getMessage());
		}
		finally {
			close(statement);
		}
	
		// Release the connection.
		releaseConnection(connection);
		
		// Done.
		return errorsNb == 0;
		
	}
	
	@Override
	protected boolean initializeExport() {

		// Do the parent initialization.
		if (!super.initializeExport()) {
			return false;
		}
		
		// Launch the initialization statements.
		int errorsNb = 0;
		Connection connection = getConnection();
		if (connection == null) {
			// Without a connection, initialization fails.
			return false;
		}
		Statement statement = null;
		try {
			statement = connection.createStatement();
			for (String sqlQuery : getCurrentPlatform().getSqlInitializationStatements()) {
				// Statements run in configured order. The first failure skips the rest and fails
				// the initialization.
				statement.executeUpdate(sqlQuery);
			}
		}
		catch (final SQLException e) {
			getOut().print("SQL_ERROR", "SYSLOG", e.getMessage());
			++errorsNb;
		}
		finally {
			close(statement);
		}
		
		// Release the connection.
		releaseConnection(connection);
		
		// Done.
		return errorsNb == 0;

	}
	
	@Override
	protected boolean finalizeExport() {

		// Do the parent finalization.
		if (!super.finalizeExport()) {
			return false;
		}
		
		// Launch the finalization statements.
		int errorsNb = 0;
		Connection connection = getConnection();
		if (connection == null) {
			return false;
		}
		Statement statement = null;
		try {
			statement = connection.createStatement();
			for (String sqlQuery : getCurrentPlatform().getSqlFinalizationStatements()) {
				// Same rules as initialization: statements run in order, and the first failure
				// skips the rest and fails the finalization.
				statement.executeUpdate(sqlQuery);
			}
		}
		catch (final SQLException e) {
			getOut().print("SQL_ERROR", "SYSLOG", e.getMessage());
			++errorsNb;
		}
		finally {
			close(statement);
		}
		
		// Release the connection.
		releaseConnection(connection);

		// Done.
		return errorsNb == 0;

	}
	
	/**
	 * Close a statement, and so its open result set, if any.
	 */
	private void close(Statement statement) {
		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException e) {
				getOut().print("SQL_ERROR", "SYSLOG", e.getMessage());
			}
		}
	}
	
	@Override
	protected Runnable createIdentificationGroupExporter(boolean exportDetails, boolean verbose, IRowWriter rowWriter, String tempFolder, String restrictedTypeName, TypeGroup group) {
		return new IdentificationGroupExporter(getOut(), exportDetails, verbose, rowWriter, this, tempFolder, restrictedTypeName, group);
	}

}
