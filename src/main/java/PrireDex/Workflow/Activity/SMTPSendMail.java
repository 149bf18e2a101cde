/*
 * Sends one plain-text mail through an SMTP server configured from activity settings.
 * setMailActivityInfo must be called first: it stores the settings and reads the "Address" entry,
 * which sendMail uses as the SMTP host. sendMail builds the message from MailInfo. It sends
 * directly when no "User" is set, and otherwise logs in with "User" and "Password". Failures
 * inside the try are logged and replaced by a SendMailException.
 */
package PrireDex.Workflow.Activity;

import PrireDex.PeakPerformance.Utility.StringHandler;
import PrireDex.Workflow.Engine.WorkflowContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class SMTPSendMail implements ISendMail {
    /**
     * SMTP host name, set only by setMailActivityInfo.
     */
    String addresss = null; 
    
    MailActivityInfo mailActivityInfo = null;
    
    @Override
    public void sendMail( MailInfo info, WorkflowContext workflowContext ) throws SendMailException {
        Properties prop = new Properties(); 
        ArrayList<String> to = null;
        ArrayList<String> cc = null;
        ArrayList<String> bcc = null;
        String host = "mail.smtp.host"; 
        
        // Properties rejects a null value, so a missing Address throws NullPointerException here,
        // before the try, rather than a SendMailException.
        prop.put( host, addresss ); 
        Session session = Session.getInstance( prop ); 
        
        try { 
            MimeMessage msg = new MimeMessage( session );
            
            msg.setFrom( new InternetAddress( info.getFrom() ) ); 
            
            to = info.getTo();
            // TO is always set, even when empty; CC and BCC are set only when non-empty. A
            // malformed address throws AddressException, which the catch below logs and reports.
            InternetAddress[] toAdds = new InternetAddress[to.size()]; 
            for( int i = 0; i < to.size(); i++ ) toAdds[i] = new InternetAddress( to.get( i ) );
            msg.setRecipients( Message.RecipientType.TO, toAdds ); 
            
            cc = info.getCc();
            if( cc.size() > 0 ) {
                InternetAddress[] ccAdds = new InternetAddress[cc.size()]; 
                for( int i = 0; i < cc.size(); i++ ) ccAdds[i] = new InternetAddress( cc.get( i ) );
                msg.setRecipients( Message.RecipientType.CC, ccAdds ); 
            }
            
            bcc = info.getBcc();
            if( bcc.size() > 0 ) {
                InternetAddress[] bccAdds = new InternetAddress[bcc.size()]; 
                for( int i = 0; i < bcc.size(); i++ ) bccAdds[i] = new InternetAddress( bcc.get( i ) );
                msg.setRecipients( Message.RecipientType.BCC, bccAdds ); 
            }
            
            msg.setSubject( info.getSubject() );
            msg.setSentDate( new Date() );
            msg.setText( info.getBody() );
            
            // An absent or empty User selects the unauthenticated path, which takes its host from
            // the session properties.
            if ( mailActivityInfo.get("User") == null || mailActivityInfo.get("User").equals( "" )) {
                Transport.send( msg );
            } else {
                // The explicit transport connects to the same host with the stored credentials and
                // is closed in finally even when sending fails.
                Transport transport = session.getTransport( "smtp" );
                
                try {
                    transport.connect( addresss, mailActivityInfo.get("User"), mailActivityInfo.get("Password") );
                    transport.sendMessage( msg, msg.getAllRecipients() );
                } finally {
                    transport.close();
                }
            }
            
        } catch ( MessagingException e ) {
            // Both catches log the stack trace and throw a SendMailException with no cause
            // attached, so callers see only that sending failed.
            workflowContext.writeLog( "SMTPSendMail", "sendMail", StringHandler.getStackTrace(e), WorkflowContext.LogType.ERROR, (short)10 );
            throw new SendMailException();
        } catch ( Exception e ) { 
            workflowContext.writeLog( "SMTPSendMail", "sendMail", StringHandler.getStackTrace(e), WorkflowContext.LogType.ERROR, (short)10 );
            throw new SendMailException();
        } 
    }

    @Override
    public void setMailActivityInfo( MailActivityInfo activityInfo ) {
        this.mailActivityInfo = activityInfo;
        // The host is copied here while User and Password are read at send time, so a later change
        // to Address is not seen until this runs again.
        this.addresss = this.mailActivityInfo.get( "Address" );
    }
}
