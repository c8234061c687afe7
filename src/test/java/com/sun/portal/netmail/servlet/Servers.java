package com.sun.portal.netmail.servlet;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * What the servlet talks to, started once for all tests: GreenMail (SMTP on 25, where the servlet
 * sends; IMAP on a free port, through mail.imap.port), the UnboundID directory on 3389 with
 * stubs/directory.ldif, and Jetty with the project's web.xml. The stand-in profiles are copied to a
 * temporary folder, which also takes the logs.
 */
class Servers {
    static GreenMail mail;
    static ServerSetup smtp = new ServerSetup(25, "127.0.0.1", "smtp");
    static NetMailServlet servlet;
    static String url;
    static File users;

    static synchronized void start() throws Exception {
        // url marks that startup has run; synchronized so tests started together start the servers
        // once.
        if (url != null) {
            return;
        }
        users = Files.createTempDirectory("netmail-users").toFile();
        // Relative paths here and below resolve against the working directory, which must be the
        // project root; listFiles gives null otherwise.
        File[] profiles = new File("stubs/users").listFiles();
        for (int i = 0; i < profiles.length; i++) {
            Files.copy(profiles[i].toPath(), new File(users, profiles[i].getName()).toPath(),
                       StandardCopyOption.REPLACE_EXISTING);
        }
        // The servlet reads these properties to find profiles and write logs.
        System.setProperty("stubs.users", users.getPath());
        System.setProperty("stubs.logs", new File(users, "logs").getPath());

        // Port 0 picks a free port; it is closed again so GreenMail can bind it.
        ServerSocket free = new ServerSocket(0);
        int imapPort = free.getLocalPort();
        free.close();
        System.setProperty("mail.imap.port", "" + imapPort);
        // the servlet's IMAP session is the default one, made from the System properties; the
        // in-process GreenMail would otherwise make it first, from its own
        javax.mail.Session.getDefaultInstance(System.getProperties(), null);
        mail = new GreenMail(new ServerSetup[] { smtp, new ServerSetup(imapPort, "127.0.0.1", "imap") });
        // These logins and "secret" are what purgeAndSync connects with.
        mail.setUser("alice@localhost", "alice", "secret");
        mail.setUser("bob@localhost", "bob", "secret");
        mail.start();

        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig(
            "ldap", InetAddress.getByName("127.0.0.1"), 3389, null));
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
        directory.importFromLDIF(true, "stubs/directory.ldif");
        directory.startListening();

        // Port 0 again; the real port is read from the connector once Jetty has started.
        Server jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        jetty.setHandler(webapp);
        jetty.start();
        url = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/NetMailServlet";
        page(null, ""); // the servlet starts with its first request
        Servlet instance = webapp.getServletHandler().getServlet("NetMailServlet").getServletInstance();
        // Jetty hands back a wrapper; unwrapping reaches the NetMailServlet fields the tests use.
        servlet = (NetMailServlet) ((ServletHolder.Wrapper) instance).getWrapped();
    }

    // A request to the servlet, signed in as user where one is given
    static HttpURLConnection connect(String user, String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
        // Redirects are not followed, so post can report a 302 and its Location.
        c.setInstanceFollowRedirects(false);
        if (user != null) {
            c.setRequestProperty("Cookie", "ssotoken=" + user);
        }
        return c;
    }

    static String page(String user, String path) throws IOException {
        return new String(readAll(connect(user, path)), "UTF-8");
    }

    static byte[] readAll(HttpURLConnection c) throws IOException {
        // getInputStream throws on an error status, so tests expecting 4xx or 5xx read
        // getResponseCode instead.
        return org.eclipse.jetty.util.IO.readBytes(c.getInputStream());
    }

    static String post(String user, String path, String form) throws IOException {
        HttpURLConnection c = connect(user, path);
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes("UTF-8"));
        // A redirect comes back as "302 " plus its Location, anything else as the body.
        return c.getResponseCode() == 302 ? "302 " + c.getHeaderField("Location") : new String(readAll(c), "UTF-8");
    }
}
