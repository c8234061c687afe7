package com.sun.portal.netmail.protocol;

import java.io.Serializable;

// Session stores details about the user's current session, what parts are
// available, and what the user's preferences are.
public class Session implements Serializable, Requestor {
    public String getSessionId() {
        return sessionId;
    }
    
    public boolean isConnected() {
        // Connected means the id differs from the placeholder. setContext must run before a
        // Session is built, or its initial id stops matching and this returns true.
        return !sessionId.equals(newSessionId);
    }

    // Populate the created session object from the result of the request
    public void init(Controller controller) {
        // Outbox messages are started right after the connect request, not after its reply.
        controller.getRequest().startOp(this, Request.CONNECTNEW, null);
        outbox.sendAllMessages(controller);
    }

    public void saveProfile(Controller controller) {
        // Nothing is saved until a CONNECTNEW reply has supplied prefs, so the defaults built here
        // are never sent.
        if (havePrefsFromServer) {
            // send profile to the server
            Serializable[] args = new Serializable[] { prefs, pab } ;
            controller.getRequest().startOp(this, Request.SAVEPREFS, args);
        }
    }

    public void reconnect(Controller controller) {
        controller.getRequest().startOp(this, Request.CONNECTRESYNC, new Serializable[] { prefs, pab });
        primaryAccount.reconnect(controller);
        outbox.sendAllMessages(controller);
    }

    public void disconnect(Controller controller) {
        // The INBOX expunge is started before the DISCONNECT request.
        if (prefs.autopurge) {
            Folder f = primaryAccount.getFolder("INBOX");
            if (f != null) {
                f.expunge(controller);
            }
        }
        controller.getRequest().startOp(this, Request.DISCONNECT, new Serializable[] { prefs });
    }

    // Marks the session as disconnected without talking to the server.
    public void forceDisconnect() {
        sessionId = newSessionId;
    }

    // Implementation of Requestor for session opening (filling in the Session
    // holder returned).
    public void opCompleted(Controller controller, int opcode, Serializable[] args, Serializable[] result) {
        switch (opcode) {
        case Request.CONNECTNEW:
            Session res = (Session) result[0];
            problemCode = res.problemCode;
            // The id is reset to the placeholder and replaced only on OK, so any problem code
            // leaves isConnected false. Prefs, pab and address books are still taken from a failed
            // reply.
            sessionId = newSessionId;
            prefs = res.prefs;
            pab = res.pab;
            havePrefsFromServer = true;
            addressBooks = res.addressBooks;
            switch (res.problemCode) {
            case OK:
                sessionId = res.sessionId;
                primaryAccount = res.primaryAccount;
                break;
            }
            controller.sessionUpdated(this);
            break;
        case Request.CONNECTRESYNC:
            res = (Session) result[0];
            // A failed profile save still counts as reconnected. The local pab overwrites the
            // first returned book, and an empty array throws.
            if (res.problemCode == OK || res.problemCode == PROFILESAVEFAILED) {
                sessionId = res.sessionId;
                addressBooks = res.addressBooks;
                addressBooks[0] = pab;
            }
            problemCode = res.problemCode;
            controller.sessionUpdated(this);
            break;
        case Request.SAVEPREFS:
            // result[0] is a Boolean success flag.
            controller.profileSaved(((Boolean)result[0]).booleanValue());
            break;
        case Request.DISCONNECT:
            sessionId = newSessionId;
            controller.sessionUpdated(this);
            break;
        }
    }

    // Sets the id used for an unconnected session to carry the given context.
    public static void setContext(String context) {
        // For example, "ctx1" gives "newAppletSession&context=ctx1". This affects only sessions
        // created or reset afterwards.
        newSessionId = sessionClass + "&context=" + context;
    }
    
    private static String sessionClass = "newAppletSession";
    private static String newSessionId = sessionClass;
    public String sessionId = newSessionId;     // if not the default, must be resynced with server to get current data
    private boolean havePrefsFromServer = false;  // prefs are only saved once they have been received from the server
    public Preferences prefs = new Preferences(); 
    public PersonalAddressBook pab = new PersonalAddressBook();
    public Account primaryAccount = new Account(0);
    public AddressBook[] addressBooks = new AddressBook[0];      // alternate address books (including remote ones like LDAP)
    public Outbox outbox = new Outbox();  // messages waiting to be sent
    
    public static final int OK = 0;
    public static final int LOGINFAILED = 1;
    public static final int WRONGUSER = 2;
    public static final int PROFILESAVEFAILED = 3;
    public int problemCode = OK;
}
