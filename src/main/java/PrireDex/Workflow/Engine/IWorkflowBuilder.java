package PrireDex.Workflow.Engine;

/**
 * 실행시간에 workflow xml를 읽어 들여 workflow model instance를 만든다.
 */
public interface IWorkflowBuilder
{
    /**
     * IWorkflow instance를 만든다.
     * 
     * @param applicationName
     *            application name
     * @param workflowType
     *            workflow type
     * @param workflowName
     *            workflow name
     * @param event
     *            triggered event
     * @param deployedTime
     *            Deployed Time
     * @return IWorkflow instance
     * @throws Exception
     *             Exception
     */
    public IWorkflow buildWorkflow(String applicationName, String workflowType, String workflowName, String event, long deployedTime) throws Exception;


    /**
     * IWorkflow instance를 만든다.
     * 
     * @param classname
     *            class name
     * @param deployedTime
     *            Deployed Time
     * @return IWorkflow instance
     * @throws Exception
     *             Exception
     */
    public IWorkflow buildWorkflow(String classname, long deployedTime) throws Exception;
}
