/*
 * Runs the sample workflows end to end and checks the variables they leave behind. Before any
 * test, initialize loads example/example.properties and passes it to ExampleHost.initialize, so
 * every workflow runs against that host setup. Each test builds a WorkflowExecuter through run,
 * which sets the given name/value pairs as workflow variables, executes, and returns the executer.
 * value then reads a variable back as text, or null if it was never set. The last test builds
 * executers directly, to check errors that appear right after construction.
 */
package PrireDex.Workflow.Example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import PrireDex.Workflow.Engine.WorkflowExecuter;
import PrireDex.Workflow.Exception.WorkflowNotFoundException;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The sample workflows of example/workflows, run through WorkflowExecuter after the example
 * host's initialization.
 */
class SampleWorkflowTest {
	/**
	 * This is also the log file name: the footprint check reads log/SampleWorkflowTest.log, so
	 * renaming this constant moves that file.
	 */
	private static final String LOGGER = "SampleWorkflowTest";

	/**
	 * The example host's settings file.
	 */
	static Properties settings() throws Exception {
		Properties l_settings = new Properties();
		// The path is relative to the working directory, so the tests must run from the project
		// root. Otherwise loading fails in the BeforeAll step, and every test in the class fails
		// with it.
		try (FileInputStream l_in = new FileInputStream("example/example.properties")) {
			l_settings.load(l_in);
		}
		return l_settings;
	}

	@BeforeAll
	static void initialize() throws Exception {
		ExampleHost.initialize(settings());
	}

	/**
	 * p_variables alternates names and values, so run("Basic", "a", "2", "b", "3") sets a=2 and
	 * b=3 before execute. An odd count throws ArrayIndexOutOfBoundsException when it reads past
	 * the last name.
	 */
	static WorkflowExecuter run(String p_name, String... p_variables) throws Exception {
		WorkflowExecuter l_executer = new WorkflowExecuter("Demo", "Sample", p_name, "Run", "WORKFLOW", LOGGER);
		for (int i = 0; i < p_variables.length; i += 2) {
			l_executer.setWorkflowVariable(p_variables[i], p_variables[i + 1]);
		}
		l_executer.execute();
		return l_executer;
	}

	static String value(WorkflowExecuter p_executer, String p_name) {
		// Checking for null first lets tests assert on unset variables without a
		// NullPointerException.
		return p_executer.getWorkflowVariable(p_name) == null ? null : p_executer.getWorkflowVariable(p_name).getValue();
	}

	@Test
	void runsAWorkflowFromTheFolderWithInputVariables() throws Exception {
		WorkflowExecuter l_run = run("Basic", "a", "2", "b", "3");
		// The sum of whole inputs is expected as "5.0", not "5", so these assertions depend on
		// that decimal text.
		assertEquals("5.0", value(l_run, "sum"));
		assertEquals("Hello", value(l_run, "greeting"));
	}

	@Test
	void branchesAndLoops() throws Exception {
		// ElseIf, While with Continue, For, Case with Break
		WorkflowExecuter l_run = run("Branches", "n", "5", "color", "blue");
		assertEquals("medium", value(l_run, "size"));
		assertEquals("6.0", value(l_run, "total"));
		assertEquals("6.0", value(l_run, "forTotal"));
		assertEquals("2", value(l_run, "code"));

		// If, Break out of the While, Default
		l_run = run("Branches", "n", "20", "color", "green");
		assertEquals("big", value(l_run, "size"));
		assertEquals("20.0", value(l_run, "total"));
		assertEquals("10.0", value(l_run, "i"));
		assertEquals("0", value(l_run, "code"));

		// Else, a Case without Break
		l_run = run("Branches", "n", "2", "color", "red");
		assertEquals("small", value(l_run, "size"));
		assertEquals("1", value(l_run, "code"));

		// a Switch on a variable that is not set takes the Default
		l_run = run("Branches", "n", "5");
		assertEquals("0", value(l_run, "code"));
	}

	@Test
	void aFailingActivityTakesTheExceptionFlow() throws Exception {
		WorkflowExecuter l_run = run("Exceptions", "input", "12");
		assertEquals("parsed", value(l_run, "status"));
		assertEquals("12", value(l_run, "number"));

		l_run = run("Exceptions", "input", "twelve");
		assertEquals("recovered", value(l_run, "status"));
		// This asserts that the variable was never created, not merely left empty.
		assertNull(l_run.getWorkflowVariable("number"));
	}

	@Test
	void stringMathematicsDateTimeAndFootPrintActivities() throws Exception {
		WorkflowExecuter l_run = run("Activities");
		assertEquals("7", value(l_run, "index"));
		assertEquals("Hello", value(l_run, "subString"));
		assertEquals("Hello and you", value(l_run, "formatted"));
		assertEquals("Hell0, W0rld", value(l_run, "replaced"));
		assertEquals("12", value(l_run, "length"));
		assertEquals("2.5", value(l_run, "toFloat"));
		assertEquals("2", value(l_run, "toInt"));
		assertEquals("a+b+c+d", value(l_run, "merged"));
		assertEquals("42.0", value(l_run, "product"));
		assertEquals("true", value(l_run, "logic"));
		assertEquals("foo-bar", value(l_run, "concat"));
		assertEquals("true", value(l_run, "contains"));
		assertEquals("-60", value(l_run, "days"));
		assertEquals("05/03/2024", value(l_run, "date"));
		// LocalDate.toString gives yyyy-MM-dd, which is the form the workflow must write for
		// today.
		assertEquals(LocalDate.now().toString(), value(l_run, "today"));
		// The tab-separated fragment may appear anywhere in the file.
		assertTrue(Files.readString(Path.of("log", LOGGER + ".log")).contains("FootPrintActivity\twrite\tHello and you"));
	}

	@Test
	void aSubWorkflowFromTheSameFolder() throws Exception {
		WorkflowExecuter l_run = run("Parent", "x", "21");
		assertEquals("42.0", value(l_run, "doubled"));
		assertEquals("yes", value(l_run, "back"));
	}

	@Test
	void aMissingOrEmptyWorkflowIsAnError() throws Exception {
		// There is no execute call here: a missing workflow is reported by isError and the message
		// right after construction.
		WorkflowExecuter l_missing = new WorkflowExecuter("Demo", "Sample", "Missing", "Run", "WORKFLOW", LOGGER);
		assertTrue(l_missing.isError());
		assertTrue(l_missing.getErrorMessage().contains("workflow name is Missing"));

		WorkflowExecuter l_empty = new WorkflowExecuter("Demo", "Sample", "Empty", "Run", "WORKFLOW", LOGGER);
		assertTrue(l_empty.isError());
		// An empty workflow is also flagged at construction, and executing it still throws.
		assertThrows(WorkflowNotFoundException.class, l_empty::execute);
	}
}
