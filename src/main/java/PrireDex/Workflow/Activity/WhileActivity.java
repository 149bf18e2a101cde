/*
 * Evaluates a condition expression with the japisoft formula library and reports the evaluated
 * value as the activity's outcome. getProperty reads the expression, a variable list and optional
 * property data from a Condition XML block into a ConditionProperty. execute gathers symbol names
 * from both sources, resolves each through getVariable, and turns it into value text plus a
 * datatype through getSymbolValue. It then binds each symbol with a matching Java type and
 * evaluates the formula. The uppercased value becomes the result; a binding or evaluation error
 * yields FALSE, or EXCEPTION when the activity's exception flag is "Y".
 */
package PrireDex.Workflow.Activity;

import PrireDex.PeakPerformance.Utility.Logger.LogExecuter;
import PrireDex.PeakPerformance.Utility.StringHandler;
import PrireDex.PeakPerformance.Utility.Xml.XmlReader;
import PrireDex.Workflow.Activity.Variable.VariableDatatype;
import PrireDex.Workflow.Activity.Variable.VariableType;
import PrireDex.Workflow.Engine.WorkflowContext;
import PrireDex.Workflow.Engine.WorkflowContext.LogType;
import PrireDex.Workflow.Engine.WorkflowDebugger;

import com.japisoft.formula.Formula;
import com.japisoft.formula.FormulaFactory;
import com.japisoft.formula.Variant;
import com.japisoft.formula.node.EvaluateException;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WhileActivity implements IActivity {

    public WhileActivity() {
    }

    @Override
    public void execute(final String p_name, final String p_methodName, final WorkflowContext p_context, final IProperty p_property, final ActivityOutput p_activityOutput) {

        // A property that is not a ConditionProperty, including the null that getProperty returns
        // after a parse failure, goes straight to FALSE without evaluating anything.
        if (p_property instanceof ConditionProperty) {
            final ConditionProperty l_condition = (ConditionProperty) p_property;
            final Formula l_formula = FormulaFactory.getInstance().getNewFormula(l_condition.getExpression());

            // The variable list names symbols to bind; when it is empty and there is no property
            // data, no symbols are bound and the expression is evaluated on its own.
            final String[] l_variables = l_condition.getValueList();

            boolean l_isVaild = true;
            boolean l_isException = false;

            if (l_variables != null && l_variables.length != 0) {

                ArrayList<String> l_names = null;

                // With property data present, its names come first and variable-list names are
                // appended only if absent, so a name given in both places is bound once: property
                // names [x, y] and variable list [y, z] give [x, y, z].
                if (l_condition.isProperty()) {
                    l_names = l_condition.getNameList();

                    for (int i = 0; i < l_variables.length; i++) {
                        if (!l_names.contains(l_variables[i])) {
                            l_names.add(l_variables[i]);
                        }
                    }

                } else {
                    l_names = new ArrayList<String>();

                    for (int i = 0; i < l_variables.length; i++) {
                        l_names.add(l_variables[i]);
                    }

                }

                // Symbols are bound in one try block, so the first failing name stops the binding
                // and, with l_isVaild set to false, the formula is never evaluated.
                try {
                    for (int i = 0; i < l_names.size(); i++) {
                        final String l_name = l_names.get(i);
                        final Variable l_variable = this.getVariable(l_name, l_condition, p_context);

                        final String[] l_symbolValue = this.getSymbolValue(l_name, l_variable, l_condition, p_context);
                        final String l_value = l_symbolValue[0];
                        final String l_valueType = l_symbolValue[1];

                        // The datatype text from getSymbolValue picks the Java type: INT uses
                        // Long.parseLong, so a value of "3.5" throws NumberFormatException and the
                        // condition ends as FALSE or EXCEPTION; FLOAT uses Double.parseDouble,
                        // BOOLEAN uses Boolean.parseBoolean, and anything else is bound as a
                        // string.
                        if (l_valueType.equalsIgnoreCase(VariableDatatype.INT.toString())) {
                            l_formula.setSymbolValue(l_name, Long.parseLong(l_value));
                        } else if (l_valueType.equalsIgnoreCase(VariableDatatype.FLOAT.toString())) {
                            l_formula.setSymbolValue(l_name, Double.parseDouble(l_value));
                        } else if (l_valueType.equalsIgnoreCase(VariableDatatype.BOOLEAN.toString())) {
                            l_formula.setSymbolValue(l_name, Boolean.parseBoolean(l_value));
                        } else {
                            l_formula.setSymbolValue(l_name, l_value);
                        }
                    }
                } catch (final Exception e) {
                    l_isVaild = false;
                    p_context.writeLog("WhileActivity", "execute", StringHandler.getStackTrace(e), LogType.ERROR, (short) 10);

                    // The exception flag is the workflow variable named after the activity plus
                    // ".[exception]"; only the exact value "Y" turns this failure into EXCEPTION
                    // further down.
                    final Variable l_hasExceptionV = p_context.getWorkflowVariable(p_name + ".[exception]");
                    if (l_hasExceptionV != null && l_hasExceptionV.getValue().equals("Y")) {
                        l_isException = true;
                    }
                }
            } else {
                // Without a variable list, only the names from the property data are bound,
                // through the same resolve-and-convert steps as above.
                if (l_condition.isProperty()) {
                    try {
                        final ArrayList<String> l_names = l_condition.getNameList();
                        for (int i = 0; i < l_names.size(); i++) {
                            final String l_name = l_names.get(i);

                            final Variable l_variable = this.getVariable(l_name, l_condition, p_context);

                            final String[] l_symbolValue = this.getSymbolValue(l_name, l_variable, l_condition, p_context);
                            final String l_value = l_symbolValue[0];
                            final String l_valueType = l_symbolValue[1];

                            if (l_valueType.equalsIgnoreCase(VariableDatatype.INT.toString())) {
                                l_formula.setSymbolValue(l_name, Long.parseLong(l_value));
                            } else if (l_valueType.equals(VariableDatatype.FLOAT.toString())) {
                                l_formula.setSymbolValue(l_name, Double.parseDouble(l_value));
                            } else if (l_valueType.equals(VariableDatatype.BOOLEAN.toString())) {
                                l_formula.setSymbolValue(l_name, Boolean.parseBoolean(l_value));
                            } else {
                                l_formula.setSymbolValue(l_name, l_value);
                            }
                        }
                    } catch (final Exception e) {
                        l_isVaild = false;
                        p_context.writeLog("WhileActivity", "execute", StringHandler.getStackTrace(e), LogType.ERROR, (short) 10);

                        final Variable l_hasExceptionV = p_context.getWorkflowVariable(p_name + ".[exception]");
                        if (l_hasExceptionV != null && l_hasExceptionV.getValue().equals("Y")) {
                            l_isException = true;
                        }
                    }
                }
            }

            if (l_isVaild) {
                try {
                    // The result is the formula value's string form in upper case, so a value
                    // printed as "true" is reported as "TRUE".
                    final Variant l_result = l_formula.evaluate();
                    p_activityOutput.setResult(l_result.getStringValue().toUpperCase());
                    p_context.writeLog("WhileActivity", "execute", "WhileActivity execute. Result " + l_result.getStringValue().toUpperCase(), LogType.INFO, (short) 20);

                } catch (final EvaluateException e) {
                    p_context.writeLog("WhileActivity", "execute", StringHandler.getStackTrace(e), LogType.ERROR, (short) 10);

                    final Variable l_hasExceptionV = p_context.getWorkflowVariable(p_name + ".[exception]");
                    if (l_hasExceptionV != null && l_hasExceptionV.getValue().equals("Y")) {
                        p_activityOutput.setResult("EXCEPTION");
                    } else {
                        p_activityOutput.setResult("FALSE");
                    }

                } catch (final Throwable e) {
                    p_context.writeLog("WhileActivity", "execute", StringHandler.getStackTrace(e), LogType.ERROR, (short) 10);

                    final Variable l_hasExceptionV = p_context.getWorkflowVariable(p_name + ".[exception]");
                    if (l_hasExceptionV != null && l_hasExceptionV.getValue().equals("Y")) {
                        p_activityOutput.setResult("EXCEPTION");
                    } else {
                        p_activityOutput.setResult("FALSE");
                    }
                }
            } else {
                // For the warning log, the variable-list names are joined with dots, so [a, b, c]
                // becomes "a.b.c"; with no variable list the log shows null.
                String valuesRaw = "";
                if (l_variables != null && l_variables.length != 0) {
                    for (int i = 0; i < l_variables.length; i++) {
                        if (valuesRaw.equals("")) {
                            valuesRaw = l_variables[i];
                        } else {
                            valuesRaw += "." + l_variables[i];
                        }
                    }
                } else {
                    valuesRaw = null;
                }

                p_context.writeLog("WhileActivity", "execute", "WhileActivity execute. (Expression, ValueList) : (" + l_condition.getExpression() + ", " + valuesRaw + ")", LogType.WARNING,
                        (short) 20);
                // The binding failure already consulted the exception flag, so this branch only
                // maps it: EXCEPTION when the flag was "Y", FALSE otherwise.
                if (l_isException) {
                    p_activityOutput.setResult("EXCEPTION");
                } else {
                    p_activityOutput.setResult("FALSE");
                }
            }
        } else {
            p_activityOutput.setResult("FALSE");
        }
    }

    /**
     * Returns a two-element array holding the value text at 0 and the datatype name at 1; a scalar
     * variable gives its own value and datatype, while an array variable is narrowed by the index
     * settings the condition holds for this name.
     */
    private String[] getSymbolValue(final String p_name, final Variable p_variable, final ConditionProperty p_condition, final WorkflowContext p_context) {
        final String[] l_result = new String[2];

        String l_value = null;
        VariableDatatype l_valueType = VariableDatatype.STRING;

        if (p_variable.isArray()) {
            final String l_indexType = p_condition.getIndexType(p_name);
            String l_indexValue = p_condition.getIndex(p_name);
            int l_index = -1;

            // An index of type "variable" names another variable holding the position, split at
            // the last dot: "Loop.counter" reads variable counter of activity Loop, while
            // "counter" alone reads the workflow variable counter; a missing index variable throws
            // here and fails the binding.
            if ("variable".equals(l_indexType)) {

                Variable l_indexVariable = null;

                final int l_mark = l_indexValue.lastIndexOf(".");

                if (l_mark != -1) {
                    final String l_activityValue = l_indexValue.substring(0, l_mark);
                    l_indexValue = l_indexValue.substring(l_mark + 1);

                    l_indexVariable = p_context.getActivityVariable(l_activityValue, l_indexValue);
                } else {
                    l_indexVariable = p_context.getWorkflowVariable(l_indexValue);
                }

                l_index = (int) l_indexVariable.getValueAsInt();

                l_value = p_variable.getValue(l_index);
                l_valueType = p_variable.getDataType();
            } else {
                if (l_indexValue != null && l_indexValue.length() > 0) {
                    // A literal index of "arraySize" binds the array's length as an INT instead of
                    // an element; any other text must parse as an int position, or
                    // NumberFormatException fails the binding.
                    if ("arraySize".equals(l_indexValue)) {
                        l_value = String.valueOf(p_variable.getArraySize());
                        l_valueType = VariableDatatype.INT;
                    } else {
                        l_index = Integer.parseInt(l_indexValue);
                        l_value = p_variable.getValue(l_index);
                        l_valueType = p_variable.getDataType();
                    }
                } else {
                    // no index given: join all elements with the configured delimiter
                    final StringBuilder l_builder = new StringBuilder();
                    // The delimiter comes from the condition's "delimiter" value, so elements a,
                    // b, c with delimiter "," become "a,b,c"; the merged text is bound as a STRING
                    // whatever the array's datatype.
                    final String l_arrayMergeDelimiter = p_condition.getValue("delimiter");

                    l_builder.append(p_variable.getValue(0));
                    for (int j = 1; j < p_variable.getArraySize(); j++) {
                        l_builder.append(l_arrayMergeDelimiter);
                        l_builder.append(p_variable.getValue(j));
                    }

                    l_value = l_builder.toString();
                    l_valueType = VariableDatatype.STRING;
                }
            }
        } else {
            l_value = p_variable.getValue();
            l_valueType = p_variable.getDataType();
        }

        l_result[0] = l_value;
        l_result[1] = l_valueType.toString();

        return l_result;
    }

    /**
     * Resolves a symbol name to a Variable. If the property data holds an item for the key, the
     * item's type decides: "value" builds a literal, "userVariable" reads a user object from the
     * context, and any other type treats the item's value as a reference to look up. Without an
     * item, the key itself is the reference. A null result makes getSymbolValue throw, which fails
     * the binding.
     */
    private Variable getVariable(final String p_key, final ConditionProperty p_property, final WorkflowContext p_context) {
        Variable l_result = null;
        final String l_type = p_property.getType(p_key);

        if (p_property.hasItem(p_key)) {
            if (l_type.equals("value")) {
                final String l_valueType = p_property.getValueType(p_key);
                final String l_value = p_property.getValue(p_key);

                // The literal's datatype follows the item's value type, compared
                // case-insensitively; a missing, empty or unrecognised value type gives STRING.
                if (l_valueType != null && !l_valueType.equals("")) {
                    if (l_valueType.equalsIgnoreCase("int")) {
                        l_result = new Variable(VariableType.VALUE, null, l_value, null, VariableDatatype.INT);
                    } else if (l_valueType.equalsIgnoreCase("float")) {
                        l_result = new Variable(VariableType.VALUE, null, l_value, null, VariableDatatype.FLOAT);
                    } else if (l_valueType.equalsIgnoreCase("boolean")) {
                        l_result = new Variable(VariableType.VALUE, null, l_value, null, VariableDatatype.BOOLEAN);
                    } else {
                        l_result = new Variable(VariableType.VALUE, null, l_value, null, VariableDatatype.STRING);
                    }
                } else {
                    l_result = new Variable(VariableType.VALUE, null, l_value, null, VariableDatatype.STRING);
                }

            } else if (l_type.equals("userVariable")) {

                // User objects are wrapped by runtime class, and any Number becomes FLOAT, so an
                // Integer 3 is later parsed and bound as the double 3.0; an unsupported class is
                // logged and leaves the result null.
                final Object l_variable = p_context.getUserVariable(p_key);
                if (l_variable instanceof Variable) {
                    l_result = (Variable) l_variable;
                } else if (l_variable instanceof String) {
                    l_result = new Variable(VariableType.VALUE, null, String.valueOf(l_variable), null, VariableDatatype.STRING);
                } else if (l_variable instanceof Number) {
                    l_result = new Variable(VariableType.VALUE, null, String.valueOf(l_variable), null, VariableDatatype.FLOAT);
                } else if (l_variable instanceof Boolean) {
                    l_result = new Variable(VariableType.VALUE, null, String.valueOf(l_variable), null, VariableDatatype.BOOLEAN);
                } else {
                    p_context.writeLog("WhileActivity", "getVariable", p_key + "'s ObjectType does not support the type.", LogType.ERROR, (short) 10);

                }
            } else {

                int l_index = -1;
                final String l_value = p_property.getValue(p_key);
                // References are split at the last dot so activity names may themselves contain
                // dots: "A.B.total" reads variable total of activity "A.B", and a name with no dot
                // reads a workflow variable.
                l_index = l_value.lastIndexOf(".");

                if (l_index != -1) {
                    final String l_activity = l_value.substring(0, l_index);
                    final String l_variableName = l_value.substring(l_index + 1);

                    l_result = p_context.getActivityVariable(l_activity, l_variableName);
                } else {
                    l_result = p_context.getWorkflowVariable(l_value);
                }
            }
        } else {

            // The same last-dot split is applied to the key itself when the property data has no
            // item for it.
            int l_index = -1;
            l_index = p_key.lastIndexOf(".");

            if (l_index != -1) {
                final String l_activity = p_key.substring(0, l_index);
                final String l_variableName = p_key.substring(l_index + 1);

                l_result = p_context.getActivityVariable(l_activity, l_variableName);
            } else {
                l_result = p_context.getWorkflowVariable(p_key);
            }
        }

        return l_result;
    }

    @Override
    public IProperty getProperty(final String p_method, final String p_property) {
        ConditionProperty l_result = null;

        try {
            // The Condition element supplies the expression and variableList attributes; how the
            // variable list becomes separate names is left to ConditionProperty.
            final XmlReader l_xmlReader = new XmlReader(p_property);
            final Node l_node = l_xmlReader.getNode("/Condition");
            final Node l_propertyNode = l_xmlReader.getNode("/Condition/Property/Data");

            final String l_expresion = l_xmlReader.getAttribute(l_node, "expression");
            final String l_valueList = l_xmlReader.getAttribute(l_node, "variableList");

            l_result = new ConditionProperty(l_expresion, l_valueList);
            // The optional Property/Data element is serialised back to XML text and parsed by
            // ConditionProperty; without it the condition carries no property data.
            if (l_propertyNode != null) {
                l_result.parseProperty(XmlReader.toString((Element) l_propertyNode));
            }
        } catch (final Exception e) {
            // Parse failures are logged to the default logger, and to the debugger's log file when
            // getWorkflowDebugger returns one; the method then returns null, which execute turns
            // into FALSE.
            LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(), "WhileActivity\tgetProperty\t" + StringHandler.getStackTrace(e),
                    (short) 10);
            if (WorkflowDebugger.getWorkflowDebugger("") != null) {
                WorkflowDebugger.writeLogFile("WhileActivity", "getProperty", StringHandler.getStackTrace(e));
            }
        }

        return l_result;
    }
}
