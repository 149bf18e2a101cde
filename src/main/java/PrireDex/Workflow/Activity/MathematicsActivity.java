/*
 * Evaluates a configured formula expression for a workflow step and stores the outcome as the
 * step's Result output. execute picks one of four operation helpers by the method name. Each
 * helper casts the property to MathematicsProperty and resolves every listed name to a string
 * through getValue and getVariable. It binds each string as a formula symbol, then evaluates the
 * expression and returns its string form. Names can point at literal values, workflow or activity
 * variables, user variables, or elements of array variables. Helper failures are logged and passed
 * up to execute, which picks the next transition from a per-activity exception flag.
 */
package PrireDex.Workflow.Activity;

import PrireDex.PeakPerformance.Utility.StringHandler;
import PrireDex.Workflow.Engine.WorkflowContext;

import com.japisoft.formula.Formula;
import com.japisoft.formula.FormulaFactory;
import com.japisoft.formula.Variant;

import java.util.ArrayList;

public class MathematicsActivity implements IActivity {
	
	/**
	 * Source name written with every log entry from this class.
	 */
	private static final String CLASS_NAME = "MathematicsActivity";
	@Override
	public void execute(String name, String methodName, WorkflowContext context,
			IProperty property, ActivityOutput activityOutput) {

		// Stays null for an unrecognised method name, so Result is then set to null and the step
		// still moves on with NEXT.
		Variable result = null;
		
		String resultStr = null;
		
		try {
            
			// Method names are compared exactly and case-sensitively.
			if ( methodName.equals( "StandardOperator" ) ) {
				
				// An empty or missing expression makes the helper return null, which is still
				// wrapped as a FLOAT value.
				resultStr = this.standardOperation( property, context );
				// The operation helpers log their own failures and throw them on, so a bad
				// expression or value reaches the catch below.
				result = new Variable( Variable.VariableType.VALUE, null, resultStr, null, Variable.VariableDatatype.FLOAT );
			
			} else if ( methodName.equals( "BooleanOperator" )) {
				
				// The boolean, string and list helpers bind symbols identically; what differs here
				// is the datatype recorded for the result, BOOLEAN versus STRING.
				resultStr = this.booleanOperation( property, context );
				result = new Variable( Variable.VariableType.VALUE, null, resultStr, null, Variable.VariableDatatype.BOOLEAN );
			
			} else if ( methodName.equals( "StringOperator" ) ) {
				
				resultStr = this.stringOperation( property, context );
				result = new Variable( Variable.VariableType.VALUE, null, resultStr, null, Variable.VariableDatatype.STRING );
				
			} else if ( methodName.equals( "ListOperator" ) ) {
				
				resultStr = this.listOperation( property, context );
				// List results are stored as plain STRING values, not as array variables.
				result = new Variable( Variable.VariableType.VALUE, null, resultStr, null, Variable.VariableDatatype.STRING );
				
			}
			
			context.writeLog( CLASS_NAME, "execute", "mothod : " + methodName + ", Result : " + resultStr, WorkflowContext.LogType.INFO, (short) 20 );
			activityOutput.setOutputValue( "Result", result );
			
			// NEXT is the only transition chosen on success.
			activityOutput.setResult( "NEXT" );
			
		} catch (Exception e) {
			context.writeLog( CLASS_NAME, "execute", "method : " + methodName + "\t" + StringHandler.getStackTrace( e ), WorkflowContext.LogType.ERROR, (short) 10 );
			
			// result is assigned only after a helper returns, so it is null here whenever the
			// helper threw.
			activityOutput.setOutputValue( "Result", result );
			
			// The activity opts into an error branch through a workflow variable named after it:
			// for an activity "calc1", "calc1.[exception]" is checked. Only the exact value "Y"
			// routes to EXCEPTION, and any other value or a missing variable falls through to
			// NEXT.
			Variable hasExceptionV = context.getWorkflowVariable( name + ".[exception]" );
			if( hasExceptionV != null && hasExceptionV.getValue().equals( "Y" ) ) {
			    activityOutput.setResult( "EXCEPTION" );
			} else {
			    activityOutput.setResult( "NEXT" );
			}
		}
	}
	
	// standard operation result is FLOAT type.
	private String standardOperation( IProperty property, WorkflowContext context ) throws Exception {
		String result = null;
		
		// This cast sits outside the try below, so a property of another type throws
		// ClassCastException straight to execute's catch without the helper's own log entry.
		MathematicsProperty mathProperty = (MathematicsProperty) property;
		ArrayList<String> propertyNames = mathProperty.getNameList();
		Formula operatorFormula = null;
		Variant operatorResult = null;
		
		String expression = mathProperty.getExpression();
		// Without an expression no symbols are resolved and null is returned.
		if ( expression != null && !expression.equals( "" ) ) {
			
			try {
				// A new Formula is parsed on every call, so symbol values bound below never carry
				// over between executions.
				operatorFormula = FormulaFactory.getInstance().getNewFormula( expression );
				
				for ( int i = 0; i < propertyNames.size(); i++ ) {
					String name = propertyNames.get( i );
					String value = this.getValue( name, mathProperty, context );	
					
					// Every symbol must parse as a double. A null value (such as an unusable array
					// index) or a merged array string throws, and the catch below logs it and
					// throws it on.
					operatorFormula.setSymbolValue( name, Double.parseDouble(value) );
				}
				
				context.writeLog( CLASS_NAME, "standardOperation", "expression : " + expression , WorkflowContext.LogType.INFO, (short) 40);
				
				// Example: expression "a + b" with a bound to 2 and b to 3.5 evaluates to 5.5,
				// returned through getStringValue.
				operatorResult = operatorFormula.evaluate();
				result = operatorResult.getStringValue();
			
			} catch (Exception e) {
				context.writeLog( CLASS_NAME, "standardOperation", StringHandler.getStackTrace( e ), WorkflowContext.LogType.ERROR, (short) 10 );
				// Rethrowing keeps the original exception for execute, which logs its stack trace
				// again, so each failure appears twice in the log.
				throw e;
			}
		}
		return result;
	}
	
	/**
	 * Binds "true"/"false" values as booleans and everything else as strings, so a value such as
	 * "5" reaches the formula as the string "5", not as a number.
	 */
	private String booleanOperation( IProperty property, WorkflowContext context ) throws Exception {
		String result = null;
		
		MathematicsProperty mathProperty = (MathematicsProperty) property;
		ArrayList<String> propertyNames = mathProperty.getNameList();
		Formula operatorFormula = null;
		Variant operatorResult = null;
		
		String expression = mathProperty.getExpression();
		if ( expression != null && !expression.equals( "" ) ) {
			
			try {
				
				operatorFormula = FormulaFactory.getInstance().getNewFormula( expression );
				
				for ( int i = 0; i < propertyNames.size(); i++ ) {
					String name = propertyNames.get( i );
					String value = this.getValue( name, mathProperty, context );	
					
					// Only "true" or "false", in any case, are bound as booleans; anything else,
					// numbers included, is bound as a string. A null value throws here.
					if ( value.equalsIgnoreCase( "true" ) || value.equalsIgnoreCase( "false" ) ) 
						operatorFormula.setSymbolValue( name, Boolean.parseBoolean( value ) );
					else operatorFormula.setSymbolValue( name, value );
				}
				
				context.writeLog( CLASS_NAME, "booleanOperation", "expression : " + expression , WorkflowContext.LogType.INFO, (short) 40);
						
				operatorResult = operatorFormula.evaluate();
				result = operatorResult.getStringValue();
			
			} catch (Exception e) {
				context.writeLog( CLASS_NAME, "booleanOperation", StringHandler.getStackTrace( e ), WorkflowContext.LogType.ERROR, (short) 10 );
				throw e;
			}
		}
		
		return result;
	}
	
	/**
	 * Same binding and evaluation as booleanOperation; only the log labels differ.
	 */
	private String stringOperation( IProperty property, WorkflowContext context ) throws Exception {
		String result = null;
		
		MathematicsProperty mathProperty = (MathematicsProperty) property;
		ArrayList<String> propertyNames = mathProperty.getNameList();
		Formula operatorFormula = null;
		Variant operatorResult = null;
		
		String expression = mathProperty.getExpression();
		if ( expression != null && !expression.equals( "" ) ) {
			
			try {
				
				operatorFormula = FormulaFactory.getInstance().getNewFormula( expression );
				
				for ( int i = 0; i < propertyNames.size(); i++ ) {
					String name = propertyNames.get( i );
					String value = this.getValue( name, mathProperty, context );	
					
					if ( value.equalsIgnoreCase( "true" ) || value.equalsIgnoreCase( "false" ) ) 
						operatorFormula.setSymbolValue( name, Boolean.parseBoolean( value ) );
					else operatorFormula.setSymbolValue( name, value );
				}
				
				context.writeLog( CLASS_NAME, "stringOperation", "expression : " + expression , WorkflowContext.LogType.INFO, (short) 40);
						
				operatorResult = operatorFormula.evaluate();
				result = operatorResult.getStringValue();
			
			} catch (Exception e) {
				context.writeLog( CLASS_NAME, "stringOperation", StringHandler.getStackTrace( e ), WorkflowContext.LogType.ERROR, (short) 10 );
				throw e;
			}
		}
		return result;
	}
	
	/**
	 * Same binding and evaluation as stringOperation apart from log labels; the result is whatever
	 * string the formula produces, with no list structure added here.
	 */
	private String listOperation( IProperty property, WorkflowContext context ) throws Exception {
		String result = null;
		
		MathematicsProperty mathProperty = (MathematicsProperty) property;
		ArrayList<String> propertyNames = mathProperty.getNameList();
		Formula operatorFormula = null;
		Variant operatorResult = null;
		
		String expression = mathProperty.getExpression();
		if ( expression != null && !expression.equals( "" ) ) {
			
			try {
				
				operatorFormula = FormulaFactory.getInstance().getNewFormula( expression );
				
				for ( int i = 0; i < propertyNames.size(); i++ ) {
					String name = propertyNames.get( i );
					String value = this.getValue( name, mathProperty, context );	
					
					if ( value.equalsIgnoreCase( "true" ) || value.equalsIgnoreCase( "false" ) ) 
						operatorFormula.setSymbolValue( name, Boolean.parseBoolean( value ) );
					else operatorFormula.setSymbolValue( name, value );
				}
				
				context.writeLog( CLASS_NAME, "listOperation", "expression : " + expression , WorkflowContext.LogType.INFO, (short) 40);
						
				operatorResult = operatorFormula.evaluate();
				result = operatorResult.getStringValue();
			
			} catch (Exception e) {
				context.writeLog( CLASS_NAME, "listOperation", StringHandler.getStackTrace( e ), WorkflowContext.LogType.ERROR, (short) 10 );
				throw e;
			}
		}
		
		return result;
	}

	/**
	 * Resolves one configured name to the string bound as its symbol. Items of type "variable" or
	 * "userVariable" are looked up through getVariable, and any other type returns the item's
	 * value attribute literally. For an array variable the index settings choose one element, the
	 * array size, or all elements joined.
	 */
	private String getValue(String key, MathematicsProperty property, WorkflowContext context) {
		String type = null;
		String activityValue = null;
		String value = null;
		Variable variable = null;
		String indexType = null;
		String indexValue = null;
		int index = -1;
		String result = null;
		
		type = property.getType( key );
		if (type.equals("variable") || type.equals("userVariable") ) {
			// getVariable may return null, and isArray then throws; the calling operation's catch
			// logs it and throws it on.
			variable = getVariable( property.getValue( key ), property, context, type );
			
			int mark = -1;
			if ( variable.isArray() ) {
				indexType = property.getIndexType( key );
				indexValue = property.getIndex( key );
				
				// A "variable" index is read from another variable, split on the last dot as in
				// getVariable: "step1.i" reads variable "i" of activity "step1", while "i" alone
				// reads the workflow variable i.
				if ( "variable".equals ( indexType ) ) {
					Variable indexVariable = null;
					mark = indexValue.lastIndexOf( "." );
			        if ( mark != -1 ) {
			        	activityValue = indexValue.substring( 0, mark );
			        	indexValue = indexValue.substring( mark + 1 );
			        	indexVariable = context.getActivityVariable( activityValue, indexValue );        	
			        } else indexVariable = context.getWorkflowVariable( indexValue );
					
					// The index variable's value is cast to int; a missing index variable throws
					// here instead of leaving the result null.
					index = (int) indexVariable.getValueAsInt();
					result = variable.getValue( index );
				} else if ( indexValue != null && indexValue.length() > 0 ) {
					// A literal index: the word "arraySize" yields the element count, and anything
					// else must parse as an integer, e.g. index "2" returns element 2.
					try {
						if ( "arraySize".equals( indexValue ) ) {
							result = String.valueOf( variable.getArraySize() );
						} else {
							index = Integer.parseInt( indexValue );
							result = variable.getValue( index );
						}
					} catch ( Exception e ) {
						// an unusable index leaves the result null
					}
				} else {
					// With no index at all, every element is joined in order, e.g. elements 1, 2,
					// 3 with delimiter ";" give "1;2;3". The delimiter is the value of an item
					// named "delimiter", falling back to Variable.DELIMITER when absent or empty.
					String arrayMergeDelimiter = null;
					
					arrayMergeDelimiter = property.getValue( "delimiter" );
					if ( arrayMergeDelimiter == null || arrayMergeDelimiter.equals( "" ) )  {
						arrayMergeDelimiter = Variable.DELIMITER;
					}
					
					StringBuilder builder = new StringBuilder();
					builder.append( variable.getValue( 0 ) );
					
					for ( int i = 1; i < variable.getArraySize(); i++  ) {
						builder.append( arrayMergeDelimiter );
						builder.append( variable.getValue( i ) );
					}
					
					value = builder.toString();
					result = value;
				}
			} else {
				// Scalar variables return their single value with no index handling.
				result = variable.getValue();
			}
		} else {
			// Literal items, including the single item built from non-XML property text, return
			// their value attribute as is.
			result = property.getValue( key );
		}
		
		return result;
	}
	
	/**
	 * For "variable", text after the last dot names a variable of the activity named before it,
	 * and text without a dot names a workflow variable. For "userVariable", the context's user
	 * object is returned as is when it is a Variable. Otherwise it is wrapped in a new value
	 * Variable typed by its Java class: String, Number or Boolean. Any other object, or a missing
	 * one, logs an error and returns null.
	 */
	private Variable getVariable( String key, MathematicsProperty property, WorkflowContext context, String variableType ) {
		String activityValue = null;
		String value = key;
		Variable variable = null;
		
		if ( variableType.equals( "variable" ) ) {
			int mark = value.lastIndexOf( "." );
	        if ( mark != -1 ) {
	        	activityValue = value.substring( 0, mark );
	        	value = value.substring( mark + 1 );
	        	variable = context.getActivityVariable( activityValue, value );        	
	        } else variable = context.getWorkflowVariable( value );	
		} else if ( variableType.equals( "userVariable" ) ) {
			Object userVariable = context.getUserVariable( value );
			
			if ( userVariable instanceof Variable ) {
				variable = (Variable)userVariable;
			} else if ( userVariable instanceof String ) {
				variable = new Variable( Variable.VariableType.VALUE, null, String.valueOf( userVariable ), null, Variable.VariableDatatype.STRING );
			} else if ( userVariable instanceof Number ) {
				variable = new Variable( Variable.VariableType.VALUE, null, String.valueOf( userVariable ), null, Variable.VariableDatatype.FLOAT );
			} else if ( userVariable instanceof Boolean ) {
				variable = new Variable( Variable.VariableType.VALUE, null, String.valueOf( userVariable ), null, Variable.VariableDatatype.BOOLEAN );
			} else {
				context.writeLog( CLASS_NAME, "getValue", key + "'s ObjectType does not support the type.", 
						  WorkflowContext.LogType.ERROR, (short) 10 );
			}
		}
		return variable;
	}	
	
	/**
	 * The method argument is ignored; each call parses the property text into a fresh
	 * MathematicsProperty.
	 */
	@Override
	public IProperty getProperty(String method, String property) {
		return new MathematicsProperty( property );
	}
}
