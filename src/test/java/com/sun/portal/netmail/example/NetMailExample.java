/*
 * Drives a running NetMail servlet from the command line the way the applet would. main opens a
 * session by fetching the applet page and cutting out its sessionId parameter. The protocol
 * library then queues operations through startOp, and each startRequest drains that queue,
 * serializes it as opcode and argument pairs, posts it to the servlet, and hands the reply pairs
 * back to the queued requestors in order. Results come back through the Controller callbacks,
 * which here only print. The queue and sessionId are shared state, so openSession must run before
 * any startRequest.
 */
package com.sun.portal.netmail.example;

import com.sun.portal.netmail.protocol.Account;
import com.sun.portal.netmail.protocol.AddressBook;
import com.sun.portal.netmail.protocol.AddressList;
import com.sun.portal.netmail.protocol.Controller;
import com.sun.portal.netmail.protocol.Folder;
import com.sun.portal.netmail.protocol.Message;
import com.sun.portal.netmail.protocol.MessagePart;
import com.sun.portal.netmail.protocol.NewMessage;
import com.sun.portal.netmail.protocol.Request;
import com.sun.portal.netmail.protocol.Requestor;
import com.sun.portal.netmail.protocol.Session;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Plays the applet's part: a Request that queues operations and posts them to the servlet as
 * application/x-netmail-data, and a Controller that prints each callback it gets.
 */
public class NetMailExample implements Request, Controller {
    private final String servletURL;
    private final String user;
    /**
     * Package-visible so RecordingApplet can expose it; in this class only openSession sets it,
     * and every post sends it as nsid.
     */
    String sessionId;
    private Vector queue = new Vector(); // of {Requestor, Integer opcode, Serializable[] args}

    public NetMailExample(String servletURL, String user) {
        this.servletURL = servletURL;
        this.user = user;
    }

    /**
     * Usage: NetMailExample servletURL user, e.g. http://127.0.0.1:8080/NetMailServlet alice
     */
    public static void main(String[] args) throws IOException {
        // args[0] must be the servlet URL with no query, because connect appends "?nsid=..." to it
        // directly.
        NetMailExample example = new NetMailExample(args[0], args[1]);
        example.openSession();
        Session session = new Session();
        // init only queues operations through startOp; the startRequest after it posts them, and
        // the reply handed to the session decides isConnected.
        session.init(example);
        example.startRequest();
        if (!session.isConnected()) {
            return;
        }

        Folder inbox = session.primaryAccount.getFolder("INBOX");
        for (Enumeration e = inbox.getMessages(); e.hasMoreElements();) {
            Message m = (Message) e.nextElement();
            System.out.println("INBOX " + m.UID + ": " + m.from.formattedList(true, false) + " | " + m.subj);
        }

        NewMessage m = new NewMessage();
        // Addresses the message to the user's own from address, expanding any nicknames in it
        // through the personal address book.
        m.to.addAddresses(session.prefs.fromAddress, session.pab);
        m.subj = "NetMail example " + new Date();
        m.body = "Sent by the NetMail example.";
        m.sentat = new Date();
        m.log = true;
        m.send(example);
        example.startRequest();

        session.primaryAccount.listAll(example);
        example.startRequest();

        // One search is queued per address book, and all of them go out in a single post.
        for (int i = 0; i < session.addressBooks.length; i++) {
            session.addressBooks[i].search(example, "a", AddressBook.CONTAINING, 10);
        }
        example.startRequest();

        session.disconnect(example);
        example.startRequest();
    }

    /**
     * Every request sends the user name as the ssotoken cookie; query is appended to servletURL
     * unchanged, so it must begin with '?'.
     */
    HttpURLConnection connect(String query) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(servletURL + query).openConnection();
        c.setRequestProperty("Cookie", "ssotoken=" + user);
        return c;
    }

    /**
     * Reads to the end of the stream and closes it, decoding the bytes as UTF-8 whatever charset
     * the response declared.
     */
    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1;) {
            bytes.write(buf, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }

    /**
     * Opens an applet session and keeps the id its page gives; returns the page.
     */
    public String openSession() throws IOException {
        String page = read(connect("?nsid=newAppletSession").getInputStream());
        String param = "<param name=sessionId value=";
        // The id is the text between the "value=" of the param tag and the next '>'; for <param
        // name=sessionId value=42> that is "42", so the page must write the tag exactly this way,
        // without quotes.
        int i = page.indexOf(param) + param.length();
        sessionId = page.substring(i, page.indexOf('>', i));
        return page;
    }

    /**
     * Only queues the operation; the requestor is kept to receive the reply but is never sent.
     */
    public void startOp(Requestor requestor, int operation, Serializable[] args) {
        queue.addElement(new Object[] { requestor, new Integer(operation), args });
    }

    public void startOp(Requestor requestor, int operation, Serializable arg) {
        startOp(requestor, operation, new Serializable[] { arg });
    }

    public Request getRequest() {
        return this;
    }

    /**
     * Posts the queued operations and hands each result to its requestor.
     */
    public Request startRequest() {
        // The queue is replaced rather than cleared, so ops that requestors start from inside
        // opCompleted during the post go into the new queue for the next startRequest, while the
        // old Vector stays intact for matching replies.
        Vector ops = queue;
        queue = new Vector();
        try {
            post(ops);
        } catch (IOException e) {
            // Failures are rethrown unchecked because startRequest declares no checked exceptions.
            throw new IllegalStateException("request failed: " + e.getMessage());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("bad reply: " + e);
        }
        return this;
    }

    /**
     * The body is one Java serialization stream holding an int opcode and then its argument array
     * for each op; the reply uses the same layout and ends at end of stream.
     */
    void post(Vector ops) throws IOException, ClassNotFoundException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        for (int i = 0; i < ops.size(); i++) {
            Object[] op = (Object[]) ops.elementAt(i);
            out.writeInt(((Integer) op[1]).intValue());
            out.writeObject(op[2]);
        }
        out.close();

        HttpURLConnection c = connect("?nsid=" + sessionId);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", MIMEType);
        c.getOutputStream().write(bytes.toByteArray());
        String type = c.getContentType();
        // A reply of any other type, such as an HTML error page, is read as text into the
        // exception instead of being deserialized.
        if (type == null || !type.startsWith(MIMEType)) {
            throw new IOException(type + ": " + read(c.getInputStream()));
        }
        ObjectInputStream in = new ObjectInputStream(c.getInputStream());
        // next indexes ops: replies are matched to queued ops purely by their order, not by
        // opcode.
        int next = 0;
        while (true) {
            int opcode;
            try {
                opcode = in.readInt();
            } catch (EOFException eof) {
                break;
            }
            Serializable[] result = (Serializable[]) in.readObject();
            // NEWMESSAGES pairs are unsolicited notices, so they go to asyncResponse and do not
            // advance next.
            if (opcode == NEWMESSAGES) {
                asyncResponse(opcode, result);
            } else {
                Object[] op = (Object[]) ops.elementAt(next++);
                ((Requestor) op[0]).opCompleted(this, opcode, (Serializable[]) op[2], result);
            }
        }
        in.close();
    }

    /**
     * This callback and the ones below only print what they receive.
     */
    public void responseStarted(Request req, int id) {
        System.out.println("response started: " + id);
    }

    public void responseBytesRead(Request req, int size) {
        System.out.println("response bytes read: " + size);
    }

    public void responseFinished(Request req, int code) {
        System.out.println("response finished: " + code);
    }

    public void sessionUpdated(Session s) {
        System.out.println("session " + s.sessionId + (s.isConnected() ? " connected" : " not connected")
                           + ", problem code " + s.problemCode);
    }

    public void accountUpdated(Account a) {
        System.out.print("folders:");
        for (Enumeration e = a.folderNames(); e.hasMoreElements();) {
            System.out.print(" " + e.nextElement());
        }
        System.out.println();
    }

    public void folderUpdated(Folder f, int status, int viewStatus) {
        System.out.println("folder " + f.getName() + " updated: " + status + ", " + viewStatus + ", "
                           + f.size() + " messages");
    }

    public void messageUpdated(Message m) {
        System.out.println("message " + m.UID + " updated: " + m.subj + ", flags " + m.flags);
    }

    public void messagePartUpdated(MessagePart p) {
        System.out.println("message part " + p.mpindex + " loaded: " + p.getContentAsString());
    }

    public void profileSaved(boolean success) {
        System.out.println("profile saved: " + success);
    }

    public void foundMessages(Message[] messages) {
        System.out.println("found " + messages.length + " messages");
    }

    public void foundAddresses(AddressBook searchedBook, AddressList result, String searchTerm) {
        System.out.println("address book " + searchedBook.getName() + ": " + result.formattedList(true, false)
                           + (searchTerm == null ? "" : " (" + searchTerm + ")"));
    }

    public void newMessageSent(NewMessage m, String filePath) {
        System.out.println("message \"" + m.subj + "\": " + (filePath == null ? "sent" : filePath));
    }

    /**
     * Reads out[0] as a folder ref and out[1] as a Vector, printing its size as the count of new
     * messages.
     */
    public void asyncResponse(int code, Serializable[] out) {
        System.out.println("new messages in " + ((Folder.Ref) out[0]).name + ": " + ((Vector) out[1]).size());
    }

    public void copyFailed(Message m, Message copy, int reason) {
        System.out.println("copy of message " + m.UID + " failed: " + reason);
    }
}
