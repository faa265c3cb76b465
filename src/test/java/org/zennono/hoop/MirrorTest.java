package org.zennono.hoop;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.zennono.hula.rpcclient.LinkInfo;
import org.zennono.hula.rpcclient.RPCClient;

import sourcewiki.SourceWiki;

/**
 * Hoop against the source-wiki stand-in, reached as the JVM's HTTP proxy as the README runs it.
 * Main's files have literal names in the working folder (target/test-run).
 */
public class MirrorTest
{
	File pages;
	File storage;
	SourceWiki wiki;

	@Before
	public void setUp() throws Exception
	{
		pages = Files.createTempDirectory("pages").toFile();
		storage = Files.createTempDirectory("storage").toFile();
		wiki = new SourceWiki(pages, "http://localhost:1/");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(wiki.start(0)));
		new File(Main.MEMENTO_FILE).delete();
		new File(Main.FULLPULL_FILE).delete();
		write(new File(Main.PROPERTY_FILE), "cache.rootdir=" + storage.getPath().replace("\\", "/") + "\n", 0);
	}

	@After
	public void tearDown()
	{
		wiki.stop();
	}

	static void write(File pFile, String pText, long pAgeMillis) throws Exception
	{
		FileWriter out = new FileWriter(pFile);
		out.write(pText);
		out.close();
		pFile.setLastModified(System.currentTimeMillis() - pAgeMillis);
	}

	void page(String pName, String pAuthor, String pText, long pAgeMillis) throws Exception
	{
		write(new File(pages, pName + ".txt"), pAuthor + "\n" + pText + "\n", pAgeMillis);
	}

	public static void await(Callable<Boolean> pCondition) throws Exception
	{
		for(int i = 0; i < 600 && !pCondition.call(); i++)
		{
			Thread.sleep(100);
		}
		assertTrue(pCondition.call());
	}

	static Page stored(Main pMain, String pName)
	{
		return pMain.getStorage().getPage(pName, Page.CURRENT_VERSION);
	}

	/** Starts Main the way RPCServlet does, without the 5 s pause between source requests. */
	static Thread start(Main pMain)
	{
		pMain.init();
		TranslatorUtil.setPageInterval(0);
		Thread loop = new Thread(pMain::loop);
		loop.start();
		return loop;
	}

	@Test
	public void servletStartsFromWebXmlMirrorsAndAnswers() throws Exception
	{
		page("WelcomeVisitors", "alice", "Hello, see OtherPage.", 2000);
		page("OtherPage", "bob", "Other text.", 1000);
		Server jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext context = new WebAppContext(new File(System.getProperty("basedir"), "src/main/webapp").getPath(), "/Hoop");
		context.setParentLoaderPriority(true);
		jetty.setHandler(context);
		jetty.start();
		TranslatorUtil.setPageInterval(0);
		try
		{
			String url = "http://127.0.0.1:" + ((ServerConnector)jetty.getConnectors()[0]).getLocalPort() + "/Hoop/RPC";
			RPCClient client = new RPCClient(url);
			await(() -> client.getAllPages().length == 2 && new File(Main.MEMENTO_FILE).exists());
			assertEquals("Other text.\n", client.getPage("OtherPage"));
			assertEquals("bob", client.getPageInfo("OtherPage").getAuthor());
			assertTrue(Arrays.asList(client.listLinks("WelcomeVisitors")).contains(
				new LinkInfo("OtherPage", "local", "wiki?OtherPage")));
			assertTrue(new File(storage, "RCS/OtherPage.txt,v").exists());

			HttpURLConnection get = (HttpURLConnection)new URL(url).openConnection();
			assertEquals("We do not support HTTP GET here.  Sorry.", new String(get.getInputStream().readAllBytes()).trim());

			// started again in the same JVM, the servlet still answers XML-RPC
			jetty.stop();
			jetty.start();
			url = "http://127.0.0.1:" + ((ServerConnector)jetty.getConnectors()[0]).getLocalPort() + "/Hoop/RPC";
			assertEquals("Other text.\n", new RPCClient(url).getPage("OtherPage"));
		}
		finally
		{
			jetty.stop();
		}
	}

	@Test
	public void updatesStoreChangesAndRestartResumesFromStatusFile() throws Exception
	{
		page("AlphaPage", "alice", "Alpha one.", 3000);
		page("BetaPage", "bob", "Beta one.", 2000);
		page("GammaPage", "carol", "Gamma one.", 1000);
		Main main = new Main();
		Thread loop = start(main);
		await(() -> new File(Main.MEMENTO_FILE).exists());
		assertEquals(1, stored(main, "AlphaPage").getVersion());
		assertEquals("carol", stored(main, "GammaPage").getAuthor());

		// AlphaPage changes and moves to the top of the recent changes: the next update stores it.
		page("AlphaPage", "dave", "Alpha two.", 0);
		loop.interrupt();
		await(() -> stored(main, "AlphaPage").getVersion() == 2);
		assertEquals("Alpha two.\n", stored(main, "AlphaPage").getRaw());
		String status = Files.readAllLines(new File(Main.MEMENTO_FILE).toPath()).get(1);
		main.closing();
		loop.interrupt();
		loop.join();

		// After a restart the cursor from the status file is compared with the new list: only the
		// new page is uncertain, so BetaPage, changed without moving, is left as it was.
		page("DeltaPage", "erin", "Delta one.", 0);
		page("BetaPage", "bob", "Beta two.", 2000);
		Main restarted = new Main();
		Thread loop2 = start(restarted);
		loop2.interrupt();
		await(() -> stored(restarted, "DeltaPage") != null);
		assertEquals(1, stored(restarted, "BetaPage").getVersion());
		assertTrue(status.endsWith("!AlphaPage~GammaPage~BetaPage"));
		restarted.closing();
		loop2.interrupt();
		loop2.join();
	}

	@Test
	public void fullPullFollowsLocalLinksAndDeletesItsState() throws Exception
	{
		page("StartPage", "alice", "See ZigZag and MissingPage.", 1000);
		// no letter e, so not in the search list, and too old for the recent changes
		page("ZigZag", "bob", "Zip zap.", 10L * 24 * 3600 * 1000);
		Main main = new Main();
		main.init();
		main.startFullPull();
		assertTrue(new File(Main.FULLPULL_FILE).exists());
		Thread loop = start(main);
		await(() -> !new File(Main.FULLPULL_FILE).exists());
		assertEquals("Zip zap.\n", stored(main, "ZigZag").getRaw());
		assertNull(stored(main, "MissingPage"));
		main.closing();
		loop.interrupt();
		loop.join();
		// a page the source wiki does not answer has no text
		assertNull(new TranslatorWikiWikiWeb().getRaw("MissingPage"));
	}
}
