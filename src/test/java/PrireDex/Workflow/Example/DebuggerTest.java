package PrireDex.Workflow.Example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import PrireDex.Workflow.Engine.WorkflowDebugger;
import PrireDex.Workflow.Engine.WorkflowExecuter;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The file-driven debugger on the sample Basic, started by the example host with a debug folder:
 * a break point at Sum, a variable edit, NEXT, GO, and removing the files.
 */
class DebuggerTest {
	private static final String DEL = "\u007f";
	private static Path folder;

	@BeforeAll
	static void initialize() throws Exception {
		folder = Files.createTempDirectory("debug");
		Properties l_settings = new Properties();
		try (FileInputStream l_in = new FileInputStream("example/example.properties")) {
			l_settings.load(l_in);
		}
		l_settings.setProperty("debug.folder", folder.toString());
		ExampleHost.initialize(l_settings);
	}

	static Future<WorkflowExecuter> start(ExecutorService p_executor) {
		return p_executor.submit(() -> SampleWorkflowTest.run("Basic", "a", "2", "b", "3"));
	}

	/**
	 * The fields of the first trace record at the activity with the moment, once it is written.
	 */
	static String[] awaitTrace(String p_activity, String p_moment) throws Exception {
		for (int i = 0; i < 100; i++) {
			Path l_trace = folder.resolve("workflow.trace");
			if (Files.exists(l_trace)) {
				for (String l_record : Files.readString(l_trace).split(DEL.repeat(10) + "\r\n")) {
					String[] l_fields = l_record.substring(5).split(DEL);
					if (l_fields[4].equals(p_activity) && l_fields[5].equals(p_moment)) {
						return l_fields;
					}
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no trace " + p_moment + " at " + p_activity);
	}

	static void breakPoints(String p_lines) throws Exception {
		Files.writeString(folder.resolve("workflow.wdb"), "Run" + DEL + "Sum\r\n" + p_lines);
	}

	@Test
	void breaksStepsChangesAVariableAndResumes() throws Exception {
		ExecutorService l_executor = Executors.newSingleThreadExecutor();
		WorkflowDebugger l_debugger = WorkflowDebugger.getWorkflowDebugger("");
		Files.writeString(folder.resolve("workflow.watch"), "Demo" + DEL + "Sample" + DEL + "Basic");
		breakPoints("");
		for (int i = 0; i < 100 && !("Demo\u007fSample\u007fBasic".equals(l_debugger.getWorkflowKey()) && l_debugger.checkBreakPoint("", "Run", "Sum")); i++) {
			Thread.sleep(100);
		}

		Future<WorkflowExecuter> l_run = start(l_executor);
		String[] l_atSum = awaitTrace("Sum", "S");
		assertTrue(l_atSum[0].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
		assertTrue(l_atSum[7].contains("<Variable type=\"value\" name=\"a\" value=\"2\"/>"), l_atSum[7]);
		Thread.sleep(1500);
		assertFalse(l_run.isDone());

		String l_thread = l_atSum[2];
		Files.writeString(folder.resolve(l_thread + ".cv"), "<Change><Variables scope=\"global\"><Variable type=\"value\" name=\"a\" value=\"10\" dataType=\"string\"/></Variables></Change>");
		breakPoints(l_thread + DEL + "NEXT\r\n");
		awaitTrace("Sum", "E");
		String[] l_atOutput = awaitTrace("Output", "S");
		assertTrue(l_atOutput[7].contains("name=\"Result\" value=\"13.0\""), l_atOutput[7]);
		assertFalse(l_run.isDone());

		breakPoints(l_thread + DEL + "GO\r\n");
		assertEquals("13.0", l_run.get(20, TimeUnit.SECONDS).getWorkflowVariable("sum").getValue());

		// paused again at Sum, then the files are removed
		Files.delete(folder.resolve(l_thread + ".cv"));
		Future<WorkflowExecuter> l_second = start(l_executor);
		Thread.sleep(1500);
		assertFalse(l_second.isDone());
		Files.delete(folder.resolve("workflow.watch"));
		Files.delete(folder.resolve("workflow.wdb"));
		assertEquals("5.0", l_second.get(20, TimeUnit.SECONDS).getWorkflowVariable("sum").getValue());
		l_executor.shutdown();
	}
}
