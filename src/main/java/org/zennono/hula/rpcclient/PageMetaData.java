package org.zennono.hula.rpcclient;

import java.util.Date;

/**
 *  This class contains meta-data describing a specific version of a wiki
 *  page. In addition to accessor methods for all the fields, a 
 * facility is provided to make a string that encodes accurately
 *  all the meta-data, so it may be saved persistently, and the instance later
 * recreated from that same string.
 *
 */
public class PageMetaData {

    /** The name of the page */
    protected String                      mName;

    /** The time of upload of the version described */
    protected Date                        mLastModified;

    /** The author uploading the version described */
    protected String                      mAuthor;

    /** The version described */
    protected int                         mVersion;

    /**
    * Creates an empty instance whose fields are filled in afterwards,
    * by subclasses or by {@link #fromMemento}.
    */
    protected PageMetaData() {}

    /**
     * Create a new instance representing the meta-data set provided.
     */
    public PageMetaData(String        name,
                        Date        lastModified,
                        String        author,
                        int            version) {

        // Fields are stored as given; no argument is checked for null.
        mName = name;
        mLastModified = lastModified;
        mAuthor = author;
        mVersion = version;
     }

    /**
     *  Get the name of the page described.
     */
    public String getName() { return mName; }

    /**
     *  Get the time of upload of the version being described.
     */
    public Date getModified() { return mLastModified; }

    /**
     *  Get the author who uploaded the version being described.
     */
    public String getAuthor() { return mAuthor; }

    /**
     *  Get the version being described.
     */
    public int getVersion() { return mVersion; }

    /**
     *  Converts the object to an external form representation (necessarily a string)
     * that may be saved persistently.  This String form can be used in later calls to
     * {@link #fromMemento} to recreate an equivalent object.
     */
    public String toMemento() {

        // The Date is kept as raw milliseconds so the reconstructed Date
        // equals the source Date.

        return new StringBuffer().append(mName).append("|").append(Long.toString(mLastModified.getTime())).append("|").append(mAuthor).append("|").append(Integer.toString(mVersion)).toString();
    }
    
    /**
     *  Recreate a PageMetaData instance created previously by a call to {@link #toMemento}
     */
    static public PageMetaData fromMemento(String memento) {

        // "|" separates the fields, so a name or author containing "|" yields extra fields; an
        // empty field, such as an empty author, is kept.
        String[]    tok = memento.split("\\|", -1);

        // Any count other than four gives null instead of an exception.
        if (tok.length != 4)
            return null;
        
        try {

            PageMetaData meta = new PageMetaData();

            // Token order matches toMemento: name, milliseconds, author, version.
            meta.mName = tok[0];
            // Raw milliseconds rebuild the exact instant, e.g. "0" gives the epoch.
            meta.mLastModified = new Date(Long.parseLong(tok[1]));
            // A null author was written as the text "null" and comes back as that string.
            meta.mAuthor = tok[2];
            meta.mVersion = Integer.parseInt(tok[3]);

            return meta;
        } catch (NumberFormatException e) {
            // Non-numeric time or version tokens also give null.
            return null;
        }
    }
}
