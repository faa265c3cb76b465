package org.zennono.hula.utils;

import com.ecyrd.jspwiki.TextUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.StringTokenizer;

/**
 *
 * This class provides support methods for manipulating text.
 *
 */

public class HulaTextUtil {

    /**
     * Delegates to JSPWiki's TextUtil, so matching and replacement follow that library's rules.
     */
    public static String replaceString( String orig, String src, String dest ) {
        return TextUtil.replaceString( orig, src, dest );
    }
    
    /**
     * Encodes a string as UTF-8 URL-encoded text for use over XML-RPC.
     */
    
    public static String toRPCString( String src ) {
        return TextUtil.urlEncodeUTF8( src );
    }
    
    /**
     * Decodes a UTF-8 URL-encoded string received over XML-RPC.
     */
    
    public static String fromRPCString( String src ) {
        return TextUtil.urlDecodeUTF8( src );
    }
    
    /**
     * Given raw page text, will return a new string that has been
     * justified (folded and wrapped) at the given width.
     */
    
    public static String justify( String text, int length ) {
        // length must be positive; zero throws ArithmeticException here. The extra capacity allows
        // about one newline per width, e.g. 100 chars at width 20 gives 105.
        StringBuffer buf = new StringBuffer( text.length() + text.length() / length );
        BufferedReader input = new BufferedReader( new StringReader( text ) );
        
        try {
            String line = input.readLine();
            while( line != null ) {
                StringTokenizer tokens = new StringTokenizer( line, " " );
                int count = 0;
                while( tokens.hasMoreTokens() ) {
                    String curr = tokens.nextToken();
                    // Each word is counted with one trailing space, so a word fits only if count +
                    // word + 1 <= length. At width 10, "hello" makes count 6 and "abc" then makes
                    // it exactly 10.
                    int newCount = count + curr.length() + 1;
                    if( newCount <= length ) {
                        if( count > 0 ) buf.append( " " );
                        buf.append( curr );
                        count = newCount;
                    } else {
                        // A word too long for an empty line is written whole, never split.
                        if( count == 0 ) {
                            buf.append( curr );
                            // No line break after the last word of the line
                            if( tokens.hasMoreTokens() ) {
                                buf.append("\n");
                            }
                        } else {
                            buf.append( "\n" );
                            buf.append( curr );
                            // The new line holds only this word, counted without its trailing
                            // space.
                            count = curr.length();
                        }
                    }
                }
                // Every input line ends with a newline, so original line breaks are kept and the
                // result always ends in "\n".
                buf.append( "\n" );
                line = input.readLine();
            }
        } catch( IOException e ) {
            e.printStackTrace();
        }
        return buf.toString();
    }
}
