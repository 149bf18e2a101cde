/*
 * Runs one string operation per workflow step: execute picks it by method name, the operation
 * reads its named inputs through getValue or getVariable, and the computed text is wrapped in a
 * Variable stored as the "Result" output. An input is either a literal held in the
 * ActivityProperty or a reference resolved from the WorkflowContext: a workflow variable, an
 * activity variable written "activity.variable", or a user variable. Array variables are read by a
 * literal or variable index, by their size, or joined into one string with a delimiter. On success
 * the step continues with NEXT. After a caught exception it continues with EXCEPTION only when the
 * step's "[exception]" workflow variable is "Y", and with NEXT otherwise.
 */
package PrireDex.Workflow.Activity;

import PrireDex.PeakPerformance.Utility.StringHandler;
import PrireDex.Workflow.Engine.WorkflowContext;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Keeps no fields, so each execute call works only from its arguments and the context.
 */
public class StringActivity implements IActivity {

	/**
	 * Index and Length results are typed INT, ToInt and ToFloat return their own typed Variable,
	 * and the other operations are typed STRING. A method name that matches none of the branches
	 * leaves the result null, but it is still logged, stored and continued with NEXT.
	 */
	@Override
	public void execute(String p_name, String p_methodName,
			WorkflowContext p_context, IProperty p_property,
			ActivityOutput p_activityOutput) {

		Variable l_result = null;
		String l_resultStr = null;
		try {
			if (p_methodName.equals("Index")) {
				l_resultStr = index((ActivityProperty) p_property, p_context);
				l_result = new Variable(Variable.VariableType.VALUE, null,
						l_resultStr, null, Variable.VariableDatatype.INT);
			} else if (p_methodName.equals("SubString")) {
				l_resultStr = subString((ActivityProperty) p_property, p_context);
				l_result = new Variable(Variable.VariableType.VALUE, null,
						l_resultStr, null, Variable.VariableDatatype.STRING);
			} else if (p_methodName.equals("StringFormat")) {
				l_resultStr = stringFormat((ActivityProperty) p_property,
						p_context);
				l_result = new Variable(Variable.VariableType.VALUE, null,
						l_resultStr, null, Variable.VariableDatatype.STRING);
			} else if (p_methodName.equals("Replace")) {
				l_resultStr = replace((ActivityProperty) p_property, p_context);
				l_result = new Variable(Variable.VariableType.VALUE, null,
						l_resultStr, null, Variable.VariableDatatype.STRING);
			} else if (p_methodName.equals("Length")) {
				l_resultStr = length((ActivityProperty) p_property, p_context);
				l_result = new Variable(Variable.VariableType.VALUE, null,
						l_resultStr, null, Variable.VariableDatatype.INT);
			} else if (p_methodName.equals("ToInt")) {
				// ToInt and ToFloat build the Variable themselves, so the logged text is read back
				// from it.
				l_result = toInt(p_name, p_property, p_context, p_activityOutput);
				l_resultStr = l_result.getValue();
			} else if (p_methodName.equals("ToFloat")) {
				l_result = toFloat(p_property, p_context);
				l_resultStr = l_result.getValue();
			} else if (p_methodName.equals("Split")) {
				l_resultStr = split((ActivityProperty) p_property, p_context);
				l_result = new Variable(Variable.VariableType.VALUE, null,
						l_resultStr, null, Variable.VariableDatatype.STRING, "Y", "");
			} else if (p_methodName.equals("Merge")) {
				l_resultStr = merge((ActivityProperty) p_property, p_context);
				l_result = new Variable(Variable.VariableType.VALUE, null,
						l_resultStr, null, Variable.VariableDatatype.STRING);
			}

			p_context.writeLog("StringActivity", "execute", "method : "
					+ p_methodName + ", Result : " + l_resultStr,
					WorkflowContext.LogType.INFO,
					(short) 20);

			p_activityOutput.setOutputValue("Result", l_result);
			p_activityOutput.setResult("NEXT");
		} catch (Exception e) {
			// Any failure lands here, including a parse error or a failed cast of the property.
			// The output gets whatever Variable was built before the failure, which is null when
			// the operation itself threw.
			p_context.writeLog("StringActivity", "execute", "method : "
					+ p_methodName + "\t" + StringHandler.getStackTrace(e),
					WorkflowContext.LogType.ERROR,
					(short) 10);

			p_activityOutput.setOutputValue("Result", l_result);
			// The flag is looked up as the workflow variable "<name>.[exception]", e.g.
			// "step1.[exception]" for a step named step1; a missing flag or any value other than
			// "Y" keeps the flow on NEXT.
			Variable l_hasExceptionV = p_context
					.getWorkflowVariable(p_name + ".[exception]");
			if (l_hasExceptionV != null
					&& l_hasExceptionV.getValue().equals("Y")) {
				p_activityOutput.setResult("EXCEPTION");
			} else {
				p_activityOutput.setResult("NEXT");
			}
		}
	}

	/**
	 * Every method shares one property shape, so the method name is ignored and the raw property
	 * string is handed to ActivityProperty.
	 */
	@Override
	public IProperty getProperty(String p_method, String p_property) {
		return new ActivityProperty(p_property);
	}

	/**
	 * Passes the empty delimiter, so an unindexed array falls back to Variable.DELIMITER between
	 * elements.
	 */
	private String getValue(String p_variableName, ActivityProperty p_property,
			WorkflowContext p_context) {
		return getValue(p_variableName, p_property, p_context, "");
	}

	/**
	 * Resolves the input named p_variableName to text: variable and user variable inputs are
	 * looked up through getVariable, and other types return the literal stored in the property.
	 * For arrays, the property's index type and index decide between one element, the size, or all
	 * elements joined by p_arrayMergeDelimiter.
	 */
	private String getValue(String p_variableName,
			ActivityProperty p_property, WorkflowContext p_context, String p_arrayMergeDelimiter) {
		String l_type = null;
		String l_activityValue = null;
		String l_value = null;
		Variable l_variable = null;
		String l_indexType = null;
		String l_indexValue = null;
		int l_index = -1;
		String l_result = null;

		l_type = p_property.getType(p_variableName);

		if (l_type.equals("variable")
				|| l_type.equals("userVariable")) {
			l_variable = getVariable(p_variableName, p_property, p_context);
			
			int l_mark = -1;

			if (l_variable.isArray()) {
				l_indexType = p_property.getIndexType(p_variableName);
				l_indexValue = p_property.getIndex(p_variableName);

				if ("variable".equals(l_indexType)) {
					Variable l_indexVariable = null;

					// A variable index named like "loop1.counter" is split at the last dot into
					// activity "loop1" and variable "counter"; a name without a dot is read as a
					// workflow variable.
					l_mark = l_indexValue.lastIndexOf(".");

					if (l_mark != -1) {
						l_activityValue = l_indexValue.substring(0, l_mark);
						l_indexValue = l_indexValue
								.substring(l_mark + 1);
						l_indexVariable = p_context.getActivityVariable(
								l_activityValue, l_indexValue);
					} else {
						l_indexVariable = p_context
								.getWorkflowVariable(l_indexValue);
					}

					l_index = (int) l_indexVariable.getValueAsInt();
					l_result = l_variable.getValue(l_index);
				} else if (l_indexValue != null && l_indexValue.length() > 0) {
					// A literal index is either the word arraySize, which yields the element
					// count, or a number; a non-numeric index or a failing lookup is caught here
					// and leaves the result null.
					try {
						if("arraySize".equals(l_indexValue))
						{
							l_result = String.valueOf(l_variable.getArraySize());
						}
						else
						{
							l_index = Integer.parseInt(l_indexValue);
							l_result = l_variable.getValue(l_index);
						}
					} catch (Exception e) {
					}
				} else {
					// With no index the whole array is flattened, e.g. elements a, b, c with
					// delimiter "," give "a,b,c"; element 0 is appended before the loop so the
					// delimiter only goes between elements.
					StringBuilder l_builder = new StringBuilder();
					l_builder.append(l_variable.getValue(0));
					
					String l_arrayDelimiter = p_arrayMergeDelimiter;
					// fall back to the DEL character as the array element separator
					if (l_arrayDelimiter == null || l_arrayDelimiter.equals("")) {
						l_arrayDelimiter = Variable.DELIMITER;
					}
					
					for(int i = 1; i < l_variable.getArraySize(); i++){
						l_builder.append(l_arrayDelimiter);
						l_builder.append(l_variable.getValue(i));
					}
					l_value = l_builder.toString();
					l_result = l_value;
				}
			} else {
				l_result = l_variable.getValue();
			}
			
		} else {
			l_result = p_property.getValue(p_variableName);
		}

		return l_result;
	}

	/**
	 * Returns the Variable behind input p_key: a "variable" reference from the context, a
	 * "userVariable" wrapped according to its Java type, or, for any other type, a new Variable
	 * holding the literal with p_key as its name. Returns null, after logging, when a user
	 * variable has a type none of the branches accept.
	 */
	private Variable getVariable(String p_key, ActivityProperty p_property,
			WorkflowContext p_context) {
		String l_type = null;
		String l_activityValue = null;
		String l_value = null;
		Variable l_result = null;

		l_type = p_property.getType(p_key);

		if (l_type.equals("variable")) {
			l_value = p_property.getValue(p_key);
			// Splitting at the last dot lets an activity name contain dots, e.g. "a.b.total" reads
			// variable "total" of activity "a.b".
			int l_mark = l_value.lastIndexOf(".");

			if (l_mark != -1) {
				l_activityValue = l_value.substring(0, l_mark);
				l_value = l_value.substring(l_mark + 1);
				l_result = p_context.getActivityVariable(l_activityValue,
						l_value);
			} else {
				l_result = p_context.getWorkflowVariable(l_value);
			}
		} else if (l_type.equals("userVariable")) {
			l_value = p_property.getValue(p_key);
			
			Object l_userVariable = p_context.getUserVariable(l_value);
			
			if(l_userVariable instanceof Variable)
			{
				l_result = (Variable)l_userVariable;				
			}
			else if(l_userVariable instanceof String)
			{
				l_result = new Variable(Variable.VariableType.VALUE, null, String.valueOf(l_userVariable),
						null, Variable.VariableDatatype.STRING);
			}
			else if(l_userVariable instanceof Number)
			{
				// Every Number subtype, integers included, is typed FLOAT, e.g. an Integer 5
				// becomes the text "5" with FLOAT type.
				l_result = new Variable(Variable.VariableType.VALUE, null, String.valueOf(l_userVariable),
						null, Variable.VariableDatatype.FLOAT);
			}
			else if(l_userVariable instanceof Boolean)
			{
				l_result = new Variable(Variable.VariableType.VALUE, null, String.valueOf(l_userVariable),
						null, Variable.VariableDatatype.BOOLEAN);
			}
			else
			{
				p_context.writeLog("StringActivity", "getValue", p_key + "'s ObjectType does not support the type.",
						WorkflowContext.LogType.ERROR,
						(short) 10);
			}
		} else {
			String l_vaule = p_property.getValue(p_key);
			l_result = new Variable(Variable.VariableType.VALUE, p_key, l_vaule, "");
		}

		return l_result;
	}

	/**
	 * Turns the source into array text by replacing each delimiter match with Variable.DELIMITER;
	 * execute then wraps it with the constructor form used only for Split.
	 */
	private String split(ActivityProperty p_property, WorkflowContext p_context) {
		String l_source = null;
		String l_delimeter = null;
		String l_result = "";

		l_source = getValue("source", p_property, p_context);
		l_delimeter = getValue("delimiter", p_property, p_context);

		p_context.writeLog("StringActivity", "split", "source : " + l_source
				+ ", delimiter : " + l_delimeter, WorkflowContext.LogType.INFO,
				(short) 40);

		// replaceAll treats the delimiter as a regular expression, so "," splits "a,b,c" into
		// three elements, but characters such as "." or "|" act as regex syntax rather than
		// literal text.
		l_result = l_source.replaceAll(l_delimeter, Variable.DELIMITER);

		return l_result;
	}

	/**
	 * Joins every numbered input in numeric order with the delimiter input. Array inputs without
	 * an index are joined with the same delimiter, so their elements sit flat among the others.
	 */
	private String merge(ActivityProperty p_property, WorkflowContext p_context) {
		String l_result = "";
		StringBuilder l_builder = new StringBuilder();
		String l_arrayDelimiter = getValue("delimiter", p_property, p_context);
		List<Integer> l_tempList = new LinkedList<Integer>();

		String[] l_nameList = p_property.getNameList();

		// Every property name except "delimiter" must be an integer, otherwise Integer.valueOf
		// throws and execute's catch handles it.
		for (String l_temp : l_nameList) {
			if (!"delimiter".equals(l_temp))
				l_tempList.add(Integer.valueOf(l_temp));
		}

		String l_name = "";

		// Sorting the parsed numbers keeps "10" after "2", which sorting the names as text would
		// not.
		Collections.sort(l_tempList);

		for (Integer i_name : l_tempList) {
			l_name = String.valueOf(i_name);
			l_builder.append(getValue(l_name, p_property, p_context, l_arrayDelimiter));
			// The delimiter is appended after every part and the last one is cut below, e.g. with
			// "," the parts "a" and "b" build "a,b," and return "a,b".
			l_builder.append(l_arrayDelimiter);
		}

		l_result = l_builder.toString();

		p_context.writeLog("StringActivity", "merge", "delimiter : "
				+ l_arrayDelimiter + ", result : " + l_result,
				WorkflowContext.LogType.INFO,
				(short) 40);

		if (l_result.length() > 0 && l_result.endsWith(l_arrayDelimiter)) {
			l_result = l_result.substring(0, l_result.length()
					- (l_arrayDelimiter.length()));
		}

		return l_result;
	}

	/**
	 * Finds the position of target. For an array source it is the element position from getIndex,
	 * reported as -1 when below the start index. For a plain source it is String.indexOf,
	 * searching from the start index when that index is numeric.
	 */
	private String index(ActivityProperty p_property, WorkflowContext p_context) {
		String l_result = "";

		Variable l_sourceVariable = null;
		String l_targetStr = null;
		String l_indexStr = "0";

		l_sourceVariable = getVariable("source", p_property, p_context);
		l_targetStr = getValue("target", p_property, p_context);
		l_indexStr = getValue("index", p_property, p_context);

		// A missing index input counts as start 0.
		if (l_indexStr == null) {
			l_indexStr = "0";
		}

		if (l_sourceVariable.isArray()) {

			int l_index = l_sourceVariable.getIndex(l_targetStr);
			// Here the start index is parsed without a number check, so a non-numeric index throws
			// and is handled by execute.
			if (l_index < Integer.parseInt(l_indexStr)) {
				l_result = "-1";
			} else {
				l_result = String.valueOf(l_index);
			}
		} else {
			String l_source = l_sourceVariable.getValue();

			// An empty or non-numeric start searches from 0, e.g. source "abcabc" with target "c"
			// and index "3" gives 5, while index "x" gives 2.
			if ("".equals(l_indexStr) || !StringHandler.isNumber(l_indexStr)) {
				l_result = String.valueOf(l_source.indexOf(l_targetStr));
			} else {
				l_result = String.valueOf((l_source.indexOf(l_targetStr, Integer
						.valueOf(l_indexStr))));
			}
		}

		return l_result;
	}

	/**
	 * Cuts source from start to end with String.substring, where end "-1" means the end of the
	 * string: "hello" with start 1 gives "ello", and with end 3 gives "el". Out-of-range or
	 * non-numeric bounds throw and are handled by execute.
	 */
	private String subString(ActivityProperty p_property, WorkflowContext p_context) {
		String l_source = null;
		String l_start = null;
		String l_end = "-1";
		String l_result = "";

		l_source = getValue("source", p_property, p_context);
		l_start = getValue("start", p_property, p_context);
		l_end = getValue("end", p_property, p_context);

		p_context.writeLog("StringActivity", "subString", "source : "
				+ l_source + ", start : " + l_start + ", end " + l_end,
				WorkflowContext.LogType.INFO,
				(short) 40);

		if (l_end.equals("-1")) {
			l_result = l_source.substring(Integer
					.parseInt(l_start));
		} else {
			l_result = l_source
					.substring(Integer.parseInt(l_start), Integer
							.valueOf(l_end));
		}
		return l_result;
	}

	/**
	 * Fills the format input with the numbered inputs 0, 1, 2 and so on through
	 * StringHandler.format, placing each value at the array slot given by its name.
	 */
	private String stringFormat(ActivityProperty p_property,
			WorkflowContext p_context) {
		String l_format = null;
		String l_name = null;
		String l_value = null;

		String l_result = null;

		l_format = getValue("format", p_property, p_context);
		l_result = l_format;

		// Each apostrophe is doubled before formatting, e.g. "it's {0}" is passed on as "it''s
		// {0}".
		l_format = l_format.replace("'", "''");

		String[] l_nameList = p_property.getNameList();
		// There is one slot per name other than format, e.g. names format, 0, 1 give two slots.
		// The numeric names must run from 0 upward without gaps, or parseInt or the slot index
		// fails (names format, 0, 2 reach slot 2 of a two-slot array).
		String[] l_targetArr = new String[l_nameList.length - 1];

		for (int i = 0; i < l_nameList.length; i++) {
			l_name = l_nameList[i];
			if (!l_name.equals("format")) {
				l_value = getValue(l_name, p_property, p_context);
				l_targetArr[Integer.parseInt(l_name)] = l_value;
			}
		}

		p_context.writeLog("StringActivity", "stringFormant", "format : "
				+ l_format, WorkflowContext.LogType.INFO,
				(short) 40);

		l_result = StringHandler.format(l_format, l_targetArr);

		return l_result;
	}

	/**
	 * Replaces every match of target in source with format via String.replaceAll, so target is a
	 * regular expression and a "$" or "\" in format is read as replacement syntax, e.g. target
	 * "a+" on "caaab" with format "x" gives "cxb".
	 */
	private String replace(ActivityProperty p_property, WorkflowContext p_context) {
		String l_source = null;
		String l_target = null;
		String l_format = null;
		String l_result = "";

		l_source = getValue("source", p_property, p_context);
		l_target = getValue("target", p_property, p_context);
		l_format = getValue("format", p_property, p_context);

		p_context.writeLog("StringActivity", "replace", "source : " + l_source
				+ ", target : " + l_target + ", format " + l_format,
				WorkflowContext.LogType.INFO,
				(short) 40);

		l_result = l_source.replaceAll(l_target, l_format);

		return l_result;
	}

	private String length(ActivityProperty p_property, WorkflowContext p_context) {
		String l_source = null;
		String l_result = "";

		l_source = getValue("source", p_property, p_context);

		p_context.writeLog("StringActivity", "length", "source : " + l_source,
				WorkflowContext.LogType.INFO,
				(short) 40);

		// The count is in UTF-16 code units, as String.length reports it.
		l_result = String.valueOf(l_source.length());

		return l_result;
	}

	/**
	 * Converts the source to a FLOAT Variable: array variables become double arrays element by
	 * element, scalar variables go through getValueAsFloat, and a literal source is parsed with
	 * Double.parseDouble, e.g. "2" becomes "2.0".
	 */
	private Variable toFloat(IProperty p_property, WorkflowContext p_context) {
		Variable l_result = null;
		ActivityProperty l_property = (ActivityProperty) p_property;
		String l_type = l_property.getType("source");

		if (l_type.equals("variable") || l_type.equals("userVariable")) {
			Variable l_variable = getVariable("source", l_property, p_context);

			if (l_variable.isArray()) {
				if (l_variable.getDataType() == Variable.VariableDatatype.INT) {
					double[] l_doubleValue = new double[l_variable.getArraySize()];
					for (int i = 0; i < l_variable.getArraySize(); i++) {
						l_doubleValue[i] = l_variable.getValueAsInt(i);
					}
					l_result = new Variable(Variable.VariableType.VALUE, "",
							l_doubleValue, null, Variable.VariableDatatype.FLOAT);
				} else if (l_variable.getDataType() == Variable.VariableDatatype.FLOAT) {
					double[] l_doubleValue = new double[l_variable
							.getArraySize()];
					for (int i = 0; i < l_variable.getArraySize(); i++) {
						l_doubleValue[i] = l_variable.getValueAsFloat(i);
					}
					l_result = new Variable(Variable.VariableType.VALUE, "",
							l_doubleValue, null, Variable.VariableDatatype.FLOAT);
				} else if (l_variable.getDataType() == Variable.VariableDatatype.STRING) {
					double[] l_doubleValue = new double[l_variable
							.getArraySize()];
					for (int i = 0; i < l_variable.getArraySize(); i++) {
						String l_tempDouble = l_variable.getValue(i);

						// A leading plus sign is cut off before parsing, e.g. "+1.5" is parsed as
						// "1.5".
						if (l_tempDouble.startsWith("+")) {
							String l_doubleStr = l_tempDouble.substring(1);
							l_doubleValue[i] = Double.parseDouble(l_doubleStr);
						} else
							l_doubleValue[i] = Double.parseDouble(l_variable
									.getValue(i));
					}
					l_result = new Variable(Variable.VariableType.VALUE, "",
							l_doubleValue, null, Variable.VariableDatatype.FLOAT);
				}
			} else {
				if (l_variable.getDataType() == Variable.VariableDatatype.INT) {
					l_result = new Variable(Variable.VariableType.VALUE, "",
							String.valueOf(l_variable.getValueAsFloat()), null,
							Variable.VariableDatatype.FLOAT);
				} else if (l_variable.getDataType() == Variable.VariableDatatype.FLOAT) {
					l_result = new Variable(Variable.VariableType.VALUE, "",
							String.valueOf(l_variable.getValueAsFloat()), null,
							Variable.VariableDatatype.FLOAT);
				} else if (l_variable.getDataType() == Variable.VariableDatatype.STRING) {
					l_result = new Variable(Variable.VariableType.VALUE, "",
							String.valueOf(l_variable.getValueAsFloat()), null,
							Variable.VariableDatatype.FLOAT);
				}
			}

			p_context.writeLog("StringActivity", "toFloat", "source : "
					+ l_variable.getValue() + ", result : "
					+ l_result.getValue(), WorkflowContext.LogType.INFO,
					(short) 40);
		} else {
			String l_value = l_property.getValue("source");
			double l_doubleValue = Double.parseDouble(l_value);

			l_result = new Variable(Variable.VariableType.VALUE, "",
					String.valueOf(l_doubleValue), "", Variable.VariableDatatype.FLOAT);
			p_context.writeLog("StringActivity", "toFloat", "source : "
					+ l_value + ", result : " + l_result.getValue(),
					WorkflowContext.LogType.INFO,
					(short) 40);
		}

		return l_result;
	}

	/**
	 * Converts the source to an INT Variable in the same shape as toFloat. FLOAT values are cast
	 * to long, which drops the fraction toward zero, e.g. 3.9 gives 3 and -3.9 gives -3.
	 */
	private Variable toInt(String p_activityName, IProperty p_property,
			WorkflowContext p_context, ActivityOutput p_activityOutput) {
		Variable l_result = null;
		ActivityProperty l_property = (ActivityProperty) p_property;
		String l_type = l_property.getType("source");

		
		if (l_type.equals("variable") || l_type.equals("userVariable")) {
			Variable l_variable = getVariable("source", l_property, p_context);

			if (l_variable.isArray()) {
				if (l_variable.getDataType() == Variable.VariableDatatype.FLOAT) {
					long[] l_longVlaue = new long[l_variable.getArraySize()];
					for (int i = 0; i < l_variable.getArraySize(); i++) {
						l_longVlaue[i] = (long) l_variable.getValueAsFloat(i);
					}
					l_result = new Variable(Variable.VariableType.VALUE, "",
							l_longVlaue, "", Variable.VariableDatatype.INT);
				} else if (l_variable.getDataType() == Variable.VariableDatatype.INT) {
					long[] l_longVlaue = new long[l_variable.getArraySize()];
					for (int i = 0; i < l_variable.getArraySize(); i++) {
						l_longVlaue[i] = l_variable.getValueAsInt(i);
					}
					l_result = new Variable(Variable.VariableType.VALUE, "",
							l_longVlaue, "", Variable.VariableDatatype.INT);
				} else if (l_variable.getDataType() == Variable.VariableDatatype.STRING) {
					long[] l_longVlaue = new long[l_variable.getArraySize()];
					for (int i = 0; i < l_variable.getArraySize(); i++) {
						String l_tempLong = l_variable.getValue(i);

						// A leading plus sign is cut off before Long.parseLong, e.g. "+42" becomes
						// 42; a value like "4.2" still throws, and execute catches it.
						if (l_tempLong.startsWith("+")) {
							String l_longStr = l_tempLong.substring(1);
							l_longVlaue[i] = Long.parseLong(l_longStr);
						} else
							l_longVlaue[i] = Long.parseLong(l_variable
									.getValue(i));
					}
					l_result = new Variable(Variable.VariableType.VALUE, "",
							l_longVlaue, "", Variable.VariableDatatype.INT);
				}
			} else {
				if (l_variable.getDataType() == Variable.VariableDatatype.FLOAT) {
					l_result = new Variable(Variable.VariableType.VALUE, "",
							String.valueOf((long) l_variable.getValueAsFloat()), "",
							Variable.VariableDatatype.INT);
				} else if (l_variable.getDataType() == Variable.VariableDatatype.INT) {
					l_result = new Variable(Variable.VariableType.VALUE, "",
							String.valueOf(l_variable.getValueAsInt()), "",
							Variable.VariableDatatype.INT);
				} else if (l_variable.getDataType() == Variable.VariableDatatype.STRING) {
					l_result = new Variable(Variable.VariableType.VALUE, "",
							String.valueOf(l_variable.getValueAsInt()), "",
							Variable.VariableDatatype.INT);
				}
			}

			p_context
					.writeLog("StringActivity", "toInt",
							"source : " + l_variable.getValue() + ", result : "
									+ l_result.getValue(),
							WorkflowContext.LogType.INFO,
							(short) 40);
		} else {
			String l_value = l_property.getValue("source");
			// A literal source must be a whole number: "12" gives 12, while "12.5" throws
			// NumberFormatException, which execute catches.
			long l_longValue = Long.parseLong(l_value);

			l_result = new Variable(Variable.VariableType.VALUE, "",
					String.valueOf(l_longValue), "", Variable.VariableDatatype.INT);
			p_context.writeLog("StringActivity", "toInt", "source : " + l_value
					+ ", result : " + l_result.getValue(),
					WorkflowContext.LogType.INFO,
					(short) 40);
		}

		return l_result;
	}
}
