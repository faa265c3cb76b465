/*
 * Stand-in for the JSPWiki engine's TextUtil (a host program that no registry serves): the
 * members that HulaTextUtil and TallyPlugin call.
 */
package com.ecyrd.jspwiki;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class TextUtil {

	/** Replaces every occurrence of src in orig by dest. */
	public static String replaceString(String orig, String src, String dest) {
		return orig.replace(src, dest);
	}

	public static String urlEncodeUTF8(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	public static String urlDecodeUTF8(String utf8) {
		return URLDecoder.decode(utf8, StandardCharsets.UTF_8);
	}
}
