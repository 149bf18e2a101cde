package PrireDex.Workflow.Engine;

import java.util.ArrayList;
import java.util.Date;

/**
 * Workflow Model property를 제공한다.
 */
public interface IWorkflowModelPropertyProvider
{
    /**
     * WorkflowModel property를 가져온다.
     * 
     * @param p_applicationName
     *            application name
     * @param p_workflowName
     *            workflow name
     * @param p_propertyName
     *            property name
     */
    public String getWorkflowModelProperty(String p_applicationName, String p_workflowName, String p_propertyName);


    /**
     * WorkflowModel property refresh list를 가져온다.
     * 
     * @param p_deployedTime
     *            Deployed Time
     */
    public ArrayList<WorkflowModelPropertyList> getRefreshWorkflowModelPropertyList(Date p_deployedTime);
}
