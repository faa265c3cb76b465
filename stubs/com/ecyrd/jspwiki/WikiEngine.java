/*
 * Stand-in for the JSPWiki engine (a host program that no registry serves): holds page texts in
 * memory and renders [PageName] and [http://...] links, just what TallyPlugin calls.
 */
package com.ecyrd.jspwiki;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WikiEngine {

	private static final Pattern LINK = Pattern.compile("\\[([^\\]|]+)\\]");

	private final String mBaseURL;
	private final HashMap mPages = new HashMap();

	public WikiEngine(String baseURL) {
		mBaseURL = baseURL;
	}

	public String getBaseURL() {
		return mBaseURL;
	}

	public void saveText(String name, String text) {
		mPages.put(name, text);
	}

	/** The page's text, or an empty string for a page the engine does not hold. */
	public String getText(String name) {
		String text = (String) mPages.get(name);
		return text == null ? "" : text;
	}

	/**
	 * Renders the text as HTML, adding the name of each local link to localLinkHook and each
	 * external one to extLinkHook; either may be null.
	 */
	public String textToHTML(WikiContext context, String text, LinkCollector localLinkHook, LinkCollector extLinkHook) {
		String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		Matcher m = LINK.matcher(escaped);
		StringBuffer html = new StringBuffer();
		while (m.find()) {
			String link = m.group(1).trim();
			boolean external = link.startsWith("http:") || link.startsWith("https:");
			LinkCollector hook = external ? extLinkHook : localLinkHook;
			if (hook != null)
				hook.getLinks().add(link);
			String href = external ? link : mBaseURL + "Wiki.jsp?page=" + link;
			m.appendReplacement(html, Matcher.quoteReplacement("<a href=\"" + href + "\">" + link + "</a>"));
		}
		m.appendTail(html);
		return html.toString().replace("\n", "<br />\n");
	}
}
