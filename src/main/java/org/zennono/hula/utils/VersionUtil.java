package org.zennono.hula.utils;

import bmsi.util.Diff;
import bmsi.util.DiffPrint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import org.apache.xmlrpc.XmlRpcException;
import org.zennono.hula.rpcclient.PageInfo;

/**
 * This takes two sets of text and calculates the differences between them.
 *
 */

public class VersionUtil {

    /**
     * MyPrint is based on NormalPrint, but allows us to get it to
     * print the results in a Writer we prepare.
     */
    
    static class MyPrint extends DiffPrint.NormalPrint {
        
        /**
         * Creates a new MyPrint object
         * @param a first String array to compare
         * @param b second String array to compare
         * @param sw StringWriter to write results to
         */
        public MyPrint( String a[], String b[], StringWriter sw ) {
            super( a, b );
            // Replaces the writer set up by the superclass constructor, so this must come after
            // super.
            outfile = new PrintWriter(sw);
        }
    }
    
    /**
     * Diffs the raw text of two pages and returns the result
     * in normal diff format.
     *
     * @param before the earlier page
     * @param after the later page
     */
    
    public static String diff( PageInfo before, PageInfo after ) throws IOException, XmlRpcException {
        String first = before.getRawPage();
        String second = after.getRawPage();
        // Compares raw wiki text, not rendered HTML.
        return diffStrings(first, second);
    }
    
    /**
     * Diff two strings and return the result.
     * @param first    first String
     * @param second   second String
     * @return a String containing the difference
     */
    public static String diffStrings(String first, String second) throws IOException {
        // Take each page text and slurp it in
        String[] firstList = slurp(first);
        String[] secondList = slurp(second);
        
        Diff d = new Diff( firstList, secondList );
        // A null script means the line arrays are equal.
        Diff.change script = d.diff_2(false);
        // Equal input returns this fixed text, not an empty string.
        if( script == null ) return "No differences";
        StringWriter sw = new StringWriter();
        DiffPrint.Base p = new MyPrint( firstList, secondList, sw );
        p.print_script(script);
        return sw.toString();
    }

    /**
     * Slurp all lines from a string and stores them to an array.
     *
     * @param text
     *            the text to slurp
     * @throws IOException
     */
    private static String[] slurp(String text) throws IOException {
        // readLine ends lines at \n, \r or \r\n and drops the terminators, so line-ending
        // differences alone never show. A trailing newline adds no empty line.
        BufferedReader rdr = new BufferedReader(new StringReader(text));
        ArrayList s = new ArrayList();
        String line;
        while ((line = rdr.readLine()) != null) {
            s.add(line);
        }
        String[] a = new String[s.size()];
        s.toArray(a);
        return a;
    }

    
}
