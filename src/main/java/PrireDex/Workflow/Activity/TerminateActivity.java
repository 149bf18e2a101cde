/*
 * Ends a workflow path. execute logs at INFO and sets the activity result to "FALSE", and
 * getProperty returns null because the activity reads no settings.
 */
package PrireDex.Workflow.Activity;

import PrireDex.Workflow.Engine.WorkflowContext;

public class TerminateActivity implements IActivity {

	@Override
	public void execute(String p_name, String p_methodName, WorkflowContext p_context, IProperty p_property, ActivityOutput p_activityOutput) {
		p_context.writeLog("TerminateActivity", "execute", "TerminateActivity execute.", WorkflowContext.LogType.INFO, (short) 20);
		p_activityOutput.setResult("FALSE");
	}

	@Override
	public IProperty getProperty(String p_method, String p_property) {
		return null;
	}
}
