package org.zennono.hoop;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.oro.util.CacheLRU;
import org.zennono.hula.rpcclient.LinkInfo;
import org.zennono.hula.rpcclient.PageMetaData;

/** Hoop storage
 * This module provides caching of wiki pages and reading/writing to
 * the disk.
 */

public class Storage {

	// Hold all page data
	private CacheLRU mCache = null;
	/**
	 * Pages whose first char is an uppercase A to M (codes 65 to 77) live in the "A-M"
	 * subdirectory, all others directly in the root. Each directory has its own RCS subdirectory.
	 */
	private String mStorageRootDir = null;
	private String mStorageRootDirAM = null;
	private File mStorageFile = null;		// full storage pathname
	private File mStorageFileAM = null;		// full storage pathname

	private Properties mProps;
	private ArrayList mRecent;		// all recent changes, read when
									//		constructed
	private PrintWriter mRecentFile;// this handle will always be open

	// defaults
	private static final String DEFAULT_CACHE_SIZE = "10";
	private static final String CACHE_SIZE_PROP = "cache.size";

	// This is the default and the property that can be set to override!
	private static final String DEFAULT_ROOT_DIR = "storage";
	private static final String ROOT_DIR_PROP = "cache.rootdir";

	// the name of the recent changes file
	private static final String RECENT_FILE = "recent.changes";

	// file format consts
	private static final String FILE_EXT = ".txt";
	// a string we hope never appears in actual user text!
	private static final String SEPERATOR = "~!@#$%)(*&^+_|}{][\":';.,";
	// roughly how many recent changes before we expand the list
	private static int INITIAL_RECENT_CAPACITY = 10000;

	// The command to execute when doing an RCS check in
	private String m_checkinCommand = "ci -q -m\"author={0}\" -l -t-none ./{1}";
	// The command used to get a particular version of the page
	private String m_checkoutVersionCommand = "co -p -r1.{1} ./{0}";

	/** Constructor
	 * create an initially empty Storage
	 */
	
	public Storage(Properties props) {

		// A cache.size that is not an integer throws NumberFormatException here.
		mProps = props;

		// create an LRU cache with MAX entries
		int cacheSize = Integer.parseInt (mProps.getProperty(CACHE_SIZE_PROP, DEFAULT_CACHE_SIZE));
		mCache = new CacheLRU (cacheSize);

		// set up and make sure the directory exists
		mStorageRootDir = mProps.getProperty(ROOT_DIR_PROP, DEFAULT_ROOT_DIR);
		mStorageFile = new File(mStorageRootDir);
		// ci and co run with the page's root as working directory, so each root needs its own RCS
		// directory.
		File rcsdir = new File(mStorageFile,"RCS");
		if (!rcsdir.exists())
			rcsdir.mkdirs();

		mStorageFileAM = new File(mStorageFile,"A-M");
		mStorageRootDirAM = mStorageFileAM.getPath();
		if (!mStorageFileAM.exists())
			mStorageFileAM.mkdirs();

		// Create another RCS directory for this path
		File rcsDirAM = new File(mStorageFileAM,"RCS");
		if (!rcsDirAM.exists())
			rcsDirAM.mkdirs();

		// make sure the recent changes file exists
		File recentFile = new File(mStorageRootDir,RECENT_FILE);

		// don't expand if no need!
		mRecent = new ArrayList(INITIAL_RECENT_CAPACITY);

		// read in the recent changes
		if (recentFile.exists()) {
			// Unparseable lines are skipped. An IOException stops reading but keeps the entries
			// already read.
			BufferedReader input = null;
			try {
				input = new BufferedReader (new FileReader(recentFile));
				String line = input.readLine();
				while ( line != null ) {
					PageMetaData meta = PageMetaData.fromMemento(line);
					if (meta == null) {
						System.out.println("Unable to parse line '" + line + "', ignoring.");
					} else {
						mRecent.add(meta);
					}
					line = input.readLine();
				}
			}
			catch (IOException e) {
				System.out.println("Creating recent list: " + e.toString());
			}
			finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
		}

		// set up our printer wrapper
		try {
			// Opened in append mode and kept open; every updatePage appends one memento line and
			// flushes.
			mRecentFile = new PrintWriter(new FileWriter(recentFile.getPath(),true));
		} catch (IOException e) {
			System.out.println("Error creating " + recentFile.getPath() + ": " + e.toString());
		}
	}

	/** return the requested page
	 * If the get fails for any reason (not on disk and not in cache)
	 * then we will retun null.
	 * @param name The page name
	 * @param version The Page version number
	 * @return Page object
	 */
	
	public Page getPage(String name,int version)
	{
		// Version -1 means the latest, read from the working file; any other version comes from
		// RCS revision 1.<version>. Every failure, including a rejected name, returns null.
		try {

			Page page = null;
			
			// first try the cache
			page = (Page)mCache.getElement(makeKey(name,version));
			if (page != null)
				return page;

			// Throws IllegalArgumentException for a name that resolves outside its root; the catch
			// below turns that into null.
			File pageData = findPage(name);

			// only check if disk if it's the latest version!
			if (version == Page.CURRENT_VERSION) {
			
				// try to get from disk
				if (pageData.exists()) {

					if (pageData.canRead()) {

						BufferedReader input = new BufferedReader (new FileReader(pageData));

						page = makePageFromDocument(input);
				
						if (page != null)
							addToCache(name,version,page);

						return page;
					}
				
				}	
				return null;
			}

			
			// Use commons:exec here and get the thread pooling too
			Object[] args = new Object[2];
			args[0] = name + FILE_EXT;
			// Example: "Foo" and 3 give the arguments co, -p, -r1.3, ./Foo.txt, run in the page's
			// root; -p prints the revision to stdout, and ./ keeps a name such as "-x" from being
			// read as an option.
			args[1] = new Integer(version);
			String[] cmd = formatCommand(m_checkoutVersionCommand, args);
			System.out.println("Storage.getPage starting at " + new Date().toString());
			Process process = Runtime.getRuntime().exec(cmd,null,getRoot(name));

			BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// Reads stdout to the end before waitFor, so the child never blocks on a full pipe.
			page = makePageFromDocument(input);

			process.waitFor();
			System.out.println("Storage.getPage ending at " + new Date().toString());

			if (page != null)
				addToCache(name,version,page);
				
			return page;

		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Must use the same A to M test as findPage, so the command runs where the file is. Only
	 * uppercase ASCII letters count; an empty name throws.
	 */
	private File getRoot (String page) {
		char first = page.charAt(0);
		if (first <= 'M' && first >= 'A')
			// it is in the A-M range
			return mStorageFileAM;
		else
			return mStorageFile;
	}
	
	/** update the page, back end
	 * @param page The page object (with updated raw text, html, etc.)
	 * @return false if the page could not be written or checked in
	 */
	
	public boolean updatePage(Page page)
	{
		// The new version is the current latest plus one, or 1 for a page with no file yet.
		try {

			String name = page.getName();

			// build our full path name
			File where = findPage(name);
			
			// find out the version
			int version = 1;
			Page current = getPage(name,Page.CURRENT_VERSION);
			if (current != null)
				version = current.getVersion() + 1;
			page.setVersion(version);

			if (page.getModified() == null)
				page.setModified(new Date());
				
			// add to the cache first, 
			// in case we have a request before a page is written
			// the cache will have more current data
			addToCache(name,Page.CURRENT_VERSION,page);

			// open as a data stream, overwritting existing contents
			PrintWriter out = new PrintWriter(new FileWriter (where));

			// print in the header
			out.println("date=" + Long.toString(page.getModified().getTime()));

			String author = page.getAuthor();
			if (author == null) {
				out.println("author=");
			} else {
				out.println("author=" + author);
			}
			out.println("version=" + Integer.toString(version));
			out.println("name=" + name);

			// File layout: four header lines, separator, raw text, separator, HTML, separator,
			// tab-separated links. makePageFromDocument reads this exact order, so both must
			// change together.
			out.println(SEPERATOR);

			// print in the raw data
			String text = page.getRaw();
			// Ends each section with exactly one newline so the separator starts its own line. A
			// text line equal to SEPERATOR would end the section early when read back.
			if (text.endsWith("\n")) {
				out.print(text);
			} else {
				out.println(text);
			}

			out.println(SEPERATOR);

			// print in the html
			text = page.getHTML();
			if (text.endsWith("\n")) {
				out.print(text);
			} else {
				out.println(text);
			}

			out.println(SEPERATOR);

			// print out all the links, one on each line (tab seperated)
			LinkInfo[] links = page.getLinks();
			for (int curr=0; curr<links.length; curr++) {
				// format is: linktext \t linkType \t url newline
				LinkInfo link = links[curr];
				// Link text, type and href must not contain tabs, or the reader splits them
				// wrongly.
				out.println(link.getLink() + "\t" + link.getType() + "\t" + link.getHref());
			}

			out.close();

			// Check the file in, assumes our RCS repository is set up properly
			// (we have perms to update, etc.)

			// Use commons:exec here and get the thread pooling too
			Object[] args = new Object[2];
			args[0] = author;
			args[1] = name + FILE_EXT;
			// This string is only logged. exec gets the template split into arguments first, so
			// the double quotes stay literal in the -m argument, and a null author is formatted as
			// "null".
			String cmd = MessageFormat.format(m_checkinCommand, args);
			System.out.println("Command = '" + cmd + "'");
			Process process = Runtime.getRuntime().exec(formatCommand(m_checkinCommand, args),null,getRoot(name));

			// consume the output
			BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			String line = stdout.readLine();
			while (line != null) {
				System.out.println(line);
				line = stdout.readLine();
			}

			if (process.waitFor() != 0)
				throw new IOException("Check-in failed: " + cmd);
			
			// add actual PageMetaData object, not just the date
			PageMetaData meta = new PageMetaData(page.getName(),page.getModified(),page.getAuthor(),page.getVersion());

			// getRecent assumes the list ascends by modified time; entries are only ever appended.
			mRecent.add(meta);
			mRecentFile.println(meta.toMemento());
			mRecentFile.flush();
	
			return true;
		} 
		catch (Exception e) {
			e.printStackTrace();
			// not saved: drop the page from the cache, so reads come from the files again
			mCache.addElement(makeKey(page.getName(),Page.CURRENT_VERSION),null);
			mCache.addElement(makeKey(page.getName(),page.getVersion()),null);
			return false;
		} 
	}

	/** return the recent changes
	 * @param since The date we need changes /after/ this date
	 * @return The metadata of the changed pages, newest first
	 */
	
	public PageMetaData[] getRecent(Date since)
	{
		// This is the tricky part!
		// First find the point where the recent changes list is younger than our date
		// NOT very smart!!!, a binary search better here!
		int size = mRecent.size();
		// Scans back from the newest entry to the last one older than since; everything after it
		// is returned, newest first. Example: times 10, 20, 30 and since 15 give point 1, results
		// 30, 20. Entries equal to since are included; an empty list gives an empty array.
		int point = 0;
		for (int curr = size - 1; curr >= 0; curr--) {
			PageMetaData here = (PageMetaData)mRecent.get(curr);
			if (since.getTime() > here.getModified().getTime()) {
				point = curr + 1;
				break;
			}
		}

		// Build the recent changes set
		PageMetaData[] results = new PageMetaData[size - point];
		for (int curr = 0; curr < size - point; curr++) {
			results[curr] = (PageMetaData)mRecent.get(size - curr - 1);
		}
		return results;
	}

	/** return a set of all pages
	 * @return A set of all pagenames
	 */
	
	public List getAllPages()
	{
		// Page names from the main root first, then from A-M. Only files ending in .txt count, and
		// the extension is stripped.
		ArrayList set = new ArrayList();

		File[] wikipages = mStorageFile.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return (name.endsWith(FILE_EXT));
				}
			});

		// remove all .txt extensions
		int cutpoint;
		for (int i=0; i<wikipages.length; i++) {
			String wikiname = wikipages[i].getName();
			cutpoint = wikiname.lastIndexOf(FILE_EXT);
			set.add(wikiname.substring(0,cutpoint));
		}

        wikipages = mStorageFileAM.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return (name.endsWith(FILE_EXT));
				}
			});

		// remove all .txt extensions
		for (int i=0; i<wikipages.length; i++) {
			String wikiname = wikipages[i].getName();
			cutpoint = wikiname.lastIndexOf(FILE_EXT);
			set.add(wikiname.substring(0,cutpoint));
		}
		
		return set;
	}

	/**
	 * Names that findPage rejects count as not existing.
	 */
	public boolean pageExists(String pageName) {
		// first try the cache
		if (mCache.getElement(makeKey(pageName,Page.CURRENT_VERSION)) != null)
			return true;
			
		try {
			File pageData = findPage(pageName);
			return pageData.exists();
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
	
	/** Private methods
	 */
		
	// use the name and version to make the hashtable key
	private String makeKey(String name,int version)
	{
		// FIX, add a prefix to stop stomping on cache entries?
		return name + "." + Integer.toString(version);
	}

	// split the command template into arguments before filling in the values,
	// so a value can never add arguments of its own
	private String[] formatCommand(String template, Object[] args)
	{
		// Example: "co -p -r1.{1} ./{0}" with "My Page.txt" and 3 gives co, -p, -r1.3, "./My
		// Page.txt"; the space in the name does not split the argument.
		StringTokenizer tok = new StringTokenizer(template);
		String[] cmd = new String[tok.countTokens()];
		for (int i = 0; tok.hasMoreTokens(); i++) {
			cmd[i] = MessageFormat.format(tok.nextToken(), args);
		}
		return cmd;
	}

	/**
	 * The canonical path check rejects names such as "../x" that resolve outside the root. The
	 * trailing separator stops "storage2/..." from passing as a prefix of "storage".
	 */
	private File findPage(String page) {
		char first = page.charAt(0);
		File root;
		if (first <= 'M' && first >= 'A')
			// it is in the A-M range
			root = new File(mStorageRootDirAM);
		else
			root = new File(mStorageRootDir);
		File file = new File(root,page + FILE_EXT);
		try {
			String base = root.getCanonicalPath();
			if (!base.endsWith(File.separator))
				base = base + File.separator;
			if (file.getCanonicalPath().startsWith(base))
				return file;
		} catch (IOException e) {
			// fall through
		}
		throw new IllegalArgumentException("Invalid page name: " + page);
	}

	// build a file from an inputstream
	private Page makePageFromDocument(BufferedReader input) throws Exception
	{
		// Header values are read by position, not by key, in the order updatePage writes them.
		// Closes input when done.
		Page page = new Page();
		page.setModified(new Date(Long.parseLong(getValue(input))));
		page.setAuthor(getValue(input));
		page.setVersion(Integer.parseInt(getValue(input)));
		page.setName(getValue(input));

		confirmSeperator(input);
		page.setRaw(getTextData(input));
		
		page.setHTML(getTextData(input));
		
		// get all the links, linkText \t linkType \t url newline
		// until we get the separator
		
		ArrayList list = new ArrayList();
		String line = input.readLine();
		// The links section ends at a separator or at end of input. A line with fewer than three
		// tab fields throws NoSuchElementException and the whole read fails.
		while (line != null && !line.equals(SEPERATOR) ) {
			// each line is a LinkInfo object
			StringTokenizer tok = new StringTokenizer(line,"\t");
			String linkText = tok.nextToken();
			String type = tok.nextToken();
			String href = tok.nextToken();
			list.add(new LinkInfo(linkText,type,href));
			line = input.readLine();
		}
		LinkInfo[] links = new LinkInfo[list.size()];
		list.toArray(links);
		page.setLinks(links);

		// read to the end
		line = input.readLine();
		while (line != null) {
			line = input.readLine();
		}

		input.close();
		return page;
	}

	// get the right side of the name = value pair
	private String getValue(BufferedReader input) throws IOException
	{
		String line = input.readLine();
		// Without "=", indexOf is -1 and the whole trimmed line is returned; at end of input line
		// is null and this throws.
		int spot = line.indexOf("=");
		return line.substring(spot + 1).trim();
	}

	// make sure we get the separator token
	private void confirmSeperator(BufferedReader input) throws Exception
	{
		String line = input.readLine();
		if (!line.equals(SEPERATOR)) {
			throw new Exception("Expected SEPERATOR not found!");
		}
	}

	// get all the text until we get back to the separator
	private String getTextData(BufferedReader input) throws Exception
	{
		String line;
		// Every line gets "\n" back, so the returned text always ends with a newline and CRLF line
		// ends become LF.
		StringBuffer buf = new StringBuffer (20000);
		line = input.readLine();
		while (line != null && !line.equals(SEPERATOR) ) {
			buf.append(line);
			buf.append("\n");
			line = input.readLine();
		}
		return buf.toString();
	}

	private void addToCache(String name,int version,Page page)
	{
		mCache.addElement(makeKey(name,version),page);
		// store last version too
		if (version == Page.CURRENT_VERSION) {
			// The latest page is cached under both keys, e.g. "Foo.-1" and "Foo.4", so asking for
			// version 4 also hits the cache.
			mCache.addElement(makeKey(name,page.getVersion()),page);
		}
	}
	
}
