/*
 * Tests how PortalServerContext reads and writes the per-user profile files copied into the shared
 * users folder. It covers directory server entries parsed into preference arrays, saves that
 * rewrite only changed attributes, the personal address book, the log line for a failed mail
 * login, and session handling on sign-in token events and idle expiry. A context is signed in by a
 * dynamic proxy whose only answer is an ssotoken cookie naming the user. Profiles are plain "name:
 * value" lines that the profile helper writes before a context reads them.
 */
package com.sun.portal.netmail.servlet;

import com.iplanet.sso.SSOTokenEvent;
import com.sun.portal.netmail.example.RecordingApplet;
import com.sun.portal.netmail.protocol.Preferences;
import com.sun.portal.netmail.protocol.Session;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Locale;

import javax.mail.Service;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

// The user's profile through PortalServerContext and the stand-ins: preferences, address book,
// log, token events and idle sessions.
public class ProfileTest {
    @Before
    public void start() throws Exception {
        Servers.start();
    }

    /**
     * Overwrites the user's file in the shared users folder, so each test starts from the text it
     * gives.
     */
    static File profile(String user, String text) throws Exception {
        File file = new File(Servers.users, user + ".profile");
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    // A request or response object that answers only the sign-in cookie
    static Object signedIn(final String user, Class type) {
        // Every call other than getCookies returns null, and the cookie's value is the user name
        // itself.
        return Proxy.newProxyInstance(ProfileTest.class.getClassLoader(), new Class[] { type },
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    return method.getName().equals("getCookies") ? new Cookie[] { new Cookie("ssotoken", user) } : null;
                }
            });
    }

    static PortalServerContext context(String user) throws Exception {
        PortalServerContext context = new PortalServerContext();
        // updateContext must report a successful sign-in, or the test fails here.
        assertTrue(context.updateContext((HttpServletRequest) signedIn(user, HttpServletRequest.class)));
        return context;
    }

    @Test
    public void directoryServerEntries() throws Exception {
        // The four server lines are: one with only a server, a full entry, one without a server,
        // and one with an unknown key after the server.
        profile("dirs", "sunPortalNetmailExecutable: true\n"
                + "sunPortalNetmailLDAPServers: server=\"ldap1\"\n"
                + "sunPortalNetmailLDAPServers: name=\"Staff\", server=\"ldap2:389\", base=\"o=staff\", searchin=\"cn\","
                + " result=\"email\", filter=\"(ou=x)\", referral=\"ignore\"\n"
                + "sunPortalNetmailLDAPServers: name=\"No server\"\n"
                + "sunPortalNetmailLDAPServers: server=\"ldap4\" color=\"red\"\n"
                + "sunPortalNetmailPersonalAddressBook:\n");
        Preferences prefs = context("dirs").loadPreferences();
        // There is one slot per server line, in file order, and the entry without a server gets
        // null.
        assertArrayEquals(new String[] { "ldap1", "ldap2:389", null, "ldap4" }, prefs.LDAPServerNames);
        // no name: the server's; a missing server and an unknown key are refused after what was read
        assertArrayEquals(new String[] { "ldap1", "Staff", "No server", null }, prefs.LDAPDirectoryNames);
        // Keys missing from an entry get their defaults: an empty base and filter, "cn,gn,sn" to
        // search in, "mail" as result and "follow" for referrals.
        assertArrayEquals(new String[] { "", "o=staff", "", "" }, prefs.LDAPSearchBases);
        assertArrayEquals(new String[] { "cn,gn,sn", "cn", "cn,gn,sn", "cn,gn,sn" }, prefs.LDAPSearchAttributes);
        assertArrayEquals(new String[] { "mail", "email", "mail", "mail" }, prefs.LDAPResultAttributes);
        assertArrayEquals(new String[] { "", "(ou=x)", "", "" }, prefs.LDAPExtraSearchFilters);
        assertArrayEquals(new String[] { "follow", "ignore", "follow", "follow" }, prefs.LDAPReferrals);
    }

    @Test
    public void savesOnlyChangedAttributes() throws Exception {
        String text = "# carol\nsunPortalNetmailExecutable: true\npreferredlocale: fr_FR\nsunPortalNetmailIMAPUserid: carol\n"
            + "sunPortalNetmailIMAPPassword: c2VjcmV0\nsunPortalNetmailSignature: Hi\n"
            + "sunPortalNetmailPersonalAddressBook: ann,ann@example.com\n";
        File file = profile("carol", text);
        PortalServerContext context = context("carol");
        context("alice"); // another user's sign-in keeps carol's locale
        Preferences prefs = context.loadPreferences();
        assertEquals(Locale.FRANCE, prefs.locale);
        // The stored password is kept encoded in the file and decoded on load.
        assertEquals("secret", prefs.IMAPPassword);
        assertEquals(1, context.loadPab().size());

        // Saving unchanged preferences and address book leaves the file identical byte for byte,
        // including the comment line and the order.
        assertTrue(context.savePreferences(prefs));
        assertTrue(context.savePab(context.loadPab()));
        assertEquals(text, read(file));

        prefs.signature = "Bye";
        prefs.replyWithBody = false;
        assertTrue(context.savePreferences(prefs));
        assertFalse(context.isIMAPAttributesChanged());
        // The changed signature is replaced in place, while replyWithBody, absent from the file,
        // is appended at the end; neither counts as an IMAP change.
        assertEquals(text.replace("Hi", "Bye") + "sunPortalNetmailReplyWithBody: false\n", read(file));
        prefs.replyWithBody = true; // back to the value loaded
        assertTrue(context.savePreferences(prefs));
        // Once written, the attribute stays in the file and is updated even when set back to its
        // loaded value.
        assertTrue(read(file).endsWith("sunPortalNetmailReplyWithBody: true\n"));

        prefs.IMAPPassword = "secret2";
        assertTrue(context.savePreferences(prefs));
        // Changing the password flags the IMAP attributes as changed and stores the new value
        // encoded, as the loaded one was.
        assertTrue(context.isIMAPAttributesChanged());
        assertTrue(read(file).indexOf("sunPortalNetmailIMAPPassword: c2VjcmV0Mg==\n") >= 0);

        Hashtable pab = context.loadPab();
        pab.put("bo", "bo@example.com");
        assertTrue(context.savePab(pab));
        pab.remove("bo");
        // Adding an entry and then removing it leaves no trace of it in the file.
        assertTrue(context.savePab(pab));
        assertTrue(read(file).indexOf("bo,bo@example.com") < 0);

        // an emptied address book stays in the profile, empty
        assertTrue(context.savePab(new Hashtable()));
        assertTrue(read(file).indexOf("\nsunPortalNetmailPersonalAddressBook:\n") >= 0);
        // A fresh context rereads the file, so the saved signature and the empty book come back
        // from disk.
        context = context("carol");
        assertEquals("Bye", context.loadPreferences().signature);
        assertEquals(0, context.loadPab().size());
    }

    @Test
    public void failedMailLoginIsLogged() throws Exception {
        // The profile points the mail login at alice's mailbox with a password the mail server
        // refuses.
        profile("mallory", "sunPortalNetmailExecutable: true\nsunPortalNetmailIMAPServerName: localhost\n"
                + "sunPortalNetmailIMAPUserid: alice\nsunPortalNetmailIMAPPassword: d3Jvbmc=\n"
                + "sunPortalNetmailPersonalAddressBook:\n");
        RecordingApplet applet = new RecordingApplet(Servers.url, "mallory");
        applet.openSession();
        Session session = new Session();
        session.init(applet);
        applet.startRequest();
        assertEquals(Session.LOGINFAILED, session.problemCode);
        assertFalse(session.isConnected());
        // The log file lands in the logs folder under the users folder, and one INFO line names
        // the mail user and the server.
        String log = read(new File(Servers.users, "logs/psNetMail.log"));
        assertTrue(log, log.indexOf("INFO IMAP login failed for user alice on server localhost.\n") >= 0);
    }

    @Test
    public void tokenEventsAndIdleSessions() throws Exception {
        RecordingApplet applet = new RecordingApplet(Servers.url, "alice");
        applet.openSession();
        Session session = new Session();
        session.init(applet);
        applet.startRequest();
        Hashtable params = new Hashtable();
        // getSession finds the servlet's session by the nsid parameter, which carries the applet's
        // session id.
        params.put("nsid", new String[] { applet.sessionId() });
        AppletSession servlets = (AppletSession) Servers.servlet.getSession(
            (HttpServletRequest) signedIn("alice", HttpServletRequest.class), params,
            (HttpServletResponse) signedIn("alice", HttpServletResponse.class));

        // an idle session is closed
        servlets.setLastAccessed(0);
        // lastSessionCheck is private, so it is zeroed by reflection; with the session's last
        // access also at 0, both look long past when checkForExpiredSessions runs.
        Field lastCheck = NetMailServlet.class.getDeclaredField("lastSessionCheck");
        lastCheck.setAccessible(true);
        lastCheck.setLong(Servers.servlet, 0);
        Servers.servlet.checkForExpiredSessions();
        assertFalse(((Service) servlets.jmStore).isConnected());

        // other events leave the session, a destroyed token removes it
        PortalServerContext context = (PortalServerContext) servlets.context;
        // An event of type 0 leaves the session in place, so the profile save after it still
        // succeeds.
        context.ssoTokenChanged(new SSOTokenEvent(null, 0));
        session.saveProfile(applet);
        applet.startRequest();
        // A destroy event removes the session, so the next request is answered with the timeout
        // content type.
        context.ssoTokenChanged(new SSOTokenEvent(null, SSOTokenEvent.SSO_TOKEN_DESTROY));
        session.saveProfile(applet);
        try {
            applet.startRequest();
            fail("the session is gone");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("application/x-netmail-timeout") >= 0);
        }
    }
}
