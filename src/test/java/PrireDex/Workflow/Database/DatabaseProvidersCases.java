/*
 * Shared cases for one family of database providers: a subclass's @BeforeAll passes its providers
 * to initialize, which rebuilds the schema, registers seven workflows, one sub-workflow and three
 * activities, and initializes the activity, sub-workflow, workflow and model-property managers in
 * that order. Each test runs a stored workflow through WorkflowExecuter and reads a variable, or
 * queries the database directly. The redeploy tests poll through awaitValue rather than asserting
 * once, since the new code or property need not show in the very next run. The managers are
 * singletons, so what initialize sets up is shared by every test of the class.
 */
package PrireDex.Workflow.Database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import PrireDex.Workflow.Activity.ActivityManager;
import PrireDex.Workflow.Activity.IActivityCodeProvider;
import PrireDex.Workflow.Activity.MailActivityInfo;
import PrireDex.Workflow.Engine.IWorkflowCodeProvider;
import PrireDex.Workflow.Engine.IWorkflowModelPropertyProvider;
import PrireDex.Workflow.Engine.SubWorkflowManager;
import PrireDex.Workflow.Engine.WorkflowExecuter;
import PrireDex.Workflow.Engine.WorkflowLoader;
import PrireDex.Workflow.Engine.WorkflowManager;
import PrireDex.Workflow.Engine.WorkflowModelPropertyManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Workflows, sub-workflows, model properties and custom activities read from PostgreSQL through
 * one family of database providers, which a subclass names.
 */
abstract class DatabaseProvidersCases {
	static final String DAS = "WORKFLOW";
	/**
	 * The fully qualified class name that every activity row stores as run_class_name; jar also
	 * turns it into the entry path.
	 */
	static final String PROBE = ProbeActivity.class.getName();

	/**
	 * Wraps a body between Start and Terminate elements; values are concatenated without escaping,
	 * so they must not hold quotes or angle brackets.
	 */
	static String flow(String p_body) {
		return "<Flow>\n  <Start name=\"Start\"/>\n  " + p_body + "\n  <Terminate name=\"Terminate\"/>\n</Flow>";
	}

	/**
	 * A Variables step named Set_ plus the name that assigns a literal string, e.g. set("answer",
	 * "v1") sets answer to v1.
	 */
	static String set(String p_name, String p_value) {
		return "<Variables name=\"Set_" + p_name + "\"><Variable name=\"" + p_name + "\" value=\"" + p_value + "\" datatype=\"string\"/></Variables>";
	}

	/**
	 * An Invoke of the type's method followed by a step copying name.Result into a variable of the
	 * same name, so invoke("system", "ProbeSY", "Greet") leaves Greet's result in variable system.
	 */
	static String invoke(String p_name, String p_type, String p_method) {
		return "<Invoke name=\"" + p_name + "\" type=\"" + p_type + "\" method=\"" + p_method + "\"/>\n  "
				+ "<Variables name=\"Copy_" + p_name + "\"><Variable name=\"" + p_name + "\" type=\"variable\" value=\"" + p_name + ".Result\" datatype=\"string\"/></Variables>";
	}

	/**
	 * Registers the rows and initializes the managers as a host does.
	 */
	static void initialize(IActivityCodeProvider p_activities, IWorkflowCodeProvider p_workflows, IWorkflowCodeProvider p_subWorkflows, IWorkflowModelPropertyProvider p_models) throws Exception {
		Database.reset();
		// The table is created after reset, which would drop it, so the Writes workflow has
		// somewhere to insert.
		Database.update("CREATE TABLE das_probe (v text)");
		// Stamping deployment a minute back keeps every later redeploy with now(1000) or now(2000)
		// strictly newer.
		Timestamp l_past = Database.now(-60000);
		Database.registerWorkflow(1, "Test", "T", "Answer", "Run", flow(set("answer", "v1")), null, l_past);
		// Reloaded holds the same code as Answer under id 7, so the redeploy test changes Reloaded
		// while Answer keeps v1.
		Database.registerWorkflow(7, "Test", "T", "Reloaded", "Run", flow(set("answer", "v1")), null, l_past);
		Database.registerWorkflow(2, "Test", "T", "CallSub", "Run", flow("<Invoke name=\"CallSub\" type=\"SubWorkflow\" method=\"Sub\"/>"), null, l_past);
		Database.registerSubWorkflow(1, "Sub", flow(set("subAnswer", "s1")), l_past);
		// The three activities share the ProbeActivity class but differ in run_code_type: SY
		// stores no code, BI a jar and CL raw class bytes, and Custom expects AppClassLoader,
		// BinaryClassLoader and SimpleClassLoader for them.
		Database.registerWorkflow(3, "Test", "T", "Custom", "Run", flow(invoke("system", "ProbeSY", "Greet") + invoke("binary", "ProbeBI", "Greet") + invoke("classBytes", "ProbeCL", "Greet")), null, l_past);
		Database.registerWorkflow(4, "Test", "T", "Model", "Run", flow(invoke("model", "ProbeSY", "Model")), "<Model><Limit value=\"5\"/></Model>", l_past);
		Database.registerWorkflow(5, "Test", "T", "Clock", "Run", flow("<Invoke name=\"Now\" type=\"DateTime\" method=\"Current\"><Property><Data>"
				+ "<Item name=\"source\" type=\"value\" value=\"D\"/><Item name=\"format\" type=\"value\" value=\"yyyy-MM-dd HH:mm:ss\"/></Data></Property></Invoke>"
				+ "<Variables name=\"CopyNow\"><Variable name=\"now\" type=\"variable\" value=\"Now.Result\" datatype=\"string\"/></Variables>"), null, l_past);
		Database.registerWorkflow(6, "Test", "T", "Writes", "Run", flow(invoke("writes", "ProbeSY", "Insert")), null, l_past);
		Database.registerActivity(1, "ProbeSY", "SY", PROBE, null);
		Database.registerActivity(2, "ProbeBI", "BI", PROBE, jar());
		Database.registerActivity(3, "ProbeCL", "CL", PROBE, classBytes());

		// Activities come before the workflow managers and sub-workflows before workflows, the
		// same order as ExampleHost.initialize.
		ActivityManager.getActivityManager().initialize(false, p_activities, new MailActivityInfo("PrireDex.Workflow.Activity.SMTPSendMail"));
		SubWorkflowManager.getInstance().initialize(new WorkflowLoader(p_subWorkflows));
		WorkflowManager.getWorkflowManager().initialize(new WorkflowLoader(p_workflows));
		WorkflowModelPropertyManager.getInstance().initialize(p_models);
	}

	static byte[] classBytes() throws Exception {
		// The name resolves relative to ProbeActivity's package, so this reads its compiled class
		// file from the test classes.
		try (InputStream l_in = ProbeActivity.class.getResourceAsStream("ProbeActivity.class")) {
			return l_in.readAllBytes();
		}
	}

	static byte[] jar() throws Exception {
		ByteArrayOutputStream l_bytes = new ByteArrayOutputStream();
		try (ZipOutputStream l_zip = new ZipOutputStream(l_bytes)) {
			// The entry path is the class name with dots turned to slashes plus .class, e.g.
			// PrireDex/Workflow/Database/ProbeActivity.class.
			l_zip.putNextEntry(new ZipEntry(PROBE.replace('.', '/') + ".class"));
			l_zip.write(classBytes());
		}
		// Read after the try has closed the ZipOutputStream, which finishes the archive; read
		// inside it, the bytes would lack the archive's end.
		return l_bytes.toByteArray();
	}

	static WorkflowExecuter run(String p_name) throws Exception {
		WorkflowExecuter l_executer = new WorkflowExecuter("Test", "T", p_name, "Run", DAS, "DatabaseTest");
		// execute runs only when construction reported no error, so a workflow that is not stored
		// yields an executer whose isError is true, as the first test expects.
		if (!l_executer.isError()) {
			l_executer.execute();
		}
		return l_executer;
	}

	static String value(String p_workflow, String p_variable) throws Exception {
		return run(p_workflow).getWorkflowVariable(p_variable).getValue();
	}

	/**
	 * Runs the workflow every half second until the variable has the value, for at most 20 s.
	 */
	static void awaitValue(String p_workflow, String p_variable, String p_expected) throws Exception {
		long l_end = System.currentTimeMillis() + 20000;
		String l_value = value(p_workflow, p_variable);
		// contains rather than equals lets a fragment such as one element of the model property
		// match; the first run happens before any wait, and the final assert reports the last
		// value seen.
		while (!l_value.contains(p_expected) && System.currentTimeMillis() < l_end) {
			Thread.sleep(500);
			l_value = value(p_workflow, p_variable);
		}
		assertTrue(l_value.contains(p_expected), l_value);
	}

	@Test
	void runsAStoredWorkflowAndReportsAMissingOne() throws Exception {
		assertEquals("v1", value("Answer", "answer"));
		assertTrue(run("NotStored").isError());
	}

	@Test
	void reloadsAWorkflowAndASubWorkflowDeployedAgain() throws Exception {
		assertEquals("v1", value("Reloaded", "answer"));
		assertEquals("s1", value("CallSub", "subAnswer"));
		Database.redeployWorkflow(7, flow(set("answer", "v2")), null, Database.now(1000));
		Database.redeploySubWorkflow(1, flow(set("subAnswer", "s2")), Database.now(1000));
		awaitValue("Reloaded", "answer", "v2");
		awaitValue("CallSub", "subAnswer", "s2");
	}

	@Test
	void theModelPropertyReachesTheRunAndIsRefreshed() throws Exception {
		assertTrue(value("Model", "model").contains("<Limit value=\"5\">"));
		Database.redeployWorkflow(4, flow(invoke("model", "ProbeSY", "Model")), "<Model><Limit value=\"7\"/></Model>", Database.now(2000));
		awaitValue("Model", "model", "<Limit value=\"7\">");
	}

	@Test
	void customActivitiesFromTheClassPathAJarAndClassBytes() throws Exception {
		WorkflowExecuter l_run = run("Custom");
		assertEquals("AppClassLoader", l_run.getWorkflowVariable("system").getValue());
		assertEquals("BinaryClassLoader", l_run.getWorkflowVariable("binary").getValue());
		assertEquals("SimpleClassLoader", l_run.getWorkflowVariable("classBytes").getValue());
	}

	@Test
	void currentTimeFromTheDatabaseClock() throws Exception {
		// Parsed with the same pattern the Clock workflow formats with, then compared to the
		// database's CURRENT_TIMESTAMP within one minute.
		Date l_now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value("Clock", "now"));
		try (Connection l_connection = Database.connect(); ResultSet l_result = l_connection.createStatement().executeQuery("SELECT CURRENT_TIMESTAMP")) {
			l_result.next();
			assertTrue(Math.abs(l_result.getTimestamp(1).getTime() - l_now.getTime()) < 60000);
		}
	}

	@Test
	void workThroughTheContextDasIsCommittedWhenTheRunEnds() throws Exception {
		run("Writes");
		// string_agg ordered by v gives main,named,new whatever the insert order; seeing all three
		// rows from a new connection shows each DAS's work was committed.
		try (Connection l_connection = Database.connect(); ResultSet l_result = l_connection.createStatement().executeQuery("SELECT string_agg(v, ',' ORDER BY v) FROM das_probe")) {
			l_result.next();
			assertEquals("main,named,new", l_result.getString(1));
		}
	}
}
