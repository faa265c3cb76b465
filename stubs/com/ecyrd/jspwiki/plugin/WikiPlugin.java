/*
 * Stand-in for the JSPWiki engine's plug-in interface (a host program that no registry serves).
 */
package com.ecyrd.jspwiki.plugin;

import java.util.Map;

import com.ecyrd.jspwiki.WikiContext;

public interface WikiPlugin {

	String execute(WikiContext context, Map params) throws PluginException;
}
