/*
 * Pairs an IActivity with the name and version it was registered under, and passes execution and
 * property lookups straight through to it. The container adds no state or checks of its own, so
 * anything that execute throws reaches the caller unchanged.
 */
package PrireDex.Workflow.Activity;

import PrireDex.Workflow.Engine.WorkflowContext;

public class ActivityContainer {
    private final IActivity activity;
    private final String name;
    private final String version;

    public ActivityContainer(String p_name, String p_version, IActivity p_activity) {
        this.name = p_name;
        this.version = p_version;
        this.activity = p_activity;
    }

    /**
     * p_name is handed on as given and is never compared with the stored name.
     */
    public void execute(String p_name,
                        String p_methodName,
                        WorkflowContext p_workflowContext,
                        IProperty p_property,
                        ActivityOutput p_activityOutput) throws Exception {
        activity.execute(p_name, p_methodName, p_workflowContext, p_property, p_activityOutput);
    }

    public String getName() {
        return name;
    }
    public String getVersion() {
        return version;
    }
    public IProperty getProperty(String p_method, String p_property) {
        return activity.getProperty(p_method, p_property);
    }
}
