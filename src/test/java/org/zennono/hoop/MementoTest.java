/*
 * Checks two string forms. A PageMetaData memento rebuilds equal fields, and RecentChangesSimple's
 * text form restores its date and names. For malformed input, fromMemento returns null when a
 * field is missing or the time is not a number, while fromString throws
 * StringIndexOutOfBoundsException.
 */
package org.zennono.hoop;

import static org.junit.Assert.*;

import java.util.Date;

import org.junit.Test;
import org.zennono.hula.rpcclient.PageMetaData;

public class MementoTest
{
	@Test
	public void pageMetaDataRoundTripsAndRejectsBadInput()
	{
		PageMetaData meta = PageMetaData.fromMemento(new PageMetaData("FrontPage", new Date(1234), "alice", 3).toMemento());
		assertEquals("FrontPage", meta.getName());
		assertEquals(new Date(1234), meta.getModified());
		assertEquals("alice", meta.getAuthor());
		assertEquals(3, meta.getVersion());
		assertNull(PageMetaData.fromMemento("FrontPage|1234|3"));
		assertNull(PageMetaData.fromMemento("FrontPage|soon|alice|3"));
	}

	@Test
	public void recentChangesRoundTripAndRejectBadInput()
	{
		RecentChangesSimple rc = new RecentChangesSimple();
		rc.setLastChecked(new Date(99));
		rc.setList(new String[] { "A", "B" });
		RecentChangesSimple back = new RecentChangesSimple();
		back.fromString(rc.toString());
		// The form is the last-checked milliseconds, then "!", then the names joined by "~".
		assertEquals("99!A~B", rc.toString());
		assertEquals(new Date(99), back.getLastChecked());
		assertArrayEquals(new String[] { "A", "B" }, back.getList());
		assertThrows(StringIndexOutOfBoundsException.class, () -> back.fromString("A~B"));
	}
}
