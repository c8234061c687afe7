/*
 * Subclass of the command-line client used by the protocol tests, which build it with a null URL
 * and user and never post. Each startOp is logged in ops before it is queued, and each callback
 * overwrites the entry under its own name in calls. A test can therefore read back the last op
 * started and the last arguments of any callback.
 */
package com.sun.portal.netmail.example;

import com.sun.portal.netmail.protocol.Account;
import com.sun.portal.netmail.protocol.AddressBook;
import com.sun.portal.netmail.protocol.AddressList;
import com.sun.portal.netmail.protocol.Folder;
import com.sun.portal.netmail.protocol.Message;
import com.sun.portal.netmail.protocol.MessagePart;
import com.sun.portal.netmail.protocol.NewMessage;
import com.sun.portal.netmail.protocol.Requestor;
import com.sun.portal.netmail.protocol.Session;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The example's applet for the tests: it keeps every operation started and the arguments of the
 * latest call of each callback, by name.
 */
public class RecordingApplet extends NetMailExample {
    /**
     * Kept for the life of the object, unlike the queue that startRequest swaps out.
     */
    public final Vector ops = new Vector(); // {requestor, Integer opcode, args}
    private final Hashtable calls = new Hashtable();

    public RecordingApplet(String servletURL, String user) {
        super(servletURL, user);
    }

    public String sessionId() {
        return sessionId;
    }

    /**
     * Returns null for a callback that has not run yet, which tests use to assert that a call
     * never happened.
     */
    public Object[] call(String name) {
        return (Object[]) calls.get(name);
    }

    /**
     * Throws if no op has been started, since Vector.lastElement fails on an empty list.
     */
    public int lastOpcode() {
        return ((Integer) ((Object[]) ops.lastElement())[1]).intValue();
    }

    /**
     * The base class's single-argument startOp calls this array form, so both overloads end up
     * recorded.
     */
    public void startOp(Requestor requestor, int operation, Serializable[] args) {
        ops.addElement(new Object[] { requestor, new Integer(operation), args });
        super.startOp(requestor, operation, args);
    }

    private void record(String name, Object[] args) {
        calls.put(name, args);
    }

    public void sessionUpdated(Session s) {
        record("sessionUpdated", new Object[] { s });
    }

    public void accountUpdated(Account a) {
        record("accountUpdated", new Object[] { a });
    }

    public void folderUpdated(Folder f, int status, int viewStatus) {
        record("folderUpdated", new Object[] { f, new Integer(status), new Integer(viewStatus) });
    }

    public void messageUpdated(Message m) {
        record("messageUpdated", new Object[] { m });
    }

    public void messagePartUpdated(MessagePart p) {
        record("messagePartUpdated", new Object[] { p });
    }

    public void profileSaved(boolean success) {
        record("profileSaved", new Object[] { Boolean.valueOf(success) });
    }

    /**
     * The Message array itself becomes the recorded arguments, so call("foundMessages") returns
     * the messages with no wrapper.
     */
    public void foundMessages(Message[] messages) {
        record("foundMessages", messages);
    }

    public void foundAddresses(AddressBook searchedBook, AddressList result, String searchTerm) {
        record("foundAddresses", new Object[] { searchedBook, result, searchTerm });
    }

    public void newMessageSent(NewMessage m, String status) {
        record("newMessageSent", new Object[] { m, status });
    }

    public void asyncResponse(int code, Serializable[] out) {
        record("asyncResponse", out);
    }

    public void copyFailed(Message m, Message copy, int reason) {
        record("copyFailed", new Object[] { m, copy, new Integer(reason) });
    }
}
