/*
 * Keeps one process-wide cache of loaded workflows, keyed by application, workflow name and event,
 * and keeps that cache current. initialize must run first: it stores the loader that both
 * getWorkflowContainer and the refresh thread use, and it starts that thread. getWorkflowContainer
 * loads a workflow on a cache miss and caches the result. The thread polls the loader every three
 * seconds and calls reloadWorkflow for cached entries whose deployed time has advanced. Entries
 * are only added or reloaded in place, never removed.
 */
package PrireDex.Workflow.Engine;

import PrireDex.PeakPerformance.Utility.Logger.LogExecuter;
import PrireDex.PeakPerformance.Utility.StringHandler;
import PrireDex.PeakPerformance.Utility.Thread.ThreadStart;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class WorkflowManager {
	/**
	 * Created eagerly with the class, so getWorkflowManager never returns null; the private
	 * constructor keeps this the only instance.
	 */
	private static WorkflowManager workflowManager = new WorkflowManager();
	/**
	 * Joins the key parts, e.g. application "A", workflow "W", event "E" give "A", 0x7f, "W",
	 * 0x7f, "E"; the workflow type is not in the key, so requests that differ only in type share
	 * one entry.
	 */
	private static char delimeter = 0x7f;
	
	/**
	 * Guards the check-then-load-then-put in getWorkflowContainer so that two callers missing the
	 * same key load it only once.
	 */
	private Object lockObj = new Object();
	private ConcurrentMap<String, WorkflowContainer> workflowPool = new ConcurrentHashMap<String, WorkflowContainer>();
	
	private WorkflowLoader workflowLoader = null;
	private Thread workflowRefreshCheck = null;
	
	public static WorkflowManager getWorkflowManager(){
		return workflowManager;
	}
	
	public void initialize(WorkflowLoader p_workflowLoader){
		synchronized(this){
			// Only the first loader passed in is kept, with the one refresh thread started for it;
			// later calls leave both unchanged.
			if(this.workflowLoader == null){
				this.workflowLoader = p_workflowLoader;
			
				// ThreadStart invokes TWorkflowRefreshCheck on this instance by name
				this.workflowRefreshCheck = new Thread(new ThreadStart(this, "TWorkflowRefreshCheck"));
				this.workflowRefreshCheck.setName("WorkflowManager : TWorkflowRefreshCheck");
				this.workflowRefreshCheck.start();
			}
		}
	}
	
	private WorkflowManager(){
		
	}
	
	/**
	 * Returns the cached container or loads and caches one. Requires initialize to have run;
	 * otherwise the null loader throws a NullPointerException out of this method.
	 */
	public WorkflowContainer getWorkflowContainer(String p_applicationName, String p_workflowType, String p_workflowName, String p_event) throws Exception{
		WorkflowContainer l_result = null;
		
		String l_key = p_applicationName+delimeter+p_workflowName+delimeter+p_event;
		
		synchronized(lockObj){
			l_result = this.workflowPool.get(l_key);
			if(l_result == null){
				
				// -1L is passed as the deployed time for a first load, where reloadWorkflow passes
				// the container's current one.
				IWorkflow l_workflow = this.workflowLoader.loadWorkflow(p_applicationName, p_workflowType, p_workflowName, p_event, -1L);
				if(l_workflow != null){
					l_result = new WorkflowContainer(p_applicationName, p_workflowType, p_workflowName, p_event, l_workflow);
					this.workflowPool.put(l_key, l_result);
				}else{
					// A failed load is logged and not cached, so null is returned and the next
					// call for the same key tries the load again.
					LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(), 
							            "WorkflowManager\tgetWorkflowContainer\tCannot load workflow", (short) 10);	
					if(WorkflowDebugger.getWorkflowDebugger("") !=null){ 
						WorkflowDebugger.writeLogFile("WorkflowManager", "getWorkflowContainer", "Cannot load workflow");
					}
				}
			}
			
		}
		return l_result;
		
	}
	
	/**
	 * Asks the loader again, passing the cached container's deployed time, and hands the result to
	 * that container. Returns true once the container has taken it, and false when the key is not
	 * cached or any step throws. It does not take lockObj and never creates a container.
	 */
	public boolean reloadWorkflow(String p_applicationName, String p_workflowType, String p_workflowName, String p_event){
		boolean l_result = false;
		
		try{
			WorkflowContainer l_container = null;
			
			String l_key = p_applicationName+delimeter+p_workflowName+delimeter+p_event;
			
			l_container = this.workflowPool.get(l_key);
			if(l_container !=null ){
				IWorkflow l_workflow = this.workflowLoader.loadWorkflow(p_applicationName, p_workflowType, p_workflowName, p_event, l_container.getDeployedTime());
				l_container.reloadWorkflow(l_workflow);
				l_result = true;
				LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(), 
						"WorkflowManager reloadWorkflow ApplicationName/WorkflowName/Event : "
						+p_applicationName
						+"/"
						+p_workflowName
						+"/"
						+p_event, 
						(short) 10);
				if(WorkflowDebugger.getWorkflowDebugger("") !=null){ 
					WorkflowDebugger.writeLogFile("WorkflowManager", "reloadWorkflow", 
							"WorkflowManager reloadWorkflow ApplicationName/WorkflowName/Event : "
							+p_applicationName
							+"/"
							+p_workflowName
							+"/"
							+p_event
					);
				}
			}else{
				LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(), 
						        "WorkflowManager\treloadWorkflow\tnothing to reload workflow container.", (short) 10);
				if(WorkflowDebugger.getWorkflowDebugger("") !=null){ 
					WorkflowDebugger.writeLogFile("WorkflowManager", "reloadWorkflow", "nothing to reload workflow container.");
				}
			}
		}catch(Exception e){
			LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(), StringHandler.getStackTrace(e), (short) 10);
			if(WorkflowDebugger.getWorkflowDebugger("") !=null){ 
				WorkflowDebugger.writeLogFile("WorkflowManager", "reloadWorkflow", StringHandler.getStackTrace(e));
			}
		}
		return l_result;
	}
	
	/**
	 * Body of the refresh thread started by initialize; the loop has no exit, so it runs as long
	 * as the process does.
	 */
	public void TWorkflowRefreshCheck(){		
		ArrayList<WorkflowList> l_list = null;
		WorkflowContainer l_container = null;
		
		while(true){
			try{
				l_list = this.workflowLoader.getRefreshList();
				if(l_list != null && l_list.size() > 0){
					for(int i=0;i<l_list.size();i++){
						WorkflowList l_workflowList = l_list.get(i);
						
						String l_key = l_workflowList.getApplicationName()+delimeter+l_workflowList.getWorkflowName()+delimeter+l_workflowList.getEventName();
						
						l_container = this.workflowPool.get(l_key);
						
						// Only workflows that are already cached are refreshed; listed workflows
						// nobody has requested yet are skipped.
						if(l_container != null && l_container.getApplicationName().equals(l_workflowList.getApplicationName())){
							// Reloads only when the listed time is strictly newer, e.g. listed 200
							// against cached 150 reloads, while 150 against 150 does not.
							if(l_workflowList.getDeployedTime() > l_container.getDeployedTime()){
								reloadWorkflow(l_workflowList.getApplicationName(), l_workflowList.getWorkflowType(), l_workflowList.getWorkflowName(), l_workflowList.getEventName());
							}
						}
					}
				}
				
			}catch(Exception e){
				LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(), StringHandler.getStackTrace(e), (short) 10);
				if(WorkflowDebugger.getWorkflowDebugger("") !=null){ 
					WorkflowDebugger.writeLogFile("WorkflowManager", "TWorkflowRefreshCheck", StringHandler.getStackTrace(e));
				}
			}finally{
				// Sleeping in finally makes the loop wait 3000 ms after both a normal pass and a
				// failed one, so a failing loader is retried every three seconds rather than in a
				// tight loop.
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					
					// The interrupt is only printed and the loop carries on, so interrupting this
					// thread does not stop it.
					e.printStackTrace();
				}
			}
		}
		
	}

}
