/*
 * Holds one mail's sender, subject, body and three recipient lists, filled through setters and add
 * calls and read back through getters; getTotalMailInfo joins every field into one line.
 */
package PrireDex.Workflow.Activity;

import java.util.ArrayList;

/**
 * One mail as MailActivity builds it and ISendMail sends it. The recipient lists are never null.
 */
public class MailInfo {
	private String from = null;
	/**
	 * The recipient lists are final and created here, so they start empty rather than null, and
	 * the getters return these same lists, so a caller that adds to a returned list changes this
	 * mail.
	 */
	private final ArrayList<String> to = new ArrayList<String>();
	private final ArrayList<String> cc = new ArrayList<String>();
	private final ArrayList<String> bcc = new ArrayList<String>();
	private String subject = null;
	private String body = null;

	public MailInfo() {
	}

	public void addTo(String p_address) {
		to.add(p_address);
	}

	public void addCc(String p_address) {
		cc.add(p_address);
	}

	public void addBcc(String p_address) {
		bcc.add(p_address);
	}

	public void setFrom(String p_from) {
		from = p_from;
	}

	public void setSubject(String p_subject) {
		subject = p_subject;
	}

	public void setBody(String p_body) {
		body = p_body;
	}

	public String getFrom() {
		return from;
	}

	public ArrayList<String> getTo() {
		return to;
	}

	public ArrayList<String> getCc() {
		return cc;
	}

	public ArrayList<String> getBcc() {
		return bcc;
	}

	public String getSubject() {
		return subject;
	}

	public String getBody() {
		return body;
	}

	/**
	 * All fields on one line, for the log.
	 */
	public String getTotalMailInfo() {
		return "From : " + from + ", To : " + to + ", Cc : " + cc + ", Bcc : " + bcc + ", Subject : " + subject + ", Body : " + body;
	}
}
