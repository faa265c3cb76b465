/*
 * Stand-in for the JSPWiki engine's LinkCollector (a host program that no registry serves):
 * WikiEngine.textToHTML adds the names of the links it renders.
 */
package com.ecyrd.jspwiki;

import java.util.ArrayList;
import java.util.Collection;

public class LinkCollector {

	private final ArrayList mLinks = new ArrayList();

	public Collection getLinks() {
		return mLinks;
	}
}
