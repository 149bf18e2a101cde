package PrireDex.Workflow.Activity;

import PrireDex.Workflow.Engine.WorkflowContext;

/**
 * This interface is implemented by the activity classes of the 
 * Workflow Framework. The output of an execution is passed back
 * through an output parameter.
 */
 
public interface IActivity
{
    /**
     * Executes the business logic for the Activity.
     * @param aInstanceId Is the instance of the activity.
     * @param aWorkflowId Is the id of the workflow process.
     * @param aContext Is the data context of the workflow process.
     * This is used by the activity to obtain the input parameters
     * and pass the output parameters to.
     * @param aProperty Is the intermediate representation of the
     * activity properties.
     * @param aActivityOutput Is an output parameter. Enables the
     * activity to provide a meaningful result about the execution
     * to the workflow runtime.
     */
    public void execute(String aInstanceId,String aWorkflowId,WorkflowContext aContext,
        IProperty aProperty,ActivityOutput aActivityOutput) throws Exception;

    /**
     * Provides an intermediate representation of the property info.
     * @param methodName is the name of the method. This can be used
     * in implementing multiple methods.
     * @param propertyInfo is the property specific information in an
     * activity specific format. Usually this is a XML format.
     */
    public IProperty getProperty(String methodName,String propertyInfo);
}
