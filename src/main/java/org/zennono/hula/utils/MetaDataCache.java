package org.zennono.hula.utils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 *
 * This class holds page metadata (key-value pairs per page) read from a
 * metadata file, and writes it back to that file when saved.
 *
 */

public class MetaDataCache {

    private String mFileName = null; // Name of the cache file to use
    private HashMap mPageToProperties = null; // Hash of pagenames to list of key-value pairs
    /**
     * One shared cache per file name string. Different spellings of the same path get separate
     * caches.
     */
    private static HashMap mCacheMap = new HashMap(11); // Hash of fileNames to cache objects
    
    private MetaDataCache( String filename ) throws FileNotFoundException, IOException {
        mFileName = filename;
        // The file is read once, when the instance is first created.
        this.load();
    }
    
    /**
     * Returns the cache for the given metadata file, loading it on first use.
     *
     * @param fileName Name of the meta data file
     */
    
    static public MetaDataCache getCache( String fileName ) throws FileNotFoundException, IOException {
        // Later calls return the same instance without rereading the file.
        MetaDataCache cache = (MetaDataCache) mCacheMap.get( fileName );
        if( cache == null ) {
            cache = new MetaDataCache( fileName );
            mCacheMap.put( fileName, cache );
        }
        return cache;
    }
    
    /**
     * Load the metadata cache.
     */
    
    public synchronized void load() throws FileNotFoundException, IOException {
        BufferedReader read = null;
        
        try {
            read = new BufferedReader( new FileReader( mFileName ) );
        } catch( FileNotFoundException e ) {
            // A missing file is not an error. The cache starts empty and save creates the file.
            System.out.println( "Unable to open file '"+mFileName+"', continuing." );
        }
        // The whole map is replaced, so a reload drops unsaved setValue changes. Properties
        // objects returned earlier are no longer part of the cache.
        mPageToProperties = new HashMap();
        if( read == null ) return;
        String line = read.readLine();
        while( line != null ) {
            // Each line is page|name|value. Empty fields are skipped by StringTokenizer, so a
            // missing third field is the empty value that save writes as "page|name|"; a line with
            // fewer than two fields throws NoSuchElementException. A value containing '|' is cut
            // at the bar.
            StringTokenizer tok = new StringTokenizer( line, "|" );
            String page = tok.nextToken();
            String name = tok.nextToken();
            String value = tok.hasMoreTokens() ? tok.nextToken() : "";
            Properties props = (Properties) mPageToProperties.get( page );
            if( props == null ) {
                props = new Properties();
                mPageToProperties.put( page, props );
            }
            // If the same page and name appear twice, the later line wins.
            props.setProperty( name, value );
            line = read.readLine();
        }
        read.close();
    }
    
    /**
     * Save the metadata to the metadata file.
     */
    
    public synchronized void save() throws IOException {
        // Overwrites the whole file. Line order follows HashMap iteration, not the order that was
        // loaded.
        PrintWriter pw = new PrintWriter( new FileWriter( mFileName ) );
        Iterator iterator = mPageToProperties.keySet().iterator();
        while( iterator.hasNext() ) {
            String page = (String) iterator.next();
            Properties props = (Properties) mPageToProperties.get( page );
            Iterator eachProp = props.keySet().iterator();
            while( eachProp.hasNext() ) {
                String name = (String) eachProp.next();
                String value = (String) props.get( name );
                pw.println( page+"|"+name+"|"+value );
            }
        }
        pw.close();
    }
    
    /**
     * Returns the properties associated with the given page.
     */
    
    public Properties getPropertiesForPage( String pageName ) {
        // Returns the live Properties object, so changes to it are written by save. Returns null
        // for an unknown page.
        return (Properties) mPageToProperties.get( pageName );
    }
    
    public String getValue( String pageName, String name ) {
        Properties props = this.getPropertiesForPage( pageName );
        if( props == null ) return null;
        return props.getProperty( name );
    }
    
    /**
     * The page entry is created on its first value. Nothing reaches the file until save.
     */
    public void setValue( String pageName, String name, String value ) {
        Properties props = this.getPropertiesForPage( pageName );
        if( props != null ) {
            props.setProperty( name, value );
        } else {
            props = new Properties();
            props.setProperty( name, value );
            mPageToProperties.put( pageName, props );
        }
    }
}
