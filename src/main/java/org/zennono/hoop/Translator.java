package org.zennono.hoop;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * A source of wiki pages for the engine. getChanged takes the RecentChanges object built by this
 * implementation's rcFactory; its contents are specific to that implementation, and the engine
 * does not look inside.
 */
public interface Translator {

	/** set of all starting pages
	 * each page in the set is a page name!
	 */
	
	public Set getStartingPageList();

	/** return the modified HTML
	 * Make a call to the parser to turn the raw text into enhanced HTML
	 * @param pageName the name of the page
	 * @return The HTML, if any
	 */

	public String getHTML(String pageName);

	/** get the raw text of a page
	 * @param pageName the name of the page to get
	 * @return The raw text of the page
	 */

	public String getRaw(String pageName);
	
	/** return the name of the last individual to change this page
	 * @param pageName the name of the page
	 * @return A name, if anyone, null otherwise
	 */

	public String getLastChangedBy(String pageName);

	/** return the info about the last time this page was changed
	 * @param pageName the name of the page
	 * @return Real date, null if there is no date
	 */

	public Date getLastChangedWhen(String pageName);

	/** return all the links to this page
	 * @param raw the raw text of the page, null if unavailable
	 * @param html the HTML of the page
	 * @return all the links to this page, null if no backlinks
	 */

	public List getLinks(String raw,String html);

	/** return the changed pages as a string array
	 * @param prev A recentchanges object holding all the recent changed pages as a set of strings
	 * @param uncertain A list that receives the names of the pages that may have changed
	 * @return An array of strings holding the changed pages
	 */

	public RecentChanges getChanged(RecentChanges prev, ArrayList uncertain);

	/** return an empty RecentChanges object
	 * The Wiki engine needs an empty, unitialized RecentChanges object
	 * that the Wiki core can use to store, in a persistence, delivery API
	 * independent way, the list of recent changes for a given API.
	 * For each API, the recent changes can be different and must be tracked/checked
	 * differently, but the Wiki engine doesn't need or care to know, hence we need
	 * to construct the proper ones in the implementation object.
	 * If the rcquery parameter is set, then set the lastCheckedParam to that have been
	 * visited since our last visit.
	 * @param rcQuery Contains the old recent changes for a guest, OR, 
	 *				  a key used to find a infomation for a registered user
	 * @return An empty or full RecentChanges object depending on the implementation
	 */

	public RecentChanges rcFactory(String rcQuery);
	
}
