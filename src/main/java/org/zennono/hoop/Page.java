package org.zennono.hoop;

import java.util.Date;
import java.util.List;

import org.zennono.hula.rpcclient.LinkInfo;
import org.zennono.hula.rpcclient.PageMetaData;

/**
 * The class <code>Page</code> represents a single wiki page and stores
 * its current wiki text format and rendered HTML version.
 */
public class Page extends PageMetaData
{
	/**
	 * Sentinel passed to Storage.getPage to ask for the latest version.
	 */
	public static final int CURRENT_VERSION = -1;
	
	private String mRaw;
	private String mHTML;
	private LinkInfo[] mLinks;
	
	/**
	 * Gets the raw wiki text for a page.
	 *
	 * @return the raw wiki text.
	 */
	public String getRaw()
	{
		return mRaw;
	}
	
	/**
	 * Sets the raw wiki text for a page.
	 *
	 * @throws Exception if the text to be stored is <code>null</code>.
	 */
	public void setRaw(String pRaw) throws java.lang.Exception
	{
		if(pRaw == null)
		{
			throw new Exception("Attempting to set null raw text");
		}
		mRaw = pRaw;
	}

	public String getHTML()
	{
		return mHTML;
	}

	public void setHTML(String pHTML) throws java.lang.Exception
	{
		if(pHTML == null)
		{
			throw new Exception("Attempting to set null HTML text");
		}
		mHTML = pHTML;
	}
	
	public void setName(String pName)
	{
		mName = pName;
	}
	
	public void setModified(Date pModified)
	{
		mLastModified = pModified;
	}
	
	public void setAuthor(String pAuthor) throws java.lang.Exception
	{
		mAuthor = pAuthor;
	}
	
	public void setVersion(int pVersion)
	{
		mVersion = pVersion;
	}

	/**
	 * Get a <code>Array</code> of <code>LinkInfo</code> instances
	 * indicating all of the links from this page.
	 * 
	 * @return an array of <code>LinkInfo</code> instances.
	 */
	public LinkInfo[] getLinks()
	{
		return mLinks;
	}
	
	public void setLinks(LinkInfo[] pLinks)
	{
		mLinks = pLinks;
	}

	public static Page getPageFromSource(String pName, Translator pTranslator)
	{
		return getPageFromSource(pName, pTranslator, null);
	}

	/**
	 * Up to 12 tries, 5 minutes apart, so about an hour of waiting before null is returned. Any
	 * exception costs a try, including null raw or HTML from the translator. A given pRaw skips
	 * only the raw fetch; HTML, author, links and date are still fetched.
	 */
	public static Page getPageFromSource(String pName, Translator pTranslator, 
		String pRaw)
	{
		int tries = 12;
		
		while(tries > 0)
		{
			try
			{
				Page result = new Page();
				if(pRaw == null)
				{
					result.setRaw(pTranslator.getRaw(pName));
				}
				else
				{
					result.setRaw(pRaw);
				}
				result.setHTML(pTranslator.getHTML(pName));
				result.setName(pName);
				result.setAuthor(pTranslator.getLastChangedBy(pName));
				List links = pTranslator.getLinks(result.getRaw(), result.getHTML());
				// The array is sized to the list, so toArray fills it in place.
				LinkInfo[] linkArray = new LinkInfo[links.size()];
				links.toArray(linkArray);
				result.setLinks(linkArray);
				result.setModified(pTranslator.getLastChangedWhen(pName));
				return result;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				tries--;
				try
				{
					System.out.println("...waiting for 5 minutes...");
					Thread.sleep(5*60*1000);
				}
				catch(InterruptedException ignore)
				{
				}
			}
		}
		return null;
	}
}
