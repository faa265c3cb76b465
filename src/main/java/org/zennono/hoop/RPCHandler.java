/*
 * Serves read-only wiki XML-RPC calls from a Storage. Each page call decodes the name and loads
 * that version through load. It then returns raw text or HTML as UTF-8 bytes, metadata as a struct
 * built by toStruct, or the page's links. Calls without a version pass Page.CURRENT_VERSION to
 * their versioned form. A page that storage does not find becomes an Exception, which clients
 * receive as an XML-RPC error. Dates are converted at both ends: the incoming since-date is turned
 * into local time, and outgoing lastModified values are turned into UTC.
 */
package org.zennono.hoop;

import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.zennono.hula.rpcclient.LinkInfo;
import org.zennono.hula.rpcclient.PageMetaData;
import org.zennono.hula.rpcclient.RPCClient;
import org.zennono.hula.utils.HulaTextUtil;

/**
 * Answers the wiki XML-RPC interface that RPCClient calls from Storage. Names arrive encoded by
 * HulaTextUtil.toRPCString and go out the same way; dates on the wire are UTC.
 */
public class RPCHandler
{
	private Storage mStorage;

	public RPCHandler(Storage pStorage)
	{
		mStorage = pStorage;
	}

	/**
	 * RPCClient checks this number on connect. A handler answering 2 makes the client constructor
	 * throw UnsupportedWikiRPCException.
	 */
	public int getRPCVersionSupported()
	{
		return 1;
	}

	public byte[] getPage(String pName) throws Exception
	{
		return getPageVersion(pName, Page.CURRENT_VERSION);
	}

	public byte[] getPageVersion(String pName, int pVersion) throws Exception
	{
		// The text goes out as a byte array, which XML-RPC carries as base64, so non-ASCII
		// characters survive encoded as UTF-8.
		return load(pName, pVersion).getRaw().getBytes("UTF-8");
	}

	public byte[] getPageHTML(String pName) throws Exception
	{
		return getPageHTMLVersion(pName, Page.CURRENT_VERSION);
	}

	public byte[] getPageHTMLVersion(String pName, int pVersion) throws Exception
	{
		return load(pName, pVersion).getHTML().getBytes("UTF-8");
	}

	public Hashtable getPageInfo(String pName) throws Exception
	{
		return getPageInfoVersion(pName, Page.CURRENT_VERSION);
	}

	public Hashtable getPageInfoVersion(String pName, int pVersion) throws Exception
	{
		return toStruct(load(pName, pVersion));
	}

	/**
	 * Storage lists every stored version, newest first; each page goes out once, at its newest.
	 */
	public Vector getRecentChanges(Date pSince)
	{
		// Storage is queried with local time, matching toStruct's conversion of stored modified
		// dates from local to UTC.
		PageMetaData[] recent = mStorage.getRecent(RPCClient.UTCToLocal(pSince));
		Vector result = new Vector();
		HashSet seen = new HashSet();
		for(int i = 0; i < recent.length; i++)
		{
			// HashSet.add returns false for a name already kept, so only the first and newest
			// entry per name is sent. For example, FrontPage v2, zebra page v1 and FrontPage v1
			// produce two structs, with FrontPage at version 2.
			if(seen.add(recent[i].getName()))
			{
				result.add(toStruct(recent[i]));
			}
		}
		return result;
	}

	public Vector getAllPages()
	{
		List names = mStorage.getAllPages();
		Vector result = new Vector();
		for(int i = 0; i < names.size(); i++)
		{
			result.add(HulaTextUtil.toRPCString((String)names.get(i)));
		}
		return result;
	}

	public Vector listLinks(String pName) throws Exception
	{
		// Links always come from the current version, whatever versions exist.
		LinkInfo[] links = load(pName, Page.CURRENT_VERSION).getLinks();
		Vector result = new Vector();
		for(int i = 0; i < links.length; i++)
		{
			Hashtable struct = new Hashtable();
			struct.put("page", HulaTextUtil.toRPCString(links[i].getLink()));
			struct.put("type", HulaTextUtil.toRPCString(links[i].getType()));
			struct.put("href", HulaTextUtil.toRPCString(links[i].getHref()));
			result.add(struct);
		}
		return result;
	}

	private Page load(String pName, int pVersion) throws Exception
	{
		// The name is decoded before the lookup, so "Tom%27s+Page" finds the page stored as "Tom's
		// Page".
		String name = HulaTextUtil.fromRPCString(pName);
		Page page = mStorage.getPage(name, pVersion);
		if(page == null)
		{
			throw new Exception("No such page: " + name);
		}
		return page;
	}

	private Hashtable toStruct(PageMetaData pMeta)
	{
		Hashtable struct = new Hashtable();
		struct.put("name", HulaTextUtil.toRPCString(pMeta.getName()));
		struct.put("lastModified", RPCClient.localToUTC(pMeta.getModified()));
		// Hashtable.put throws NullPointerException on a null value, so a missing author is sent
		// as an empty string.
		struct.put("author", pMeta.getAuthor() == null ? "" : pMeta.getAuthor());
		struct.put("version", new Integer(pMeta.getVersion()));
		return struct;
	}
}
