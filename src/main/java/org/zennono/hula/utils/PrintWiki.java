package org.zennono.hula.utils;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.zennono.hula.rpcclient.LinkInfo;
import org.zennono.hula.rpcclient.RPCClient;

/**
 *
 * This class provides an ability to print out wiki pages.
 * It assembles a list of wiki pages into a single HTML page.
 *
 */

public class PrintWiki {
    
    private RPCClient mClient = null; // Client interface to use
    
    public PrintWiki( RPCClient client ) {
        mClient = client;
    }
    
    /**
     * Given a list of title names, this assembles html pages into a single
     * large page.  It has options to include a table of contents at the top.
     *
     * @param pageNames A List of String page names
     * @param tocAtTop Should it include a table of contents at the top?
     * @param pageTitle What is the page title for the entire page?
     * @param baseURL What is the server prefix to use?  Such as "http://www.jspwiki.org"
     * @return The complete HTML page contents.
     */
    
    public String assemble( List pageNames, boolean tocAtTop, String pageTitle, String baseURL ) {
        // Create a unique set of pages
        HashSet pages = new HashSet( pageNames );
        StringBuffer buf = new StringBuffer();

        try {
            buf.append("<HTML><HEAD><TITLE>"+escapeHTML(pageTitle)+"</TITLE></HEAD><BODY>");

            if( tocAtTop ) {
                buf.append("<UL>");
                // The table of contents and the body iterate the list, so a duplicate name appears
                // twice there. Link rewriting uses the deduplicated set.
                Iterator iterator = pageNames.iterator();
                while( iterator.hasNext() ) {
                    String pageName = (String) iterator.next();
                    // "Link_" plus the escaped name must match the anchors and the link targets
                    // written below.
                    buf.append("<LI><A HREF=\"#Link_"+escapeHTML(pageName)+"\">"+escapeHTML(pageName)+"</A></LI>\n");
                }
                buf.append("</UL>");
            }

            Iterator iterator = pageNames.iterator();
            while( iterator.hasNext() ) {
                String pageName = (String) iterator.next();
                buf.append("<A NAME=\"Link_"+escapeHTML(pageName)+"\">\n");
                buf.append("<h1>"+escapeHTML(pageName)+"</h1>\n");
                buf.append("</A>\n");
                // Each page costs two RPC calls, one here and one for listLinks.
                String page = mClient.getPageHTML(pageName);
                // We need to look for each link...
                LinkInfo[] links = mClient.listLinks(pageName);
                for( int curr = 0; curr<links.length ; curr++ ) {
                    LinkInfo link = links[curr];
                    // Only links of type "local" are rewritten. Other links stay as the server
                    // rendered them.
                    if( link.getType().equals("local") ) {
                        // If this is in the set of pages to print, then we change the link to a local page
                        // label
                        if( pages.contains( link.getLink() ) ) {
                            // replaceString changes every occurrence of the quoted href text in the
                            // page, not only inside anchors; the quotes keep a longer href that
                            // starts with this one as it is.
                            page = HulaTextUtil.replaceString( page, "\""+link.getHref()+"\"", "\"#Link_"+escapeHTML(link.getLink())+"\"" );
                        } else if( !link.getHref().toLowerCase().startsWith("http:") ) {
                            // Relative links to pages outside the set get baseURL in front so they
                            // still resolve from the printed file. Links starting with "http:" are
                            // left alone.
                            page = LinkUtil.prependServerName( page, link.getHref(), baseURL );
                        }
                    }
                }
                buf.append( page );
            }
            buf.append("</BODY></HTML>");
        } catch( Exception e ) {
            // Any failure stops assembly. The exception text is appended where output ended, with
            // no closing tags.
            buf.append( e.toString() );
        }
        
        return buf.toString();
    }
    
    private static String escapeHTML( String text ) {
        // String.valueOf turns a null title or name into the text "null".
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
    
    public static void main( String args[] ) {
        try {
            PrintWiki pw = new PrintWiki( new RPCClient("http://wiki.example/JSPWiki/RPC2/") );
            ArrayList list = new ArrayList();
            list.add("ExampleUser");
            list.add("UserList");
            PrintWriter output = new PrintWriter( new FileWriter("C:\\test.html") );
            output.println(pw.assemble( list, true, "Test Page", "http://wiki.example/JSPWiki/" ) );
            output.close();
        } catch( Exception e ) {
            System.out.println("e = "+e);
        }
    }
}
