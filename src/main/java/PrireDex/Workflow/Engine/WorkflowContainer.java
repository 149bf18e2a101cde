package PrireDex.Workflow.Engine;

/**
 * Container class for work-_flow
 */
@SuppressWarnings("unused")
public class WorkflowContainer
{
	// hit count
	private int hitCount = 0;
	// application name
	private final String applicationName;
	// work-_flow type
	private final String type;
	
	// work-_flow name
	private final String name;
	
	// last deployed time
	private long deployedTime = -1;
	
	// last access time
	private long lastAccessTime = System.currentTimeMillis();
	
	// work-_flow event
	private final String event;
	
	// work-_flow object
	private IWorkflow workflow = null;
	
	/**
	 * Constructor
	 * 
	 * @param p_applicationName
	 *            application name
	 * @param p_type
	 *            work-_flow type
	 * @param p_name
	 *            work-_flow name
	 * @param p_event
	 *            work-_flow event
	 * @param p_workflow
	 *            work-_flow object
	 */
	public WorkflowContainer(	String p_applicationName, String p_type, String p_name, String p_event,
								IWorkflow p_workflow)
	{
		// set the container information
		this.applicationName = p_applicationName;
		this.type = p_type;
		this.name = p_name;
		this.event = p_event;
		this.workflow = p_workflow;
		// The time is taken from the workflow's attribute, so p_workflow and its attribute must
		// not be null.
		this.deployedTime = this.workflow.getWorkflowAttribute().getDeployedTime();
	}
	
	/**
	 * Execute _workflow
	 * 
	 * @param p_workflowContext
	 *            work-_flow context
	 * @throws Exception
	 *             can be thrown from work-_flow
	 */
	public void execute(WorkflowContext p_workflowContext) throws Exception
	{
		// increase the hit count
		this.hitCount++;
		
		// execute the workflow
		this.workflow.execute(p_workflowContext);
		
		// update last access time
		this.lastAccessTime = System.currentTimeMillis();
	}
	
	/**
	 * Reload work-_flow
	 * 
	 * @param p_workflow
	 *            work-_flow object
	 */
	public void reloadWorkflow(IWorkflow p_workflow)
	{
		// for reload workflow re-set the workflow property
		this.workflow = p_workflow;
		// Workflow and time change together, so the refresh check compares against the reloaded
		// version.
		this.deployedTime = p_workflow.getWorkflowAttribute().getDeployedTime();
	}
	
	/**
	 * Return last access time
	 * 
	 * @return Last access time of this _container
	 */
	public long getLastAccessTime()
	{
		// Set at construction and updated only when execute returns without throwing.
		return this.lastAccessTime;
	}
	
	/**
	 * Returns HitCount of the workflow
	 * 
	 * @return HitCount of this _container
	 */
	// return the hit count
	public int getHitCount()
	{
		// Counted before the workflow runs, so runs that throw are included.
		return this.hitCount;
	}
	
	public String getApplicationName()
	{
		return this.applicationName;
	}
	
	// return the type
	public String getType()
	{
		return this.type;
	}
	
	// return the name
	public String getName()
	{
		return this.name;
	}
	
	// return the event
	public String getEvent()
	{
		return this.event;
	}
	
	// return the deployed time
	public long getDeployedTime()
	{
		return this.deployedTime;
	}
}
