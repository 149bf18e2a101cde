/*
 * Implements a counted loop step: each execute call decides whether the loop body runs again
 * (result "TRUE") or the loop ends ("FALSE"), and publishes the current counter as an output value
 * under the configured counter name. getProperty turns the /For XML into a ForProperty that holds
 * three ForValue bounds. Each bound is a literal, a workflow or activity variable, or a user
 * variable, and a variable bound may be indexed into an array. On the first pass, or after the
 * break flag is set, execute resolves the bounds through getValue and the two getVariable helpers
 * and stores them as output values; later passes read them back from ActivityOutput and add the
 * increment. The final value is exclusive, and any exception ends the pass with "FALSE" or
 * "EXCEPTION".
 */
package PrireDex.Workflow.Activity;

import PrireDex.PeakPerformance.Utility.Logger.LogExecuter;
import PrireDex.PeakPerformance.Utility.StringHandler;
import PrireDex.PeakPerformance.Utility.Xml.XmlReader;
import PrireDex.Workflow.Engine.WorkflowContext;
import PrireDex.Workflow.Engine.WorkflowDebugger;

import org.w3c.dom.Node;

/**
 * <p>This activity provides the loop construct to the workflow. It is
 * modeled on counter loops with a start value, a final value and an
 * increment.</p>
 */
public class ForActivity implements IActivity
{
    /**
     * Stays null; it is passed to setWorkflowVariable and setOutputValue to clear the break flag
     * and the counter output.
     */
    private String nullValue = null;

    /* PrireDex.Workflow.Activity.IActivity interface implementation */
    public void execute(String aWfInstanceRelId,String aNodeDefId,
    	WorkflowContext aContext,IProperty aProperty,ActivityOutput aActivityOutput)
    {
        long forCount = -1;
        long finalCount = -1;
        long increment = -1;
        long start = -1;
        String counterName = null;
        long counterValue = -1;
        ForProperty forProperty = null;
        ForValue forValue = null;
        // Any other IProperty, including the null that getProperty returns on failure, leaves
        // aActivityOutput untouched.
        if (aProperty instanceof ForProperty)
        {
            try
            {
                forProperty = (ForProperty)aProperty;
                counterName = forProperty.getCounterName();
                // The break flag is a workflow variable named after the instance id plus "_BREAK";
                // only the exact value "t" restarts the loop from its start value.
                Variable breakVar = aContext.getWorkflowVariable(aWfInstanceRelId+"_BREAK");
                String isBreak = null;
                if(breakVar != null)
                {
                	isBreak = breakVar.getValue();
                }
                if(isBreak != null && !isBreak.equals("") && isBreak.equals("t")) //breakType is true
                {
                	//reset breakType
                	aContext.setWorkflowVariable(aWfInstanceRelId+"_BREAK", nullValue); 
                	// take the value of Start counter
                	forValue = forProperty.getStartValue();
                	start = getValue(forValue,aContext);
                	// Bounds are stored as output values so that later passes read these numbers
                	// back instead of resolving the bound variables again.
                	aActivityOutput.setOutputValue("startCounter",start);                    
	                // take the value of Final Counter
	                forValue = forProperty.getFinalValue();
	                finalCount = getValue(forValue,aContext);
	                aActivityOutput.setOutputValue("finalCounter",finalCount);                    
	                // take the value of Increment counter       
	                forValue = forProperty.getIncreamentValue();
	                increment = getValue(forValue,aContext);
	                aActivityOutput.setOutputValue("incrementValue",increment);
	                forCount = start;
                	
                	// The direction comes from comparing the bounds, and the increment must point
                	// the same way. Example: start 1, final 4, increment 1 gives TRUE with counter
                	// 1. With start equal to final this branch is taken and gives FALSE, so the
                	// body runs zero times.
                	if (start <= finalCount) // Incrementing counter
                	{
                		// An increment of zero or one pointing the wrong way ends the loop at once
                		// instead of never reaching the final value.
                		if (increment > 0)
                		{
                			// The final value is exclusive: start 4, final 4 never enters the
                			// body.
                			if (forCount < finalCount)
                			{
                				aActivityOutput.setResult("TRUE");
                				aActivityOutput.setOutputValue(counterName,forCount);
                			}
                			else
                			{
                				aActivityOutput.setResult("FALSE");
                				// The counter output is cleared whenever the loop ends.
                				aActivityOutput.setOutputValue(counterName,nullValue);
                			}
                		}
                		else
                		{
                			aActivityOutput.setResult("FALSE");
                			aActivityOutput.setOutputValue(counterName,nullValue);
                		}
                	}
                	else // De-Incrementing counter
                	{
                		// Example: start 5, final 2, increment -1 gives TRUE with counter 5; later
                		// passes give 4 and 3, then 2 ends the loop.
                		if (increment < 0)
                		{
                			if (forCount > finalCount)
                			{
                				aActivityOutput.setResult("TRUE");
                				aActivityOutput.setOutputValue(counterName,forCount);
                			}
                			else
                			{
                				aActivityOutput.setResult("FALSE");
                				aActivityOutput.setOutputValue(counterName,nullValue);
                			}
                		}
                		else
                		{
                			aActivityOutput.setResult("FALSE");
                			aActivityOutput.setOutputValue(counterName,nullValue);
                		}
                	}
                }
                else
                {
	                // The first pass is recognised by the absence of an activity variable named by
	                // the counter under this instance id. The initialisation below matches the
	                // break branch.
	                if (aContext.getActivityVariable(aWfInstanceRelId,counterName) == null)
	                {
	                    // take the value of Start counter
	                    forValue = forProperty.getStartValue();
	                    start = getValue(forValue,aContext);
	                    aActivityOutput.setOutputValue("startCounter",start);
	                    // take the value of Final Counter
	                    forValue = forProperty.getFinalValue();
	                    finalCount = getValue(forValue,aContext);
	                    aActivityOutput.setOutputValue("finalCounter",finalCount);
	                    // take the value of Increment counter
	                    forValue = forProperty.getIncreamentValue();
	                    increment = getValue(forValue,aContext);
	                    aActivityOutput.setOutputValue("incrementValue",increment);
	                    forCount = start;
	                    if (start <= finalCount) // Incrementing counter
	                    {
	                        if (increment > 0)
	                        {
	                            if (forCount < finalCount)
	                            {
	                            	aActivityOutput.setResult("TRUE");
	                            	aActivityOutput.setOutputValue(counterName,forCount);
	                            }
	                            else
	                            {
	                            	aActivityOutput.setResult("FALSE");
	                            	aActivityOutput.setOutputValue(counterName,nullValue);
	                            }
	                        }
	                        else
	                        {
	                        	aActivityOutput.setResult("FALSE");
	                        	aActivityOutput.setOutputValue(counterName,nullValue);
	                        }
	                    }
	                    else // De-Incrementing counter
	                    {
	                        if (increment < 0)
	                        {
	                            if (forCount > finalCount)
	                            {
	                            	aActivityOutput.setResult("TRUE");
	                            	aActivityOutput.setOutputValue(counterName,forCount);
	                            }
	                            else
	                            {
	                            	aActivityOutput.setResult("FALSE");
	                            	aActivityOutput.setOutputValue(counterName,nullValue);
	                            }
	                        }
	                        else
	                        {
	                        	aActivityOutput.setResult("FALSE");
	                        	aActivityOutput.setOutputValue(counterName,nullValue);
	                        }
	                    }
	                }
	                else
	                {
	                    // Later passes rely on the values stored by the first pass. Because the
	                    // bounds are not re-resolved, changes to bound variables during the loop
	                    // take effect only after a break resets it.
	                    start = aActivityOutput.getOutputValue("startCounter").getValueAsInt();
	                    finalCount = aActivityOutput.getOutputValue("finalCounter").getValueAsInt();
	                    increment = aActivityOutput.getOutputValue("incrementValue").getValueAsInt();
	                    counterValue = aActivityOutput.getOutputValue(counterName).getValueAsInt();
	                    // Example with start 1, final 4, increment 1: counter 1 becomes 2 and then
	                    // 3, both TRUE; 3 + 1 = 4 is not below 4, so the result is FALSE and the
	                    // counter is cleared. That makes three passes in all.
	                    forCount = counterValue + increment;
	                    // Continue while the counter has not reached or passed the final value
	                    if ((increment > 0 && forCount < finalCount) || (increment < 0 && forCount > finalCount))
	                    {
	                    	aActivityOutput.setResult("TRUE");
	                    	aActivityOutput.setOutputValue(counterName,forCount);
	                    }
	                    else
	                    {
	                    	aActivityOutput.setResult("FALSE");
	                    	aActivityOutput.setOutputValue(counterName,nullValue);
	                    }
	                }
                }
            }
            catch (Exception e)
            {
                // Log exception
                aContext.writeLog("ForActivity","execute",
                	StringHandler.getStackTrace(e),
                	WorkflowContext.LogType.INFO, (short)10);
                // A workflow variable named after the instance id plus ".[exception]" decides the
                // outcome: "Y" reports EXCEPTION, anything else or its absence reports FALSE.
                Variable retVar = aContext.getWorkflowVariable(aWfInstanceRelId+".[exception]");
                if(retVar != null && retVar.getValue().equals("Y"))
                {       	
                	aActivityOutput.setResult("EXCEPTION");
                	// The counter output is cleared on both failure outcomes, as on a normal loop
                	// end.
                	aActivityOutput.setOutputValue(counterName,nullValue);
                }
                else
                {
                	aActivityOutput.setResult("FALSE");
                	aActivityOutput.setOutputValue(counterName,nullValue);
                }
            }
        }
    }
    
    /**
     * Resolves one bound to a number. Returns Long.MIN_VALUE when forValue is null or when an array
     * variable has no index. Callers use that value as is. A non-numeric literal, an unresolved
     * variable, or an index that fails to parse or lies outside the array throws instead.
     */
    private long getValue(ForValue forValue,WorkflowContext aContext)
    {
        long result = Long.MIN_VALUE;      // Indicates no value present.
        Variable retVar = null;
        Variable indexVar = null;
        String indexValue;
        String indexType;
        IProperty.ValueType valueType = null;
        int index = -1;
        if (forValue != null)
        {
            valueType = forValue.getType();
            switch (valueType) // Type is enumeration value not object.
            {
            case VALUE:
                // A literal such as "12" gives 12; "1.5" or a blank value throws
                // NumberFormatException, which reaches execute's catch.
                result = Long.parseLong(forValue.getValue());
                break;
            case VARIABLE:
            case USER_VARIABLE:
            	retVar = getVariable(valueType,forValue,aContext);
            	indexValue = forValue.getIndex();
            	indexType = forValue.getIndexType();
            	// A scalar variable ignores index and indexType; only an array variable uses them.
            	if(retVar.isArray())
                    {
                        // With indexType "variable", the index attribute names another variable,
                        // resolved by the single-string getVariable; its value, cast to int,
                        // selects the element. Example: an index variable holding 2 reads element
                        // 2.
                        if("variable".equals(indexType))
                        {
                            indexVar = getVariable(indexValue, aContext);
                            index = (int)indexVar.getValueAsInt();
                            result = retVar.getValueAsInt(index);
                            if (result == Long.MIN_VALUE)
                            {
                                // Long.MIN_VALUE from getValueAsInt(index) is taken as an
                                // unreadable or out-of-range element, and this exception is thrown
                                // as is.
                                throw new IndexOutOfBoundsException("index " + index + " of " + forValue.getValue());
                            }
                            // Leaves the switch, so the literal-index path below is skipped.
                            break;
                        }
                        else if(indexValue != null && indexValue.length() > 0)
                        {
                            // A literal index that fails to parse, or an element that cannot be
                            // read as an INT (Long.MIN_VALUE), throws to execute.
                            try
                            {
                            	// "arraySize" as index yields the size of the array
                            	if("arraySize".equals(indexValue))
                            	{
                            		// The break exits the switch from inside the try, skipping the
                            		// Long.MIN_VALUE check below, so an empty array yields 0
                            		// rather than an error.
                            		result = retVar.getArraySize();
                                    		break;
                            	}
                            	
                                // A literal index "3" reads element 3; "x" throws
                                // NumberFormatException, which the catch wraps.
                                index = Integer.parseInt(indexValue);
                                result = retVar.getValueAsInt(index);
                            }                            
                            catch (Exception e)
                            {
                                // The original exception is kept as the cause.
                                throw new IllegalArgumentException("Cannot read index " + indexValue + " of " + forValue.getValue(), e);
                            }
                            // This check sits outside the try, so its IndexOutOfBoundsException is
                            // not rewrapped as IllegalArgumentException.
                            if (result == Long.MIN_VALUE)
                            {
                                throw new IndexOutOfBoundsException("index " + indexValue + " of " + forValue.getValue());
                            }
                        }
                    }
                    else
                    {
                        // A non-array variable is read as a whole number, whatever index
                        // attributes were given.
                        result = retVar.getValueAsInt();
                    }
                break;
            default:
                break;
            }
        }
        return result;
    } // end getValue

    /**
     * Resolves a bound's variable by kind. VARIABLE names go to workflow or activity variables;
     * USER_VARIABLE names go to user variables, and a plain value found there is wrapped in a new
     * Variable.
     */
    private Variable getVariable(IProperty.ValueType type,ForValue forValue,
		WorkflowContext aContext)
	{
		String activityName = null;
		String varName = null;
		Variable retVar = null;
		int loc = -1;
		if(type == IProperty.ValueType.VARIABLE)
		{
			varName = forValue.getValue();
			// The split is at the last dot: "Approve.count" looks up variable "count" of activity
			// "Approve", and "a.b.c" looks up "c" of activity "a.b".
			loc = varName.lastIndexOf(".");
			if(loc != -1)
			{
				activityName = varName.substring(0,loc);
				varName = varName.substring(loc+1);
				retVar = aContext.getActivityVariable(activityName,varName);
			}
			else
			{
				// A name without a dot is a workflow variable.
				retVar = aContext.getWorkflowVariable(varName);
			}
		}
		else if(type == IProperty.ValueType.USER_VARIABLE)
		{
			varName = forValue.getValue();
			Object inputParam = aContext.getUserVariable(varName);
			if(inputParam instanceof Variable)
			{
				retVar = (Variable)inputParam;
			}			
			else if(inputParam instanceof String)
			{
				// Each wrapper carries the String.valueOf text of the value, e.g. 5 becomes "5",
				// tagged with a datatype by Java type. Integer numbers are also tagged FLOAT.
				retVar = new Variable(Variable.VariableType.VALUE,null,String.valueOf(inputParam),null,
                                Variable.VariableDatatype.STRING);
			}
			else if(inputParam instanceof Number)
			{
				retVar = new Variable(Variable.VariableType.VALUE,null,String.valueOf(inputParam),null,
                                Variable.VariableDatatype.FLOAT);
			}
			else if(inputParam instanceof Boolean)
			{
				retVar = new Variable(Variable.VariableType.VALUE,null,String.valueOf(inputParam),null,
                                Variable.VariableDatatype.BOOLEAN);
			}
         else
			{
				// Not supported
				aContext.writeLog("ForActivity","getVariable",
				varName + "'s ObjectType does not support the type.",
				WorkflowContext.LogType.ERROR,(short)10);
			}
		}
		// Null when the variable is absent or the user value's type is unsupported; a null user
		// value also reaches the logging branch because instanceof is false for null.
		return retVar;
	}
    
    /**
     * Used only for index variables: it applies the same dot split as above and never consults
     * user variables.
     */
    private Variable getVariable(String varName,WorkflowContext aContext)
    {
        String activityName = null;
        Variable retVar = null;
        String inputString = null;
        int loc = -1;

            inputString = varName;
            loc = inputString.lastIndexOf(".");
            if(loc != -1)
            {
                activityName = inputString.substring(0,loc);
                varName = inputString.substring(loc+1);
                retVar = aContext.getActivityVariable(activityName,varName);
            }
            else
            {
                retVar = aContext.getWorkflowVariable(inputString);
            }
        return retVar;
    }

    /**
     * methodName is ignored. Returns null when the /For node is missing or any step throws (the
     * error is logged), and execute then does nothing.
     */
    public IProperty getProperty(String methodName,String propertyInfo)
    {
        ForProperty result = null;
        String counter = null;
        ForValue start=null;
        ForValue finish=null;
        ForValue increment=null;
        XmlReader xmlReader = null;
        Node node = null;
        String value = null;
        String index = null;
        String indexType = null;
        try
        {
            // propertyInfo is parsed as XML whose root element must be For; otherwise node is null
            // and null is returned without logging.
            xmlReader = new XmlReader(propertyInfo);
            node = xmlReader.getNode("/For");
            if(node != null)
            {
                // counterName names both the counter's output value and the activity variable that
                // execute checks to detect the first pass.
                counter = xmlReader.getAttribute(node,"counterName");

                node = xmlReader.getNode("/For/StartCounterValue");
                // "variable" and "userVariable" select a variable reference with its index
                // attributes; any other type is read as a literal from the value attribute.
                if(xmlReader.getAttribute(node,"type").equals("variable"))
                {
                    value = xmlReader.getAttribute(node,"value");
                    index = xmlReader.getAttribute(node,"index");
                    indexType = xmlReader.getAttribute(node,"indexType");
                    start = new ForValue(value,index,indexType,IProperty.ValueType.VARIABLE);
                }
                else if(xmlReader.getAttribute(node,"type").equals("userVariable"))
                {
                    value = xmlReader.getAttribute(node,"value");
                    index = xmlReader.getAttribute(node,"index");
                    indexType = xmlReader.getAttribute(node,"indexType");
                    start = new ForValue(value,index,indexType,IProperty.ValueType.USER_VARIABLE);
                }
                else
                {
                    // The literal constructor leaves index and indexType null.
                    start = new ForValue(xmlReader.getAttribute(node,"value"),
                        IProperty.ValueType.VALUE);
                }

                value = null;
                index = null;
                indexType = null;
                // The final and increment bounds are parsed exactly like the start bound.
                node = xmlReader.getNode("/For/FinalCounterValue");
                if(xmlReader.getAttribute(node,"type").equals("variable"))
                {
                    value = xmlReader.getAttribute(node,"value");
                    index = xmlReader.getAttribute(node,"index");
                    indexType = xmlReader.getAttribute(node,"indexType");
                    finish = new ForValue(value,index,indexType,IProperty.ValueType.VARIABLE);
                }
                else if(xmlReader.getAttribute(node,"type").equals("userVariable"))
                {
                    value = xmlReader.getAttribute(node,"value");
                    index = xmlReader.getAttribute(node,"index");
                    indexType = xmlReader.getAttribute(node,"indexType");
                    finish = new ForValue(value,index,indexType,IProperty.ValueType.USER_VARIABLE);
                }
                else
                {
                    finish = new ForValue(xmlReader.getAttribute(node,"value"),
                        IProperty.ValueType.VALUE);
                }

                value = null;
                index = null;
                indexType = null;
                node = xmlReader.getNode("/For/IncrementValue");
                if(xmlReader.getAttribute(node,"type").equals("variable"))
                {
                    value = xmlReader.getAttribute(node,"value");
                    index = xmlReader.getAttribute(node,"index");
                    indexType = xmlReader.getAttribute(node,"indexType");
                    increment = new ForValue(value,index,indexType,IProperty.ValueType.VARIABLE);
                }
                else if(xmlReader.getAttribute(node,"type").equals("userVariable"))
                {
                    value = xmlReader.getAttribute(node,"value");
                    index = xmlReader.getAttribute(node,"index");
                    indexType = xmlReader.getAttribute(node,"indexType");
                    increment = new ForValue(value,index,indexType,IProperty.ValueType.USER_VARIABLE);
                }
                else
                {
                    increment = new ForValue(xmlReader.getAttribute(node,"value"),
                        IProperty.ValueType.VALUE);
                }
                // A ForProperty is built only when all three bound elements have been read without
                // an exception.
                result=new ForProperty(counter,start,finish,increment);
            }
        }
        catch(Exception e)
        {
            // Failures are logged to the default logger, and to the debugger log file when
            // getWorkflowDebugger returns one.
            LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(), StringHandler.getStackTrace(e), (short)10);
            if (WorkflowDebugger.getWorkflowDebugger("") != null)
            {
                WorkflowDebugger.writeLogFile("ForActivity", "getProperty", StringHandler.getStackTrace(e));
            }
        }
        return result;
    }

    /**
     * Immutable holder of the counter name and the three bounds, shared by getProperty and
     * execute.
     */
    private class ForProperty implements IProperty
    {
        private final String counterName;
        private final ForValue startValue;
        private final ForValue finalValue;
        private final ForValue increamentValue;

        ForProperty(String aCounter,ForValue aStartValue,ForValue aFinalValue,
            ForValue aIncreamentValue)
        {
           super();
           this.counterName = aCounter;
           this.startValue = aStartValue;
           this.finalValue = aFinalValue;
           this.increamentValue = aIncreamentValue;
        }

        public String getCounterName()
        {
            return this.counterName;
        }

        public ForValue getStartValue()
        {
            return this.startValue;
        }

        public ForValue getFinalValue()
        {
            return this.finalValue;
        }

        public ForValue getIncreamentValue()
        {
            return this.increamentValue;
        }
    }; // End Inner Class Definition

    /**
     * One loop bound: the literal text or a variable name, its kind, and an optional index with
     * its type. Both index fields stay null for a literal.
     */
    private class ForValue
    {
        String value;
        IProperty.ValueType type;
        String index = null;
        String indexType = null;

        ForValue(String value,IProperty.ValueType aType)
        {
            this.value = value;
            this.type = aType;
        }

        ForValue(String value,String aIndex,String aIndexType,IProperty.ValueType aType)
        {
            this.value = value;
            this.type = aType;
            this.index = aIndex;
            this.indexType = aIndexType;
        }

        public String getValue()
        {
            return this.value;
        }

        public IProperty.ValueType getType()
        {
            return this.type;
        }

        public String getIndex()
        {
            return index;
        }

        public String getIndexType()
        {
            return indexType;
        }
    }; // End Inner Class Definition
}
