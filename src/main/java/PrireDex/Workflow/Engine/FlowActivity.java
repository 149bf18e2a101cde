/*
 * Represents one node of a workflow graph. execute runs the wrapped ActivityContainer's method
 * with this node's property, creating or reusing the ActivityOutput registered under the node name
 * in the WorkflowContext. When a WorkflowDebugger exists and tracks the context's workflow key,
 * the run is wrapped in start and end trace records and may first pause at a breakpoint.
 * Afterwards the caller picks the successor with getNextFlowActivity, which uses the result the
 * context holds for this activity name, while failure routing goes through
 * getExcpetionFlowActivity with a key the caller supplies.
 */
package PrireDex.Workflow.Engine;

import PrireDex.PeakPerformance.Utility.Collections.ListHashMap;
import PrireDex.Workflow.Activity.ActivityContainer;
import PrireDex.Workflow.Activity.ActivityOutput;
import PrireDex.Workflow.Activity.IProperty;
import PrireDex.Workflow.Activity.StringProperty;

public class FlowActivity
{
    /**
     * Successors keyed by the activity result string; an unmatched result falls back to the entry
     * fetched with 0.
     */
    private ListHashMap<String, FlowActivity>   nextActivity       = new ListHashMap<String, FlowActivity>();

    private final String                        activityName;

    private final ActivityContainer             activity;

    /**
     * Stays null until setProperty runs; execute passes whatever is stored.
     */
    private IProperty                           property;

    private final String                        method;

    /**
     * Captured once in the constructor, so a debugger created later is never seen by this node.
     */
    private WorkflowDebugger                    workflowDebugger   = null;

    private boolean                             isBlockedActivity  = false;

    private final String                        type;

    private ListHashMap<String, FlowActivity>   exceptionActivity  = new ListHashMap<String, FlowActivity>();


    public FlowActivity(String p_type, String p_activityName, String p_method, ActivityContainer p_activityContainer)
    {
        this.type = p_type;
        this.activityName = p_activityName;
        this.activity = p_activityContainer;
        this.method = p_method;
        this.workflowDebugger = WorkflowDebugger.getWorkflowDebugger("");
    }


    public void execute(WorkflowContext p_workflowContext, boolean p_isSubWorkflow) throws Exception
    {
        // Debug handling applies only to the workflow whose key matches the debugger's; every
        // other context takes the plain path below.
        if (workflowDebugger != null && p_workflowContext.getWorkflowKey().equals(workflowDebugger.getWorkflowKey()))
        {
            // Breakpoints are honoured only at the top level: while any sub-workflow is on the
            // context's stack, this node is traced but never pauses.
            if (p_workflowContext.peekSubWorkflowStack() == null && workflowDebugger.checkBreakPoint(p_workflowContext.getWorkflowKey(), p_workflowContext.getEventName(), this.activityName))
            {
                workflowDebugger.writeTrace(this.activityName, "S", 0, p_workflowContext, true);
                workflowDebugger.waitBreakPoint(p_workflowContext.getWorkflowKey(), this.activityName, p_workflowContext);
                // Timing starts after waitBreakPoint returns, so time spent paused is excluded
                // from the duration written in the E trace.
                long l_startTime = System.currentTimeMillis();

                // An existing output for this name is reused as is; the sub-workflow flag is set
                // only when the output is first created here.
                ActivityOutput l_activityOutput = p_workflowContext.getActivityOutput(this.activityName);
                if (l_activityOutput == null)
                {
                    l_activityOutput = new ActivityOutput(this.activityName, p_workflowContext);
                    l_activityOutput.setIsSubworkfow(p_isSubWorkflow);
                    p_workflowContext.addActivityOutput(l_activityOutput);
                }

                activity.execute(this.activityName, this.method, p_workflowContext, property, l_activityOutput);
                workflowDebugger.writeTrace(this.activityName, "E", System.currentTimeMillis() - l_startTime, p_workflowContext, true);
            }
            else
            {
                workflowDebugger.writeTrace(this.activityName, "S", 0, p_workflowContext, false);
                long l_startTime = System.currentTimeMillis();

                ActivityOutput l_activityOutput = p_workflowContext.getActivityOutput(this.activityName);
                if (l_activityOutput == null)
                {
                    l_activityOutput = new ActivityOutput(this.activityName, p_workflowContext);
                    l_activityOutput.setIsSubworkfow(p_isSubWorkflow);
                    p_workflowContext.addActivityOutput(l_activityOutput);
                }
                activity.execute(this.activityName, this.method, p_workflowContext, property, l_activityOutput);
                workflowDebugger.writeTrace(this.activityName, "E", System.currentTimeMillis() - l_startTime, p_workflowContext, false);
            }
        }
        else
        {
            ActivityOutput l_activityOutput = p_workflowContext.getActivityOutput(this.activityName);
            if (l_activityOutput == null)
            {
                l_activityOutput = new ActivityOutput(this.activityName, p_workflowContext);
                l_activityOutput.setIsSubworkfow(p_isSubWorkflow);
                p_workflowContext.addActivityOutput(l_activityOutput);
            }
            activity.execute(this.activityName, this.method, p_workflowContext, property, l_activityOutput);
        }
    }


    public void setIsBlockedActivity(boolean p_isBlockedActivity)
    {
        this.isBlockedActivity = p_isBlockedActivity;
    }


    public boolean isBlockedActivity()
    {
        return this.isBlockedActivity;
    }


    public String getName()
    {
        return this.activityName;
    }


    public String getType()
    {
        return type;
    }


    /**
     * Falls back to a plain StringProperty when there is no container or the container returns
     * null for this method and text.
     */
    void setProperty(String p_property)
    {
        if (activity == null)
        {
            property = new StringProperty(p_property);
        }
        else
        {
            property = activity.getProperty(this.method, p_property);
            if (property == null)
            {
                property = new StringProperty(p_property);
            }
        }
    }


    public void addNextFlowActivity(String p_key, FlowActivity p_flowActivity)
    {
        this.nextActivity.put(p_key, p_flowActivity);
    }

    public void addExceptionFlowActivity(String p_key, FlowActivity p_flowActivity)
    {
        this.exceptionActivity.put(p_key, p_flowActivity);
    }


    public FlowActivity getNextFlowActivity(WorkflowContext p_workflowContext)
    {
        FlowActivity l_result = null;
        String l_key = p_workflowContext.getActivityResult(this.activityName);
        l_result = nextActivity.get(l_key);
        // When the stored result has no matching key, nextActivity.get(0) is used; null comes back
        // only when no successor was ever added.
        if (l_result == null && nextActivity.size() > 0)
        {
            l_result = nextActivity.get(0);
        }
        return l_result;
    }
    
    public FlowActivity getExcpetionFlowActivity(String p_key)
    {
        FlowActivity l_result = null;
        l_result = exceptionActivity.get(p_key);
        // Same fallback as getNextFlowActivity: an unmatched key routes to the entry fetched with
        // 0, and null is returned only when no exception route exists.
        if (l_result == null && exceptionActivity.size() > 0)
        {
            l_result = exceptionActivity.get(0);
        }
        return l_result;
    }
}
