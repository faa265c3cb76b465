/*
 * Checks that ToWiki turns RTF, parsed into a StyledDocument by Swing's RTFEditorKit, into wiki
 * markup; the translate helper builds the document and the test compares the whole output.
 */
package org.zennono.unuhi;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

import org.junit.Test;

public class ToWikiTest
{
	/** Reads the RTF with RTFEditorKit as Translate does and converts it. */
	static String translate(String pRtf) throws Exception
	{
		StyledDocument doc = new DefaultStyledDocument();
		// The RTF is read into the empty document at offset 0; its source is pure ASCII, since
		// non-ASCII characters such as the bullet are written as RTF escapes.
		new RTFEditorKit().read(new ByteArrayInputStream(pRtf.getBytes("US-ASCII")), doc, 0);
		return new ToWiki(doc).makeWikiText();
	}

	@Test
	public void turnsHeadingsStylesBulletsAndListsIntoWikiMarkup() throws Exception
	{
		String rtf = "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0\\fswiss Arial;}{\\f1\\fnil Symbol;}{\\f2\\fmodern Courier New;}}\n"
			+ "\\pard\\fs32 Big Title\\par\n"
			+ "\\pard\\fs28 Middle Title\\par\n"
			+ "\\pard\\fs26 Small Title\\par\n"
			+ "\\pard\\fs30 Odd size\\par\n"
			+ "\\pard\\fs24 Some {\\b bold} and {\\i italic} words.\\par\n"
			+ "\\pard{\\f1 \\'b7\\tab}First bullet\\par\n"
			+ "\\pard{\\f2 o\\tab}Inner bullet\\par\n"
			+ "\\pard 1. Apples\\par\n"
			+ "\\pard b. pears\\par\n}";
		// Expected mapping: font sizes 32, 28 and 26 give three, two and one "!", while size 30
		// gets no marker.
		assertEquals("!!!Big Title\n!!Middle Title\n!Small Title\nOdd size\nSome __bold__ and ''italic'' words.\n"
			+ "*First bullet\n**Inner bullet\n#Apples\n##pears\n\n", translate(rtf));
	}
}
