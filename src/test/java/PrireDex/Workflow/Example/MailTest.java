/*
 * Starts a GreenMail SMTP server on the loopback address at port 25 before each test and stops it
 * after, after the managers were initialized once from the example settings. Each test runs the
 * sample Mail workflow with different variables, then checks what the server received and the
 * workflow's status variable.
 */
package PrireDex.Workflow.Example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import PrireDex.Workflow.Engine.WorkflowExecuter;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

import java.net.InetAddress;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The sample Mail workflow sends through SMTPSendMail to an SMTP server on the example settings'
 * mail.Address, at the standard SMTP port that SMTPSendMail uses.
 */
class MailTest {
	private GreenMail server;

	@BeforeAll
	static void initialize() throws Exception {
		ExampleHost.initialize(SampleWorkflowTest.settings());
	}

	@BeforeEach
	void startServer() {
		String l_host = InetAddress.getLoopbackAddress().getHostAddress();
		// A fresh server per test means received messages never carry over from one test to the
		// next.
		server = new GreenMail(new ServerSetup(25, l_host, ServerSetup.PROTOCOL_SMTP));
		server.start();
	}

	@AfterEach
	void stopServer() {
		server.stop();
	}

	@Test
	void sendsTheMailOfAWorkflow() throws Exception {
		WorkflowExecuter l_run = SampleWorkflowTest.run("Mail", "recipient", "ops@example.com", "total", "42");

		MimeMessage[] l_messages = server.getReceivedMessages();
		// one copy for each of the three recipients
		assertEquals(3, l_messages.length);
		MimeMessage l_message = l_messages[0];
		assertEquals("workflow@example.com", l_message.getFrom()[0].toString());
		assertEquals("ops@example.com", l_message.getRecipients(Message.RecipientType.TO)[0].toString());
		// The two Cc addresses plus the one To address are the three recipients counted above.
		assertEquals(2, l_message.getRecipients(Message.RecipientType.CC).length);
		assertEquals("lead@example.com", l_message.getRecipients(Message.RecipientType.CC)[1].toString());
		assertEquals("Workflow report", l_message.getSubject());
		assertEquals("The total is 42.", GreenMailUtil.getBody(l_message).trim());
		assertEquals("sent", SampleWorkflowTest.value(l_run, "status"));
	}

	@Test
	void aMissingVariableSendsNothing() throws Exception {
		// With no recipient variable nothing reaches the server and the workflow ends with status
		// failed.
		WorkflowExecuter l_run = SampleWorkflowTest.run("Mail", "total", "42");

		assertEquals(0, server.getReceivedMessages().length);
		assertEquals("failed", SampleWorkflowTest.value(l_run, "status"));
	}

	@Test
	void aMailThatCannotBeSentTakesTheExceptionFlow() throws Exception {
		// The doubled @ and dots make a malformed address, so sending fails and the run takes its
		// exception flow, setting status to failed.
		WorkflowExecuter l_run = SampleWorkflowTest.run("Mail", "recipient", "ops@@example..com", "total", "42");

		assertEquals(0, server.getReceivedMessages().length);
		assertEquals("failed", SampleWorkflowTest.value(l_run, "status"));
	}
}
