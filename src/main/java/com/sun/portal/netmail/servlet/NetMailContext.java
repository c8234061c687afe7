package com.sun.portal.netmail.servlet;

import com.sun.portal.netmail.protocol.Preferences;

import java.util.Hashtable;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Services a session obtains from its environment. The servlet creates the implementation by class
 * name from the "context" parameter, defaulting to PortalServerContext, so an implementation needs
 * a public no-argument constructor.
 */
interface NetMailContext
{
	// Gives the context an opportunity to set up its data
	// structures for the given session.
	void setSession (NetMailSession session);

	// @return preferences object, or null if not suceeded
	Preferences loadPreferences();

	boolean savePreferences (Preferences prefs);

	boolean isIMAPAttributesChanged();

	Hashtable loadPab();
	boolean savePab( Hashtable pab );

	String getString (String key);
	String getString (String key, Object args []);

	Locale getUserLocale();

	// From the resource locale, return a URL pointing to the zipfile
	// containing help files.
	String getHelpURL (String page);

	// From the resource locale, return a help link for
	//	the given Help filename and label.
	String getHelpLink( String page, String label );

	String getExitHTML();

	// @param key is a key to a message catalog
	// @param args is an array of objects to insert into the message from the catalog
	void log (String key);
	void log (String key, Object args []);

	// @param msg is just a log msg, no lookup.
	void debug( String msg );

	// @param msg is just a log msg, no lookup.
	void error( String msg );

	// @return false if the context is not valid for this request
	boolean updateContext (HttpServletRequest req)
		throws ServletException;

	/**
	 * Checked by the servlet's periodic sweep. A false result removes the session.
	 */
	boolean isValid();

	String getSessionID (HttpServletRequest req)
		throws ServletException;
}
