/*
 * Converts a Swing styled document into wiki markup by walking its element tree depth-first from
 * the first root and appending each leaf's text to a shared buffer. Bold and italic state live in
 * fields across leaves, so a toggle marker is written only when the style changes between
 * consecutive leaves. Leaf text is rewritten for headings, bullets and numbered lists, and a debug
 * trace goes to standard output. Call makeWikiText, not describeElement, so that the buffer is
 * created first.
 */
package org.zennono.unuhi;

import java.util.Enumeration;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.StyledDocument;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

public class ToWiki {

	public static final String SIZE_ATTR = "size";
	public static final String BOLD_ATTR = "bold";
	public static final String ITALIC_ATTR = "italic";
	public static final String FONT_ATTR = "family";

	public static final String LIST_START = "\u00B7";
	public static final String LIST_START_2 = "o";

	private StyledDocument mDoc;
	private boolean mItalics;
	private boolean mBold;
	private int mSize;

	private StringBuffer mBuffer;

	/**
	 * Compiled once here and reused for every leaf, both with SINGLELINE so that a trailing
	 * newline in leaf text still lets the whole text match.
	 */
	private Pattern mNumbered;
	private Pattern mNumbered2;

	public ToWiki(StyledDocument doc) {
		mDoc = doc;
		mItalics = false;
		mBold = false;
		mSize = 12;
		Perl5Compiler compiler = new Perl5Compiler();
		try {
			mNumbered = compiler.compile("^[0-9]+\\.[ \t]*(.*)$",
					Perl5Compiler.SINGLELINE_MASK);
			mNumbered2 = compiler.compile("^[a-z]\\.[ \t]*(.*)$",
					Perl5Compiler.SINGLELINE_MASK);
		} catch (MalformedPatternException e) {
			e.printStackTrace();
			System.exit(1);
		}

	}

	/**
	 * Builds a fresh buffer on each call, so repeated calls don't accumulate output; only the
	 * first root element is converted.
	 */
	public String makeWikiText() {
		mBuffer = new StringBuffer();
		Element[] roots = mDoc.getRootElements();
		Element root = roots[0];
		describeElement(root, 0);
		return mBuffer.toString();
	}

	public void describeElement(Element ele, int offset) {
		try {
			// Indents the debug trace by depth, since children recurse with offset plus 4.
			for (int i = 0; i < offset; i++)
				System.out.print(" ");
			if (ele.isLeaf()) {
				// okay a leaf has some text
				String text = ele.getDocument().getText(ele.getStartOffset(),
						ele.getEndOffset() - ele.getStartOffset());
				System.out.println("text is:'" + text + "'");
				AttributeSet attrs = ele.getAttributes();
				Enumeration attrEnum = attrs.getAttributeNames();
				int size = 12;
				boolean bold = false;
				boolean italics = false;
				String font = "";
				while (attrEnum.hasMoreElements()) {
					Object name = attrEnum.nextElement();
					Object value = attrs.getAttribute(name);
					System.out.println(name.toString() + " = "
							+ value.toString());
					if (name.toString().equals(SIZE_ATTR)) {
						size = Integer.parseInt(value.toString());
					}
					if (name.toString().equals(BOLD_ATTR)) {
						bold = Boolean.valueOf(value.toString()).booleanValue();
					}
					if (name.toString().equals(ITALIC_ATTR)) {
						italics = Boolean.valueOf(value.toString())
								.booleanValue();
					}
					if (name.toString().equals(FONT_ATTR)) {
						font = value.toString();
					}
				}
				// mSize stays 12, so 13 gives "!", 14 "!!", 16 "!!!", and sizes like 15 or 18 add
				// no heading prefix; headings clear bold and italics, closing any open marker
				// below.
				if (size > mSize) {
					switch (size) {
					case 13:
						mBuffer.append("!");
						bold = false;
						italics = false;
						break;
					case 14:
						mBuffer.append("!!");
						bold = false;
						italics = false;
						break;
					case 16:
						mBuffer.append("!!!");
						bold = false;
						italics = false;
						break;
					default:
						break;
					}
				}
				// The same marker opens and closes, so state must flip with it to keep pairs
				// balanced.
				if (bold != mBold) {
					mBuffer.append("__");
					mBold = bold;
				}
				if (italics != mItalics) {
					mBuffer.append("''");
					mItalics = italics;
				}
				// A matching bullet replaces the entire leaf text, e.g. "·" in Symbol becomes "*".
				if (font.equals("Symbol")) {
					if (text.startsWith(LIST_START)) {
						text = "*";
					}
				} else if (font.equals("Courier New")) {
					if (text.startsWith(LIST_START_2)) {
						text = "**";
					}
				}
				// look for numbered lists
				PatternMatcher matcher = new Perl5Matcher();
				// Example: "3. Item" becomes "#Item" and "b. sub" becomes "##sub"; the whole text
				// must match.
				if (matcher.matches(text, mNumbered)) {
					MatchResult result = matcher.getMatch();
					text = "#" + result.group(1);
				} else if (matcher.matches(text, mNumbered2)) {
					MatchResult result = matcher.getMatch();
					text = "##" + result.group(1);
				}

				mBuffer.append(text);
			}
			int count = ele.getElementCount();
			for (int child = 0; child < count; child++) {
				describeElement(ele.getElement(child), offset + 4);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
