package PrireDex.Workflow.Engine;

/**
 * Attribute used to return work-_flow code information to work-_flow loader
 */
public class WorkflowAttribute
{
	// work-_flow code
	private String textCode = null;
	
	// last deployed time
	private long deployedTime = -1;
	
	/**
	 * Constructor
	 * 
	 * @param p_textCode
	 *            work-_flow code
	 * @param p_deployedTime
	 *            last deployed time
	 */
	public WorkflowAttribute(String p_textCode, long p_deployedTime)
	{
		// The deployed time is in epoch milliseconds, or -1 when no time is known.
		this.textCode = p_textCode;
		this.deployedTime = p_deployedTime;
	}
	
	public String getTextCode()
	{
		return this.textCode;
	}
	
	public long getDeployedTime()
	{
		return this.deployedTime;
	}
}
