/*
 * Checked exception with no message or cause, thrown by SMTPSendMail after it has logged the
 * underlying failure.
 */
package PrireDex.Workflow.Activity;

public class SendMailException extends Exception{
    private static final long serialVersionUID = 1L;
}
