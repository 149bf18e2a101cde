/*
 * Stand-in for the maker's utility library (PrireDex.PeakPerformance.Utility), which is not
 * available. Date parsing, formatting and the distance between two dates in one unit; the
 * distances are magnitudes and callers add the sign.
 */
package PrireDex.PeakPerformance.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

public class DateHandler {

	public static Date getDate(String p_date, String p_pattern) throws ParseException {
		SimpleDateFormat l_format = new SimpleDateFormat(p_pattern);
		l_format.setLenient(false);
		return l_format.parse(p_date);
	}

	/**
	 * Gives "" for a null date.
	 */
	public static String getDateString(Date p_date, String p_pattern) {
		return p_date == null ? "" : new SimpleDateFormat(p_pattern).format(p_date);
	}

	public static String getDateString(String p_pattern) {
		return getDateString(new Date(), p_pattern);
	}

	public static String getDateTimeString() {
		return getDateString("yyyy-MM-dd HH:mm:ss");
	}

	public static long getYearsBeetween(Date p_from, Date p_to) {
		return between(ChronoUnit.YEARS, p_from, p_to);
	}

	public static long getMonthsBeetween(Date p_from, Date p_to) {
		return between(ChronoUnit.MONTHS, p_from, p_to);
	}

	public static long getDaysBeetween(Date p_from, Date p_to) {
		return between(ChronoUnit.DAYS, p_from, p_to);
	}

	public static long getHoursBeetween(Date p_from, Date p_to) {
		return between(ChronoUnit.HOURS, p_from, p_to);
	}

	public static long getMinutesBeetween(Date p_from, Date p_to) {
		return between(ChronoUnit.MINUTES, p_from, p_to);
	}

	public static long getSecondsBeetween(Date p_from, Date p_to) {
		return between(ChronoUnit.SECONDS, p_from, p_to);
	}

	private static long between(ChronoUnit p_unit, Date p_from, Date p_to) {
		LocalDateTime l_from = LocalDateTime.ofInstant(p_from.toInstant(), ZoneId.systemDefault());
		LocalDateTime l_to = LocalDateTime.ofInstant(p_to.toInstant(), ZoneId.systemDefault());
		return Math.abs(p_unit.between(l_from, l_to));
	}
}
