/*
 * Stand-in for the JSPWiki engine's WikiContext (a host program that no registry serves): the
 * page being rendered and its engine.
 */
package com.ecyrd.jspwiki;

public class WikiContext {

	private final WikiEngine mEngine;
	private final WikiPage mPage;

	public WikiContext(WikiEngine engine, WikiPage page) {
		mEngine = engine;
		mPage = page;
	}

	public WikiEngine getEngine() {
		return mEngine;
	}

	public WikiPage getPage() {
		return mPage;
	}
}
