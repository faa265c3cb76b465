/*
 * Hosts the mirroring process inside a servlet container. The first init builds Main and registers
 * an RPCHandler over Main's storage on an XML-RPC server. It can also start a full pull, and it
 * runs Main.loop on a background thread. POST bodies go to the XML-RPC server, GET receives a
 * plain-text refusal, and destroy asks the loop to stop.
 */
package org.zennono.hoop;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.xmlrpc.XmlRpcServer;

/** 
 * Servlet implementation.
 */
public class RPCServlet extends HttpServlet
{
	/**
	 * Apache XML-RPC maps the handler name as a prefix, so clients call methods as
	 * "wiki.<method>".
	 */
	public static final String XMLRPC_PREFIX = "wiki";
	
	/**
	 * Static, so every servlet instance shares one server, one Main and one loop thread.
	 */
	private static XmlRpcServer m_xmlrpcServer = null;
	private static Thread mHoopThread = null;
	private static Main mHoopMain = null;
	
    public void init( ServletConfig pConfig ) throws ServletException
    {
        super.init( pConfig );
        
        System.out.println("Starting Hoop servlet init().");
        // The static fields are shared by every instance. This guard creates Main, the RPC server
        // with its handler and the loop thread only once.
        if(mHoopMain == null)
        {
	        m_xmlrpcServer = new XmlRpcServer();
	        mHoopMain = new Main();
	        mHoopMain.init();
			RPCHandler handler = 
				new RPCHandler(mHoopMain.getStorage());
	        
	        // Logs each init parameter name and value, for diagnostics only.
	        Enumeration e = pConfig.getInitParameterNames();
	        while(e.hasMoreElements())
	        {
	        	String name = (String)e.nextElement();
	        	System.out.println("init name = " + name);
	        	System.out.println("init value = " + pConfig.getInitParameter(name));
	        }
	        
	        // fullpull starts a full pull cache/update of the wiki
	        if("true".equals(pConfig.getInitParameter("fullpull")))
	        {
				mHoopMain.log("Starting full pull of targeted Wiki.");
	        	// This runs before the loop thread starts, so loop sees the pull in progress on
	        	// its first pass; loop sets mNextUpdate before fullPull reads it.
	        	mHoopMain.startFullPull();
				mHoopMain.log("Full pull of targeted Wiki started.");
	        }
	        
			try
			{
				m_xmlrpcServer.addHandler( XMLRPC_PREFIX, handler );
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				throw new ServletException("No RPC interface for Hoop!", ex);
			}
				        
			// Main.loop blocks until closing, so it runs on its own thread to let init return.
			mHoopThread = new Thread(
				new Runnable()
				{
					public void run()
					{
						mHoopMain.loop();
					}
				}
			);
			mHoopThread.start();
        }
		System.out.println("Ending Hoop servlet init().");
    }
    
    /**
     * Process POST requests only
     */
    public void doPost( HttpServletRequest pRequest, HttpServletResponse pResponse )
        throws ServletException
    {
    	String now = (new Date()).toString();
        System.out.println("Received POST to RPCServlet at " + now );
        try
        {
            // The server parses the request XML, dispatches to the handler and returns the encoded
            // response bytes, whose count sets the content length.
            byte[] result = m_xmlrpcServer.execute(pRequest.getInputStream());
            pResponse.setContentType( "text/xml; charset=utf-8" );
            pResponse.setContentLength( result.length );
            OutputStream output = pResponse.getOutputStream();
            output.write( result );
            output.flush();
            System.out.println("Responded to POST to RPCServlet at " + now );
        }
        catch(Exception ex )
        {
        	ex.printStackTrace();
            throw new ServletException("Failed to build RPC result", ex);
        }
    }
    
    /**
     * We do not allow access of the RPC through an HTTP GET,
     * but the balk is soft and we return information on an
     * incoming call that is not of the POST form.
     */
    public void doGet(HttpServletRequest pRequest, HttpServletResponse pResponse)
        throws ServletException
    {
        System.out.println("Received HTTP GET to RPCServlet");
        try
        {
            String msg = "We do not support HTTP GET here.  Sorry.";
            pResponse.setContentType("text/plain");
            pResponse.setContentLength(msg.length());
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(pResponse.getOutputStream()));
            writer.print(msg);
            writer.flush();
        }
        catch(IOException ex)
        {
            throw new ServletException("Failed to build RPC result", ex);
        }
    }
    
    /**
     * Sets the closing flag and then interrupts the thread so that a loop sleeping between updates
     * wakes and exits.
     */
    public void destroy()
    {
    	super.destroy();
    	if(mHoopMain != null)
    	{
    		System.out.println("Ending Hoop looping thread...");
    		mHoopMain.closing();
    		mHoopThread.interrupt();
    	}
    }
}
