/*
 * Manual checks of the wiki RPC client. main builds one client against a fixed endpoint and runs
 * one probe, which prints what the client returns to standard output. Any client or network
 * failure reaches main as an exception and only its stack trace is printed.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.xmlrpc.XmlRpcException;
import org.zennono.hula.rpcclient.LinkInfo;
import org.zennono.hula.rpcclient.PageInfo;
import org.zennono.hula.rpcclient.RPCClient;
import org.zennono.hula.utils.HulaTextUtil;
import org.zennono.hula.utils.VersionUtil;

public class ClientTest
{
	public static void main(String[] pArgs)
	{
		try
		{
			RPCClient client = new RPCClient("http://wiki.example/JSPWiki/RPC2/");
			interveningTest(client);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private static void interveningTest(RPCClient pClient) 
		throws IOException, XmlRpcException
	{
		PageInfo page = pClient.getPageInfo("WikiRPCInterface");
		List intervening = page.interveningAuthors(0);
		for(Iterator iter = intervening.iterator(); iter.hasNext();)
		{
			// The list is raw, so each element is cast to String here, and a non-String entry
			// would throw ClassCastException.
			String s = (String) iter.next();
			System.out.println("s = " + s);
		}
	}

	private static void justifyTest(RPCClient pClient) 
		throws IOException, XmlRpcException
	{
		String text = pClient.getPage("ExampleUserPage");
		String result = HulaTextUtil.justify(text, 72);
		System.out.println(result);
	}
	
	private static void linkInfoTest(RPCClient pClient)
		throws IOException, XmlRpcException
	{
		LinkInfo links[] = pClient.listLinks("SandBox");
		for(int i = 0; i < links.length; i++)
		{
			LinkInfo link = links[i];
			System.out.println("link = " + link);
		}
	}
	
	/**
	 * Walks a page's history backwards one day at a time and prints the page state as of each day
	 * plus its difference from the next newer state, then the elapsed whole seconds.
	 */
	private static void asOfTest(RPCClient pClient)
		throws IOException, XmlRpcException
	{
			long start = System.currentTimeMillis();
			
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			Date time = cal.getTime();
			// prev starts as the current page, so the first diff compares the current page with
			// its state as of now.
			PageInfo prev = pClient.getPageInfo("ExampleUserPage");
			PageInfo pi = pClient.getPageInfoAsOf("ExampleUserPage", time);
			// The walk ends only when getPageInfoAsOf returns null for a date.
			while(pi != null)
			{
				System.out.print(time + ": ");
				System.out.println(pi);
				// Calendar.add moves back one day and rolls the month and year as needed, for
				// example the 1st of a month steps back to the last day of the previous month.
				cal.add(Calendar.DATE, -1);
				time = cal.getTime();
				System.out.println(VersionUtil.diff(pi, prev));
				prev = pi;
				pi = pClient.getPageInfoAsOf("ExampleUserPage", time);
			}
			
			long end = System.currentTimeMillis();
			long millis = end - start;
			// Integer division truncates, so 2500 ms prints as 2.
			long seconds = millis / 1000;
			System.out.println(seconds);
	}
}
