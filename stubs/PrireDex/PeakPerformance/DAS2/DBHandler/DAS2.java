/*
 * Stand-in for the maker's data-access library (PrireDex.PeakPerformance.DAS2), which is not
 * available. A JDBC connection to the data source configured under the given name, with
 * autocommit off. The settings come from the file named by the system property
 * PeakPerformance.das.config, or else from das2.properties on the class path:
 *   <name>.url, <name>.user, <name>.password
 * The connection is opened when first used, so a run that never queries needs no database.
 */
package PrireDex.PeakPerformance.DAS2.DBHandler;

import PrireDex.PeakPerformance.DAS2.Util.QueryParameter;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

public class DAS2 {
	private final String dasName;
	private Connection connection = null;
	private final HashMap<String, ResultSet> results = new HashMap<String, ResultSet>();

	public DAS2(String p_dasName) {
		dasName = p_dasName;
	}

	private Connection getConnection() throws Exception {
		if (connection == null) {
			Properties l_settings = new Properties();
			String l_file = System.getProperty("PeakPerformance.das.config");
			try (InputStream l_in = l_file != null ? new FileInputStream(l_file) : DAS2.class.getResourceAsStream("/das2.properties")) {
				if (l_in != null) {
					l_settings.load(l_in);
				}
			}
			String l_url = l_settings.getProperty(dasName + ".url");
			if (l_url == null) {
				throw new SQLException("No data source is configured under the name " + dasName);
			}
			connection = DriverManager.getConnection(l_url, l_settings.getProperty(dasName + ".user"), l_settings.getProperty(dasName + ".password"));
			connection.setAutoCommit(false);
		}
		return connection;
	}

	/**
	 * Binds the parameters in the order they were put; a Date is bound as a timestamp.
	 */
	public void select(String p_jobName, String p_sql, QueryParameter p_parameter) throws Exception {
		PreparedStatement l_statement = getConnection().prepareStatement(p_sql);
		int l_index = 1;
		for (Object l_value : p_parameter.values()) {
			if (l_value instanceof Date) {
				l_statement.setTimestamp(l_index++, new Timestamp(((Date) l_value).getTime()));
			} else {
				l_statement.setObject(l_index++, l_value);
			}
		}
		ResultSet l_old = results.put(p_jobName, l_statement.executeQuery());
		if (l_old != null) {
			l_old.getStatement().close();
		}
	}

	public boolean next(String p_jobName) throws Exception {
		return results.get(p_jobName).next();
	}

	public DBRecord getRecord(String p_jobName) throws Exception {
		return new DBRecord(results.get(p_jobName));
	}

	public void commit() throws Exception {
		if (connection != null) {
			connection.commit();
		}
	}

	public void close() {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException e) {
			// the connection is gone either way
		}
		connection = null;
		results.clear();
	}

	public Date getDBTime() throws Exception {
		try (PreparedStatement l_statement = getConnection().prepareStatement("SELECT CURRENT_TIMESTAMP"); ResultSet l_result = l_statement.executeQuery()) {
			l_result.next();
			return new Date(l_result.getTimestamp(1).getTime());
		}
	}
}
