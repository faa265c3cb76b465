/*
 * Stores a list of strings with a last-checked date, and converts both to and from one text
 * memento: the date in milliseconds, "!", then the items joined by "~".
 */
package org.zennono.hoop;

import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

public class RecentChangesSimple implements RecentChanges {

	private String[] mList = null;
	private Date mLastChecked;
	
	public String[] getList() {return mList;}
	public void setList(String[] list) { mList = list; }
	public Date getLastChecked() {return mLastChecked; }
	public void setLastChecked(Date lastChecked) { mLastChecked = lastChecked; }

	public void fromString(String memento) {
		// Example: "1000!a~b" gives date 1000 and items a, b; empty items are skipped, so "1000!"
		// gives an empty list.
		int dateEnd = memento.indexOf("!");
		setLastChecked(new Date(Long.parseLong(memento.substring(0,dateEnd))));
		ArrayList list = new ArrayList();
		StringTokenizer tok = new StringTokenizer(memento.substring(dateEnd + 1), "~");
		while (tok.hasMoreElements()) {
			String item = (String) tok.nextElement();
			list.add(item);
		}
		mList = new String[list.size()];
		list.toArray(mList);
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		// The date and the list must both be set first, or this throws NullPointerException.
		buf.append(getLastChecked().getTime());
		buf.append("!");
		for (int i = 0; i < mList.length; i++) {
			String item = mList[i];
			if (i != 0)
				buf.append("~");
			buf.append(item);
		}
		return buf.toString();
	}
}
