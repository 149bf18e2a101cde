/*
 * Marks an exception step in a workflow: it logs at level 20 and answers NEXT, and has no
 * configuration, so getProperty returns null.
 */
package PrireDex.Workflow.Activity;

import PrireDex.Workflow.Engine.WorkflowContext;
import PrireDex.Workflow.Engine.WorkflowContext.LogType;

public class ExceptionActivity implements IActivity {

  @Override
  public void execute(String p_name, String p_methodName, WorkflowContext p_workflowContext, IProperty p_property, ActivityOutput p_activityOutput) throws Exception {
    p_workflowContext.writeLog("ExceptionActivity", "execute", "ExceptionActivity execute.", LogType.INFO, (short) 20);
    p_activityOutput.setResult("NEXT");
  }

  @Override
  public IProperty getProperty(String p_method, String p_property) {
    return null;
  }
}
