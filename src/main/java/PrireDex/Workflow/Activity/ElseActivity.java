/*
 * A do-nothing activity that only logs that it ran and always routes to "NEXT"; it takes no
 * properties, so getProperty returns null.
 */
package PrireDex.Workflow.Activity;

import PrireDex.Workflow.Engine.WorkflowContext;
import PrireDex.Workflow.Engine.WorkflowContext.LogType;

public class ElseActivity implements IActivity
{

	@Override
	public void execute(String p_name, String p_methodName, WorkflowContext p_context, IProperty p_property,
			ActivityOutput p_activityOutput)
	{
		p_context.writeLog("ElseActivity", "execute", "ElseActivity execute.", LogType.INFO, (short) 20);
		p_activityOutput.setResult("NEXT");
	}

	@Override
	public IProperty getProperty(String p_method, String p_property)
	{
		return null;
	}

}
