package org.zennono.hula.rpcclient;

import java.util.Hashtable;

import org.zennono.hula.utils.HulaTextUtil;

/**
 *  Wraps a JSPWiki XML-RPC link record
 *
 */
public class LinkInfo {
    
    /**
     * Keys of the XML-RPC link struct; the link target name is stored under "page".
     */
    private static final String LINK = "page";
    private static final String TYPE = "type";
    private static final String HREF = "href";

    public static final String LINK_LOCAL = "local";
    public static final String LINK_EXTERNAL = "external";    
    public static final String LINK_INLINE = "inline";    

    private String                mLink;
    private String                mType;
    private String                mHref;

    /**
     *  Construct a LinkInfo object from a hashtable link record, as
     * returned by an XML-RPC Call.  
     */

    public LinkInfo(Hashtable struct) {
        // Each field passes through HulaTextUtil.fromRPCString, whereas the three-argument
        // constructor stores its arguments exactly as given.
        mLink = HulaTextUtil.fromRPCString((String) struct.get(LINK));
        mType = HulaTextUtil.fromRPCString((String) struct.get(TYPE));
        mHref = HulaTextUtil.fromRPCString((String) struct.get(HREF));
    }
    
    /**
     *  Construct a Link object by specifying its constituent items. 
     */
    public LinkInfo(String link, String type, String href) {
        mLink = link;
        mType = type;
        mHref = href;
    }

    /**
     *  Get the name of the page target of this link.
     */
    public String getLink() { return mLink; }
    
    /**
     *  String representation of this object.  Generally mostly useful for debugging.
     */
    public String toString() {
        return new StringBuffer().append(getLink()).append(", ").append(getType()).append(", ").append(getHref()).toString();
    }
    
    /**
     *  Determine the type of link this object represents. Will be one of
     *     LINK_xxx constants.
     */
    public String getType() { return mType; }

    /**
     *  If it is an external link, get the HREF target of the link.
     */
    public String getHref() { return mHref; }

    /**
     *  @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // XOR of the three field hashes, so objects that are equal under equals always hash alike;
        // all three fields must be non-null here and in equals.
        int result = 0;
        result ^= mLink.hashCode();
        result ^= mType.hashCode();
        result ^= mHref.hashCode();
        return result;
    }

    /**
     *  Implementation of {@link Object#equals}
     */
    public boolean equals(Object obj) {
        // instanceof is false for null, so a null argument returns false without a cast.
        if (!(obj instanceof LinkInfo))     // Null
            return false;
        
        LinkInfo li = (LinkInfo) obj;
        return mLink.equals(li.getLink()) && mType.equals(li.getType()) && mHref.equals(li.getHref());
    }

}
