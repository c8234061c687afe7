package com.sun.portal.netmail.servlet;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// A driver for the NetMail front end package.  It dispatches requests
// to the appropiate NetMailSession object.
public class NetMailServlet extends HttpServlet
{
    // entire package name that contains this file
    private final String packageName = "com.sun.portal.netmail.servlet";

    // all currently open sessions, indexed by their ids, an
    // instance of NetMailSession
    private Hashtable sessions = new Hashtable();

    /**
     * Filled from the first session created. Error pages written before that show an empty title
     * and message.
     */
    private String title = "";
    private String badContextMsg = "";
    private long lastSessionCheck = System.currentTimeMillis();
    /**
     * 5 * 60 * 1000 = 300000 ms. Used both as the sweep interval and as the idle limit.
     */
    private static final long sessionCheckInterval = 5 * 60 * 1000;

    public void init (ServletConfig config) throws ServletException
    {
	super.init (config);
    }

    public void doGet (HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException
    {
	String url = req.getRequestURI();

	String query_string = req.getQueryString();

	// Append the query string to the url if there is one
	if (query_string != null && query_string.length() > 0)
	{
	    url = url + "?" + query_string;
	}

	// Strip off the first part of the request
	int servlet_index = url.indexOf ("NetMailServlet");

	// At least three characters must follow the servlet name; "NetMailServlet?a" is too short and
	// gets the welcome page.
	if ((servlet_index != -1) && (url.length() > (servlet_index + "NetMailServlet".length() + 2)))
	{
	    String request_class = null;

	    // If the servlet name is directly followed by the query, take everything after the '?'
	    if (url.charAt(servlet_index + "NetMailServlet".length()) == '?')
	    {
		// e.g. ".../NetMailServlet?nsid=abc" gives "nsid=abc".
		request_class = url.substring (servlet_index + "NetMailServlet".length() + 1);
    	    }
	    else {
		int lastslash_index = url.lastIndexOf("/");
		// No slash after the one that follows the servlet name: the rest is the request
		if (lastslash_index <= servlet_index + "NetMailServlet".length())
		    lastslash_index = url.length();

		// e.g. ".../NetMailServlet/nsid=abc/x" gives "nsid=abc". The text after the last slash is
		// dropped.
		request_class = url.substring (servlet_index + "NetMailServlet".length() + 1, lastslash_index);
    	    }

	    Hashtable params = ParseQueryString.parse (request_class);
	    NetMailSession session = getSession (req, params, resp);

	    if (session != null)
		session.doGet (req, params, resp);
	    return;
	}
	else {
	    ServletOutputStream out = resp.getOutputStream();
	    resp.setContentType ("text/html");
	    out.println ("<html><body text=#000000 bgcolor=#FFFFFF><p>Welcome to NetMail.</body></html>");
        }
    }

    /**
     * Only the query string selects the session. The body is left for the session to read.
     */
    public void doPost (HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException
    {
	// Parse the QUERY_STRING
	Hashtable params = ParseQueryString.parse (req.getQueryString());

	NetMailSession session = getSession (req, params, resp);

	if (session != null)
	    session.doPost (req, params, resp);
    }

    // Returns the session named by the nsid parameter, creating a new
    // one when the id starts with "new".  Returns null after writing an
    // error page if the session or its context is not valid.
    synchronized NetMailSession getSession (
	HttpServletRequest req,
	Hashtable params, HttpServletResponse resp)
	throws ServletException, IOException
    {
	// Exactly one nsid value is required.
	String[] id = (String[])params.get ("nsid"); // session id

	if (id == null || id.length != 1)
	    throw new ServletException (
		"bad request query string: " + req.getQueryString()
	    );

	String session_name = null;

	// Prevent caching of anything in the netmail servlet
	resp.setHeader ("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");

	String session_id = id[0];

	// Remove the nsid from the query string hash table since we don't want it there.
	params.remove ("nsid");

	String java_class_name = null;

	// "new" plus a class name creates a session, e.g. "newInstallSession" loads
	// com.sun.portal.netmail.servlet.InstallSession.
	if (session_id.startsWith ("new"))
	{
	    try
	    {
		checkForExpiredSessions();

		session_name = session_id.substring (3);

		java_class_name = packageName + "." + session_name;

		NetMailSession session = (NetMailSession)Class.forName(java_class_name).newInstance();

		session.setOwner (this);

		// Set the session's context
		String[] context = (String[])params.get("context");

		if( context == null )
		{
			context = new String[] { "PortalServerContext" };
		}

		java_class_name = packageName + "." + context[ 0 ];
		NetMailContext netmail_context = (NetMailContext)Class.forName(java_class_name).newInstance();
		session.setContext( netmail_context );

		// Must run before the charset and strings are read. A session whose context fails is never
		// stored.
		boolean ok = session.updateContext (req);

		session.determineHTMLCharset (req);

		if (title.equals ("")) {
			title = session.getString ("ns.a");
			badContextMsg = session.getString ("ns.b");
		}

		if( ok == false )
		{
		    resp.setContentType ("text/html");
		    ServletOutputStream out = resp.getOutputStream();
		    out.println ("<html><head><title>" + title + "</title></head>");
		    out.println ("<body text=#000000 bgcolor=#FFFFFF>");
		    out.println (badContextMsg);
		    out.println ("</body></html>");

		    return null;
		}

		session.setLastAccessed (System.currentTimeMillis());
		// Stored only after the context was accepted.
		sessions.put (session.getId(), session);

		return session;		
	    }
	    catch (Exception e)
	    {
		System.out.println ("NetMailServlet.getSession: " + e);
		e.printStackTrace();
		// Any failure, such as an unknown class or a wrong type, becomes a ServletException.
		throw new ServletException ("NetMailServlet.getSession" + e);
	    }	    
	}

	// See if the session has expired by any chance.  If so,
	// return an HTML page indicating that the session is not
	// valid.  Otherwise, validate the session with the
	// webtop package, and return the NetMailSession object.

	checkForExpiredSessions();

	NetMailSession session = (NetMailSession)sessions.get (session_id);

	// Session might be null if the servlet was unloaded and reloaded.

	if (session == null || session.updateContext (req) == false)
	{
	    // Data clients posting application/x-netmail-data get a distinct content type, so they can
	    // tell an expired session from a normal reply.
	    if (req.getMethod().equalsIgnoreCase ("POST") &&
		"application/x-netmail-data".equals (req.getContentType()))
	    {
		resp.setContentType ("application/x-netmail-timeout");
	    }
	    else
	    {
		resp.setContentType ("text/html");
	    }

	    ServletOutputStream out = resp.getOutputStream();
	    out.println ("<html><head><title>" + title + "</title></head>");
	    out.println ("<body text=#000000 bgcolor=#FFFFFF>");
	    out.println (badContextMsg);
	    out.println ("</body></html>");

	    return null;
	}

	session.setLastAccessed (System.currentTimeMillis());

	return session;
    }

    // Called by NetMailSession objects when they've logged off
    // and should be removed from further processing, and
    // be garbage collected.
    synchronized void removeSession (NetMailSession s)
    {
	// Guarded so close runs only once per session, even if removal is requested twice.
	if (sessions.containsKey (s.getId()))
	{
	    s.close();
	    sessions.remove (s.getId());
	}
    }

    /**
     * Runs at most once per interval. Invalid sessions are removed; idle ones are closed but stay
     * in the map. Callers hold the servlet lock through getSession.
     */
    void checkForExpiredSessions()
    {
	// Perform expiration tasks on all sessions regularly.

	if ((System.currentTimeMillis() - lastSessionCheck) < sessionCheckInterval)
	    return;

	lastSessionCheck = System.currentTimeMillis();

	// Iterates a copy because removeSession changes the map during the loop.
	Enumeration e = ((Hashtable)sessions.clone()).elements();

	while (e.hasMoreElements())
	{
	    NetMailSession session = (NetMailSession)e.nextElement();

	    if (!session.isValid())
	    {
		// Sessions that are no longer valid are removed.

		session.debug ("removing session " + session.getId() +
		    " because it is no longer valid");
		removeSession (session);
	   }
	   else if ((System.currentTimeMillis() - session.getLastAccessed()) >
			sessionCheckInterval)
	   {
		// session has been idle too long, close it
		session.close();
	   }
	}
    }


}
