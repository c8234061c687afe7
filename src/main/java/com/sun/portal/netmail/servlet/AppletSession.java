/*
 * Serves a mail applet over HTTP on top of a JavaMail IMAP store. GET requests return the page
 * that starts the applet, the applet's resource bundle or an exit page, or stream one attachment
 * to the browser. A POST body holds a series of opcode and argument-array pairs; each opcode picks
 * a ProtocolOperation from opTable, and the reply arrays are written back in request order. The
 * operations share the session's store, the one currently open folder (jmFolder and jmUIDFolder,
 * switched by openFolder) and prefs. A listener on the open folder collects newly arrived
 * messages, which the next POST reply appends as an extra entry. Messages and parts are named by
 * folder name, UID and a chain of multipart indexes, and are translated both ways between JavaMail
 * objects and the applet's protocol objects.
 */
package com.sun.portal.netmail.servlet;

import com.sun.portal.netmail.protocol.Account;
import com.sun.portal.netmail.protocol.AddressBook;
import com.sun.portal.netmail.protocol.AddressList;
import com.sun.portal.netmail.protocol.FileMessagePart;
import com.sun.portal.netmail.protocol.Folder;
import com.sun.portal.netmail.protocol.MessagePart;
import com.sun.portal.netmail.protocol.NewMessage;
import com.sun.portal.netmail.protocol.OtherMessagePart;
import com.sun.portal.netmail.protocol.PersonalAddressBook;
import com.sun.portal.netmail.protocol.Preferences;
import com.sun.portal.netmail.protocol.RemoteAddressBook;
import com.sun.portal.netmail.protocol.Request;
import com.sun.portal.netmail.protocol.SearchCriteria;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamConstants;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.UIDFolder;
import javax.mail.event.MessageCountAdapter;
import javax.mail.event.MessageCountEvent;
import javax.mail.internet.AddressException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.search.AndTerm;
import javax.mail.search.BodyTerm;
import javax.mail.search.FlagTerm;
import javax.mail.search.FromStringTerm;
import javax.mail.search.OrTerm;
import javax.mail.search.ReceivedDateTerm;
import javax.mail.search.RecipientStringTerm;
import javax.mail.search.SearchTerm;
import javax.mail.search.SentDateTerm;
import javax.mail.search.SizeTerm;
import javax.mail.search.SubjectTerm;
import javax.mail.util.ByteArrayDataSource;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * doGet, doPost, close, closeServer and addNewMessages all lock this instance, so a folder
 * listener callback cannot change the pending new-message batch while a request is being served,
 * and one request's operations run to completion before the next request starts.
 */
class AppletSession extends NetMailSession {

    /**
     * Three outcomes: with viewAttachment the part's raw content is streamed; with loadResources
     * or exit a text or HTML response is written; otherwise the applet launch page is written.
     */
    public synchronized void doGet(HttpServletRequest req, Hashtable params, HttpServletResponse res)
	throws ServletException, IOException {
	// Preferences are loaded lazily because openFolder needs the IMAP credentials and getWriter
	// needs the HTML charset; both can run before any applet operation.
	if (prefs == null)
	    prefs = loadPreferences();

	// This path needs a store that ConnectNew or ConnectResync has already created; without one
	// the MessagingException below becomes a 404 reply.
	if (params.get("viewAttachment") != null) {
	    try {
		debug("view attachment in browser");
		if (jmStore == null)
		    throw new MessagingException("viewAttachment without store");
		// The folder and UID parameters are expected; a UID that is not a number goes to the
		// NumberFormatException handler and becomes a 400 reply.
		String folderName = ((String[])params.get("folder"))[0];
		long UID = Long.parseLong(((String[])params.get("UID"))[0]);

		// Open the folder and get the specified message
		openFolder(folderName);
		// From here on, message is narrowed step by step from the whole message down to the
		// requested part.
		Part message = jmUIDFolder.getMessageByUID(UID);

		// Dig down through the message parts until we get the part we're looking for
		String[] mpindexStrs = (String[])params.get("mpindex");
		// Each mpindex value is one step down the part tree, applied in query order:
		// mpindex=1&mpindex=0 selects body part 1 of the message and then body part 0 inside that.
		// A value of -1 steps into a nested message, if there is one, and ends the walk.
		int numparts = 0;
		while (mpindexStrs != null && numparts < mpindexStrs.length) {
		    int mpindex = Integer.parseInt(mpindexStrs[numparts++]);
		    Object content = message.getContent();
		    // A non-negative index always needs a multipart; if the content is not one, it must be
		    // a nested message whose own content is the multipart.
		    if (mpindex != -1) {
			if (content instanceof Multipart) {
			    Multipart mp = (Multipart) content;
			    message = mp.getBodyPart(mpindex);
			} else {	// nested message
			    // A cast failure here is not caught by the handlers below and leaves doGet as an
			    // unchecked exception.
			    Message mm = (Message) content;
			    Multipart mp = (Multipart) mm.getContent();
			    message = mp.getBodyPart(mpindex);
			}
		    } else {
			// After -1 the walk stops even if more mpindex values follow.
			if (content instanceof Message) { // nested message
			    message = (Message) (content);
			}
			break;
		    }
		}

		// Write content-type header, adding a default charset if none is given
		String contentType = message.getContentType();
		// The disposition header makes the browser save the part under its MIME filename instead
		// of showing it inline.
		Object content = message.getContent();
		res.setHeader("Content-Disposition", "attachment; filename=\"" +
			      message.getFileName() + "\"");
		// Any content type that mentions a charset is passed on as is; otherwise ISO-8859-1 is
		// added, so "text/plain" becomes "text/plain; charset=ISO-8859-1" and the writer below
		// encodes with that charset.
		if (contentType.indexOf("charset") != -1) {
		    res.setContentType(contentType);
		}
		else {
		    res.setContentType(contentType + "; charset=ISO-8859-1");
		}

		// Decoded text goes through the response writer, which encodes it with the charset just
		// set; other content arrives as a stream and is copied byte by byte without any
		// conversion.
		if (content instanceof String) {
		    PrintWriter writer = res.getWriter();
		    writer.print((String)content);
		    writer.flush();
		} else if (content instanceof InputStream) {
		    // Both streams are buffered because the copy loop reads and writes one byte per call.
		    OutputStream os = new BufferedOutputStream(res.getOutputStream());
		    InputStream is = new BufferedInputStream((InputStream) content);
		    int c;
		    while ((c = is.read()) != -1){
			os.write(c);
		    }
		    os.flush();
		} else {
		    throw new MessagingException("unknown attachment content type");
		}
	    } catch (NumberFormatException e) {
		// The bad number is logged together with the full query string, and the reply is a 400
		// with a localized message.
		error("bad viewAttachment number in query: " + req.getQueryString() + ": " + e);
		res.setHeader("Pragma", "no-cache");
		printViewAttachmentFailure(res, HttpServletResponse.SC_BAD_REQUEST);
	    } catch (IOException e) {
		// Failures to read the part and failures to locate it both give a 404 through the same
		// helper.
		error("reading message part: " + e);
		printViewAttachmentFailure(res, HttpServletResponse.SC_NOT_FOUND);
	    } catch (MessagingException e) {
		error("AppletSession.doGet(viewAttachment): " + e);
		printViewAttachmentFailure(res, HttpServletResponse.SC_NOT_FOUND);
	    }

	} else {
	    // Every non-attachment reply is marked not cacheable, so the launch page always carries
	    // the current session id.
	    res.setHeader("Pragma", "no-cache");

	    // The applet fetches its localized strings through the resourcesURL parameter written into
	    // the launch page below, and gets them here as plain text.
	    if (params.get("loadResources") != null) {
		res.setContentType("text/plain");
		ResourceBundle rb = ResourceBundle.getBundle("psNetMailApplet", getUserLocale());
		if (rb != null)
		    printResourceBundle(res.getWriter(), rb);
		else
		    throw new ServletException("no resources for NetMail applet");
	    } else if (params.get("exit") != null) {
		// The exit page is written in full before the session is removed from its owner.
		PrintWriter htmlOut = getWriter(res);
		htmlOut.println("<html><head><title>" + getString("ns.a") + "</title></head>");
		htmlOut.println("<body text=" + getString("regular_text") + " bgcolor=" + getString("main_bg") + ">");
		htmlOut.println("<h2>" + getString("as.k") + "</h2></body>");
		htmlOut.println(getExitHTML());
		htmlOut.close();
		owner.removeSession(this);
	    } else {
		// The launch page hands the applet everything it needs as applet parameters: the servlet
		// path to post to, this session's id, and the URLs for exit, resources and help.
		PrintWriter htmlOut = getWriter(res);
		htmlOut.println("<html><head><title>" + getString("ns.a") + "</title></head>");
		htmlOut.println("<body text=" + getString("regular_text") + " bgcolor=" + getString("main_bg") + ">");
		htmlOut.println("<h2>" + getString("as.i") + "</h2>");
		htmlOut.println("<p>" + getString("as.j") + "</p>");
		// The applet is given a 1 by 2 pixel area; it loads its classes from nmui.jar under the
		// static URL, and nmui.cab is named in a second parameter.
		htmlOut.println("<applet code=NetMail.class codebase=" + getStaticUrl() + "/netmail archive=nmui.jar alt=\"NetMail\" height=2 width=1 mayscript>");
		htmlOut.println("<param name=cabbase value=nmui.cab>");
		htmlOut.println("<param name=servletURL value=" + req.getContextPath() + req.getServletPath() + ">");
		// The applet must send this id back with each request so the servlet can find this session
		// again.
		htmlOut.println("<param name=sessionId value=" + getId() + ">");
		// The optional context parameter is HTML-escaped once and the escaped form is used both as
		// its own applet parameter and inside the exit URL.
		String[] context = (String[]) params.get("context");
		if (context  != null) {
		    String htmlContext = escapeHTML(context[0]);
		    htmlOut.println("<param name=context value=" + htmlContext + ">");
		    htmlOut.println("<param name=exitURL value=" + req.getContextPath() + req.getServletPath() + "?nsid=newAppletSession&context=" + htmlContext + "&exit=yes>");
		} else
		    htmlOut.println("<param name=exitURL value=" + req.getContextPath() + req.getServletPath() + "?nsid=newAppletSession&exit=yes>");
		// resourcesURL points back to this session with loadResources=yes, which is served by the
		// branch above.
		htmlOut.println("<param name=resourcesURL value=" + req.getContextPath() + req.getServletPath() + "?nsid=" + getId() + "&loadResources=yes>");
		htmlOut.println("<param name=helpURL value=" + getHelpURL("netmail/topics.htm") + ">");
		htmlOut.println("</applet>");
		htmlOut.println("</html>");
		htmlOut.close();
	    }
	}
    }

    // Escapes a request value before it is written into the applet page
    static String escapeHTML(String s) {
	// A null input gives null back; each of the five HTML special characters becomes its entity,
	// so a<b"c becomes a&lt;b&quot;c, and all other characters are copied unchanged.
	if (s == null)
	    return null;
	StringBuffer escaped = new StringBuffer();
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    switch (c) {
	    case '<': escaped.append("&lt;"); break;
	    case '>': escaped.append("&gt;"); break;
	    case '&': escaped.append("&amp;"); break;
	    case '"': escaped.append("&quot;"); break;
	    case '\'': escaped.append("&#39;"); break;
	    default: escaped.append(c);
	    }
	}
	return escaped.toString();
    }

    // Classes that may appear in an applet request: protocol objects,
    // java.lang and java.util values, and arrays of these or of primitives
    private static boolean isProtocolClass(String name) {
	// every Request argument array, and the window bounds in Preferences
	if (name.equals("[Ljava.io.Serializable;") || name.equals("java.awt.Rectangle"))
	    return true;
	// Leading '[' marks give the array depth: "[[I" has depth 2 and length 3 (depth plus one), so
	// it is a primitive array and is accepted. "[Ljava.lang.String;" is cut down to
	// "java.lang.String" before the package checks.
	int i = 0;
	while (i < name.length() && name.charAt(i) == '[')
	    i++;
	if (i > 0) {
	    if (name.length() == i + 1)
		return true;
	    // After the brackets only an object element type ("L...;") can follow; any other form is
	    // refused.
	    if (name.charAt(i) != 'L' || !name.endsWith(";"))
		return false;
	    name = name.substring(i + 1, name.length() - 1);
	}
	// The prefix test also accepts classes in any subpackage of the protocol package.
	if (name.startsWith("com.sun.portal.netmail.protocol."))
	    return true;
	// For java.lang and java.util the package must match exactly, so "java.util.concurrent.X"
	// gives "java.util.concurrent" and is refused; a name without a dot gets the empty package and
	// is refused.
	int dot = name.lastIndexOf('.');
	String pkg = dot == -1 ? "" : name.substring(0, dot);
	return pkg.equals("java.lang") || pkg.equals("java.util");
    }

    /**
     * Sends an error status with a localized message instead of the attachment; if sending fails,
     * the failure is only logged.
     */
    void printViewAttachmentFailure(HttpServletResponse res, int status) {
	res.setHeader("Pragma", "no-cache");
	try {
	    res.sendError(status, getString("as.a"));
	} catch (IOException e) {
	    error("AppletSession.printViewAttachment: " + e);
	}
    }


    /**
     * The body must be of the applet's own content type. It is read in full, then decoded as a
     * series of opcode and argument pairs; each pair is run and answered in the same order, and
     * the whole reply is sent at once.
     */
    public synchronized void doPost(HttpServletRequest req, Hashtable params, HttpServletResponse res)
	throws ServletException, IOException {
	// The no-cache header is set before any other step, so error replies carry it too.
	res.setHeader("Pragma", "no-cache");
	try {
	    debug ("servlet POST request, contentlength = " + req.getContentLength());
	    String contentType = req.getContentType();

	    // A wrong content type throws, and the outer handler turns that into an error reply.
	    if (!contentType.equals("application/x-netmail-data") && !contentType.equals("CONTENT-TYPE"))
		throw new ServletException("invalid applet request type: " + contentType);

	    res.setContentType("application/x-netmail-data");
	    // The buffer is sized from the declared length; a body shorter than that makes readFully
	    // throw, and the outer handler reports it.
	    byte[] contentBytes = new byte[req.getContentLength()];
	    DataInputStream dis = new DataInputStream(req.getInputStream());
	    dis.readFully(contentBytes);
	    // Each class named in the stream passes through isProtocolClass before it is loaded, and
	    // proxy classes are always refused; the InvalidClassException raised is an IOException, so
	    // a refused stream ends in the outer error reply.
	    ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(contentBytes)) {
		protected Class resolveClass(ObjectStreamClass desc)
		    throws IOException, ClassNotFoundException {
		    if (!isProtocolClass(desc.getName()))
			throw new InvalidClassException(desc.getName(), "unexpected class in applet request");
		    return super.resolveClass(desc);
		}

		protected Class resolveProxyClass(String[] interfaces)
		    throws IOException, ClassNotFoundException {
		    throw new InvalidClassException("proxy", "unexpected class in applet request");
		}
	    };
	    // The reply is built in memory so that its exact length can be set as Content-Length
	    // before any byte is sent.
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    ObjectOutputStream oos = new ObjectOutputStream(bos);
	    // The reply stream uses serialization protocol version 1, so the applet side must read
	    // that format.
	    oos.useProtocolVersion(ObjectStreamConstants.PROTOCOL_VERSION_1);

	    try {
		// Process request and necessary model operations
		while (true) {
		    // The request has no count of operations; the loop ends when readInt hits the end of
		    // the stream, which goes to the EOFException handler below.
		    int opcode = ois.readInt();
		    // Slot 7 of opTable is null, so the applet cannot request the new-messages entry
		    // itself; it is only ever sent by the server.
		    if (opcode < 0 || opcode >= opTable.length || opTable[opcode] == null)
			throw new ServletException("invalid applet operation id: " + opcode);
		    // Each argument array must be a Serializable[]; another type throws
		    // ClassCastException, which the outer handler reports.
		    Serializable[] rparams = (Serializable[])ois.readObject();
		    Serializable[] rreturns = opTable[opcode].processRequest(rparams);

		    // Build reply for applet
		    oos.writeInt(opcode);
		    // Each reply repeats the opcode before its result array, so the applet can match
		    // answers to requests; a null result, as Disconnect returns, is written as null.
		    oos.writeObject(rreturns);
		}
	    } catch (EOFException eof) {
		// If there are asynchronously new messages, send them
		if (newMsgsFolderRef != null) {
		    // New messages collected by the folder listener are appended as one last entry: the
		    // folder reference and the vector of translated messages.
		    oos.writeInt(Request.NEWMESSAGES);
		    Serializable rreturns[] = new Serializable[2];
		    rreturns[0] = newMsgsFolderRef;
		    rreturns[1] = newMsgs;
		    oos.writeObject(rreturns);
		    // Clearing the reference marks the batch as sent; the next arrival then starts a fresh
		    // vector in addNewMessages instead of adding to this one.
		    newMsgsFolderRef = null;
		}
		// Closing the object stream flushes it into bos, so bos.size() below is the full reply
		// length.
		oos.close();

		res.setContentLength(bos.size());
		bos.writeTo(res.getOutputStream());
		res.getOutputStream().flush();
	    } catch (ClassNotFoundException e) {
		throw new ServletException("invalid applet request: " + e);
	    }
	} catch (Exception e) {
	    // Any failure, including ones thrown by a single operation, drops the whole buffered
	    // reply. Operations that already ran keep their effects on the mail store.
	    StringWriter sw = new StringWriter();
	    e.printStackTrace(new PrintWriter(sw));
	    error("AppletSession: " + e + "\n" + sw);
	    // The error reply switches to a separate content type and carries the exception text and
	    // stack trace as plain text.
	    res.setContentType("application/x-netmail-error");
	    PrintWriter err = res.getWriter();
	    err.println("NetMailServlet: " + e);
	    e.printStackTrace(err);
	    err.close();
	}
    }

    /**
     * Only the folder references are cleared; jmStore stays set but disconnected, so a later
     * openFolder sees isConnected() false and reconnects with the stored credentials.
     */
    synchronized void closeServer() {
	if (jmStore != null) {
	    try {
		debug("Closing IMAP connections for AppletSession id - " + getId());
		 jmStore.close();
	    } catch (MessagingException e) {
		error("AppletSession.closeServer", e);
	    }
	    // Clearing jmFolder makes the next openFolder open its folder afresh instead of returning
	    // early on a matching name.
	    jmFolder = null;
	    jmUIDFolder = null;
	}
    }

    public synchronized void close() {
	try {
	    // The folder is closed with expunge false, so messages marked deleted stay on the server;
	    // only Disconnect with autopurge expunges on close.
	    if (jmFolder != null && jmFolder.isOpen ()) {
		debug ("Closing Folder for AppletSession id - " + getId());
		jmFolder.close (false);
	    }
	} catch (MessagingException e) {
	    error("AppletSession.close", e);
	}
	closeServer();
    }

    PrintWriter getWriter(HttpServletResponse res) throws IOException {
        // Before preferences are loaded the page falls back to ISO-8859-1; the same name is used
        // for the Content-Type header and for the writer, so the declared and the actual encodings
        // always match.
        String encoding = "ISO-8859-1";
	if (prefs != null) {
	    encoding = getHTMLCharset();
	}
	res.setContentType("text/html; charset=" + encoding);
        return new PrintWriter(
            new BufferedWriter(
                new OutputStreamWriter(res.getOutputStream(), encoding)));
    }
	
    /**
     * Makes folderName the single open folder, reconnecting the store first if needed; every
     * operation that reads messages by UID calls this before using jmFolder or jmUIDFolder.
     */
    void openFolder(String folderName)
	throws MessagingException {
	try {
	    // Reached before ConnectNew or ConnectResync has created a store.
	    if (jmStore == null)
		throw new MessagingException("no mail store");
	    // The connection uses the credentials held in prefs, so prefs must be loaded before the
	    // first call.
	    if (!jmStore.isConnected()) {
		jmStore.connect(
			prefs.IMAPServerName,
			prefs.IMAPUserName,
			prefs.IMAPPassword);
	    }
	    // Asking for the folder that is already open returns at once, so no second listener is
	    // added and the folder's state stays as it is.
	    if (jmFolder != null && jmFolder.isOpen()) {
		if (folderName.equals(jmFolder.getFullName()))
		    return;
		// The previous folder is closed without expunging, so switching folders never removes
		// deleted messages.
		jmFolder.close(false);
	    }

	    jmFolder = jmStore.getFolder(folderName);
	    // Everything here is addressed by UID, so only folders that implement UIDFolder can be
	    // opened.
	    if (!(jmFolder instanceof UIDFolder)) // only UID folders supported
		throw new MessagingException("non-UID folder not supported");
	    jmUIDFolder = (UIDFolder)jmFolder;
	    // Opening read-write is tried first; if the server refuses, the folder is opened
	    // read-only, and OpenFolder reports that mode to the applet.
	    try {
		jmFolder.open(jmFolder.READ_WRITE);
	    } catch(MessagingException me) {
		jmFolder.open(jmFolder.READ_ONLY);
	    }
	    // Messages that arrive while this folder object is open are passed to addNewMessages,
	    // which keeps them for the next POST reply.
	    jmFolder.addMessageCountListener(new MessageCountAdapter() {
		public void messagesAdded(MessageCountEvent e) {
		    addNewMessages((javax.mail.Folder)e.getSource(), e.getMessages());
		}
	    });
	    debug("opened folder " + folderName + ", UID=" + jmUIDFolder.getUIDValidity());
	} catch (AuthenticationFailedException e) {
	    // Authentication failures are logged with the user and server names and then rethrown, so
	    // callers still see the failure.
	    log("as.g", new Object[] {prefs.IMAPUserName, prefs.IMAPServerName });
	    throw e;
	}
    }

    // Keeps the messages added to the open folder for the next reply (operation 7)
    synchronized void addNewMessages(javax.mail.Folder folder, Message[] added) {
	// New messages gather in one vector for as long as they come from the same folder. A batch
	// that has not been sent yet is dropped when messages arrive in another folder; a batch that
	// has been sent is replaced, because doPost clears the folder reference after sending.
	try {
	    UIDFolder uidFolder = (UIDFolder)folder;
	    if (newMsgsFolderRef == null || !newMsgsFolderRef.name.equals(folder.getFullName()))
		newMsgs = new Vector();
	    // Each message is translated with setAttachmentFlag true, so reading its parts does not
	    // leave it marked seen, and it gets its server UID.
	    for (int i = 0; i < added.length; i++) {
		com.sun.portal.netmail.protocol.Message msg = xlateToMessage(null, added[i], true);
		msg.UID = uidFolder.getUID(added[i]);
		newMsgs.addElement(msg);
	    }
	    // The folder reference is rebuilt on each arrival and carries the current UID validity, so
	    // the applet can check that the UIDs in the batch still hold.
	    Folder newMsgsFolder = new Folder(null, folder.getFullName(), true);
	    newMsgsFolder.UID = uidFolder.getUIDValidity();
	    newMsgsFolderRef = newMsgsFolder.getRef();
	} catch (MessagingException e) {
	    error("AppletSession.addNewMessages: " + e);
	}
    }

    // Parses an address list for a header; a personal name is encoded in charset where one is given
    InternetAddress[] parseAddress(String list, String charset)
	throws AddressException, UnsupportedEncodingException {
	// When charset is null the personal names are left as parsed; otherwise each name is encoded
	// again in that charset for the header.
	InternetAddress[] addresses = InternetAddress.parse(list);
	for (int i = 0; charset != null && i < addresses.length; i++) {
	    if (addresses[i].getPersonal() != null)
		addresses[i].setPersonal(addresses[i].getPersonal(), charset);
	}
	return addresses;
    }

    // Decodes the MIME words of a header value; text that cannot be decoded stays as it is
    String decodeMimeText(String text) {
	// A null header value stays null; for example "=?UTF-8?Q?caf=C3=A9?=" decodes to café, while a
	// word in an unknown charset is returned unchanged.
	if (text == null)
	    return null;
	try {
	    return MimeUtility.decodeText(text);
	} catch (UnsupportedEncodingException e) {
	    return text;
	}
    }

    // Folds a header that is longer than a line
    void fixLongHeader(Part part, String name) throws MessagingException {
	// Only the first value of the header is folded. The starting column is the name length plus
	// two for ": ", so "Content-Type" begins folding at column 14.
	String[] values = part.getHeader(name);
	// A header that is not set is left alone.
	if (values != null)
	    part.setHeader(name, MimeUtility.fold(name.length() + 2, values[0]));
    }

    /**
     * A null array, as getRecipients returns when a header is absent, adds nothing; Internet
     * addresses keep their personal name and address apart, and any other Address type is stored
     * by its string form.
     */
    void xlateToAddressList(AddressList list, Address[] array) {
	if (array!=null) {
	    for (int i=0; i<array.length; i++) {
		if (array[i] instanceof InternetAddress) {
		    InternetAddress inetAddress = (InternetAddress)array[i];
		    list.addAddress(
			new com.sun.portal.netmail.protocol.Address(inetAddress.getPersonal(),
				    inetAddress.getAddress()));
		} else {
		    list.addAddress(new com.sun.portal.netmail.protocol.Address(array[i].toString()));
		}
	    }
	}
    }

    // Protocol flag bits: 1 recent, 2 answered, 4 deleted, 8 seen
    byte xlateToFlags(Message jmMsg)
	throws MessagingException {
	// Only the four system flags named below are carried over; other system flags and all user
	// flags are dropped. A message that is both seen and answered gives answeredFlag | seenFlag.
	byte newFlags = 0;
	Flags msgFlags = jmMsg.getFlags();
	Flags.Flag[] msgFlagsArray = msgFlags.getSystemFlags();
	for (int i = 0; i < msgFlagsArray.length; i++) {
	    if (msgFlagsArray[i] == Flags.Flag.ANSWERED)
		newFlags |= com.sun.portal.netmail.protocol.Message.answeredFlag;
	    else if (msgFlagsArray[i] == Flags.Flag.DELETED)
		newFlags |= com.sun.portal.netmail.protocol.Message.deletedFlag;
	    else if (msgFlagsArray[i] == Flags.Flag.RECENT)
		newFlags |= com.sun.portal.netmail.protocol.Message.recentFlag;
	    else if (msgFlagsArray[i] == Flags.Flag.SEEN)
		newFlags |= com.sun.portal.netmail.protocol.Message.seenFlag;
	}
	return newFlags;
    }

    /**
     * Flattens the part tree into the parts vector, adding only nested messages and leaf parts.
     * Each entry keeps its parent and index, so the chain of parents is the same index path that
     * xlateFromMessagePartRef later walks.
     */
    void extractMessageParts(Vector parts, MessagePart parent, Part part, int mpindex) throws MessagingException {
	try {
	    ContentType contentType = new ContentType(part.getContentType());
	    // A nested message becomes one entry whose own parts are extracted recursively by
	    // xlateToMessage, with seen-flag restoring off.
	    if (contentType.match("message/rfc822")) {
		MessagePart nestedParts = xlateToMessage(null, (Message) part.getContent(), false);
		nestedParts.parent = parent;
		nestedParts.mpindex = mpindex;
		parts.addElement(nestedParts);
	    } else if (contentType.match("multipart/*")) {
		// A multipart named by its index gets a MessagePart in the chain so its children record
		// both levels. The top-level multipart (mpindex -1) adds no entry, and its children hang
		// straight off the message. For mixed(text, alternative(plain, html)) the entries are text
		// at 0, plus plain at 0 and html at 1, both under MessagePart(message, 1).
		Multipart mp = (Multipart) part.getContent();
		int nparts = mp.getCount();
		if (mpindex != -1)
		    parent = new MessagePart(parent, mpindex);
		for (int i = 0; i < nparts; i++) {
		    BodyPart nbp = mp.getBodyPart(i);
		    extractMessageParts(parts, parent, nbp, i);
		}
	    } else {
		// A leaf part records type, transfer encoding, size, decoded filename and description. A
		// single-part message produces one such entry with mpindex -1.
		OtherMessagePart otherPart = new OtherMessagePart(parent);
		otherPart.MIMEType = xlateToMIMEType(part.getContentType());
		otherPart.encoding = xlateToEncoding(part);
		otherPart.size = part.getSize();
		otherPart.filename = decodeMimeText(part.getFileName());
		// The filename is also sent as bytes in the HTML charset, encoded here on the server.
		if (otherPart.filename != null) {
		    String charset = getHTMLCharset();
		    if (charset != null && charset.length() > 0) {
			otherPart.encfilename = otherPart.filename.getBytes(charset);
		    }
		}
		otherPart.desc = part.getDescription();
		otherPart.mpindex = mpindex;
		parts.addElement(otherPart);
	    }
	} catch (IOException e) {
	    // A part whose content cannot be read is logged and left out of the vector; the other
	    // parts are still extracted.
	    error("AppletSession.extractMessageParts: " + e);
	}
    }

    com.sun.portal.netmail.protocol.Message xlateToMessage(Folder parentFolder, Message jmMsg,
			   boolean setAttachmentFlag)
	throws MessagingException {
	// The protocol message starts from the message's sequence number; callers set its UID
	// afterwards.
	com.sun.portal.netmail.protocol.Message msg =
	    new com.sun.portal.netmail.protocol.Message(parentFolder,jmMsg.getMessageNumber());
	try {
	    xlateToAddressList(msg.from, jmMsg.getFrom());
	    xlateToAddressList(msg.to, jmMsg.getRecipients(Message.RecipientType.TO));
	    xlateToAddressList(msg.cc, jmMsg.getRecipients(Message.RecipientType.CC));
	    xlateToAddressList(msg.replyto, jmMsg.getReplyTo());
	    // A missing subject becomes the empty string so the applet never gets null.
	    msg.subj = jmMsg.getSubject();
	    if (msg.subj==null) msg.subj = "";
	    msg.date = jmMsg.getSentDate();
	    msg.intsize = jmMsg.getSize();
	    msg.sizeLines = jmMsg.getLineCount();
	    // The server flags and the working flags start out equal.
	    msg.serverFlags = msg.flags = xlateToFlags(jmMsg);
	    msg.markStatus();

	    // Load message parts
	    Vector parts = new Vector();
	    // Restore the read status if loading the parts changed it
	    boolean isSeen = false;
	    // When setAttachmentFlag is true the seen state is read before the parts are loaded and
	    // put back if loading them changed it, so listing a message does not mark it read.
	    if (setAttachmentFlag)
		isSeen = jmMsg.isSet(Flags.Flag.SEEN);
	    extractMessageParts(parts, msg, jmMsg, -1);
	    if (setAttachmentFlag && (isSeen != jmMsg.isSet(Flags.Flag.SEEN)))
		jmMsg.setFlag(Flags.Flag.SEEN, isSeen);

	    // The vector is copied into a fixed array for the protocol object.
	    msg.messageParts = new MessagePart[parts.size()];
	    parts.copyInto(msg.messageParts);
	} catch (MessagingException e) {
	    // On failure the partly filled message is still returned; its part array may then be
	    // unset.
	    error("AppletSession.xlateToMessage", e);
	}
	return msg;
    }

    String xlateToMIMEType(String contenttype) {
	try {
	    // Keeps only the base type, so "text/plain; charset=UTF-8" gives "text/plain".
	    return (new ContentType(contenttype)).getBaseType();
	} catch (javax.mail.internet.ParseException pe) {
	    // Fall back to the text before the first parameter
	    int semi = contenttype.indexOf(";");
	    // When the header cannot be parsed, the text before the first ';', or the whole string if
	    // there is none, is used.
	    if (semi == -1)
		return contenttype;
	    return contenttype.substring(0, semi);
	}
    }

    String xlateToEncoding(Part jmPart) throws MessagingException {
	String[] enc_hdr = jmPart.getHeader("Content-Transfer-Encoding");
	// Without a Content-Transfer-Encoding header the part counts as 7bit; with several headers
	// only the first is used.
	if (enc_hdr == null || enc_hdr.length < 1)
	    return "7bit"; // default

	return enc_hdr[0];
    }

    /**
     * Resolves the reference through the part walk; when the result is a body part that holds a
     * message, that message is returned instead of the wrapper.
     */
    Message xlateFromMessageRef(com.sun.portal.netmail.protocol.Message.Ref msgRef) throws MessagingException, IOException {
	Part part = xlateFromMessagePartRef(msgRef);
	if (part instanceof Message)
	    return (Message) part;
	else
	    return ((Message) part.getContent());
    }

    /**
     * Walks up from partRef to the top Message.Ref, pushing each level on a stack, then opens the
     * folder, fetches the message by UID and pops the levels back down. For message, then
     * MessagePart at index 1, then a part at index 0, the pops pick body part 1 and then its body
     * part 0.
     */
    Part xlateFromMessagePartRef(MessagePart.Ref partRef) throws MessagingException, IOException {
	MessagePart.Ref iter = partRef;
	Stack stack = new Stack();
	while (iter.parent != null) {
	    stack.push(iter);
	    iter = iter.parent;
	}
	// The root of every chain must be a message reference, because it supplies the folder name and
	// the UID.
	if (!(iter instanceof com.sun.portal.netmail.protocol.Message.Ref))
	    throw new MessagingException("invalid message structure");
	com.sun.portal.netmail.protocol.Message.Ref toplevelRef = (com.sun.portal.netmail.protocol.Message.Ref) iter;
	// This may switch the session's open folder to the folder of the referenced message.
	openFolder(toplevelRef.folder.name);
	try {
	    Part jmPart = jmUIDFolder.getMessageByUID(toplevelRef.UID);
	    // The UID no longer exists in the folder, for example after an expunge.
	    if (jmPart == null)
		throw new MessagingException("message not found on server");
	    while (!stack.isEmpty()) {
		MessagePart.Ref subpartRef = (MessagePart.Ref) stack.pop();
		Object content = jmPart.getContent();
		// Index -1 ends the walk at once, stepping into a nested message when the content is one;
		// any levels still on the stack are not used.
		if (subpartRef.mpindex == -1) {
		    if (content instanceof Message) { // nested message
			jmPart = (Message) (content);
		    }
		    return jmPart;
		} else if (content instanceof Multipart) {
		    jmPart = ((Multipart) content).getBodyPart(subpartRef.mpindex);
		} else {		// nested message
		    // Content that is not a multipart must be a nested message whose own content is the
		    // multipart.
		    jmPart = ((Multipart) ((Message)content).getContent()).getBodyPart(subpartRef.mpindex); }
	    }
	    return jmPart;
	} catch (ClassCastException e) {
	    // Cast failures mean the stored chain no longer matches the message's structure; both they
	    // and read errors are turned into MessagingException for callers.
	    throw new MessagingException("inconsistent message structure", e);
	} catch (IOException e) {
	    throw new MessagingException("reading message part", e);
	}
    }

    Message getMessageContainingMessagePartRef(MessagePart.Ref partRef)
	throws MessagingException, IOException {
	MessagePart.Ref iter = partRef;
	// Walking to the root and resolving only that gives the top-level message, whose flags
	// LoadOtherMessagePart reads and restores.
	while (iter.parent != null)
	    iter = iter.parent;
	return (Message) xlateFromMessagePartRef(iter);
    }

    boolean isParent(javax.mail.Folder f) throws MessagingException {
	int type = f.getType();
	// A folder counts as a parent only when it can hold folders and cannot hold messages; a folder
	// that can hold both counts as a message folder.
	return ((type & f.HOLDS_FOLDERS) != 0 &&
		(type & f.HOLDS_MESSAGES) == 0);
    }


    // Begin Nested class definitions
    // These classes define the various "protocol operations" that the servlet can perform.

    class SyncFolder implements ProtocolOperation {
	/**
	 * Given a folder and the UIDs the applet holds, returns the current sequence number and flags
	 * for each UID, in the same order.
	 */
	public Serializable[] processRequest(Serializable[] params) {
	    try {
		// Load parameters
		Folder.Ref folderRef = (Folder.Ref)params[0];
		long[] uids = (long[])params[1];
		openFolder(folderRef.name);
		debug("syncing folder " + folderRef.name + " (" + uids.length + " messages)");
		// getMessagesByUID returns an array the same length as uids, with null wherever a UID no
		// longer exists.
		Message[] jmMessages = jmUIDFolder.getMessagesByUID(uids);

		// For each synchronized message, send back new sequence number and status flags
		int[] newSequences = new int[uids.length];
		byte[] newFlags = new byte[uids.length];
		for (int i = 0; i < uids.length; i++) {
		    // An expunged message keeps the array defaults, sequence 0 and flags 0, which the
		    // applet can tell apart from any real message number.
		    if (jmMessages[i] == null) ; // expunged messages
		    else {
			newSequences[i] = jmMessages[i].getMessageNumber();
			newFlags[i] = xlateToFlags(jmMessages[i]);
		    }
		}
		return new Serializable[] {newSequences, newFlags};
	    } catch (MessagingException e) {
		error("AppletSession.SyncFolder: " + e);
	    }
	    // On failure both arrays are empty instead of matching uids in length.
	    return new Serializable[] {new int[0], new byte[0]};
	}
    }


    class LoadOtherMessagePart implements ProtocolOperation {
	/**
	 * Arguments: a part reference, whether to keep the message's seen state, and whether to apply
	 * the attachment size limit. The reply is the message flags, the content and a loaded flag.
	 */
	public Serializable[] processRequest(Serializable[] params) {
	    byte flags = 0;
	    try {
		// Load parameters
		MessagePart.Ref partRef = (MessagePart.Ref)params[0];
		Boolean setAttachmentFlag = (Boolean)params[1];
		Boolean enforceLimits = (Boolean)params[2];

		// Load the message with the other part
		Message jmMsg = getMessageContainingMessagePartRef(partRef);
		// The seen state is read on the containing message before the part is opened, because
		// reading content may set it.
		boolean isSeen = false;
		if (setAttachmentFlag)
		    isSeen = jmMsg.isSet(Flags.Flag.SEEN);
		Part jmPart = xlateFromMessagePartRef(partRef);
		Object content = jmPart.getContent();
		// The state is put back only when it changed, which saves a store update.
		if (setAttachmentFlag && (isSeen != jmMsg.isSet(Flags.Flag.SEEN)))
		    jmMsg.setFlag(Flags.Flag.SEEN, isSeen);
		// Flags are read after the restore, so every reply below, including the over-limit one,
		// carries the message's current flags.
		flags = xlateToFlags(jmMsg);

		// Don't send the attachment if limits are enforced
		// and it is larger than the specified limit.
		if (enforceLimits && prefs.maxAttachLen != 0 && jmPart.getSize() > prefs.maxAttachLen*1000)
		    return new Serializable[] {new Byte(flags), new String(), new Boolean(false)};

		// Reached only when the part is within the limit, which is maxAttachLen times 1000 bytes:
		// a value of 500 allows parts up to 500000 bytes, and 0 turns the check off.
		if (content instanceof InputStream) {
		    InputStream is = new BufferedInputStream((InputStream) content);
		    ByteArrayOutputStream os = new ByteArrayOutputStream();
		    int c;
		    while ((c = is.read()) != -1) {
			os.write(c);
		    }
		    // Binary and encoded content is sent as a byte array holding the decoded bytes.
		    byte body[] = os.toByteArray();
		    os.close();
		    return new Serializable[] {new Byte(flags), body, new Boolean(true)};
		} else if (content instanceof String) {
		    // Text content is checked by character count against maxUTFSize and sent as a String
		    // when shorter, or as a StringBuffer otherwise.
		    String body = (String)content;
		    // String may exceed maximum UTF string size
		    if (body.length() < maxUTFSize) {
			return new Serializable[] {new Byte(flags), body, new Boolean(true)};
		    } else {
			// send the entire string as a string buffer
			StringBuffer utf = new StringBuffer(body);
			return new Serializable[] {new Byte(flags), utf, new Boolean(true)};
		    }
		}
	    } catch (IOException e) {
		error("reading message part: " + e);
	    } catch (MessagingException e) {
		error("reading message part: " + e);
	    }
	    // The message part wasn't loaded
	    return new Serializable[] {new Byte(flags), getString("as.d"), new Boolean(false)};
	}
    }

    class AccountList implements ProtocolOperation {
	/**
	 * Lists every folder below the store's default folder, at any depth, as protocol folders with
	 * their parent flag.
	 */
	public Serializable[] processRequest(Serializable[] params) {
	    try {
		// return a list of all folders
		javax.mail.Folder jmFolders[] = jmStore.getDefaultFolder().list("*");
		// Each protocol folder is built from the full name only; message counts are not read here.
		Folder[] dummyFolders = new Folder[jmFolders.length];
		for (int i = 0; i < jmFolders.length; i++) {
		    dummyFolders[i] = new Folder(null, jmFolders[i].getFullName(), true);
		    dummyFolders[i].isParent = isParent(jmFolders[i]);
		}
		// The Folder array itself is the reply, with one entry per folder.
		return dummyFolders;
	    } catch (MessagingException e) {
		error("AppletSession.AccountList: " + e);
	    }
	    // On failure the reply is an empty folder list.
	    return new Folder[0];
	}
    }

    class FolderList implements ProtocolOperation {
	/**
	 * Lists only the direct children of the named folder; an empty name means the store's top
	 * level.
	 */
	public Serializable[] processRequest(Serializable[] params) {
	    try {
		Folder.Ref folderRef = (Folder.Ref)params[0];
		// Unlike the other folder listings, this one reconnects the store first when the
		// connection has dropped.
		if (!jmStore.isConnected()) {
		    jmStore.connect(prefs.IMAPServerName, prefs.IMAPUserName, prefs.IMAPPassword);
		}
		javax.mail.Folder parentFolder;
		if (folderRef.name.length() > 0)
		    parentFolder = jmStore.getFolder(folderRef.name);
		else
		    parentFolder = jmStore.getDefaultFolder();
		// "%" matches one level of the hierarchy only, while "*" in FolderListAll matches all
		// levels below.
		javax.mail.Folder[] jmFolders = parentFolder.list("%");
		Folder[] dummyFolders = new Folder[jmFolders.length];
		for (int i = 0; i < jmFolders.length; i++) {
		    dummyFolders[i] = new Folder(null, jmFolders[i].getFullName(), true);
		    dummyFolders[i].isParent = isParent(jmFolders[i]);
		}
		return dummyFolders;
	    } catch (MessagingException e) {
		error("AppletSession.FolderList: " + e);
	    }
	    return new Folder[0];
	}
    }

    class FolderListAll implements ProtocolOperation {
	/**
	 * Same as FolderList but lists every descendant, and it does not reconnect the store first.
	 */
	public Serializable[] processRequest(Serializable[] params) {
	    try {
		Folder.Ref folderRef = (Folder.Ref)params[0];
		javax.mail.Folder parentFolder;
		if (folderRef.name.length() > 0)
		    parentFolder = jmStore.getFolder(folderRef.name);
		else
		    parentFolder = jmStore.getDefaultFolder();
		javax.mail.Folder[] jmFolders = parentFolder.list("*");
		Folder[] dummyFolders = new Folder[jmFolders.length];
		for (int i = 0; i < jmFolders.length; i++) {
		    dummyFolders[i] = new Folder(null, jmFolders[i].getFullName(), true);
		    dummyFolders[i].isParent = isParent(jmFolders[i]);
		}
		return dummyFolders;
	    } catch (MessagingException e) {
		error("AppletSession.FolderListAll: " + e);
	    }
	    return new Folder[0];
	}
    }

    class SearchAddressBook implements ProtocolOperation {
	/**
	 * Queries one configured LDAP directory and returns the addresses found together with an error
	 * message, which is null on success.
	 */
	public Serializable[] processRequest(Serializable[] params) {
	    // Load parameters
	    int server = ((Integer)params[0]).intValue();
	    // The directory is chosen by the index in the first argument; searchMethod is an
	    // AddressBook match operator and limit caps the number of entries returned.
	    String terms = (String)params[1];
	    int searchMethod = ((Integer)params[2]).intValue();
	    int limit = ((Integer)params[3]).intValue();

	    AddressList addressList = new AddressList();
	    String errMessage = null;

	    // Build the query
	    SearchControls sc = null;
	    String filter = null;
	    DirContext ctx = null;
	    NamingEnumeration ns = null;

	    // Properties is used as the JNDI environment table because it is a Hashtable.
	    Hashtable env = new Properties();
	    filter = createSearchFilter(prefs, server, terms, searchMethod);

	    // Server name, search base, result attribute, referral mode and extra filter all come from
	    // parallel preference arrays indexed by server.
	    env.put(Context.PROVIDER_URL,
		    "ldap://" + prefs.LDAPServerNames[server]);
	    env.put(Context.INITIAL_CONTEXT_FACTORY,
		    "com.sun.jndi.ldap.LdapCtxFactory");
	    env.put(Context.REFERRAL, prefs.LDAPReferrals[server]);

	    String base = prefs.LDAPSearchBases[server];
	    try {
		ctx = new InitialDirContext(env);
		sc = new SearchControls();
		sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
		// Only one attribute is requested, and each entry's value of it is parsed as an address
		// list.
		String resultAttrs = prefs.LDAPResultAttributes[server];
		String[] attrsToReturn = { resultAttrs };
		sc.setReturningAttributes(attrsToReturn);
		// The count limit is passed to the directory; going past it is reported through
		// SizeLimitExceededException below.
		sc.setCountLimit(limit);
		ns = ctx.search(base, filter, sc);

		while (ns != null && ns.hasMoreElements()) {
		    SearchResult sr = (SearchResult)ns.next();
		    if (sr != null) {
			Attributes sratr = sr.getAttributes();
			if (sratr != null) {
			    Attribute sratrattr = sratr.get(resultAttrs);
			    // Only the first value of the attribute is used, and it is parsed as addresses
			    // without a charset.
			    if (sratrattr != null)
				addressList.addAddresses((String)sratrattr.get(), null);
			}
		    }
		}
	    } catch (SizeLimitExceededException e) {
		// Addresses gathered before the limit was hit are still returned, next to the limit
		// message.
		errMessage = getString("as.b");
	    } catch (NamingException e) {
		error("SearchAddressBook: " + e);
		errMessage = getString("as.c");
	    } finally {
		// The enumeration and context are always closed, and errors while closing are ignored so
		// they cannot hide the search result.
		try {
		    if (ns != null)
			ns.close();
		    if (ctx != null)
			ctx.close();
		} catch (NamingException e) {
		}
	    }

	    return new Serializable[] {addressList, errMessage};
	}

	/**
	 * Builds an AND filter. With attributes "cn, mail", value "ann" and CONTAINING, plus an extra
	 * filter "(objectclass=person)", the result is
	 * "(&(|(cn=*ann*)(mail=*ann*))(objectclass=person))"; with a single attribute no OR group is
	 * added.
	 */
	String createSearchFilter(Preferences prefs, int server,
                                  String value, int operator) {
            StringBuffer searchFilter = new StringBuffer("(&");
            String attrs = prefs.LDAPSearchAttributes[server];
            // Filter operator characters in the user's value are escaped before the value is
            // placed in the filter.
            String v = escapeCharacters(value);
	    boolean haveTerms = false;

            // An empty value adds no terms, and the extra filter is then left out too, so the
            // result is just "(&)".
            if (v.length() > 0) {
		haveTerms = true;
                String[] ar = split(',', attrs);
                if (ar.length > 1)
                    searchFilter.append("(|");
                for (int i = 0; i < ar.length; i++) {
                    searchFilter.append("(" + queryOp(ar[i], v, operator)
                                        + ")");
                }
                if (ar.length > 1)
                    searchFilter.append(")");
            }

	    if (haveTerms)
		searchFilter.append(prefs.LDAPExtraSearchFilters[server]);
            searchFilter.append(")");
            return searchFilter.toString();
        }

	/**
	 * Builds one comparison without parentheses, for example cn=ann* for BEGINNINGWITH; an unknown
	 * operator returns the bare value, so the term becomes "(ann)".
	 */
	private String queryOp(String qterm, String qvalue, int qop) {
	    switch (qop) {
	        case AddressBook.CONTAINING: 	// contains
		    return qterm + "=*" + qvalue + "*";
		case AddressBook.EQUALTO: 	// is
		    return qterm + "=" + qvalue;
		case AddressBook.BEGINNINGWITH: 	// begins with
		    return qterm + "=" + qvalue + "*";
		case AddressBook.ENDINGWITH: 	// ends with
		    return qterm + "=*" + qvalue;
		case AddressBook.SOUNDINGLIKE: 	// sounds like
		    return qterm + "~=" + qvalue;
		default: 	// invalid query operation
		    return qvalue;
	    }
	}

	/**
         * split the given String s, separated by the given separator
	 *
         */
	public String[] split(char separator, String s) {
	    // Splitting "cn, mail" gives ["cn", "mail"], with each piece trimmed; a string with no
	    // separator gives one trimmed element, and null gives null.
	    if(s!=null) {
		int splitIt = 1;
		// count the number of separators in string
		for (int i = 0; i < s.length(); i++) {
		    if (s.charAt(i) == separator) {
			splitIt += 1;
		    }
		}
		String[] tokens = new String[splitIt];
		if (splitIt > 1) {
		    StringTokenizer st = new StringTokenizer(s, String.valueOf(separator));
		    int index = 0;
		    while (st.hasMoreTokens()) {
			tokens[index] = st.nextToken().trim();
			index++;
		    }
		}
		else {
		    // case where no separator present
		    tokens[0] = s.trim();
		}
		return tokens;
	    }
	    else
		return null;
	}

	private String escapeCharacters (String s) {
	    StringBuffer operatorChars = new StringBuffer();
	    // Each of ( ) & ! | gets a backslash in front, so "a(b" becomes "a\(b"; other characters
	    // are copied as they are.
	    for (int i = 0; i < s.length(); i++) {
		char c = s.charAt(i);
		switch (c) {
		    case '(':
		    case ')':
		    case '&':
		    case '!':
		    case '|':
			operatorChars.append('\\');
		}
		operatorChars.append(c);
	    }
	    return operatorChars.toString();

	}

    }

    class SendMessage implements ProtocolOperation {
	/**
	 * Builds a MIME message from the applet's NewMessage, sends it by SMTP and, if asked, appends
	 * it to the sent-messages folder. The reply holds one status string, null on success or a
	 * localized failure message.
	 */
	public Serializable[] processRequest(Serializable[] params) {
	    NewMessage newMsg = (NewMessage)params[0];

	    String status = null;
	    String encoding = null;

	    // An empty charset in the preferences counts as none, so text and names are then encoded
	    // with JavaMail's defaults.
	    if (prefs.charset != null && prefs.charset.length() > 0) {
		encoding = prefs.charset;
	    }

	    try {
		debug("sending message with subject " + newMsg.subj +
		      ", attachments size = " + newMsg.attachments.size());
		// Create a mail session
		Properties mailProps = new Properties();
		// A new mail session is made for each send, so the SMTP host always follows the current
		// preferences.
		mailProps.put("mail.smtp.host", prefs.SMTPServerName);
		mailProps.put("mail.imap.partialfetch", "false");
		Session mySession = Session.getInstance(mailProps, null);

		// Construct a message
		MimeMessage message = new MimeMessage(mySession);

		// Prepare the FROM address array
		String from = prefs.fromAddress;
		// Without a configured From address one is built as user@host from the IMAP user name,
		// using the SMTP server name or, if that is empty, the default domain.
		if (from == null || from.length() == 0) {
		    String host = prefs.SMTPServerName;
		    if (host == null || host.length() == 0) {
			host = prefs.defaultDomain;
		    }
		    from = prefs.IMAPUserName + "@" + host;
		}
		InternetAddress fromAddress[] = parseAddress(from, encoding);
		// The sender must be exactly one address; an empty or multiple From is treated as a send
		// failure.
		if (fromAddress.length != 1) {
		    throw new SendFailedException("invalid from address");
		}

		// Set addressing-related headers
		message.setFrom(fromAddress[0]);
		// The recipient lists are turned into header text by the protocol lists and then parsed
		// again, with personal names encoded in the chosen charset.
		message.setRecipients(Message.RecipientType.TO,
				      parseAddress(newMsg.to.formattedList(true, false), encoding));
		message.setRecipients(Message.RecipientType.CC,
				      parseAddress(newMsg.cc.formattedList(true, false), encoding));
		message.setRecipients(Message.RecipientType.BCC,
				      parseAddress(newMsg.bcc.formattedList(true, false), encoding));
		message.setReplyTo(parseAddress(newMsg.replyto.formattedList(true, false), encoding));
		// The subject is MIME-encoded in the chosen charset, using the transfer encoding named by
		// the "encoding" resource string.
		message.setSubject(MimeUtility.encodeText(newMsg.subj, encoding,
					   getString("encoding")));
		message.setSentDate(newMsg.sentat);
		message.setHeader("X-Mailer", "NetMail");
		// The receipt header reuses the Reply-To list as its target.
		if (newMsg.returnReceipt)
		    message.setHeader("Return-Receipt-To", newMsg.replyto.formattedList(true, false));

		// Build the message body
		if (newMsg.attachments.size()!=0) {
		    // Create a multi-part message
		    Multipart mp = new MimeMultipart();

		    // Start with the body text
		    MimeBodyPart tbp = new MimeBodyPart();
		    // In a multipart message the typed body text is always the first part, and attachments
		    // follow in the order the applet listed them.
		    tbp.setText(newMsg.body, encoding);
		    mp.addBodyPart(tbp);

		    // Iterate through an attach message references
		    Enumeration e = newMsg.attachments.elements();
		    while(e.hasMoreElements()) {
			Object atObject = e.nextElement();

			// Three kinds of attachment are handled: a whole message on the server, a single part
			// of one, or a file uploaded from the applet.
			if (atObject instanceof com.sun.portal.netmail.protocol.Message.Ref) {
			    // Attach the message referenced to the current message
			    Message atMessage = xlateFromMessageRef((com.sun.portal.netmail.protocol.Message.Ref)atObject);
			    BodyPart mbp = new MimeBodyPart();
			    // A referenced message is wrapped as a message/rfc822 part, so it is forwarded
			    // whole.
			    mbp.setContent(atMessage, "message/rfc822");
			    mp.addBodyPart(mbp);
			} else if (atObject instanceof MessagePart.Ref) {
			    // Attach the message part referenced to the current message
			    BodyPart mbp = (BodyPart)xlateFromMessagePartRef((MessagePart.Ref)atObject);
			    // A referenced part is added as the BodyPart object taken from the server message,
			    // not as a new copy.
			    mp.addBodyPart(mbp);
			} else if (atObject instanceof FileMessagePart) {
			    // Attach the file to the current message
			    FileMessagePart editedFilePart = (FileMessagePart)atObject;

			    // Get the mime type of the file
			    String filemime = editedFilePart.getMIMEType();
			    // A file with no known MIME type is sent as application/octet-stream.
			    if (filemime == null)
				filemime = "application/octet-stream";
			    // Create the data handler and the attach the file to the current message
			    ByteArrayDataSource fbads = new ByteArrayDataSource(editedFilePart.content, filemime);
			    // The file bytes travel in memory through a data handler, so the part's content
			    // type comes from filemime.
			    DataHandler fbdh = new DataHandler(fbads);
			    BodyPart fbp = new MimeBodyPart();
			    fbp.setDataHandler(fbdh);
			    // Content-Type is set explicitly to the same type and folded below, as is
			    // Content-Disposition with its filename.
			    fbp.setHeader("Content-Type", filemime);
			    // The filename is MIME-encoded in the chosen charset, with JavaMail choosing the
			    // transfer encoding.
			    fbp.setFileName(MimeUtility.encodeText(editedFilePart.filename, encoding, null));
			    fixLongHeader(fbp, "Content-Type");
			    fixLongHeader(fbp, "Content-Disposition");
			    mp.addBodyPart(fbp);
			} else
			    throw new RuntimeException("unsupported attachment type: " + atObject.getClass().getName());
		    }
		    // Anything other than the three attachment kinds throws RuntimeException, which no
		    // handler here catches, so it reaches doPost and fails the whole request.
		    message.setContent(mp);
		} else {
		    // Simple text message
		    message.setText(newMsg.body, encoding);
		}

		mySession.getTransport("smtp");

		// Finally, send the message
		Transport.send(message);

		// Log a message to the store if called for
		if (newMsg.log) {
		    // The sent copy goes into the session's IMAP store, not the SMTP session, under the
		    // folder named in the preferences.
		    debug("saving sent message to " + prefs.sentMessagesFolder);
		    javax.mail.Folder sentFolder = jmStore.getFolder(prefs.sentMessagesFolder);
		    // A missing sent folder is created as a folder that holds messages before the copy is
		    // appended.
		    if (!sentFolder.exists()) {
			sentFolder.create(sentFolder.HOLDS_MESSAGES);
			debug("created " + sentFolder.getFullName() + " folder");
		    }
		    sentFolder.appendMessages(new Message[] { message });
		}
	    } catch (UnsupportedEncodingException e) {
		// The handlers run from most to least specific: UnsupportedEncodingException is an
		// IOException and SendFailedException is a MessagingException, so each must come before
		// its parent class.
		e.printStackTrace();
		// A charset failure names the charset; other failures name the message subject.
		status = getString("ns.c", new Object[] { encoding });
	    } catch (SendFailedException e) {
		error("SendMessage: " + e);
		e.printStackTrace();
		status = getString("ns.d", new Object[] {newMsg.subj});
	    } catch (MessagingException e) {
		error("SendMessage: " + e);
		e.printStackTrace();
		status = getString("ns.e", new Object[] {newMsg.subj});
	    } catch (IOException e) {
		error("SendMessage: " + e);
		e.printStackTrace();
		status = getString("ns.e", new Object[] {newMsg.subj});
	    }

	    // Only the status is returned; a null status means the message was sent, and saved if
	    // requested.
	    return new Serializable[] {status};
	}
    }

    class LoadFullHeader implements ProtocolOperation {
	/**
	 * Returns every header of the referenced message as "Name: value" lines, ending with a blank
	 * line; on failure the text is empty.
	 */
	public Serializable[] processRequest(Serializable[] params) {
	    try {
		com.sun.portal.netmail.protocol.Message.Ref msgRef = (com.sun.portal.netmail.protocol.Message.Ref)params[0];
		// For a reference to a part that holds a message, the headers of that inner message are
		// returned.
		Message mimeMsg = xlateFromMessageRef(msgRef);
		StringBuffer result = new StringBuffer();
		Enumeration e = mimeMsg.getAllHeaders();
		while (e.hasMoreElements()) {
		    javax.mail.Header headerLine = (javax.mail.Header)e.nextElement();
		    result.append(headerLine.getName());
		    result.append(": ");
		    result.append(headerLine.getValue());
		    result.append("\n");
		}
		result.append("\n");
		return new Serializable[] {result.toString()};
	    } catch (MessagingException e) {
		error("AppletSession.LoadFullHeader: " + e);
		return new Serializable[] {""};
	    } catch (IOException e) {
		error("AppletSession.LoadFullHeader: " + e);
		return new Serializable[] {""};
	    }
	}
    }

    class SetMessageFlags implements ProtocolOperation {
	/**
	 * Sets the four flags of one message to match the bits from the applet and returns the flags
	 * as read back from the server, or -1 when the message is missing or the update fails.
	 */
	public Serializable[] processRequest(Serializable[] params) {
	    try {
		// Load parameters
		com.sun.portal.netmail.protocol.Message.Ref msgRef = (com.sun.portal.netmail.protocol.Message.Ref)params[0];
		byte newFlags = ((Byte)params[1]).byteValue();
		openFolder(msgRef.folder.name);
		// A message that has been expunged since the applet loaded it is not found, and -1 is
		// returned without changes.
		Message jmMsg = jmUIDFolder.getMessageByUID(msgRef.UID);
		if (jmMsg == null) {
		    debug("message " + msgRef.UID + " not found on server, not setting flags");
		    return new Serializable[] {new Byte((byte)-1)};
		}
		debug("setting flags for message: " + msgRef.UID + " in folder "
		      + msgRef.folder.name + " to " + newFlags);

		// Each flag is set or cleared explicitly, so a zero bit clears a flag the server had set.
		jmMsg.setFlag(Flags.Flag.RECENT, (newFlags&com.sun.portal.netmail.protocol.Message.recentFlag) != 0);
		jmMsg.setFlag(Flags.Flag.ANSWERED, (newFlags&com.sun.portal.netmail.protocol.Message.answeredFlag) != 0);
		jmMsg.setFlag(Flags.Flag.DELETED, (newFlags&com.sun.portal.netmail.protocol.Message.deletedFlag) != 0);
		jmMsg.setFlag(Flags.Flag.SEEN, (newFlags&com.sun.portal.netmail.protocol.Message.seenFlag) != 0);

		// The flags are read back instead of echoing newFlags, so the reply shows what the server
		// actually kept.
		return new Serializable[] {new Byte(xlateToFlags(jmMsg))};
	    }  catch (MessagingException e) {
		error("AppletSession.SetMessageFlags: " + e);
	    }
	    return new Serializable[] {new Byte((byte)-1)};
	}
    }

    class DeleteFolder implements ProtocolOperation {
	/**
	 * Deletes the named folder together with its subfolders and returns whether the store reports
	 * success.
	 */
	public Serializable[] processRequest(Serializable[] params) {
	    try {
		Folder.Ref folderRef = (Folder.Ref)params[0];
		debug("deleted folder: " + folderRef.name);
		javax.mail.Folder folder = jmStore.getFolder(folderRef.name);
		// The true argument to delete makes it recursive.
		return new Serializable[] {new Boolean(folder.delete(true))};  // delete subfolders too
	    } catch (MessagingException e) {
		error("AppletSession.DeleteFolder: " + e);
		return new Serializable[] {Boolean.FALSE };
	    }
	}
    }

    class RenameFolder implements ProtocolOperation {
	/**
	 * Renames a folder to the full name given and returns whether the store reports success.
	 */
	public Serializable[] processRequest(Serializable[] params) {
	    try {
		Folder.Ref folderRef = (Folder.Ref)params[0];
		String newName = (String)params[1];
		debug("renamed folder: " + folderRef.name + " to " + newName);
		javax.mail.Folder folder = jmStore.getFolder(folderRef.name);
		// The target is a Folder object for the new name, which renameTo needs instead of a
		// string.
		return new Serializable[] {new Boolean(folder.renameTo(jmStore.getFolder(newName)))};
	    } catch (MessagingException e) {
		error("AppletSession.RenameFolder: " + e);
		return new Serializable[] {Boolean.FALSE };
	    }
	}
    }

    class CreateFolder implements ProtocolOperation {
	/**
	 * Creates a folder that can hold messages but not subfolders, and returns whether the store
	 * reports success.
	 */
	public Serializable[] processRequest(Serializable[] params) {
	    try {
		Folder.Ref folderRef = (Folder.Ref)params[0];
		javax.mail.Folder folder = jmStore.getFolder(folderRef.name);
		boolean created = folder.create(javax.mail.Folder.HOLDS_MESSAGES);
		debug("created folder: " + folderRef.name + ", result=" + created);
		return new Serializable[] {new Boolean(created)};
	    } catch (MessagingException e) {
		error("AppletSession.CreateFolder: " + e);
		return new Serializable[] {Boolean.FALSE};
	    }
	}
    }

    class OpenFolder implements ProtocolOperation {
	/**
	 * Opens a folder and returns its mode, UID validity, message count and new message headers.
	 * Arguments are the folder reference (its UID field holds the validity the applet last saw),
	 * the highest UID the applet has, and the maximum number of headers to send.
	 */
	public Serializable[] processRequest(Serializable[] params) {
	    Vector msgSet = new Vector();
	    try {
		// Get message headers for the folder being opened
		Folder.Ref folderRef = (Folder.Ref)params[0];
		long lastUID = ((Long)params[1]).longValue();
		int initialHeaders = ((Integer)params[2]).intValue();
		openFolder(folderRef.name);
		Message[] jmMessages = null;
		// A changed UID validity means the applet's cached UIDs no longer hold, so headers are
		// chosen by position instead.
		long lastValidity = jmUIDFolder.getUIDValidity();
		int msgCount = jmFolder.getMessageCount();
		if (lastValidity != folderRef.UID) {
		    // UIDs have been invalidated
		    int m = 1;
		    // Only the newest initialHeaders messages are taken: with 120 messages and 50 headers,
		    // m becomes 71 and messages 71 to 120 are fetched.
		    if (msgCount-m + 1 > initialHeaders)
			m = msgCount-initialHeaders + 1;
		    jmMessages = jmFolder.getMessages(m, msgCount);
		} else {
		    // See if we can find the last new message from last time
		    Message lastMsg = null;
		    // A lookup failure is treated the same as a missing message, leaving lastMsg null.
		    try {
			lastMsg = jmUIDFolder.getMessageByUID(lastUID);
		    } catch (MessagingException e) {} // not found
		    if (lastMsg != null) {
			// Fetch the messages following it
			int m = lastMsg.getMessageNumber() + 1;
			// Messages after the last known one are fetched, capped at initialHeaders: if the last
			// known message is number 100 of 120, messages 101 to 120 are fetched, which is 20 and
			// within a cap of 50.
			if (msgCount-m+1 > initialHeaders)
			    m = msgCount-initialHeaders + 1;
			jmMessages = jmFolder.getMessages(m, msgCount);
		    } else {  // The messages have been deleted
			// When the last known message is gone, every message with a higher UID is fetched
			// instead.
			jmMessages = jmUIDFolder.getMessagesByUID(lastUID+1, UIDFolder.LASTUID);
			// If that finds more than initialHeaders messages, they are sorted by UID and only the
			// highest ones are kept.
			if (jmMessages.length > initialHeaders) {
			    Message[] sortedMessages = jmMessages;
			    Arrays.sort(sortedMessages, new Comparator() {
				public int compare(Object o1, Object o2) {
				    try {
					return (int)(jmUIDFolder.getUID((Message)o1) - jmUIDFolder.getUID((Message)o2));
				    } catch (MessagingException e) {
					e.printStackTrace();
				    }
				    return 0;
				}
			    });
			    jmMessages = new Message[initialHeaders];
			    // The newest initialHeaders messages are copied from the end of the sorted array.
			    System.arraycopy(sortedMessages, sortedMessages.length - initialHeaders, jmMessages, 0, initialHeaders);
			}
		    }
		}

		// Fetching envelope, content info, flags and UID in one batch saves a round trip per
		// message when translating below.
		if (jmMessages.length > 0) {
		    FetchProfile profile = new FetchProfile();
		    profile.add(FetchProfile.Item.ENVELOPE);
		    profile.add(FetchProfile.Item.CONTENT_INFO);
		    profile.add(FetchProfile.Item.FLAGS);
		    profile.add(UIDFolder.FetchProfileItem.UID);
		    jmFolder.fetch(jmMessages, profile);
		    for (int i = 0; i < jmMessages.length; i++) {
			com.sun.portal.netmail.protocol.Message msg = xlateToMessage(null, jmMessages[i], true);
			msg.UID = jmUIDFolder.getUID(jmMessages[i]);
			msgSet.addElement(msg);
		    }
		}
		debug("downloading " + msgSet.size() + " message headers to the applet");
		// A folder opened read-only, after read-write was refused, is reported so the applet can
		// limit what it offers.
		int folderMode = (jmFolder.getMode() == jmFolder.READ_ONLY ? Folder.READONLY : Folder.OK);
		return new Serializable[] {new Integer(folderMode), new Long(lastValidity), new Integer(msgCount), msgSet};
	    } catch (MessagingException e) {
		error("AppletSession.OpenFolder: " + e);
		// On failure the folder is reported as not existing, with validity -1, count 0, and any
		// messages already translated.
		return new Serializable[] {new Integer(Folder.NOEXIST), new Long(-1), new Integer(0), msgSet};
	    }
	}
    }

    class CopyMessage implements ProtocolOperation {
	/**
	 * Copies one message by UID into another folder and returns a copy result code, plus a message
	 * text when the copy did not happen.
	 */
	public Serializable[] processRequest(Serializable[] params) {
	    try {
		com.sun.portal.netmail.protocol.Message.Ref msgRef = (com.sun.portal.netmail.protocol.Message.Ref)params[0];
		Folder.Ref newFolderRef = (Folder.Ref)params[1];

		// Select the folder containing the original message
		openFolder(msgRef.folder.name);

		// Target folder
		javax.mail.Folder targetFolder = jmStore.getFolder(newFolderRef.name);
		// Try to locate the message to be copied
		Message jmMsg = jmUIDFolder.getMessageByUID(msgRef.UID);

		// A message expunged on the server gives copyOTHER with a localized explanation.
		if (jmMsg == null) {
		    debug("message " + msgRef.UID + " not found on server, not copying it");
		    return new Serializable[] {new Integer (com.sun.portal.netmail.protocol.Message.copyOTHER), getString("as.l")};
		}
		debug("copying message " + msgRef.UID + " from folder " +
		      msgRef.folder.name +
		      " to folder " + newFolderRef.name);

		// Copy the message
		jmFolder.copyMessages(new Message[] { jmMsg }, targetFolder);

		// Success returns the code alone, with no message text.
		return new Serializable [] {new Integer(com.sun.portal.netmail.protocol.Message.copyOK)}; // copy successful
	    } catch (MessagingException e) {
		error("AppletSession.CopyMessage: " + e);
		// A missing target folder gets its own code so the applet can tell it apart from other
		// failures, which carry the exception text.
		if (e instanceof javax.mail.FolderNotFoundException)
		    return new Serializable[] {new Integer(com.sun.portal.netmail.protocol.Message.copyNOFOLDER)}; // Target folder not found
		else {
		    return new Serializable[] {new Integer(com.sun.portal.netmail.protocol.Message.copyOTHER), e.getMessage()}; // Copy failed
		}
		}
	}
    }

    class SearchFolder implements ProtocolOperation {
	/**
	 * Searches one folder with the applet's criteria and returns the UIDs of every match, plus
	 * full headers for the matches the applet does not already hold.
	 */
	public Serializable[] processRequest(Serializable[] params) {
	    try {
		Folder.Ref folderRef = (Folder.Ref)params[0];
		SearchCriteria criteria = (SearchCriteria)params[1];
		int[] lightWeightMessages = (int[])params[2];
		openFolder(folderRef.name);
		// Each criterion that is set adds one term here; all the terms are combined with AND
		// below.
		Vector newParams = new Vector();

		// Begin building the criteria
		// **Text**
		if (criteria.text.length() > 0) {
		    // How should we search this string?
		    switch (criteria.searchIn) {
		    // Subject-and-body matches when either one contains the text.
		    case SearchCriteria.searchSubjectAndBody:
		    {
			// Subject or message body
			SearchTerm st1 = new SubjectTerm(criteria.text);
			SearchTerm st2 = new BodyTerm(criteria.text);	// Text search
			newParams.addElement(new OrTerm(st1, st2));
		    }
		    break;
		    case SearchCriteria.searchSubjectOnly:
			// Subject only
			newParams.addElement(new SubjectTerm(criteria.text));
			break;
		    case SearchCriteria.searchBodyOnly:
			// Message body only
			newParams.addElement(new BodyTerm(criteria.text));	// Text search
			break;
		    }
		}

		// **Status flags**
		Flags newSearchFlags1 = new Flags();
		// The first flag set must all be on and the second must all be off; for example "new"
		// means recent and not deleted, seen or answered.
		Flags newSearchFlags2 = new Flags();
		switch (criteria.status) {
		case SearchCriteria.statusNew:
		    // message has NEW status
		    newSearchFlags1.add(Flags.Flag.RECENT);
		    newSearchFlags2.add(Flags.Flag.DELETED);
		    newSearchFlags2.add(Flags.Flag.SEEN);
		    newSearchFlags2.add(Flags.Flag.ANSWERED);
		    newParams.addElement(new AndTerm(new FlagTerm(newSearchFlags1, true),
						     new FlagTerm(newSearchFlags2, false)));
		    break;
		case SearchCriteria.statusSeen:
		    // message is seen, not replied and not deleted
		    newSearchFlags1.add(Flags.Flag.SEEN);
		    newSearchFlags2.add(Flags.Flag.DELETED);
		    newSearchFlags2.add(Flags.Flag.ANSWERED);
		    newParams.addElement(new AndTerm(new FlagTerm(newSearchFlags1, true),
						     new FlagTerm(newSearchFlags2, false)));
		break;
		case SearchCriteria.statusAnswered:
		    // message has REPLIED status
		    newSearchFlags1.add(Flags.Flag.ANSWERED);
		    newSearchFlags2.add(Flags.Flag.DELETED);
		    newParams.addElement(new AndTerm(new FlagTerm(newSearchFlags1, true),
						     new FlagTerm(newSearchFlags2, false)));
		break;
		case SearchCriteria.statusUnread:
		    // message has none of the status flags set
		    newSearchFlags2.add(Flags.Flag.RECENT);
		    // "Unread" needs all four flags to be off, so a term is built only from the second
		    // set.
		    newSearchFlags2.add(Flags.Flag.ANSWERED);
		    newSearchFlags2.add(Flags.Flag.SEEN);
		    newSearchFlags2.add(Flags.Flag.DELETED);
		    newParams.addElement(new FlagTerm(newSearchFlags2, false));
		break;
		case SearchCriteria.statusDeleted:
		    // message has DELETED status
		    newSearchFlags1.add(Flags.Flag.DELETED);
		    // "Deleted" checks only the deleted flag, whatever the other flags are.
		    newParams.addElement(new FlagTerm(newSearchFlags1, true));
		break;
		}

		// **To**
		if (criteria.to.length() > 0)
		    newParams.addElement(new RecipientStringTerm(Message.RecipientType.TO, criteria.to));

		// **CC**
		if (criteria.cc.length() > 0)
		    newParams.addElement(new RecipientStringTerm(Message.RecipientType.CC, criteria.cc));

		// **BCC**
		if (criteria.bcc.length() > 0)
		    newParams.addElement(new RecipientStringTerm(Message.RecipientType.BCC, criteria.bcc));

		// **From**
		if (criteria.from.length() > 0)
		    newParams.addElement(new FromStringTerm(criteria.from));

		// **Date**
		if (criteria.before != null) {
		    // The date relation picks received or sent dates for the before, after and on checks
		    // alike.
		    switch (criteria.dateRelation) {
		    case SearchCriteria.dateReceived:
			// Received date is before (static) the criteria.before value
			newParams.addElement(new ReceivedDateTerm(ReceivedDateTerm.LT, criteria.before));
			break;
		    case SearchCriteria.dateSent:
			// Sent date is before (static) the criteria.before value
			newParams.addElement(new SentDateTerm(SentDateTerm.LT, criteria.before));
			break;
		    }
		}
		if (criteria.after != null) {
		    switch (criteria.dateRelation) {
		    case SearchCriteria.dateReceived:
			// Received date is after (static) the criteria.after value
			newParams.addElement(new ReceivedDateTerm(ReceivedDateTerm.GT, criteria.after));
			break;
		    case SearchCriteria.dateSent:
			// Sent date is after (static) the criteria.after value
			newParams.addElement(new SentDateTerm(SentDateTerm.GT, criteria.after));
			break;
		    }
		}
		if (criteria.on != null) {
		    switch (criteria.dateRelation) {
		    case SearchCriteria.dateReceived:
			// Received date is on (static) the criteria.on value
			newParams.addElement(new ReceivedDateTerm(ReceivedDateTerm.EQ, criteria.on));
			break;
		    case SearchCriteria.dateSent:
			// Sent date is on (static) the criteria.on value
			newParams.addElement(new SentDateTerm(SentDateTerm.EQ, criteria.on));
			break;
		    }
		}

		// **Size**
		switch (criteria.sizeRelation) {
		// A size relation that is neither larger nor smaller adds no size term.
		case SearchCriteria.sizeLarger:
		    newParams.addElement(new SizeTerm(SizeTerm.GT, criteria.size));
		break;
		case SearchCriteria.sizeSmaller:
		    newParams.addElement(new SizeTerm(SizeTerm.LT, criteria.size));
		break;
		}

		// We've finished with criteria, now return the results
		Message[] jmMessages = new Message[0];
		// With no criteria at all the folder is not searched and the result is empty.
		if (newParams.size() > 0) {
		    SearchTerm[] terms = new SearchTerm[newParams.size()];
		    newParams.copyInto(terms);
		    jmMessages = (jmFolder.search(new AndTerm(terms)));
		}

		// Fill in a list of UIDs for messages matching the criteria
		// and prepare a list of message that aren't lightweight messages
		// to download to the applet
		long[] firstloadUIDs = new long[jmMessages.length];
		// lightWeightMessages is a bitmap of sequence numbers the applet already holds: message
		// number 37 is bit 5 of word 1.
		Vector messageVector = new Vector();
		for (int i = 0; i < jmMessages.length; i++) {
		    firstloadUIDs[i] = jmUIDFolder.getUID(jmMessages[i]);
		    int seqNum = jmMessages[i].getMessageNumber();
		    // A sequence number past the end of the bitmap counts as not held, so its message is
		    // sent in full.
		    if (seqNum/32 >= lightWeightMessages.length || ((lightWeightMessages[seqNum/32] & (1<<(seqNum%32))) == 0)) {
			// The applet doesn't have this message
			com.sun.portal.netmail.protocol.Message msg = xlateToMessage(null, jmMessages[i], true);
			msg.UID = jmUIDFolder.getUID(jmMessages[i]);
			messageVector.addElement(msg);
		    }
		}
		debug("searching: found " + firstloadUIDs.length + " messages, downloading " + messageVector.size() + " messages to the applet");
		// All matching UIDs are returned; the vector carries only the messages the applet lacks.
		return new Serializable[] {firstloadUIDs, messageVector};
	    } catch (MessagingException e) {
		error("AppletSession.SearchFolder: " + e);
	    }
	    // On failure both the UID list and the message vector are empty.
	    return new Serializable[] {new long[0], new Vector() };
	}
    }

    class MoreMessages implements ProtocolOperation {
	/**
	 * Returns full headers for a range of sequence numbers in a folder, clamped to the folder's
	 * size.
	 */
	public Serializable[] processRequest(Serializable[] params) {
	    try {
		Folder.Ref folderRef = (Folder.Ref)params[0];
		int firstMessage = ((Integer)params[1]).intValue();
		int lastMessage = ((Integer)params[2]).intValue();

		debug("more messages: start=" + firstMessage + ", end=" + lastMessage);

		openFolder(folderRef.name);

		// The range is clamped to 1 through the message count: a request for 0 to 500 in a folder
		// of 120 messages fetches 1 to 120.
		if (lastMessage > jmFolder.getMessageCount())
		    lastMessage = jmFolder.getMessageCount();
		if (firstMessage < 1)
		    firstMessage = 1;

		Message[] jmMessages = jmFolder.getMessages(firstMessage, lastMessage);
		FetchProfile profile = new FetchProfile();
		profile.add(FetchProfile.Item.ENVELOPE);
		profile.add(FetchProfile.Item.CONTENT_INFO);
		profile.add(FetchProfile.Item.FLAGS);
		profile.add(UIDFolder.FetchProfileItem.UID);
		// All needed fields are fetched in one batch before the per-message translation.
		jmFolder.fetch(jmMessages, profile);

		com.sun.portal.netmail.protocol.Message[] messages =
		    new com.sun.portal.netmail.protocol.Message[jmMessages.length];
		for (int i = 0; i < messages.length; i++) {
		    messages[i] = xlateToMessage(null, jmMessages[i], true);
		    messages[i].UID = jmUIDFolder.getUID(jmMessages[i]);
		}

		// The message array itself is the reply.
		return messages;

	    } catch (MessagingException e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		error("AppletSession.MoreMessages: " + e +"\n" + sw);
	    }

	    // On failure the reply is an empty message array.
	    return new com.sun.portal.netmail.protocol.Message[0];
	}
    }

    class Purge implements ProtocolOperation {
	/**
	 * Expunges the named folder and returns the sequence numbers of the removed messages.
	 */
	public Serializable[] processRequest(Serializable[] params) {
	    try {
		Folder.Ref folderRef = (Folder.Ref)params[0];
		openFolder(folderRef.name);
		// expunge returns the messages it removed, and their numbers are read below.
		Message msgs[] = jmFolder.expunge();

                int[] expungedMessages = new int[msgs.length];
		for (int i = 0; i < msgs.length; i++) {
		    expungedMessages[i] = msgs[i].getMessageNumber();
		    debug("expunged message " + expungedMessages[i]);
		}
                // The numbers are sorted ascending before they are returned to the applet.
                Arrays.sort(expungedMessages);
		return new Serializable[] {expungedMessages};
	    } catch (MessagingException e) {
		error("AppletSession.Purge: " + e);
	    }
	    return new Serializable[] {new int[0]};
	}
    }

    class Disconnect implements ProtocolOperation {
	/**
	 * Saves the applet's final preferences, optionally expunges the INBOX, closes the store and
	 * removes the session; the reply is null.
	 */
	public Serializable[] processRequest(Serializable[] params) {
	    debug("session being disconnected, saving preferences");
	    // The applet's preferences replace the session's copy as they are, then are saved.
	    prefs = (Preferences)params[0];
	    savePreferences(prefs);
	    try {
		if (prefs.autopurge) {
		    openFolder("INBOX");
		    // Closing with true expunges deleted messages; openFolder first makes the INBOX the
		    // open folder.
		    jmFolder.close(true); // close and expunge
		}
                jmStore.close();
	    } catch (MessagingException e) {
		error("AppletSession.Disconnect: " + e);
	    }
            // The session removes itself from its owner even if closing the store failed.
            owner.removeSession(AppletSession.this);
	    return null;
	}
    }

    class SavePrefs implements ProtocolOperation {
	/**
	 * Replaces the preferences with the applet's copy, keeps the fields shown below from the
	 * server's copy, and saves both the preferences and the personal address book. The reply holds
	 * a Boolean for success.
	 */
	public Serializable[] processRequest(Serializable[] params) {
	    // The server's current preferences must already be loaded, because their values are copied
	    // into the new object.
	    Preferences savedPrefs = prefs;
	    prefs = (Preferences)params[0];
	    // transient fields do not travel from the applet: keep the server's
	    prefs.areTransientsSet = savedPrefs.areTransientsSet;
	    prefs.LDAPServerNames = savedPrefs.LDAPServerNames;
	    prefs.LDAPDirectoryNames = savedPrefs.LDAPDirectoryNames;
	    prefs.LDAPSearchBases = savedPrefs.LDAPSearchBases;
	    prefs.LDAPSearchAttributes = savedPrefs.LDAPSearchAttributes;
	    prefs.LDAPResultAttributes = savedPrefs.LDAPResultAttributes;
	    prefs.LDAPExtraSearchFilters = savedPrefs.LDAPExtraSearchFilters;
	    prefs.LDAPReferrals = savedPrefs.LDAPReferrals;
	    prefs.favoriteFolders = savedPrefs.favoriteFolders;
	    prefs.headersPerPage = savedPrefs.headersPerPage;
	    prefs.newestFirst = savedPrefs.newestFirst;
	    PersonalAddressBook pab = (PersonalAddressBook)params[1];
	    // With && the address book is not saved if saving the preferences fails, and both must
	    // succeed for a true reply.
	    boolean ok = savePreferences(prefs) && savePab(pab.addressBook);
	    return new Serializable[] {new Boolean(ok)};
	}
    }

    class ConnectResync implements ProtocolOperation {
	/**
	 * Restores a session for an applet that already holds its data: the applet sends its
	 * preferences and address book, the server keeps its own values for the fields copied below,
	 * and a new store is connected. The reply is a Session that carries a problem code when
	 * something fails.
	 */
	public Serializable[] processRequest(Serializable[] params) {
	    com.sun.portal.netmail.protocol.Session session = new com.sun.portal.netmail.protocol.Session();
	    session.sessionId = getId();
	    Preferences newPrefs = (Preferences)params[0];
	    PersonalAddressBook pab = (PersonalAddressBook)params[1];

	    // The server-side values come from saved storage, not from this session's memory, so this
	    // works for a fresh session.
	    Preferences savedPrefs = loadPreferences();

	    prefs = newPrefs;
	    prefs.areTransientsSet = savedPrefs.areTransientsSet;
	    prefs.LDAPServerNames = savedPrefs.LDAPServerNames;
	    prefs.LDAPDirectoryNames = savedPrefs.LDAPDirectoryNames;
	    prefs.LDAPSearchBases = savedPrefs.LDAPSearchBases;
	    prefs.LDAPSearchAttributes = savedPrefs.LDAPSearchAttributes;
	    prefs.LDAPResultAttributes = savedPrefs.LDAPResultAttributes;
	    prefs.LDAPExtraSearchFilters = savedPrefs.LDAPExtraSearchFilters;
	    prefs.LDAPReferrals = savedPrefs.LDAPReferrals;
	    prefs.favoriteFolders = savedPrefs.favoriteFolders;
	    prefs.headersPerPage = savedPrefs.headersPerPage;
	    prefs.newestFirst = savedPrefs.newestFirst;

	    // Remote address books fill slots 1 and up, one per configured directory, in the order of
	    // the server names.
	    int dirIndex = prefs.LDAPServerNames.length;
	    session.addressBooks = new AddressBook[dirIndex + 1];
	    for (int i = 0; i < dirIndex; i++)
		session.addressBooks[i + 1] = new RemoteAddressBook(i, prefs.LDAPDirectoryNames[i]);

	    try {
		Properties jmProps = System.getProperties();
		jmProps.put("mail.imap.partialfetch", "false");
		// getDefaultInstance returns the JVM-wide shared mail session, so the properties given
		// when it is first created apply to every session that uses it.
		jmSession = Session.getDefaultInstance(jmProps, null);
		jmStore = jmSession.getStore("imap");
		// The store connects before anything is saved, so a failed login leaves the saved profile
		// unchanged.
		jmStore.connect(prefs.IMAPServerName, prefs.IMAPUserName, prefs.IMAPPassword);
	    } catch (MessagingException e) {
		// A login failure clears the folder references and returns at once, without saving.
		session.problemCode = com.sun.portal.netmail.protocol.Session.LOGINFAILED;
		log("as.g", new Object[] {prefs.IMAPUserName, prefs.IMAPServerName});
		jmFolder = null;
		jmUIDFolder = null;
		return new Serializable[] {session};
	    }

	    // Save user preferences and personal address book
	    boolean ok = savePreferences(prefs) && savePab(pab.addressBook);
	    // A failed save is reported only through the problem code; the connection stays open.
	    if (!ok)
		session.problemCode = com.sun.portal.netmail.protocol.Session.PROFILESAVEFAILED;

	    return new Serializable[] {session};
	}
    }

    class ConnectNew implements ProtocolOperation {
	/**
	 * Starts a session from saved data: loads preferences and the personal address book, connects
	 * to IMAP by opening the INBOX, and sends the newest INBOX headers, the root folder and the
	 * address books in one Session object.
	 */
	public Serializable[] processRequest(Serializable[] params) {
	    com.sun.portal.netmail.protocol.Session session = new com.sun.portal.netmail.protocol.Session();
	    session.sessionId = getId();

	    // User preferences
	    session.prefs = prefs = loadPreferences();

	    // Personal address book
	    session.pab = new PersonalAddressBook();
	    // The address book is loaded from saved data and becomes slot 0 of the address book array
	    // below.
	    session.pab.addressBook = loadPab();

	    // Only one account, number 0, is set up; all folders below belong to it.
	    session.primaryAccount = new Account(0);

	    try {
		// Connect to the default IMAP server
		Properties jmProps = System.getProperties();
		jmProps.put("mail.imap.partialfetch", "false");
		jmSession = Session.getDefaultInstance(jmProps, null);
		jmStore = jmSession.getStore("imap");
		// Opening the INBOX also connects the store, using the credentials in the freshly loaded
		// preferences.
		openFolder("INBOX");	// open the INBOX

		// The hierarchy separator is sent as a string so the applet can split full folder names.
		session.primaryAccount.folderSeparator = "" + jmFolder.getSeparator();

		// Get the INBOX folder
		Folder inbox = new Folder(session.primaryAccount, "INBOX", true);

		// Get the root folder
		String rootFolderName = session.prefs.rootFolder;
		javax.mail.Folder jmRoot;
		// An empty root folder name in the preferences means the store's default folder.
		if (rootFolderName.length() > 0)
		    jmRoot = jmStore.getFolder(rootFolderName);
		else
		    jmRoot = jmStore.getDefaultFolder();
		// The root folder is always marked as a parent, and its existence flag comes from the
		// server.
		Folder rootFolder = new Folder(session.primaryAccount, jmRoot.getFullName(), jmRoot.exists());
		rootFolder.isParent = true;

		// Fetch the INBOX headers
		inbox.exists = jmFolder.getMessageCount();
		// The INBOX carries its UID validity so later OpenFolder and SyncFolder calls can tell
		// whether cached UIDs still hold.
		inbox.UID = jmUIDFolder.getUIDValidity();

		int initialHeaders = session.prefs.initialHeaders;
		// The start is clamped to 1: with 120 messages and 50 headers it is 71, and with 20
		// messages it is -29, which becomes 1.
		int start = inbox.exists - initialHeaders + 1;
		if (start < 1)
		    start = 1;

		Message[] jmMessages = jmFolder.getMessages(start, inbox.exists);

		FetchProfile profile = new FetchProfile();
		profile.add(FetchProfile.Item.ENVELOPE);
		profile.add(FetchProfile.Item.CONTENT_INFO);
		profile.add(FetchProfile.Item.FLAGS);
		profile.add(UIDFolder.FetchProfileItem.UID);
		jmFolder.fetch(jmMessages, profile);
		// Each header is translated with the INBOX as parent and keeps its seen state.
		for (int i = 0; i < jmMessages.length; i++) {
		    com.sun.portal.netmail.protocol.Message msg = xlateToMessage(inbox, jmMessages[i], true);
		    msg.UID = jmUIDFolder.getUID(jmMessages[i]);
		    inbox.addMessage(msg);
		}
		debug("downloading " + jmMessages.length + " message headers to the applet");
	    } catch (MessagingException e) {
		error("AppletSession.ConnectNew: " + e);
		// On failure the address books are still built below, so the reply carries preferences and
		// books even without a mail connection.
		session.problemCode = com.sun.portal.netmail.protocol.Session.LOGINFAILED;
		jmFolder = null;
		jmUIDFolder = null;
	    }

	    // Construct the address array
	    int dirIndex = prefs.LDAPServerNames.length;
	    session.addressBooks = new AddressBook[dirIndex + 1];
	    // Slot 0 is always the personal address book and directories follow from slot 1.
	    session.addressBooks[0] = session.pab;
	    for (int i = 0; i < dirIndex; i++)
		session.addressBooks[i + 1] = new RemoteAddressBook(i, prefs.LDAPDirectoryNames[i]);
	    return new Serializable[] {session};
	}
    }

    /**
     * Each operation takes the argument array from the filtered request stream and returns the
     * array that doPost writes back under the same opcode.
     */
    interface ProtocolOperation {
	Serializable[] processRequest(Serializable[] params);
    }

    // End nested class definitions

    final static String clientName = "NetMail";
    /**
     * LoadOtherMessagePart compares text length in characters against this value to choose between
     * a String and a StringBuffer reply.
     */
    final static int maxUTFSize = 65534;	// max UTF-8 string size passed to client

    // Objects for applet sessions
    Folder.Ref newMsgsFolderRef;
    /**
     * The pending batch of new messages and its folder; a non-null newMsgsFolderRef means the
     * batch has not been sent yet.
     */
    Vector newMsgs;
    /**
     * Loaded by doGet or ConnectNew, or replaced by SavePrefs, ConnectResync and Disconnect;
     * openFolder reads the IMAP credentials from it.
     */
    Preferences prefs;
    javax.mail.Session jmSession;
    javax.mail.Store jmStore;
    /**
     * Only one folder is open at a time, and jmUIDFolder is the same folder viewed through its UID
     * interface.
     */
    javax.mail.Folder jmFolder;
    javax.mail.UIDFolder jmUIDFolder;

    /**
     * The array index is the opcode the applet sends, so entries must not be reordered; slot 7
     * stays null because the new-messages entry only travels from server to applet.
     */
    ProtocolOperation[] opTable = {
	new ConnectNew(),   // 0
	new ConnectResync(),   // 1
	new SavePrefs(),    // 2
	new Disconnect(),   // 3
	new Purge(),        // 4
	new MoreMessages(), // 5
	new SearchFolder(), // 6
	null,               // 7 (new msgs)
	new CopyMessage(),  // 8
	new OpenFolder(),   // 9
	new CreateFolder(), // 10
	new RenameFolder(), // 11
	new DeleteFolder(), // 12
	new SetMessageFlags(), // 13
	new LoadFullHeader(),  // 14
	new SendMessage(),     // 15
	new SearchAddressBook(), //16
	new FolderListAll(),   // 17
	new FolderList(),      // 18
	new AccountList(),      // 19
	new LoadOtherMessagePart(), // 20
	new SyncFolder(),	// 21
    };

}
