/*
 * Runs a multi-step web wizard that installs the NetMail client locally through an applet. doGet
 * checks the SSO token, then picks one page from the request parameters: a plain-text resource
 * bundle dump, the result page after the applet reports back, the applet page, or the introductory
 * form. doPost reads the submitted form, stores the user's choices in the session fields, and
 * either redirects back to doGet with a step flag or ends the session through the owner. Fields
 * such as targetdir, archivefile, context and problemMsg carry state from one request to the next,
 * so the steps share one session object.
 */
package com.sun.portal.netmail.servlet;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.iplanet.sso.SSOTokenManager;
import com.sun.portal.netmail.protocol.Preferences;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class InstallSession extends NetMailSession
{
	static final String clientName = "Webtop NetMail Installer";
	Preferences prefs;
	/**
	 * Set by doPost when a required field is empty; the next introductory page shows it once and
	 * then clears it.
	 */
	String problemMsg = null;
	/**
	 * Defaults shown in the introductory form until a POST overwrites them; the applet page passes
	 * both to the applet.
	 */
	String targetdir = "NetMail";
	String archivefile = "";
        /**
         * Taken from the first GET that carries a context parameter and kept for the rest of the
         * session; it is forwarded to the applet only when set.
         */
        String context;
        /**
         * These values fill the archive radio buttons, and archivefile is compared with them to
         * decide which button is pre-checked.
         */
        static  String CABfile = "nmui.cab";
        static  String JARfile = "nmui.jar";

	/**
	 * Synchronized because every step reads and writes the same instance fields.
	 */
	public synchronized void doGet (
		HttpServletRequest req,
		Hashtable params,
		HttpServletResponse resp)
		throws ServletException, IOException
	{
		// Each wizard step depends on session state, so the browser must not reuse an earlier
		// page.
		resp.setHeader ("Pragma", "no-cache");
		resp.setHeader ("Cache-control", "max-age=0");

		// Loaded once per session and then reused.
		if (prefs == null)  {
			prefs = loadPreferences();
		}


                // Only the first request that has the parameter sets context; later values are
                // ignored.
                if (context == null && null != params.get("context"))
                {
                    context = getArg(params, "context", null);
                }

		SSOToken ssoToken;
		SSOTokenManager manager = null;
		try
		{
			manager = SSOTokenManager.getInstance();
			ssoToken = manager.createSSOToken(req);

			// An invalid token gets a short error page and no wizard output.
			if( !manager.isValidToken(ssoToken) )
			{
				PrintWriter out = getWriter (resp);
				out.println ("<p><b> "+ getString("err.a") + "</b></p>");
				out.println ("</html>");
				out.close();
				return;
			}
		}
		catch( SSOException e )
		{
			e.printStackTrace();
			debug( "SSOException inside InstallSession - " + e );
			PrintWriter out = getWriter (resp);
			out.println ("<p><b>" + getString("err.b") + "</b></p>");
			out.println ("</html>");
			out.close();
			return;
		}

		// Resource requests are answered before getWriter is called, because getWriter would set
		// an HTML content type that would replace text/plain.
		if (params.get ("loadResources") != null) {
			resp.setContentType ("text/plain");
			String bundleName = "psNetMailInstaller";
			ResourceBundle bundle = ResourceBundle.getBundle (bundleName, getUserLocale());

			if (bundle == null) {
				throw new ServletException ("no resources for NetMail installer");
			}

			printResourceBundle (resp.getWriter(), bundle);
			return;

		} else if (params.get ("loadAppletResources") != null) {
			resp.setContentType ("text/plain");
			String bundleName = "psNetMailApplet";
			ResourceBundle bundle = ResourceBundle.getBundle (bundleName, getUserLocale());

			if (bundle == null) {
				throw new ServletException ("no resources for NetMail applet");
			}

			printResourceBundle (resp.getWriter(), bundle);
			return;
		}

		PrintWriter out = getWriter (resp);

		// Code "0" means the applet succeeded; this test must come before the general appletdone
		// branch, which treats any other code as a failure.
		if (params.get ("appletdone") != null &&
			getArg (params, "code", null).equals ("0"))
		{
			printBodyHeader (out);

			out.println ("<h3>"+ getString("is.l") + "</h3>");
			out.println ("<form method=POST action=\"" +
				req.getContextPath() +
				req.getServletPath() + "?nsid=" + getId() + "\">");

			// Windows Netscape 6 sees the start file as text, while other browsers get a run-now
			// checkbox.
			String agent = req.getHeader ("user-agent");
			if (agent != null && agent.indexOf ("Windows") != -1 && agent.indexOf ("Netscape6") != -1) {
				// Windows Netscape 6 gets the start file shown instead of
				// a "run now" checkbox, and only an exit button.
				out.println ("<table border=0 width=100%><tr><td><font color=" + 
					getString ("regular_text") + ">");
				out.println ("<p> "+ getString("is.m1"));
				String startfile = getArg (params, "startfile", null);
				out.println ("<p><b><u>" + escapeHTML (startfile) + "</u></b>");
				out.println ("<p>"+ getString("is.o"));

				out.println ("</font></td></tr>");
				out.println ("<tr><td><hr></td></tr><tr><td align=right>");
				out.println ("<input type=submit name=exit value=\"" + getString("is.p") + "\"></td></tr></table></form>");
			} else {

				out.println ("<table border=0 width=100%><tr><td><font color=" + 
					getString ("regular_text") + ">");
				out.println ("<p>"+ getString("is.m"));
				out.println ("<p><input type=checkbox name=runnow value=yes> "+ getString("is.n"));
				out.println ("<p>"+ getString("is.o"));

				out.println ("</font></td></tr>");
				out.println ("<tr><td><hr></td></tr><tr><td align=right>");
				// startfile goes back in a hidden field so doPost can redirect to it when runnow
				// is checked.
				out.println ("<input type=hidden name=startfile value=\"" +	escapeHTML (getArg (params, "startfile", null)) + "\">");
				out.println ("<input type=submit name=exit value=\"" + getString("is.p") + "\"></td></tr></table></form>");
			}
			printBodyFooter (out);
			return;
		}

		if (params.get ("appletdone") != null)
		{
			String code = getArg (params, "code", null);
			printBodyHeader (out);

			out.println ("<h3>"+ getString("is.q") + "</h3>");
			out.println ("<form method=POST action=\"" +
				req.getContextPath() +
				req.getServletPath() + "?nsid=" + getId() + "\">");

			out.println ("<table border=0 width=100%><tr><td><font color=" + 
					getString ("regular_text") + ">");
			// The failure code picks the message key, so code "3" shows the text under "is.r3".
			out.println ("<p>"+ getString("is.r" + code ));
			out.println ("<p>"+ getString("is.s"));
			out.println ("</font></td></tr>");
			out.println ("<tr><td><hr></td></tr><tr><td align=right>");
			out.println ("<input type=submit name=tryagain value=\"" + getString("is.t") + "\">");
			out.println ("<input type=submit name=exit value=\"" + getString("is.e") + "\"></td></tr></table></form>");
			printBodyFooter (out);
			return;
		}

		// Reached through the redirect that doPost sends once both targetdir and archivefile are
		// filled in.
		if (params.get ("startinstaller") != null)
		{
			printBodyHeader (out);
			out.println ("<h3>"+ getString("is.k") + "</h3>");
			out.println ("<form method=POST action=\"" +
				req.getContextPath() +
				req.getServletPath() + "?nsid=" + getId() + "\">");
			out.println ("<table border=0 width=100%><tr><td align=center><font color=" + 
				getString ("regular_text") + ">");
			String agent = req.getHeader ("user-agent");

			debug("(InstallSession ) user-agent - " + agent );
			debug("IS - sending nmins.jar file --." );

			// Codebase and cabbase both come from getStaticUrl, so the JAR and the CAB form of the
			// installer are served from the same place.
			out.println ("<applet code=Installer.class codebase=" +
				getStaticUrl() +
				"/netmail archive=nmins.jar name=Installer alt=\"NetMail Local Installer\" width=350 height=100>");
			out.println ("<param name=cabbase value=\"" +
				getStaticUrl() +
				"/netmail/nmins.cab\">");
			// The session id lets the applet's later requests reach this same session.
			out.println ("<param name=sessionId value=" + getId() + ">");
			out.println ("<param name=targetdir value=\"" + escapeHTML (targetdir) + "\">");
			out.println ("<param name=archivefile value=\"" + escapeHTML (archivefile) + "\">");
			out.println ("<param name=fgColor value=" + getString("regular_text") + ">");
			out.println ("<param name=bgColor value=" + getString("main_bg") + ">");
			out.println ("<param name=charset value=" + getHTMLCharset() + ">");
			out.println ("<param name=helpfilesURL value=" + getHelpURL ("netmail/netmailhelp.zip") + ">");
                        if (null != context)
                        {
                            out.println ("<param name=context value=\"" + escapeHTML (context) + "\">");
                        }

			out.println ("</applet>");

			out.println ("</font></td></tr>");
			out.println ("<tr><td><hr></td></tr><tr><td align=right>");
			out.println ("<input type=submit name=exit value=\"" + getString("is.e") + "\"></td></tr></table></form>");
			printBodyFooter (out);
			return;
		}

		// With no step flag, the request falls through to the first page of the wizard.
		debug("(InstallSession) generating introductory HTML page.." );

		printBodyHeader (out);
		out.println ("<h3>"+ getString("is.b") + "</h3>");
		out.println ("<form method=POST action=\"" +
			req.getContextPath() +
			req.getServletPath() + "?nsid=" + getId() + "\">");
		out.println ("<table border=0 width=100%><tr><td><font color=" + 
				getString ("regular_text") + ">");

		out.println ("<p>"+ getString("is.c1"));
		if (problemMsg != null) {
			// problemMsg comes from getString and is written without escaping.
			out.println ("<p><font color=" + getString ("important_note") + ">" + problemMsg + "</font>");
			// Cleared so the warning does not appear again after a later correct submission.
			problemMsg = null;
		}
		out.println ("<p>"+ getString("is.c2"));
		out.println ("<p>"+ getString("is.g") + " <input type=text name=targetdir value=\"" + escapeHTML (targetdir) + "\" size=40>");
		out.println ("<p>"+ getString("is.c3"));
		// No button is checked while archivefile is still "" or holds another value.
		out.println ("<dd><input type=radio name=archivefile " + (archivefile.equals (JARfile) ? "checked " : "") + "value=" + JARfile + ">" + getString("is.h"));
		out.println ("<dd><input type=radio name=archivefile " + (archivefile.equals (CABfile) ? "checked " : "") + "value=" + CABfile + ">" + getString("is.i"));
		out.println ("<p>"+ getString("is.c4"));
		out.println ("</font></td></tr>");
		out.println ("<tr><td><hr></td></tr><tr><td align=right>");
		out.println ("<input type=submit name=startinstaller value=\"" + getString("is.d") + "\">&nbsp;&nbsp;&nbsp;" +
			"<input type=submit name=exit value=\"" + getString("is.e") + "\"></td></tr></table></form>");
		printBodyFooter (out);
	}


	public synchronized void doPost (
		HttpServletRequest req,
		Hashtable params,
		HttpServletResponse resp)
		throws ServletException, IOException
	{
		// The form fields come from the request body; the params table holds only the query-string
		// values.
		Hashtable postParams = ParseQueryString.parsePostData (
			req.getContentLength(), req.getInputStream());

		debug("InstallSession: inside doPost ()" );

		resp.setHeader ("Pragma", "no-cache");

		if (postParams.get ("startinstaller") != null) {
			debug("processing startinstaller request");

			targetdir = getArg (postParams, "targetdir", null);
			archivefile = getArg (postParams, "archivefile", "");
			String s;

			// For example, an empty targetdir makes the redirect go to the plain link, so the
			// intro page shows the "is.j" message and the form keeps the values just entered.
			if (targetdir.length() == 0 || archivefile.length() == 0) {
				problemMsg = getString("is.j");
				s = getLink (req);
				debug("found missing data, redirecting to " + s);
			} else {
				// The added flag makes the next GET render the applet page.
				s = getLink (req) + "&startinstaller=yes";
			}
			resp.sendRedirect (s);

		} else if (postParams.get ("tryagain") != null) {
			resp.sendRedirect (getLink (req));

		} else if (postParams.get ("exit") != null &&
			postParams.get ("runnow") != null)
		{
			String url = getArg (postParams, "startfile", null);
			debug("running local netmail from " + url);
			// The redirect is built from its header and status, and the session is removed right
			// after it because the wizard is finished.
			resp.setHeader ("Location", url);
			resp.setStatus (HttpServletResponse.SC_MOVED_TEMPORARILY);
			owner.removeSession (this);

		} else if (postParams.get ("exit") != null) {
			// A plain exit closes the browser window and drops the session from the owner.
			PrintWriter out = getWriter (resp);
			printBodyHeader (out);
			out.println ("");
			out.println ("<script lang=Javascript>window.close()</script>");
			out.println ("<h2>"+ getString("is.f") + "</h2></body>");
			printBodyFooter (out);
			owner.removeSession (this);

		} else {
			// A POST without any of the known buttons is rejected.
			throw new ServletException ("invalid URL to InstallSession");

		}
	}

	public synchronized void close()
	{
	}

	PrintWriter getWriter (HttpServletResponse resp)
		throws IOException
	{
		// The content type is set before the output stream is opened, and the same charset is used
		// for the header and the writer's encoding.
		resp.setContentType ("text/html; charset=" + getHTMLCharset());
		return new PrintWriter(new BufferedWriter(new OutputStreamWriter(
					    resp.getOutputStream(), getHTMLCharset())));
	}

	void printBodyHeader (PrintWriter out)
	{
		out.println ("<html><head><title>"+ getString("is.a") + "</title></head>");
		out.println ("<body text=" + getString ("regular_text") + " bgcolor=" +
					 getString ("main_bg") + ">");
	}

	/**
	 * Closing the writer flushes the buffered page, so this must be the last thing written for a
	 * response.
	 */
	void printBodyFooter (PrintWriter out)
	{
		out.println ("</body></html>");
		out.close();
	}

	String getLink (HttpServletRequest req)
	{
		// The cnt timestamp is different on each call, so no two redirect URLs are the same.
		return (
			req.getContextPath() +
			req.getServletPath() + "?nsid=" + getId() + "&cnt=" +
			System.currentTimeMillis());
	}

	// Escapes request-supplied text before it is written into HTML.
	// A null value is passed through so that it still prints as "null".
	static String escapeHTML (String s)
	{
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer (s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt (i);
			// For example, a"<b becomes a&quot;&lt;b, so the value cannot end a quoted attribute
			// or open a tag.
			switch (c) {
				case '&': sb.append ("&amp;"); break;
				case '<': sb.append ("&lt;"); break;
				case '>': sb.append ("&gt;"); break;
				case '"': sb.append ("&quot;"); break;
				case '\'': sb.append ("&#39;"); break;
				default: sb.append (c);
			}
		}
		return sb.toString();
	}

}
