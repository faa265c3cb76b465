/*
 * Drives EmailGenerator against RPCHandler with a Storage that holds a NotificationList address
 * page and a change history. A loopback GreenMail SMTP server captures what is sent. Each address
 * line gives a user, a domain, a UTC hour and page names. setUp writes the current UTC hour into
 * most lines, so they are due when the test runs. send makes one pass and maps each recipient to
 * their mail body. The tests check who is mailed, which pages each person gets, and how the text
 * is laid out.
 */
package org.zennono.hula.apps;

import static org.junit.Assert.*;
import static org.zennono.hoop.RPCHandlerTest.store;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.xmlrpc.WebServer;
import org.apache.xmlrpc.XmlRpcException;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zennono.hoop.RPCHandler;
import org.zennono.hoop.RPCHandlerTest;
import org.zennono.hoop.Storage;
import org.zennono.hula.rpcclient.PageInfo;
import org.zennono.hula.rpcclient.RPCClient;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

public class EmailGeneratorTest
{
	static final long HOUR = 3600L * 1000;
	static GreenMail smtp;

	Storage storage;
	WebServer[] server = new WebServer[1];
	String url;
	File propFile;

	@BeforeClass
	public static void startSmtp() throws Exception
	{
		int port = RPCHandlerTest.freePort();
		smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		// sendEmail names only the host; the JVM-wide default session it gets is made here first.
		Properties mail = new Properties();
		mail.put("mail.smtp.host", "127.0.0.1");
		mail.put("mail.smtp.port", Integer.toString(port));
		Session.getDefaultInstance(mail, null);
	}

	@AfterClass
	public static void stopSmtp()
	{
		smtp.stop();
	}

	@Before
	public void setUp() throws Exception
	{
		// The current hour is taken in UTC, the same clock the address lines' hours are matched
		// against.
		Calendar utc = Calendar.getInstance();
		utc.setTime(RPCClient.localToUTC(new Date()));
		int hour = utc.get(Calendar.HOUR_OF_DAY);
		long now = System.currentTimeMillis();
		storage = new Storage(RPCHandlerTest.storageProps());
		store(storage, "NotificationList",
			"Who gets mail:\n"
			+ "* alice example.com " + hour + " RecentChanges -NewPage\n"
			+ "* bob example.com " + hour + " RecentChanges! FrontPage\n"
			+ "* carol example.com " + hour + " FrontPage FrontPage!\n"
			+ "* dave localhost " + hour + " FrontPage\n"
			+ "* erin example.com\n"
			+ "* frank example.com " + (hour + 1) % 24 + " FrontPage\n"
			+ "* gina example.com " + hour + " NewPage\n"
			+ "* gina example.com " + hour + " FrontPage\n"
			+ "* hank example.com " + hour + " OldPage", "admin", now - 5 * 24 * HOUR);
		// OldPage is four days old, so it falls outside the last 24 hours.
		store(storage, "OldPage", "old", "olga", now - 4 * 24 * HOUR);
		store(storage, "FrontPage", "front one", "alice", now - 3 * 24 * HOUR);
		// In the last 24 hours FrontPage changes at 2 h and 30 min ago, by bob and carol, and
		// NewPage appears at 1 h ago, by dave. FrontPage v1, three days back, is the version
		// before that window.
		store(storage, "FrontPage", "front two", "bob", now - 2 * HOUR);
		store(storage, "NewPage", "new text", "dave", now - HOUR);
		store(storage, "FrontPage", "front three", "carol", now - HOUR / 2);
		url = RPCHandlerTest.serve(new RPCHandler(storage), server);
		propFile = settings("");
		// smtp is static and shared by every test, so mail from an earlier test is cleared.
		smtp.purgeEmailFromAllMailboxes();
	}

	@After
	public void tearDown()
	{
		server[0].shutdown();
	}

	File settings(String pMore) throws Exception
	{
		File file = File.createTempFile("emailgenerator", ".properties");
		FileWriter out = new FileWriter(file);
		out.write("wiki.url=" + url + "\n"
			+ "addresspage=NotificationList\nmail.server.smtp=127.0.0.1\nmail.from=wiki@localhost\n"
			+ "mail.subject=Wiki changes\n" + pMore);
		out.close();
		return file;
	}

	/** Each recipient's mail body, after one run as the hourly loop makes it. */
	Map<String, String> send() throws Exception
	{
		new EmailGenerator(false, propFile.getPath()).sendNewEmails();
		Map<String, String> bodies = new HashMap<>();
		for(MimeMessage message : smtp.getReceivedMessages())
		{
			assertEquals("Wiki changes", message.getSubject());
			// assertNull fails if any recipient receives a second message.
			assertNull(bodies.put(message.getAllRecipients()[0].toString(), GreenMailUtil.getBody(message)));
		}
		return bodies;
	}

	@Test
	public void mailsEachAddressDueThisHourOnce() throws Exception
	{
		List<String> to = new ArrayList<>(send().keySet());
		Collections.sort(to);
		// dave's domain has no dot, erin's line is too short, frank is due at another hour and
		// hank's page has not changed; gina's later line replaces her first.
		assertEquals(List.of("alice@example.com", "bob@example.com", "carol@example.com", "gina@example.com"), to);

		// a server error while the address page is read fails the run, so the hour is tried again
		assertThrows(XmlRpcException.class, new EmailGenerator(false, settings("addresspage=NoSuchPage\n").getPath())::sendNewEmails);
	}

	@Test
	public void choosesThePagesEachAddressAskedFor() throws Exception
	{
		Map<String, String> bodies = send();
		String alice = bodies.get("alice@example.com");
		// Alice's page list excludes NewPage with "-NewPage". She gets FrontPage with the two
		// authors inside the window.
		assertTrue(alice.contains("FrontPage\r\nby (bob, carol)"));
		assertFalse(alice.contains("NewPage"));
		String bob = bodies.get("bob@example.com");
		// Bob's diff runs from FrontPage v1, the last version before the window, to v3, so the one
		// changed line shows as 1c1.
		assertTrue(bob.contains("1c1\r\n< front one\r\n---\r\n> front three"));
		assertTrue(bob.contains("NewPage\r\n\r\nnew text"));
		// Bob's mail carries NewPage's full text but not the "(new page)" marker that
		// makeEmailText writes on its own.
		assertFalse(bob.contains("(new page)"));
		// Carol named FrontPage twice and gets its section twice; the split count minus one is the
		// number of headings.
		assertEquals(2, bodies.get("carol@example.com").split("------------------------\r\nFrontPage").length - 1);
		// Gina's later line lists only FrontPage and replaces her NewPage line.
		assertFalse(bodies.get("gina@example.com").contains("NewPage"));
	}

	@Test
	public void textShowsNewPagesDiffsAuthorsAndIsJustified() throws Exception
	{
		RPCClient client = new RPCClient(url);
		PageInfo[] deltas = { client.getPageInfo("FrontPage"), client.getPageInfo("NewPage") };
		// When called directly, makeEmailText separates lines with "\n", while the mailed bodies
		// above show "\r\n".
		String text = new EmailGenerator(false, propFile.getPath()).makeEmailText(deltas, new PageInfo[0]);
		assertTrue(text.contains("FrontPage\nby (bob, carol)\n\n1c1\n< front one\n---\n> front three\n"));
		assertTrue(text.contains("NewPage  (new page)\nby (dave)\n\nnew text\n"));

		// With message.justify=30, every line, the heading included, wraps at 30 characters or
		// fewer.
		String justified = new EmailGenerator(false, settings("message.justify=30\n").getPath()).makeEmailText(deltas, new PageInfo[0]);
		assertTrue(justified.startsWith("These pages have changed in\nthe last 24 hours:\n"));
		for(String line : justified.split("\n"))
		{
			assertTrue(line, line.length() <= 30);
		}
	}
}
