package org.zennono.hula.rpcclient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import org.apache.xmlrpc.XmlRpcException;
import org.zennono.hula.utils.HulaTextUtil;

/**
 *  This class wraps up the page meta-data provided by the JSPWiki XML-RPC interface.
 *  In addition to extending PageMetaData, it allows of the retrieval of the
 *  page content (raw or HTML).
 *
 */
public class PageInfo extends PageMetaData {
    
    private static final String NAME = "name";
    private static final String LASTMODIFIED = "lastModified";
    private static final String AUTHOR = "author";
    private static final String VERSION = "version";
    
    /**
     * Null means not yet fetched; the first successful getter call fills it and later calls reuse
     * it.
     */
    private String                mRawPage;          // Will be null until user fetches page
    private String                mHTMLPage;         // ditto (null)
    private RPCClient             mClient;           // How we fetch pages on-demand

    /**
     * Kept private so every instance has a client for on-demand fetches.
     */
    private PageInfo() {}                 // Use the other constructor
    

    /**
     *  Create an instance of this class from a Hashtable representing the
     * data in an XML-RPC reply.
     *
     * @param struct the hashtable from the RPC call.
     */
    public PageInfo(RPCClient client, Hashtable struct) {
        mClient = client;
        mName = HulaTextUtil.fromRPCString((String) struct.get(NAME));

        // Date is UTC in the RPC server, make it local

        Calendar modified = Calendar.getInstance();
        // The server reports UTC; the Date is shifted by the local zone and daylight offsets
        // before being stored.
        modified.setTime(RPCClient.UTCToLocal((Date) struct.get(LASTMODIFIED)));
        mLastModified = modified.getTime();
        mAuthor = (String) struct.get(AUTHOR);
        // Unboxed into an int field, so a reply without a version fails here.
        mVersion = (Integer) struct.get(VERSION);
        mRawPage = mHTMLPage = null;
    }
    
    /**
     *  Basic string representation of this object, primarily
     * useful for debugging.
     */
    public String toString() {
        return new StringBuffer().append(mName).append(", ").append(mLastModified).append(", ").append(mAuthor).append(", ").append(mVersion).toString();
    }
    
    /**
     *  Fetch the text of the wiki this page describes. Will attempt to get 
     *  each version only once, so do not worry about performance if
     *  you need to call this method several times.
     */
    public String getRawPage() throws IOException, XmlRpcException {
        // A fetched text is kept for this instance; RPCClient may also answer from its own cache.
        if (mRawPage == null)
            mRawPage = mClient.getPageVersion(mName, mVersion);
        
        return mRawPage;
    }

    /**
     *  Fetch the rendered HTML of the page version this describes.
     *  The result is fetched once and kept for later calls.
     */
    public String getHTMLPage() throws IOException, XmlRpcException {
        if (mHTMLPage == null)
            mHTMLPage = mClient.getPageHTMLVersion(mName, mVersion);
        
        return mHTMLPage;
    }

    /**
     *  Get authors of intervening versions.  This will be the set of
     * authors in the half-open interval (lower version, higher version],
     * excluding duplicates.
     * 
     *  @param other another PageInfo instance from which you wish to
     *          know which authors have intervened.
     */
    public List interveningAuthors(PageInfo other) throws IOException, XmlRpcException {
        // A null other counts from version 0, giving every author up to this version.
        if (other == null)
            return interveningAuthors(0);

        // Different pages give null rather than an empty list, so callers must check for null.
        if (!getName().equals(other.getName()))          // Can only compare same pages
            return null;
        
        return interveningAuthors(other.getVersion());
    }
    
    /**
     *  Get authors of intervening versions.  This will be the set of
     * authors in the half-open interval (lower version, higher version],
     * excluding duplicates.
     * 
     *  @param version another version from which you wish to
     *          know which authors have intervened.
     */
    public List interveningAuthors(int version) throws IOException, XmlRpcException {
        String name = getName();
        // Either argument may be the newer version; the range is ordered here.
        int first = Math.min(version, getVersion());
        int last = Math.max(version, getVersion());
        
        // Shared immutable empty list; callers must not add to it.
        if (first == last)    // No intervening versions
            return Collections.EMPTY_LIST;
        
        ArrayList list = new ArrayList();
        HashSet set = new HashSet();

        // Lower bound excluded, upper included: versions 3 and 7 fetch 4, 5, 6 and 7, one RPC each
        // unless cached.
        for (int currVersion = first+1; currVersion <= last; currVersion++) {
            PageInfo info = mClient.getPageInfoVersion(name, currVersion);
            String author = info.getAuthor();
            // The set removes duplicates while the list keeps first-seen, ascending-version order;
            // null authors are skipped.
            if (author != null && !set.contains(author)) {
                set.add(author);
                list.add(author);
            }
        }
        
        list.trimToSize();
        return list;
    }
}
