package org.zennono.hula.utils;

import java.util.List;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Perl5Substitution;
import org.apache.oro.text.regex.Substitution;
import org.apache.oro.text.regex.Util;

/**
 *
 * This class provides utility methods to help deal with
 * links in the text.
 *
 *
 */

public class LinkUtil {

    /**
     * Used to replace a particular URL with a new URL.
     *
     * @param URL The old URL
     * @param newURL The new URL to replace with.
     */
    
    public static String replaceURL( String page, String URL, String newURL ) {
        return HulaTextUtil.replaceString( page, URL, newURL );
    }
    
    /**
     * In the given page, prefix all the links that match the given
     * link with the given URL prefix.
     *
     * @param page The HTML text for a page.
     * @param match The link to match for (such as "Wiki.jsp");
     * @param URLPrefix The prefix to put in front of matching links.
     */
    
    public static String prependServerName( String page, String match, String URLPrefix ) throws MalformedPatternException {
        Perl5Matcher matcher = new Perl5Matcher();
        Perl5Compiler compile = new Perl5Compiler();
        // Group 1 keeps HREF= and its quote, and group 2 the link text, so the prefix lands
        // between them. quotemeta makes match literal. Only links that start with match right
        // after the quote are changed.
        Pattern pattern = compile.compile("(HREF=['\"])("+Perl5Compiler.quotemeta(match)+")", Perl5Compiler.CASE_INSENSITIVE_MASK );
        // URLPrefix becomes part of a Perl5Substitution expression, where "$" introduces a group
        // reference.
        Substitution substitution = new Perl5Substitution( "$1"+URLPrefix+"$2" );
        String result = Util.substitute( matcher, pattern, substitution, page, Util.SUBSTITUTE_ALL );
        return result;
    }
    
    /**
     * In the local page, replace the links for the local wiki pages that exist in the
     * set of pages.
     */
    
    public static String replaceInternalLinks( String page, List pageNames ) {
        int pos = 0;
        int close;
        
        // Unlike prependServerName, this search is case-sensitive and only finds double-quoted
        // links.
        int spot = page.indexOf("HREF=\"Wiki.jsp", pos);
        while( spot>=0 ) {
            // Skip past 'HREF="Wiki.jsp?page=' to the page name
            pos = spot+20;
            close = page.indexOf('\"',pos);
            if( close>=0 ) {
                String URL = page.substring(pos,close);
                // If this URL is in the list, then replace the anchor
                if( pageNames.contains(URL) ) {
                    // spot+6 keeps HREF=" and replaces everything up to the closing quote, e.g.
                    // HREF="Wiki.jsp?page=Foo" becomes HREF="#Link_Foo". This must match the
                    // anchor names PrintWiki writes.
                    page = page.substring(0,spot+6)+"#Link_"+URL+page.substring(close);
                }
            }
            spot = page.indexOf("HREF=\"Wiki.jsp", pos);
        }
        return page;
    }
    
    
    /**
     * Removes a link from the text.  Removing a link means that a link anchor tag is removed,
     * but the text inside the tag is kept.
     *
     * @param page The text to remove the links from
     * @param href The HREF section of the link.
     */
    
    public static String removeLink( String page, String href ) throws MalformedPatternException {
        Perl5Matcher matcher = new Perl5Matcher();
        Perl5Compiler compile = new Perl5Compiler();
        // The href is a prefix match inside the opening tag. The link text must contain no '<',
        // and any following tag ends the match. Only the captured text remains.
        Pattern pattern = compile.compile("<A[^>]*HREF=['\"]"+Perl5Compiler.quotemeta(href)+"[^>]*>([^<]+)<[^>]*>", Perl5Compiler.CASE_INSENSITIVE_MASK );
        Substitution substitution = new Perl5Substitution( "$1" );
        String result = Util.substitute( matcher, pattern, substitution, page, Util.SUBSTITUTE_ALL );
        return result;
    }
    
    public static void main( String args[] ) {
        try {
            // Prints "abclinktextdef", because the match ignores case and accepts single quotes.
            System.out.println( removeLink( "abc<A href='wiki.jsp'>linktext</A>def", "wiki.jsp" ) );
        } catch( MalformedPatternException e ) {
            e.printStackTrace();
        }
    }
}
