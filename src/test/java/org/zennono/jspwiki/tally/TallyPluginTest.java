/*
 * Runs TallyPlugin on a page and expects a link to that page, with its name URL-encoded and its
 * apostrophe HTML-escaped. The link is followed by "name: number" pairs, written as doubles; the
 * Balance and No number lines do not appear.
 */
package org.zennono.jspwiki.tally;

import static org.junit.Assert.*;

import java.util.HashMap;

import org.junit.Test;

import com.ecyrd.jspwiki.WikiContext;
import com.ecyrd.jspwiki.WikiEngine;
import com.ecyrd.jspwiki.WikiPage;

public class TallyPluginTest
{
	@Test
	public void listsThePageWithItsNameValuePairs() throws Exception
	{
		WikiEngine engine = new WikiEngine("http://wiki.example/");
		engine.saveText("Tom's Week", "See [ProjectPlan].\nHours worked: 37.5\nDays off:2\nBalance: -3\nNo number: here\n");
		String html = new TallyPlugin().execute(new WikiContext(engine, new WikiPage("Tom's Week")), new HashMap());
		assertEquals("<UL>\n<LI><A CLASS=\"wikipage\" HREF=\"http://wiki.example/Wiki.jsp?page=Tom%27s+Week\">Tom&#39;s Week</A>"
			+ "Hours worked: 37.5&nbsp;&nbsp;Days off: 2.0&nbsp;&nbsp;</LI>\n</UL>\n", html);
	}
}
