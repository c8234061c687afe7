/*
 * Drives the NetMail applet protocol from end to end. Each test opens a RecordingApplet session
 * against the shared servers and calls protocol objects such as Session, Folder, Message,
 * NewMessage and AddressBook. It then calls startRequest to send that work and apply the replies.
 * Its assertions check the updated objects or the callbacks the applet recorded, read back with
 * applet.call. Mail is seeded through GreenMail's SMTP server, and the mailboxes are emptied
 * before every test. connect fills applet, session and inbox, which the helpers share within one
 * test, and a refused request surfaces as an IllegalStateException whose message carries the
 * reply's content type.
 */
package com.sun.portal.netmail.servlet;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.sun.portal.netmail.example.NetMailExample;
import com.sun.portal.netmail.example.RecordingApplet;
import com.sun.portal.netmail.protocol.Account;
import com.sun.portal.netmail.protocol.AddressBook;
import com.sun.portal.netmail.protocol.AddressList;
import com.sun.portal.netmail.protocol.FileMessagePart;
import com.sun.portal.netmail.protocol.Folder;
import com.sun.portal.netmail.protocol.Message;
import com.sun.portal.netmail.protocol.NewMessage;
import com.sun.portal.netmail.protocol.OtherMessagePart;
import com.sun.portal.netmail.protocol.Preferences;
import com.sun.portal.netmail.protocol.Request;
import com.sun.portal.netmail.protocol.SearchCriteria;
import com.sun.portal.netmail.protocol.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.mail.Flags;
import javax.mail.Multipart;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

// The applet protocol, driven through the protocol library as the applet drives it.
public class AppletProtocolTest {
    /**
     * Set by connect, so any test that uses applet, session, inbox, find on inbox or open must
     * call connect first.
     */
    RecordingApplet applet;
    Session session;
    Folder inbox;

    @Before
    public void start() throws Exception {
        Servers.start();
        // Servers.start starts the servers only once, so mail left by an earlier test would
        // otherwise change counts such as inbox.size().
        Servers.mail.purgeEmailFromAllMailboxes();
    }

    /**
     * The order is fixed: the applet session must exist before init, and the inbox is looked up
     * only after startRequest, once the init reply has filled primaryAccount.
     */
    void connect(String user) throws Exception {
        applet = new RecordingApplet(Servers.url, user);
        applet.openSession();
        session = new Session();
        session.init(applet);
        applet.startRequest();
        inbox = session.primaryAccount.getFolder("INBOX");
    }

    /**
     * Mail goes to alice@localhost from bob@localhost, and the body is the subject plus " text",
     * so "hello" arrives with the body "hello text".
     */
    static void deliver(String subject) {
        GreenMailUtil.sendTextEmail("alice@localhost", "bob@localhost", subject, subject + " text", Servers.smtp);
    }

    /**
     * Scans only the messages the folder has already loaded and returns the first whose subject
     * matches, or null, which tests use to show a message is absent.
     */
    static Message find(Folder folder, String subject) {
        for (Enumeration e = folder.getMessages(); e.hasMoreElements();) {
            Message m = (Message) e.nextElement();
            if (m.subj.equals(subject)) {
                return m;
            }
        }
        return null;
    }

    /**
     * The view folder has no account, and the request is sent at once, so the returned folder
     * already holds its messages.
     */
    Folder open(String name) {
        Folder view = new Folder(null, name, true);
        view.open(applet, 10);
        applet.startRequest();
        return view;
    }

    @Test
    public void exampleRunsTheApplet() throws Exception {
        // The real stdout is kept so the finally block can restore it even when the example
        // throws, so later tests print normally again.
        PrintStream out = System.out;
        ByteArrayOutputStream first = new ByteArrayOutputStream();
        ByteArrayOutputStream second = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(first, true));
            NetMailExample.main(new String[] { Servers.url, "alice" });
            System.setOut(new PrintStream(second, true));
            NetMailExample.main(new String[] { Servers.url, "alice" });
        } finally {
            System.setOut(out);
        }
        // Pulls the quoted subject out of a line such as message "NetMail example 7": sent; if no
        // such line exists, the whole output is kept and the check on the second run fails.
        String sent = first.toString().replaceFirst("(?s).*message \"(NetMail example [^\"]*)\": sent\n.*", "$1");
        assertTrue(first.toString(), first.toString().indexOf("address book People: <alice@localhost>, <bob@localhost>") >= 0);
        // The second run must list the message the first run sent, with alice as sender, which
        // proves both the send and the later listing.
        assertTrue(second.toString(), second.toString().indexOf(": <alice@localhost> | " + sent + "\n") >= 0);
        assertTrue(second.toString(), second.toString().matches("(?s).*folders:.* Sent.*"));
    }

    @Test
    public void connectReconnectSaveAndDisconnect() throws Exception {
        deliver("hello");
        connect("alice");
        assertTrue(session.isConnected());
        assertEquals("alice@localhost", session.prefs.fromAddress);
        assertEquals(1, inbox.size());
        assertEquals("hello", find(inbox, "hello").subj);
        // The personal address book is both session.pab and the first entry of addressBooks, and
        // the directory book "People" comes second.
        assertSame(session.pab, session.addressBooks[0]);
        assertEquals("People", session.addressBooks[1].getName());
        // The nickname expands to its addresses joined by a single space, as stored in alice's
        // profile.
        assertEquals("bob@localhost carol@example.com", session.pab.expandNickname("team"));

        // A reconnect keeps the same pab object in addressBooks[0], so references held by the
        // applet stay valid.
        session.reconnect(applet);
        applet.startRequest();
        assertEquals(Session.OK, session.problemCode);
        assertTrue(session.isConnected());
        assertSame(session.pab, session.addressBooks[0]);

        session.prefs.signature = "Regards";
        session.pab.addressBook.put("dave", "dave@example.com");
        session.saveProfile(applet);
        applet.startRequest();
        assertEquals(Boolean.TRUE, applet.call("profileSaved")[0]);
        // The profile is read straight from the users folder, so the assertions check what
        // saveProfile wrote to disk.
        String profile = new String(Files.readAllBytes(new File(Servers.users, "alice.profile").toPath()), "UTF-8");
        assertTrue(profile, profile.indexOf("\nsunPortalNetmailSignature: Regards\n") >= 0);
        // An address book entry is stored as nickname,address on the profile attribute line.
        assertTrue(profile, profile.indexOf("\nsunPortalNetmailPersonalAddressBook: dave,dave@example.com\n") >= 0);

        session.disconnect(applet);
        applet.startRequest();
        assertFalse(session.isConnected());
        try {
            // After disconnect the server has dropped the session, so even a new init is answered
            // with the timeout content type.
            session.init(applet);
            applet.startRequest();
            fail("a disconnected session is gone");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("request failed: application/x-netmail-timeout"));
        }
    }

    @Test
    public void directorySearchAlsoAfterSavingPreferences() throws Exception {
        connect("alice");
        // the applet's copy of the preferences lacks the directory settings, which are not sent
        session.saveProfile(applet);
        applet.startRequest();

        // addressBooks[1] is the directory book; the foundAddresses callback gets the book
        // searched, the matching list and null as its third argument.
        AddressBook people = session.addressBooks[1];
        people.search(applet, "Baker", AddressBook.CONTAINING, 10);
        Object[] found = applet.call("foundAddresses");
        assertSame(people, found[0]);
        assertEquals("<bob@localhost>", ((AddressList) found[1]).formattedList());
        assertNull(found[2]);
    }

    @Test
    public void directorySearchFilter() {
        Preferences prefs = new Preferences();
        prefs.LDAPSearchAttributes = new String[] { "cn,sn", "mail" };
        prefs.LDAPExtraSearchFilters = new String[] { "(objectClass=person)", "(ou=x)" };
        // SearchAddressBook is an inner class, so an AppletSession instance is needed to build
        // one.
        AppletSession.SearchAddressBook search = new AppletSession().new SearchAddressBook();
        // Directory 0 lists "cn,sn": each attribute gets a (attr=*value*) term for CONTAINING, the
        // terms are joined by |, the extra filter is ANDed on, and the parenthesis in the value is
        // escaped.
        assertEquals("(&(|(cn=*a\\(b*)(sn=*a\\(b*))(objectClass=person))",
                     search.createSearchFilter(prefs, 0, "a(b", AddressBook.CONTAINING));
        // With one attribute there is no | wrapper; BEGINNINGWITH appends *, and SOUNDINGLIKE on
        // the next line uses ~= instead of =.
        assertEquals("(&(mail=bob*)(ou=x))", search.createSearchFilter(prefs, 1, "bob", AddressBook.BEGINNINGWITH));
        assertEquals("(&(mail~=bob)(ou=x))", search.createSearchFilter(prefs, 1, "bob", AddressBook.SOUNDINGLIKE));
        // no terms, no extra filter
        assertEquals("(&)", search.createSearchFilter(prefs, 1, "", AddressBook.EQUALTO));
    }

    @Test
    public void folderCreateRenameDeleteAndListings() throws Exception {
        connect("alice");
        Account account = session.primaryAccount;
        Folder root = account.getFolder("");
        Folder projects = new Folder(account, "Projects", false);
        projects.create(applet);
        // The child uses "." as separator and is created in the same request as its parent, which
        // one startRequest sends together.
        new Folder(account, "Projects.2026", false).create(applet);
        applet.startRequest();
        assertTrue(projects.isCreated());

        account.listAll(applet);
        applet.startRequest();
        assertNotNull(account.getFolder("Projects.2026"));

        projects.rename(applet, "Archive");
        applet.startRequest();
        assertEquals("Archive", projects.getOriginalName());
        // A non-recursive listing drops the old name and keeps the very same Folder object under
        // its new name.
        account.list(applet, root, false);
        applet.startRequest();
        assertNull(account.getFolder("Projects"));
        assertSame(projects, account.getFolder("Archive"));
        // Only the recursive listing shows the child, which was renamed along with its parent.
        account.list(applet, root, true);
        applet.startRequest();
        assertNotNull(account.getFolder("Archive.2026"));

        // Deleting the parent also removes its child, while INBOX is untouched.
        projects.delete(applet);
        applet.startRequest();
        account.listAll(applet);
        applet.startRequest();
        assertNull(account.getFolder("Archive"));
        assertNull(account.getFolder("Archive.2026"));
        assertNotNull(account.getFolder("INBOX"));
    }

    @Test
    public void openMoreHeadersSearchFlagsHeaderPartsAndCopy() throws Exception {
        deliver("first");
        GreenMailUtil.sendAttachmentEmail("alice@localhost", "bob@localhost", "second", "see attached",
                                          "attached text".getBytes("UTF-8"), "text/plain", "a.txt", "a",
                                          Servers.smtp);
        deliver("third");
        connect("alice");

        // Opening with 1 loads only the newest header: exists counts all 3, but the one loaded
        // message is "third", and fetchHeaders(1, 2) then loads the other two.
        Folder view = new Folder(null, "INBOX", true);
        view.open(applet, 1);
        applet.startRequest();
        assertEquals(3, view.exists);
        assertEquals("third", ((Message) view.getMessages().nextElement()).subj);
        view.fetchHeaders(applet, 1, 2);
        applet.startRequest();
        assertEquals(3, view.size());

        SearchCriteria criteria = new SearchCriteria();
        criteria.text = "second";
        criteria.searchIn = SearchCriteria.searchSubjectOnly;
        // The address fields are set to empty strings, so the subject text is the only constraint
        // on the search.
        criteria.to = criteria.cc = criteria.bcc = criteria.from = "";
        view.search(applet, criteria);
        applet.startRequest();
        // The foundMessages callback returns the matches and also sets found on each matching
        // message, which is why "first" stays unmarked.
        Message[] found = (Message[]) applet.call("foundMessages");
        assertEquals(1, found.length);
        Message second = found[0];
        assertTrue(second.found && !find(view, "first").found);

        // Setting the answered flag changes both the status weight and the server flag bits after
        // the reply.
        second.setFlag(applet, Message.answeredFlag, true);
        applet.startRequest();
        assertEquals(Message.statusReplied, second.statusWeight());
        assertTrue((second.serverFlags & Message.answeredFlag) != 0);

        second.loadFullHeader(applet);
        applet.startRequest();
        assertTrue(second.fullheader, second.fullheader.indexOf("Subject: second\n") >= 0);

        // Index 0 holds the text body, and index 1 holds the attachment that sendAttachmentEmail
        // added.
        OtherMessagePart part = (OtherMessagePart) second.messageParts[1];
        assertEquals("a.txt", part.filename);
        part.load(applet, false, false, false);
        applet.startRequest();
        assertEquals("attached text", part.getContentAsString());

        Folder kept = new Folder(session.primaryAccount, "Kept", false);
        kept.create(applet);
        second.copyTo(applet, kept);
        // Both copies go in one request: the copy to a folder that does not exist reports
        // copyNOFOLDER as the third argument of copyFailed.
        second.copyTo(applet, new Folder(null, "Nowhere", true));
        applet.startRequest();
        assertEquals(new Integer(Message.copyNOFOLDER), applet.call("copyFailed")[2]);
        assertEquals(0, kept.size()); // the placeholder copy is gone once the server has copied
        assertNotNull(find(open("Kept"), "second"));
    }

    @Test
    public void purgeAndSync() throws Exception {
        deliver("a");
        deliver("b");
        deliver("c");
        connect("alice");
        // The delete flag and the expunge are sent in one request; afterwards "c" moves from
        // number 3 to 2.
        find(inbox, "b").setFlag(applet, Message.deletedFlag, true);
        inbox.expunge(applet);
        applet.startRequest();
        assertEquals(2, inbox.exists);
        assertNull(find(inbox, "b"));
        assertEquals(2, find(inbox, "c").IMAPnumber());

        // another client expunges "a"; after another folder was open, a sync drops it and renumbers "c"
        Store store = javax.mail.Session.getInstance(System.getProperties()).getStore("imap");
        // A separate JavaMail IMAP connection acts as another client, reaching GreenMail through
        // the mail.imap.port system property.
        store.connect("localhost", "alice", "secret");
        javax.mail.Folder other = store.getFolder("INBOX");
        other.open(javax.mail.Folder.READ_WRITE);
        // Message 1 is "a", and close(true) expunges it on the server.
        other.getMessage(1).setFlag(Flags.Flag.DELETED, true);
        other.close(true);
        store.close();
        new Folder(session.primaryAccount, "Other", false).create(applet);
        open("Other");
        inbox.resync(applet);
        applet.startRequest();
        // Only "c" remains, and its IMAP number drops from 2 to 1.
        assertEquals(1, inbox.size());
        assertEquals(1, find(inbox, "c").IMAPnumber());
    }

    @Test
    public void sendWithAttachmentsAndSentCopy() throws Exception {
        GreenMailUtil.sendAttachmentEmail("alice@localhost", "bob@localhost", "original", "body",
                                          "part text".getBytes("UTF-8"), "text/plain", "p.txt", "p",
                                          Servers.smtp);
        connect("alice");
        Message original = find(inbox, "original");
        File file = File.createTempFile("notes", ".txt");
        Files.write(file.toPath(), "file text".getBytes("UTF-8"));

        NewMessage m = new NewMessage();
        // The recipient must end up as bob@localhost, and the session's personal address book is
        // passed in for lookups.
        m.to.addAddresses("bob", session.pab);
        m.subj = "report";
        m.body = "see attached";
        m.sentat = new Date();
        // With log set, a copy is saved to the Sent folder, which the last assertion opens.
        m.log = true;
        // The non-ASCII display name makes the Cc header come out MIME-encoded in UTF-8.
        m.cc.addAddresses("\"Zo\u00eb\" <carol@example.com>", session.pab);
        FileMessagePart filePart = new FileMessagePart(file);
        filePart.filename = "r\u00e9sum\u00e9.txt";
        // Three attachments, a file, the whole original message and the original's attachment
        // part, plus the body give the 4 parts checked below.
        m.attachments.addElement(filePart);
        m.attachments.addElement(original);
        m.attachments.addElement(original.messageParts[1]);
        m.send(applet);
        applet.startRequest();
        // A null second argument to newMessageSent means the send succeeded.
        assertNull(applet.call("newMessageSent")[1]);

        MimeMessage[] received = Servers.mail.getReceivedMessages();
        // GreenMail keeps received mail in order, so the last entry is the message just sent.
        MimeMessage report = received[received.length - 1];
        assertEquals("report", report.getSubject());
        assertEquals("bob@localhost", report.getAllRecipients()[0].toString());
        Multipart parts = (Multipart) report.getContent();
        assertEquals(4, parts.getCount());
        assertEquals("see attached", parts.getBodyPart(0).getContent());
        assertTrue(report.getHeader("Cc")[0].startsWith("=?UTF-8?"));
        assertEquals("file text", parts.getBodyPart(1).getContent());
        assertTrue(parts.getBodyPart(2).isMimeType("message/rfc822"));
        assertEquals("part text", parts.getBodyPart(3).getContent());

        Message copy = find(open("Sent"), "report");
        assertEquals("r\u00e9sum\u00e9.txt", ((OtherMessagePart) copy.messageParts[1]).filename);
    }

    @Test
    public void newMailComesBackAsOperation7() throws Exception {
        connect("alice");
        NewMessage m = new NewMessage();
        m.to.addAddresses(session.prefs.fromAddress, session.pab);
        m.subj = "plain";
        m.body = "plain text";
        m.sentat = new Date();
        m.send(applet);
        applet.startRequest();
        assertNull(applet.call("newMessageSent")[1]);

        // Each round sends a small request and the loop stops once an asyncResponse callback is
        // recorded; 20 rounds of 500 ms bound the wait at about ten seconds.
        for (int i = 0; i < 20 && applet.call("asyncResponse") == null; i++) {
            Thread.sleep(500);
            inbox.fetchHeaders(applet, 1, 1);
            applet.startRequest();
        }
        Object[] notice = applet.call("asyncResponse");
        // The notice carries a reference to the folder and a Vector of the new messages, whose UID
        // must match the copy in the inbox.
        assertEquals("INBOX", ((Folder.Ref) notice[0]).name);
        Message added = (Message) ((Vector) notice[1]).elementAt(0);
        assertEquals("plain", added.subj);
        assertEquals(find(inbox, "plain").UID, added.UID);
    }

    @Test
    public void refusedRequests() throws Exception {
        connect("alice");
        // startOp sends a raw operation id with no arguments, and the server rejects an id it does
        // not know.
        applet.startOp(session, 99, (Serializable[]) null);
        try {
            applet.startRequest();
            fail("unknown operation");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("invalid applet operation id: 99") >= 0);
        }
        // only protocol, java.lang and java.util classes may come in a request
        applet.startOp(session, Request.SAVEPREFS, new Serializable[] { new File("x") });
        try {
            applet.startRequest();
            fail("unexpected class");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("request failed: application/x-netmail-error"));
            assertTrue(e.getMessage(), e.getMessage().indexOf("java.io.File; unexpected class") >= 0);
        }
    }
}
