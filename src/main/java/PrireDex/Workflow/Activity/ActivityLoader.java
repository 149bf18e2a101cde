/*
 * Turns an activity name and version into a new IActivity instance, asking the code provider how
 * that activity's code is stored. In debug mode it always loads the class by name from the
 * existing classpath. Otherwise the stored code type picks one of three paths: load by name, or
 * define the class from stored bytes through BinaryClassLoader or SimpleClassLoader, with the
 * caller's loader as parent. Every failure is logged and yields null, so callers must check the
 * result.
 */
package PrireDex.Workflow.Activity;

import PrireDex.PeakPerformance.Utility.Logger.LogExecuter;
import PrireDex.PeakPerformance.Utility.StringHandler;
import PrireDex.Workflow.Activity.ClassLoader.BinaryClassLoader;
import PrireDex.Workflow.Activity.ClassLoader.SimpleClassLoader;
import PrireDex.Workflow.Engine.WorkflowDebugger;

public class ActivityLoader {
	private final IActivityCodeProvider codeProvider;
	/**
	 * When true, the code type is never queried and every activity is loaded by class name, as the
	 * SYSTEM case does.
	 */
	private final boolean isDebug;
	
	public ActivityLoader(boolean p_debug, IActivityCodeProvider p_codeProvider) {
		this.codeProvider = p_codeProvider;
		this.isDebug = p_debug;
	}
	
	@SuppressWarnings("unchecked")
	public IActivity loadActivity(String p_activityName, String p_version, ClassLoader p_classLoader) {
		IActivity l_result = null;
		ClassLoader l_classLoader = null;
		byte[] l_binaryCode = null;
		String l_className = null;
		Class<IActivity> l_class = null;
		Object l_object = null;
		
		try {
			if (this.isDebug) {
				l_class = this.codeProvider.getClassCode(p_activityName, p_version);
				// Class.newInstance needs an accessible no-argument constructor. A null class from
				// the provider throws here and lands in the outer catch, which leaves the result
				// null.
				l_object = l_class.newInstance();
				
				// The Class cast is unchecked, so a class that does not implement IActivity still
				// instantiates. This test logs such a class instead of returning it.
				if (l_object instanceof IActivity) {
					l_result = ((IActivity) l_object);
				} else {
					String l_logMessage = "ActivityLoader\tloadActivity\tSYSTEM: " + p_activityName + " is not insatance of IActivity";
					LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(),
							l_logMessage,
							(short) 10);
					if(WorkflowDebugger.getWorkflowDebugger("")!=null){
						WorkflowDebugger.writeLogFile("ActivityLoader", "loadActivity", "SYSTEM: " + p_activityName + " is not insatance of IActivity");
					}
				}
			} else {
				// A null code type, for example from an unknown activity, makes the switch throw
				// NullPointerException. The outer catch logs it and the method returns null.
				switch (this.codeProvider.getCodeType(p_activityName, p_version)) {
				case SYSTEM :
					l_class = this.codeProvider.getClassCode(p_activityName, p_version);
					l_object = l_class.newInstance();
					
					if (l_object instanceof IActivity) {
						l_result = ((IActivity) l_object);
					} else {
						String l_logMessage = "ActivityLoader\tloadActivity\tSYSTEM: " + p_activityName + " is not insatance of IActivity";
						LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(),
								l_logMessage,
								(short) 10);
						if(WorkflowDebugger.getWorkflowDebugger("")!=null){
							WorkflowDebugger.writeLogFile("ActivityLoader", "loadActivity", "SYSTEM: " + p_activityName + " is not insatance of IActivity");
						}
					}
					break;
				case BINARY:
					l_binaryCode = this.codeProvider.getBinaryCode(p_activityName, p_version);
					
					// The stored bytes go to BinaryClassLoader with the caller's loader as parent.
					// The class name is fetched separately because loadClass needs it.
					l_classLoader = new BinaryClassLoader(l_binaryCode, p_classLoader);
					l_className = this.codeProvider.getClassName(p_activityName, p_version);
					l_class = (Class<IActivity>) l_classLoader.loadClass(l_className);
					l_object = l_class.newInstance();
					
					if (l_object instanceof IActivity) {
						l_result = ((IActivity) l_object);
					} else {
						String l_logMessage = "ActivityLoader\tloadActivity\tBINARY: " + p_activityName + " is not insatance of IActivity";
						LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(),
								l_logMessage,
								(short) 10);
						if(WorkflowDebugger.getWorkflowDebugger("")!=null){
							WorkflowDebugger.writeLogFile("ActivityLoader", "loadActivity", "BINARY: " + p_activityName + " is not insatance of IActivity");
						}
					}
					break;
				case CLASS:
					l_binaryCode = this.codeProvider.getBinaryCode(p_activityName, p_version);
					l_className = this.codeProvider.getClassName(p_activityName, p_version);
					// Unlike the BINARY path, SimpleClassLoader also receives the activity name
					// and the class name along with the bytes and the parent loader.
					l_classLoader = new SimpleClassLoader(p_activityName, l_className, l_binaryCode, p_classLoader);
					l_class = (Class<IActivity>) l_classLoader.loadClass(l_className);
					l_object = l_class.newInstance();
					
					if (l_object instanceof IActivity) {
						l_result = ((IActivity) l_object);
					} else {
						String l_logMessage = "ActivityLoader\tloadActivity\tCLASS: " + p_activityName + " is not insatance of IActivity";
						LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(),
								l_logMessage,
								(short) 10);
						if(WorkflowDebugger.getWorkflowDebugger("")!=null){
							WorkflowDebugger.writeLogFile("ActivityLoader", "loadActivity", "CLASS: " + p_activityName + " is not insatance of IActivity");
						}
					}
				}
			}
		}
		catch (Exception e) {
			// Exceptions from the provider, the class loaders or instantiation all end here. They
			// are logged and the method returns null instead of rethrowing.
			LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(),
					  StringHandler.getStackTrace(e),
						(short) 10);
			if(WorkflowDebugger.getWorkflowDebugger("")!=null){
				WorkflowDebugger.writeLogFile("ActivityLoader", "loadActivity", StringHandler.getStackTrace(e));
			}
		}
		
		return l_result;
	}

}
