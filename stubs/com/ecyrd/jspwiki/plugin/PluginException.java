/*
 * Stand-in for the JSPWiki engine's PluginException (a host program that no registry serves).
 */
package com.ecyrd.jspwiki.plugin;

public class PluginException extends Exception {
}
