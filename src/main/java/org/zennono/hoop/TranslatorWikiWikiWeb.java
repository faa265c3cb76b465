package org.zennono.hoop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Compiler;
import org.zennono.hula.rpcclient.LinkInfo;

public class TranslatorWikiWikiWeb implements Translator
{
    /**
     * Constructor, compiles the shared patterns on first use.
     */
    public TranslatorWikiWikiWeb() throws MalformedPatternException
    {
        // HTML_PATTERN doubles as the flag for all six patterns, which share one compiler and are
        // compiled together on the first construction, so instances made later reuse them.
        if (HTML_PATTERN == null)
        {
            // SINGLELINE_MASK lets "." match newlines, so the captured page body can span many
            // lines.
            HTML_PATTERN = mCompiler.compile(HTML_RE,Perl5Compiler.SINGLELINE_MASK);
            RAW_PATTERN = mCompiler.compile(RAW_RE,Perl5Compiler.SINGLELINE_MASK);
            LAST_EDIT_BY_PATTERN = mCompiler.compile(LAST_EDIT_BY_RE);
            LOCAL_LINK_PATTERN = mCompiler.compile(LOCAL_LINK_RE,Perl5Compiler.SINGLELINE_MASK);
            // Case-insensitive so upper-case tags match too; the "http" prefix also admits "https"
            // links.
            EXTERNAL_LINK_PATTERN = mCompiler.compile(EXTERNAL_LINK_RE,Perl5Compiler.CASE_INSENSITIVE_MASK | Perl5Compiler.SINGLELINE_MASK);
            RECENT_PATTERN = mCompiler.compile(RECENT_RE,Perl5Compiler.SINGLELINE_MASK);
        }
        TranslatorUtil.setPageInterval(5000);
    }

    /**
     * Get a decent-sized starting list for a mirror from the search results for the letter 'e'.
     */
    public Set getStartingPageList()
    {
        String base = "http://www.c2.com/cgi/wiki?search=";
        String state = "e";
        HashSet set = new HashSet(30000);
        
        // One search request per character of state; with "e" this is a single fetch, and adding
        // letters widens the list.
        for (int c = 0; c < state.length(); c++)
        {
            String myURL = base + state.charAt(c);
            System.out.println("Getting page for '" + state.charAt(c) + "'...");
            String html = TranslatorUtil.getPage(myURL);
            System.out.println("Parsing links from " + html.length() + " byte page...");
            // Raw text is passed as null, which getLinks allows because it reads only the HTML.
            List links = getLinks(null,html);
            System.out.println("Parsed, now adding to set.");
            Iterator it = links.iterator();
            while (it.hasNext())
            {
                LinkInfo link = (LinkInfo)it.next();
                // The set drops names repeated across pages or letters; outside web links are
                // no wiki pages.
                if (link.getType().equals("local"))
                    set.add(link.getLink());
            }
        }
        return set;
    }

    /**
     * Get decorated HTML of a Wiki page.
     */
    public String getHTML(String page_name)
    {
        String url = HTML_URL_PREFIX + page_name;
        return TranslatorUtil.getMatchFromURL(url,HTML_PATTERN);
    }

    /**
     * Get the raw text contents of a Wiki page.
     */
    public String getRaw(String page_name)
    {
        String url = RAW_URL_PREFIX + page_name;
        return TranslatorUtil.replaceSpecialChars(TranslatorUtil.getMatchFromURL(url,RAW_PATTERN));
    }

    /**
     * Get the username who last edited this page, or Wiki-unique equivalent like IP address.
     */
    public String getLastChangedBy(String page_name)
    {
        String url = LAST_EDIT_BY_URL_PREFIX + page_name;
        return TranslatorUtil.getMatchFromURL(url,LAST_EDIT_BY_PATTERN);
    }

    /**
     * Get the date when this page was last changed; not available for this Wiki, so always null.
     */
    public Date getLastChangedWhen(String page_name)
    {
        return null;
    }

    /**
     * Get all the links on a page.  HTML is mandatory, but raw may be null (unavailable).
     * The HTML will be used to determine what links exist and what links do not.
     */
    public List getLinks(String raw, String html)
    {
        ArrayList links = new ArrayList();
        List matches = TranslatorUtil.getAllMatches(html, LOCAL_LINK_PATTERN);
        Iterator it = matches.iterator();
        while (it.hasNext())
        {
            String link = (String)it.next();
            // Edit links are named by the bare page, while the URL keeps the prefix: "edit=FooBar"
            // gives name "FooBar" and URL "wiki?edit=FooBar".
            if (link.startsWith("edit="))
                links.add(new LinkInfo(link.substring("edit=".length()),"local","wiki?"+link));
            else
                links.add(new LinkInfo(link,"local","wiki?"+link));
        }

        // External links follow all local ones in the returned list.
        matches = TranslatorUtil.getAllMatches(html, EXTERNAL_LINK_PATTERN);
        it = matches.iterator();
        while (it.hasNext())
        {
            String link = (String)it.next();
            links.add(new LinkInfo(link,"external",link));
        }
        return links;
    }

    /**
     * Get changes since prev.  If prev is null, all current recent pages are treated as changed.
     * Outputs any pages that are uncertain.  If any new pages have been added since prev,
     * those pages are also added to uncertain.  If no pages have been added since prev,
     * uncertain should remain empty.  (No need to add deleted pages to uncertain.)
     */
    public RecentChanges getChanged(RecentChanges prev, ArrayList uncertain)
    {
        // Try up to twelve times to get a good page.
        int tries = 12;
        String html = null;
        
        // Each failure sleeps five minutes, including the twelfth, so a run of twelve failures
        // takes about an hour before giving up.
        while (tries > 0)
        {
	        try
	        {
	            html = TranslatorUtil.getPage(RECENT_URL);
	            break;
	        }
	        catch(Exception e)
			{
				// If it doesn't work the first time, wait five minutes before trying again.
				// Do that up to tries times.
				e.printStackTrace();
				tries--;
				try { System.out.println("...waiting for 5 minutes..."); Thread.sleep(5*60*1000); }
				catch(InterruptedException ie) {}
			}
        }
        // On failure prev is returned unchanged, which is null on a first run, and uncertain is
        // left untouched.
        if ((tries == 0) || (html == null))
        	return prev;
        
        List rec_changes = TranslatorUtil.getAllMatches(html, RECENT_PATTERN);
        String[] items = new String[rec_changes.size()];
        rec_changes.toArray(items);
        RecentChangesSimple changes = new RecentChangesSimple();
        changes.setList(items);
        changes.setLastChecked(new Date());
        if (prev != null)
        {
            // The cast requires prev to come from this class, through getChanged or rcFactory.
            RecentChangesSimple previous = (RecentChangesSimple)prev;
            uncertain.addAll(TranslatorUtil.getAdditions(previous.getList(),items));
        }
        else
            uncertain.addAll(Arrays.asList(items));
        return changes;
    }

    /**
     * Create a RecentChanges object from its string form.
     */
    public RecentChanges rcFactory(String memento)
    {
        RecentChangesSimple rc = new RecentChangesSimple();
        rc.fromString(memento);
        return rc;
    }

    /**
     * For debugging.
     */
    public static void main(String[] args)
    {
        try
        {
            // compiles the shared patterns
            new TranslatorWikiWikiWeb();
            // RECENT_PATTERN is only set once the constructor above has run.
            String html = TranslatorUtil.getPage(RECENT_URL);
            List rec_changes = TranslatorUtil.getAllMatches(html, RECENT_PATTERN);
            Iterator it = rec_changes.iterator();
            while (it.hasNext())
            {
                String info = (String)it.next();
                System.out.println("info = " + info);
            }
        }
        catch (MalformedPatternException e)
        {
            e.printStackTrace();
        }
    }

    // these are regular expressions
    private static final String HTML_RE = "</h1>(.*)</form>\n<hr>\n<a href=";
    private static final String RAW_RE = "<TEXTAREA.*wrap=virtual>(.*)</TEXTAREA>";
    private static final String LAST_EDIT_BY_RE = "ago by ([^<]+)<p>";
    private static final String LOCAL_LINK_RE = "<a href=\"wiki\\?([^\"]+)\">";
    private static final String EXTERNAL_LINK_RE = "<a href=\"(http[^\"]+)\">";
    /**
     * Recent-changes hrefs are unquoted, unlike the page links matched by LOCAL_LINK_RE.
     */
    private static final String RECENT_RE = "<a href=wiki\\?([^>]+)>";

    // these are URLs
    private static final String HTML_URL_PREFIX = "http://www.c2.com/cgi/wiki?";
    /**
     * The raw text is read from the edit form, whose textarea RAW_RE captures.
     */
    private static final String RAW_URL_PREFIX = "http://www.c2.com/cgi/wiki?edit=";
    private static final String LAST_EDIT_BY_URL_PREFIX = "http://www.c2.com/cgi/quickDiff?";
    private static final String RECENT_URL = "http://c2.com/cgi/quickChanges?days=3";

    // These are static because we can share them among all instances.
    private static Pattern HTML_PATTERN = null;
    private static Pattern RAW_PATTERN = null;
    private static Pattern LAST_EDIT_BY_PATTERN = null;
    private static Pattern LOCAL_LINK_PATTERN = null;
    private static Pattern EXTERNAL_LINK_PATTERN = null;
    private static Pattern RECENT_PATTERN = null;
    private static Perl5Compiler mCompiler = new Perl5Compiler();    
}
