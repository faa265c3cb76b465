/*
 * Checks normal-format diffs from VersionUtil and TranslatorUtil.getAdditions.
 */
package org.zennono.hula.utils;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.zennono.hoop.TranslatorUtil;

public class VersionUtilTest
{
	@Test
	public void diffStringsPrintsNormalDiffFormat() throws Exception
	{
		String before = "a\nb\nc\nd\ne\nf\ng\nh\n";
		String after = "a\nB\nc\nd\nx\ny\ne\nf\n";
		assertEquals("2c2\n< b\n---\n> B\n4a5,6\n> x\n> y\n7,8d8\n< g\n< h\n",
			VersionUtil.diffStrings(before, after));
		// CRLF and LF versions of the same lines count as equal.
		assertEquals("No differences", VersionUtil.diffStrings(before, before.replace("\n", "\r\n")));
	}

	@Test
	public void getAdditionsKeepsOnlyPureInsertions()
	{
		String[] before = { "A", "B", "C", "D" };
		String[] after = { "1", "2", "2", "A", "B", "C" };
		// 1 and 2 are inserted before the kept lines and reported once each. In the second case, B
		// replaced by X counts as no addition.
		assertEquals(new HashSet(Arrays.asList("1", "2")), TranslatorUtil.getAdditions(before, after));
		assertEquals(new HashSet(), TranslatorUtil.getAdditions(new String[] { "A", "B" }, new String[] { "A", "X" }));
	}
}
