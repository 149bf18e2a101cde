package PrireDex.Workflow.Example;

import PrireDex.Workflow.Activity.ActivityDatabaseCodeProvider;
import PrireDex.Workflow.Activity.ActivityManager;
import PrireDex.Workflow.Activity.MailActivityInfo;
import PrireDex.Workflow.Activity.Variable;
import PrireDex.Workflow.Engine.SubWorkflowDatabaseCodeProvider;
import PrireDex.Workflow.Engine.SubWorkflowManager;
import PrireDex.Workflow.Engine.WorkflowDatabaseCodeProvider;
import PrireDex.Workflow.Engine.WorkflowDebugger;
import PrireDex.Workflow.Engine.WorkflowDiskCodeProvider;
import PrireDex.Workflow.Engine.WorkflowExecuter;
import PrireDex.Workflow.Engine.WorkflowLoader;
import PrireDex.Workflow.Engine.WorkflowManager;
import PrireDex.Workflow.Engine.WorkflowModelDatabasePropertyProvider;
import PrireDex.Workflow.Engine.WorkflowModelPropertyManager;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Properties;

/**
 * A short host: it initializes the managers from a settings file and runs one workflow.
 * Arguments: application type name event [name=value | name]... A name=value argument sets a
 * workflow variable; every variable named in the arguments is printed after the run.
 */
public class ExampleHost {

	public static void main(String[] p_args) throws Exception {
		Properties l_settings = new Properties();
		try (FileInputStream l_in = new FileInputStream(System.getProperty("example.settings", "example/example.properties"))) {
			l_settings.load(l_in);
		}
		initialize(l_settings);

		WorkflowExecuter l_executer = new WorkflowExecuter(p_args[0], p_args[1], p_args[2], p_args[3], l_settings.getProperty("das.name"), l_settings.getProperty("log.name"));
		if (l_executer.isError()) {
			System.out.println(l_executer.getErrorMessage());
			System.exit(1);
		}

		ArrayList<String> l_names = new ArrayList<String>();
		for (int i = 4; i < p_args.length; i++) {
			int l_mark = p_args[i].indexOf('=');
			if (l_mark == -1) {
				l_names.add(p_args[i]);
			} else {
				l_names.add(p_args[i].substring(0, l_mark));
				l_executer.setWorkflowVariable(p_args[i].substring(0, l_mark), p_args[i].substring(l_mark + 1));
			}
		}

		l_executer.execute();

		for (String l_name : l_names) {
			Variable l_variable = l_executer.getWorkflowVariable(l_name);
			System.out.println(l_name + " = " + (l_variable == null ? null : l_variable.getValue()));
		}
		// the managers' refresh threads never end
		System.exit(0);
	}

	/**
	 * Initializes the managers in the order the engine needs: the debugger before any workflow is
	 * built, activities before workflows, sub-workflows before the workflows that preload them.
	 */
	public static void initialize(Properties p_settings) {
		String l_das = p_settings.getProperty("das.name");
		String l_folder = p_settings.getProperty("workflow.folder", "");
		String l_debugFolder = p_settings.getProperty("debug.folder", "");

		if (!l_debugFolder.isEmpty()) {
			WorkflowDebugger.setDebugMode(true);
			WorkflowDebugger.getWorkflowDebugger(l_debugFolder);
		}

		MailActivityInfo l_mailInfo = new MailActivityInfo(p_settings.getProperty("mail.class"));
		for (String l_key : new String[] { "Address", "User", "Password" }) {
			l_mailInfo.put(l_key, p_settings.getProperty("mail." + l_key));
		}
		ActivityManager.getActivityManager().initialize(false, new ActivityDatabaseCodeProvider(l_das), l_mailInfo);

		if (l_folder.isEmpty()) {
			SubWorkflowManager.getInstance().initialize(new WorkflowLoader(new SubWorkflowDatabaseCodeProvider(l_das)));
			WorkflowManager.getWorkflowManager().initialize(new WorkflowLoader(new WorkflowDatabaseCodeProvider(l_das)));
		} else {
			SubWorkflowManager.getInstance().initialize(new WorkflowLoader(new WorkflowDiskCodeProvider(l_folder)));
			WorkflowManager.getWorkflowManager().initialize(new WorkflowLoader(new WorkflowDiskCodeProvider(l_folder)));
		}
		WorkflowModelPropertyManager.getInstance().initialize(new WorkflowModelDatabasePropertyProvider(l_das));
	}
}
