package com.sun.portal.netmail.servlet;

import com.sun.portal.netmail.protocol.Preferences;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// The base of the sessions NetMailServlet dispatches to.  Everything
// that concerns the user (sign-in, profile, strings, logging) is
// handed on to the session's NetMailContext.
abstract class NetMailSession
{
    // the servlet that holds this session
    NetMailServlet owner;

    NetMailContext context;

    private static int lastId = 0;

    // never starts with "new", which the servlet reads as a class to create
    private String id = newId();

    private long lastAccessed;

    private String htmlCharset;

    /**
     * Synchronized because lastId is shared by every session, so two sessions made at once never
     * get the same id. The first id is "1", and ids are plain decimal counts.
     */
    private static synchronized String newId()
    {
	return String.valueOf (++lastId);
    }

    public abstract void doGet (HttpServletRequest req, Hashtable params, HttpServletResponse resp)
	throws ServletException, IOException;

    public abstract void doPost (HttpServletRequest req, Hashtable params, HttpServletResponse resp)
	throws ServletException, IOException;

    public abstract void close();

    void setOwner (NetMailServlet owner)
    {
	this.owner = owner;
    }

    NetMailServlet getServlet()
    {
	return owner;
    }

    /**
     * The link runs both ways: the context is told which session now owns it.
     */
    void setContext (NetMailContext context)
    {
	this.context = context;
	context.setSession (this);
    }

    boolean updateContext (HttpServletRequest req) throws ServletException
    {
	return context.updateContext (req);
    }

    boolean isValid()
    {
	return context.isValid();
    }

    String getId()
    {
	return id;
    }

    void setLastAccessed (long time)
    {
	lastAccessed = time;
    }

    long getLastAccessed()
    {
	return lastAccessed;
    }

    // The charset of this session's HTML pages: the request's own where
    // it names one, else the one of the user's resources.
    void determineHTMLCharset (HttpServletRequest req)
    {
	// The servlet API gives null here when the request names no encoding.
	htmlCharset = req.getCharacterEncoding();
	if (htmlCharset == null)
	    htmlCharset = getString ("iwtNetMail-charset");
    }

    String getHTMLCharset()
    {
	return htmlCharset;
    }

    /**
     * Null when the web application sets no staticContext init parameter.
     */
    String getStaticUrl()
    {
	return owner.getServletContext().getInitParameter ("staticContext");
    }

    // The first value of a query parameter, or dfl when it is missing.
    String getArg (Hashtable params, String name, String dfl)
    {
	String[] values = (String[])params.get (name);
	if (values == null || values.length == 0)
	    return dfl;
	return values[0];
    }

    /**
     * Writes one key=value line per key, including keys the bundle inherits from its parents.
     * Values are written as they are, without escaping.
     */
    void printResourceBundle (PrintWriter out, ResourceBundle bundle)
    {
	for (Enumeration e = bundle.getKeys(); e.hasMoreElements();) {
	    String key = (String)e.nextElement();
	    out.println (key + "=" + bundle.getString (key));
	}
	out.flush();
    }

    String getString (String key)
    {
	return context.getString (key);
    }

    String getString (String key, Object args[])
    {
	return context.getString (key, args);
    }

    Locale getUserLocale()
    {
	return context.getUserLocale();
    }

    String getHelpURL (String page)
    {
	return context.getHelpURL (page);
    }

    String getExitHTML()
    {
	return context.getExitHTML();
    }

    Preferences loadPreferences()
    {
	return context.loadPreferences();
    }

    boolean savePreferences (Preferences prefs)
    {
	return context.savePreferences (prefs);
    }

    Hashtable loadPab()
    {
	return context.loadPab();
    }

    boolean savePab (Hashtable pab)
    {
	return context.savePab (pab);
    }

    void log (String key, Object args[])
    {
	context.log (key, args);
    }

    void debug (String s)
    {
	context.debug (s);
    }

    void error (String s)
    {
	context.error (s);
    }

    /**
     * Only the exception's toString is passed on, not its stack trace.
     */
    void error (String s, Exception e)
    {
	context.error (s + ": " + e);
    }
}
