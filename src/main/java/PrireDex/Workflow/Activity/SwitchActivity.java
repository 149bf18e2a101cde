/*
 * Chooses a workflow branch key by reading one configured variable and setting its text, one array
 * element, or the array size as the activity result. getProperty parses the XML property text into
 * a SwitchProperty. execute casts the property back to that type, resolves the variable through
 * getVariable, picks the result, logs it and writes it to the output. SwitchProperty is a private
 * inner class, so the property handed to execute has to be one that this class's getProperty
 * built, or the cast throws ClassCastException.
 */
package PrireDex.Workflow.Activity;

import PrireDex.PeakPerformance.Utility.Logger.LogExecuter;
import PrireDex.PeakPerformance.Utility.StringHandler;
import PrireDex.PeakPerformance.Utility.Xml.XmlReader;
import PrireDex.Workflow.Engine.WorkflowContext;
import PrireDex.Workflow.Engine.WorkflowDebugger;

import org.w3c.dom.Node;

public class SwitchActivity implements IActivity {

	@Override
	public void execute(String p_name, String p_methodName, WorkflowContext p_context, IProperty p_property, ActivityOutput p_activityOutput) {
		SwitchProperty l_property = (SwitchProperty)p_property;
		// "Default" survives for a variable that is not found, or an array variable whose constant
		// index is null or empty. Every other path overwrites it.
		String l_result = "Default";
		String l_caseKey = l_property.getVariableName();
		String l_varIndex = l_property.getIndex();
		String l_indexType = l_property.getIndexType();
		String l_variableType = l_property.getVariableType();
		Variable l_variable = null;
		
		// Comes back null when the variable type is neither "variable" nor "userVariable" (this
		// includes the empty string stored for a missing attribute), or when the lookup finds
		// nothing.
		l_variable = getVariable(l_caseKey, l_variableType, p_context);
		
		if(l_variable != null && l_variable.isArray()) {
			int l_index = -1;
			// With index type "variable", the index text names another variable that holds the
			// position. For example, "calc.pos" reads variable pos of activity calc, while plain
			// "pos" reads a workflow variable.
			if("variable".equals(l_indexType)) {
				Variable l_indexVariable = null;
				int l_mark = l_varIndex.lastIndexOf(".");
				if(l_mark != -1) {
					String l_activityName = l_varIndex.substring(0, l_mark);
					String l_variableName = l_varIndex.substring(l_mark + 1);
					l_indexVariable = p_context.getActivityVariable(l_activityName, l_variableName);
				} else {
					l_indexVariable = p_context.getWorkflowVariable(l_varIndex);
				}
				
				// getValueAsInt parses the index variable's whole text and drops one leading '+',
				// so "+2" selects position 2. The long is then narrowed to int.
				l_index = (int)l_indexVariable.getValueAsInt();
				l_result = l_variable.getValue(l_index);
			} else {
				// With any other index type, the index is literal. "arraySize" gives the element
				// count, so three elements give "3". Any other text is parsed as a zero-based
				// position, so "1" gives the second element, and non-numeric text throws
				// NumberFormatException.
				if(l_varIndex != null && l_varIndex.length() > 0) {
					if("arraySize".equals(l_varIndex)) {
						l_result = String.valueOf(l_variable.getArraySize());
					} else {
						l_index = Integer.parseInt(l_varIndex);
						l_result = l_variable.getValue(l_index);
					}
				}
			}
		} else if(l_variable != null) {
			// For a scalar variable, the whole stored text is the result, and the index settings
			// are ignored.
			l_result = l_variable.getValue();
		}
		
		p_context.writeLog("SwtichActivity", 
				"execute", "SwitchActivity execute. Result " + l_result, WorkflowContext.LogType.INFO, (short) 20);
		p_activityOutput.setResult(l_result);
	}

	/**
	 * For "variable", the name is split at its last dot, so "a.b.c" looks up variable "c" of
	 * activity "a.b", and a name without a dot is a workflow variable. For "userVariable", a
	 * stored Variable is used as it is, and a String, Number or Boolean is wrapped in a new VALUE
	 * Variable. Any other object is logged as an error and gives null, as does any other variable
	 * type.
	 */
	private Variable getVariable(String p_variableName, String p_variableType, WorkflowContext p_context) {
		String l_activityName = null;
		String l_variableName = null;
		Variable l_variable = null;
		int l_mark = -1;
		
		if ("variable".equals(p_variableType)) {
			l_mark = p_variableName.lastIndexOf(".");

			if (l_mark != -1) {
				l_activityName = p_variableName.substring(0, l_mark);
				l_variableName = p_variableName.substring(l_mark + 1);
				l_variable = p_context.getActivityVariable(l_activityName, l_variableName);
			} else {
				l_variable = p_context.getWorkflowVariable(p_variableName);
			}
		} else if("userVariable".equals(p_variableType)) {
			Object l_userVariable = p_context.getUserVariable(p_variableName);
			
			if(l_userVariable instanceof Variable) {
				l_variable = (Variable)l_userVariable;
			} else if(l_userVariable instanceof String) {
				l_variable = new Variable(Variable.VariableType.VALUE, null, String.valueOf(l_userVariable), null, Variable.VariableDatatype.STRING);
			} else if(l_userVariable instanceof Number) {
				// Every Number, whether integral or not, is tagged FLOAT. Its text keeps the
				// toString form, so an Integer 5 becomes "5".
				l_variable = new Variable(Variable.VariableType.VALUE, null, String.valueOf(l_userVariable), null, Variable.VariableDatatype.FLOAT);
			} else if(l_userVariable instanceof Boolean) {
				l_variable = new Variable(Variable.VariableType.VALUE, null, String.valueOf(l_userVariable), null, Variable.VariableDatatype.BOOLEAN);
			} else {
				p_context.writeLog("SwtichActivity", 
						"getVariable", p_variableName + "'s ObjectType does not support the type.", WorkflowContext.LogType.ERROR, (short) 10);
			}
		}
		
		return l_variable;
	}
	
	/**
	 * Reads the attributes of the root Switch element in the XML text p_property. It returns null
	 * when there is no such node or when parsing throws. The exception goes to the default logger
	 * and also to the debugger log file when a debugger is registered under the empty name.
	 */
	@Override
	public IProperty getProperty(String p_method, String p_property) {
		SwitchProperty l_result = null;
		String l_variableName = null;
		String l_index = null;
		XmlReader l_xmlReader = null;
		Node l_node = null;
		String l_indexType = null;
		String l_variableType = null;
		
		try {
			l_xmlReader = new XmlReader(p_property);
			l_node = l_xmlReader.getNode("/Switch");
			
			if(l_node != null) {
				l_variableName = l_xmlReader.getAttribute(l_node, "variableName");
				l_index = l_xmlReader.getAttribute(l_node, "index");
				l_indexType = l_xmlReader.getAttribute(l_node, "indexType");
				l_variableType = l_xmlReader.getAttribute(l_node, "variableType");
				
				l_result = new SwitchProperty(l_variableName, l_variableType, l_index, l_indexType);
			}
		} catch(Exception e) {
			LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(), StringHandler.getStackTrace(e), (short) 10);
			if (WorkflowDebugger.getWorkflowDebugger("") != null) {
				WorkflowDebugger.writeLogFile("SwitchActivity", "getProperty", StringHandler.getStackTrace(e));
			}
		}
		
		return l_result;
	}

	/**
	 * Holds the four attributes unchanged, except that a null variable type is stored as the empty
	 * string, which matches neither lookup kind in getVariable.
	 */
	private class SwitchProperty implements IProperty {
		private final String variableName;
		private final String index;
		private final String indexType;
		private final String variableType; 
		public SwitchProperty(String p_varName, String p_variableType, String p_index, String p_indexType) {
			this.variableName = p_varName;
			this.index = p_index;
			this.indexType = p_indexType;
			if(p_variableType == null) {
				this.variableType = "";				
			} else {
				this.variableType = p_variableType;
			}
		}
		
		public String getVariableName() {
			return this.variableName;
		}
		
		public String getIndex() {
			return this.index;
		}
		
		public String getIndexType() {
			return this.indexType;
		}
		
		public String getVariableType() {
			return this.variableType;
		}
	}
}
