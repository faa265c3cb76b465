package org.zennono.hula.rpcclient;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.oro.util.CacheLRU;
import org.apache.xmlrpc.XmlRpcClient;
import org.apache.xmlrpc.XmlRpcException;
import org.zennono.hula.utils.HulaTextUtil;

/**
 *  The primary exported class.  Typically, you will create a single
 *  <CODE>RPCClient</CODE> for your JSPWiki and use it throughout the
 *  system you build.  All functions and call the JSPWiki XML-RPC interface
 *  act on the remote wiki.
 *
 */
public class RPCClient {

    /**
     * Method names invoked on the remote server.
     */
    private static final String GETPAGE = "wiki.getPage";
    private static final String GETPAGEVERSION = "wiki.getPageVersion";
    private static final String GETPAGEHTML = "wiki.getPageHTML";
    private static final String GETPAGEHTMLVERSION = "wiki.getPageHTMLVersion";
    private static final String RECENT =  "wiki.getRecentChanges";
    private static final String ALLPAGES = "wiki.getAllPages";
    private static final String GETPAGEINFO = "wiki.getPageInfo";
    private static final String GETPAGEINFOVERSION = "wiki.getPageInfoVersion";
    private static final String GETRPCVERSION = "wiki.getRPCVersionSupported";
    private static final String LISTLINKS = "wiki.listLinks";

    /**
     * The only interface version this client accepts.
     */
    private static final int VERSION_ALLOWED = 1;

    private XmlRpcClient                 mClient = null;
    private boolean                mCacheEnabled = true;

    private CacheLRU                     mPageInfoMap;
    private CacheLRU                     mPageMap;

    private RPCClient() {
        // At most 500 page-info entries and 300 page texts; beyond that the least recently used
        // entries are dropped.
        mPageInfoMap = new CacheLRU(500);
        mPageMap = new CacheLRU(300);
    }

    /**
     * Create an instance connected to the XML-RPC server at the given URL.
     *
     * @param serverURL URL of the remote XML-RPC server
     */
    public RPCClient(String                serverURL)
        throws MalformedURLException, XmlRpcException, UnsupportedWikiRPCException, IOException {
        // this() must run first so the caches exist before any call.
        this();
        mClient = new XmlRpcClient(serverURL);
        // A network round trip at construction: an unreachable server or a mismatched version
        // makes the constructor throw.
        checkConnect();
    }

    /**
     * Create an instance that uses the <CODE>XmlRpcClient</CODE> argument
     * as the connection to the remote XML-RPC server.
     *
     * @param client XmlRpcClient which will be used as the remote server
     */
    public RPCClient(XmlRpcClient          client)
        throws XmlRpcException, UnsupportedWikiRPCException, IOException {
        this();
        mClient = client;
        checkConnect();
    }

    /**
     * Special-purpose method to check if the interface if compatible.
     */
    private void checkConnect() throws XmlRpcException, UnsupportedWikiRPCException, IOException {
        // Any version other than VERSION_ALLOWED is rejected, higher ones included.
        if (VERSION_ALLOWED != getRPCVersionSupported())
            throw new UnsupportedWikiRPCException("Unsupported version of JSPWiki XML-RPC interface. Please upgrade the Hula library.");
    }

    /**
     * Determine if the XML-RPC data caching system is being used or not.
     * Caching is initially enabled, newly created <CODE>RPCClient</CODE> instances
     * have caching enabled.
     *
     * @return true if caching is enabled, false otherwise.
     */
    public boolean isCacheEnabled() { return mCacheEnabled; }

    /**
     * Change the state of the cache.  If disabled, existing cache entries
     * are held for later use, but no new entries will be added.
     *
     * @param cacheEnabled new cache state.
     */
    public void setCacheEnabled(boolean cacheEnabled) { mCacheEnabled = cacheEnabled; }

    /**
     * Determine which version of the JSPWiki XML-RPC interface is provided.
     *
     * @return version number of the provided JSPWiki XML-RPC interface.
     */
    public int getRPCVersionSupported() throws XmlRpcException, IOException {
        // The reply is cast and unboxed, so the server must return an integer.
        return (Integer) mClient.execute(GETRPCVERSION, new Vector(0));
    }

    /**
     * Fetch the raw text of a wiki page in the latest version available.
     *
     * @param pageName name of page to retrieve (e.g., "Main")
     * @return String text of page.
     */
    public String getPage(String pageName) throws IOException, XmlRpcException {

        Vector args = new Vector(1);
        // Names go out through toRPCString; names coming back are decoded with fromRPCString.
        args.add(HulaTextUtil.toRPCString(pageName));

        // Page text arrives as bytes and is decoded as UTF-8.
        return new String((byte[]) mClient.execute(GETPAGE, args), "UTF-8");
    }

    /**
     * Fetch the raw text of a wiki page in the version you
     * request.  If caching is enabled for this <CODE>RPCClient</CODE>,
     * only the first call to fetch a specific version will take
     * any time.
     */
    public String getPageVersion(String pageName, int version) throws IOException, XmlRpcException {

        String retval = null;
        String key = null;

        // With caching off the key stays null and the cache is neither read nor written, but
        // existing entries remain.
        if (mCacheEnabled) {
            // Key is name, dot, version, e.g. "Main.3"; the page-info cache uses the same form in
            // a separate map.
            key = new StringBuffer().append(pageName).append(".").append(Integer.toString(version)).toString();
            retval = (String) mPageMap.getElement(key);

            if (retval != null)
                return retval;
        }

        Vector args = new Vector(2);
        args.add(HulaTextUtil.toRPCString(pageName));
        // Version is sent as an XML-RPC int.
        args.add(new Integer(version));

        retval = new String((byte[]) mClient.execute(GETPAGEVERSION, args), "UTF-8");

        if (mCacheEnabled)
            mPageMap.addElement(key, retval);

        return retval;
    }

    /**
     * Fetch the rendered text of a wiki page, treating it as HTML.
     *
     * @param pageName name of page to retrieve
     * @return String text of page
     */
    public String getPageHTML(String pageName) throws IOException, XmlRpcException {

        Vector args = new Vector(1);
        args.add(HulaTextUtil.toRPCString(pageName));

        return new String((byte[]) mClient.execute(GETPAGEHTML, args), "UTF-8");
    }

    /**
     * Fetch the rendered text of a specific wiki page version, treating
     * it as HTML.  This call is not currently cached.
     */
    public String getPageHTMLVersion(String pageName, int version) throws IOException, XmlRpcException {

        Vector args = new Vector(2);
        args.add(HulaTextUtil.toRPCString(pageName));
        args.add(new Integer(version));

        return new String((byte[]) mClient.execute(GETPAGEHTMLVERSION, args), "UTF-8");
    }

    /**
     * Query for the list of changes since a certain point in time.
     *
     * @param asOf the cutoff time, pages from this date on will be returned
     * @return array of PageInfo objects in the order the server returns them
     */
    public PageInfo [] getRecentChanges(Date asOf) throws IOException, XmlRpcException {

        Calendar cal = Calendar.getInstance();
        // The cutoff is shifted from local time to UTC before sending, mirroring the UTC-to-local
        // shift applied to replies.
        cal.setTime(localToUTC(asOf));
        Date cutoff = cal.getTime();

        Vector args = new Vector(1);
        args.add(cutoff);

        // Each entry is a struct turned into a PageInfo bound to this client, so its text can be
        // fetched later.
        Vector list = (Vector) mClient.execute(RECENT, args);
        PageInfo [] results = new PageInfo[list.size()];

        for (int i = 0; i < list.size(); i++) {
            Hashtable item = (Hashtable) list.elementAt(i);
            results[i] = new PageInfo(this, item);
        }

        return results;
    }

    /**
     * Get the names of all pages known by the wiki.
     */
    public String [] getAllPages() throws IOException, XmlRpcException {

        Vector args = new Vector(0);
        Vector list = (Vector) mClient.execute(ALLPAGES, args);
        String [] results = new String[list.size()];

        // The list returned by ALLPAGES contains only strings (names)

        for (int i = 0; i < list.size(); i++)
            results[i] = HulaTextUtil.fromRPCString((String) list.get(i));

        return results;
    }

    /**
     * Fetch version meta-data for a page version.
     * 
     * @param pageName name of one page in the wiki to retrieve meta-data
     * @return PageInfo for the latest version of the specified page
     */
    public PageInfo getPageInfo(String pageName) throws IOException, XmlRpcException {

        Vector args = new Vector(1);
        args.add(HulaTextUtil.toRPCString(pageName));

        // The latest-version lookup is never cached, so it always reflects the server.
        return new PageInfo(this, (Hashtable) mClient.execute(GETPAGEINFO, args));
    }

    /**
     * Fetch version meta-data for a page version.
     * 
     * @param pageName name of one page in the wiki to retrieve meta-data
     * @return PageInfo for the version of the specified page
     */
    public PageInfo getPageInfoVersion(String pageName, int version) throws IOException, XmlRpcException {

        PageInfo pi = null;
        String key = null;

        if (mCacheEnabled) {
            key = new StringBuffer().append(pageName).append(".").append(Integer.toString(version)).toString();
            pi = (PageInfo) mPageInfoMap.getElement(key);

            if (pi != null)
                return pi;
        }
        
        Vector args = new Vector(1);
        args.add(HulaTextUtil.toRPCString(pageName));
        args.add(new Integer(version));

        // Cached instances are shared between callers, and so is any page text they have fetched.
        pi = new PageInfo(this, (Hashtable) mClient.execute(GETPAGEINFOVERSION, args));

        if (mCacheEnabled)
            mPageInfoMap.addElement(key, pi);

        return pi;
        
    }

    /**
     * List the links which cross out of a page.
     *
     * @param pageName name of page to list the links
     */
    public LinkInfo [] listLinks(String pageName) throws IOException, XmlRpcException {

        Vector args = new Vector(1);
        args.add(HulaTextUtil.toRPCString(pageName));

        Vector list = (Vector) mClient.execute(LISTLINKS, args);
        LinkInfo [] results = new LinkInfo[list.size()];

        for (int i = 0; i < list.size(); i++) {
            Hashtable item = (Hashtable) list.elementAt(i);
            results[i] = new LinkInfo(item);
        }

        return results;
    }

    /**
     * Find the page version that was current at the specified instant in time.
     * This calls {@link #getPageInfo} or {@link #getPageInfoVersion}
     * as necessary.
     *
     * @param pageName the page of which you want to see a version.
     * @param asOf the point in time you want to view the page.
     * @return a PageInfo for the version active on the date specified, null if
     *   no version existed on that date.
     */
    public PageInfo getPageInfoAsOf(String pageName, Date asOf) throws IOException {

        try {
            // Get the current version quickly and see if it fits
            
            PageInfo now = getPageInfo(pageName);
            
            // after is strict: a version modified exactly at asOf is passed over for an older one.
            if (asOf.after(now.getModified()))
                return now;

            // Walk the versions in descending order until we find the right one
            
            for (int version = now.getVersion()-1; version > 0; version--) {

                // One RPC per step unless cached; a page at version 10 can cost up to nine further
                // calls.
                now = getPageInfoVersion(pageName, version);

                if (asOf.after(now.getModified()))
                    return now;
            }

            // Didn't find a version appropriate for the date. It didn't exist at that time.
            
            return null;
            
        } catch (XmlRpcException e) {
            // An XmlRpcException turns into null, the same result as "no version existed";
            // IOException still propagates.
            return null;
        }
    }
    

    /**
     *  Utility function to convert local-time Java Date to UTC.
     */
    public static Date localToUTC(Date time) {

        Calendar cal = Calendar.getInstance();
        cal.setTime(time);
        // Subtracts the zone offset plus the DST offset when in daylight time: at UTC+1 with DST
        // active, 14:00 local becomes 12:00.
        cal.add(Calendar.MILLISECOND, - (cal.get(Calendar.ZONE_OFFSET) + (cal.getTimeZone().inDaylightTime(time) ? cal.get(Calendar.DST_OFFSET) : 0)));

        return cal.getTime();
    }
    
    /**
     *  Utility function to convert UTC Java Date to local.
     */
    public static Date UTCToLocal(Date time) {

        Calendar cal = Calendar.getInstance();
        cal.setTime(time);
        // Inverse of localToUTC: at UTC+1 with DST active, 12:00 becomes 14:00.
        cal.add(Calendar.MILLISECOND, cal.get(Calendar.ZONE_OFFSET) + (cal.getTimeZone().inDaylightTime(time) ? cal.get(Calendar.DST_OFFSET) : 0));

        return cal.getTime();
    }
}
