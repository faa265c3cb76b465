/*
 * Keeps a local Storage copy of a remote wiki in step through a Translator. init loads properties
 * and builds the Storage and Translator, and it has to run before loop because every update path
 * uses both. Each pass of loop saves a status file holding the next deadline and the serialized
 * recent-change position. It then either runs one deadline-bounded slice of a full pull or sleeps,
 * and finally applies the recent changes. Full-pull progress is serialized to its own file so that
 * a restart resumes it, and closing() sets a volatile flag that loop and updateChanged poll.
 */
package org.zennono.hoop;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.Set;

import org.zennono.hula.rpcclient.LinkInfo;
import org.zennono.hula.rpcclient.PageInfo;
import org.zennono.hula.rpcclient.RPCClient;

public class Main
{
	public static final String PROPERTY_FILE = 
		"c:\\www\\site\\WEB-INF\\hoop.properties";

	public static final String MEMENTO_FILE = 
		"C:\\www\\site\\WEB-INF\\hoop.status";

	public static final String FULLPULL_FILE = 
		"C:\\www\\site\\WEB-INF\\fullpull.state";

	private Properties mProps;
	private Storage mStorage;
	private Translator mTranslator;
	private RecentChanges mRecent;
	/**
	 * Deadline of the next scheduled update; fullPull also uses it to stop its current slice.
	 */
	private Date mNextUpdate;
	// 15 minutes between updates by default
	private int mUpdateIntervalMillis;
	/**
	 * Volatile because closing() is called from another thread while loop runs.
	 */
	private volatile boolean mClosing;
	/**
	 * Every page name queued during the current full pull, so no name is queued twice.
	 */
	private Set mKnown;
	/**
	 * FIFO queue of names still to fetch; fullPull removes from index 0 and appends at the end.
	 */
	private ArrayList mTodo;
	private int mFullPullCount;
	private boolean mFullPullInProgress;

	public Main()
	{
		mProps = null;
		mStorage = null;
		mTranslator = null;
		mRecent = null;
		mNextUpdate = null;
		mUpdateIntervalMillis = 15 * 60 * 1000;
		mClosing = false;
		mKnown = null;
		mTodo = null;
		mFullPullCount = 0;
		mFullPullInProgress = false;
	}
	
	public static void main(String[] pArgs)
	{
		try
		{
			RPCClient client = new RPCClient("http://hoop.example/Hoop/RPC");
			int count = 0;
			PageInfo pi = client.getPageInfo("WikiWikiSandbox");
			int max = pi.getVersion();
			// This loop has no exit; only an exception ends it, and the catch below prints it.
			while(true)
			{
				count++;
				int version = Math.max(1, (count % max));
				version = 38;
				client.getPageHTMLVersion("WikiWikiSandbox", version);
				System.out.println("count = " + count + 
					", version = " + version);
				Thread.sleep(100);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void closing()
	{
		mClosing = true;
	}

	public void loop()
	{
		log("Starting Main.loop.");
		// If this state file exists, an earlier run stopped mid full pull, so the queue is
		// restored and pulling resumes on the first pass.
		File recover = new File(FULLPULL_FILE);
		if(recover.exists())
		{
			log("fullpull appears to have been in progress, recovering state.");
			mFullPullInProgress = true;
			retrieveFullPull();
		}

		// check for possible saved start change data...
		if(mRecent == null)
		{
			// Restores the saved deadline and change position. A catch-up update runs at once only
			// when there is no saved deadline or it has already passed.
			readStatus();
			if( (mNextUpdate == null) || 
				(mNextUpdate.getTime() < System.currentTimeMillis()) )
			{
				mRecent = updateChanged(mRecent);
			}
		}
		
		while(!mClosing)
		{
			// The deadline is set before saving so that the status file records it, and it limits
			// a fullPull slice to one interval.
			mNextUpdate = new Date(System.currentTimeMillis() + 
				mUpdateIntervalMillis);
			saveStatus();

			if(mFullPullInProgress)
			{
				fullPull();
			}
			else
			{
				try
				{
					// destroy() interrupts this sleep, so shutdown does not wait the full
					// interval; the mClosing check below then skips the update.
					Thread.sleep(mUpdateIntervalMillis);
				}
				catch(InterruptedException ex)
				{
					// not a problem
					log("Woken from sleep!");
				}
			}
			
			// closing may have been requested meanwhile
			if(!mClosing)
			{
				mRecent = updateChanged(mRecent);
			}
		}
	
		log("Leaving Hoop Main.loop().");
	}
	
	private void updateTest()
	{
		Page page = Page.getPageFromSource("WelcomeVisitors", mTranslator);
		page.setModified(new Date());
		mStorage.updatePage(page);
		Page page2 = mStorage.getPage("WelcomeVisitors", Page.CURRENT_VERSION);
		if(!page.getRaw().equals(page2.getRaw()))
		{
			log("raw has changed!: " + page.getRaw().length() + ", " + page2.getRaw().length());
		}
		try { page.setRaw(page.getRaw() + "!fooble!"); } catch(Exception ignore) {}
		mStorage.updatePage(page);
	}
	
	/**
	 * Writes two lines, the deadline in epoch milliseconds and then the RecentChanges string, in
	 * the order readStatus reads them back.
	 */
	private void saveStatus()
	{
		try
		{
			PrintWriter out = new PrintWriter(
				new FileWriter(MEMENTO_FILE));
			out.println(mNextUpdate.getTime());
			out.println(mRecent.toString());
			out.close();
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * A missing file or an unparsable first line leaves both fields as they were, null on a fresh
	 * start, which makes loop update immediately.
	 */
	private void readStatus()
	{
		try
		{
			BufferedReader in = new BufferedReader(
					new FileReader(MEMENTO_FILE));
			String temp = in.readLine();
			if(temp != null)
			{
				mNextUpdate = new Date(Long.parseLong(temp));
				// The second line is rebuilt through the translator's factory, so the translator
				// must already exist.
				mRecent = mTranslator.rcFactory(in.readLine());
				in.close();
			}
		}
		catch(IOException ex)
		{
			// this is not a problem
		}
		catch(NumberFormatException ex)
		{
			// this is not a problem
		}
	}
	
	public void init()
	{
		try
		{
			mProps = new Properties();
			FileInputStream fis = new FileInputStream(PROPERTY_FILE);
			mProps.load(fis);
			fis.close();
			mStorage = new Storage(mProps);
			// this would normally be configurable...
			mTranslator = new TranslatorWikiWikiWeb();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public Storage getStorage()
	{
		return mStorage;
	}
	
	/**
	 * Seeds the known set and the queue from the translator's starting list and saves state at
	 * once, so a crash right after still resumes.
	 */
	public void startFullPull()
	{
		mKnown = mTranslator.getStartingPageList();
		log("(Full Pull) Starting with list of " + mKnown.size() + 
			" pages.");
		mTodo = new ArrayList(mKnown);
		mFullPullCount = 0;
		mFullPullInProgress = true;
		saveFullPull();
	}
	
	private void saveFullPull()
	{
		try
		{
			FileOutputStream ostream = new FileOutputStream(FULLPULL_FILE);
			ObjectOutputStream p = new ObjectOutputStream(ostream);
			log("Pages so far = " + mFullPullCount + ", known size = " + 
				mKnown.size() + ", todo = " + mTodo.size());
			p.writeInt(mFullPullCount);
			p.writeObject(mKnown);
			p.writeObject(mTodo);
			p.flush();
			ostream.close();
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
	}

	private void retrieveFullPull()
	{
		FileInputStream istream = null;
		try
		{
			istream = new FileInputStream(FULLPULL_FILE);
			ObjectInputStream p = new ObjectInputStream(istream);
			mFullPullCount = p.readInt();
			mKnown = (Set)p.readObject();
			mTodo = (ArrayList)p.readObject();
			istream.close();
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
		catch(ClassNotFoundException ex)
		{
			try
			{
				istream.close();
			}
			catch(IOException ex2)
			{
				ex2.printStackTrace();
			}
		}
	}
	
	/**
	 * Breadth-first walk over local links. Each step takes the head of the queue and stores the
	 * page if it is missing locally or its remote raw text differs. It then queues any unseen
	 * local links that are not edit links. The walk stops when the queue empties or the deadline
	 * passes.
	 */
	private void fullPull()
	{
		while( (mTodo.size() > 0) && (System.currentTimeMillis() < mNextUpdate.getTime()) )
		{
			mFullPullCount++;
			String name = (String)mTodo.remove(0);
			log("(Full Pull) adding name = " + name);
			Page page = mStorage.getPage(name, Page.CURRENT_VERSION);
			String raw = null;
			// A missing page leaves raw null, so getPageFromSource fetches the text itself; for a
			// changed page the raw text already fetched is passed in to avoid a second fetch.
			boolean needUpdate = true;
			if(page != null)
			{
				raw = mTranslator.getRaw(name);
				if(page.getRaw().equals(raw))
				{
					log("Already have current version.");
					needUpdate = false;
				}
			}
			
			if(needUpdate)
			{
				if(raw == null)
				{
					// new page
					page = Page.getPageFromSource(name, mTranslator);
				}
				else
				{
					// existing page with changes
					page = Page.getPageFromSource(name, mTranslator, raw);
				}
				
				// getPageFromSource returns null once its retries run out. The name is then
				// dropped without being requeued but still counted.
				if(page == null)
				{
					log("***Unable to get page '" + name + "', " + 
						"ignoring.***");
					continue;
				}
				
				mStorage.updatePage(page);
			}

			// When no update was needed, page is the stored copy, so its stored links drive the
			// walk.
			LinkInfo[] links = page.getLinks();
			for(int curr = 0; curr < links.length; curr++)
			{
				LinkInfo link = links[curr];
				String linkName = link.getLink();
				String linktype = link.getType();
				if(linktype.equals("local"))
				{
					if(link.getHref().indexOf("edit=") < 0)
					{
						// skip edit links
						if(!mKnown.contains(link.getLink()))
						{
							log("(Full Pull) adding linkName = " + linkName);
							mKnown.add(linkName);
							mTodo.add(linkName);
						}
					}
				}
			}
		}
		
		// An empty queue ends the pull by deleting the state file; otherwise progress is saved for
		// the next slice.
		if(mTodo.size() == 0)
		{
			log("(Full Pull) Total page count = " + mFullPullCount);
			File done = new File(FULLPULL_FILE);
			done.delete();
			mFullPullInProgress = false;
		}
		else
		{
			saveFullPull();
		}
	}
	
	/**
	 * Asks the translator for the names changed since the position pChanges, which fills changes
	 * and returns the new position. The call repeats until it yields no names, so changes that
	 * arrive during processing are also applied. When closing is set, the rest of the current
	 * batch is skipped.
	 */
	private RecentChanges updateChanged(RecentChanges pChanges)
	{
		log("Entering updateChanged()...");
		ArrayList changes = new ArrayList();
		RecentChanges 	rc = mTranslator.getChanged(pChanges, changes);
		
		while(changes.size() > 0)
		{
			// All new pages in one batch share this timestamp.
			Date now = new Date();
			for(int i = 0; (i < changes.size()) && 
				mClosing == false; i++)
			{
				String name = (String)changes.get(i);
				Page page = mStorage.getPage(name, Page.CURRENT_VERSION);
				if(page == null)
				{
					log("Adding new page '" + name + "'");
					page = Page.getPageFromSource(name, mTranslator);
					if(page != null)
					{
						page.setModified(now);
						mStorage.updatePage(page);
					}
					else
					{
						log("Unable to get page " + name);
					}
				}
				else
				{
					log("Updating page '" + name + "'");
					Page nowPage = Page.getPageFromSource(name, mTranslator);
					if(nowPage != null)
					{
						// Only raw text is compared, so an existing page is rewritten only when
						// its wiki text differs.
						if(!page.getRaw().equals(nowPage.getRaw()))
						{
							mStorage.updatePage(nowPage);
						}
					}
					else
					{
						log("Unable to get update of page " + name);
					}
				}
			}
			changes.clear();
			rc = mTranslator.getChanged(rc, changes);
		}
		log("Leaving updateChanged().");
		
		return rc;
	}
			
	public void log(String pMsg)
	{
		System.out.println((new Date()).toString() + ": " + pMsg);
	}
}
