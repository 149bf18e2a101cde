/*
 * Checked exception carrying only a message; callers must catch or declare it.
 */
package PrireDex.Workflow.Exception;

public class WorkflowNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public WorkflowNotFoundException(String message) { super(message); }
}
