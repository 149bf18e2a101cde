package PrireDex.Workflow.Engine;

import PrireDex.PeakPerformance.Utility.Logger.LogExecuter;
import PrireDex.PeakPerformance.Utility.StringHandler;
import PrireDex.PeakPerformance.Utility.Thread.ThreadStart;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * SubWorkflowManager Include memory pool of sub-_workflow
 */
@SuppressWarnings("unused")
public class SubWorkflowManager
{	
	// the lock object
	private Object lockObj = new Object();
	
	// work-_flow pool for sub-workFlow
	private ConcurrentMap<String, WorkflowContainer> subworkflowPool = new ConcurrentHashMap<String, WorkflowContainer>();
	
	// instance of self
	private static SubWorkflowManager subWorkflowManager = new SubWorkflowManager();
	
	// workFlow code provider
	private WorkflowLoader workflowLoader = null;
	
	// check subWorkFlowName to refresh
	private Thread subWorkflowRefreshCheck = null;
	
	/**
	 * Exposes this object as _singleton
	 */
	private SubWorkflowManager()
	{
	}
	
	/**
	 * Return gets the subWorkflowManager instance of SubWorkflowManager
	 * 
	 * @return The subWorkflowManager construct of SubWorkflowManager
	 */
	public synchronized static SubWorkflowManager getInstance()
	{
		// The instance is created when the class loads, so every caller gets this same object.
		return SubWorkflowManager.subWorkflowManager;
	}
	
	/**
	 * Initialize subWorkflowManager It instanced one time
	 * 
	 * @param p_loader
	 *            loader used to load sub-workflows
	 */
	public void initialize(WorkflowLoader p_loader)
	{
		// single-_ton
		synchronized (this)
		{
			// Only the first non-null loader is kept, with the one refresh thread started for it; a
			// later call cannot replace either.
			if (workflowLoader == null)
			{
				this.workflowLoader = p_loader;
				
				// check whether a workflow should be loaded again
				this.subWorkflowRefreshCheck = new Thread(new ThreadStart(this, "TSubWorkflowRefreshCheck"));
				this.subWorkflowRefreshCheck.setName("WorkflowManager : TSubWorkflowRefreshCheck");
				// The refresh thread polls via workflowLoader, so a loader must be set by the time it
				// first runs.
				this.subWorkflowRefreshCheck.start();
			}
		}
	}
	
	/**
	 * Returns the sub-workflow container for the given name, loading it if not pooled yet
	 * 
	 * @param p_subWorkflowName
	 *            Description of this subWorkFlowName
	 * @return Description of return value
	 * @throws Exception
	 *             thrown while loading the sub-workflow
	 */
	public WorkflowContainer getSubWorkflowContainer(String p_subWorkflowName) throws Exception
	{
		WorkflowContainer l_result = null;
		
		// Holding the lock across lookup, load and put means concurrent callers of this method
		// load an unpooled name only once.
		synchronized (lockObj)
		{
			l_result = this.subworkflowPool.get(p_subWorkflowName);
			if (l_result == null)
			{
				{
					// -1 stands for no known deployed time; a reload passes the container's own
					// time instead.
					IWorkflow l_workflow = this.workflowLoader.loadSubWorkflow(p_subWorkflowName, -1);
					// A failed load is logged and not pooled, so the caller gets null and the next
					// call tries to load again.
					if (l_workflow != null)
					{
						// define the sub-_workflow container
						l_result = new WorkflowContainer("", "", p_subWorkflowName, "", l_workflow);
						
						// add and return the sub-_workflow container
						this.subworkflowPool.put(p_subWorkflowName, l_result);
					}
					else
					{
						// write log message
						LogExecuter.getInstance().write(
								LogExecuter.getInstance().getDefaultLoggerName(),
								"SubWorkflowManager\tgetSubWorkflowContainer\t" + "Cannot load workflow.", (short) 10);

						// write the workflow log
						if (WorkflowDebugger.getWorkflowDebugger("") != null)
						{
							WorkflowDebugger.writeLogFile("SubWorkflowManager", "getSubWorkflowContainer",
									"Cannot load workflow.");
						}
					}
				}
			}
		}
		
		// Null when the sub-workflow could not be loaded.
		return l_result;
	}
	
	/**
	 * Reloads a pooled subWorkflow
	 * 
	 * @param p_subWorkflowName
	 *            Description of this subWorkFlowName
	 * @return Description of return value
	 */
	public boolean reloadSubWorkflowContainer(String p_subWorkflowName)
	{
		// False when the name is not pooled or loading throws; errors are logged, never rethrown.
		boolean l_result = false;
		WorkflowContainer l_container = null;
		
		try
		{
			// Only names already pooled by getSubWorkflowContainer can be reloaded; others are
			// left for a later first request.
			l_container = this.subworkflowPool.get(p_subWorkflowName);
			if (l_container != null)
			{
				// is exist in the map, re-load the workflow
				IWorkflow l_workflow = this.workflowLoader.loadSubWorkflow(p_subWorkflowName,
						l_container.getDeployedTime());
				
				// reload the workflow only
				l_container.reloadWorkflow(l_workflow);
				
				l_result = true;
				
				// write log message
				LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(),
						"SubWorkflowManager reloadSubWorkflowContainer" + " SubWorkflowName : " + p_subWorkflowName,
						(short) 10);
				
				// write the workflow log
				if (WorkflowDebugger.getWorkflowDebugger("") != null)
				{
					WorkflowDebugger.writeLogFile("WorkflowManager", "reloadSubWorkflowContainer",
							"SubWorkflowManager reloadSubWorkflowContainer" + " SubWorkflowName : " + p_subWorkflowName);
				}
			}
			else
			{
				// write log message
				LogExecuter.getInstance().write(
						LogExecuter.getInstance().getDefaultLoggerName(),
						"SubWorkflowManager\treloadSubWorkflowContainer\t"
								+ "nothing to reload subWorkflow container.", (short) 10);
				
				// write the workflow log
				if (WorkflowDebugger.getWorkflowDebugger("") != null)
				{
					WorkflowDebugger.writeLogFile("SubWorkflowManager", "reloadSubWorkflowContainer",
							"nothing to reload subWorkflow container.");
				}
			}
		}
		catch (Exception e)
		{
			// write the workflow error
			LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(),
					StringHandler.getStackTrace(e), (short) 10);
			
			// write the workflow log
			if (WorkflowDebugger.getWorkflowDebugger("") != null)
			{
				WorkflowDebugger.writeLogFile("SubWorkflowManager", "reloadSubWorkflowContainer", StringHandler
						.getStackTrace(e));
			}
		}
		
		return l_result;
	}
	
	/**
	 * TSubWorkflowRefreshCheck refresh sub-workflows
	 */
	@SuppressWarnings("finally")
	public void TSubWorkflowRefreshCheck()
	{
		// Runs for the life of the thread and never returns; it only reloads pooled sub-workflows,
		// never loads new ones.
		ArrayList<WorkflowList> l_list = null;
		String l_key = null;
		WorkflowContainer l_container = null;
		WorkflowList l_workflowList = null;

		while (true)
		{
			try
			{
				// update the job
				l_list = workflowLoader.getRefreshList();

				// check for null
				if (l_list != null && l_list.size() > 0)
				{
					for (int i = 0; i < l_list.size(); i++)
					{

						l_workflowList = l_list.get(i);
						l_key = l_workflowList.getSubWorkflowName();

						l_container = this.subworkflowPool.get(l_key);

						// check the pool exist Sub-Workflow name
						if (l_container != null)
						{
							// Strictly later only: an equal time, or a listed -1 against a
							// container at -1, leaves the container as is.
							if (l_workflowList.getDeployedTime() > l_container.getDeployedTime())
							{
								reloadSubWorkflowContainer(l_key);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// write the workflow error
				LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(),
						StringHandler.getStackTrace(e), (short) 10);

				// write the workflow log
				if (WorkflowDebugger.getWorkflowDebugger("") != null)
				{
					WorkflowDebugger.writeLogFile("SubWorkflowManager", "TSubWorkflowRefreshCheck", StringHandler
							.getStackTrace(e));
				}
			}
			finally
			{
				try
				{
					// Sits in finally, so the 3000 ms pause also follows a failed pass and the
					// loop cannot spin.
					Thread.sleep(3000);
				}
				catch (InterruptedException e)
				{
					// An interrupt is only printed; the loop keeps running.
					e.printStackTrace();
				}
			}
		}
	}
}
