/*
 * Stand-in for the maker's data-access library (PrireDex.PeakPerformance.DAS2), which is not
 * available. One row of a result, read by column label in any case.
 */
package PrireDex.PeakPerformance.DAS2.DBHandler;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;

public class DBRecord {
	private final HashMap<String, Object> values = new HashMap<String, Object>();

	DBRecord(ResultSet p_result) throws SQLException {
		ResultSetMetaData l_meta = p_result.getMetaData();
		for (int i = 1; i <= l_meta.getColumnCount(); i++) {
			values.put(l_meta.getColumnLabel(i).toUpperCase(), p_result.getObject(i));
		}
	}

	public String getValue(String p_label) {
		Object l_value = values.get(p_label.toUpperCase());
		return l_value == null ? null : l_value.toString();
	}

	public Date getDate(String p_label) {
		return (Date) values.get(p_label.toUpperCase());
	}

	public byte[] getBlobValue(String p_label) {
		return (byte[]) values.get(p_label.toUpperCase());
	}
}
