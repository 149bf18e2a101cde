package PrireDex.Workflow.Example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import PrireDex.Workflow.Engine.WorkflowDebugger;
import PrireDex.Workflow.Engine.WorkflowExecuter;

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
 * The file-driven debugger on the sample Branches, started by the example host with a debug
 * folder: a break point at the Switch after the For loop, variable edits, NEXT, GO, an edit that
 * cannot be applied, and removing the files.
 */
class DebuggerTest {
	private static final String DEL = "\u007f";
	private static Path folder;

	@BeforeAll
	static void initialize() throws Exception {
		folder = Files.createTempDirectory("debug");
		Properties l_settings = SampleWorkflowTest.settings();
		l_settings.setProperty("debug.folder", folder.toString());
		ExampleHost.initialize(l_settings);
	}

	static Future<WorkflowExecuter> start(ExecutorService p_executor) {
		return p_executor.submit(() -> SampleWorkflowTest.run("Branches", "n", "5", "color", "red"));
	}

	/**
	 * The fields of the first trace record at the activity with the moment, once it is written.
	 */
	static String[] awaitTrace(String p_activity, String p_moment) throws Exception {
		for (int i = 0; i < 100; i++) {
			Path l_trace = folder.resolve("workflow.trace");
			if (Files.exists(l_trace)) {
				String[] l_records = Files.readString(l_trace).split(DEL.repeat(10) + "\r\n", -1);
				// the last piece follows the last end marker: empty, or a record still being written
				for (int j = 0; j < l_records.length - 1; j++) {
					String[] l_fields = l_records[j].substring(5).split(DEL);
					if (l_fields.length > 6 && l_fields[4].equals(p_activity) && l_fields[5].equals(p_moment)) {
						return l_fields;
					}
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no trace " + p_moment + " at " + p_activity);
	}

	static void breakPoints(String p_lines) throws Exception {
		Files.writeString(folder.resolve("workflow.wdb"), "Run" + DEL + "ColorCode\r\n" + p_lines);
	}

	@Test
	void breaksStepsChangesAVariableAndResumes() throws Exception {
		ExecutorService l_executor = Executors.newSingleThreadExecutor();
		WorkflowDebugger l_debugger = WorkflowDebugger.getWorkflowDebugger("");
		Files.writeString(folder.resolve("workflow.watch"), "Demo" + DEL + "Sample" + DEL + "Branches");
		breakPoints("");
		for (int i = 0; i < 100 && !("Demo\u007fSample\u007fBranches".equals(l_debugger.getWorkflowKey()) && l_debugger.checkBreakPoint("", "Run", "ColorCode")); i++) {
			Thread.sleep(100);
		}

		Future<WorkflowExecuter> l_run = start(l_executor);
		String[] l_atSwitch = awaitTrace("ColorCode", "S");
		assertTrue(l_atSwitch[0].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
		// the snapshot holds the For's counter, cleared when the loop ended
		assertTrue(l_atSwitch[7].contains("<Variable type=\"value\" name=\"k\" value=\"\"/>"), l_atSwitch[7]);
		assertTrue(l_atSwitch[7].contains("<Variable type=\"value\" name=\"color\" value=\"red\"/>"), l_atSwitch[7]);
		Thread.sleep(1500);
		assertFalse(l_run.isDone());

		String l_thread = l_atSwitch[2];
		// the second edit has no dataType
		Files.writeString(folder.resolve(l_thread + ".cv"), "<Change><Variables scope=\"global\"><Variable type=\"value\" name=\"color\" value=\"blue\" dataType=\"string\"/>"
				+ "<Variable type=\"value\" name=\"size\" value=\"huge\"/></Variables></Change>");
		breakPoints(l_thread + DEL + "NEXT\r\n");
		awaitTrace("ColorCode", "E");
		awaitTrace("SetBlue", "S");
		assertFalse(l_run.isDone());

		breakPoints(l_thread + DEL + "GO\r\n");
		assertEquals("2", l_run.get(20, TimeUnit.SECONDS).getWorkflowVariable("code").getValue());
		assertEquals("huge", l_run.get().getWorkflowVariable("size").getValue());

		// paused again at the Switch; an edit without a scope is logged and the run goes on
		Files.writeString(folder.resolve(l_thread + ".cv"), "<Change><Variables><Variable type=\"value\" name=\"color\" value=\"blue\"/></Variables></Change>");
		Future<WorkflowExecuter> l_second = start(l_executor);
		Thread.sleep(1500);
		assertFalse(l_second.isDone());
		breakPoints(l_thread + DEL + "GO\r\n");
		assertEquals("1", l_second.get(20, TimeUnit.SECONDS).getWorkflowVariable("code").getValue());

		// paused again, then removing the watch file alone lets it finish
		Files.delete(folder.resolve(l_thread + ".cv"));
		Future<WorkflowExecuter> l_third = start(l_executor);
		Thread.sleep(1500);
		assertFalse(l_third.isDone());
		Files.delete(folder.resolve("workflow.watch"));
		assertEquals("1", l_third.get(20, TimeUnit.SECONDS).getWorkflowVariable("code").getValue());
		Files.delete(folder.resolve("workflow.wdb"));
		l_executor.shutdown();
	}
}
