package org.zennono.hoop;

import bmsi.util.Diff;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Matcher;
import org.zennono.hula.utils.HulaTextUtil;

/**
 * Common utilities that almost every Translator will use
 */

public class TranslatorUtil {

	/**
	 * Static, so one interval and one last-fetch time are shared by every caller. An interval of 0
	 * turns throttling off.
	 */
	private static int mGetPageInterval = 0;
	private static long mLastGetPage = 0L;
	
	/**
	 * Enforce a minimum interval between page gets
	 * @param millis The interval in milliseconds
	 */

	public static void setPageInterval (int millis) {
		mGetPageInterval = millis;
	}
	
	/** read in and return the page
	 * This is a two pass procedure. First, we read the page as a stream
	 * and fill in a StringWriter with the contents, then we take
	 * the writer and turn it into a string.
	 * @param urlString Contains the URL to read from
	 * @return The content currently in the page
	 */

	public static String getPage(String urlString) {

		try {

			if (mGetPageInterval > 0) {
				long now = System.currentTimeMillis();
				// Example: interval 1000, last fetch finished at 5000, now 5400, so this sleeps
				// 600 ms. An interrupt just shortens the wait.
				if (mLastGetPage + mGetPageInterval > now) {
					try {
						Thread.sleep (mLastGetPage + mGetPageInterval - now);
					} catch (InterruptedException e) {
						// do nothing
					}
				}
			}

			URL url = new URL(urlString);
			// No charset is given, so the platform default encoding decodes the page.
			InputStreamReader input = new InputStreamReader(url.openStream());
			StringWriter output = new StringWriter();

			char[] buf = new char[4096];

			int count = input.read(buf);
			// read returns -1 at end of stream, which ends the loop.
			while (count > 0) {
				output.write(buf,0,count);
				count = input.read(buf);
			}

			input.close();
			output.close();

			if (mGetPageInterval > 0) {
				// Set only after a successful read, so the interval counts from the end of the
				// last good fetch.
				mLastGetPage = System.currentTimeMillis();
			}

			return output.toString();
		}
		catch (IOException e) {
			e.printStackTrace();
			// On failure returns null, which getMatchFromURL passes on as no match.
			return null;
		}
	}


	/** return part of the page based on a preset Pattern
	 * @param page Contains the text of the page
	 * @param pattern Contains the Pattern to use to find a particular part of the page
	 * @return The 1st pattern match in the page
	 */

	public static String getMatch(String page,Pattern pattern) {

		PatternMatcher matcher = new Perl5Matcher();
		// A page that could not be read (null) has no match.
		if (page != null && matcher.contains(page,pattern)) {
			MatchResult result = matcher.getMatch();
			// The pattern needs at least one capturing group; only group 1 of the first match is
			// returned.
			return result.group(1);
		}

		return null;
	}

	/** return part of the page based on a preset Pattern
	 * @param url Contains the URL to read from
	 * @param pattern Contains the Pattern to use to find a particular part of the page
	 * @return The 1st pattern match in the page
	 */

	public static String getMatchFromURL(String url,Pattern pattern) {
		return getMatch(getPage(url),pattern);
	}

	//
	// Pull out all instances of a pattern
	//
	// Use perlstring to find links, and return that list
	// of all matches
	//
	
	/** return a list of all instances of a pattern
	 * @param text Contains the text to use to find the pattern
	 * @param pattern The pattern we want to match
	 * @return A list of all Strings that match the pattern, empty if no match
	 */

	public static List getAllMatches(String text,Pattern pattern) {

		PatternMatcher matcher = new Perl5Matcher();
		ArrayList list = new ArrayList();
		PatternMatcherInput input = new PatternMatcherInput(text);

		// PatternMatcherInput moves past each match, so this collects successive non-overlapping
		// matches.
		while (matcher.contains(input,pattern)) {
			MatchResult result = matcher.getMatch();
			list.add(result.group(1));
		}

		list.trimToSize();
		return list;
	}

	/** return the newly added stuff in array2 to array1
	 * @param array1 The original array
	 * @param array2 The new and improved array
	 * @return The new stuff
	 */

	public static Set getAdditions(Object[] array1, Object[] array2) {

		Diff diff = new Diff(array1,array2);
		// Walks the change hunks and keeps only pure insertions; replaced ranges are ignored.
		// line1 indexes into array2. With the arrays in main, the three leading items are inserted
		// at 0, giving {"1", "2"}, and the deleted "D" is dropped.
		Diff.change firstChange = diff.diff_2(false);

		// add all the new stuff to the list we will return to the user
		HashSet set = new HashSet();

		Diff.change here = firstChange;
		
		while (here != null) {
			if (here.inserted > 0 && here.deleted == 0) {
				// we do an add to the set
				int start = here.line1;
				int length = here.inserted;

				for (int curr=0; curr<length; curr++) {
					// the set drops duplicates
					set.add(array2[start + curr]);
				}
			}
			
			here = here.link;
		}
		
		return set;
	}

	/** Replace the html-encoded forms of &, <, >, " by the plain chars
	 */

	public static String replaceSpecialChars(String src) {
		// Only these four entities are decoded; any other entity stays as it is. A null text (a page
		// that could not be read) stays null.
		if (src == null)
			return null;
		src = HulaTextUtil.replaceString(src, "&amp;", "&");
		src = HulaTextUtil.replaceString(src, "&lt;", "<");
		src = HulaTextUtil.replaceString(src, "&gt;", ">");
		src = HulaTextUtil.replaceString(src, "&quot;", "\"");
		return src;
	}


	// isolated test the Diff.java package
	public static void main(String[] args) {

		String[] before = { "A", "B", "C", "D" };
		String[] after = { "1", "2", "2", "A","B","C"};

		Set diffs = getAdditions(before,after);

		for (Iterator iterator = diffs.iterator(); iterator.hasNext(); ) {
			String s = (String)iterator.next();
			System.out.println(s);
		}
	}
	
}
