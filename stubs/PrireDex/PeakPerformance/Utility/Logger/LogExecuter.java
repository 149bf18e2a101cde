/*
 * Stand-in for the maker's logging library (PrireDex.PeakPerformance.Utility.Logger), which is not
 * available. Each logger name writes time-stamped lines to its own file, <name>.log, in the folder
 * set by the system property PeakPerformance.log.folder (default "log"). A message is written when
 * its mode is at most the logger's mode, set by PeakPerformance.log.mode (default 20).
 */
package PrireDex.PeakPerformance.Utility.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class LogExecuter {
	private static final LogExecuter instance = new LogExecuter();
	private final HashMap<String, LogWriter> writers = new HashMap<String, LogWriter>();
	private final File folder = new File(System.getProperty("PeakPerformance.log.folder", "log"));
	private final short mode = Short.parseShort(System.getProperty("PeakPerformance.log.mode", "20"));

	public static LogExecuter getInstance() {
		return instance;
	}

	public String getDefaultLoggerName() {
		return "Workflow";
	}

	public synchronized LogWriter getLoggerInfo(String p_loggerName) {
		String l_name = p_loggerName == null ? getDefaultLoggerName() : p_loggerName;
		LogWriter l_writer = writers.get(l_name);
		if (l_writer == null) {
			l_writer = new LogWriter(new File(folder, l_name + ".log"), mode);
			writers.put(l_name, l_writer);
		}
		return l_writer;
	}

	public void write(String p_loggerName, String p_message, short p_mode) {
		getLoggerInfo(p_loggerName).write(p_message, p_mode);
	}

	public static class LogWriter {
		private final File file;
		private final short mode;
		private boolean closed = false;

		LogWriter(File p_file, short p_mode) {
			file = p_file;
			mode = p_mode;
		}

		public boolean getClosed() {
			return closed;
		}

		public short getMode() {
			return mode;
		}

		synchronized void write(String p_message, short p_mode) {
			if (closed || p_mode > mode) {
				return;
			}
			file.getParentFile().mkdirs();
			try (FileWriter l_writer = new FileWriter(file, true)) {
				l_writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + "\t" + p_message + System.lineSeparator());
			} catch (IOException e) {
				closed = true;
				System.err.println("Cannot write the log " + file + ": " + e);
			}
		}
	}
}
