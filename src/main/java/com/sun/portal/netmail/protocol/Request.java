package com.sun.portal.netmail.protocol;

import java.io.Serializable;

// Request is used to communicate a request for data or logic from the client
// to the server.
public interface Request {
    static final String MIMEType = "application/x-netmail-data";
    static final String MIMETypeTimeout = "application/x-netmail-timeout";
    static final String MIMETypeError = "application/x-netmail-error";
    
    // Connect a new session.  This starts a new session with the server.
    public static final int CONNECTNEW = 0;
    /**
     * Used by Session.reconnect, which sends prefs and pab. On success the session keeps its local
     * pab as address book 0. Opcode values must stay distinct because Requestors dispatch on them
     * with switch.
     */
    public static final int CONNECTRESYNC = 1;
    // Save all the user preferences.
    public static final int SAVEPREFS = 2;
    // Disconnect an open session.
    public static final int DISCONNECT = 3;
    // Purge deleted messages from open IMAP folder
    public static final int PURGE = 4;
    // Query for more messages
    public static final int MOREMESSAGES = 5;
    // Search specified criteria in specified folder
    public static final int SEARCHFOLDER = 6;
    // Get list of new messages
    public static final int NEWMESSAGES = 7;
    // Copy messages to a folder
    public static final int COPYMESSAGE = 8;
    // Open a folder
    public static final int OPENFOLDER = 9;
    // Create a new folder
    public static final int CREATEFOLDER = 10;
    // Rename an existing folder
    public static final int RENAMEFOLDER = 11;
    // Delete an existing folder
    public static final int DELETEFOLDER = 12;
    // Set message flags
    public static final int SETMESSAGEFLAGS = 13;
    // Load full message header information
    public static final int LOADFULLHEADER = 14;
    // Send a message
    public static final int SENDMESSAGE = 15;
    // Search the given address book for addresses
    public static final int SEARCHADDRESSBOOK = 16;
    // List all the folders in an account
    public static final int FOLDERLISTALL = 17;
    // List the subscribed folders in an account
    public static final int FOLDERLIST = 18;
    // List the accounts this user has
    public static final int ACCOUNTLIST = 19;
    // Load the contents of a message part
    public static final int LOADOTHERMESSAGEPART = 20;
    // Synchronize a folder
    public static final int SYNCFOLDER = 21;


    // Starts the given request.  The data should be serializable.
    // Control is returned to the caller immediately.  Later a call will be
    // made to the requestor's opCompleted().
    public void startOp(Requestor requestor, int operation, Serializable[] args);

    /**
     * Session.init passes a null array to the array form, so implementations have to accept a
     * request with no arguments.
     */
    public void startOp(Requestor requestor, int operation, Serializable arg);
}
