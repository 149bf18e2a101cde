/*
 * Runs a workflow as a chain of flow activities, starting from the given activity. Its default
 * variables are first copied into the context without overwriting values already there. A
 * sub-workflow keeps its variables under its own name. Each step executes the current activity,
 * then asks it for the next one using the context.
 */
package PrireDex.Workflow.Engine;

import java.util.HashMap;
import java.util.Iterator;

/**
 * XML workflow class is implemented workflow. This class will interpret the target xml code and executes each activities and call appropriate event methods.
 *
 */
public class XmlWorkflow implements IWorkflow {
	private final FlowActivity startActivity;
	private final HashMap<String, String> workflowVariables;
	private WorkflowAttribute workflowAttribute = null;
	/**
	 * Chooses between top-level and name-scoped sub-workflow variables, and is passed to each
	 * activity's execute.
	 */
	private final boolean isSubWorkflow;
	private final String name;

	public XmlWorkflow(String p_name, FlowActivity p_flowactivity, HashMap<String, String> p_workflowVariables, WorkflowAttribute p_workflowAttribute, boolean p_isSubWorfklow) {
		this.startActivity = p_flowactivity;
		this.workflowVariables = p_workflowVariables;
		this.workflowAttribute = p_workflowAttribute;
		this.name = p_name;
		this.isSubWorkflow = p_isSubWorfklow;
	}

	/**
	 * Initializes worfklow context and workflow variables.
	 *
	 * @param p_workflowContext
	 *            WorkflowContext which contains the context of the workflow.
	 */
	private void initializeWorkflowContext(WorkflowContext p_workflowContext) {
		String l_key = null;
		String l_value = null;

		Iterator<String> l_keyList = workflowVariables.keySet().iterator();

		// Defaults only fill gaps. A variable the context already holds, for example one set by a
		// caller, keeps its value.
		if (!isSubWorkflow) {
			while (l_keyList.hasNext()) {
				l_key = l_keyList.next();
				l_value = workflowVariables.get(l_key);

				if (!p_workflowContext.hasWorkflowVariable(l_key)) {
					p_workflowContext.setWorkflowVariable(l_key, l_value);
				}
			}
		} else {
			while (l_keyList.hasNext()) {
				l_key = l_keyList.next();
				l_value = workflowVariables.get(l_key);

				if (!p_workflowContext.hasSubWorkflowVariable(name, l_key)) {
					p_workflowContext.setSubWorkflowVariable(name, l_key, l_value);
				}
			}
		}
	}

	@Override
	public void execute(WorkflowContext p_workflowContext) throws Exception {
		initializeWorkflowContext(p_workflowContext);

		FlowActivity l_curActivity = null;
		l_curActivity = startActivity;

		// startActivity must not be null, because it is executed before any check.
		while (true) {
			p_workflowContext.writeLog("XmlWorkflow", "execute", "Current Activity Name : " + l_curActivity.getName() + ", Current Activity Type : " + l_curActivity.getType(), WorkflowContext.LogType.INFO, (short) 20);
			l_curActivity.execute(p_workflowContext, isSubWorkflow);
			l_curActivity = l_curActivity.getNextFlowActivity(p_workflowContext);
			// The loop stops when there is no next activity or the next one is named "Terminate".
			// The Terminate activity itself is never executed.
			if (l_curActivity == null || l_curActivity.getName().equals("Terminate")) {
				break;
			}

			p_workflowContext.writeLog("XmlWorkflow", "execute", "Next Activity Name : " + l_curActivity.getName() + ", Next Activity Type : " + l_curActivity.getType(), WorkflowContext.LogType.INFO, (short) 20);
		}
	}

	@Override
	public WorkflowAttribute getWorkflowAttribute() {
		return this.workflowAttribute;
	}
	
	public boolean isSubWorkflow()
	{
		return this.isSubWorkflow;
	}
}
