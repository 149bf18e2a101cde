/*
 * Stand-in for the maker's utility library (PrireDex.PeakPerformance.Utility), which is not
 * available. It holds only the string helpers the workflow engine calls.
 */
package PrireDex.PeakPerformance.Utility;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;

public class StringHandler {

	public static String getStackTrace(Throwable p_throwable) {
		StringWriter l_writer = new StringWriter();
		p_throwable.printStackTrace(new PrintWriter(l_writer));
		return l_writer.toString();
	}

	/**
	 * True when the text is an integer, with an optional sign.
	 */
	public static boolean isNumber(String p_value) {
		return p_value != null && p_value.matches("[+-]?\\d+");
	}

	public static String format(String p_format, String[] p_arguments) {
		return MessageFormat.format(p_format, (Object[]) p_arguments);
	}
}
