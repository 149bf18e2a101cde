/*
 * Turns code from an IWorkflowCodeProvider into an IWorkflow by choosing a builder from the
 * provider's reported code type. Only the XML builder exists, and a new one is created for each
 * load. The refresh list is passed straight through from the provider.
 */
package PrireDex.Workflow.Engine;

import java.util.ArrayList;

public class WorkflowLoader {
	private IWorkflowCodeProvider codeProvider = null;
	
	public WorkflowLoader(IWorkflowCodeProvider p_codeProvider) {
		codeProvider = p_codeProvider;
	}
	
	public IWorkflow loadWorkflow(String p_applicationName, String p_workflowType, String p_workflowName, String p_event, long p_deployedTime) throws Exception {
		IWorkflow l_result = null;
		IWorkflowBuilder l_workflowBuilder = null;
		
		// BINARY and CLASS have no builder and are reported as unsupported. Any unlisted type falls
		// through into TEXT and uses the XML builder.
		switch (codeProvider.getCodeType(p_applicationName, p_workflowType, p_workflowName, p_event)) {
			case BINARY:
			case CLASS:
				throw new UnsupportedOperationException("No builder for BINARY or CLASS workflow code: " + p_workflowName);
			default:
			case TEXT:
				l_workflowBuilder = new XmlWorkflowBuilder(codeProvider);
				break;
		}
		
		l_result = l_workflowBuilder.buildWorkflow(p_applicationName, p_workflowType, p_workflowName, p_event, p_deployedTime);

		return l_result;
	}
	
	/**
	 * Sub-workflows are looked up by name alone. Empty strings are passed for application, type
	 * and event when asking for the code type, and the builder's two-argument overload is used.
	 */
	public IWorkflow loadSubWorkflow(String p_subWorkflowName, long p_deployedTime) throws Exception {
		IWorkflow l_result = null;
		IWorkflowBuilder l_workflowBuilder = null;
		
		switch (codeProvider.getCodeType("", "", p_subWorkflowName, "")) {
			case BINARY:
			case CLASS:
				throw new UnsupportedOperationException("No builder for BINARY or CLASS workflow code: " + p_subWorkflowName);
			default:
			case TEXT:
				l_workflowBuilder = new XmlWorkflowBuilder(codeProvider);
				break;
		}
		
		l_result = l_workflowBuilder.buildWorkflow(p_subWorkflowName, p_deployedTime);
		
		return l_result;
	}
	
	public ArrayList<WorkflowList> getRefreshList() {
		return codeProvider.getRefreshList();
	}
}
