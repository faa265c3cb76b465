/*
 * The JSPWiki host's part for TallyPlugin, on the engine stand-in: reads a page's text from the
 * file named on the command line (the page is named after the file, less its extension), runs
 * the plug-in on that page and prints the HTML it returns.
 *
 * Usage: java com.ecyrd.jspwiki.PluginHost PAGEFILE [BASEURL]
 */
package com.ecyrd.jspwiki;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.zennono.jspwiki.tally.TallyPlugin;

public class PluginHost {

	public static void main(String[] args) throws Exception {
		File file = new File(args[0]);
		String name = file.getName().replaceFirst("\\.[^.]*$", "");
		WikiEngine engine = new WikiEngine(args.length > 1 ? args[1] : "http://localhost:8080/JSPWiki/");
		engine.saveText(name, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		System.out.print(new TallyPlugin().execute(new WikiContext(engine, new WikiPage(name)), new HashMap()));
	}
}
