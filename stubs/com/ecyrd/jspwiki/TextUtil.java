/*
 * Stand-in for the JSPWiki engine's TextUtil (a host program that no registry serves): the
 * members that HulaTextUtil calls.
 */
package com.ecyrd.jspwiki;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class TextUtil {

	/** Replaces every occurrence of src in orig by dest. */
	public static String replaceString(String orig, String src, String dest) {
		return orig.replace(src, dest);
	}

	public static String urlEncodeUTF8(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String urlDecodeUTF8(String utf8) {
		try {
			return URLDecoder.decode(utf8, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
