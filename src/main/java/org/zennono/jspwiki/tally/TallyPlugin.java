/*
 * Builds a wiki plugin's output: one HTML list item for the current page, holding a link to that
 * page followed by every "name: number" pair found in its raw text. execute sets up the buffer and
 * the shared collections, then calls addPage once and wraps the result in a list. addPage scans
 * the page text with a regex, writes each pair as it is found and files each value under its name
 * in the shared map. It then renders the page through the engine with a link collector to gather
 * the page's outgoing links.
 */
package org.zennono.jspwiki.tally;

import com.ecyrd.jspwiki.LinkCollector;
import com.ecyrd.jspwiki.TextUtil;
import com.ecyrd.jspwiki.WikiContext;
import com.ecyrd.jspwiki.WikiEngine;
import com.ecyrd.jspwiki.WikiPage;
import com.ecyrd.jspwiki.plugin.PluginException;
import com.ecyrd.jspwiki.plugin.WikiPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 *
 * This plugin lists the name: value pairs found on the current page,
 * collecting the values by name.
 *
 */

public class TallyPlugin implements WikiPlugin {

    /**
     * Builds a list entry for the current page with its name: value pairs.
     */
    
    public String execute(WikiContext wikiContext, Map map) throws PluginException {
        WikiPage page = wikiContext.getPage();
        String pageName = page.getName();

        StringBuffer buf = new StringBuffer();
        // nameToValues maps each matched name to a list of its Double values in the order they
        // were found, and seen records every page name passed to addPage; both are handed to
        // addPage and filled there.
        HashMap nameToValues = new HashMap();
        HashSet seen = new HashSet();

        buf.append("<UL>\n");

        // addPage appends exactly one LI element, so the result is a single-item list.
        addPage( buf, pageName, wikiContext, nameToValues, seen );

        buf.append("</UL>\n");
        
        return buf.toString();
    }

    private static void addPage( StringBuffer buf, String pageName, WikiContext context, Map nameToValues, Set seen ) {

        Pattern nameValueMatch = null;

        try {
            // Group 1 is a run of letters and spaces and group 2 is a number with an optional
            // fraction, so "Hours: 12.5" gives name "Hours" and value "12.5", with ".5" in group
            // 3.
            nameValueMatch = new Perl5Compiler().compile("([a-z ]+)\\:\\s*(\\d+(\\.\\d+)?)", Perl5Compiler.SINGLELINE_MASK | Perl5Compiler.CASE_INSENSITIVE_MASK );
        } catch( MalformedPatternException e ) {
            e.printStackTrace();
        }

        seen.add(pageName);
        WikiEngine engine = context.getEngine();
        String pageText = engine.getText(pageName);
        PatternMatcher matcher = new Perl5Matcher();
        HashMap values = new HashMap();
        // PatternMatcherInput keeps its current offset, so each contains call below resumes after
        // the previous match instead of finding the same pair again.
        PatternMatcherInput input = new PatternMatcherInput(pageText);

        // Should link the wikiname back to the page
        buf.append("<LI>");
        // The link target is the engine's base URL plus Wiki.jsp?page=, with the page name
        // URL-encoded.
        buf.append("<A CLASS=\"wikipage\" HREF=\""+engine.getBaseURL()+"Wiki.jsp?page="+TextUtil.urlEncodeUTF8(pageName)+"\">"+escapeHTML(pageName)+"</A>");
        // Scan the page for the name: value pairs, where the value is a number
        while( matcher.contains( input, nameValueMatch ) ) {
            MatchResult result = matcher.getMatch();
            String name = result.group(1);
            // Group 2 always holds digits with an optional decimal part, so parsing succeeds; "12"
            // prints back as "12.0" through toString.
            Double value = Double.valueOf(result.group(2));
            buf.append( name );
            buf.append(": ");
            buf.append( value.toString() );
            buf.append("&nbsp;&nbsp;");
            // The map key is the name exactly as written, so "Hours" and "hours" land in separate
            // lists even though the match ignores case.
            ArrayList list = (ArrayList)nameToValues.get( name );
            if( list == null ) {
                list = new ArrayList();
                nameToValues.put( name, list );
            }
            list.add( value );
        }
        // Collect the pages linked from this one
        LinkCollector localCollector = new LinkCollector();
        // The returned HTML is not used; the call is made so that the collector is filled with the
        // page's links.
        engine.textToHTML( context, pageText, localCollector, null );
        Collection links = localCollector.getLinks();
        
        Iterator iterator = links.iterator();
        while( iterator.hasNext() ) {
            String name = (String)iterator.next();
        }
        
        buf.append("</LI>\n");
    }

    private static String escapeHTML( String text ) {
        // String.valueOf turns a null into "null", and five characters are replaced, so "A&B"
        // becomes "A&amp;B".
        String src = String.valueOf( text );
        StringBuffer out = new StringBuffer( src.length() );
        for( int i = 0; i < src.length(); i++ ) {
            char c = src.charAt( i );
            switch( c ) {
                case '&': out.append( "&amp;" ); break;
                case '<': out.append( "&lt;" ); break;
                case '>': out.append( "&gt;" ); break;
                case '"': out.append( "&quot;" ); break;
                case '\'': out.append( "&#39;" ); break;
                default: out.append( c );
            }
        }
        return out.toString();
    }
}
