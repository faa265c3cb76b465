package org.zennono.hula.apps;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.xmlrpc.XmlRpcException;
import org.zennono.hula.rpcclient.PageInfo;
import org.zennono.hula.rpcclient.RPCClient;
import org.zennono.hula.rpcclient.UnsupportedWikiRPCException;
import org.zennono.hula.utils.HulaTextUtil;
import org.zennono.hula.utils.VersionUtil;

/**
 * Class: EmailGenerator.java<br>
 *<p>
 * Example: java EmailGenerator [props-file]
 * <p>
 * The following parameters <i>must</i> be filled in accurately for this to have any chance of working
 * at all.<br>
 * <ul>
 * <li>wiki.url - URL of the Wiki.  An example would be "http://wiki.example/cgi-bin/xml".</li>
 * <li>addresspage - Name of the address page.  Since this app doesn't check authentication requirements
 * you should make this a page that wouldn't be edited by everyone.  The default is "NotificationList".</li>
 * <li>mail.server.smtp - Name of your smtp server.</li>
 * </ul>
 * <p>
 * The following parameters are totally optional, but profitable:<br>
 * <ul>
 * <li>mail.subject - Customize your subject.</li>
 * <li>message.preamble - Put specific text at the beginning of the message.</li>
 * <li>message.ending - Put specific text at the end of the message.</li>
 * <li>message.justify - Wrap the message to this width.  A value of 0 or less means no wrapping.</li>
 * </ul>
 * <p>
 * The following parameters are less important but still can make big differences:<br>
 * <ul>
 * <li>uselocaltime - Use local time or UTC time for computing when to send each person their email.</li>
 * </ul>
 * <p>
 * The following cosmetic parameters are all MessageFormat compatible, which means if you want to
 * include a quote, you have to "quote" it with another quote, like '' for a single quote.  Be careful!<br>
 * <ul>
 * <li>message.itemstart - This goes on a line before every item in the email.</li>
 * <li>message.urlpattern - URL of each item in the email.  The entry "{0}" will be replaced by the
 *     page name.</li>
 * <li>message.beforechanges - Explanatory text before the message's body text section.  Put static
 *     text in here, and if you want to delimit the body section you have to do this.</li>
 * <li>mail.from - The "from" address.  If there are delivery errors, they'll come from this address.</li>
 * </ul>
 * <p>
 * The following parameters are more technical cosmetics that probably don't need to be changed.<br>
 * <ul>
 * <li>entry.allrecentindicator - The name to represent a request to show all recently edited pages.
 *     Change it only if it would make sense in your Wiki.</li>
 * <li>entry.wholepageindicator - The indicator suffix to use if you want a whole page listed.
 *     It can also follow the "allrecentindicator" entry to get all recently edited pages in full.
 *     A page can be excluded with the "-" prefix.</li>
 * </ul>
 */
public class EmailGenerator
{
    /**
     * Checks once an hour for addresses due at that hour and sends their emails.
     */
    public static void main(String[] args)
    {
        String propFile = PROPERTIES_FILE;
        if (args.length > 0)
            propFile = args[0];
        System.out.println("propFile = "+propFile);
        
        boolean worked = false;
        
        try
        {
            // This first connection only reports whether the server is reachable; on failure the
            // hourly loop below still starts.
            new EmailGenerator(true,propFile);
	        System.out.println("Able to connect to Wiki server. Waiting for time to send...");
        }
        catch(Exception e)
        {
            System.out.println("Unable to connect to Wiki server. Stack Trace is:");
            e.printStackTrace();
    	}
        
        try
        {
            // First check is the next whole hour: at 14:37:12 it is 15:00:00.
            Calendar checkTimes = Calendar.getInstance();
            checkTimes.add(Calendar.HOUR,1);
            checkTimes.set(Calendar.MINUTE,0);
            checkTimes.set(Calendar.SECOND,0);
            System.out.println("Next check at "+checkTimes.getTime().toString());

            while (true)
            {
	            Calendar now = Calendar.getInstance();
	            // there is possibility of multiple hour gaps
	            while (checkTimes.getTime().getTime() <= now.getTimeInMillis())
	                checkTimes.add(Calendar.HOUR,1);
	            
	            while (now.before(checkTimes))
	            {
	                try
	                {
		                // The extra 10 ms wakes the thread just past the boundary so
		                // now.before(checkTimes) turns false; an early or interrupted wake simply
		                // loops.
		                long waitTime = checkTimes.getTime().getTime() - now.getTimeInMillis() + 10;
		                Thread.sleep(waitTime);
	                }
	                catch(InterruptedException e) {}
	                now = Calendar.getInstance();
	            }
	            // Advanced before sending, so the next wait is for the following hour however long
	            // the retries below take.
	            checkTimes.add(Calendar.HOUR,1);

            	worked = false;
            	// Retries every three minutes until a send pass completes. A new instance is built
            	// each time, so the properties file is reread and edits take effect without a
            	// restart.
            	while (!worked)
            	{
		            try
		            {
		                EmailGenerator eg2 = new EmailGenerator(false,propFile);
		                eg2.sendNewEmails();
		                worked = true;
		            }
		            catch(Exception e)
		            {
		                System.out.println((new Date()).toString()+": Unable to contact server.\n" +
		                        "Exception was: " + e.toString());
		                System.out.println("Server may be down, will try again in three minutes.");
		                System.out.println("Stacktrace is:");
		                e.printStackTrace();
		                Thread.sleep(3*60*1000);
		            }
                }
	            System.out.println("Next check at "+checkTimes.getTime().toString());
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads the properties file and connects to the server.
     */
    public EmailGenerator(boolean verbose, String propFile) throws IOException, XmlRpcException, UnsupportedWikiRPCException
    {
        // read in the properties file
        mProps = new Properties();
        FileInputStream fis = new FileInputStream(propFile);
        mProps.load(fis);
        fis.close();

        // cook out the server URL
        String serverURL = mProps.getProperty(SERVER_URL);
        // Without a URL mClient stays null, and sendNewEmails then returns without sending
        // anything.
        if (serverURL == null)
        {
            System.out.println("Cannot create email. Please set the '"+
                SERVER_URL+"' property in the '"+PROPERTIES_FILE+"' file.");
            return;
        }
        
        if (verbose)
            System.out.println("Attempting to contact Wiki Server at '"+serverURL+"'...");
        mClient = new RPCClient(serverURL);
    }

    /**
     * Perform entire process, including sending.  Need to set an Rcpclient in mClient before
     * calling.
     */
    public void sendNewEmails()
    throws MalformedURLException, IOException, XmlRpcException
    {
        // cause setEmailList to work
        if (mClient == null)
            return;
            
        setEmailList();
        // With no addresses due this hour, recent changes are not fetched at all.
        if (mAddresses.size() == 0)
            return;

	    // print email list
        Iterator list = mAddresses.keySet().iterator();
        while (list.hasNext())
        {
            System.out.println(list.next());
        }
                
        // determine pages that have been updated since yesterday
        PageInfo[] pages = getRecentPages();
        
        if (pages.length == 0)
            return;
        
        String allRecentIndicator = mProps.getProperty(ALLRECENTINDICATOR,"RecentChanges");
        String wholePageIndicator = mProps.getProperty(WHOLE_PAGE_INDICATOR,"!");
        
        // do lookup
        Iterator iterator = mAddresses.keySet().iterator();
        while (iterator.hasNext())
        {
            String currAddress = (String)iterator.next();
            List patterns = (List)mAddresses.get(currAddress);
            // these flags indicate whether all recent pages have been requested.
            boolean allRecent = patterns.contains(allRecentIndicator) || patterns.contains(allRecentIndicator+wholePageIndicator);
            boolean allRecentFullText = patterns.contains(allRecentIndicator+wholePageIndicator);
            ArrayList deltas = new ArrayList();
            ArrayList wholepages = new ArrayList();
            for (int i = 0; i < pages.length; i++)
            {
                PageInfo page = pages[i];
                String pageName = page.getName();
                // if flag then all pages pass except the ones that fail
                if (allRecent)
                {
                    // don't show a page that has a "-" prefix
                    if (!patterns.contains("-"+pageName))
                    {
                        // applicable if full text requested and this page is not a special negative.
                        if ((allRecentFullText && !patterns.contains(pageName)) ||
                            patterns.contains(pageName + wholePageIndicator))
                          wholepages.add(page);
                        else
                          deltas.add(page);
                    }
                }
                // otherwise only show pages specified
                else
                {
                    // A page listed both bare and with the suffix appears in both sections.
                    if (patterns.contains(pageName))
                       deltas.add(page);
                    if (patterns.contains(pageName + wholePageIndicator))
                       wholepages.add(page);
                }
            }
            // Addresses with no matching pages get no email.
            if ((deltas.size() > 0) || (wholepages.size() > 0))
            {
                PageInfo[] dlt = new PageInfo[deltas.size()];
                deltas.toArray(dlt);
                PageInfo[] wp = new PageInfo[wholepages.size()];
                wholepages.toArray(wp);
                String message = makeEmailText(dlt, wp);
	            sendEmail(message,currAddress);
            }
        }
    }

    /**
     * From the address page, determine the email addresses to which this program will send.
     */
    public void setEmailList() throws IOException, XmlRpcException
    {
        try
        {
            Calendar now = Calendar.getInstance();
            String tempString = mProps.getProperty(USE_LOCAL_TIME);
            // Only "yes", in any case, selects local time; anything else, or no setting, means
            // UTC.
            boolean useLocalTime = ((tempString != null) && tempString.equalsIgnoreCase("yes"));
            if (useLocalTime)
                now.setTime(new Date());
            else
                now.setTime(RPCClient.localToUTC(new Date()));
            int currentHour = now.get(Calendar.HOUR_OF_DAY);
            System.out.println("Current "+(useLocalTime?"local":"UTC")+" hour = "+currentHour);
            
            // The map is rebuilt on every call, so only lines for the current hour survive.
            mAddresses = new HashMap();
            String page_name = mProps.getProperty(EMAIL_PAGE_NAME,"NotificationList");
            String rawPage = mClient.getPage(page_name);
            // A missing address page leaves the map empty, so no emails go out.
            if (rawPage == null)
            {
                System.out.println("Page '"+page_name+"' is empty!");
                return;
            }

            BufferedReader input = new BufferedReader(new StringReader(rawPage));

            // Creates address map with lists of page entries
            for (String currLine = input.readLine(); currLine != null; currLine = input.readLine())
            {
                StringTokenizer tok = new StringTokenizer(currLine);
                if (tok.hasMoreTokens())
                {
                    String currItem = tok.nextToken();
                    // The expected line form is "* user domain hour pattern...", for example "*
                    // name host.tld 7 FooPage RecentChanges".
                    if (currItem.equals("*") && tok.countTokens() >= 2)
                    {
                        // in the form you would expect
                        String userName = tok.nextToken();
                        String domain = tok.nextToken();
                        // this should have a period, and should have at least a time and a pattern
                        if (domain.indexOf(".") >= 0 && tok.hasMoreTokens())
                        {
                            // if not a time, check is skipped quietly
                            try
                            {
	                            int mailTime = Integer.parseInt(tok.nextToken());
                                // Lines for other hours are skipped. A line with an hour but no
                                // patterns is still stored with an empty list, which later matches
                                // nothing.
                                if (mailTime != currentHour)
                                    continue;

	                            // collect all the page entries
	                            ArrayList patterns = new ArrayList();
	                            while (tok.hasMoreTokens())
	                            {
	                                patterns.add(tok.nextToken());
	                            }
	                            // added at the last possible moment to ensure it was the right hour
	                            // and an actual email was intended
	                            String currAddress = userName+"@"+domain;
	                            // A later line for the same address replaces the earlier one.
	                            mAddresses.put(currAddress,patterns);
                            }
                            catch (NumberFormatException e)
                            {
                                
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            // Passed on, so the hourly loop tries this hour again instead of counting it as sent.
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Method: getRecentPages
     * <br>
     * Get all pages that were updated within the last 24 hours.
     *
     * @return the pages as PageInfo array
     */
    public PageInfo[] getRecentPages()
    throws IOException, XmlRpcException
    {
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());
          // Cutoff is one calendar day back from now.
          now.add(Calendar.DAY_OF_MONTH,-1);
          return mClient.getRecentChanges(now.getTime());
    }

    /**
     * Create the email text.  Will return either a wrapped version or unwrapped version of
     * the text depending on whether the property JUSTIFY_WIDTH is set to a value larger than 0.
     * JUSTIFY_WIDTH defaults to 0, which means no wrapping.
     */
    public String makeEmailText(PageInfo[] deltas, PageInfo[] wholePages)
    throws IOException, XmlRpcException
    {
        
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());
          // Diffs are taken against each page as of one day ago, which is computed here separately
          // from the cutoff in getRecentPages.
          now.add(Calendar.DAY_OF_MONTH,-1);
        Date yesterday = now.getTime();

        StringBuffer buf = new StringBuffer();
        buf.append(mProps.getProperty(PREAMBLE,"These pages have changed in the last 24 hours:"));
        buf.append("\n");
        // each part of this loop does one thing, so it ends up kind of dense.
        Object[] urlArray = new Object[1];
        for (int i = 0; i < deltas.length; i++)
        {
            // first line tells the chapter and verse.
            PageInfo currPage = deltas[i];
            // Null means the page did not exist yesterday, so it is marked new and its full raw
            // text is sent.
            PageInfo oldPage = mClient.getPageInfoAsOf(currPage.getName(),yesterday);

            buf.append(mProps.getProperty(ITEMSTART,"------------------------"));
            buf.append("\n");

            urlArray[0] = currPage.getName();
            // MessageFormat replaces "{0}" with the page name, so single quotes in the pattern
            // must be doubled.
            buf.append(MessageFormat.format(mProps.getProperty(ITEMURLPATTERN,"{0}"),urlArray));
            if (oldPage == null)
                buf.append("  (new page)");
            buf.append("\n");

            List authors = null;
            try
            {
                // On a server error the author list and body of this item are left out.
                authors = currPage.interveningAuthors(oldPage);
            }
            catch(XmlRpcException e)
            {
                buf.append("Unable to show due to internal error in server.");
                continue;
            }
            // Authors are joined as "by (A, B)".
            if (authors.size() > 0)
            {
                boolean first = true;
                buf.append("by (");
                Iterator iterator = authors.iterator();
                while (iterator.hasNext())
                {
                    String currAuthor = (String)iterator.next();
                    if (first)
                        first = false;
                    else
                        buf.append(", ");
                    buf.append(currAuthor);
                }
                buf.append(")");
                buf.append("\n");
            }
            
            buf.append(mProps.getProperty(ITEMBEFORECHANGES,""));
            buf.append("\n");

            if (oldPage == null)
                buf.append(currPage.getRawPage());
            else
            {
	            String changes = VersionUtil.diff(oldPage,currPage);
                buf.append(changes);
            }
            buf.append("\n");
        }
        buf.append("\n");

        // whole pages, recently changed
        for (int i = 0; i < wholePages.length; i++)
        {
            PageInfo currPage = wholePages[i];

            buf.append(mProps.getProperty(ITEMSTART,"------------------------"));
            buf.append("\n");

            urlArray[0] = currPage.getName();
            buf.append(MessageFormat.format(mProps.getProperty(ITEMURLPATTERN,"{0}"),urlArray));
            buf.append("\n");

            buf.append(mProps.getProperty(ITEMBEFORECHANGES,""));
            buf.append("\n");
            buf.append(currPage.getRawPage());
            buf.append("\n");
        }
        buf.append("\n");

        buf.append(mProps.getProperty(ENDING,"Go to this Wiki to add or remove your name from the email list, or to change your settings."));
        buf.append("\n");

        String text = buf.toString();
        
        int justify_width = 0;
        String justifyStr = null;
        try
        {
        	justifyStr = mProps.getProperty(JUSTIFY_WIDTH);
        	if (justifyStr != null)
        		justify_width = Integer.parseInt(justifyStr);
        }
        catch(NumberFormatException e)
        {
        	// A non-numeric width leaves justify_width at 0, so the text is not wrapped.
        	System.out.println("Unusable message.justify, ignoring."+justifyStr);
        }
        
        // Only produce justified text if the parameter property is positive.
        if (justify_width > 0)
        	text = HulaTextUtil.justify(text,justify_width);
        
        return text;
    }

    /**
     * Send an email, addressed to the address in the String, with the message contained
     * within it.
     */
    public void sendEmail(String message, String address)
    {
        try
        {
	        Properties props = new Properties();
	        // Session.getDefaultInstance returns one JVM-wide session made on its first call, so a
	        // host changed later in the file is not picked up by this process.
	        props.put("mail.smtp.host", mProps.getProperty(MAILSERVER));

	        Session session = Session.getDefaultInstance(props, null);
	        session.setDebug(DEBUG);
	
	        Message msg = new MimeMessage(session);
	        String myAddress = mProps.getProperty(MAILFROM);
	        msg.setFrom(new InternetAddress(myAddress));
	        msg.setRecipient(Message.RecipientType.TO,new InternetAddress(address));
	        msg.setSubject(mProps.getProperty(MAILSUBJECT));
	        msg.setSentDate(new Date());
	        msg.setText(message);
	        Transport.send(msg);
        }
        catch(Exception e)
        {
            // Send failures are only logged; the remaining addresses are still processed and the
            // hour counts as done.
            e.printStackTrace();
        }
    }

    /**
     * Used when no file is named on the command line.
     */
    private static final String PROPERTIES_FILE = "emailgenerator.properties";

    private static final String EMAIL_PAGE_NAME = "addresspage";

    private static final String USE_LOCAL_TIME = "uselocaltime";
    private static final String SERVER_URL = "wiki.url";
    
    private static final String PREAMBLE = "message.preamble";
    private static final String ITEMSTART = "message.itemstart";
    private static final String ITEMURLPATTERN = "message.urlpattern";
    private static final String ITEMBEFORECHANGES = "message.beforechanges";
    private static final String ENDING = "message.ending";

    private static final String JUSTIFY_WIDTH = "message.justify";

    private static final String MAILSERVER = "mail.server.smtp";
    private static final String MAILFROM = "mail.from";
    private static final String MAILSUBJECT = "mail.subject";

    private static final String ALLRECENTINDICATOR = "entry.allrecentindicator";
    private static final String WHOLE_PAGE_INDICATOR = "entry.wholepageindicator";

    /**
     * Turns on JavaMail session debug output.
     */
    public static final boolean DEBUG = false;
    
    // dictionary keyed on the mail address, with the rules in it.
    // this indicates the rules for whom to send an email to and what.
    private HashMap mAddresses = null;
    // this is the wiki client
    private RPCClient mClient = null;
    private Properties mProps = null;
}
