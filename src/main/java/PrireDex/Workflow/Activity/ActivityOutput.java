package PrireDex.Workflow.Activity;

import PrireDex.Workflow.Engine.WorkflowContext;

import java.util.HashMap;
import java.util.Set;

/**
 * Responsible for set property and return value in process flow.
 * 
 * 
 */
public class ActivityOutput {

	/**
	 * The Enum OutputScope.
	 * 
	 */
	public enum OutputScope {

		/** The LOCAL. */
		LOCAL,
		/** The GLOBAL. */
		GLOBAL
	}

	/** The name. name of the activity*/
	private final String name;
	/**
	 * Result of the activity, e.g. NEXT or FALSE. Defaults to NEXT.
	 */
	private String result = "NEXT";

	/** The outputs are activity output value as variable. */
	private HashMap<String, Variable> outputs = new HashMap<String, Variable>();

	/**
	 * The workflow context receives the output values with global scope.
	 */
	private WorkflowContext workflowContext = null;

	/**
	 * This variable tracks whether the workflow is a sub workflow.
	 */
	private boolean isSubworkflow = false;

	/**
	 * This constructor to create the activity output.
	 * 
	 * @param p_name
	 *            the p_name
	 * @param p_workflowContext
	 *            the p_workflow context
	 */
	public ActivityOutput(String p_name, WorkflowContext p_workflowContext) {

		this.name = p_name;
		// The context is used only when an output is set with GLOBAL scope.
		this.workflowContext = p_workflowContext;
	}

	/**
	 * This method return the name of the activity.
	 * 
	 * @return name of the instance
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * This method return the value of the property.
	 * 
	 * @param p_variableName
	 *            name of the variable of activity
	 * @return Value object of activity.
	 */
	public Variable getOutputValue(String p_variableName) {
		return this.outputs.get(p_variableName);
	}

	/**
	 * This method return the keys of the activity output.
	 * 
	 * @return names of the output variables.
	 */
	public Set<String> getOutputKey() {
		Set<String> l_result = null;

		// This is the map's live key view. Later outputs show up in it, and removing a key here
		// removes that output.
		l_result = this.outputs.keySet();

		return l_result;
	}

	/**
	 * This method added the string variable and its value in the activity.
	 * 
	 * @param p_variableName
	 *            name of the variable
	 * @param p_value
	 *            string value to be add
	 */
	public void setOutputValue(String p_variableName, String p_value) {

		if (p_value == null) {
			// The typed local selects the Variable overload, because a bare null literal would
			// match several overloads and not compile. A null is stored under the name, so
			// getOutputValue returns null just as it does for an unknown name.
			Variable l_nullVariable = null;
			this.setOutputValue(p_variableName, l_nullVariable);
		} else {
			this.setOutputValue(p_variableName, new Variable(
					Variable.VariableType.VALUE, p_variableName, p_value, "",
					Variable.VariableDatatype.STRING));
		}

	}

	
	/**
	 * This method added the string array variable and its value in the activity.
	 * 
	 * @param p_variableName
	 *            name of the variable
	 * @param p_value
	 *            string value to be add
	 */
	public void setOutputValue(String p_variableName, String[] p_value) {
		this.setOutputValue(p_variableName, new Variable(
				Variable.VariableType.VALUE, p_variableName, p_value, "",
				Variable.VariableDatatype.STRING));
	}	
	
	/**
	 * This method added the long variable and its value in the activity.
	 * 
	 * @param p_variableName
	 *            name of the variable
	 * @param p_value
	 *            long value to be add
	 */
	public void setOutputValue(String p_variableName, long p_value) {
		// Numbers and booleans are stored as text. 42 gives "42" as INT, 1.5 gives "1.5" and 3.0
		// gives "3.0" as FLOAT, and true gives "true" as BOOLEAN.
		this.setOutputValue(p_variableName, new Variable(
				Variable.VariableType.VALUE, p_variableName, String
						.valueOf(p_value), "", Variable.VariableDatatype.INT));
	}

	/**
	 * This method added the long array variable and its value in the activity.
	 * 
	 * @param p_variableName
	 *            name of the variable
	 * @param p_value
	 *            long value to be add
	 */	
	public void setOutputValue(String p_variableName, long[] p_value) {
		this.setOutputValue(p_variableName, new Variable(
				Variable.VariableType.VALUE, p_variableName, p_value, "",
				Variable.VariableDatatype.INT));
	}	
	
	/**
	 * This method added the double variable and its value in the activity.
	 * 
	 * @param p_variableName
	 *            name of the variable
	 * @param p_value
	 *            double value to be add
	 */
	public void setOutputValue(String p_variableName, double p_value) {
		this.setOutputValue(p_variableName, new Variable(
				Variable.VariableType.VALUE, p_variableName, String
						.valueOf(p_value), "", Variable.VariableDatatype.FLOAT));
	}
	
	/**
	 * This method added the double array variable and its value in the activity.
	 * 
	 * @param p_variableName
	 *            name of the variable
	 * @param p_value
	 *            double value to be add
	 */	
	public void setOutputValue(String p_variableName, double[] p_value) {
		this.setOutputValue(p_variableName, new Variable(
				Variable.VariableType.VALUE, p_variableName, p_value, "",
				Variable.VariableDatatype.FLOAT));
	}

	/**
	 * This method added the boolean variable and its value in the activity.
	 * 
	 * @param p_variableName
	 *            name of the variable
	 * @param p_value
	 *            boolean value to be add
	 */
	public void setOutputValue(String p_variableName, boolean p_value) {
		this.setOutputValue(p_variableName, new Variable(
				Variable.VariableType.VALUE, p_variableName, String
						.valueOf(p_value), "",
				Variable.VariableDatatype.BOOLEAN));
	}

	/**
	 * This method added the variable variable and its value in the activity.
	 * 
	 * @param p_variableName
	 *            name of the variable
	 * @param p_value
	 *            variable value to be add
	 */
	public void setOutputValue(String p_variableName, Variable p_value) {
		// An output set without a scope is always local.
		this.setOutputValue(p_variableName, p_value, OutputScope.LOCAL);
	}

	/**
	 * This method added the variable and its value in the activity; with
	 * global scope it is also set in the workflow context.
	 * 
	 * @param p_variableName
	 *            name of the variable
	 * @param p_value
	 *            variable value to be add
	 * @param p_outputScope
	 *            local or global
	 */

	public void setOutputValue(String p_variableName, Variable p_value,
			OutputScope p_outputScope) {

		if (p_value != null) {
			// The variable is stamped with this activity's name first, so the workflow context
			// also receives the stamped variable.
			p_value.setActivityName(this.name);
		}

		// GLOBAL writes to the workflow context as well, so the context must not be null. The
		// local map is updated for both scopes.
		if (p_outputScope == OutputScope.GLOBAL) {
			this.workflowContext
					.setWorkflowVariable(p_variableName, p_value);
		}

		this.outputs.put(p_variableName, p_value);
	}

	/**
	 * This method set the result of the variable.
	 * 
	 * @param p_result
	 *            value of the result.
	 */
	public void setResult(String p_result) {
		// The value is not checked. Break and Continue set "FALSE" here.
		this.result = p_result;
	}

	/**
	 * This method return the result of the variable.
	 * 
	 * @return value of the result.
	 */
	public String getResult() {
		return this.result;
	}

	/**
	 * Sets whether the workflow is a sub workflow.
	 * 
	 * @param p_isSubworkflow
	 */
	public void setIsSubworkfow(boolean p_isSubworkflow) {
		this.isSubworkflow = p_isSubworkflow;
	}

	/**
	 * Checks if is sub workflow.
	 * 
	 * @return the flag is sub workflow.
	 */
	public boolean isSubworkflow() {
		return isSubworkflow;
	}
}
