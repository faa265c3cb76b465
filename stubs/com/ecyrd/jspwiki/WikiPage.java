/*
 * Stand-in for the JSPWiki engine's WikiPage (a host program that no registry serves).
 */
package com.ecyrd.jspwiki;

public class WikiPage {

	private final String mName;

	public WikiPage(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}
}
