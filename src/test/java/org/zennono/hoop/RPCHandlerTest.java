/*
 * Runs an RPCClient against RPCHandler through a real loopback XML-RPC WebServer backed by a
 * Storage in a temporary directory. setUp stores FrontPage twice and "zebra page" once at day
 * offsets from START, so each test can check versions, authors, dates, recent changes and links.
 * The static helpers storageProps, store, freePort and serve are reused by other test classes to
 * build the same setup. The tests cover plain reads, reloading from RCS files with a fresh
 * Storage, client caching, failed stores and missing pages, and refusal of another interface
 * version.
 */
package org.zennono.hoop;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import org.apache.xmlrpc.WebServer;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.zennono.hula.rpcclient.LinkInfo;
import org.zennono.hula.rpcclient.PageInfo;
import org.zennono.hula.rpcclient.RPCClient;
import org.zennono.hula.rpcclient.UnsupportedWikiRPCException;

/** RPCClient against RPCHandler, registered under "wiki" as RPCServlet does. */
public class RPCHandlerTest
{
	/**
	 * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000.
	 */
	static final long DAY = 24L * 3600 * 1000;
	/**
	 * START is cut to whole seconds, for example 1,234,567 becomes 1,234,000. An XML-RPC dateTime
	 * carries only seconds, so a date read back over the wire must compare equal to this value.
	 */
	static final long START = System.currentTimeMillis() / 1000 * 1000;

	Properties props;
	Storage storage;
	/**
	 * This is a one-element array so that the static serve can hand back the started WebServer for
	 * tearDown to shut down.
	 */
	WebServer[] server = new WebServer[1];
	String url;

	/**
	 * This handler differs only in the interface version it reports, which the client refuses.
	 */
	public static class OtherVersionHandler extends RPCHandler
	{
		public OtherVersionHandler(Storage pStorage) { super(pStorage); }
		public int getRPCVersionSupported() { return 2; }
	}

	public static Properties storageProps() throws Exception
	{
		Properties props = new Properties();
		props.setProperty("cache.rootdir", Files.createTempDirectory("storage").toString());
		return props;
	}

	/**
	 * Adds a trailing newline to the raw text and wraps the HTML in <p> tags, which is why
	 * expected text ends in "\n". It returns updatePage's result, which is false when the write or
	 * check-in fails.
	 */
	public static boolean store(Storage pStorage, String pName, String pRaw, String pAuthor, long pWhen, LinkInfo... pLinks) throws Exception
	{
		Page page = new Page();
		page.setName(pName);
		page.setRaw(pRaw + "\n");
		page.setHTML("<p>" + pRaw + "</p>\n");
		page.setAuthor(pAuthor);
		page.setModified(new Date(pWhen));
		page.setLinks(pLinks);
		return pStorage.updatePage(page);
	}

	public static int freePort() throws Exception
	{
		// Binding port 0 lets the system pick a free port. The socket is closed so that the server
		// can bind that number.
		ServerSocket probe = new ServerSocket(0);
		probe.close();
		return probe.getLocalPort();
	}

	/** Serves the handler on a loopback port, as RPCServlet registers it; returns the URL. */
	public static String serve(RPCHandler pHandler, WebServer[] pServer) throws Exception
	{
		int port = freePort();
		XmlRpcServer rpc = new XmlRpcServer();
		// Registering under RPCServlet.XMLRPC_PREFIX gives the method names the client calls.
		rpc.addHandler(RPCServlet.XMLRPC_PREFIX, pHandler);
		pServer[0] = new WebServer(port, InetAddress.getLoopbackAddress(), rpc);
		pServer[0].start();
		return "http://127.0.0.1:" + port + "/RPC2";
	}

	@Before
	public void setUp() throws Exception
	{
		props = storageProps();
		storage = new Storage(props);
		// FrontPage v1 is by alice, three days back.
		store(storage, "FrontPage", "first text", "alice", START - 3 * DAY);
		// The null author is read back later as "".
		store(storage, "zebra page", "stripes", null, START - 2 * DAY);
		// FrontPage v2 is by bob, one day back, and carries one local link and one external link.
		store(storage, "FrontPage", "second text", "bob", START - DAY,
			new LinkInfo("zebra page", "local", "wiki?zebra page"), new LinkInfo("http://x.example/", "external", "http://x.example/"));
		url = serve(new RPCHandler(storage), server);
	}

	@After
	public void tearDown()
	{
		server[0].shutdown();
	}

	@Test
	public void clientReadsStorageThroughHandler() throws Exception
	{
		RPCClient client = new RPCClient(url);
		assertEquals("second text\n", client.getPage("FrontPage"));
		assertEquals("first text\n", client.getPageVersion("FrontPage", 1));
		assertEquals("<p>second text</p>\n", client.getPageHTML("FrontPage"));
		assertEquals("<p>first text</p>\n", client.getPageHTMLVersion("FrontPage", 1));

		PageInfo info = client.getPageInfo("FrontPage");
		assertEquals("FrontPage", info.getName());
		assertEquals(2, info.getVersion());
		assertEquals("bob", info.getAuthor());
		assertEquals(new Date(START - DAY), info.getModified());
		assertEquals("alice", client.getPageInfoVersion("FrontPage", 1).getAuthor());
		// Version 2 dates from START - DAY, so at START - 2 * DAY only version 1 exists. At four
		// days back, before any version, there is no info.
		assertEquals(1, client.getPageInfoAsOf("FrontPage", new Date(START - 2 * DAY)).getVersion());
		assertNull(client.getPageInfoAsOf("FrontPage", new Date(START - 4 * DAY)));
		assertEquals(Arrays.asList("alice", "bob"), info.interveningAuthors(0));
		assertEquals("", client.getPageInfo("zebra page").getAuthor());

		// The window starts one second before zebra page was stored, so it includes zebra page and
		// FrontPage v2 but not FrontPage v1 from three days back. FrontPage is newer and comes
		// first, listed once.
		PageInfo[] recent = client.getRecentChanges(new Date(START - 2 * DAY - 1000));
		assertEquals(2, recent.length);
		assertEquals("FrontPage", recent[0].getName());
		assertEquals(2, recent[0].getVersion());
		assertEquals("zebra page", recent[1].getName());

		String[] all = client.getAllPages();
		// Sorted so the check does not depend on the order in which pages are listed.
		Arrays.sort(all);
		assertEquals(Arrays.asList("FrontPage", "zebra page"), Arrays.asList(all));

		LinkInfo[] links = client.listLinks("FrontPage");
		assertEquals(new LinkInfo("zebra page", "local", "wiki?zebra page"), links[0]);
		assertEquals("external", links[1].getType());
	}

	@Test
	public void restartedStorageReadsVersionsFromRcs() throws Exception
	{
		server[0].shutdown();
		// A new Storage over the same root directory has to read the earlier versions back from
		// the RCS files.
		url = serve(new RPCHandler(new Storage(props)), server);
		RPCClient client = new RPCClient(url);
		assertEquals("first text\n", client.getPageVersion("FrontPage", 1));
		assertEquals("alice", client.getPageInfoVersion("FrontPage", 1).getAuthor());
		assertEquals(2, client.getRecentChanges(new Date(0)).length);
		// a name starting with "-" is a file name to ci and co, not an option
		assertTrue(store(storage, "-dash", "dash text", "carol", START));
		assertEquals("dash text\n", client.getPageVersion("-dash", 1));
	}

	@Test
	public void versionsAreCachedUnlessCachingIsOff() throws Exception
	{
		RPCClient client = new RPCClient(url);
		String text = client.getPageVersion("FrontPage", 1);
		PageInfo info = client.getPageInfoVersion("FrontPage", 1);
		// A repeated versioned read returns the very object cached by the client.
		assertSame(text, client.getPageVersion("FrontPage", 1));
		assertSame(info, client.getPageInfoVersion("FrontPage", 1));
		client.setCacheEnabled(false);
		// With caching off, each call builds a fresh object.
		assertNotSame(text, client.getPageVersion("FrontPage", 1));
		assertNotSame(info, client.getPageInfoVersion("FrontPage", 1));
	}

	@Test
	public void missingPageIsAnRpcError() throws Exception
	{
		// a page whose file cannot be written, or whose check-in fails, is not reported as saved
		assertFalse(store(storage, "Sub/Page", "text", "carol", START));
		// An empty file replaces FrontPage's RCS history in the A-M folder, so the next check-in
		// of FrontPage fails.
		new FileWriter(new File(props.getProperty("cache.rootdir"), "A-M/RCS/FrontPage.txt,v")).close();
		assertFalse(store(storage, "FrontPage", "third text", "carol", START));
		RPCClient client = new RPCClient(url);
		// The newest recent entry is still version 2, so the failed store added no version.
		assertEquals(2, client.getRecentChanges(new Date(0))[0].getVersion());
		// Neither a page never stored nor one whose store failed can be read; both answer as
		// XML-RPC errors.
		for(String name : new String[] { "NoSuchPage", "Sub/Page" })
		{
			try
			{
				client.getPage(name);
				fail(name);
			}
			catch(XmlRpcException expected)
			{
			}
		}
	}

	@Test(expected = UnsupportedWikiRPCException.class)
	public void otherInterfaceVersionIsRefused() throws Exception
	{
		server[0].shutdown();
		url = serve(new OtherVersionHandler(storage), server);
		// The constructor itself throws, because it checks the server's interface version.
		new RPCClient(url);
	}
}
