package PrireDex.Workflow.Engine;

/**
 * Runnable workflow model built by IWorkflowBuilder.
 */
public interface IWorkflow
{
    /**
     * workflow를 시작한다.
     * 
     * @param workflowContext
     *            workflowContext
     * @throws Exception
     *             exception
     */
    public void execute(WorkflowContext workflowContext) throws Exception;
    
    /**
     * Attribute holding this workflow's code.
     */
    public WorkflowAttribute getWorkflowAttribute();
}
