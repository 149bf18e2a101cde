/*
 * Runs the sub-workflow named by the method name as one step, sharing the caller's
 * WorkflowContext. The step name is pushed on the context's sub-workflow stack first and popped in
 * finally, even when execution throws; the exception still propagates.
 */
package PrireDex.Workflow.Activity;

import PrireDex.Workflow.Engine.SubWorkflowManager;
import PrireDex.Workflow.Engine.WorkflowContainer;
import PrireDex.Workflow.Engine.WorkflowContext;

public class SubWorkflowActivity implements IActivity{
  @Override
  public void execute(String p_name, String p_methodName,
      WorkflowContext p_context, IProperty p_property,
      ActivityOutput p_activityOutput) throws Exception 
  {
    
    WorkflowContainer l_container = null;
    
    try{
      p_context.pushSubWorkflowStack(p_name);
          
      p_context.writeLog("SubWorkflowActivity", "execute", "SubWorkflowActivity execute.", WorkflowContext.LogType.INFO, (short)20);
      
      l_container = SubWorkflowManager.getInstance().getSubWorkflowContainer(p_methodName);
      
      l_container.execute(p_context);
      // The step's result is FALSE once the sub-workflow returns normally.
      p_activityOutput.setResult("FALSE");
    }finally{
      p_context.popSubWorkflowStack();
    }
    
    
  }

  @Override
  public IProperty getProperty(String p_method, String p_property) {
    return null;
  }
  
}
