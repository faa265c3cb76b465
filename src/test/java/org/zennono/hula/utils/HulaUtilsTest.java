/*
 * Checks LinkUtil's rewriting of href targets in HTML, HulaTextUtil's word wrapping and the
 * URL-style encoding of page names, and MetaDataCache storing per-page key/value pairs in a file
 * and reading them back.
 */
package org.zennono.hula.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class HulaUtilsTest
{
	@Test
	public void linkUtilRewritesLinks() throws Exception
	{
		assertEquals("<a href=\"new.html\">x</a> new.html", LinkUtil.replaceURL("<a href=\"old.html\">x</a> old.html", "old.html", "new.html"));
		// Only links to Wiki.jsp get the server prefix, in either letter case and either quote
		// style; Other.jsp stays relative.
		assertEquals("<A HREF=\"http://s/Wiki.jsp?page=A\">A</A> <a href='http://s/Wiki.jsp?page=B'>B</a> <a href=\"Other.jsp\">",
			LinkUtil.prependServerName("<A HREF=\"Wiki.jsp?page=A\">A</A> <a href='Wiki.jsp?page=B'>B</a> <a href=\"Other.jsp\">", "Wiki.jsp", "http://s/"));
		// Only pages in the given list become in-document anchors; Unknown keeps its wiki link.
		assertEquals("<A HREF=\"#Link_Known\">K</A><A HREF=\"Wiki.jsp?page=Unknown\">U</A>",
			LinkUtil.replaceInternalLinks("<A HREF=\"Wiki.jsp?page=Known\">K</A><A HREF=\"Wiki.jsp?page=Unknown\">U</A>", Arrays.asList("Known")));
		// The anchor tags around the matching link are removed and its text is kept; other markup
		// is untouched.
		assertEquals("abclinktextdef <b>keep</b>", LinkUtil.removeLink("abc<A href='wiki.jsp?x'>linktext</A>def <b>keep</b>", "wiki.jsp"));
	}

	@Test
	public void justifyWrapsWordsAndKeepsLineBreaks()
	{
		assertEquals("hello abc\ndef\n", HulaTextUtil.justify("hello abc def", 10));
		// A word longer than the width stays whole on its own line.
		assertEquals("abcdefghijkl\nxy\n", HulaTextUtil.justify("abcdefghijkl xy", 10));
		// Runs of spaces collapse to one, while blank lines are kept.
		assertEquals("a b\n\nc\n", HulaTextUtil.justify("a  b\n\nc", 80));
	}

	@Test
	public void nameEncodingRoundTrips()
	{
		// The space becomes "+", while the apostrophe and slash are percent-encoded; é is written
		// as its two UTF-8 bytes.
		assertEquals("Tom%27s+Page%2F%C3%A9", HulaTextUtil.toRPCString("Tom's Page/\u00e9"));
		assertEquals("Tom's Page/\u00e9", HulaTextUtil.fromRPCString("Tom%27s+Page%2F%C3%A9"));
	}

	@Test
	public void metaDataCacheSavesAndReloads() throws Exception
	{
		File file = new File(Files.createTempDirectory("meta").toFile(), "meta.txt");
		MetaDataCache cache = MetaDataCache.getCache(file.getPath());
		assertNull(cache.getValue("FrontPage", "owner"));
		cache.setValue("FrontPage", "owner", "alice");
		cache.setValue("FrontPage", "state", "draft");
		cache.setValue("FrontPage", "note", "");
		cache.save();
		cache.setValue("FrontPage", "owner", "bob");
		// Loading from the file discards bob, which was set after the save.
		cache.load();
		assertEquals("alice", cache.getValue("FrontPage", "owner"));
		assertEquals("draft", cache.getPropertiesForPage("FrontPage").getProperty("state"));
		assertEquals("", cache.getValue("FrontPage", "note"));
		// Each entry is stored as one line of page|key|value.
		assertTrue(Files.readAllLines(file.toPath()).contains("FrontPage|owner|alice"));
		// Caches are shared per path, so asking again for the same file returns the same object.
		assertSame(cache, MetaDataCache.getCache(file.getPath()));
	}
}
