/*
 * Declares a mail sender that takes activity settings through setMailActivityInfo and sends a
 * MailInfo within a workflow context.
 */
package PrireDex.Workflow.Activity;

import PrireDex.Workflow.Engine.WorkflowContext;

// for Default Send Mail
public interface ISendMail {
	
	public void sendMail(MailInfo mailInfo, WorkflowContext context)
    	throws SendMailException;
    
	public void setMailActivityInfo(MailActivityInfo info);
    
}
