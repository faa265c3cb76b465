/*
 * Runs the hula client programs against a Hoop RPCHandler over a fresh Storage. SourceWiki is set
 * as the JVM's HTTP proxy and forwards the programs' calls to the handler's URL. System.out is
 * redirected into a buffer so each test can check what a program prints; tearDown restores it and
 * stops both servers. The tests cover ClientTest's author listing, the file PrintWiki writes,
 * assemble's link rewriting, and Main's loop, which ends when the server stops.
 */
package org.zennono.hula;

import static org.junit.Assert.*;
import static org.zennono.hoop.RPCHandlerTest.store;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.apache.xmlrpc.WebServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.zennono.hoop.Main;
import org.zennono.hoop.MirrorTest;
import org.zennono.hoop.RPCHandler;
import org.zennono.hoop.RPCHandlerTest;
import org.zennono.hoop.Storage;
import org.zennono.hula.rpcclient.LinkInfo;
import org.zennono.hula.rpcclient.RPCClient;
import org.zennono.hula.utils.PrintWiki;

import sourcewiki.SourceWiki;

/**
 * The programs that name wiki.example and hoop.example, run as the README runs them: the
 * stand-in is their HTTP proxy and passes their calls on to the Hoop handler.
 */
public class ClientProgramsTest
{
	Storage storage;
	WebServer[] server = new WebServer[1];
	String url;
	SourceWiki proxy;
	/**
	 * The original stream is kept so that tearDown can put it back.
	 */
	PrintStream out = System.out;
	ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@Before
	public void setUp() throws Exception
	{
		storage = new Storage(RPCHandlerTest.storageProps());
		url = RPCHandlerTest.serve(new RPCHandler(storage), server);
		proxy = new SourceWiki(Files.createTempDirectory("pages").toFile(), url);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(proxy.start(0)));
		// Autoflush means each printed line reaches the buffer as it is written.
		System.setOut(new PrintStream(printed, true));
	}

	@After
	public void tearDown()
	{
		System.setOut(out);
		server[0].shutdown();
		proxy.stop();
	}

	/** The lines printed that start with pPrefix; the handler in this JVM prints too. */
	String lines(String pPrefix)
	{
		StringBuilder result = new StringBuilder();
		for(String line : printed.toString().split("\n"))
		{
			if(line.startsWith(pPrefix))
			{
				result.append(line).append("\n");
			}
		}
		return result.toString();
	}

	@Test
	public void clientTestPrintsInterveningAuthors() throws Exception
	{
		store(storage, "WikiRPCInterface", "one", "alice", 1000);
		store(storage, "WikiRPCInterface", "two", "bob", 2000);
		store(storage, "WikiRPCInterface", "three", "alice", 3000);
		// ClientTest sits in the default package, which cannot be imported, so it is loaded by
		// name. The cast to Object passes the empty array as main's single argument instead of
		// spreading it as varargs.
		Class.forName("ClientTest").getMethod("main", String[].class).invoke(null, (Object)new String[0]);
		// Three versions by alice, bob and alice give each author's line once: alice, then bob.
		assertEquals("s = alice\ns = bob\n", lines("s = "));
	}

	@Test
	public void printWikiMainWritesOnePageWithContents() throws Exception
	{
		store(storage, "ExampleUser", "See <a href=\"Wiki.jsp?page=UserList\">UserList</a>", "alice", 1000,
			new LinkInfo("UserList", "local", "Wiki.jsp?page=UserList"));
		store(storage, "UserList", "Users", "bob", 2000);
		File file = new File("C:\\test.html");
		// Deleting the file first means a file left by an earlier run cannot satisfy the checks.
		file.delete();
		PrintWiki.main(new String[0]);
		String html = new String(Files.readAllBytes(file.toPath()));
		// The output holds one contents entry per stored page.
		assertTrue(html.contains("<LI><A HREF=\"#Link_ExampleUser\">ExampleUser</A></LI>\n<LI><A HREF=\"#Link_UserList\">UserList</A></LI>"));
		assertTrue(html.contains("<A NAME=\"Link_UserList\">\n<h1>UserList</h1>\n</A>\n<p>Users</p>"));
		// UserList is one of the printed pages, so its link becomes an in-file anchor.
		assertTrue(html.contains("See <a href=\"#Link_UserList\">UserList</a>"));
	}

	@Test
	public void assemblePointsLinksOutsideTheSetAtTheServer() throws Exception
	{
		store(storage, "HomePage", "<a href=\"Wiki.jsp?page=HomePage\">me</a> <a href=\"Wiki.jsp?page=HomePageTwo\">two</a> "
			+ "<a href=\"Wiki.jsp?page=Other\">Other</a> <a href=\"http://x.example/\">x</a>", "alice", 1000,
			new LinkInfo("HomePage", "local", "Wiki.jsp?page=HomePage"), new LinkInfo("HomePageTwo", "local", "Wiki.jsp?page=HomePageTwo"),
			new LinkInfo("Other", "local", "Wiki.jsp?page=Other"), new LinkInfo("http://x.example/", "local", "http://x.example/"));
		// Only HomePage is in the set, and the last argument is the server prefix for links that
		// leave it.
		String html = new PrintWiki(new RPCClient(url)).assemble(List.of("HomePage"), false, "Title", "http://wiki.example/JSPWiki/");
		// Other is not in the set, so it gets the server prefix. The absolute x.example link is
		// left as it was.
		assertTrue(html.contains("<a href=\"http://wiki.example/JSPWiki/Wiki.jsp?page=Other\">Other</a> <a href=\"http://x.example/\">"));
		// Only the exact name HomePage becomes an anchor. HomePageTwo shares the prefix but is
		// outside the set, so it points at the server.
		assertTrue(html.contains("<a href=\"#Link_HomePage\">me</a> <a href=\"http://wiki.example/JSPWiki/Wiki.jsp?page=HomePageTwo\">two</a>"));
		// With false passed, the output has no <UL> contents list.
		assertFalse(html.contains("<UL>"));
	}

	@Test
	public void mainRequestsVersionUntilTheServerStops() throws Exception
	{
		// Thirty-eight stored versions make 38 the current version that Main reports.
		for(int version = 1; version <= 38; version++)
		{
			store(storage, "WikiWikiSandbox", "text " + version, "alice", version * 1000L);
		}
		Thread main = new Thread(() -> Main.main(new String[0]));
		main.start();
		// This waits until the second pass has been printed, which shows that Main repeats its
		// request.
		MirrorTest.await(() -> printed.toString().contains("count = 2, version = 38"));
		// Stopping the handler's server is what ends Main's loop. The join waits up to 10 s, and
		// the thread must be gone.
		server[0].shutdown();
		main.join(10000);
		assertFalse(main.isAlive());
		assertTrue(lines("count = ").startsWith("count = 1, version = 38\ncount = 2, version = 38\n"));
	}
}
