/*
 * Assigns workflow variables from a list of declarations parsed out of a Variables XML block.
 * getProperty turns each Variable element into an entry held, in document order, by a
 * VariableProperty. execute walks that list in order and resolves each entry's source: another
 * workflow variable, an activity variable, or a copy of the entry's own literal. It may narrow an
 * array source to one element, then writes the outcome into the WorkflowContext. Inside a
 * subworkflow, "define" entries go to the subworkflow scope and are skipped when the name already
 * exists; all other entries go to the workflow scope.
 */
package PrireDex.Workflow.Activity;

import PrireDex.PeakPerformance.Utility.StringHandler;
import PrireDex.PeakPerformance.Utility.Xml.XmlReader;
import PrireDex.Workflow.Activity.Variable.VariableDatatype;
import PrireDex.Workflow.Activity.Variable.VariableType;
import PrireDex.Workflow.Engine.WorkflowContext;
import PrireDex.Workflow.Engine.WorkflowContext.LogType;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VariablesActivity implements IActivity {

    public VariablesActivity() {
    }

    @Override
    public void execute(final String p_name, final String p_methodName, final WorkflowContext p_context, final IProperty p_property, final ActivityOutput p_activityOutput) {
        // Entries are written one at a time, each before the next is resolved, so a failure
        // part-way through leaves the earlier assignments in the context while the catch block
        // picks the result.
        try {
            final boolean l_isSubworkflow = p_activityOutput.isSubworkflow();

            // The cast assumes the property came from this class's getProperty; any other
            // IProperty type throws ClassCastException, which lands in the catch block below.
            final VariableProperty l_property = (VariableProperty) p_property;

            if (l_isSubworkflow) {
                for (int i = 0; i < l_property.size(); i++) {
                    final Variable l_variable = l_property.get(i);

                    if ("define".equals(l_variable.getAction())) {

                        final String l_variableName = l_variable.getName();

                        // If the context already reports a workflow variable of this name, the
                        // define entry is skipped and nothing is written for it.
                        if (!p_context.hasWorkflowVariable(l_variableName)) {

                            Variable l_value = null;
                            final VariableType l_type = l_variable.getType();

                            // WORKFLOW_VARIABLE reads the variable whose name is stored in the
                            // entry's value, ACTIVITY_VARIABLE pairs that value with the entry's
                            // activity name, and any other type uses a copy of the entry itself as
                            // the literal; a lookup that returns null makes the isArray call below
                            // throw and sends control to the catch block.
                            if (l_type == VariableType.WORKFLOW_VARIABLE) {
                                l_value = p_context.getWorkflowVariable(l_variable.getValue());
                            } else if (l_type == VariableType.ACTIVITY_VARIABLE) {
                                l_value = p_context.getActivityVariable(l_variable.getActivityName(), l_variable.getValue());
                            } else {
                                l_value = l_variable.copy();
                            }

                            // A single element is taken, at the target entry's index, only when a
                            // scalar target receives an array source; an array target or a scalar
                            // source is stored exactly as resolved.
                            if (!l_variable.isArray() && l_value.isArray()) {

                                Variable l_var = null;

                                switch (l_variable.getDataType()) {
                                case INT:
                                    // INT and FLOAT read the element through the typed getters and
                                    // store the number as text in a new WORKFLOW_VARIABLE-typed
                                    // Variable with an empty activity name and the target's
                                    // datatype.
                                    l_var = new Variable(VariableType.WORKFLOW_VARIABLE, l_variable.getName(), String.valueOf(l_value.getValueAsInt(l_variable.getIndex())), "",
                                            l_variable.getDataType());

                                    break;
                                case FLOAT:
                                    l_var = new Variable(VariableType.WORKFLOW_VARIABLE, l_variable.getName(), String.valueOf(l_value.getValueAsFloat(l_variable.getIndex())), "",
                                            l_variable.getDataType());

                                    break;
                                case BOOLEAN:
                                    // BOOLEAN goes through Boolean.parseBoolean, so only a
                                    // case-insensitive "true" stays true; an element such as "yes"
                                    // or "1" is stored as "false".
                                    l_var = new Variable(VariableType.WORKFLOW_VARIABLE, l_variable.getName(), String.valueOf(Boolean.parseBoolean(l_value.getValue(l_variable.getIndex()))), "", l_variable.getDataType());

                                    break;

                                default:
                                    // STRING and any other datatype keep the element text
                                    // unchanged.
                                    l_var = new Variable(VariableType.WORKFLOW_VARIABLE, l_variable.getName(), l_value.getValue(l_variable.getIndex()), "", l_variable.getDataType());

                                    break;
                                }

                                // Define entries in a subworkflow write to the subworkflow scope,
                                // while every other branch in this method calls
                                // setWorkflowVariable.
                                p_context.setSubWorkflowVariable(l_variable.getName(), l_var);
                            } else {
                                p_context.setSubWorkflowVariable(l_variable.getName(), l_value);
                            }
                        }
                    } else {

                        // Non-define entries inside a subworkflow follow the same
                        // resolve-and-narrow steps as the define branch, but without the existence
                        // check, so they are written whether or not the name already exists.
                        Variable l_value = null;
                        final VariableType l_type = l_variable.getType();

                        if (l_type == VariableType.WORKFLOW_VARIABLE) {
                            l_value = p_context.getWorkflowVariable(l_variable.getValue());
                        } else if (l_type == VariableType.ACTIVITY_VARIABLE) {
                            l_value = p_context.getActivityVariable(l_variable.getActivityName(), l_variable.getValue());
                        } else {
                            l_value = l_variable.copy();
                        }

                        if (!l_variable.isArray() && l_value.isArray()) {

                            Variable l_var = null;

                            switch (l_variable.getDataType()) {
                            case INT:
                                l_var = new Variable(VariableType.WORKFLOW_VARIABLE, l_variable.getName(), String.valueOf(l_value.getValueAsInt(l_variable.getIndex())), "", l_variable.getDataType());

                                break;
                            case FLOAT:
                                l_var = new Variable(VariableType.WORKFLOW_VARIABLE, l_variable.getName(), String.valueOf(l_value.getValueAsFloat(l_variable.getIndex())), "", l_variable.getDataType());

                                break;
                            case BOOLEAN:
                                l_var = new Variable(VariableType.WORKFLOW_VARIABLE, l_variable.getName(), String.valueOf(Boolean.parseBoolean(l_value.getValue(l_variable.getIndex()))), "", l_variable.getDataType());

                                break;

                            default:
                                l_var = new Variable(VariableType.WORKFLOW_VARIABLE, l_variable.getName(), l_value.getValue(l_variable.getIndex()), "", l_variable.getDataType());

                                break;
                            }

                            p_context.setWorkflowVariable(l_variable.getName(), l_var);
                        } else {
                            p_context.setWorkflowVariable(l_variable.getName(), l_value);
                        }
                    }
                }
            } else {
                // Outside a subworkflow the action attribute is ignored: every entry, define or
                // not, is resolved and written to the workflow scope.
                for (int i = 0; i < l_property.size(); i++) {
                    final Variable l_variable = l_property.get(i);

                    Variable l_value = null;
                    final VariableType l_type = l_variable.getType();

                    if (l_type == VariableType.WORKFLOW_VARIABLE) {
                        l_value = p_context.getWorkflowVariable(l_variable.getValue());
                    } else if (l_type == VariableType.ACTIVITY_VARIABLE) {
                        l_value = p_context.getActivityVariable(l_variable.getActivityName(), l_variable.getValue());
                    } else {
                        l_value = l_variable.copy();
                    }

                    if (!l_variable.isArray() && l_value.isArray()) {

                        Variable l_var = null;

                        switch (l_variable.getDataType()) {
                        case INT:
                            l_var = new Variable(VariableType.WORKFLOW_VARIABLE, l_variable.getName(), String.valueOf(l_value.getValueAsInt(l_variable.getIndex())), "", l_variable.getDataType());

                            break;
                        case FLOAT:
                            l_var = new Variable(VariableType.WORKFLOW_VARIABLE, l_variable.getName(), String.valueOf(l_value.getValueAsFloat(l_variable.getIndex())), "", l_variable.getDataType());

                            break;
                        case BOOLEAN:
                            l_var = new Variable(VariableType.WORKFLOW_VARIABLE, l_variable.getName(), String.valueOf(Boolean.parseBoolean(l_value.getValue(l_variable.getIndex()))), "", l_variable.getDataType());

                            break;

                        default:
                            l_var = new Variable(VariableType.WORKFLOW_VARIABLE, l_variable.getName(), l_value.getValue(l_variable.getIndex()), "", l_variable.getDataType());

                            break;
                        }

                        p_context.setWorkflowVariable(l_variable.getName(), l_var);
                    } else {
                        p_context.setWorkflowVariable(l_variable.getName(), l_value);
                    }
                }
            }

            // NEXT is reported whenever the loop completes, including when the property list is
            // empty.
            p_activityOutput.setResult("NEXT");
            p_context.writeLog("VariablesActivity", "execute", "VariablesActivity execute.", LogType.INFO, (short) 20);

        } catch (final Exception e) {
            p_context.writeLog("VariablesActivity", "execute", StringHandler.getStackTrace(e), LogType.ERROR, (short) 10);

            // The error route depends on the workflow variable named after this activity plus
            // ".[exception]": for an activity called Init the key is "Init.[exception]", and only
            // the exact value "Y" yields EXCEPTION; a missing flag or any other value continues
            // with NEXT.
            final Variable l_hasExceptionV = p_context.getWorkflowVariable(p_name + ".[exception]");
            if (l_hasExceptionV != null && l_hasExceptionV.getValue().equals("Y")) {
                p_activityOutput.setResult("EXCEPTION");
            } else {
                p_activityOutput.setResult("NEXT");
            }
        }
    }

    @Override
    public IProperty getProperty(final String p_method, final String p_property) {

        // A null property string yields an empty list, so execute then writes nothing and reports
        // NEXT.
        final VariableProperty l_property = new VariableProperty();
        XmlReader l_reader = null;

        if (p_property != null) {
            l_reader = new XmlReader(p_property);
            final Node l_node = l_reader.getNode("/Variables");

            // The Variable nodes under the /Variables root are read in document order, which
            // becomes the order execute applies them.
            final NodeList l_nodeList = XmlReader.selectNodeList(l_node, "Variable");
            Node l_childNode = null;

            String l_name = null;
            String l_value = null;
            String l_type = null;
            VariableType l_variableType = VariableType.VALUE;
            String l_action = null;
            String l_datatype = null;
            VariableDatatype l_variableDatatype = VariableDatatype.STRING;
            String l_array = null;
            String l_index = null;

            for (int i = 0; i < l_nodeList.getLength(); i++) {
                l_childNode = l_nodeList.item(i);

                l_name = XmlReader.selectAttribute(l_childNode, "name");
                l_value = XmlReader.selectAttribute(l_childNode, "value");
                // A missing value attribute is stored as an empty string rather than null.
                if (l_value == null || l_value.equals("")) {
                    l_value = "";
                }
                l_type = XmlReader.selectAttribute(l_childNode, "type");
                l_action = XmlReader.selectAttribute(l_childNode, "action");
                l_datatype = XmlReader.selectAttribute(l_childNode, "datatype");

                l_array = XmlReader.selectAttribute(l_childNode, "isArray");
                l_index = XmlReader.selectAttribute(l_childNode, "index");

                // The type test is case-sensitive: only "variable" makes the entry a reference to
                // a workflow variable, while "Variable", a missing type or anything else makes it
                // a literal VALUE.
                if ("variable".equals(l_type)) {
                    l_variableType = VariableType.WORKFLOW_VARIABLE;
                } else {
                    l_variableType = VariableType.VALUE;
                }

                // The datatype match ignores case, so "INT" and "int" both give INT. Unrecognised
                // or missing names fall back to STRING.
                if ("int".equalsIgnoreCase(l_datatype)) {
                    l_variableDatatype = VariableDatatype.INT;
                } else if ("float".equalsIgnoreCase(l_datatype)) {
                    l_variableDatatype = VariableDatatype.FLOAT;
                } else if ("boolean".equalsIgnoreCase(l_datatype)) {
                    l_variableDatatype = VariableDatatype.BOOLEAN;
                } else {
                    l_variableDatatype = VariableDatatype.STRING;
                }

                // The isArray and index attributes reach the Variable constructor as raw strings,
                // possibly null, and the action text is kept as given for the "define" comparison
                // in execute.
                l_property.add(new Variable(l_variableType, l_name, l_value, l_action, l_variableDatatype, l_array, l_index));
            }
        }

        return l_property;

    }

    /**
     * Ordered holder for the parsed entries; getProperty's insertion order is the order execute
     * uses, and duplicate names are kept and processed in turn.
     */
    private class VariableProperty implements IProperty {

        private ArrayList<Variable> variableList = new ArrayList<Variable>();

        public VariableProperty() {
            super();
        }

        public void add(final Variable p_variable) {
            this.variableList.add(p_variable);
        }

        public int size() {
            return this.variableList.size();
        }

        public Variable get(final int p_index) {
            return this.variableList.get(p_index);
        }
    }

}
