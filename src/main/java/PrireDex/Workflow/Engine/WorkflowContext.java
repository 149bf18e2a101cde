package PrireDex.Workflow.Engine;

import PrireDex.PeakPerformance.DAS2.DBHandler.DAS2;
import PrireDex.PeakPerformance.Utility.Logger.LogExecuter;
import PrireDex.PeakPerformance.Utility.StringHandler;
import PrireDex.Workflow.Activity.ActivityOutput;
import PrireDex.Workflow.Activity.Variable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.Stack;

/**
 * Holds the state of one workflow run: activity outputs, user, workflow and subworkflow variables,
 * the subworkflow stack, the DAS objects and the logger.
 */
public class WorkflowContext {

	/**
	 * Insertion order is kept, so getActivityList iterates in the order activities first reported
	 * output. Storing an output again under the same key replaces it but keeps its place.
	 */
	private LinkedHashMap<String, ActivityOutput> activityList = new LinkedHashMap<String, ActivityOutput>();
	private HashMap<String, Object> userVariable = new HashMap<String, Object>();
	private HashMap<String, Variable> workflowVariable = new HashMap<String, Variable>();

	private final String applicationName;
	private final String workflowType;
	private final String workflowName;
	private final String eventName;
	private final String workflowKey;
	private String logName = null;
	private String dasName = null;
	private DAS2 das = null;
	private ArrayList<DAS2> newDaslist = new ArrayList<DAS2>();
	private HashMap<String, DAS2> otherDaslist = new HashMap<String, DAS2>();

	public enum LogType {
		INFO, ERROR, WARNING
	}

	/**
	 * The same DEL character separates the parts of workflowKey and splits the names given to
	 * setWorkflowVariable and getSubWorkflowVariable(String). Any name holding it is split there.
	 */
	private char delimeter = 127;

	private Object workflowModelProperty = null;
	/**
	 * Each entry is the full dotted path of a running subworkflow, with the innermost on top.
	 */
	private Stack<String> subWorkflowStack = new Stack<String>();
	/**
	 * Keyed by subworkflow path as taken from the stack top, or by the text before the DEL in a
	 * combined name.
	 */
	private HashMap<String, HashMap<String, Variable>> subWorkflowVariable = new HashMap<String, HashMap<String, Variable>>();

	private LogExecuter logExecuter = null;
	private LogExecuter.LogWriter loggerInfo = null;

	private String contextTid = null;

	private final String PrireDex_PeakPerformance_R2R_Definition_Constants_WorkflowContextItems_TID = "TID";

	public WorkflowContext(String p_applicationName, String p_workflowType, String p_workflowName, String p_eventName) {
		applicationName = p_applicationName;
		workflowType = p_workflowType;
		workflowName = p_workflowName;
		eventName = p_eventName;
		// Example: application "App", type "T" and workflow "W" give "App" + DEL + "T" + DEL +
		// "W".
		workflowKey = applicationName + delimeter + workflowType + delimeter + p_workflowName;
	}

	/**
	 * This method returns application name.
	 * 
	 * @return application name of this workflow.
	 */
	public String getApplicationName() {

		return applicationName;
	}

	/**
	 * This method returns workflow type.
	 * 
	 * @return workflow type of this workflow.
	 */
	public String getWorkflowType() {

		return workflowType;
	}

	/**
	 * This method returns workflow name of this workflow.
	 * 
	 * @return workflow name of this workflow.
	 */
	public String getWorkflowName() {

		return workflowName;
	}

	/**
	 * This method returns event name of this workflow.
	 * 
	 * @return event name of this workflow.
	 */
	public String getEventName() {

		return eventName;
	}

	/**
	 * This method returns key of this workflow. workflow key generate using application name, workflow type, workflow name.
	 * 
	 * @return key of this workflow.
	 */
	public String getWorkflowKey() {

		return workflowKey;
	}

	/**
	 * This method adds activity's result value to context.
	 */
	public void addActivityOutput(ActivityOutput p_activityOutput) {

		if (!subWorkflowStack.isEmpty()) {
			// Inside a subworkflow the output is stored under the current path plus ".", e.g.
			// "A.B.calc" for activity "calc". getActivityOutput, getActivityVariable and
			// getActivityResult add the same prefix, so an output is found only while the same
			// path is on top of the stack.
			activityList.put(subWorkflowStack.peek() + "." + p_activityOutput.getName(), p_activityOutput);

		} else {
			activityList.put(p_activityOutput.getName(), p_activityOutput);
		}
	}

	/**
	 * This method gets activity's result from context.
	 * 
	 * @param p_activityName
	 *            name of activity
	 * @return if p_activityName is exist, return activity's result vale otherwise return null.
	 */
	public ActivityOutput getActivityOutput(String p_activityName) {

		if (!subWorkflowStack.isEmpty()) {
			return activityList.get(subWorkflowStack.peek() + "." + p_activityName);
		} else {
			return activityList.get(p_activityName);
		}
	}

	Set<String> getActivityList() {

		return activityList.keySet();
	}

	/**
	 * This method sets workflow's variable value.
	 */
	public void setWorkflowVariable(String p_variableName, Variable p_value) {
		int l_index = -1;

		// A DEL character marks a subworkflow variable. The text before the first DEL is the
		// subworkflow key and the rest is the variable name, so "A" + DEL + "x" sets "x" in the
		// map of subworkflow "A". Any later DEL stays in the variable name.
		l_index = p_variableName.indexOf(delimeter);
		// DEL char(127) is not exist into p_variableName.
		if (l_index == -1) {
			workflowVariable.put(p_variableName, p_value);
		} else {
			String l_subWorkflowName = p_variableName.substring(0, l_index);
			String l_variableName = p_variableName.substring(l_index + 1, p_variableName.length());

			HashMap<String, Variable> l_subVariables = subWorkflowVariable.get(l_subWorkflowName);
			if (l_subVariables == null) {
				l_subVariables = new HashMap<String, Variable>();
				l_subVariables.put(l_variableName, p_value);
				subWorkflowVariable.put(l_subWorkflowName, l_subVariables);
			} else {
				l_subVariables.put(l_variableName, p_value);
			}
		}
	}

	/**
	 * This method sets workflow's variable value.
	 */
	public void setWorkflowVariable(String p_variableName, String p_value) {
		int l_index = -1;
		Variable l_variable = null;

		l_index = p_variableName.indexOf(delimeter);
		// DEL char(127) is not exist into p_variableName.
		if (l_index == -1) {
			l_variable = new Variable(Variable.VariableType.VALUE, p_variableName, p_value, "", Variable.VariableDatatype.STRING);
			workflowVariable.put(p_variableName, l_variable);
		} else {
			String l_subWorkflowName = p_variableName.substring(0, l_index);
			String l_variableName = p_variableName.substring(l_index + 1, p_variableName.length());

			HashMap<String, Variable> l_subVariables = subWorkflowVariable.get(l_subWorkflowName);
			l_variable = new Variable(Variable.VariableType.VALUE, l_variableName, p_value, "", Variable.VariableDatatype.STRING);

			if (l_subVariables == null) {
				l_subVariables = new HashMap<String, Variable>();
				l_subVariables.put(l_variableName, l_variable);
				subWorkflowVariable.put(l_subWorkflowName, l_subVariables);
			} else {
				l_subVariables.put(l_variableName, l_variable);
			}
		}
	}

	/**
	 * This method sets workflow's variable value.
	 */
	public void setWorkflowVariable(String p_variableName, long p_value) {
		int l_index = -1;
		Variable l_variable = null;

		l_index = p_variableName.indexOf(delimeter);
		// DEL char(127) is not exist into p_variableName.
		if (l_index == -1) {
			// Values are stored as text: a long 3 becomes "3" typed INT, a double 2.5 becomes
			// "2.5" typed FLOAT, and a boolean becomes "true" or "false" typed BOOLEAN.
			l_variable = new Variable(Variable.VariableType.VALUE, p_variableName, String.valueOf(p_value), "", Variable.VariableDatatype.INT);
			workflowVariable.put(p_variableName, l_variable);
		} else {
			String l_subWorkflowName = p_variableName.substring(0, l_index);
			String l_variableName = p_variableName.substring(l_index + 1, p_variableName.length());

			HashMap<String, Variable> l_subVariables = subWorkflowVariable.get(l_subWorkflowName);
			l_variable = new Variable(Variable.VariableType.VALUE, l_variableName, String.valueOf(p_value), "", Variable.VariableDatatype.INT);

			if (l_subVariables == null) {
				l_subVariables = new HashMap<String, Variable>();
				l_subVariables.put(l_variableName, l_variable);
				subWorkflowVariable.put(l_subWorkflowName, l_subVariables);
			} else {
				l_subVariables.put(l_variableName, l_variable);
			}
		}
	}

	/**
	 * This method sets workflow's variable value.
	 */
	public void setWorkflowVariable(String p_variableName, double p_value) {
		int l_index = -1;
		Variable l_variable = null;

		l_index = p_variableName.indexOf(delimeter);
		// DEL char(127) is not exist into p_variableName.
		if (l_index == -1) {
			l_variable = new Variable(Variable.VariableType.VALUE, p_variableName, String.valueOf(p_value), "", Variable.VariableDatatype.FLOAT);
			workflowVariable.put(p_variableName, l_variable);
		} else {
			String l_subWorkflowName = p_variableName.substring(0, l_index);
			String l_variableName = p_variableName.substring(l_index + 1, p_variableName.length());

			HashMap<String, Variable> l_subVariables = subWorkflowVariable.get(l_subWorkflowName);
			l_variable = new Variable(Variable.VariableType.VALUE, l_variableName, String.valueOf(p_value), "", Variable.VariableDatatype.FLOAT);

			if (l_subVariables == null) {
				l_subVariables = new HashMap<String, Variable>();
				l_subVariables.put(l_variableName, l_variable);
				subWorkflowVariable.put(l_subWorkflowName, l_subVariables);
			} else {
				l_subVariables.put(l_variableName, l_variable);
			}
		}
	}

	/**
	 * This method sets workflow's variable value.
	 */
	public void setWorkflowVariable(String p_variableName, boolean p_value) {
		int l_index = -1;
		Variable l_variable = null;

		l_index = p_variableName.indexOf(delimeter);
		// DEL char(127) is not exist into p_variableName.
		if (l_index == -1) {
			l_variable = new Variable(Variable.VariableType.VALUE, p_variableName, String.valueOf(p_value), "", Variable.VariableDatatype.BOOLEAN);
			workflowVariable.put(p_variableName, l_variable);
		} else {
			String l_subWorkflowName = p_variableName.substring(0, l_index);
			String l_variableName = p_variableName.substring(l_index + 1, p_variableName.length());

			HashMap<String, Variable> l_subVariables = subWorkflowVariable.get(l_subWorkflowName);
			l_variable = new Variable(Variable.VariableType.VALUE, l_variableName, String.valueOf(p_value), "", Variable.VariableDatatype.BOOLEAN);

			if (l_subVariables == null) {
				l_subVariables = new HashMap<String, Variable>();
				l_subVariables.put(l_variableName, l_variable);
				subWorkflowVariable.put(l_subWorkflowName, l_subVariables);
			} else {
				l_subVariables.put(l_variableName, l_variable);
			}
		}
	}

	/**
	 * This method sets a user variable's value.
	 */
	public void setUserVariable(String p_variableName, Object p_value) {

		userVariable.put(p_variableName, p_value);
	}

	void setLogName(String p_logName) {

		logName = p_logName;

		// writeLog outputs nothing until this runs, because loggerInfo stays null up to here.
		logExecuter = LogExecuter.getInstance();
		loggerInfo = logExecuter.getLoggerInfo(logName);

	}

	/**
	 * This method returns a variable from an activity's output.
	 * 
	 * @param p_activityName
	 *            name of activity
	 * @param p_variableName
	 *            name of variable
	 * @return if activity is exist and variable is exist into activity, this method return value of variable otherwise it return null.
	 */
	public Variable getActivityVariable(String p_activityName, String p_variableName) {
		Variable l_result = null;
		ActivityOutput l_activityOutput = null;

		if (!subWorkflowStack.isEmpty()) {
			p_activityName = subWorkflowStack.peek() + "." + p_activityName;
		}
		l_activityOutput = activityList.get(p_activityName);

		if (l_activityOutput != null) {
			l_result = l_activityOutput.getOutputValue(p_variableName);
		} else {
			// A missing activity is logged as an error and gives null. An existing activity
			// without the variable returns whatever getOutputValue gives, and nothing is logged.
			writeLog("WorkflowContext", "getActivityVariable", "There is no activity such as " + p_activityName, LogType.ERROR, (short) 10);
		}

		return l_result;
	}

	Set<String> getActivityOutputKey(String p_activityName) {
		Set<String> l_result = null;

		// Unlike the other activity lookups, no subworkflow prefix is added here. The name must be
		// the stored key, e.g. one taken from getActivityList.
		ActivityOutput l_activityOutput = activityList.get(p_activityName);
		if (l_activityOutput != null) {
			l_result = l_activityOutput.getOutputKey();
		}

		return l_result;
	}

	/**
	 * This method returns activity's result.
	 * 
	 * @param p_activityName
	 *            name of activity
	 * @return if activity is exist, this method return activity's result otherwise it return null.
	 */
	public String getActivityResult(String p_activityName) {
		String l_result = null;
		ActivityOutput l_activityOutput = null;

		if (!subWorkflowStack.isEmpty()) {
			p_activityName = subWorkflowStack.peek() + "." + p_activityName;
		}

		l_activityOutput = activityList.get(p_activityName);
		if (l_activityOutput != null) {
			l_result = l_activityOutput.getResult();
		}

		return l_result;
	}

	/**
	 * This method gets a user variable.
	 * 
	 * @param p_variableName
	 *            name of variable
	 * @return if variable is exist return variable's value otherwise return null.
	 */
	public Object getUserVariable(String p_variableName) {

		return userVariable.get(p_variableName);
	}

	Set<String> getUserVariableKey() {

		return userVariable.keySet();
	}

	/**
	 * This method gets a workflow's variable.
	 * 
	 * @param p_variableName
	 *            name of variable(case sensitive)
	 * @return if variable is exist return variable's value otherwise return null.
	 */
	public Variable getWorkflowVariable(String p_variableName) {
		Variable l_result = null;

		// A variable of the current subworkflow shadows a top-level workflow variable of the same
		// name, and the lookup falls back only when it is absent. Enclosing subworkflows are not
		// searched, because the map is keyed by the full path "A.B", not by "A".
		if (!subWorkflowStack.empty()) {
			String l_subWorkflowName = subWorkflowStack.peek();
			l_result = getSubWorkflowVariable(l_subWorkflowName, p_variableName);

			if (l_result == null) {
				l_result = workflowVariable.get(p_variableName);
			}
		} else {
			l_result = workflowVariable.get(p_variableName);
		}

		return l_result;
	}

	/**
	 * This method returns subworkflow's variable.
	 * 
	 * @param p_key
	 *            subworkflow's variable name.
	 * @return if key is exist, this method return variable otherwise return null.
	 */
	public Variable getSubWorkflowVariable(String p_key) {
		Variable l_result = null;
		int l_index = -1;

		// Without a DEL in the key, an error is logged and null is returned. A missing subworkflow
		// or variable also returns null, but without a log.
		l_index = p_key.indexOf(delimeter);
		// DEL char(127) is not exist into p_key.
		if (l_index == -1) {
			String l_logMsg = p_key + " is not SubWorkflow's Variable Name. Check variable name.(SubWorkflow's Variable name must contain '" + delimeter + "')";
			writeLog("WorkflowContext", "getSubWorkflowVariable(String)", l_logMsg, LogType.ERROR, (short) 10);
		} else {
			String l_subWorkflowName = p_key.substring(0, l_index);
			String l_variableName = p_key.substring(l_index + 1, p_key.length());

			HashMap<String, Variable> l_subVariables = subWorkflowVariable.get(l_subWorkflowName);
			if (l_subVariables != null) {
				l_result = l_subVariables.get(l_variableName);
			}
		}

		return l_result;
	}

	/**
	 * This method returns subworkflow's variable.
	 * 
	 * @param p_subWorkflowName
	 *            subworkflow's name
	 * @param p_variableName
	 *            variable's name
	 * @return if key is exist, this method return variable otherwise return null.
	 */
	public Variable getSubWorkflowVariable(String p_subWorkflowName, String p_variableName) {
		Variable l_result = null;

		HashMap<String, Variable> l_subVariables = subWorkflowVariable.get(p_subWorkflowName);
		if (l_subVariables != null) {
			l_result = l_subVariables.get(p_variableName);
		}

		return l_result;
	}

	Set<String> getWorkflowVariableKey() {

		return workflowVariable.keySet();
	}

	/**
	 * This method returns names of subworkflows.
	 * 
	 * @return set of subworkflow's names
	 */
	public Set<String> getSubWorkflowNames() {

		// Only subworkflows holding at least one variable appear here. The returned set is a live
		// view of the map's keys.
		return subWorkflowVariable.keySet();
	}

	/**
	 * This method returns names of subworkflow's variable
	 * 
	 * @param p_subWorkflowName
	 *            subworkflow's name
	 * @return set of subworkflow's variable
	 */
	public Set<String> getSubWorkflowVariablesKey(String p_subWorkflowName) {
		Set<String> l_result = null;
		HashMap<String, Variable> l_variables = subWorkflowVariable.get(p_subWorkflowName);

		if (l_variables != null) {
			l_result = l_variables.keySet();
		}

		return l_result;
	}

	/**
	 * This method searches the key in the context.
	 * 
	 * @param p_variableName
	 *            name of variable(case sensitive)
	 * @return return true if key is exist otherwise return false
	 */
	public boolean hasWorkflowVariable(String p_variableName) {

		// Checks only the top-level workflow variables. Unlike getWorkflowVariable, it does not
		// consult subworkflow variables.
		return workflowVariable.containsKey(p_variableName);
	}

	/**
	 * This method searches the SubWorkflow's key in the context with SubWorkflowName and variableName.
	 * 
	 * @param p_subWorkflowName
	 *            SubWorkflow name
	 * @param p_variableName
	 *            name of variable(case sensitive)
	 * @return return true if key is exist otherwise return false
	 */
	public boolean hasSubWorkflowVariable(String p_subWorkflowName, String p_variableName) {
		boolean l_result = false;

		HashMap<String, Variable> l_variables = subWorkflowVariable.get(p_subWorkflowName);

		if (l_variables != null) {
			l_result = l_variables.containsKey(p_variableName);
		}

		return l_result;
	}

	/**
	 * This method returns log file's name.
	 * 
	 * @return log file's name
	 */
	public String getLogName() {
		return logName;
	}

	/**
	 * This method returns DAS object to use query.
	 * 
	 * @return DAS object
	 */
	public DAS2 getDAS() {
		return das;
	}

	/**
	 * getNewDAS reuses the name stored here.
	 */
	void setDAS(String p_dasName) throws Exception {

		dasName = p_dasName;
		das = new DAS2(dasName);

	}

	/**
	 * This method returns DAS object that has same DAS Name.
	 * 
	 * @return DAS object
	 */
	public DAS2 getNewDAS() throws Exception {
		// Each call opens a separate DAS2 on the name given to setDAS and keeps it in the list so
		// that closeDAS commits and closes it. The new object is never shared with another call.
		DAS2 l_new = new DAS2(dasName);
		newDaslist.add(l_new);

		return l_new;
	}

	/**
	 * This method returns DAS object that has p_dasName's DAS Name.
	 * 
	 * @return DAS object
	 */
	public DAS2 getDAS(String p_dasName) throws Exception {
		// One object is cached per DAS name, so repeated calls with the same name return the same
		// object. It stays separate from the main DAS even when the name matches.
		DAS2 l_new = otherDaslist.get(p_dasName);
		if (l_new == null) {
			l_new = new DAS2(p_dasName);
			otherDaslist.put(p_dasName, l_new);
		}

		return l_new;
	}

	public void closeDAS() {

		// Every DAS object is committed, not rolled back, before it is closed. Each object has its
		// own try block, so a failure is logged and the remaining objects are still committed and
		// closed. A failed commit is logged and that same object is still closed.
		try {
			if (das != null) {
				das.commit();
				das.close();
			}
		} catch (Exception e) {
			writeLog("WorkflowContext", "closeDAS", StringHandler.getStackTrace(e), LogType.ERROR, (short) 10);
			das.close();
		}

		for (DAS2 l_newDAS : newDaslist) {
			try {
				l_newDAS.commit();
				l_newDAS.close();
			} catch (Exception e) {
				writeLog("WorkflowContext", "closeDAS", StringHandler.getStackTrace(e), LogType.ERROR, (short) 10);
				l_newDAS.close();
			}
		}
		for (DAS2 l_newDAS : otherDaslist.values()) {
			try {
				l_newDAS.commit();
				l_newDAS.close();
			} catch (Exception e) {
				writeLog("WorkflowContext", "closeDAS", StringHandler.getStackTrace(e), LogType.ERROR, (short) 10);
				l_newDAS.close();
			}
		}
	}

	public void writeLog(String p_className, String p_methodName, String p_message, LogType p_type, Short p_mode) {

		// Nothing is written until setLogName has supplied a logger, or after that logger is
		// closed. A message is also dropped when its mode is higher than the logger's mode, e.g. a
		// mode 10 message with the logger at mode 5.
		if (loggerInfo == null || loggerInfo.getClosed() || loggerInfo.getMode() < p_mode.shortValue()) {
			return;
		} else {
			StringBuilder sb = new StringBuilder();

			// Fields are tab separated in this order: type, application, class, method, message,
			// then "[TID:...]" when a TID is known.
			sb.append(p_type);
			sb.append("\t");
			sb.append(applicationName);
			sb.append("\t");
			sb.append(p_className);
			sb.append("\t");
			sb.append(p_methodName);
			sb.append("\t");
			sb.append(p_message);

			// The TID is read once, at the first log line written after a TID variable exists, and
			// then reused. A later change to the TID variable does not show in the log. The lookup
			// goes through getWorkflowVariable, so a subworkflow variable named TID wins if one
			// exists at that moment.
			if (contextTid == null) {
				Variable tid = getWorkflowVariable(PrireDex_PeakPerformance_R2R_Definition_Constants_WorkflowContextItems_TID);

				if (tid != null) {
					contextTid = tid.getValue();
				}
			}

			if (contextTid != null) {
				sb.append("\t[TID:");
				sb.append(contextTid);
				sb.append("]");

			}
			logExecuter.write(logName, sb.toString(), p_mode);
		}
	}

	public void setWorkflowModelProperty(Object p_workflowModelProperty) {

		workflowModelProperty = p_workflowModelProperty;
	}

	public Object getWorkflowModelProperty() {

		return workflowModelProperty;
	}

	/**
	 * Popping an empty stack logs a warning and returns null instead of throwing.
	 */
	public String popSubWorkflowStack() {
		if (!subWorkflowStack.isEmpty()) {
			return subWorkflowStack.pop();
		} else {
			writeLog("WorkflowContext", "popSubWorkflowStack", "Sub workflow stack error on popping : there is no sub workflow.", LogType.WARNING, (short) 10);
			return null;
		}

	}

	public void pushSubWorkflowStack(String p_SubWorkflowName) {

		if (subWorkflowStack.isEmpty()) {
			subWorkflowStack.push(p_SubWorkflowName);
		} else {
			// The stack stores full dotted paths, not bare names. Pushing "A" then "B" leaves
			// "A.B" on top, and popping returns "A.B". Activity keys and subworkflow variable maps
			// are both keyed by this full path.
			subWorkflowStack.push(subWorkflowStack.peek() + "." + p_SubWorkflowName);
		}
	}

	/**
	 * Returns the full dotted path of the innermost subworkflow, or null at top level.
	 */
	public String peekSubWorkflowStack() {

		if (subWorkflowStack.isEmpty()) {
			return null;
		} else {
			return subWorkflowStack.peek();
		}

	}

	public void setSubWorkflowVariable(String p_variableName, String p_value) {

		// Requires a running subworkflow, and the variable goes into the map of the path on top of
		// the stack. Without one, the call only logs an error.
		if (!subWorkflowStack.empty()) {
			String l_subworkflowName = subWorkflowStack.peek();
			Variable l_variable = null;

			HashMap<String, Variable> l_subVariables = subWorkflowVariable.get(l_subworkflowName);

			l_variable = new Variable(Variable.VariableType.VALUE, p_variableName, p_value, "", Variable.VariableDatatype.STRING);

			if (l_subVariables == null) {
				l_subVariables = new HashMap<String, Variable>();
				l_subVariables.put(p_variableName, l_variable);
				subWorkflowVariable.put(l_subworkflowName, l_subVariables);
			} else {
				l_subVariables.put(p_variableName, l_variable);
			}
		} else {
			writeLog("WorkflowContext", "setSubWorkflowVariable(String, String)", "There is no current running SubWorkflow.", LogType.ERROR, (short) 10);
		}
	}

	/**
	 * Writes into the map of the named subworkflow whether or not it is running.
	 * getWorkflowVariable sees it only when the name matches the full stack path, e.g. "A.B".
	 */
	public void setSubWorkflowVariable(String p_subWorkflowName, String p_variableName, String p_value) {

		Variable l_variable = null;

		HashMap<String, Variable> l_subVariables = subWorkflowVariable.get(p_subWorkflowName);

		l_variable = new Variable(Variable.VariableType.VALUE, p_variableName, p_value, "", Variable.VariableDatatype.STRING);

		if (l_subVariables == null) {
			l_subVariables = new HashMap<String, Variable>();
			l_subVariables.put(p_variableName, l_variable);
			subWorkflowVariable.put(p_subWorkflowName, l_subVariables);
		} else {
			l_subVariables.put(p_variableName, l_variable);
		}

	}

	public void setSubWorkflowVariable(String p_variableName, boolean p_value) {

		if (!subWorkflowStack.empty()) {
			String l_subworkflowName = subWorkflowStack.peek();
			Variable l_variable = null;

			HashMap<String, Variable> l_subVariables = subWorkflowVariable.get(l_subworkflowName);

			l_variable = new Variable(Variable.VariableType.VALUE, p_variableName, String.valueOf(p_value), "", Variable.VariableDatatype.BOOLEAN);

			if (l_subVariables == null) {
				l_subVariables = new HashMap<String, Variable>();
				l_subVariables.put(p_variableName, l_variable);
				subWorkflowVariable.put(l_subworkflowName, l_subVariables);
			} else {
				l_subVariables.put(p_variableName, l_variable);
			}
		} else {
			writeLog("WorkflowContext", "setSubWorkflowVariable(String, boolean)", "There is no current running SubWorkflow.", LogType.ERROR, (short) 10);
		}
	}

	public void setSubWorkflowVariable(String p_subWorkflowName, String p_variableName, boolean p_value) {

		Variable l_variable = null;

		HashMap<String, Variable> l_subVariables = subWorkflowVariable.get(p_subWorkflowName);

		l_variable = new Variable(Variable.VariableType.VALUE, p_variableName, String.valueOf(p_value), "", Variable.VariableDatatype.BOOLEAN);

		if (l_subVariables == null) {
			l_subVariables = new HashMap<String, Variable>();
			l_subVariables.put(p_variableName, l_variable);
			subWorkflowVariable.put(p_subWorkflowName, l_subVariables);
		} else {
			l_subVariables.put(p_variableName, l_variable);
		}
	}

	public void setSubWorkflowVariable(String p_variableName, double p_value) {

		if (!subWorkflowStack.empty()) {
			String l_subworkflowName = subWorkflowStack.peek();
			Variable l_variable = null;

			HashMap<String, Variable> l_subVariables = subWorkflowVariable.get(l_subworkflowName);

			l_variable = new Variable(Variable.VariableType.VALUE, p_variableName, String.valueOf(p_value), "", Variable.VariableDatatype.FLOAT);

			if (l_subVariables == null) {
				l_subVariables = new HashMap<String, Variable>();
				l_subVariables.put(p_variableName, l_variable);
				subWorkflowVariable.put(l_subworkflowName, l_subVariables);
			} else {
				l_subVariables.put(p_variableName, l_variable);
			}
		} else {
			writeLog("WorkflowContext", "setSubWorkflowVariable(String, double)", "There is no current running SubWorkflow.", LogType.ERROR, (short) 10);
		}
	}

	public void setSubWorkflowVariable(String p_subWorkflowName, String p_variableName, double p_value) {

		Variable l_variable = null;

		HashMap<String, Variable> l_subVariables = subWorkflowVariable.get(p_subWorkflowName);

		l_variable = new Variable(Variable.VariableType.VALUE, p_variableName, String.valueOf(p_value), "", Variable.VariableDatatype.FLOAT);

		if (l_subVariables == null) {
			l_subVariables = new HashMap<String, Variable>();
			l_subVariables.put(p_variableName, l_variable);
			subWorkflowVariable.put(p_subWorkflowName, l_subVariables);
		} else {
			l_subVariables.put(p_variableName, l_variable);
		}
	}

	public void setSubWorkflowVariable(String p_variableName, long p_value) {

		if (!subWorkflowStack.empty()) {
			String l_subworkflowName = subWorkflowStack.peek();
			Variable l_variable = null;

			HashMap<String, Variable> l_subVariables = subWorkflowVariable.get(l_subworkflowName);

			l_variable = new Variable(Variable.VariableType.VALUE, p_variableName, String.valueOf(p_value), "", Variable.VariableDatatype.INT);

			if (l_subVariables == null) {
				l_subVariables = new HashMap<String, Variable>();
				l_subVariables.put(p_variableName, l_variable);
				subWorkflowVariable.put(l_subworkflowName, l_subVariables);
			} else {
				l_subVariables.put(p_variableName, l_variable);
			}
		} else {
			writeLog("WorkflowContext", "setSubWorkflowVariable(String, long)", "There is no current running SubWorkflow.", LogType.ERROR, (short) 10);
		}
	}

	public void setSubWorkflowVariable(String p_subWorkflowName, String p_variableName, long p_value) {

		Variable l_variable = null;

		HashMap<String, Variable> l_subVariables = subWorkflowVariable.get(p_subWorkflowName);

		l_variable = new Variable(Variable.VariableType.VALUE, p_variableName, String.valueOf(p_value), "", Variable.VariableDatatype.INT);

		if (l_subVariables == null) {
			l_subVariables = new HashMap<String, Variable>();
			l_subVariables.put(p_variableName, l_variable);
			subWorkflowVariable.put(p_subWorkflowName, l_subVariables);
		} else {
			l_subVariables.put(p_variableName, l_variable);
		}
	}

	/**
	 * Unlike the typed overloads, nothing is logged when no subworkflow is running, and the call
	 * is simply ignored.
	 */
	public void setSubWorkflowVariable(String p_variableName, Variable p_variable) {

		if (!subWorkflowStack.empty()) {
			String l_subworkflowName = subWorkflowStack.peek();

			HashMap<String, Variable> l_subVariables = subWorkflowVariable.get(l_subworkflowName);

			if (l_subVariables == null) {
				l_subVariables = new HashMap<String, Variable>();
				l_subVariables.put(p_variableName, p_variable);
				subWorkflowVariable.put(l_subworkflowName, l_subVariables);
			} else {
				l_subVariables.put(p_variableName, p_variable);
			}
		}
	}

	public void setSubWorkflowVariable(String p_subWorkflowName, String p_variableName, Variable p_value) {

		HashMap<String, Variable> l_subVariables = subWorkflowVariable.get(p_subWorkflowName);

		if (l_subVariables == null) {
			l_subVariables = new HashMap<String, Variable>();
			l_subVariables.put(p_variableName, p_value);
			subWorkflowVariable.put(p_subWorkflowName, l_subVariables);
		} else {

			l_subVariables.put(p_variableName, p_value);
		}

	}
}
