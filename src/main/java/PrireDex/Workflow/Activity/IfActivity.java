/*
 * Evaluates a condition expression with the formula library and reports the upper-cased string of
 * its result, or "FALSE"/"EXCEPTION" when it cannot. getProperty turns the XML configuration into
 * a ConditionProperty. execute then binds each symbol: getVariable finds the Variable, and
 * getSymbolValue reduces it to a value and a datatype name. execute converts that pair to Long,
 * Double, Boolean or String before setting it on the formula, and evaluates only when every symbol
 * was bound. Every failure path checks the workflow variable "<name>.[exception]": "Y" selects
 * "EXCEPTION", anything else "FALSE".
 */
package PrireDex.Workflow.Activity;

import PrireDex.PeakPerformance.Utility.Logger.LogExecuter;
import PrireDex.PeakPerformance.Utility.StringHandler;
import PrireDex.PeakPerformance.Utility.Xml.XmlReader;
import PrireDex.Workflow.Engine.WorkflowContext;
import PrireDex.Workflow.Engine.WorkflowDebugger;

import com.japisoft.formula.Formula;
import com.japisoft.formula.FormulaFactory;
import com.japisoft.formula.Variant;
import com.japisoft.formula.node.EvaluateException;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class IfActivity implements IActivity {

	@Override
	public void execute(String name, String methodName, WorkflowContext workflowContext, IProperty property, ActivityOutput activityOutput) {
		// A property of any other type, including the null that getProperty returns on a parse
		// failure, falls through to the "FALSE" branch at the end.
		if (property instanceof ConditionProperty) {

			ConditionProperty condition = (ConditionProperty) property;
			Formula formula = FormulaFactory.getInstance().getNewFormula(condition.getExpression());
			NaNResolver nanResolver = new NaNResolver();
			formula.addSymbolResolver(nanResolver);

			String[] variables = condition.getValueList();
			boolean isValid = true;
			boolean isException = false;

			// With no variable list, symbols come only from the property's name list. A
			// non-property condition then has nothing to bind, so it is marked invalid and ends as
			// "FALSE", never "EXCEPTION".
			if (variables == null || variables.length == 0) {
				if (condition.isProperty()) {
					try {
						ArrayList<String> names = condition.getNameList();
						for (int i = 0; i < names.size(); i++) {
							String symbolName = names.get(i);
							Variable variable = getVariable(symbolName, condition, workflowContext);
							// An unresolvable symbol stops binding at once. Because isException
							// stays false here, this case always yields "FALSE".
							if (variable == null) {
								isValid = false;
								break;
							}

							String[] symbolValue = getSymbolValue(symbolName, variable, condition, workflowContext);
							String value = symbolValue[0];
							String valueType = symbolValue[1];
							// The datatype name chooses the Java type. For example, "INT" with
							// value "42" binds Long 42. A value like "4x" throws
							// NumberFormatException, which the catch below turns into an invalid
							// result.
							if (valueType.equalsIgnoreCase(Variable.VariableDatatype.INT.toString())) {
								formula.setSymbolValue(symbolName, Long.parseLong(value));
							} else if (valueType.equalsIgnoreCase(Variable.VariableDatatype.FLOAT.toString())) {
								formula.setSymbolValue(symbolName, Double.parseDouble(value));
							} else if (valueType.equalsIgnoreCase(Variable.VariableDatatype.BOOLEAN.toString())) {
								formula.setSymbolValue(symbolName, Boolean.parseBoolean(value));
							} else {
								formula.setSymbolValue(symbolName, value);
							}
						}
					} catch (Exception e) {
						workflowContext.writeLog("IfActivity", "execute", StringHandler.getStackTrace(e), WorkflowContext.LogType.ERROR, (short) 10);
						isValid = false;
						workflowContext.writeLog("IfActivity", "execute", StringHandler.getStackTrace(e), WorkflowContext.LogType.ERROR, (short) 10);

						// The "[exception]" flag lets a workflow send binding errors down its
						// exception branch instead of the false branch.
						Variable hasExceptionVariable = workflowContext.getWorkflowVariable(name + ".[exception]");

						if (hasExceptionVariable != null && hasExceptionVariable.getValue().equals("Y")) {
							isException = true;
						}
					} // end - catch
				} else {
					isValid = false;
				}
			} else {
				try {
					ArrayList<String> names = null;

					// Merges the variable list into the property's names, skipping names already
					// present, so each symbol is resolved and bound once.
					if (condition.isProperty()) {
						names = condition.getNameList();
						for (int i = 0; i < variables.length; i++) {
							if (!names.contains(variables[i]))
								names.add(variables[i]);
						}
					} else {
						// Without property items, the variable list alone names the symbols.
						// getVariable then resolves each one by its own name.
						names = new ArrayList<String>();
						for (int i = 0; i < variables.length; i++) {
							names.add(variables[i]);
						}
					}

					for (int i = 0; i < names.size(); i++) {
						String symbolName = names.get(i);
						Variable variable = getVariable(symbolName, condition, workflowContext);
						if (variable == null) {
							isValid = false;
							break;
						}

						String[] symbolValue = getSymbolValue(symbolName, variable, condition, workflowContext);
						String value = symbolValue[0];
						String valueType = symbolValue[1];
						if (valueType.equalsIgnoreCase(Variable.VariableDatatype.INT.toString())) {
							formula.setSymbolValue(symbolName, Long.parseLong(value));
						} else if (valueType.equalsIgnoreCase(Variable.VariableDatatype.FLOAT.toString())) {
							formula.setSymbolValue(symbolName, Double.parseDouble(value));
						} else if (valueType.equalsIgnoreCase(Variable.VariableDatatype.BOOLEAN.toString())) {
							formula.setSymbolValue(symbolName, Boolean.parseBoolean(value));
						} else {
							formula.setSymbolValue(symbolName, value);
						}
					}
				} catch (Exception e) {
					workflowContext.writeLog("IfActivity", "execute", StringHandler.getStackTrace(e), WorkflowContext.LogType.ERROR, (short) 10);
					isValid = false;

					Variable hasExceptionVariable = workflowContext.getWorkflowVariable(name + ".[exception]");

					if (hasExceptionVariable != null && hasExceptionVariable.getValue().equals("Y")) {
						isException = true;
					}
				} // end - catch
			} // end - else

			// Evaluation runs only when every symbol was bound. Otherwise the formula would see
			// unset symbols.
			if (isValid) {
				try {
					Variant result = formula.evaluate();

					// Upper-casing makes a string value "true" come out as "TRUE", the same case
					// as the "FALSE" and "EXCEPTION" literals set elsewhere.
					activityOutput.setResult(result.getStringValue().toUpperCase());
					workflowContext.writeLog("IfActivity", "execute", "IfActivity execute. Result " + result.getStringValue().toUpperCase(), WorkflowContext.LogType.INFO, (short) 20);
				} catch (EvaluateException e) {
					workflowContext.writeLog("IfActivity", "execute", StringHandler.getStackTrace(e), WorkflowContext.LogType.ERROR, (short) 10);

					Variable hasExceptionVariable = workflowContext.getWorkflowVariable(name + ".[exception]");
					
					if (hasExceptionVariable != null && hasExceptionVariable.getValue().equals("Y")) {
						activityOutput.setResult("EXCEPTION");
					} else {
						activityOutput.setResult("FALSE");
					}
				} catch (Throwable e) {
					workflowContext.writeLog("IfActivity", "execute", StringHandler.getStackTrace(e), WorkflowContext.LogType.ERROR, (short) 10);

					Variable hasExceptionVariable = workflowContext.getWorkflowVariable(name + ".[exception]");

					if (hasExceptionVariable != null && hasExceptionVariable.getValue().equals("Y")) {
						activityOutput.setResult("EXCEPTION");
					} else {
						activityOutput.setResult("FALSE");
					}
				}
			} else {
				// Builds the variable list for the warning log, joined with dots. For example,
				// ["a","b"] gives "a.b", and an empty list logs as null.
				String valuesRaw = "";
				if (variables == null || variables.length == 0)
					valuesRaw = null;
				else {
					for (int i = 0; i < variables.length; i++) {
						if (valuesRaw.equals("")) {
							valuesRaw = variables[i];
						} else {
							valuesRaw += "." + variables[i];
						}
					}
				}

				workflowContext.writeLog("IfActivity", "execute", "IfActivity execute. (Expression, ValueList) : (" + condition.getExpression() + ", " + valuesRaw + ")", WorkflowContext.LogType.WARNING, (short) 20);

				if (isException) {
					activityOutput.setResult("EXCEPTION");
				} else {
					activityOutput.setResult("FALSE");
				}
			}
		} else {
			activityOutput.setResult("FALSE");
		}

	}

	/**
	 * value, valueType Array
	 * 
	 * @param symbolName
	 * @param variable
	 * @param condition
	 * @param workflowContext
	 * @return
	 */
	private String[] getSymbolValue(String symbolName, Variable variable, ConditionProperty condition, WorkflowContext workflowContext) {
		// Returns {value, datatype name}. A scalar variable gives its own value and type. For an
		// array, the condition's index settings choose what comes back. An index of type
		// "variable" reads the index from another variable. "arraySize" gives the element count as
		// INT. A numeric index picks one element. No index joins all elements into one STRING.
		String[] result = new String[2];

		String value = null;
		Variable.VariableDatatype valueType = Variable.VariableDatatype.STRING;

		if (variable.isArray()) {
			String indexType = condition.getIndexType(symbolName);
			String indexValue = condition.getIndex(symbolName);
			int index = -1;

			if ("variable".equals(indexType)) {
				Variable indexVariable = null;
				// An index reference such as "loop.i" splits at the last dot into activity "loop"
				// and variable "i". A name without a dot is looked up as a workflow variable.
				int mark = indexValue.lastIndexOf(".");
				if (mark != -1) {
					String activityValue = indexValue.substring(0, mark);
					indexValue = indexValue.substring(mark + 1);

					indexVariable = workflowContext.getActivityVariable(activityValue, indexValue);
				} else {
					indexVariable = workflowContext.getWorkflowVariable(indexValue);
				}

				// The index variable's integer value is cast to int before it selects the element.
				index = (int) indexVariable.getValueAsInt();

				value = variable.getValue(index);
				valueType = variable.getDataType();
			} else {
				if (indexValue != null && indexValue.length() > 0) {
					if ("arraySize".equals(indexValue)) {
						value = String.valueOf(variable.getArraySize());

						valueType = Variable.VariableDatatype.INT;
					} else {
						index = Integer.parseInt(indexValue);

						value = variable.getValue(index);
						valueType = variable.getDataType();
					}

				} else {
					StringBuilder builder = new StringBuilder();
					// Uses the condition's "delimiter" value, falling back to Variable.DELIMITER
					// when it is absent or empty. For example, elements a, b, c with delimiter ","
					// join to "a,b,c".
					String arrayMergeDelimiter = condition.getValue("delimiter");

					if (arrayMergeDelimiter == null || arrayMergeDelimiter.equals("")) {
						arrayMergeDelimiter = Variable.DELIMITER;
					}

					builder.append(variable.getValue(0));

					for (int j = 1; j < variable.getArraySize(); j++) {
						builder.append(arrayMergeDelimiter);
						builder.append(variable.getValue(j));
					}

					value = builder.toString();
					valueType = Variable.VariableDatatype.STRING;
				}
			}
		} else {
			value = variable.getValue();
			valueType = variable.getDataType();
		}

		result[0] = value;
		result[1] = valueType.toString();

		return result;
	}

	/**
	 * Get Variable
	 * 
	 * @param symbolName
	 * @param property
	 * @param workflowContext
	 * @return variable
	 */
	private Variable getVariable(String symbolName, ConditionProperty property, WorkflowContext workflowContext) {
		// Resolves a symbol to a Variable, or returns null, which makes execute treat the
		// condition as invalid. A symbol declared as a property item resolves by its type. "value"
		// builds a literal. "userVariable" reads the context's user variables. Any other type
		// treats the item's value as a variable reference.
		Variable result = null;

		String type = property.getType(symbolName);

		if (property.hasItem(symbolName)) {
			if (type.equals("value")) {
				String valueType = property.getValueType(symbolName);
				String value = property.getValue(symbolName);
				// The declared value type is matched case-insensitively. An empty or unknown type
				// yields STRING, so "Int" gives INT but "long" gives STRING.
				if (valueType == null || valueType.equals("")) {
					result = new Variable(Variable.VariableType.VALUE, null, value, null, Variable.VariableDatatype.STRING);
				} else if (valueType.equalsIgnoreCase("int")) {
					result = new Variable(Variable.VariableType.VALUE, null, value, null, Variable.VariableDatatype.INT);
				} else if (valueType.equalsIgnoreCase("float")) {
					result = new Variable(Variable.VariableType.VALUE, null, value, null, Variable.VariableDatatype.FLOAT);
				} else if (valueType.equalsIgnoreCase("boolean")) {
					result = new Variable(Variable.VariableType.VALUE, null, value, null, Variable.VariableDatatype.BOOLEAN);
				} else {
					result = new Variable(Variable.VariableType.VALUE, null, value, null, Variable.VariableDatatype.STRING);
				}
			} else if (type.equals("userVariable")) {
				Object variable = workflowContext.getUserVariable(symbolName);

				if (variable instanceof Variable) {
					result = (Variable) variable;
				} else if (variable instanceof String) {
					result = new Variable(Variable.VariableType.VALUE, null, String.valueOf(variable), null, Variable.VariableDatatype.STRING);
				} else if (variable instanceof Number) {
					// Every Number becomes FLOAT. An Integer 5 is therefore rendered as "5" and
					// later bound through Double.parseDouble as 5.0.
					result = new Variable(Variable.VariableType.VALUE, null, String.valueOf(variable), null, Variable.VariableDatatype.FLOAT);
				} else if (variable instanceof Boolean) {
					result = new Variable(Variable.VariableType.VALUE, null, String.valueOf(variable), null, Variable.VariableDatatype.BOOLEAN);
				} else {
					// Unsupported objects, including a missing user variable, leave result null.
					workflowContext.writeLog("IfActivity", "getVariable", symbolName + "'s ObjectType does not support the type.", WorkflowContext.LogType.ERROR, (short) 10);
				}
			} else {
				int index = -1;
				String value = property.getValue(symbolName);

				// The item's value is a reference such as "step1.count", split at the last dot
				// into activity "step1" and variable "count". Without a dot it names a workflow
				// variable.
				index = value.lastIndexOf(".");
				if (index != -1) {
					String activity = value.substring(0, index);
					String variableName = value.substring(index + 1);

					result = workflowContext.getActivityVariable(activity, variableName);

				} else {
					result = workflowContext.getWorkflowVariable(value);
				}
			}
		} else {
			// Symbols not declared as items are themselves references, resolved by the same
			// last-dot rule.
			int index = -1;
			index = symbolName.lastIndexOf(".");
			if (index != -1) {
				String activity = symbolName.substring(0, index);
				String variableName = symbolName.substring(index + 1);

				result = workflowContext.getActivityVariable(activity, variableName);
			} else {
				result = workflowContext.getWorkflowVariable(symbolName);
			}
		}

		return result;
	}

	@Override
	public IProperty getProperty(String method, String property) {
		// Reads the "expression" and "variableList" attributes of the root Condition element. If a
		// /Condition/Property/Data element exists, it is serialized back to a string for
		// parseProperty. Any exception is logged and null is returned.
		ConditionProperty result = null;
		try {
			XmlReader xmlReader = new XmlReader(property);
			Node node = xmlReader.getNode("/Condition");
			Node propertyNode = xmlReader.getNode("/Condition/Property/Data");
			String expression = xmlReader.getAttribute(node, "expression");
			String valueList = xmlReader.getAttribute(node, "variableList");

			result = new ConditionProperty(expression, valueList);
			if (propertyNode != null) {
				result.parseProperty(XmlReader.toString((Element) propertyNode));
			}
		} catch (Exception e) {
			LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(), "IfActivity\tgetProperty\t" + StringHandler.getStackTrace(e), (short) 10);
			// The stack trace is also written to the debugger log file, but only when
			// WorkflowDebugger.getWorkflowDebugger("") returns non-null.
			if (WorkflowDebugger.getWorkflowDebugger("") != null)
				WorkflowDebugger.writeLogFile("IfActivity", "getProperty", StringHandler.getStackTrace(e));
		}
		return result;
	}
}
