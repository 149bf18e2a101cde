/*
 * Writes lines of the form source, tab, function, tab, message to the default logger, which is
 * looked up once when the class loads.
 */
package PrireDex.Workflow.Engine;

import PrireDex.PeakPerformance.Utility.Logger.LogExecuter;

public class WorkflowLogger {
	private static LogExecuter logExecuter = LogExecuter.getInstance();
	private static String loggerName = logExecuter.getDefaultLoggerName();
	
	public static void writeLog(String p_sourceName, String p_functionName, String p_message, short p_mode) {
		String l_message = p_sourceName + "\t" + p_functionName + "\t" + p_message;
		logExecuter.write(loggerName, l_message, p_mode);
	}
}
