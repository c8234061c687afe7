/*
 * Fetches the servlet's pages over HTTP through the Servers helpers, signed in by the ssotoken
 * cookie, and checks their text, redirects and headers. It covers the welcome page, the applet
 * page and its execute right, the resource strings, exit pages that end a session, attachment
 * download and the multi-step installer. A session is named by the nsid parameter, and the values
 * newAppletSession and newInstallSession ask for a fresh one.
 */
package com.sun.portal.netmail.servlet;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.sun.portal.netmail.example.RecordingApplet;
import com.sun.portal.netmail.protocol.Message;
import com.sun.portal.netmail.protocol.Session;

import java.net.HttpURLConnection;
import java.util.Enumeration;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

// The servlet's pages: welcome, applet, strings, exit, attachments and the installer.
public class ServletPagesTest {
    @Before
    public void start() throws Exception {
        Servers.start();
    }

    @Test
    public void welcomePage() throws Exception {
        assertTrue(Servers.page(null, "").indexOf("Welcome to NetMail") >= 0);
    }

    @Test
    public void appletPageNeedsSignInAndTheExecuteRight() throws Exception {
        // The page embeds the new session's numeric id and the requested context as applet
        // parameters.
        String page = Servers.page("alice", "?nsid=newAppletSession&context=PortalServerContext");
        assertTrue(page, page.matches("(?s).*<param name=sessionId value=\\d+>.*"));
        assertTrue(page, page.indexOf("<param name=context value=PortalServerContext>") >= 0);
        assertTrue(page, page.indexOf("codebase=/static/netmail") >= 0);

        // bob lacks the execute right, so the page says the applet is not available and has no
        // applet tag.
        page = Servers.page("bob", "?nsid=newAppletSession");
        assertTrue(page, page.indexOf("not available") >= 0 && page.indexOf("<applet") < 0);

        // A request with no sign-in cookie is answered with status 500.
        assertEquals(500, Servers.connect(null, "?nsid=newAppletSession").getResponseCode());
    }

    @Test
    public void appletStringsAndExit() throws Exception {
        RecordingApplet applet = new RecordingApplet(Servers.url, "alice");
        applet.openSession();
        // The strings come back as name=value lines, one per line.
        String strings = Servers.page("alice", "?nsid=" + applet.sessionId() + "&loadResources=yes");
        assertTrue(strings, strings.indexOf("title=NetMail\n") >= 0);

        HttpURLConnection exit = Servers.connect("alice", "?nsid=newAppletSession&exit=yes");
        assertTrue(new String(Servers.readAll(exit), "UTF-8").indexOf("You have left NetMail") >= 0);
        // Spaces are removed and the value lowercased, so the check holds however the server
        // spaces or cases the header.
        assertEquals("text/html;charset=utf-8", exit.getContentType().replace(" ", "").toLowerCase());

        // the exit of a known session removes it: the applet's next request finds it gone
        Servers.page("alice", "?nsid=" + applet.sessionId() + "&exit=yes");
        try {
            new Session().init(applet);
            applet.startRequest();
            fail("the session is gone");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("application/x-netmail-timeout") >= 0);
        }
    }

    @Test
    public void viewAttachment() throws Exception {
        GreenMailUtil.sendAttachmentEmail("alice@localhost", "bob@localhost", "with a note", "see the note",
                                          "the note's text".getBytes("UTF-8"), "text/plain", "note.txt",
                                          "a note", Servers.smtp);
        RecordingApplet applet = new RecordingApplet(Servers.url, "alice");
        applet.openSession();
        Session session = new Session();
        session.init(applet);
        applet.startRequest();
        Message withNote = null;
        for (Enumeration e = session.primaryAccount.getFolder("INBOX").getMessages(); e.hasMoreElements();) {
            Message m = (Message) e.nextElement();
            if (m.subj.equals("with a note")) {
                withNote = m;
            }
        }
        // The path joins the session, the viewAttachment switch and the part reference as
        // arguments, then the file name; the reply offers the file as an attachment.
        String path = "/nsid=" + applet.sessionId() + "&viewAttachment=yes"
            + withNote.messageParts[1].getRef().toArgString() + "/note.txt";
        HttpURLConnection c = Servers.connect("alice", path);
        assertEquals("the note's text", new String(Servers.readAll(c), "UTF-8"));
        assertEquals("attachment; filename=\"note.txt\"", c.getHeaderField("Content-Disposition"));

        // a session that has not connected has no mail store to look in
        RecordingApplet unconnected = new RecordingApplet(Servers.url, "alice");
        unconnected.openSession();
        // Only the session id changes, so the 404 comes from the session lacking a mail store.
        c = Servers.connect("alice", path.replace("nsid=" + applet.sessionId(), "nsid=" + unconnected.sessionId()));
        assertEquals(404, c.getResponseCode());
    }

    @Test
    public void installer() throws Exception {
        String intro = Servers.page("alice", "?nsid=newInstallSession");
        // The new session's id is the first run of digits after nsid= on the intro page.
        String id = intro.replaceFirst("(?s).*nsid=(\\d+).*", "$1");
        String session = "?nsid=" + id;

        // a missing field goes back to the intro page with a problem message
        String redirect = Servers.post("alice", session, "targetdir=&archivefile=nmui.jar&startinstaller=Start");
        // A missing target folder redirects back to the session with a cnt counter, and the intro
        // page then shows the problem.
        assertTrue(redirect, redirect.matches("302 .*\\?nsid=" + id + "&cnt=\\d+"));
        assertTrue(Servers.page("alice", session).indexOf("Please give both") >= 0);

        redirect = Servers.post("alice", session, "targetdir=NetMail&archivefile=nmui.jar&startinstaller=Start");
        assertTrue(redirect, redirect.endsWith("&startinstaller=yes"));
        String installer = Servers.page("alice", session + "&startinstaller=yes");
        assertTrue(installer, installer.indexOf("<param name=archivefile value=\"nmui.jar\">") >= 0);

        // Code 0 shows the finished page with the start file, decoded from %2F to /; code 1 shows
        // the write failure.
        String done = Servers.page("alice", session + "&appletdone=yes&code=0&startfile=%2Fnm%2Fstart.html");
        assertTrue(done, done.indexOf("name=startfile value=\"/nm/start.html\"") >= 0);
        String failed = Servers.page("alice", session + "&appletdone=yes&code=1");
        assertTrue(failed, failed.indexOf("could not write the files") >= 0);
        // Asking to try again answers with a redirect.
        assertTrue(Servers.post("alice", session, "tryagain=Try").startsWith("302 "));

        // The installer session serves its own strings and, under a separate switch, the applet's
        // strings.
        assertTrue(Servers.page("alice", session + "&loadResources=yes").indexOf("title=NetMail Installer") >= 0);
        assertTrue(Servers.page("alice", session + "&loadAppletResources=yes").indexOf("title=NetMail\n") >= 0);

        // Exiting with runnow redirects to the given start file, while a plain exit in another
        // session shows the ended page.
        assertEquals("302 /nm/start.html", Servers.post("alice", session, "exit=Exit&runnow=yes&startfile=/nm/start.html"));
        String other = "?nsid=" + Servers.page("alice", "?nsid=newInstallSession").replaceFirst("(?s).*nsid=(\\d+).*", "$1");
        assertTrue(Servers.post("alice", other, "exit=Exit").indexOf("installer has ended") >= 0);
        // the exit removed the session
        assertTrue(Servers.page("alice", other).indexOf("not available") >= 0);
    }
}
