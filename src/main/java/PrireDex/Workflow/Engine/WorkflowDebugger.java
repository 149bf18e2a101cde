/*
 * Runs a file-driven debugger for workflow runs. One instance exists, created only after debug
 * mode is switched on, and it owns a directory where an outside tool places control files. Two
 * background threads poll that directory once a second: workflow.watch drives the shared debugging
 * flag and the workflow key, and workflow.wdb drives the map of break point keys. Engine threads
 * ask checkBreakPoint whether to stop, call writeTrace to append a record to workflow.trace, and
 * on a stop block in waitBreakPoint until a NEXT or GO key for their thread appears. Before
 * resuming, edits from a <thread id>.cv XML file are applied to workflow, activity and user
 * variables; user objects are found through the hash-code ids that the thread's last stopping
 * writeTrace recorded.
 */
package PrireDex.Workflow.Engine;

import PrireDex.PeakPerformance.Utility.DateHandler;
import PrireDex.PeakPerformance.Utility.Logger.LogExecuter;
import PrireDex.PeakPerformance.Utility.StringHandler;
import PrireDex.PeakPerformance.Utility.Thread.ThreadStart;
import PrireDex.PeakPerformance.Utility.Xml.XmlReader;
import PrireDex.PeakPerformance.Utility.Xml.XmlTextWriter;
import PrireDex.Workflow.Activity.ActivityOutput;
import PrireDex.Workflow.Activity.Variable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WorkflowDebugger
{
	/**
	 * Lazily built single instance. It is volatile so that the double-checked creation in
	 * getWorkflowDebugger hands out a fully constructed object.
	 */
	private static volatile WorkflowDebugger workflowDebugger = null;
	/**
	 * Whether getWorkflowDebugger returns an instance at all, and whether writeLogFile writes
	 * anything.
	 */
	private static boolean isDebugMode = false;
	private static boolean isInitialized = false;
	/**
	 * True while workflow.watch exists, as seen by the polling threads. When it turns false,
	 * waitBreakPoint stops blocking and releases the engine thread.
	 */
	private static boolean debugging = false;
	
	/**
	 * Directory holding the control files (workflow.watch, workflow.wdb, <thread id>.cv) and the
	 * output files (workflow.trace, workflow.log).
	 */
	private File path = null;
	/**
	 * Break point keys, each mapped to itself. The whole map is replaced whenever workflow.wdb is
	 * reloaded, so a key removed by checkBreakPoint or waitBreakPoint comes back only if the file
	 * is read again. The field is volatile so that engine threads see the swapped map.
	 */
	private volatile Map<String, String> breakPoint = new ConcurrentHashMap<String, String>();	
	/**
	 * Last trimmed content of workflow.watch. It is not cleared when the file disappears.
	 */
	private String workflowKey = null;
	private Thread traceWatch = null;
	private Thread traceBreakPoint = null;
	/**
	 * For each thread id, the objects dumped by that thread's last stopping writeTrace, keyed by
	 * their hash code string. changeVariables resolves the ids of "list" entries against this map.
	 */
	private Hashtable<String, HashMap> userVariables = new Hashtable<String, HashMap>();
	
	/**
	 * Static so that the static writeLogFile can reach it. It is set at the end of initialize.
	 */
	private static File logFile = null;
		
	/**
	 * Only the first call has any effect; every later call is ignored, whatever value it passes.
	 */
	public static synchronized void setDebugMode(boolean p_debugMode)
	{
		if (!isInitialized)
		{
			isDebugMode = p_debugMode;
			isInitialized = true;
		}
	}
	
	/**
	 * Returns null unless debug mode was switched on through setDebugMode. p_path is used only by
	 * the call that creates the instance; later callers get the same instance whatever path they
	 * pass.
	 */
	public static WorkflowDebugger getWorkflowDebugger(String p_path)
	{
		if (isDebugMode)
		{
			if (workflowDebugger == null)
			{
				// Double-checked locking: the second null test inside the lock stops two racing
				// callers from each building an instance and starting two more pairs of polling
				// threads.
				synchronized (WorkflowDebugger.class)
				{
					if (workflowDebugger == null)
					{
						WorkflowDebugger l_debugger = new WorkflowDebugger(p_path);
						workflowDebugger = l_debugger;
					}
				}
			}
			
			return workflowDebugger;
		}
		else
		{
			return null;
		}
	}
	
	private WorkflowDebugger(String p_path)
	{
		this.initialize(p_path);
	}
	
	/**
	 * Creates the directory if needed, then starts the two polling threads. The log file path is
	 * set only after both threads have started.
	 */
	private void initialize(String p_path)
	{

		this.path = new File(p_path);
		if (!this.path.exists())
		{
			this.path.mkdirs();
		}
		
		// Each thread is given this instance and the name of the public polling method it runs.
		// Both of those methods loop without end.
		this.traceWatch = new Thread(new ThreadStart(this, "TTraceWatch"));
		this.traceWatch.setName("WorkflowDebugger : TTraceWatch");
		this.traceWatch.start();
		
		this.traceBreakPoint = new Thread(new ThreadStart(this, "TTraceBreakPoint"));
		this.traceBreakPoint.setName("WorkflowDebugger : TTraceBreakPoint");
		this.traceBreakPoint.start();

		logFile = new File(this.path.getAbsoluteFile() + File.separator + "workflow.log");
	}
	
	/**
	 * Tells the calling thread whether to stop before an activity. A pending step request, keyed
	 * by "<thread id><delimeter>NEXT", takes priority and is consumed. Otherwise the key is
	 * "<event name><delimeter><activity name>". That key is not removed, so the same break point
	 * stops every time it is reached.
	 */
	public boolean checkBreakPoint(String p_workflowKey, String p_eventName, String p_activityName)
	{
		boolean l_result = false;
		
		// Example: thread 42 looks for "42", the delimeter and "NEXT". This is the same key that
		// waitBreakPoint leaves in place after a step.
		String l_nextId = String.valueOf(Thread.currentThread().getId()) + delimeter + "NEXT";
		
		l_result = this.breakPoint.containsKey(l_nextId);
		
		if (l_result)
		{
			this.breakPoint.remove(l_nextId);
		}
		else
		{			
			// Only reached when no step is pending. Event E and activity A give the lookup key
			// "E", delimeter, "A".
			String l_breakKey = p_eventName + delimeter + p_activityName;
			l_result = this.breakPoint.containsKey(l_breakKey);
		}
		
		return l_result;
	}
	
	/**
	 * Blocks the calling thread, polling every 500 ms, until "<threadId><delimeter>NEXT" or
	 * "...GO" is listed or debugging turns false. GO is consumed here. NEXT is left for
	 * checkBreakPoint to consume, so the next activity stops too. Any exception is logged and the
	 * run goes on.
	 */
	public void waitBreakPoint(String p_workflowKey, String p_activityName, WorkflowContext p_workflowContext)
	{
		String l_next = String.valueOf(Thread.currentThread().getId()) + delimeter + "NEXT";
		String l_go = String.valueOf(Thread.currentThread().getId()) + delimeter + "GO";
		
		while (true)
		{
			try
			{
				// this.breakPoint is read again on every test, so a map swapped in by the polling
				// thread is seen on the next pass. If debugging is already false, the method does
				// not wait at all.
				while (!this.breakPoint.containsKey(l_next) && !this.breakPoint.containsKey(l_go) && debugging)
				{
					Thread.sleep(500);
				}
				
				this.breakPoint.remove(l_go);
				// Variable edits are applied once the thread is released. This includes a release
				// caused by debugging turning off.
				this.checkChangeVariable(String.valueOf(Thread.currentThread().getId()), p_workflowContext);
				break;				
			}
			catch(Exception e)
			{
				// Interruption, or any failure while applying changes, ends the wait, so the
				// engine thread resumes rather than staying blocked.
				LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(), StringHandler.getStackTrace(e), (short) 10);
				WorkflowDebugger.writeLogFile( "WorkflowDebugger" , "waitBreakPoint",StringHandler.getStackTrace(e));
				break;
			}
		}
	}
	
	/**
	 * Reads <thread id>.cv from the debugger directory and applies each Variables element under
	 * /Change. With no file, or a failed read, nothing changes. The file is not deleted here, so
	 * it is applied again at each later stop of the same thread for as long as it exists.
	 */
	private void checkChangeVariable(String p_threadID, WorkflowContext p_workflowContext)
	{
		File l_file = new File(path.getAbsolutePath());
    	BufferedReader l_br = null;
    	StringBuilder l_builder = null;
    	String l_line = null;
    	String l_changeText = null;
    	// Null when this thread has not yet had a stopping trace, so "list" entries have nothing
    	// to resolve against.
    	HashMap l_userVariables = this.userVariables.get(p_threadID);
    	
		File l_changeFile = new File(l_file, p_threadID + ".cv");
    	if (l_changeFile.exists())
    	{
    		try
	    	{
	    		l_builder = new StringBuilder();
	    		l_br = new BufferedReader(new FileReader(l_changeFile));
	    		
		    	while (true)
		    	{
		    		l_line = l_br.readLine();
		    		
		    		if (l_line == null)
		    		{
		    			break;
		    		}
		    		
		    		// Line breaks are dropped, so text that spans several lines is joined without
		    		// a separator.
		    		l_builder.append(l_line); 		    		
		    	}
		    	
		    	l_changeText = l_builder.toString();
		    	l_br.close();
	    	}
	    	catch(Exception e)
	    	{
	    		LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(), StringHandler.getStackTrace(e), (short) 10);
	    		WorkflowDebugger.writeLogFile( "WorkflowDebugger" , "checkChangeVariable",StringHandler.getStackTrace(e));
	    	}
    	}
    	
	    if (l_changeText != null)
	    {
	    	XmlReader l_reader = new XmlReader(l_changeText);
	    	Node l_node = l_reader.getNode("/Change/Variables");
	    	String l_scope = null;
	    	    	
	    	// Walks the first Variables element and every sibling after it. Each one carries its
	    	// own scope.
	    	while (l_node != null)
	    	{
	    		l_scope = XmlReader.selectAttribute(l_node, "scope");
	    		this.changeVariables(l_node, l_scope, p_workflowContext, l_userVariables);
	    		l_node = l_node.getNextSibling();
	    	}
	    }
	}
	
	/**
	 * Applies the Variable children of one Variables element. Global and activity entries of type
	 * "value" change a variable only if it already exists: an array variable needs an index and
	 * gets the value converted by dataType, while any other variable gets the raw string. User
	 * entries either replace a whole user variable by name or, for type "list", edit the object
	 * registered under the entry's id.
	 */
	private void changeVariables(Node p_node, String p_scope, WorkflowContext p_workflowContext, HashMap p_userVariables)
	{
		Node l_node = null;
		
		NodeList l_nodeList = null;
        String l_type = null;
        String l_name = null;
        String l_value = null;
        String l_dataTypeValue = null;
        String l_indexValue = null;
        int l_index = -1;
        Variable.VariableDatatype l_dataType = null;
        
        String l_activityName = null;
		
		l_node = p_node;
	    
        l_nodeList = XmlReader.selectNodeList(l_node, "Variable");
        
        Node l_varNode = null;
        
		// Scope values other than global, activity and user match no branch and change nothing.
		if (p_scope.equals("global"))
        {
        	for (int i=0; i<l_nodeList.getLength(); i++)
        	{
        		l_varNode = l_nodeList.item(i);
        		l_type = XmlReader.selectAttribute(l_varNode, "type");
        		
        		if (l_type.equals("value"))
        		{
        			l_name = XmlReader.selectAttribute(l_varNode, "name");
        			l_value = XmlReader.selectAttribute(l_varNode, "value");
        			// Upper-cased below, so "int" matches INT. Values that name no constant, or
        			// none, fall back to STRING.
        			l_dataTypeValue = XmlReader.selectAttribute(l_varNode, "dataType");
        			l_indexValue = XmlReader.selectAttribute(l_varNode, "index");
        			
        			if (l_dataTypeValue != null && l_dataTypeValue.length() > 0)
        			{
        				try{
        					l_dataType = Variable.VariableDatatype.valueOf(l_dataTypeValue.toUpperCase());
        				}
        				catch(Exception e)
        				{
        					l_dataType = Variable.VariableDatatype.STRING;
        				}
        			}
        			else
        				l_dataType = Variable.VariableDatatype.STRING;

        			// A name with no matching workflow variable is skipped.
        			Variable l_variable = p_workflowContext.getWorkflowVariable(l_name);
        			
        			if (l_variable != null)
        			{
        				if (l_variable.isArray())
        				{
        					// An array variable without an index is left unchanged.
        					if (l_indexValue != null && l_indexValue.length() > 0)
        					{
        						try
        						{
        							// Example: index "2", dataType "float" and value "1.5" set
        							// element 2 to the double 1.5. A value of "abc" throws, and
        							// only this entry is skipped.
        							l_index = Integer.parseInt(l_indexValue);
        							
        							switch(l_dataType)
        							{
        								case INT :
        									long l_longValue = Long.parseLong(l_value);
        									l_variable.setValue(l_index, l_longValue);
        									break;
        									
        		                        case FLOAT :
        		                        	double l_doubleValue = Double.parseDouble(l_value);
        		                            l_variable.setValue(l_index, l_doubleValue);
        		                            break;
        		                            
        		                        default :
        		                            l_variable.setValue(l_index, l_value);
        		                            break;
        							}
        						}
        						catch(Exception e)
        						{
        							// A bad index or value skips only this entry; later entries
        							// still apply.
        							continue;
        						}
        					}
        				}
        				else
        				{
        					// A non-array variable takes the value as a string, whatever dataType
        					// says.
        					p_workflowContext.setWorkflowVariable(l_name, l_value);
        				}
        			}
        		}
        	}
        }
        else if (p_scope.equals("activity"))
        {
        	for (int i=0; i<l_nodeList.getLength(); i++)
            {
                l_varNode = l_nodeList.item(i);
                l_type = XmlReader.selectAttribute(l_varNode, "type");
                
                // Activity scope nests one level deeper: a type "activity" element names the
                // activity and holds that activity's own value entries.
                if (l_type.equals("activity"))
                {
                	l_activityName = XmlReader.selectAttribute(l_varNode, "name");
                	
                	NodeList l_activityNodeList = XmlReader.selectNodeList(l_varNode, "Variable");
                	
                	Node l_activityVarNode = null;
                	
                	for (int j=0; j<l_activityNodeList.getLength(); j++)
                    {
                        l_activityVarNode = l_activityNodeList.item(j);
                        l_type = XmlReader.selectAttribute(l_activityVarNode, "type");
                        
                        if (l_type.equals("value"))
                        {
                            l_name = XmlReader.selectAttribute(l_activityVarNode, "name");
                            l_value = XmlReader.selectAttribute(l_activityVarNode, "value");
                            l_dataTypeValue = XmlReader.selectAttribute(l_activityVarNode, "dataType");
                            l_indexValue = XmlReader.selectAttribute(l_activityVarNode, "index");

                            if (l_dataTypeValue != null && l_dataTypeValue.length() > 0)
                            {
                            	try{
            						// Unlike the global branch, the text is not upper-cased here.
            						// Only an exact constant name such as INT or FLOAT selects
            						// that type; anything else falls back to STRING.
            						l_dataType = Variable.VariableDatatype.valueOf(l_dataTypeValue);
            					}
            					catch(Exception e)
            					{
            						l_dataType = Variable.VariableDatatype.STRING;
            					}
                            }
                            else
                            	l_dataType = Variable.VariableDatatype.STRING;

                            Variable l_variable = p_workflowContext.getActivityVariable(l_activityName, l_name);
                            
                            if (l_variable != null)
                            {
                                if (l_variable.isArray())
                                {
                                    if (l_indexValue != null && l_indexValue.length() > 0)
                                    {
                                    	try
                                        {
                                			l_index = Integer.parseInt(l_indexValue);
                                			
                                			 switch (l_dataType)
                                             {
                                                 case INT :
                                                     long l_longValue = Long.parseLong(l_value);
                                                     l_variable.setValue(l_index, l_longValue);
                                                     break;
                                                     
                                                 case FLOAT :
                                                	 double l_doubleValue = Double.parseDouble(l_value);
                                                     l_variable.setValue(l_index, l_doubleValue);
                                                     break;
                                                     
                                                 default :
                                                     l_variable.setValue(l_index, l_value);
                                                     break;
                                             }
                                        }
                                        catch(Exception e)
                                        {
                                            continue;
                                        }
                                    }
                                }
                                else
                                {
                                	// A non-array activity value is written to that activity's
                                	// output under its name.
                                	p_workflowContext.getActivityOutput(l_activityName).setOutputValue(l_name, l_value);
                                }
                            }
                        }
                    }
                }
            }
        }
        else if (p_scope.equals("user"))
        {
        	for (int i=0; i<l_nodeList.getLength(); i++)
            {
                l_varNode = l_nodeList.item(i);
                l_type = XmlReader.selectAttribute(l_varNode, "type");
                
                if (l_type.equals("value"))
                {
                	l_name = XmlReader.selectAttribute(l_varNode, "name");
                	l_value = XmlReader.selectAttribute(l_varNode, "value");
                	
                	// Only a user variable that already holds a non-null value is replaced, and it
                	// is always replaced by the raw string.
                	if (p_workflowContext.getUserVariable(l_name) != null)
	                	/// Object Type 검사 해야 함
	                	p_workflowContext.setUserVariable(l_name, l_value);
                }
                else if (l_type.equals("list"))
                {
                	Object l_oldObject = null;
                	
                	// The id is the hash code string that getUserVariableStatus wrote for the
                	// object at this thread's last stop. An id missing from the thread's map is
                	// ignored.
                	String l_id = XmlReader.selectAttribute(l_varNode, "id");
                	                	
                	l_oldObject = p_userVariables.get(l_id);
                	
                	if (l_oldObject != null)
                	{
	                	NodeList l_valueList = XmlReader.selectNodeList(l_varNode, "Variable");
	                	Node l_valueNode = null;
	                	
	                	for (int j=0; j<l_valueList.getLength(); j++)
	                	{
	                		l_valueNode = l_valueList.item(j);
	                		l_name = XmlReader.selectAttribute(l_valueNode, "name");
	                		l_value = XmlReader.selectAttribute(l_valueNode, "value");
	                		
	                		// Each child names a key, an index or a field of that object, in the
	                		// same form the trace used for it.
	                		changeUserVariable(l_oldObject, l_name, l_value);
	                	}
                	}
                }
            }
        }
	}
	
	/**
	 * Sets one member of a dumped object from text. The text is converted to the boxed type of the
	 * value the member currently holds: String, Byte, Double, Float, Integer, Long or Short. A
	 * member holding any other type, or null, is left alone.
	 */
	private void changeUserVariable(Object p_target, String p_name, String p_value)
	{
		if (p_target instanceof Map)
		{
			Map l_target = (Map)p_target;
			
			// An empty map counts as string-keyed, so it takes the string branch and changes
			// nothing.
			if (!this.isStringOfMapKey(l_target))
			{
				// non-string keys are addressed by their hash code
				int l_hashCode = Integer.parseInt(p_name.trim());
				// Takes the first key whose hash code matches. Of two keys with equal hash codes,
				// only the first one met in iteration order can be reached. Parse errors in this
				// branch are not caught in this method and reach the caller's handler.
				Iterator l_iterator = l_target.keySet().iterator();
				
				Object l_key = null;
				
				while (l_iterator.hasNext())
				{
					l_key = l_iterator.next();
					
					if (l_key.hashCode() == l_hashCode)
					{
						break;
					}
					
					l_key = null;
				}
				
				if (l_key == null)
				{
					return;
				}
				
				Object l_item = l_target.get(l_key);
				
				// Example: an Integer value with p_value "7" becomes the Integer 7. A Boolean
				// value matches none of the tests and stays as it is.
				if (l_item instanceof String)
					l_target.put(l_key, p_value);
				else if (l_item instanceof Byte)
					l_target.put(l_key, Byte.parseByte(p_value));
				else if (l_item instanceof Double)
					l_target.put(l_key, Double.parseDouble(p_value));
				else if (l_item instanceof Float)
					l_target.put(l_key, Float.parseFloat(p_value));
				else if (l_item instanceof Integer)
					l_target.put(l_key, Integer.parseInt(p_value));
				else if (l_item instanceof Long)
					l_target.put(l_key, Long.parseLong(p_value));
				else if (l_item instanceof Short)
					l_target.put(l_key, Short.parseShort(p_value));

			}
			else
			{
				// String keys must match exactly. An absent key is not added.
				if (l_target.containsKey(p_name))
				{
					Object l_item = l_target.get(p_name);
					
					if (l_item instanceof String)
						l_target.put(p_name, p_value);
					else if (l_item instanceof Byte)
						l_target.put(p_name, Byte.parseByte(p_value));
					else if (l_item instanceof Double)
						l_target.put(p_name, Double.parseDouble(p_value));
					else if (l_item instanceof Float)
						l_target.put(p_name, Float.parseFloat(p_value));
					else if (l_item instanceof Integer)
						l_target.put(p_name, Integer.parseInt(p_value));
					else if (l_item instanceof Long)
						l_target.put(p_name, Long.parseLong(p_value));
					else if (l_item instanceof Short)
						l_target.put(p_name, Short.parseShort(p_value));
				}
			}
		}
		else if (p_target instanceof Collection)
		{
			try
			{
				Collection l_target = (Collection)p_target;
				// Edits are made on an array copy, because a general Collection has no indexed
				// set.
				Object[] l_colVariable = l_target.toArray();
				// Example: a list [a, b, c] with name "1" and value "x" becomes [a, x, c]. An
				// index at or past the end changes nothing.
				int l_index = Integer.parseInt(p_name);
				
				if (l_colVariable.length > l_index)
				{
					Object l_item = l_colVariable[l_index];
							
					if (l_item instanceof String)
						l_colVariable[Integer.parseInt(p_name)] = p_value;
					else if (l_item instanceof Byte)
						l_colVariable[Integer.parseInt(p_name)] = Byte.parseByte(p_value);
					else if (l_item instanceof Double)
						l_colVariable[Integer.parseInt(p_name)] = Double.parseDouble(p_value);
					else if (l_item instanceof Float)
						l_colVariable[Integer.parseInt(p_name)] = Float.parseFloat(p_value);
					else if (l_item instanceof Integer)
						l_colVariable[Integer.parseInt(p_name)] = Integer.parseInt(p_value);
					else if (l_item instanceof Long)
						l_colVariable[Integer.parseInt(p_name)] = Long.parseLong(p_value);
					else if (l_item instanceof Short)
						l_colVariable[Integer.parseInt(p_name)] = Short.parseShort(p_value);					
						
					// The collection is rebuilt from the edited copy in array order. For a list
					// this keeps every position; other collections insert the elements by their
					// own rules.
					l_target.clear();
					
					for (Object l_object : l_colVariable)
					{
						l_target.add(l_object);
					}
				}
			}
			catch(Exception e)
			{
				LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(), StringHandler.getStackTrace(e), (short) 10);
				WorkflowDebugger.writeLogFile( "WorkflowDebugger" , "changeUserVariable",StringHandler.getStackTrace(e));
			}
		}
		else
		{
			try
			{
				Class l_class = p_target.getClass();
				int l_index = p_name.indexOf('.');
				Field l_field = null;
				
				// A plain name refers to a field declared on the object's own class. If that field
				// does not exist, NoSuchFieldException is thrown, then caught and logged below.
				if (l_index == -1)
				{
					l_field = l_class.getDeclaredField(p_name);
				}
				else
				{
					// "<superclass level>.<field name>"
					String l_level = p_name.substring(0, l_index++);
					String l_name = p_name.substring(l_index);							
					int l_levelIndex;
					
					// The level counts superclass steps, in the form getSuperUserVariable writes
					// it: "1.count" looks up count on the direct superclass. A non-numeric level
					// leaves no field, so nothing changes.
					if (StringHandler.isNumber(l_level))
					{
						l_levelIndex = Integer.parseInt(l_level);
						for (int i=0; i<l_levelIndex; i++)
						{
							if (l_class != null)
							{
								l_class = l_class.getSuperclass();
							}
						}
						
						l_field = l_class.getDeclaredField(l_name);
					}
				}
				
				if (l_field != null)
				{
					// Fields are made accessible so that private members can be set. A primitive
					// field reads back boxed, so an int field takes the Integer branch and is set
					// by unboxing.
					l_field.setAccessible(true);
					Object l_item = l_field.get(p_target);						
					
					if (l_item != null)
					{
						if (l_item instanceof String)
							l_field.set(p_target, p_value);
						else if (l_item instanceof Byte)
							l_field.set(p_target, Byte.parseByte(p_value));
						else if (l_item instanceof Double)
							l_field.set(p_target, Double.parseDouble(p_value));
						else if (l_item instanceof Float)
							l_field.set(p_target, Float.parseFloat(p_value));
						else if (l_item instanceof Integer)
							l_field.set(p_target, Integer.parseInt(p_value));
						else if (l_item instanceof Long)
							l_field.set(p_target, Long.parseLong(p_value));
						else if (l_item instanceof Short)
							l_field.set(p_target, Short.parseShort(p_value));
					}		
				}
			}
			catch(Exception e)
			{
				LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(), StringHandler.getStackTrace(e), (short) 10);
				WorkflowDebugger.writeLogFile( "WorkflowDebugger" , "changeUserVariable",StringHandler.getStackTrace(e));
			}
		}
	}
	
	/**
	 * Opens a Variables element and leaves it open; the caller writes the children and closes it.
	 */
	private void writeVariables(XmlTextWriter p_xmlWriter, String p_scope)
    {
		p_xmlWriter.startElement("Variables");
		p_xmlWriter.setAttribute("scope", p_scope);
	}
	
	/**
	 * Writes a complete, closed value element.
	 */
	private void writeVariable(XmlTextWriter p_xmlWriter, String p_name, String p_value)
	{
		p_xmlWriter.startElement("Variable");
		p_xmlWriter.setAttribute("type", "value");
		p_xmlWriter.setAttribute("name", p_name);		
		p_xmlWriter.setAttribute("value", p_value);
		p_xmlWriter.endElement();
    }
	
	/**
	 * Writes the Variable's value as returned by getValue, or null when the variable is missing.
	 */
	private void writeVariable(XmlTextWriter p_xmlWriter, String p_name, Variable p_value)
	{
		p_xmlWriter.startElement("Variable");
		p_xmlWriter.setAttribute("type", "value");
		p_xmlWriter.setAttribute("name", p_name);		
		p_xmlWriter.setAttribute("value", p_value == null ? null : p_value.getValue());
		p_xmlWriter.endElement();
    }
	
	/**
	 * Opens a list element named after a key or field and carrying the object's hash code as its
	 * id. A recursive element is closed at once with the value "recursive". Otherwise the element
	 * stays open for the caller to write its members and close it.
	 */
	private void writeVariableList(XmlTextWriter p_xmlWriter, String p_name, String p_id, boolean p_recursive)
	{
		p_xmlWriter.startElement("Variable");
		p_xmlWriter.setAttribute("type", "list");
		p_xmlWriter.setAttribute("name", p_name);
		p_xmlWriter.setAttribute("id", p_id);
		
		if (p_recursive)
		{
			p_xmlWriter.setAttribute("value", "recursive");
			p_xmlWriter.endElement();
		}
	}
    
    /**
     * Separates the fields of a trace record and the parts of a break point key. It also builds
     * the record markers below.
     */
    private char delimeter = 127;

    /**
     * A trace record starts with five delimeters and ends with ten, so a reader can find record
     * bounds even when the embedded XML spans lines.
     */
    private String startDel = new String(new char[]{delimeter, delimeter, delimeter, delimeter, delimeter});
    private String endDel = new String(new char[]{delimeter, delimeter, delimeter, delimeter, delimeter, delimeter, delimeter, delimeter, delimeter, delimeter});
     
	/**
	 * Appends one record to workflow.trace: start marker, then time, event, thread id, thread
	 * name, activity, moment and duration, each followed by delimeter. An optional CRLF and Trace
	 * XML follow, then the end marker and CRLF. Failures go to the context log only, and the file
	 * is closed.
	 */
	public void writeTrace(String p_activityName, String p_moment, long p_duration, WorkflowContext p_workflowContext, boolean p_breakPoint)
	{
		FileOutputStream l_fos = null;
		String l_traceMessage = null;
		StringBuilder l_line = null;
		Set<String> l_activityList = null;
		Set<String> l_workflowVariableKey = null;
		Set<String> l_userVariableKey = null;
		Set<String> l_activityOutputKey = null;	
		
		try
		{
			// Opened in append mode, so each call adds one record to the file.
			l_fos = new FileOutputStream(this.path.getAbsoluteFile() + File.separator + "workflow.trace", true);

			l_line = new StringBuilder();
			l_line.append(this.startDel 
						+ DateHandler.getDateString("yyyy-MM-dd HH:mm:ss.SSS") + delimeter
						+ p_workflowContext.getEventName() + delimeter
						+ Thread.currentThread().getId() + delimeter
						+ Thread.currentThread().getName() + delimeter
						+ p_activityName + delimeter
						+ p_moment + delimeter
						+ p_duration + delimeter);
			
			// Only the start ("S") of an activity that stopped at a break point dumps state. This
			// replaces the thread's map of dumped objects, so the ids in a .cv file must come from
			// that thread's latest stop.
			if (p_breakPoint && "S".equals(p_moment))
			{
				HashMap l_userVariables = new HashMap();
				this.userVariables.put(String.valueOf(Thread.currentThread().getId()), l_userVariables);
				XmlTextWriter l_xmlWriter = new XmlTextWriter();
				l_line.append("\r\n");
				
				l_xmlWriter.startElement("Trace");
				// Global variables go into a "global" Variables element, written only when at
				// least one exists.
				l_workflowVariableKey = p_workflowContext.getWorkflowVariableKey();

				if (l_workflowVariableKey != null && l_workflowVariableKey.size() > 0)
				{
					Iterator<String> l_iter = l_workflowVariableKey.iterator();
					
					this.writeVariables(l_xmlWriter, "global");

					while (l_iter.hasNext())
					{
						String l_key = l_iter.next();
						this.writeVariable(l_xmlWriter, l_key, p_workflowContext.getWorkflowVariable(l_key));
					}
					
					l_xmlWriter.endElement();
				}
				
				// Each activity that has an output becomes a type "activity" element holding its
				// output values. Activities without an output are skipped.
				l_activityList = p_workflowContext.getActivityList();
				if (l_activityList != null && l_activityList.size() > 0)
				{
					Iterator<String> l_activityIter = l_activityList.iterator();
					ActivityOutput l_activityOutput = null;
					this.writeVariables(l_xmlWriter, "activity");

					while (l_activityIter.hasNext())
					{
						String l_activityName = l_activityIter.next();
						l_activityOutput = p_workflowContext.getActivityOutput(l_activityName);
						
						if (l_activityOutput != null)
						{			
							l_xmlWriter.startElement("Variable");
							l_xmlWriter.setAttribute("type", "activity");
							l_xmlWriter.setAttribute("name", l_activityName);
							
							l_activityOutputKey = l_activityOutput.getOutputKey();						
							Iterator<String> l_variableIter = l_activityOutputKey.iterator();
							
							while (l_variableIter.hasNext())
							{
								String l_key = l_variableIter.next();
								this.writeVariable(l_xmlWriter, l_key, l_activityOutput.getOutputValue(l_key));
							}
							
							l_xmlWriter.endElement();
						}
					}
					
					l_xmlWriter.endElement();
				}
				
				l_userVariableKey = p_workflowContext.getUserVariableKey();
				if (l_userVariableKey != null && l_userVariableKey.size() > 0)
				{
					Iterator<String> l_iter = l_userVariableKey.iterator();
					
					this.writeVariables(l_xmlWriter, "user");
										
					// Holds the hash codes of the objects currently being written, so a cyclic
					// reference ends as a "recursive" marker. One stack is shared across all user
					// variables of this dump.
					Stack<String> l_stack = new Stack<String>();
					
					while (l_iter.hasNext())
					{
						Object l_variable = null;
						String l_key = l_iter.next();
						l_variable = p_workflowContext.getUserVariable(l_key);
						
						if (l_variable != null)
						{
							// String user variables are written as plain values. Everything else
							// goes through the recursive dump, which also registers it for later
							// edits.
							if (l_variable instanceof String)
							{
								String l_strValue = (String)l_variable;
								this.writeVariable(l_xmlWriter, l_key, l_strValue);
							}
							else
							{
								this.getUserVariableStatus(l_xmlWriter, l_key, l_variable, p_workflowContext, l_userVariables, l_stack);
							}
						}
					}
					
					l_xmlWriter.endElement();
				}
				
				// Closes the Trace root element. The XML then sits between the CRLF above and the
				// end marker.
				l_xmlWriter.endElement();
				l_line.append(l_xmlWriter.toString());
			}
			
			l_line.append(this.endDel);
			l_line.append("\r\n");
			
			l_traceMessage = new String(l_line);
			// getBytes uses the platform default charset.
			l_fos.write(l_traceMessage.getBytes());
			l_fos.close();
		}
		catch(Exception e)
		{
			// Failures are logged through the workflow context, not the debugger's own log, and
			// never reach the caller.
			p_workflowContext.writeLog("WorkflowDebugger", "writeTrace", StringHandler.getStackTrace(e), WorkflowContext.LogType.ERROR, (short) 10);
			if (l_fos != null)
			{
				try
				{
					l_fos.close();
				}
				catch (Exception ex)
				{
				}
			}
    	}
	}
	
	/**
	 * True only for a non-null map whose keys are all Strings. An empty map gives true; null gives
	 * false.
	 */
	private boolean isStringOfMapKey(Map p_map)
	{
		boolean l_result = false;
		boolean l_string = true;
		
		if (p_map != null)
		{
			Iterator l_iter = p_map.keySet().iterator();
			
			while (l_iter.hasNext())
			{
				Object l_object = l_iter.next();
				if (!(l_object instanceof String))
				{
					l_string = false;
					break;
				}					
			}

			l_result = l_string;
		}
		
		return l_result;
	}
	
	/**
	 * Writes one non-string value as a list element and recurses into its members. Map entries are
	 * named by key, or by key hash code when any key is not a String. Collection elements are
	 * named by index. For classes outside java. and javax. that are not enums, the declared
	 * non-static, non-final fields are written, followed by inherited ones. Null map or collection
	 * values write nothing; null fields are written with an empty value.
	 */
	private void getUserVariableStatus(XmlTextWriter p_xmlWriter, String p_key, Object p_variable, WorkflowContext p_workflowContext, HashMap p_userVariables, Stack<String> p_stack)
	{
		if (p_variable != null)
		{
			// Identity is by hash code: the written id, the registry key and the cycle check all
			// use it. Two distinct objects with equal hash codes therefore share one id, and when
			// one is nested inside the other, the inner one is written as recursive.
			String l_hashCode = String.valueOf(p_variable.hashCode());			
			
			// objects already on the stack are written as a recursive reference
			if (!p_stack.contains(l_hashCode))
			{
				p_stack.push(l_hashCode);
				
				// The first object seen with a given hash code keeps the registry entry.
				if (!p_userVariables.containsKey(l_hashCode))
				{
					p_userVariables.put(l_hashCode, p_variable);
				}
				
				if (p_variable instanceof Map)
				{
					if (this.isStringOfMapKey((Map)p_variable))
					{
						Map<String, Object> l_mapVariable = (Map)p_variable;
						Set<String> l_mapKey = l_mapVariable.keySet();
						Iterator<String> l_iter = l_mapKey.iterator();
						
						this.writeVariableList(p_xmlWriter, p_key, l_hashCode, false);
						
						while (l_iter.hasNext())
						{
							String l_key = l_iter.next();
							Object l_variable = l_mapVariable.get(l_key);
					   
							if (l_variable instanceof String)
							{
								String l_strValue = (String)l_variable;
								this.writeVariable(p_xmlWriter, l_key, l_strValue);
							}
							else if (l_variable instanceof Number)
							{
								String l_strValue = String.valueOf(l_variable);
								this.writeVariable(p_xmlWriter, l_key, l_strValue);
							}
							else
							{
								this.getUserVariableStatus(p_xmlWriter, l_key, l_variable, p_workflowContext, p_userVariables, p_stack);
							}
						}
					}
					else
					{
						Map<Object, Object> l_mapVariable = (Map)p_variable;
						Set<Object> l_mapKey = l_mapVariable.keySet();
						Iterator<Object> l_iter = l_mapKey.iterator();
						
						this.writeVariableList(p_xmlWriter, p_key, l_hashCode, false);
						
						while (l_iter.hasNext())
						{
							Object l_keyObject = l_iter.next();
							// Non-string keys are named by their hash code, which is what
							// changeUserVariable matches when editing.
							String l_key = String.valueOf(l_keyObject.hashCode());
							Object l_variable = l_mapVariable.get(l_keyObject);
					   
							if (l_variable instanceof String)
							{
								String l_strValue = (String)l_variable;
								this.writeVariable(p_xmlWriter, l_key, l_strValue);
							}
							else if (l_variable instanceof Number)
							{
								String l_strValue = String.valueOf(l_variable);
								this.writeVariable(p_xmlWriter, l_key, l_strValue);
							}
							else
							{
								this.getUserVariableStatus(p_xmlWriter, l_key, l_variable, p_workflowContext, p_userVariables, p_stack);
							}
						}
					}
					p_xmlWriter.endElement();
				}
				else if (p_variable instanceof Collection)
				{
					Object[] l_colVariable = ((Collection)p_variable).toArray();
					
					this.writeVariableList(p_xmlWriter, p_key, l_hashCode, false);
					
					for (int i=0; i<l_colVariable.length; i++)
					{
						Object l_variable = l_colVariable[i];
					   
						if (l_variable instanceof String)
						{
							String l_strValue = (String)l_variable;
							this.writeVariable(p_xmlWriter, String.valueOf(i), l_strValue);
						}
						else if (l_variable instanceof Number)
						{
							String l_strValue = String.valueOf(l_variable);
							this.writeVariable(p_xmlWriter, String.valueOf(i), l_strValue);
						}
						else
						{
							this.getUserVariableStatus(p_xmlWriter, String.valueOf(i), l_variable, p_workflowContext, p_userVariables, p_stack);
						}
					}
					
					p_xmlWriter.endElement();
				}
				else
				{
					// Objects of java. or javax. classes that are not maps or collections, and
					// enums, write no element at all, though they are still registered by hash
					// code. A boxed number held in an object field falls into this case.
					Class l_class = p_variable.getClass();
					
					if (!l_class.getName().startsWith("java.") && !l_class.getName().startsWith("javax.") && !l_class.isEnum())
					{
						Field[] l_field = l_class.getDeclaredFields();
						
						Object l_variable = null;
						String l_strValue = null;
						
						this.writeVariableList(p_xmlWriter, p_key, l_hashCode, false);
						
						for (int i=0; i<l_field.length; i++)
						{
							try
							{
								l_field[i].setAccessible(true);
								
								// Static and final fields are neither written to the trace nor
								// reachable for editing.
								if (!Modifier.isStatic(l_field[i].getModifiers()) && !Modifier.isFinal(l_field[i].getModifiers()))
								{
									if (l_field[i].getType().isPrimitive())
									{	
										// Primitive values are written with String.valueOf, for
										// example true or 3.5.
										l_strValue = String.valueOf(l_field[i].get(p_variable));
										this.writeVariable(p_xmlWriter, l_field[i].getName(), l_strValue);
									}
									else
									{
										l_variable = l_field[i].get(p_variable);
										
										if (l_variable != null)
										{
											if (l_variable instanceof String)
											{
												this.writeVariable(p_xmlWriter, l_field[i].getName(), (String)l_variable);
											}
											else
											{
												this.getUserVariableStatus(p_xmlWriter, l_field[i].getName(), l_variable, p_workflowContext, p_userVariables, p_stack);
											}
										}
										else
										{
											// A null field is written with an empty value so that
											// it still shows up.
											this.writeVariable(p_xmlWriter, l_field[i].getName(), "");
										}
									}
								}
							}
							catch (IllegalAccessException e)
							{
								p_workflowContext.writeLog("WorkflowDebugger", "getUserVariableStatus", StringHandler.getStackTrace(e), WorkflowContext.LogType.ERROR, (short) 10);
							}
							catch (IllegalArgumentException e)
							{
								p_workflowContext.writeLog("WorkflowDebugger", "getUserVariableStatus", StringHandler.getStackTrace(e), WorkflowContext.LogType.ERROR, (short) 10);
							}
						}
						
						// Inherited fields follow, prefixed with their superclass level, which
						// starts at 1.
						this.getSuperUserVariable(p_xmlWriter, l_class, p_variable, p_workflowContext, p_userVariables, p_stack, 1);
						p_xmlWriter.endElement();
					}
				}
				
				// Popped after the members are written. The same object may appear again in a
				// sibling branch, and there it is written in full rather than as recursive.
				p_stack.pop();
			}
			else
			{
				// Already on the stack: written as a closed list element with value "recursive"
				// and no members, which ends the cycle.
				this.writeVariableList(p_xmlWriter, p_key, l_hashCode, true);
			}
		}
	}
	
	/**
	 * Writes the fields declared on each superclass in turn, prefixing names with the level, so a
	 * field x two levels up is named "2.x". The walk stops at the first superclass whose name
	 * starts with java. or javax., such as java.lang.Object, or when there is no superclass.
	 */
	private void getSuperUserVariable(XmlTextWriter p_xmlWriter, Class p_class, Object p_variable, WorkflowContext p_workflowContext, HashMap p_userVariables, Stack<String> p_stack, int p_recursive)
	{		
		Class l_class = p_class.getSuperclass();
		
		if (l_class != null)
		{
			if (!l_class.getName().startsWith("java.") && !l_class.getName().startsWith("javax."))
			{
				Field[] l_field = l_class.getDeclaredFields();
				
				Object l_variable = null;
				String l_strValue = null;
				
				for (int i=0; i<l_field.length; i++)
				{
					try
					{
						l_field[i].setAccessible(true);
						
						if (!Modifier.isStatic(l_field[i].getModifiers()) && !Modifier.isFinal(l_field[i].getModifiers()))
						{
							if (l_field[i].getType().isPrimitive())
							{	
								l_strValue = String.valueOf(l_field[i].get(p_variable));
								this.writeVariable(p_xmlWriter, p_recursive + "." + l_field[i].getName(), l_strValue);
							}
							else
							{
								l_variable = l_field[i].get(p_variable);
								
								if (l_variable != null)
								{
									if (l_variable instanceof String)
									{
										this.writeVariable(p_xmlWriter, p_recursive + "." + l_field[i].getName(), (String)l_variable);
									}
									else
									{
										this.getUserVariableStatus(p_xmlWriter, p_recursive + "." + l_field[i].getName(), l_variable, p_workflowContext, p_userVariables, p_stack);
									}
								}
								else
								{
									this.writeVariable(p_xmlWriter, p_recursive + "." + l_field[i].getName(), "");
								}
							}
						}
					}
					catch (IllegalAccessException e)
					{
						p_workflowContext.writeLog("WorkflowDebugger", "getSuperUserVariable", StringHandler.getStackTrace(e), WorkflowContext.LogType.ERROR, (short) 10);
					}
					catch (IllegalArgumentException e)
					{
						p_workflowContext.writeLog("WorkflowDebugger", "getSuperUserVariable", StringHandler.getStackTrace(e), WorkflowContext.LogType.ERROR, (short) 10);
					}
				}
				
				p_recursive++;
				this.getSuperUserVariable(p_xmlWriter, l_class, p_variable, p_workflowContext, p_userVariables, p_stack, p_recursive);
			}
		}
	}
	
	/**
	 * Polls workflow.wdb once a second. It swaps in a new break point map built from the file's
	 * text when it first sees the file and whenever the file's modification time grows. When the
	 * file is gone and workflow.watch is gone too, it clears every break point, sets debugging
	 * false and, a second later, deletes workflow.trace.
	 */
	public void TTraceBreakPoint()
	{
		File l_breakFile = null;
		File l_watchFile = null;
		File l_traceFile = null;
		FileInputStream l_fis = null;
		long l_oldModified = -1;
		long l_newModified = -1;		
		byte[] l_bytes = null;
		
		String l_result = null;
				
		try
		{
			l_breakFile = new File(this.path.getAbsoluteFile() + File.separator + "workflow.wdb");
			l_watchFile = new File(this.path.getAbsoluteFile() + File.separator + "workflow.watch");
			l_traceFile = new File(this.path.getAbsoluteFile() + File.separator + "workflow.trace");
			
			if (l_breakFile.exists())
			{
				l_fis = new FileInputStream(l_breakFile);
				// The buffer is sized from available(), taken as the full file length, and the
				// loop below reads until the buffer is full.
				l_bytes = new byte[l_fis.available()];
				
				l_oldModified = l_breakFile.lastModified();
				l_newModified = l_oldModified;
				
				int l_read = 0;
				int l_offset = 0;
				
				while (true)
				{
					l_read += l_fis.read(l_bytes,l_offset,l_bytes.length - l_read);
					l_offset = l_read;
					
					if (l_bytes.length == l_read)
					{
						break;
					}
				}
				
				l_result = new String(l_bytes);
				// Swapping in a fresh map drops any NEXT or GO key an engine thread had not yet
				// consumed, unless the file still lists it.
				this.breakPoint = setBreakPoint(l_result);
				
				l_fis.close();
			}
		}
		catch (Exception e)
		{
			LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(), StringHandler.getStackTrace(e), (short) 10);
			WorkflowDebugger.writeLogFile( "WorkflowDebugger" , "TTraceBreakPoint",StringHandler.getStackTrace(e));
			if (l_fis != null)
			{
				try
				{
					l_fis.close();
				}
				catch (Exception ex)
				{
					
				}
			}
		}
		
		// reloads the break point file whenever it changes; clears everything once debugging stops
		while (true)
		{
			try
			{
				if (l_breakFile.exists())
				{
					// Both times are -1 after the file was missing, so a file that reappears is
					// always read, even if its time did not grow.
					if (l_oldModified == -1 && l_newModified == -1)
					{
						l_fis = new FileInputStream(l_breakFile);
						l_bytes = new byte[l_fis.available()];
						
						int l_read = 0;
						int l_offset = 0;
						
						while (true)
						{
							l_read += l_fis.read(l_bytes,l_offset,l_bytes.length - l_read);
							l_offset = l_read;
							
							if(l_bytes.length == l_read)
							{
								break;
							}
						}
						
						l_result = new String(l_bytes);
						this.breakPoint = this.setBreakPoint(l_result);
						l_oldModified = l_breakFile.lastModified();
						l_newModified = l_oldModified;
						
						l_fis.close();
					}
					else
					{
						l_newModified = l_breakFile.lastModified();
						
						// Only a strictly newer time triggers a reload. A rewrite that leaves
						// lastModified unchanged is not picked up.
						if (l_newModified > l_oldModified)
						{
							l_fis = new FileInputStream(l_breakFile);
							l_bytes = new byte[l_fis.available()];
							
							int l_read = 0;
							int l_offset = 0;
							
							while (true)
							{
								l_read += l_fis.read(l_bytes,l_offset,l_bytes.length - l_read);
								l_offset = l_read;
								
								if(l_bytes.length == l_read)
								{
									break;
								}
							}
							
							l_result = new String(l_bytes);
							breakPoint = this.setBreakPoint(l_result);
							
							l_oldModified = l_newModified;
							
							l_fis.close();
						}								
					}
				}
				else
				{
					// Short pause before checking whether the watch file is also gone.
					Thread.sleep(100);
					
					if (!l_watchFile.exists())
					{
						// Clearing the map drops every pending NEXT and GO. Setting debugging
						// false releases any thread waiting in waitBreakPoint.
						HashMap<String, String> l_blankBreakPoint = new HashMap<String, String>();
						this.breakPoint = l_blankBreakPoint;
						debugging = false;
						
						// The trace file is deleted one second after debugging is set false.
						Thread.sleep(1000);
						
						if (l_traceFile.exists())
						{
							try
							{
								l_traceFile.delete();
							}
							catch(Exception e)
							{
							}
						}
					}
					
					// Reset so that the file is read on sight when it comes back.
					l_oldModified = -1;
					l_newModified = -1;
				}
				
				Thread.sleep(1000);
			}
			catch(Exception e)
			{
				LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(), StringHandler.getStackTrace(e), (short) 10);
				WorkflowDebugger.writeLogFile( "WorkflowDebugger" , "TTraceBreakPoint",StringHandler.getStackTrace(e));
				
				if (l_fis != null)
				{
					try
					{
						l_fis.close();
					}
					catch (Exception ex)
					{
						
					}
				}
				
				try
				{
					Thread.sleep(100);
				}
				catch (Exception ex)
				{
					
				}
									
				// After a failure, the same end-of-session cleanup runs when both control files
				// are gone.
				if (!l_breakFile.exists() && !l_watchFile.exists())
				{
					HashMap<String, String> l_blankBreakPoint = new HashMap<String, String>();
					this.breakPoint = l_blankBreakPoint;
					debugging = false;
					
					try
					{
						Thread.sleep(1000);
					}
					catch (Exception ex)
					{
						
					}
					
					if (l_traceFile.exists())
					{
						try
						{
							l_traceFile.delete();
						}
						catch (Exception ex)
						{
							
						}
					}
				}
			}
		}
	}
	
	/**
	 * Watch polling thread. Once a second it sets debugging true while the file exists and false
	 * when it is gone.
	 */
	public void TTraceWatch()
	{
		File l_watchFile = null;
		FileInputStream l_fis = null;
		long l_oldModified = -1;
		long l_newModified = -1;
		byte[] l_bytes = null;
		
		try
		{			
			l_watchFile = new File(this.path.getAbsoluteFile() + File.separator + "workflow.watch");
			
			if (l_watchFile.exists())
			{
				// Debugging counts as on from the moment the file exists, even if reading it
				// fails.
				debugging = true;
				l_fis = new FileInputStream(l_watchFile);
				l_bytes = new byte[l_fis.available()];
				
				l_oldModified = l_watchFile.lastModified();
				l_newModified = l_oldModified;
				
				int l_read = 0;
				int l_offset = 0;
				
				while (true)
				{
					l_read += l_fis.read(l_bytes,l_offset,l_bytes.length - l_read);
					l_offset = l_read;
					
					if(l_bytes.length == l_read)
					{
						break;
					}
				}
				
				// The whole file content, trimmed, becomes the workflow key returned by
				// getWorkflowKey.
				String l_key = new String(l_bytes);
				this.workflowKey = l_key.trim();
				
				l_fis.close();
			}
		}
		catch (Exception e)
		{
			LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(), StringHandler.getStackTrace(e), (short) 10);
			WorkflowDebugger.writeLogFile( "WorkflowDebugger" , "TTraceWatch",StringHandler.getStackTrace(e));
			if (l_fis != null)
			{
				try
				{
					l_fis.close();
				}
				catch (Exception ex)
				{
					
				}
			}
		}
		
		while (true)
		{
			try
			{
				if (l_watchFile.exists())
				{
					debugging = true;
					
					// Both times are -1 at start or after the file was missing, so a new or
					// returning file is always read.
					if (l_oldModified == -1 && l_newModified == -1)
					{
						l_fis = new FileInputStream(l_watchFile);
						l_bytes = new byte[l_fis.available()];
						
						int l_read = 0;
						int l_offset = 0;
						
						while (true)
						{
							l_read += l_fis.read(l_bytes,l_offset,l_bytes.length - l_read);
							l_offset = l_read;
							
							if (l_bytes.length == l_read)
							{
								break;
							}
						}
						
						String l_key = new String(l_bytes);
						this.workflowKey = l_key.trim();
						l_oldModified = l_watchFile.lastModified();
						l_newModified = l_oldModified;
						
						l_fis.close();
					}
					else
					{
						l_newModified = l_watchFile.lastModified();
						
						if (l_newModified > l_oldModified)
						{
							l_fis = new FileInputStream(l_watchFile);
							l_bytes = new byte[l_fis.available()];
							
							int l_read = 0;
							int l_offset = 0;
							
							while (true)
							{
								l_read += l_fis.read(l_bytes,l_offset,l_bytes.length - l_read);
								l_offset = l_read;
								
								if(l_bytes.length == l_read)
								{
									break;
								}
							}
							
							String l_key = new String(l_bytes);
							this.workflowKey = l_key.trim();
							l_oldModified = l_newModified;
							
							l_fis.close();
						}
					}
				}
				else
				{
					// The workflow key is kept when the file goes away. Only the flag and the
					// stored times are reset, so a new file is read as soon as it appears.
					debugging = false;
					l_oldModified = -1;
					l_newModified = -1;
				}
									
				Thread.sleep(1000);
			}
			catch(Exception e)
			{
				LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(), StringHandler.getStackTrace(e), (short) 10);
				WorkflowDebugger.writeLogFile( "WorkflowDebugger" , "TTraceWatch",StringHandler.getStackTrace(e));
				if (l_fis != null)
				{
					try
					{
						l_fis.close();
					}
					catch (Exception ex)
					{
						
					}
				}
			}
		}
	}

	// one break point key per CRLF-terminated line
	private Map<String, String> setBreakPoint(String p_breakPoint)
	{
		String l_breakPoint = null;
		String l_result = null;
		int l_startIndex = 0;
		int l_endIndex = -1;
		
		// A concurrent map, since engine threads remove NEXT and GO keys while the polling thread
		// may be swapping maps.
		Map<String, String> l_breakHash = new ConcurrentHashMap<String, String>();
		
		l_breakPoint = p_breakPoint;

		while (true)
		{
			l_endIndex = l_breakPoint.indexOf("\r\n", l_startIndex);
			
			// Text after the last CRLF is dropped, so every key, including the last, must end with
			// CRLF. Example: "A\r\nB" yields only A. Duplicate lines collapse into one entry, and
			// an empty line yields an empty key.
			if (l_endIndex == -1)
				break;
		
			l_result = l_breakPoint.substring(l_startIndex, l_endIndex);
			l_breakHash.put(l_result, l_result);
			l_startIndex = l_endIndex + 2;
		}
		
		return l_breakHash;
	}
	
	/**
	 * Null until workflow.watch has been read at least once.
	 */
	public String getWorkflowKey()
    {
		return workflowKey;
	}
	
	/**
	 * Writes nothing unless debug mode is on. Each call appends one tab-separated line of time,
	 * class, method and message to workflow.log, opening and closing the file each time. Its own
	 * failures go only to LogExecuter.
	 */
	public static void writeLogFile(String p_class, String p_method, String p_message)
	{		
		String l_logMessage = null;
		FileOutputStream l_fos = null;
		
		if (isDebugMode)
		{
			try
			{
				l_logMessage =  DateHandler.getDateTimeString() + "\t"
									+ p_class + "\t" + p_method + "\t" + p_message + "\n";		
				
				l_fos = new FileOutputStream(logFile, true);
				
				l_fos.write(l_logMessage.getBytes());
				l_fos.close();
			}
			catch(Exception e)
			{
				LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(), StringHandler.getStackTrace(e), (short) 10);
			}
		}
	}

}
