package com.sun.portal.netmail.protocol;

import java.io.Serializable;

/**
 * Handler for receiving notifications of completed requests.
 */
public interface Controller {
    /**
     * Start a new Request for operations that perform a network request.
     */
    public Request startRequest();

    /**
     * Return the current Request object used by this Controller.
     */
    public Request getRequest();

    /**
     * Called when the server is starting to return information from a network
     * request.
     */
    public void responseStarted(Request req, int id);

    /**
     * Called when each section of a request is downloaded.
     */
    public void responseBytesRead(Request req, int size);

    /**
     * Called when a server response is finished.
     */
    public void responseFinished(Request req, int code);

    /**
     * Called when a Session has been updated with server side information.
     * @param s the session being notified
     */
    public void sessionUpdated(Session s);

    /**
     * Called when an Account has been completely redownloaded
     * @param a the account that was updated
     */
    public void accountUpdated(Account a);

    /**
     * Called when a folder has been updated.
     * @param f the folder that was downloaded
     * @param status the indicator for whether the download succeeded
     * @param viewStatus the view status of the folder
     */
    public void folderUpdated(Folder f, int status, int viewStatus);

    /**
     * Called when a message that exists on the server has been completely
     * downloaded.
     * @param m the message that was downloaded
     */
    public void messageUpdated(Message m);

    /**
     * Called when the contents of a MessagePart has been updated from the server.
     * @param p the MessagePart that was updated
     */ 
    public void messagePartUpdated(MessagePart p);

    /**
     * Called when changes to the profile have been saved on the server or
     * the save failed
     * @param success true if the save succeeded, false otherwise.
     */
    public void profileSaved(boolean success);

    /**
     * Called when messages are found in a search
     * @param messages Array of Messages that were found, possibly zero length if no
     * messages were found.
     */
    public void foundMessages(Message[] messages);

    /**
     * Called when the server has found addresses in the address book
     * @param searchedBook AddressBook that was searched for addresses
     * @param result List of Addresses that matched the search criteria
     * @param searchTerm entry that was searched for
     */
    public void foundAddresses(AddressBook searchedBook, AddressList result, String searchTerm);

    /**
     * Called after a new message has been sent.
     * @param m the message that was sent
     * @param filePath file path associated with the sent message
     */
    public void newMessageSent(NewMessage m, String filePath);

    /**
     * Called when the return value of an asynchronous operation is returned.
     */
    public void asyncResponse(int code, Serializable[] out);

    /**
     * Called when a copy of a message was denied by the server.
     */
    public void copyFailed(Message m, Message copy, int reason);
}
