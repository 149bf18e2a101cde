/*
 * Shared cases for a multi provider: a subclass creates a temporary folder, stores it in folder,
 * and passes its provider to initialize, which registers database rows, writes one workflow file
 * and initializes the activity manager in debug mode, the workflow manager and the model-property
 * manager. Both is stored in the file and the database, DatabaseOnly only in the database, so the
 * two reads show which source wins.
 */
package PrireDex.Workflow.Database;

import static PrireDex.Workflow.Database.DatabaseProvidersCases.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import PrireDex.Workflow.Activity.ActivityDatabaseCodeProvider;
import PrireDex.Workflow.Activity.ActivityManager;
import PrireDex.Workflow.Activity.MailActivityInfo;
import PrireDex.Workflow.Engine.IWorkflowCodeProvider;
import PrireDex.Workflow.Engine.WorkflowLoader;
import PrireDex.Workflow.Engine.WorkflowManager;
import PrireDex.Workflow.Engine.WorkflowModelDatabasePropertyProvider;
import PrireDex.Workflow.Engine.WorkflowModelPropertyManager;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * A multi provider, which a subclass makes: a file in its folder wins, else the database. The
 * activity manager runs in debug mode here.
 */
abstract class MultiProviderCases {
	static Path folder;

	static void initialize(IWorkflowCodeProvider p_workflows) throws Exception {
		Database.reset();
		Database.registerWorkflow(1, "Test", "T", "Both", "Run", flow(set("answer", "database")), null, Database.now(0));
		Database.registerWorkflow(2, "Test", "T", "DatabaseOnly", "Run", flow(set("answer", "database")), null, Database.now(0));
		Database.registerWorkflow(3, "Test", "T", "Debug", "Run", flow(invoke("loader", "ProbeDebug", "Greet")), null, Database.now(0));
		// no code is stored: debug mode loads the class by its name
		Database.registerActivity(1, "ProbeDebug", "BI", PROBE, null);
		// The file name joins the workflow name, model type and event of the stored Both workflow,
		// e.g. Both.T.Run.workflow, and its body sets answer to file instead of database.
		Files.writeString(folder.resolve("Both.T.Run.workflow"), flow(set("answer", "file")));

		ActivityManager.getActivityManager().initialize(true, new ActivityDatabaseCodeProvider(DAS), new MailActivityInfo("PrireDex.Workflow.Activity.SMTPSendMail"));
		WorkflowManager.getWorkflowManager().initialize(new WorkflowLoader(p_workflows));
		WorkflowModelPropertyManager.getInstance().initialize(new WorkflowModelDatabasePropertyProvider(DAS));
	}

	@Test
	void aFileInTheFolderWinsElseTheDatabase() throws Exception {
		assertEquals("file", value("Both", "answer"));
		assertEquals("database", value("DatabaseOnly", "answer"));
	}

	@Test
	void debugModeLoadsActivitiesByClassName() throws Exception {
		assertEquals("AppClassLoader", value("Debug", "loader"));
	}
}
