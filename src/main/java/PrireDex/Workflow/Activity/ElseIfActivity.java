/*
 * Evaluates an XML-configured condition expression with the JAPISoft formula library and reports
 * the outcome as the activity's result. getProperty reads the expression, an optional comma-free
 * variable list attribute and optional property data into a ConditionProperty. execute then
 * resolves every symbol name through getVariable, turns each Variable into a value and a datatype
 * with getSymbolValue, and binds it into the formula. If every name binds, the result is the
 * evaluation's string in upper case; otherwise it is FALSE, or EXCEPTION when the workflow
 * variable "<activity name>.[exception]" holds "Y".
 */
package PrireDex.Workflow.Activity;

import PrireDex.PeakPerformance.Utility.Logger.LogExecuter;
import PrireDex.PeakPerformance.Utility.StringHandler;
import PrireDex.PeakPerformance.Utility.Xml.XmlReader;
import PrireDex.Workflow.Activity.Variable.VariableDatatype;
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

public class ElseIfActivity implements IActivity {

  /**
   * Binding happens in full before evaluation, so a single unresolved or unparsable symbol
   * prevents evaluation entirely and yields FALSE or EXCEPTION instead of a partial result.
   */
  @Override
  public void execute(String p_name, String p_methodName, WorkflowContext p_context, IProperty p_property, ActivityOutput p_activityOutput) {
    if(p_property instanceof ConditionProperty) {
      ConditionProperty l_condition = (ConditionProperty) p_property;
      // The formula is built from the expression first; symbols are attached to it one by one
      // below and only read when evaluate runs.
      Formula l_formula = FormulaFactory.getInstance().getNewFormula(l_condition.getExpression());
      String[] l_variables = l_condition.getValueList();
      // l_isVaild false means the formula is never evaluated, and l_isException then picks
      // EXCEPTION over FALSE as the result.
      boolean l_isVaild = true;
      boolean l_isException = false;
      // Without a variable list, only names defined in the parsed property data are bound; if
      // there is no property data either, the condition fails straight away with FALSE.
      if(l_variables == null || l_variables.length == 0) {
        if(!l_condition.isProperty()) {
          l_isVaild = false;
        } else {
          try {
            ArrayList<String> l_names = l_condition.getNameList();
            for(int i=0; i<l_names.size(); i++) {
              String l_name = l_names.get(i);
              Variable l_variable = getVariable(l_name, l_condition, p_context);
              // A name that resolves to no variable stops binding at once and makes the condition
              // FALSE.
              if(l_variable == null) {
                l_isVaild = false;
                break;
              }
              String[] l_symbolValue = getSymbolValue(l_name, l_variable, l_condition, p_context);
              String l_value = l_symbolValue[0];
              String l_valueType = l_symbolValue[1];
              // The datatype name picks the Java type given to the formula, e.g. value "42" with
              // INT binds the Long 42 and "2.5" with FLOAT binds the Double 2.5.
              if(l_valueType.equalsIgnoreCase(VariableDatatype.INT.toString())) {
                l_formula.setSymbolValue(l_name, Long.parseLong(l_value));
              } else if(l_valueType.equals(VariableDatatype.FLOAT.toString())) {
                l_formula.setSymbolValue(l_name, Double.parseDouble(l_value));
              } else if(l_valueType.equals(VariableDatatype.BOOLEAN.toString())) {
                l_formula.setSymbolValue(l_name, Boolean.parseBoolean(l_value));
              } else {
                // Any other datatype, including arrays merged into one string by getSymbolValue,
                // is bound as text.
                l_formula.setSymbolValue(l_name, l_value);                    
              }
            }
          } catch (Exception e) {
            // A conversion failure, such as "abc" declared INT, lands here and is logged at level
            // 10; the result becomes EXCEPTION only if "<name>.[exception]" is "Y".
            p_context.writeLog("ElseIfActivity", "execute", StringHandler.getStackTrace(e), LogType.ERROR, (short) 10);
            l_isVaild = false;
            Variable l_hasExceptionV = p_context.getWorkflowVariable(p_name + ".[exception]"); 
            if(l_hasExceptionV != null && l_hasExceptionV.getValue().equals("Y")) {
              l_isException = true;
            }
          }
        }
        
      } else {
      	// With a variable list, the names are that list, merged after the property's own names
      	// when property data exists and skipping duplicates, e.g. property names [a] and list [a,
      	// b] give [a, b].
      	ArrayList<String> l_names = null;
        if(!l_condition.isProperty()) {
        	l_names = new ArrayList<String>();
          for(int i=0; i<l_variables.length; i++) {
          	l_names.add(l_variables[i]);
          }
        } else {
    			l_names = l_condition.getNameList();
          for(int i=0; i<l_variables.length; i++) {
            if(!l_names.contains(l_variables[i])) {
              l_names.add(l_variables[i]);
            }
          }
        }
        try {
	        for(int i=0; i<l_names.size(); i++) {
	          String l_name = l_names.get(i);
	          Variable l_variable = getVariable(l_name, l_condition, p_context);
	          if(l_variable == null) {
	            l_isVaild = false;
	            break;
	          }
	          String[] l_symbolValue = getSymbolValue(l_name, l_variable, l_condition, p_context);
	          String l_value = l_symbolValue[0];
	          String l_valueType = l_symbolValue[1];
	          if(l_valueType.equalsIgnoreCase(VariableDatatype.INT.toString())) {
	            l_formula.setSymbolValue(l_name, Long.parseLong(l_value));
	          } else if(l_valueType.equalsIgnoreCase(VariableDatatype.FLOAT.toString())) {
	            l_formula.setSymbolValue(l_name, Double.parseDouble(l_value));
	          } else if(l_valueType.equalsIgnoreCase(VariableDatatype.BOOLEAN.toString())) {
	            l_formula.setSymbolValue(l_name, Boolean.parseBoolean(l_value));
	          } else {
	            l_formula.setSymbolValue(l_name, l_value);                    
	          }
	        }
        } catch(Exception e) {
          // Same failure handling as the property-only branch: log, mark invalid, and check the
          // exception flag variable.
          p_context.writeLog("ElseIfActivity", "execute", StringHandler.getStackTrace(e), LogType.ERROR, (short) 10);
          l_isVaild = false;
          Variable l_hasExceptionV = p_context.getWorkflowVariable(p_name + ".[exception]"); 
          if(l_hasExceptionV != null && l_hasExceptionV.getValue().equals("Y")) {
            l_isException = true;
          }
        }
      }
      if(l_isVaild) {
        try {
          Variant l_result = l_formula.evaluate();
          // The result is the evaluated value's string in upper case, e.g. a boolean true becomes
          // "TRUE", which downstream routing compares against.
          p_activityOutput.setResult(l_result.getStringValue().toUpperCase());
          p_context.writeLog("ElseIfActivity", "execute", "ElseIfActivity execute. Result " + l_result.getStringValue().toUpperCase(), LogType.INFO, (short) 20);
        } catch (EvaluateException e) {
          p_context.writeLog("ElseIfActivity", "execute", StringHandler.getStackTrace(e), LogType.ERROR, (short) 10);
          Variable l_hasExceptionV = p_context.getWorkflowVariable(p_name + ".[exception]"); 
          if(l_hasExceptionV != null && l_hasExceptionV.getValue().equals("Y")) {
            p_activityOutput.setResult("EXCEPTION");
          } else {
            p_activityOutput.setResult("FALSE");
          }
        } catch ( Throwable e ) {
          p_context.writeLog("ElseIfActivity", "execute", StringHandler.getStackTrace(e), LogType.ERROR, (short) 10);
          Variable l_hasExceptionV = p_context.getWorkflowVariable(p_name + ".[exception]"); 
          if(l_hasExceptionV != null && l_hasExceptionV.getValue().equals("Y")) {
            p_activityOutput.setResult("EXCEPTION");
          } else {
            p_activityOutput.setResult("FALSE");
          }
        }
      } else {
        if(l_isException) {
          p_activityOutput.setResult("EXCEPTION");
        } else {
          p_activityOutput.setResult("FALSE");
        }
      }
    } else {
      // Any property that is not a ConditionProperty, including the null getProperty returns on a
      // parse error, yields FALSE without evaluation.
      p_activityOutput.setResult("FALSE");
    }
  }
  
  /**
   * Returns a two-element array of value text and datatype name. Scalars give their own value and
   * type; arrays are indexed by another variable, by a literal number, reduced to their size with
   * the index "arraySize", or, with no index, joined into one STRING using the condition's
   * "delimiter" value, e.g. [x, y, z] with "," gives "x,y,z".
   */
  private String[] getSymbolValue(String p_name, Variable p_variable, ConditionProperty p_condition, WorkflowContext p_context) {
    String[] l_result = new String[2];
    String l_value = null;
    VariableDatatype l_valueType = VariableDatatype.STRING;
    if(p_variable.isArray()) {
      String l_indexType = p_condition.getIndexType(p_name);
      String l_indexValue = p_condition.getIndex(p_name);
      int l_index = -1;
      // An index reference is split at its last dot, so "act.idx" reads variable idx of activity
      // act, while a name with no dot reads a workflow variable.
      if("variable".equals(l_indexType)) {
        Variable l_indexVariable = null;
        int l_mark = l_indexValue.lastIndexOf(".");
        if(l_mark != -1) {
          String l_activityValue = l_indexValue.substring(0, l_mark);
          l_indexValue = l_indexValue.substring(l_mark + 1);
          l_indexVariable = p_context.getActivityVariable(l_activityValue, l_indexValue);              
        } else {
          l_indexVariable = p_context.getWorkflowVariable(l_indexValue);              
        }
        l_index = (int) l_indexVariable.getValueAsInt();
        l_value = p_variable.getValue(l_index);
        l_valueType = p_variable.getDataType();
      } else {
        if(l_indexValue != null && l_indexValue.length() > 0) {
          // "arraySize" is checked before numeric parsing, so the size is reported as an INT
          // rather than read as an element.
          if("arraySize".equals(l_indexValue)) {
            l_value = String.valueOf(p_variable.getArraySize());
            l_valueType = VariableDatatype.INT;
          } else {
            l_index = Integer.parseInt(l_indexValue);
            l_value = p_variable.getValue(l_index);
            l_valueType = p_variable.getDataType();
          }
        } else {
          StringBuilder l_builder = new StringBuilder();
          String l_arrayMergeDelimiter = p_condition.getValue("delimiter");
          // Element 0 is appended before the loop so the delimiter falls only between elements.
          l_builder.append(p_variable.getValue(0));
          for(int j=1; j<p_variable.getArraySize(); j++) {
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
   * Resolves a symbol name to a Variable. For names the property defines, the type "value" builds
   * a literal, "userVariable" wraps a user object, and anything else treats the stored value as a
   * variable reference; names the property does not define are references themselves. Returns null
   * when nothing is found.
   */
  private Variable getVariable(String p_key, ConditionProperty p_property, WorkflowContext p_context) {
    Variable l_result = null;
    String l_type = p_property.getType(p_key);
    if(p_property.hasItem(p_key)) {
      if(l_type.equals("value")) {
        String l_valueType = p_property.getValueType(p_key);
        String l_value = p_property.getValue(p_key);
        // The declared value type is compared case-insensitively; a missing, empty or unknown type
        // makes the literal a STRING.
        if(l_valueType != null && !l_valueType.equals("")) {
          if(l_valueType.equalsIgnoreCase("int")) {
            l_result = new Variable(Variable.VariableType.VALUE, null, l_value, null, VariableDatatype.INT);
          } else if(l_valueType.equalsIgnoreCase("float")) {
            l_result = new Variable(Variable.VariableType.VALUE, null, l_value, null, VariableDatatype.FLOAT);
          } else if(l_valueType.equalsIgnoreCase("boolean")) {
            l_result = new Variable(Variable.VariableType.VALUE, null, l_value, null, VariableDatatype.BOOLEAN);
          } else {
            l_result = new Variable(Variable.VariableType.VALUE, null, l_value, null, VariableDatatype.STRING);
          }
        } else {
          l_result = new Variable(Variable.VariableType.VALUE, null, l_value, null, VariableDatatype.STRING);
        }
      } else if(l_type.equals("userVariable")) {
        // User objects are typed by their runtime class rather than by any declared type.
        Object l_variable = p_context.getUserVariable(p_key);
        if(l_variable instanceof Variable) {
          l_result = (Variable)l_variable;
        } else if(l_variable instanceof String) {
          l_result = new Variable(Variable.VariableType.VALUE, null, String.valueOf(l_variable), null, VariableDatatype.STRING);
        } else if(l_variable instanceof Number) {
          // Every Number becomes FLOAT, so an Integer 3 is later bound as the Double 3.0.
          l_result = new Variable(Variable.VariableType.VALUE, null, String.valueOf(l_variable), null, VariableDatatype.FLOAT);
        } else if(l_variable instanceof Boolean) {
          l_result = new Variable(Variable.VariableType.VALUE, null, String.valueOf(l_variable), null, VariableDatatype.BOOLEAN);
        } else {
          // Unsupported types, and a missing user variable (null matches no instanceof), leave the
          // result null, which execute treats as FALSE.
          p_context.writeLog("ElseIfActivity", "getVariable", p_key + "'s ObjectType does not support the type.", LogType.ERROR, (short) 10);
        }
      } else {
        int l_index = -1;
        String l_value = p_property.getValue(p_key);
        // Splitting at the last dot lets activity names contain dots, e.g. "a.b.c" reads variable
        // c of activity a.b.
        l_index = l_value.lastIndexOf(".");
        if(l_index != -1) {
          String l_activity = l_value.substring(0, l_index);
          String l_variableName = l_value.substring(l_index+1);
          l_result = p_context.getActivityVariable(l_activity, l_variableName);
        } else {
          l_result = p_context.getWorkflowVariable(l_value);
        }
      }
    } else {
      int l_index = -1;
      l_index = p_key.lastIndexOf(".");
      if(l_index != -1) {
        String l_activity = p_key.substring(0, l_index);
        String l_variableName = p_key.substring(l_index+1);
        l_result = p_context.getActivityVariable(l_activity, l_variableName);
      } else {
        l_result = p_context.getWorkflowVariable(p_key);
      }
    }
    return l_result;
  }

  /**
   * Parses the activity's XML configuration into a ConditionProperty. On any parse failure the
   * stack trace goes to the default logger, and to the debugger's log file when a debugger exists,
   * and null is returned.
   */
  @Override
  public IProperty getProperty(String p_method, String p_property) {
    ConditionProperty l_result = null;
    try {
      XmlReader l_xmlReader = new XmlReader(p_property);
      Node l_node = l_xmlReader.getNode("/Condition");
      // The Data element is optional; when present it is serialized back to text and parsed
      // separately by ConditionProperty.
      Node l_propertyNode = l_xmlReader.getNode("/Condition/Property/Data");
      String l_expresion = l_xmlReader.getAttribute(l_node, "expression");
      String l_valueList = l_xmlReader.getAttribute(l_node, "variableList");
      l_result = new ConditionProperty(l_expresion, l_valueList);
      if(l_propertyNode != null) {
        l_result.parseProperty(XmlReader.toString((Element) l_propertyNode));
      }
    } catch(Exception e) {
      LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(),"ElseIfActivity\tgetProperty\t" + StringHandler.getStackTrace(e), (short) 10);
      if (WorkflowDebugger.getWorkflowDebugger("") != null) WorkflowDebugger.writeLogFile("ElseIfActivity", "getProperty", StringHandler.getStackTrace(e));
    }
    return l_result;
  }
}
