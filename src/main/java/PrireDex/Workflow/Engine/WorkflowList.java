/*
 * Holds one refresh-list entry: either a top-level workflow keyed by application, type, name and
 * event, or a sub-workflow keyed by name alone, each with a deploy time in milliseconds.
 */
package PrireDex.Workflow.Engine;

public class WorkflowList {
	private String applicationName = null;
	private String workflowType = null;
	private String workflowName = null;
	private String eventName = null;
	/**
	 * -1 marks an unknown deploy time, which the database providers set when the stored date is
	 * null.
	 */
	private long deployedTime = -1;
	private String subWorkflowName = null;
	
	public WorkflowList(String p_applicationName, String p_workflowType, String p_workflowName, String p_event, long p_deployedTime) {
		applicationName = p_applicationName;
		workflowType = p_workflowType;
		workflowName = p_workflowName;
		eventName = p_event;
		deployedTime = p_deployedTime;
	}
	
	/**
	 * Sub-workflow form; the four top-level keys stay null.
	 */
	public WorkflowList(String p_subWorkflowName, long p_deployedTime) {
		subWorkflowName = p_subWorkflowName;
		deployedTime = p_deployedTime;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public String getWorkflowType() {
		return workflowType;
	}
	
	public String getWorkflowName() {
		return workflowName;
	}
	
	public String getEventName() {
		return eventName;
	}
	
	public long getDeployedTime() {
		return deployedTime;
	}
	
	public String getSubWorkflowName() {
		return subWorkflowName;
	}
}
