/*
 * Runs one workflow, identified by application, type, name and event, against a context that
 * carries its variables, logger name and data access. The constructor builds the WorkflowContext,
 * attaches the model property from WorkflowModelPropertyManager, then asks WorkflowManager for the
 * container. A missing workflow does not fail construction: it sets the error flag and message and
 * leaves the container null, so callers should check isError before execute. Values given to the
 * variable setters are stored on the context and are visible to the workflow when execute runs.
 */
package PrireDex.Workflow.Engine;

import PrireDex.PeakPerformance.Utility.Logger.LogExecuter;
import PrireDex.PeakPerformance.Utility.StringHandler;
import PrireDex.Workflow.Activity.Variable;
import PrireDex.Workflow.Exception.WorkflowNotFoundException;

public class WorkflowExecuter {
	private WorkflowContext workflowContext = null;
	private WorkflowContainer workflowContainer = null;
		
	private final String appName;
	private final String workflowType;
	private final String workflowName;
	private final String event;
	private String dasName = null;
	private String logName = null;
	/**
	 * Set only when init cannot find the workflow; errorMessage then names the four lookup keys.
	 */
	private boolean error = false;
	private String errorMessage = null;

	public WorkflowExecuter(
		String p_appName,
		String p_workflowType,
		String p_workflowName,
		String p_event,
		String p_dasName,
		String p_loggerName
	) throws Exception {
		appName = p_appName;
		workflowType = p_workflowType;
		workflowName = p_workflowName;
		event = p_event;
		dasName = p_dasName;
		logName = p_loggerName;
		
		workflowContext = new WorkflowContext(appName, workflowType, workflowName, event);
		workflowContext.setLogName(logName);
		workflowContext.setWorkflowModelProperty(
				WorkflowModelPropertyManager.getInstance().getWorkflowModelProperty(appName, workflowType, workflowName));

		init();
	}
	
	/**
	 * Looks up the container only while it is still null. A WorkflowNotFoundException is recorded
	 * rather than thrown, while any other exception is logged and rethrown out of the constructor.
	 */
	private void init() throws Exception {
		WorkflowManager l_workflowManager = null;
		
		if (workflowContainer == null) {
			l_workflowManager = WorkflowManager.getWorkflowManager();
			
			try {
				workflowContainer = l_workflowManager.getWorkflowContainer(appName, workflowType, workflowName, event);
			} catch (WorkflowNotFoundException wnfe) {
				error = true;
				errorMessage = "Cannot find the workflow, for application name is " + appName + ", "
						+ "and workflow type is " + workflowType + ", "
						+ "and workflow name is " + workflowName + ", "
						+ "and method name is " + event + ". ";
				LogExecuter.getInstance().write(logName, errorMessage, (short) 10);
			} catch (Exception e) {
				LogExecuter.getInstance().write(logName, StringHandler.getStackTrace(e), (short) 10);
				throw e;
			}
		}
	}

	public String getApplicationName() {
		return appName;
	}
	
	public String getWorkflowName() {
		return workflowName;
	}

	public String getWorkflowType() {
		return workflowType;
	}
	
	public String getMethod() {
		return event;
	}

	public void setUserVariable(String p_variableName, Object p_value) {
		workflowContext.setUserVariable(p_variableName, p_value);
	}

	public Object getUserVariable(String p_variableName) {
		return workflowContext.getUserVariable(p_variableName);
	}
	
	/**
	 * Each overload passes its value type straight to the context; how it is stored is decided by
	 * WorkflowContext.
	 */
	public void setWorkflowVariable(String p_variableName, String p_value) {
		workflowContext.setWorkflowVariable(p_variableName, p_value);
	}
	
	public void setWorkflowVariable(String p_variableName, Variable p_value) {
		workflowContext.setWorkflowVariable(p_variableName, p_value);
	}
	
	public void setWorkflowVariable(String p_variableName, long p_value) {
		workflowContext.setWorkflowVariable(p_variableName, p_value);
	}
	
	public void setWorkflowVariable(String p_variableName, double p_value) {
		workflowContext.setWorkflowVariable(p_variableName, p_value);
	}
	
	public void setWorkflowVariable(String p_variableName, boolean p_value) {
		workflowContext.setWorkflowVariable(p_variableName, p_value);
	}
	
	public Variable getWorkflowVariable(String p_variableName) {
		return workflowContext.getWorkflowVariable(p_variableName);
	}
	
	/**
	 * Opens data access on the context under dasName, runs the container, and closes data access
	 * in finally, even when the workflow is missing or fails. Every exception is logged under
	 * logName and rethrown.
	 */
	public void execute() throws Exception {
		try {
			workflowContext.setDAS(dasName);
			
			// A container left null by init surfaces here as WorkflowNotFoundException, so execute
			// fails even when the caller never checked isError.
			if (workflowContainer == null) {
				String l_message = 
					"There is no workflow for [" + appName + "] for the application and " +
					"[" + workflowType + "] for workflow type and " + 
					"[" + workflowName + "] for workflow name and " +
					"[" + event + "] for event name.";
				LogExecuter.getInstance().write(logName, l_message, (short) 10);
				throw new WorkflowNotFoundException(l_message);
			}
			
			workflowContainer.execute(workflowContext);
		} catch (Exception e) {
			LogExecuter.getInstance().write(logName, StringHandler.getStackTrace(e), (short) 10);
			throw e;
		} finally {
			workflowContext.closeDAS();
		}
	}
	
	public boolean isError() {
		return error;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
}
