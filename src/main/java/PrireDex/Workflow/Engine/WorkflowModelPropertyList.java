/*
 * Holds one row of the refresh query: application, model type, model name and deployment date, as
 * public fields filled by the constructor.
 */
package PrireDex.Workflow.Engine;

import java.util.Date;

public class WorkflowModelPropertyList {
	public String appName;
	public String workflowType;
	public String workflowName;
	public Date releasedDate;
	
	public WorkflowModelPropertyList(String p_appName, String p_workflowType, String p_workflowName, Date p_releasedDate){
		appName = p_appName;
		workflowType = p_workflowType;
		workflowName = p_workflowName;
		releasedDate = p_releasedDate;
	}
}
