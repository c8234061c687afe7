/*
 * Exercises the protocol model objects directly, with no servlet. Each test builds accounts,
 * folders and messages, feeds hand-made replies to their opCompleted methods as if a post had
 * returned, and checks both the resulting state and what the shared RecordingApplet recorded.
 * Operations a model object starts are read back from applet.ops, so lastOp gives the requestor,
 * opcode and arguments of the most recent one. Two helpers stand apart: message builds a numbered
 * message with a UID in a folder, and isOpen inspects the process's file descriptors.
 */
package com.sun.portal.netmail.protocol;

import com.sun.portal.netmail.example.RecordingApplet;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

// The rules of the protocol library's model: the replies it takes and the requests it starts.
public class ProtocolModelTest {
    /**
     * JUnit creates a new test instance for each test method, so every test starts with an empty
     * recording.
     */
    RecordingApplet applet = new RecordingApplet(null, null);

    /**
     * Builds a message with the given folder number and UID and adds it to the folder.
     */
    static Message message(Folder folder, long uid, int number) {
        Message m = new Message(folder, number);
        m.UID = uid;
        folder.addMessage(m);
        return m;
    }

    Object[] lastOp() {
        return (Object[]) applet.ops.lastElement();
    }

    @Test
    public void accountListingsMerge() {
        Account account = new Account(0);
        account.folderSeparator = "/";
        Folder work = new Folder(account, "Work", true);
        new Folder(account, "Work/a", true);
        Folder deeper = new Folder(account, "Work/a/x", true);
        Folder sent = new Folder(account, "Sent", true);
        Folder listed = new Folder(null, "Work/b", true);
        // The reply names Work's direct children and Sent. Expected: Work/a, missing from it, is
        // dropped; the deeper Work/a/x and Work itself remain; the existing Sent object is kept
        // over the one in the reply; and the new Work/b joins the account.
        account.opCompleted(applet, 18, new Serializable[] { work.getRef() },
                            new Folder[] { listed, new Folder(null, "Sent", true) });
        assertNull(account.getFolder("Work/a"));
        assertSame(deeper, account.getFolder("Work/a/x")); // below the listed depth
        assertSame(work, account.getFolder("Work"));
        assertSame(sent, account.getFolder("Sent"));
        assertSame(listed, account.getFolder("Work/b"));
        assertSame(account, listed.account);

        Folder drafts = new Folder(null, "Drafts", true);
        // With the account's own ref, the reply counts as a full listing: only Work and Drafts are
        // expected to remain, Work still the same object, and accountUpdated fires.
        account.opCompleted(applet, 19, new Serializable[] { account.getRef() },
                            new Folder[] { new Folder(null, "Work", true), drafts });
        assertEquals(2, account.getFolderCount());
        assertSame(work, account.getFolder("Work"));
        assertSame(drafts, account.getFolder("Drafts"));
        assertSame(account, applet.call("accountUpdated")[0]);
    }

    @Test
    public void expungeRenumbersAndSyncDropsGoneMessages() {
        Folder folder = new Folder(null, "F", true);
        Message[] m = new Message[6];
        // Messages 1 to 5 get UIDs 11 to 15.
        for (int i = 1; i <= 5; i++) {
            m[i] = message(folder, 10 + i, i);
        }
        // A reply of {2, 4} is expected to drop both messages, leave three, and renumber 3 to 2
        // and 5 to 3.
        folder.opCompleted(applet, 4, null, new Serializable[] { new int[] { 2, 4 } });
        assertEquals(3, folder.exists);
        assertEquals(3, folder.size());
        assertNull(m[2].folder);
        assertEquals(2, m[3].IMAPnumber());
        assertEquals(3, m[5].IMAPnumber());

        // 13 is gone on the server, 15's number is past the end of the reply
        folder.opCompleted(applet, 21, new Serializable[] { folder.getRef(), new long[] { 11, 13, 15 } },
                           new Serializable[] { new int[] { 1, 0 }, new byte[] { Message.seenFlag, 0 } });
        // The reply arrays run parallel to the UIDs asked for: 11 gets number 1 and the seen flag
        // and 13 gets 0, so only 11 should remain, marked seen.
        assertEquals(1, folder.size());
        assertEquals(1, folder.exists);
        assertEquals(Message.statusSeen, m[1].statusWeight());

        // 3 arrived since the last count of 1
        folder.opCompleted(applet, 4, null, new Serializable[] { new int[] { 1, 3 } });
        // Expected: the folder empty, its count zero, and message 1 detached.
        assertEquals(0, folder.size());
        assertEquals(0, folder.exists);
        assertNull(m[1].folder);
    }

    @Test
    public void openWithAChangedValidityDropsTheCache() {
        Account account = new Account(0);
        Folder folder = new Folder(account, "F", true);
        folder.UID = 7;
        message(folder, 1, 1);
        Message fresh = new Message((Folder) null, 4);
        fresh.UID = 20;
        Vector messages = new Vector();
        messages.addElement(fresh);
        // The reply holds the mode, folder UID, message count and messages; the UID moving from 7
        // to 8 is expected to discard the cached UID 1 message and keep only fresh.
        folder.opCompleted(applet, 9, null, new Serializable[] {
            new Integer(Folder.READONLY), new Long(8), new Integer(4), messages });
        assertEquals(8, folder.UID);
        assertEquals(1, folder.size());
        assertSame(fresh, folder.getMsg(new Long(20)));
        assertEquals(4, folder.exists);
        assertTrue(folder.isReadOnly);

        // A NOEXIST reply is expected to detach the folder from its account entirely.
        folder.opCompleted(applet, 9, null, new Serializable[] {
            new Integer(Folder.NOEXIST), new Long(-1), new Integer(0), new Vector() });
        assertNull(folder.account);
        assertNull(account.getFolder("F"));
    }

    @Test
    public void searchMarksFound() {
        Folder folder = new Folder(null, "F", true);
        Message hit = message(folder, 1, 37);
        Message miss = message(folder, 2, 2);
        miss.found = true;
        // Message numbers go into an int bitmap at 32 per word: 37 is word 1, bit 5, and 2 is word
        // 0, bit 2, as the asserts check.
        folder.search(applet, new SearchCriteria());
        int[] bitmap = (int[]) ((Serializable[]) lastOp()[2])[2];
        assertEquals(1 << 5, bitmap[1]);
        assertEquals(1 << 2, bitmap[0]);

        Vector more = new Vector();
        more.addElement(new Message((Folder) null, 40));
        ((Message) more.elementAt(0)).UID = 3;
        // The reply holds the found UIDs {1, 3, 9} and any new messages: 1 resolves to the cached
        // hit, 3 to the message from the reply, 9 to null, and miss, which is not listed, has its
        // found mark cleared.
        folder.opCompleted(applet, 6, null, new Serializable[] { new long[] { 1, 3, 9 }, more });
        Message[] found = (Message[]) applet.call("foundMessages");
        assertSame(hit, found[0]);
        assertNull(found[2]);
        assertTrue(hit.found && found[1].found);
        assertFalse(miss.found);
    }

    @Test
    public void statusOrder() {
        // Expected ranking: deleted beats answered, answered beats recent, recent alone is new,
        // seen beats recent, and no flags is unread.
        byte[] flags = { Message.deletedFlag | Message.answeredFlag, Message.answeredFlag | Message.recentFlag,
                         Message.recentFlag, Message.recentFlag | Message.seenFlag, 0 };
        int[] status = { Message.statusDeleted, Message.statusReplied, Message.statusNew, Message.statusSeen,
                         Message.statusUnread };
        for (int i = 0; i < flags.length; i++) {
            Message m = new Message((Folder) null, 1);
            m.flags = flags[i];
            m.markStatus();
            assertEquals(status[i], m.statusWeight());
        }
    }

    @Test
    public void setFlagAsksTheServerUnlessBothStatesMatch() {
        Message m = message(new Folder(null, "F", true), 5, 1);
        // The first change starts opcode 13 with the flag byte as args[1]; once the reply records
        // it as the server's flags, asking again for the same state starts nothing.
        m.setFlag(applet, Message.seenFlag, true);
        assertEquals(13, applet.lastOpcode());
        assertEquals(new Byte(Message.seenFlag), ((Serializable[]) lastOp()[2])[1]);
        m.opCompleted(applet, 13, null, new Serializable[] { new Byte(Message.seenFlag) });
        assertEquals(Message.seenFlag, m.serverFlags);
        int started = applet.ops.size();
        m.setFlag(applet, Message.seenFlag, true);
        assertEquals(started, applet.ops.size());
        // A reply byte of -1 is expected to leave the local flags as they are.
        m.opCompleted(applet, 13, null, new Serializable[] { new Byte((byte) -1) });
        assertEquals(Message.seenFlag, m.flags);

        // a message the server has not numbered yet changes only here
        Message unsent = new Message(new Folder(null, "F", true), 0);
        unsent.setFlag(applet, Message.deletedFlag, true);
        assertEquals(started, applet.ops.size());
        assertTrue(unsent.isDeleted());
    }

    @Test
    public void copyReplies() {
        Message m = message(new Folder(null, "F", true), 5, 1);
        Folder target = new Folder(null, "T", true);
        // copyTo puts a placeholder with UID -1 in the target that points back at m, and resync
        // starts the copy a second time.
        m.copyTo(applet, target);
        Serializable[] args = (Serializable[]) lastOp()[2];
        Message placeholder = target.getMsg(new Long(-1));
        assertSame(m, placeholder.originalMessage);
        m.resync(applet); // re-issues the pending copy
        Serializable[] again = (Serializable[]) lastOp()[2];
        // Both replies, one per copy started, are expected to clear the placeholder without any
        // copyFailed callback.
        m.opCompleted(applet, 8, args, new Serializable[] { new Integer(Message.copyOK) });
        m.opCompleted(applet, 8, again, new Serializable[] { new Integer(Message.copyOK) });
        assertEquals(0, target.size());
        assertNull(applet.call("copyFailed"));

        // The second placeholder takes UID -2.
        m.copyTo(applet, target);
        int started = applet.ops.size();
        target.getMsg(new Long(-2)).setFlag(applet, Message.seenFlag, true); // only the placeholder changes
        assertEquals(started, applet.ops.size());
        // A copyNOFOLDER reply is expected to remove the placeholder and report m and the reason
        // to copyFailed.
        m.opCompleted(applet, 8, (Serializable[]) lastOp()[2], new Serializable[] { new Integer(Message.copyNOFOLDER) });
        assertEquals(0, target.size());
        assertSame(m, applet.call("copyFailed")[0]);
        assertEquals(new Integer(Message.copyNOFOLDER), applet.call("copyFailed")[2]);
    }

    @Test
    public void partLoadingInDisconnectedMode() {
        Message m = message(new Folder(null, "F", true), 5, 1);
        OtherMessagePart part = new OtherMessagePart(m, 0);
        // With the last argument true, load returns 1 and starts opcode 20. A String reply flagged
        // FALSE updates the part and its message's flags but leaves the part uncached, while a
        // byte[] reply flagged TRUE is cached, after which load returns 0 and starts nothing.
        assertEquals(1, part.load(applet, false, false, true));
        assertEquals(20, applet.lastOpcode());
        part.opCompleted(applet, 20, null, new Serializable[] { new Byte(Message.seenFlag), "text", Boolean.FALSE });
        assertFalse(part.isCached());
        assertSame(part, applet.call("messagePartUpdated")[0]);
        assertEquals(Message.seenFlag, m.flags);
        part.opCompleted(applet, 20, null, new Serializable[] { new Byte((byte) 0), new byte[] { 1, 2 }, Boolean.TRUE });
        assertTrue(part.isByteArray());
        assertArrayEquals(new byte[] { 1, 2 }, part.getContentAsByte());
        assertEquals(0, part.load(applet, false, false, true));

        OtherMessagePart connected = new OtherMessagePart(m, 1);
        // With the last argument false, the same String reply becomes the part's content.
        connected.load(applet, false, false, false);
        connected.opCompleted(applet, 20, null, new Serializable[] { new Byte((byte) 0), "text", Boolean.FALSE });
        assertEquals("text", connected.getContentAsString());
    }

    @Test
    public void refsAsArguments() {
        Account account = new Account(3);
        Folder folder = new Folder(account, "My Mail", true);
        folder.UID = 7;
        Message m = new Message(folder, 1);
        // A message whose UID is still unset gives an empty ref string.
        assertEquals("", m.getRef().toArgString());
        m.UID = 42;
        OtherMessagePart part = new OtherMessagePart(new MessagePart(m, 2), 1);
        // Expected: the folder name form-encoded, then one mpindex per nesting level, outer part
        // first.
        assertEquals("account=3&folder=My+Mail&fUID=7&UID=42&mpindex=2&mpindex=1", part.getRef().toArgString());
    }

    @Test
    public void disabledPreferences() {
        Preferences prefs = new Preferences();
        prefs.noPrefsList = "signature, autosave";
        // Entries are matched whole after splitting on commas, so "auto" is not disabled; a null
        // list disables nothing.
        assertTrue(prefs.isDisabled("autosave"));
        assertFalse(prefs.isDisabled("auto"));
        prefs.noPrefsList = null;
        assertFalse(prefs.isDisabled("signature"));
    }

    // Whether this process holds a file descriptor on the file
    static boolean isOpen(File file) throws Exception {
        // Reads the symbolic links under /proc/self/fd, so this check depends on Linux /proc.
        File[] fds = new File("/proc/self/fd").listFiles();
        for (int i = 0; i < fds.length; i++) {
            try {
                if (Files.readSymbolicLink(fds[i].toPath()).equals(file.getCanonicalFile().toPath())) {
                    return true;
                }
            } catch (IOException e) { // closed while listed
            }
        }
        return false;
    }

    @Test
    public void fileTypeFallsBackToTheSuffixTable() throws Exception {
        File html = File.createTempFile("part", ".HTM");
        File zip = File.createTempFile("part", ".zip");
        assertEquals("text/html", new FileMessagePart(html).getMIMEType());
        // getMIMEType must not leave the file open.
        assertFalse(isOpen(html));
        FileNameMap platform = URLConnection.getFileNameMap();
        // A FileNameMap that knows nothing forces the suffix table. The platform map is restored
        // in finally because the map is global to the JVM and would otherwise leak into other
        // tests.
        URLConnection.setFileNameMap(new FileNameMap() {
            public String getContentTypeFor(String name) {
                return null;
            }
        });
        try {
            assertEquals("text/html", new FileMessagePart(html).getMIMEType());
            // Expected: .HTM still maps to text/html despite its case, and .zip, which is not in
            // the table, gives null.
            assertNull(new FileMessagePart(zip).getMIMEType());
        } finally {
            URLConnection.setFileNameMap(platform);
        }
    }

    @Test
    public void sessionRequestsAndReplies() {
        Session session = new Session();
        // Before init, a profile save starts no op.
        session.saveProfile(applet);
        assertEquals(0, applet.ops.size());
        NewMessage queued = new NewMessage();
        session.outbox.msgs.addElement(queued);
        // init is expected to start CONNECTNEW with null args first, then one op for the message
        // already in the outbox, with that message as requestor.
        session.init(applet);
        assertArrayEquals(new Object[] { session, new Integer(Request.CONNECTNEW), null }, (Object[]) applet.ops.elementAt(0));
        assertSame(queued, ((Object[]) applet.ops.elementAt(1))[0]);

        Session reply = new Session();
        reply.sessionId = "12";
        reply.problemCode = Session.LOGINFAILED;
        reply.prefs.signature = "from the server";
        // A LOGINFAILED reply leaves the session unconnected but still takes the reply's
        // preferences object.
        session.opCompleted(applet, Request.CONNECTNEW, null, new Serializable[] { reply });
        assertFalse(session.isConnected());
        assertSame(reply.prefs, session.prefs);

        reply.problemCode = Session.PROFILESAVEFAILED;
        reply.addressBooks = new AddressBook[2];
        // A CONNECTRESYNC reply carrying PROFILESAVEFAILED is expected to connect the session and
        // put the personal address book in the first address book slot.
        session.opCompleted(applet, Request.CONNECTRESYNC, null, new Serializable[] { reply });
        assertTrue(session.isConnected());
        assertSame(session.pab, session.addressBooks[0]);

        session.prefs.autopurge = true;
        new Folder(session.primaryAccount, "INBOX", true);
        // With autopurge on and an INBOX present, disconnect is expected to start opcode 4 just
        // before DISCONNECT.
        session.disconnect(applet);
        assertEquals(4, ((Integer) ((Object[]) applet.ops.elementAt(applet.ops.size() - 2))[1]).intValue());
        assertEquals(Request.DISCONNECT, applet.lastOpcode());
    }
}
