package PrireDex.Workflow.Example;

import static PrireDex.Workflow.Example.SampleWorkflowTest.run;
import static PrireDex.Workflow.Example.SampleWorkflowTest.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import PrireDex.Workflow.Engine.WorkflowExecuter;

import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The workflows of src/test/resources/workflows, run through WorkflowExecuter after the example
 * host's initialization: how a flow is read and where a failing activity goes.
 */
class FlowRulesTest {

	@BeforeAll
	static void initialize() throws Exception {
		Properties l_settings = SampleWorkflowTest.settings();
		l_settings.setProperty("workflow.folder", "src/test/resources/workflows");
		ExampleHost.initialize(l_settings);
	}

	@Test
	void aFlowWithoutWhitespaceAndItsExceptionFlow() throws Exception {
		// the Variable "status" has no datatype
		WorkflowExecuter l_run = run("Compact", "a", "2", "b", "3");
		assertEquals("5.0", value(l_run, "sum"));
		assertEquals("summed", value(l_run, "status"));

		// a failing Mathematics takes its exception flow, which ends without a Terminate
		l_run = run("Compact", "a", "x", "b", "3");
		assertEquals("recovered", value(l_run, "status"));
		assertNull(l_run.getWorkflowVariable("sum"));
	}

	@Test
	void arrayElementsReadByIndex() throws Exception {
		WorkflowExecuter l_run = run("Arrays");
		assertEquals("true", value(l_run, "flag"));
		// a For bound at an index outside its array ends the loop before its body
		assertEquals("2", value(l_run, "first"));
		assertNull(l_run.getWorkflowVariable("second"));
	}
}
