/*
 * Sends mail through a sender class named in MailActivityInfo. The constructor loads that class by
 * reflection and gives it the info. execute acts only for method "Send": it builds a MailInfo with
 * getMailInfo and hands it to the sender. Success reports "NEXT". A SendMailException reports
 * "EXCEPTION" when "<name>.[exception]" is "Y" and "NEXT" otherwise. If loading failed, mailSender
 * stays null and execute sets no result.
 */
package PrireDex.Workflow.Activity;

import PrireDex.PeakPerformance.Utility.Logger.LogExecuter;
import PrireDex.PeakPerformance.Utility.StringHandler;
import PrireDex.Workflow.Engine.WorkflowContext;
import PrireDex.Workflow.Engine.WorkflowDebugger;

public class MailActivity implements IActivity {
	MailActivityInfo mailActivityInfo = null;
	/**
	 * Remains null when the class cannot be loaded, instantiated or cast. execute checks for this
	 * before sending.
	 */
	ISendMail mailSender = null;

	public MailActivity(MailActivityInfo mailActivityInfo) {
		this.mailActivityInfo = mailActivityInfo;

		// Send Mail Class Loading
		try {
			// The named class needs a public no-argument constructor and must implement ISendMail.
			// Otherwise the exception is caught and only logged.
			mailSender = (ISendMail) Class.forName(mailActivityInfo.getSendMailClassName()).newInstance();
			if (mailSender != null) {
				mailSender.setMailActivityInfo(mailActivityInfo);
			}
		} catch (Exception e) {
			LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(), StringHandler.getStackTrace(e), (short) 10);

			if (WorkflowDebugger.getWorkflowDebugger("") != null)
				WorkflowDebugger.writeLogFile("MailActivity", "MailActivity", StringHandler.getStackTrace(e));
		}
	}

	@Override
	public void execute(String name, String methodName, WorkflowContext workflowContext, IProperty property, ActivityOutput activityOutput) {
		// NEXT, EXCEPTION
		MailInfo mailInfo = null;

		// Any other method name, or a missing sender, leaves activityOutput without a result.
		if ("Send".equals(methodName) && mailSender != null) {
			try {
				mailInfo = getMailInfo(property, workflowContext);
				mailSender.sendMail(mailInfo, workflowContext);

				activityOutput.setResult("NEXT");
				workflowContext.writeLog("MailActivity", "execute", "MailActivity execute. Method : " + methodName, WorkflowContext.LogType.INFO, (short) 20);
			} catch (SendMailException e) {
				workflowContext.writeLog("MailActivity", "execute", StringHandler.getStackTrace(e), WorkflowContext.LogType.ERROR, (short) 10);

				Variable hasExceptionVariable = workflowContext.getWorkflowVariable(name + ".[exception]");
				
				if (hasExceptionVariable != null && hasExceptionVariable.getValue().equals("Y")) {
					activityOutput.setResult("EXCEPTION");
				} else {
					// Without the "[exception]" flag, a failed send still lets the workflow
					// continue on "NEXT".
					activityOutput.setResult("NEXT");
				}
			}
		}
	}

	/**
	 * Each field is a literal when its type is "value". Otherwise it is a variable reference:
	 * "activity.var" split at the last dot, or a plain workflow variable name. to, from, subject
	 * and body need a type; cc and bcc are skipped when theirs is absent. Any exception is logged
	 * and thrown on as SendMailException, so no partly filled mail is sent.
	 */
	private MailInfo getMailInfo(IProperty property, WorkflowContext workflowContext) throws SendMailException {
		String to = null;
		String cc = null;
		String bcc = null;
		String from = null;
		String subject = null;
		String body = null;
		String[] ccArray = null;
		String[] toArray = null;
		String[] bccArray = null;
		String type = null;
		String value = null;
		String activityValue = null;
		int index = -1;

		ActivityProperty activityProperty = (ActivityProperty) property;
		MailInfo mailInfo = new MailInfo();
		try {
			type = activityProperty.getType("to");

			// A missing type for "to" throws here. The catch below reports that as
			// SendMailException.
			if (type.equals("value")) {
				to = activityProperty.getValue("to");
			} else {// variable
				value = activityProperty.getValue("to");

				int mark = value.lastIndexOf(".");
				if (mark != -1) {
					activityValue = value.substring(0, mark);
					value = value.substring(mark + 1);

					// For example, "step1.addr" reads variable "addr" of activity "step1". A
					// lookup that returns null throws on getValue and ends as SendMailException.
					value = workflowContext.getActivityVariable(activityValue, value).getValue();
				} else {
					value = workflowContext.getWorkflowVariable(value).getValue();
				}

				to = value;
			}
			index = -1;
			// Recipients are separated by ";" without trimming. "a@x;b@y" adds two addresses, and
			// "a@x; b@y" keeps the leading space on the second.
			index = to.indexOf(";");
			if (index != -1) {
				toArray = to.split(";");
			} else {
				toArray = new String[1];
				toArray[0] = to;
			}

			for (int i = 0; i < toArray.length; i++) {
				mailInfo.addTo(toArray[i]);
			}

			type = activityProperty.getType("cc");
			if (type != null) {
				if (type.equals("value")) {
					cc = activityProperty.getValue("cc");
				} else {// variable
					value = activityProperty.getValue("cc");

					int mark = value.lastIndexOf(".");
					if (mark != -1) {
						activityValue = value.substring(0, mark);
						value = value.substring(mark + 1);

						value = workflowContext.getActivityVariable(activityValue, value).getValue();
					} else {
						value = workflowContext.getWorkflowVariable(value).getValue();
					}

					cc = value;
				}

				// Cc Process
				index = -1;
				// A blank cc value adds no recipients, unlike "to", which is always added.
				if (cc != null && cc.trim().length() > 0) {
					index = cc.indexOf(";");
					if (index != -1) {
						ccArray = cc.split(";");
					} else {
						ccArray = new String[1];
						ccArray[0] = cc;
					}

					for (int i = 0; i < ccArray.length; i++) {
						mailInfo.addCc(ccArray[i]);
					}
				}
			}

			type = activityProperty.getType("bcc");
			if (type != null) {
				if (type.equals("value")) {
					bcc = activityProperty.getValue("bcc");
				} else {// variable
					value = activityProperty.getValue("bcc");

					int mark = value.lastIndexOf(".");
					if (mark != -1) {
						activityValue = value.substring(0, mark);
						value = value.substring(mark + 1);

						value = workflowContext.getActivityVariable(activityValue, value).getValue();
					} else {
						value = workflowContext.getWorkflowVariable(value).getValue();
					}

					bcc = value;
				}

				// Bcc Process
				index = -1;
				if (bcc != null && bcc.trim().length() > 0) {
					index = bcc.indexOf(";");
					if (index != -1) {
						bccArray = bcc.split(";");
					} else {
						bccArray = new String[1];
						bccArray[0] = bcc;
					}

					for (int i = 0; i < bccArray.length; i++) {
						mailInfo.addBcc(bccArray[i]);
					}
				}
			}

			type = activityProperty.getType("from");
			if (type.equals("value")) {
				from = activityProperty.getValue("from");
			} else {// variable
				value = activityProperty.getValue("from");

				int mark = value.lastIndexOf(".");
				if (mark != -1) {
					activityValue = value.substring(0, mark);
					value = value.substring(mark + 1);

					value = workflowContext.getActivityVariable(activityValue, value).getValue();
				} else {
					value = workflowContext.getWorkflowVariable(value).getValue();
				}

				from = value;
			}

			mailInfo.setFrom(from);

			type = activityProperty.getType("subject");
			if (type.equals("value")) {
				subject = activityProperty.getValue("subject");
			} else {// variable
				value = activityProperty.getValue("subject");

				int mark = value.lastIndexOf(".");
				if (mark != -1) {
					activityValue = value.substring(0, mark);
					value = value.substring(mark + 1);

					value = workflowContext.getActivityVariable(activityValue, value).getValue();
				} else {
					value = workflowContext.getWorkflowVariable(value).getValue();
				}

				subject = value;
			}

			mailInfo.setSubject(subject);

			type = activityProperty.getType("body");
			if (type.equals("value")) {
				body = activityProperty.getValue("body");
			} else {// variable
				value = activityProperty.getValue("body");

				int mark = value.lastIndexOf(".");
				if (mark != -1) {
					activityValue = value.substring(0, mark);
					value = value.substring(mark + 1);

					value = workflowContext.getActivityVariable(activityValue, value).getValue();
				} else {
					value = workflowContext.getWorkflowVariable(value).getValue();
				}

				body = value;
			}

			mailInfo.setBody(body);

			// Logs the assembled mail at level 40 only after every field has been set.
			workflowContext.writeLog("MailActivity", "getMailInfo", mailInfo.getTotalMailInfo(), WorkflowContext.LogType.INFO, (short) 40);

		} catch (Exception e) {
			workflowContext.writeLog("MailActivity", "getMailInfo", StringHandler.getStackTrace(e), WorkflowContext.LogType.ERROR, (short) 10);
			throw new SendMailException();
		}

		return mailInfo;
	}

	@Override
	public IProperty getProperty(String method, String property) {
		// Stores the raw property string as an ActivityProperty, which getMailInfo reads by field
		// name.
		return new ActivityProperty(property);
	}
}
