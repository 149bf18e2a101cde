/*
 * Workflow step that only logs its execution and always moves on with the NEXT transition; it
 * takes no property configuration, so getProperty returns null.
 */
package PrireDex.Workflow.Activity;

import PrireDex.Workflow.Engine.WorkflowContext;

public class StartActivity 
implements IActivity {
	
	@Override
	public void execute(String actId, String method,
			WorkflowContext context, IProperty property,
			ActivityOutput activityOutput) {
		
		context.writeLog("StartActivity", "execute", "StartActivity execute.", WorkflowContext.LogType.INFO, (short)20);
		activityOutput.setResult("NEXT");
	}

	@Override
	public IProperty getProperty(String activityName, String property) {
		return null;
	}
}
