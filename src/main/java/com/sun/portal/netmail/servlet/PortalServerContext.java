/*
 * Binds one portal SSO session to a NetMail user and moves that user's mail settings between the
 * profile store and a Preferences object. updateContext must run first: on the first request it
 * turns the request's session into an SSO token, opens the store connection, looks up the user,
 * registers this object as the token's listener and loads the user's locale and resource bundle,
 * and on later requests it only checks that the session is the same and still valid.
 * loadPreferences fills Preferences from two service attribute maps and keeps a clone in oldPrefs,
 * plus the address book in oldpab. savePreferences and savePab compare against those snapshots,
 * write through setAttributes and store, and refresh the snapshots only after store succeeds.
 * ssoTokenChanged removes the session from its servlet when the token times out or is destroyed.
 */
package com.sun.portal.netmail.servlet;

import com.iplanet.am.sdk.AMException;
import com.iplanet.am.sdk.AMStoreConnection;
import com.iplanet.am.sdk.AMUser;
import com.iplanet.am.util.AMPasswordUtil;
import com.iplanet.am.util.Debug;
import com.iplanet.log.LogException;
import com.iplanet.log.LogManager;
import com.iplanet.log.LogRecord;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.iplanet.sso.SSOTokenEvent;
import com.iplanet.sso.SSOTokenID;
import com.iplanet.sso.SSOTokenListener;
import com.iplanet.sso.SSOTokenManager;
import com.sun.identity.policy.PolicyEvaluator;
import com.sun.identity.policy.PolicyException;
import com.sun.portal.netmail.protocol.Preferences;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * NetMail Server Context class - contains all configurable parameters and user profile
 */
class PortalServerContext implements NetMailContext, SSOTokenListener {

    /**
     * Service name used both for reading the netmail attributes with getServiceAttributes and for
     * the PolicyEvaluator that decides whether the user may run NetMail.
     */
    public static final String SUN_NETMAIL_SERVICE = "SunPortalNetMailService";
    /**
     * Service whose attributes supply the time zone and the from address, read before the netmail
     * service in loadPreferences.
     */
    public static final String DSAME_USER_SERVICE = "iPlanetAMUserService";
    /**
     * Token manager shared by every instance; getSSOTokenManager fills it on its first call and
     * returns the cached object after that.
     */
    private static SSOTokenManager _tokenMgr = null;

    // Many instances of stores can share a connection.
    protected AMStoreConnection connection = null;
    // An user object from com.iplanet.am.sdk package.
    protected AMUser user = null;
    /**
     * Session id captured by the first updateContext call; every later request must present the
     * same id, or updateContext returns false without rebinding.
     */
    private String dsameSessionID = null;
    /**
     * Created from dsameSessionID in updateContext and used for the store connection, logging, the
     * validity check and policy evaluation; while it is null, isValid returns false.
     */
    private SSOToken token = null;

    /**
     * Set by setSession; getHelpURL and ssoTokenChanged reach the servlet through it, so it must
     * be set before either runs.
     */
    NetMailSession session; // back pointer

    // These are user's specific configuration
    TimeZone usertz = TimeZone.getDefault();
    /**
     * Baseline that getChangedPreferences compares new values against; set by loadPreferences and
     * replaced only after a successful store in savePreferences, except for the three IMAP fields,
     * which getChangedPreferences overwrites directly.
     */
    Preferences oldPrefs; // last known state of prefs in LDAP
    /**
     * Maps each address book name to its address; loadPab hands out a clone of it and savePab
     * skips writing when the new table equals it.
     */
    Hashtable oldpab = new Hashtable(); // last known state of personal address book in LDAP
    /**
     * Cached policy result; once it is true, updateContext stops evaluating policy, and while it
     * is false, each updateContext evaluates it again.
     */
    boolean executeOk = false;
    /**
     * Set by getChangedPreferences when the IMAP server, user name or password differs from the
     * baseline, and read through isIMAPAttributesChanged.
     */
    private boolean isIMAPChanged = false;
    long lastAccess = System.currentTimeMillis();
    /**
     * Each context has its own locale. updateContext replaces it for the user being bound.
     */
    Locale userLocale = Locale.getDefault();
    /**
     * Bundle for the user's locale, null until the first updateContext loads it; getString and
     * getStringRes dereference it, so they cannot be used before that call.
     */
    ResourceBundle userResources = null;
    /**
     * Bundle loaded in the constructor under the server default locale; only log(String) reads
     * message text from it.
     */
    ResourceBundle adminResources = null;
    Debug debug = null;

    // Debug logging
    static String logFileName = "psNetMail";

    /**
     * Constructs the server context.
     */
    PortalServerContext() {
        // The class object is the lock, so every instance shares it. userResources is always null
        // while the constructor runs, so the admin bundle is always loaded here, in the server's
        // default locale that userLocale holds until updateContext.
        synchronized (getClass()) {
            // Now we initialize all properties from resource bundle
            if (userResources == null) {
                adminResources = ResourceBundle.getBundle("psNetMailServlet", userLocale);
            }

        }
        // Uses the same name as the log file that log writes to; the debug, error and
        // loadPreferences code all expect this to be non-null after construction.
        debug = Debug.getInstance(logFileName);
    }


    /**
     * Returns the SSOTokenManager
     * 
     * @return the SSO Token Manager
     */    
    protected static SSOTokenManager getSSOTokenManager() throws ServletException {
        // Lazy lookup: on the first call the manager is fetched, and every later call returns the
        // cached instance.
        if (_tokenMgr == null ) {
            try {
                _tokenMgr = SSOTokenManager.getInstance();
                // A null manager is reported the same way as an SSOException, so callers only ever
                // see a ServletException on failure.
                if (_tokenMgr == null ) {
                    throw new ServletException("PortalServerContext.getSSOTokenMgr(): Failed to get SSOTokenManager. ");
                } 
            } catch (SSOException e) {
                throw new ServletException(
                    "PortalServerContext.getSSOTokenMgr(): " 
                    + "Failed to get SSOTokenManager.  " + e);
            }
        }
        return _tokenMgr;
    }


    /**
     * Initializes the session property
     */
    public void setSession(NetMailSession session) {
        this.session = session;
    }

    /**
     * Loads the user's profile. Returns filled object with preferences
     */
    public Preferences loadPreferences() {
        // A fresh Preferences carries the built-in defaults; each getXxxAttr call below gets the
        // current field as its default, so a missing or unreadable attribute leaves that default
        // in place.
        Preferences prefs = new Preferences();
        try {
            // fROM DSAME USER SERVICE
            Map values = user.getServiceAttributes(DSAME_USER_SERVICE);

            // The default is null, so usertz changes only when the attribute is present;
            // TimeZone.getTimeZone gives GMT for an ID it does not recognise.
            String tz = getStringAttr(values.get("preferredTimeZone"), null);
            if (tz != null) {
                usertz = TimeZone.getTimeZone(tz);
            }
            // Read fromAddress from LDAP attribute mail
            prefs.fromAddress = getStringAttr(values.get("mail"), prefs.fromAddress);

            // FROM SUN NETMAIL CONFIG
            values = user.getServiceAttributes(SUN_NETMAIL_SERVICE);
            
            // IMAP Server Configuration
            prefs.IMAPServerName = getStringAttr(values.get("sunPortalNetmailIMAPServerName"), prefs.IMAPServerName);
            prefs.IMAPUserName = getStringAttr(values.get("sunPortalNetmailIMAPUserid"), prefs.IMAPUserName);
            // The stored password is encrypted; only a non-empty value is decrypted, while a
            // missing attribute leaves the prior default, which is passed back unchanged.
            String encIMAPPassword = getStringAttr(values.get("sunPortalNetmailIMAPPassword"), prefs.IMAPPassword);
            if (encIMAPPassword != null && encIMAPPassword.length() != 0) {
                prefs.IMAPPassword = AMPasswordUtil.decrypt(encIMAPPassword);
            } else {
                prefs.IMAPPassword = encIMAPPassword;
            }

            // SMTP Server Configuration
            prefs.SMTPServerName = getStringAttr(values.get("sunPortalNetmailSMTPServerName"), prefs.SMTPServerName);
            prefs.replyToAddress = getStringAttr(values.get("sunPortalNetmailReplyToAddress"), prefs.replyToAddress);
            prefs.defaultDomain = getStringAttr(values.get("sunPortalNetmailDefaultMailDomain"), prefs.defaultDomain);

            // locale
            prefs.locale = getUserLocale();

            prefs.rootFolder = getStringAttr(values.get("sunPortalNetmailRootFolder"), prefs.rootFolder);
            prefs.sentMessagesFolder = getStringAttr(values.get("sunPortalNetmailSentMessagesFolder"), prefs.sentMessagesFolder);
            prefs.logMessages = getBooleanAttr(values.get("sunPortalNetmailLogMessages"), prefs.logMessages);
            prefs.replyWithAuthor = getBooleanAttr(values.get("sunPortalNetmailReplyWithAuthor"), prefs.replyWithAuthor);
            prefs.replyWithDate = getBooleanAttr(values.get("sunPortalNetmailReplyWithDate"), prefs.replyWithDate);
            prefs.replyWithBody = getBooleanAttr(values.get("sunPortalNetmailReplyWithBody"), prefs.replyWithBody);
            prefs.indentPrefix = getStringAttr(values.get("sunPortalNetmailIndentPrefix"), prefs.indentPrefix);
            prefs.addSignature = getBooleanAttr(values.get("sunPortalNetmailAddSignature"), prefs.addSignature);
            prefs.signature = getStringAttr(values.get("sunPortalNetmailSignature"), prefs.signature);
            prefs.initialHeaders = getIntegerAttr(values.get("sunPortalNetmailInitialHeaders"), prefs.initialHeaders);
            prefs.inactivityInterval = getIntegerAttr(
                values.get("sunPortalNetmailInactivityInterval"), prefs.inactivityInterval
            );
            prefs.maxAttachLen = getIntegerAttr(values.get("sunPortalNetmailMaxAttachLen"), prefs.maxAttachLen);

            prefs.autoload = getIntegerAttr(values.get("sunPortalNetmailAutoload"), prefs.autoload);
            prefs.autosave = getBooleanAttr(values.get("sunPortalNetmailAutosave"), prefs.autosave);
            prefs.autopurge = getBooleanAttr(values.get("sunPortalNetmailAutopurge"), prefs.autopurge);
            prefs.autoFolderLoad = getBooleanAttr(values.get("sunPortalNetmailAutoFolderLoad"), prefs.autoFolderLoad);
            prefs.multipleReadWindows = 
                getBooleanAttr(values.get("sunPortalNetmailMultipleReadWindows"), prefs.multipleReadWindows);
            prefs.sortKey = getIntegerAttr(values.get("sunPortalNetmailSortKey"), prefs.sortKey);
            prefs.viewKey = getIntegerAttr(values.get("sunPortalNetmailViewKey"), prefs.viewKey);
            // Not defaulted: an absent attribute gives null, otherwise the values are joined with
            // a trailing comma, so {"a","b"} becomes "a,b," or "b,a," depending on the set's
            // iteration order.
            prefs.noPrefsList = getTokenizedNoPrefList((Set) values.get("sunPortalNetmailNoPrefsList"));
            prefs.readWinBounds = getRectangleAttr(values.get("sunPortalNetmailReadWinBounds"), prefs.readWinBounds);
            prefs.composeWinBounds = getRectangleAttr(
                values.get("sunPortalNetmailComposeWinBounds"), prefs.composeWinBounds
            );
            prefs.folderWinBounds = getRectangleAttr(
                values.get("sunPortalNetmailFolderWinBounds"), prefs.folderWinBounds
            );
            prefs.gridHeight = getIntegerAttr(values.get("sunPortalNetmailGridHeight"), prefs.gridHeight);
            prefs.gridColWidths = getStringAttr(values.get("sunPortalNetmailGridColWidths"), prefs.gridColWidths);
            prefs.textColor = getStringAttr(values.get("sunPortalNetmailTextColor"), prefs.textColor);
            prefs.backgroundColor = 
                getStringAttr(values.get("sunPortalNetmailBackgroundColor"), prefs.backgroundColor);
            prefs.textSize = getIntegerAttr(values.get("sunPortalNetmailTextSize"), prefs.textSize);
            prefs.textStyle = getIntegerAttr(values.get("sunPortalNetmailTextStyle"), prefs.textStyle);
            // Read from the user's resource bundle rather than the profile, so it depends on
            // updateContext having loaded userResources.
            prefs.charset = getStringRes("iwtNetMail-charset", prefs.charset);

            // LDAP Server Configuration
            String[] ldapServers = getArrayAttr(values.get("sunPortalNetmailLDAPServers"), new String[0]);
            // All seven arrays share the same length, so index i refers to the same server entry
            // in each of them.
            prefs.LDAPServerNames = new String[ldapServers.length];
            prefs.LDAPDirectoryNames = new String[ldapServers.length];
            prefs.LDAPSearchBases = new String[ldapServers.length];
            prefs.LDAPSearchAttributes = new String[ldapServers.length];
            prefs.LDAPResultAttributes = new String[ldapServers.length];
            prefs.LDAPExtraSearchFilters = new String[ldapServers.length];
            prefs.LDAPReferrals = new String[ldapServers.length];

            // Decode name, server, base, searchin, result, filter and referral
            // from each configured server entry
            for (int i = 0; i < ldapServers.length; i++) {
                // Defaults are set for each entry before parsing; server and directory names stay
                // null unless the entry supplies them.
                prefs.LDAPSearchBases[i] = "";
                prefs.LDAPSearchAttributes[i] = "cn,gn,sn";
                prefs.LDAPResultAttributes[i] = "mail";
                prefs.LDAPExtraSearchFilters[i] = "";
                prefs.LDAPReferrals[i] = "follow";
                try {
                    // Parse the value on each parameter
                    StreamTokenizer stok = new StreamTokenizer(new StringReader(ldapServers[i]));
                    // resetSyntax clears the tokenizer's defaults, so only lowercase letters form
                    // keywords, a double quote delimits values, and space, comma and equals
                    // separate tokens; for example, server="h1",base="o=x" yields server, then h1,
                    // base, then o=x, with the equals sign kept inside the quotes.
                    stok.resetSyntax();
                    stok.wordChars('a', 'z');
                    stok.quoteChar('"');
                    stok.whitespaceChars(' ', ' ');
                    stok.whitespaceChars(',', ',');
                    stok.whitespaceChars('=', '=');
                    while (stok.nextToken() != StreamTokenizer.TT_EOF) {
                        // Each pair must be a lowercase keyword followed by a quoted value; a
                        // digit, an uppercase letter or any other character arrives as an ordinary
                        // token and rejects the whole entry.
                        if (stok.ttype != StreamTokenizer.TT_WORD) {
                            throw new IOException(getString("wc.a", new Object[] {ldapServers[i]}));
                        }
                        String control = stok.sval;
                        // For a quoted string the tokenizer returns the quote character as the
                        // type and puts the text between the quotes in sval.
                        if (stok.nextToken() != '"') {
                            throw new IOException(getString("wc.a", new Object[] {ldapServers[i]}));
                        }
                        String value = stok.sval;
                        if (control.equals("name")) {
                            prefs.LDAPDirectoryNames[i] = value;
                        } else if (control.equals("server")) {
                            prefs.LDAPServerNames[i] = value;
                        } else if (control.equals("base")) {
                            prefs.LDAPSearchBases[i] = value;
                        } else if (control.equals("searchin")) {
                            prefs.LDAPSearchAttributes[i] = value;
                        } else if (control.equals("result")) {
                            prefs.LDAPResultAttributes[i] = value;
                        } else if (control.equals("filter")) {
                            prefs.LDAPExtraSearchFilters[i] = value;
                        } else if (control.equals("referral")) {
                            prefs.LDAPReferrals[i] = value;
                        } else {
                            // An unknown keyword rejects the entry, just like a malformed pair.
                            throw new IOException(getString("wc.a", new Object[] {ldapServers[i]}));
                        }
                    }
                    // The server value is required, and the display name falls back to it, so
                    // server="h1" alone gives both the name and the server "h1".
                    if (prefs.LDAPServerNames[i] == null) {
                        throw new IOException(getString("wc.a", new Object[] {ldapServers[i]}));
                    }
                    if (prefs.LDAPDirectoryNames[i] == null) {
                        prefs.LDAPDirectoryNames[i] = prefs.LDAPServerNames[i];
                    }
                } catch (IOException e) {
                    // The message is logged and the loop moves on to the next entry; whatever
                    // fields this entry had already set stay in the arrays, and its server and
                    // directory names can remain null.
                    error(e.getMessage());
                }
            }

            // Folder related Attributes
            prefs.favoriteFolders = 
                getArrayAttr(values.get("sunPortalNetmailFavoriteFolders"), prefs.favoriteFolders);
            prefs.headersPerPage = 
                getIntegerAttr(values.get("sunPortalNetmailHeadersPerPage"), prefs.headersPerPage);
            prefs.newestFirst = getBooleanAttr(values.get("sunPortalNetmailNewestFirst"), prefs.newestFirst);

            // The baseline is taken here, after all attribute parsing and before the address book
            // is read; getChangedPreferences later compares against this object, not against the
            // returned one.
            oldPrefs = (Preferences) prefs.clone();
            if (debug.messageEnabled()) { 
                debug.message("clone of Preferences after creation");
                debug.message(debugPreferences(oldPrefs));
            }

            // personalAddressBook, entries stored as "name,address"
            Set pabEntries = (Set) values.get("sunPortalNetmailPersonalAddressBook");
            if (!pabEntries.isEmpty()) {
                StringTokenizer stok;
                String entry = null;
                try {
                    for (Iterator p = pabEntries.iterator(); p.hasNext();) {
                        entry = (String) p.next();
                        stok = new StringTokenizer(entry, ",");
                        // Each entry is split at commas, with the first token as the name and the
                        // second as the address, so "Ann,a@b" maps "Ann" to "a@b"; any further
                        // tokens are ignored, and a repeated name keeps the last address read.
                        oldpab.put(stok.nextToken(), stok.nextToken());
                    }
                } catch (NoSuchElementException e) {
                    // Stop reading at the first malformed entry
                }
            }
        } catch (Exception e) {
            // Every failure while reading the profile becomes an unchecked RuntimeException; if it
            // happens before the clone above, oldPrefs keeps its previous value.
            debug.error("cannot access profile: ", e);
            throw new RuntimeException("cannot access profile: " + e);
        }

        return prefs;
    }

    // returns the first attribute from the set or null if the set is empty

    String getFirstAttr(Object valuesObject) {
        // Profile attributes arrive as sets; for a multi-valued attribute this returns whichever
        // element the set's iterator gives first, and it returns null when the input is null,
        // empty, not a Set or holds a non-String element.
        Set values = null;
        try {
            values = (Set) valuesObject;
            if (values != null && !values.isEmpty()) {
                // Get the first element
                return (String) values.iterator().next();
            }
        } catch (NoSuchElementException e) {
        } catch (ClassCastException ce) {
            if (debug.messageEnabled()) {
                debug.message("ClassCastException in getFirstAttr\n" + " for attribute: " + valuesObject.toString());
                debug.message("value = " + valuesObject, ce);
            }
        }
        return null;
    }

    // Retrieve string or the default from the first element in the set
    String getStringAttr(Object valuesObject, String dfl) {
        // A missing attribute, represented by null from getFirstAttr, yields the supplied default.
        String a = getFirstAttr(valuesObject);
        return a == null ? dfl : a;
    }

    // Retrieve boolean or the default from the first element in the set
    boolean getBooleanAttr(Object valuesObject, boolean dfl) {
        String a = getFirstAttr(valuesObject);
        // Only "yes" or "true", in any case, gives true; any other present value, such as "1" or
        // "on", gives false rather than the default.
        return a == null ? dfl : (a.equalsIgnoreCase("yes") || a.equalsIgnoreCase("true"));
    }

    // Retrieve integer or the default from the first element in the set
    int getIntegerAttr(Object valuesObject, int dfl) {
        String a = null;
        try {
            a = getFirstAttr(valuesObject);
            // A value that does not parse, for example "12a", falls through to the catch below and
            // returns the default.
            return a == null ? dfl : Integer.parseInt(a);
        } catch (NoSuchElementException nspe) {
        } catch (NumberFormatException e) {
        }
        return dfl;
    }

    // Retrieve Rectangle coordinates or the default from the first element in the set
    Rectangle getRectangleAttr(Object valuesObject, Rectangle dfl) {
        try {
            String a = getFirstAttr(valuesObject);
            if (a == null) {
                return dfl;
            }

            // The stored form is x:y:width:height, so "10:20:300:200" becomes Rectangle(10, 20,
            // 300, 200); fewer than four parts or a non-number returns the default, and parts
            // after the fourth are ignored.
            StringTokenizer st = new StringTokenizer(a, ":");

            return new Rectangle(Integer.parseInt((String) st.nextElement()), Integer.parseInt((String) st.nextElement()),
                                 Integer.parseInt((String) st.nextElement()), Integer.parseInt((String) st.nextElement()));
        } catch (NoSuchElementException nspe) {
        } catch (NumberFormatException e) {
        }
        return dfl;
    }

    // Retrieve the array or the default from the set of attributes
    String[] getArrayAttr(Object valuesObject, String[] dfl) {
        try {
            Set values = (Set) valuesObject;
            if (values != null && !values.isEmpty()) {
                // An absent or empty set returns the default; otherwise the array follows the
                // set's iteration order.
                return (String[]) values.toArray(new String[0]);
            }
        } catch (ClassCastException ce) {
        }
        return dfl;
    }


    /**
     * Wraps one value in a one-element set, the shape this class passes to setAttributes for each
     * attribute.
     */
    private Set getSet(Object value) {
        HashSet set = new HashSet(1);
        set.add(value);
        return set;
    }

    private Set getSet(Rectangle r) {
        debug("get set Rect called");
        HashSet set = new HashSet(1);
        // Writes the same x:y:width:height form that getRectangleAttr parses back.
        set.add("" + r.x + ":" + r.y + ":" + r.width + ":" + r.height);
        return set;
    }

    private Set getSet(boolean value) {
        // Stores "true" or "false", which getBooleanAttr reads back correctly.
        return getSet(value ? "true" : "false");
    }

    private Set getSet(int value) {
        return getSet("" + value);
    }

    /**
     * Fields are written only when they differ from the snapshot taken at load time, or at the
     * last successful save.
     */
    private Map getChangedPreferences(Preferences oldPrefs, Preferences newPrefs) {
        // Maps each changed attribute name to the set of values to write; only fields that differ
        // from the baseline are added.
        HashMap differenceMap = new HashMap();
        // Reset on each call, so the flag only describes the comparison made here.
        isIMAPChanged = false;
        try {
            // FROM SUN NETMAIL CONFIG
            // IMAP Server Configuration
            if (!oldPrefs.IMAPServerName.equals(newPrefs.IMAPServerName)) {
                differenceMap.put("sunPortalNetmailIMAPServerName", getSet(newPrefs.IMAPServerName));
                // Unlike the other fields, the IMAP values are copied into the baseline
                // immediately, so they count as saved even if the later store fails.
                oldPrefs.IMAPServerName = newPrefs.IMAPServerName;
                isIMAPChanged = true;
            } 
            if (!oldPrefs.IMAPUserName.equals(newPrefs.IMAPUserName)) {
                differenceMap.put("sunPortalNetmailIMAPUserid", getSet(newPrefs.IMAPUserName));
                oldPrefs.IMAPUserName = newPrefs.IMAPUserName;
                isIMAPChanged = true;
            }
            if (!oldPrefs.IMAPPassword.equals(newPrefs.IMAPPassword)) {
                differenceMap.put("sunPortalNetmailIMAPPassword",
                        getSet(AMPasswordUtil.encrypt(newPrefs.IMAPPassword)));
                oldPrefs.IMAPPassword = newPrefs.IMAPPassword;
                isIMAPChanged = true;
            }
            // SMTP Server Configuration
            if (!oldPrefs.SMTPServerName.equals(newPrefs.SMTPServerName)) {
                differenceMap.put("sunPortalNetmailSMTPServerName", getSet(newPrefs.SMTPServerName));
            } 

            if (!oldPrefs.rootFolder.equals(newPrefs.rootFolder)) {
                differenceMap.put("sunPortalNetmailRootFolder", getSet(newPrefs.rootFolder));
            }

            if (!oldPrefs.sentMessagesFolder.equals(newPrefs.sentMessagesFolder)) {

                differenceMap.put("sunPortalNetmailSentMessagesFolder", getSet(newPrefs.sentMessagesFolder));
            }

            if (oldPrefs.logMessages != newPrefs.logMessages) {
                differenceMap.put("sunPortalNetmailLogMessages", getSet(newPrefs.logMessages));
            } 
            if (oldPrefs.replyWithAuthor != newPrefs.replyWithAuthor) {
                differenceMap.put("sunPortalNetmailReplyWithAuthor", getSet(newPrefs.replyWithAuthor));
            } 
            if (oldPrefs.replyWithDate != newPrefs.replyWithDate) {
                differenceMap.put("sunPortalNetmailReplyWithDate", getSet(newPrefs.replyWithDate));
            } 
            if (oldPrefs.replyWithBody != newPrefs.replyWithBody) {
                differenceMap.put("sunPortalNetmailReplyWithBody", getSet(newPrefs.replyWithBody));
            } 
            if (!oldPrefs.replyToAddress.equals(newPrefs.replyToAddress)) {
                differenceMap.put("sunPortalNetmailReplyToAddress", getSet(newPrefs.replyToAddress));
            } 
            if (!oldPrefs.indentPrefix.equals(newPrefs.indentPrefix)) {
                differenceMap.put("sunPortalNetmailIndentPrefix", getSet(newPrefs.indentPrefix));
            } 
            if (oldPrefs.addSignature != newPrefs.addSignature) {
                differenceMap.put("sunPortalNetmailAddSignature", getSet(newPrefs.addSignature));
            } 
            if (!oldPrefs.signature.equals(newPrefs.signature)) {
                differenceMap.put("sunPortalNetmailSignature", getSet(newPrefs.signature));
            } 
            if (oldPrefs.initialHeaders != newPrefs.initialHeaders) {
                differenceMap.put("sunPortalNetmailInitialHeaders", getSet(newPrefs.initialHeaders));
            }
            if (oldPrefs.inactivityInterval != newPrefs.inactivityInterval) {
                differenceMap.put("sunPortalNetmailInactivityInterval", getSet(newPrefs.inactivityInterval));
            }
            if (oldPrefs.maxAttachLen != newPrefs.maxAttachLen) {
                differenceMap.put("sunPortalNetmailMaxAttachLen", getSet(newPrefs.maxAttachLen));
            }
            if (oldPrefs.autoload != newPrefs.autoload) {
                differenceMap.put("sunPortalNetmailAutoload", getSet(newPrefs.autoload));
            } 
            if (oldPrefs.autosave != newPrefs.autosave) {
                differenceMap.put("sunPortalNetmailAutosave", getSet(newPrefs.autosave));
            }
            if (oldPrefs.autopurge != newPrefs.autopurge) {
                differenceMap.put("sunPortalNetmailAutopurge", getSet(newPrefs.autopurge));
            } 
            if (oldPrefs.autoFolderLoad != newPrefs.autoFolderLoad) {
                differenceMap.put("sunPortalNetmailAutoFolderLoad", getSet(newPrefs.autoFolderLoad));
            }
            if (oldPrefs.multipleReadWindows != newPrefs.multipleReadWindows) {
                differenceMap.put("sunPortalNetmailMultipleReadWindows", getSet(newPrefs.multipleReadWindows));
            }
            if (oldPrefs.sortKey != newPrefs.sortKey) {
                differenceMap.put("sunPortalNetmailSortKey", getSet(newPrefs.sortKey));
            }
            if (oldPrefs.viewKey != newPrefs.viewKey) {
                differenceMap.put("sunPortalNetmailViewKey", getSet(newPrefs.viewKey));
            }
            if (!oldPrefs.readWinBounds.equals(newPrefs.readWinBounds)) {
                differenceMap.put("sunPortalNetmailReadWinBounds", getSet(newPrefs.readWinBounds));
            } 
            if (!oldPrefs.composeWinBounds.equals(newPrefs.composeWinBounds)) {
                differenceMap.put("sunPortalNetmailComposeWinBounds", getSet(newPrefs.composeWinBounds));
            } 
            if (!oldPrefs.folderWinBounds.equals(newPrefs.folderWinBounds)) {
                differenceMap.put("sunPortalNetmailFolderWinBounds", getSet(newPrefs.folderWinBounds));
            } 
            if (oldPrefs.gridHeight != newPrefs.gridHeight) {
                differenceMap.put("sunPortalNetmailGridHeight", getSet(newPrefs.gridHeight));
            }
            if (!oldPrefs.gridColWidths.equals(newPrefs.gridColWidths)) {
                differenceMap.put("sunPortalNetmailGridColWidths", getSet(newPrefs.gridColWidths));
            } 
            if (!oldPrefs.textColor.equals(newPrefs.textColor)) {
                differenceMap.put("sunPortalNetmailTextColor", getSet(newPrefs.textColor));
            } 
            if (!oldPrefs.backgroundColor.equals(newPrefs.backgroundColor)) {
                differenceMap.put("sunPortalNetmailBackgroundColor", getSet(newPrefs.backgroundColor));
            } 
            if (oldPrefs.textSize != newPrefs.textSize) {
                differenceMap.put("sunPortalNetmailTextSize", getSet(newPrefs.textSize));
            }
            if (oldPrefs.textStyle != newPrefs.textStyle) {
                differenceMap.put("sunPortalNetmailTextStyle", getSet(newPrefs.textStyle));
            }
            // Favorite folders, headers per page and newest-first order are compared and written
            // only when the new preferences mark these transient fields as set.
            if (newPrefs.areTransientsSet) {
                if (!Arrays.equals(oldPrefs.favoriteFolders, newPrefs.favoriteFolders)) {
                    // The whole folder list is written as one multi-valued set, so order is lost
                    // and duplicates collapse.
                    differenceMap.put("sunPortalNetmailFavoriteFolders", new HashSet(Arrays.asList(newPrefs.favoriteFolders)));
                } 
                if (oldPrefs.headersPerPage != newPrefs.headersPerPage) {
                    differenceMap.put("sunPortalNetmailHeadersPerPage", getSet(newPrefs.headersPerPage));
                }
                if (oldPrefs.newestFirst != newPrefs.newestFirst) {
                    differenceMap.put("sunPortalNetmailNewestFirst", getSet(newPrefs.newestFirst));
                } 
            }
            if (debug.messageEnabled()) {
                debug.message("getChangedPreferences difference map = ");
                debug.message(mapToString(differenceMap));
            }
        } catch (Exception e) {
            debug.error("Exception in getChangedPreferences", e);
        }
        return differenceMap;
    }
    /**
     * Stores the user's profile. Passed object contains all user's preferences
     */
    public boolean savePreferences(Preferences prefs) {
        if (debug.messageEnabled()) {
            debug.message("saving preferences");
        }
        // Without a baseline, loadPreferences is run only to fill oldPrefs and oldpab; its
        // returned object is discarded, and this path needs user to be bound already.
        if (oldPrefs == null)
        {
            loadPreferences();
        }
        try {

            // write only the attributes that differ from the last known state
            user.setAttributes(getChangedPreferences(oldPrefs, prefs));

            if (debug.messageEnabled()) {
                debug.message("preferences saved");
            }
        } catch (AMException e) {
            // Failures while setting attributes are thrown as RuntimeException, while a failing
            // store below only returns false.
            throw new RuntimeException("cannot save profile: " + e);
        } catch (SSOException e) {
            throw new RuntimeException("cannot save profile - SSO pb : " + e);
        } catch (Exception e) {
            throw new RuntimeException("cannot save profile: other problem" + e);
        }

        // no exceptions so far, persist the changes
        try {
            user.store();
            // The baseline moves forward only after store succeeds, so a failed save is compared
            // against the old values again on the next attempt.
            oldPrefs = (Preferences) prefs.clone();
            return true;
        } catch (Exception e) {
            debug.error("Exception in savePreferences() user.store() : ", e);
            return false;
        }

    }

    /**
     * Reflects the most recent getChangedPreferences call, meaning the last savePreferences.
     */
    public boolean isIMAPAttributesChanged() {
        return isIMAPChanged;
    }

    public String debugPreferences(Preferences prefs) {
        StringBuffer sb = new StringBuffer();
        sb.append("IMAPServerName=" + prefs.IMAPServerName + "\n");
        sb.append("IMAPUserId=" + prefs.IMAPUserName + "\n");
        // The password is masked, showing only whether it is null.
        sb.append("IMAPPassword=" + (prefs.IMAPPassword == null ? "null" : "********") + "\n");
        sb.append("SMTPServerName=" + prefs.SMTPServerName + "\n");
        sb.append("rootFolder=" + prefs.rootFolder + "\n");
        sb.append("sentMessagesFolder=" + prefs.sentMessagesFolder + "\n");
        sb.append("logMessages=" + prefs.logMessages + "\n");
        sb.append("replyWithAuthor=" + prefs.replyWithAuthor + "\n");
        sb.append("replyWithDate=" + prefs.replyWithDate + "\n");
        sb.append("replyWithBody=" + prefs.replyWithBody + "\n");
        sb.append("replyToAddress=" + prefs.replyToAddress + "\n");
        sb.append("indentPrefix=" + prefs.indentPrefix + "\n");
        sb.append("addSignature=" + prefs.addSignature + "\n");
        sb.append("signature=" + prefs.signature + "\n");
        sb.append("initialHeaders=" + prefs.initialHeaders + "\n");
        sb.append("inactivityInterval=" + prefs.inactivityInterval + "\n");
        sb.append("maxAttachLen=" + prefs.maxAttachLen + "\n");
        sb.append("autoload=" + prefs.autoload + "\n");
        sb.append("autosave=" + prefs.autosave + "\n");
        sb.append("autopurge=" + prefs.autopurge + "\n");
        sb.append("autoFolderLoad=" + prefs.autoFolderLoad + "\n");
        sb.append("sortKey=" + prefs.sortKey + "\n");
        sb.append("viewKey=" + prefs.viewKey + "\n");
        sb.append("readWinBounds=" + prefs.readWinBounds + "\n");
        sb.append("composeWinBounds=" + prefs.composeWinBounds + "\n");
        sb.append("folderWinBounds=" + prefs.folderWinBounds + "\n");
        sb.append("gridHeight=" + prefs.gridHeight + "\n");
        sb.append("gridColWidths=" + prefs.gridColWidths + "\n");
        sb.append("textColor=" + prefs.textColor + "\n");
        sb.append("backgroundColor=" + prefs.backgroundColor + "\n");
        sb.append("textSize=" + prefs.textSize + "\n");
        sb.append("textStyle=" + prefs.textStyle + "\n");
        sb.append("charset=" + prefs.charset + "\n");
        if(prefs.areTransientsSet) {
            sb.append("favoriteFolders=" + prefs.favoriteFolders + "\n");
            sb.append("headersPerPage=" + prefs.headersPerPage + "\n");
            sb.append("newestFirst=" + prefs.newestFirst + "\n");
        }
        return sb.toString();
    }

    /**
     * Loads the user's Personal Address Book
     */
    public Hashtable loadPab() {
        // Returns a clone, so a caller editing the table does not change the baseline that savePab
        // compares against; as a Hashtable clone, the keys and values themselves are shared.
        return (Hashtable) oldpab.clone();
    }

    /**
     * Returns null for a missing attribute; otherwise every value is followed by a comma,
     * including the last one.
     */
    private String getTokenizedNoPrefList(Set noPrefList) {
        if (noPrefList == null) {
            return null;
        }
        StringBuffer tokenizedList = new StringBuffer();
        for (Iterator it = noPrefList.iterator(); it.hasNext();) {
            tokenizedList.append((String) it.next()).append(",");
        }
        return tokenizedList.toString();
    }

    /**
     * Stores the user's Personal Address Book
     */
    public boolean savePab(Hashtable pab) {
        // Hashtable.equals compares the mappings themselves, so an unchanged book returns true
        // without touching the store.
        if (oldpab.equals(pab)) { // not modified
            if (debug.messageEnabled()) {
                debug.message("not saving addressbook because no change");
            }
            return true;
        }

        // The whole book is written again, not just the changes, with each pair rebuilt as
        // "name,address", the form loadPreferences splits.
        HashSet values = new HashSet(pab.size());
        for (Enumeration p = pab.keys(); p.hasMoreElements();) {
            String key = (String) p.nextElement();
            String value = (String) pab.get(key);
            values.add(key + "," + value);
        }
        HashMap newAttr = new HashMap();
        newAttr.put("sunPortalNetmailPersonalAddressBook", values);

        if (debug.messageEnabled()) {
            debug.message("saving addressbook");
        }
        try {
            user.setAttributes(newAttr);
            if (debug.messageEnabled()) {
                debug.message("addressbook saved");
            }
        } catch (AMException e) {
            throw new RuntimeException("cannot save addressbook: " + e);
        } catch (SSOException e) {
            throw new RuntimeException("cannot save addressbook - SSO pb : " + e);
        } catch (Exception e) {
            throw new RuntimeException("cannot save addressbook: other problem" + e);
        }

        try {
            user.store();
            // The baseline is replaced only after store succeeds.
            oldpab = (Hashtable) pab.clone();
            return true;
        } catch (Exception e) {
            // A store failure is logged only when message-level debugging is on, and it is
            // reported to the caller as false.
            if (debug.messageEnabled()) {
                debug.message("Exception in savePab() user.store() : ", e);
            }
            return false;
        }
    }

    public String getString(String key) {
        // ResourceBundle.getString throws MissingResourceException for an unknown key.
        return userResources.getString(key);
    }

    public String getStringRes(String key, String dfl) {
        String value = userResources.getString(key);
        if (value == null) {
            return dfl;
        } else {
            return value;
        }
    }

    public String getString(String key, Object args[]) {
        // The locale is set before applyPattern, so any number or date sub-formats in the pattern
        // are built for the user's locale; {0} in the pattern receives args[0].
        MessageFormat msg = new MessageFormat("");
        msg.setLocale(userLocale);
        msg.applyPattern(getString(key));
        return msg.format(args, new StringBuffer(), null).toString();
    }

    public java.util.Locale getUserLocale() {
        return userLocale;
    }

    public String getHelpURL(String page) {
        // get static location relative to the servlet context
        String staticContext = session.getServlet().getServletConfig().
                getServletContext().getInitParameter("staticContext");

        // With staticContext "/static", locale en_US and page "a.html", the result is
        // "/static/docs/en_US/a.html".
        return staticContext + "/docs/" + getUserLocale() + "/" + page;
    }

    public String getHelpLink(String page, String label) {
        // The link targets the window named netmailhelp, so repeated help clicks reuse that
        // window.
        return "<a href=" + getHelpURL(page) + " target=netmailhelp>" + label + "</a>";
    }

    public String getExitHTML() {
        // Contributes nothing to the exit page.
        return "";
    }

    public void log(String key) {
        try {
            // A new LogManager is built on the session token for each call, and the log is created
            // before writing; the text comes from adminResources in the server's locale, and only
            // LogException is caught.
            LogManager logManager = new LogManager(token);
            logManager.create(logFileName);
            logManager.write(new LogRecord("INFO", adminResources.getString(key)), logFileName);
        } catch (LogException e) {
            debug("cannot write to log file: " + e);
        }
    }

    public void log(String key, Object args[]) {
        try {
            // Unlike log(String), the text is taken from the user's bundle and formatted in the
            // user's locale.
            MessageFormat msg = new MessageFormat(getString(key));
            msg.setLocale(userLocale);
            String message = msg.format(args, new StringBuffer(), null).toString();
            LogManager logManager = new LogManager(token);
            logManager.create(logFileName);
            logManager.write(new LogRecord("INFO", message), logFileName);
        } catch (LogException e) {
            debug("cannot write to log file: " + e);
        }
    }

    public String getSessionID(HttpServletRequest req)
        throws ServletException {
        SSOToken ssoToken = null;
        try {
            // An SSOException means there is no usable session and yields null, while a null token
            // or token id is reported as a ServletException.
            ssoToken = getSSOTokenManager().createSSOToken(req);
        } catch (SSOException ssoe) {
            return null;
        }
        if (ssoToken == null) {
            throw new ServletException(
                    "PortalServerContext.getSessionID(): could not get "
                    + "sso token");
        }
        SSOTokenID tokID = ssoToken.getTokenID();
        if (tokID == null) {
            throw new ServletException(
                    "PortalServerContext.getSessionID(): could not get "
                    + "sso token id");
        }
        return tokID.toString();
    }

    public boolean updateContext(HttpServletRequest req)
        throws ServletException {
        try {
            if (dsameSessionID == null) {
                // First request: the session is bound to this context, and everything below runs
                // only once.
                dsameSessionID = getSessionID(req);

                token = getSSOTokenManager().createSSOToken(dsameSessionID);
                connection = new AMStoreConnection(token);

                try {
                    // The user is looked up by the token's principal name; an SSOException here
                    // becomes a ServletException.
                    user = connection.getUser(token.getPrincipal().getName());
                    if (debug.messageEnabled()) {
                        debug.message("User logged in : \n" + debugUser());
                    }
                } catch (SSOException ssoe) {
                    throw new ServletException("PortalServerContext.updateContext(): "
                        + "Cannot get userDSAME Exception:  " , ssoe);
                }
                // Registering makes ssoTokenChanged fire when this token times out or is
                // destroyed.
                token.addSSOTokenListener(this);

                // The locale and bundle are loaded only once per context.
                if (userResources == null) {
                    try {
                        // Get the preferredlocale attribute from the user's profile
                        String sLocale = user.getStringAttribute("preferredlocale");
                        // A missing or empty preferred locale falls back to the server default.
                        if (sLocale == null || sLocale.equals("")) { // no value -> take server default locale
                            sLocale = Locale.getDefault().toString();
                        }
                        // create the locale. Get language, country and variant
                        StringTokenizer st = new StringTokenizer(sLocale, "_");
                        String language = st.hasMoreTokens() ? st.nextToken() : "";
                        String country = st.hasMoreTokens() ? st.nextToken() : "";
                        String variant = st.hasMoreTokens() ? st.nextToken() : "";
                        while (st.hasMoreTokens()) {
                            variant = variant + "_" + st.nextToken();
                        }
                        userLocale = new Locale(language, country, variant);

                        userResources = ResourceBundle.getBundle("psNetMailServlet", userLocale);
                    } catch (AMException e) {
                        throw new ServletException("cannot access preferredlocale: " + e);
                    } catch (NoSuchElementException e) {
                        throw new ServletException("invalid locale value: " + e);
                    }
                }
            } else {
                // Later requests: a different or null session id returns false, and the context
                // stays bound to its first session.
                String requestID = getSessionID(req);
                if (!dsameSessionID.equals(requestID)) {
                    return false;
                }
            }

            // Session invalidated
            if (!getSSOTokenManager().isValidToken(token)) {
                return false;
            }

            // A failed policy check is logged and leaves executeOk false, so the next request
            // tries it again.
            if (!executeOk) {
                try {
                    executeOk = isExecutable();
                } catch (Exception e) {
                    error("cannot access user profile for checking execute privilege");
                }
            }
        } catch (Exception e) {
            // Every exception, including the ServletExceptions thrown above, is wrapped again into
            // a new ServletException.
            throw new ServletException("PortalServerContext.updateContext: " + e);
        }
        // The result is true only when the session matches, the token is valid and policy allows
        // execution.
        return executeOk;
    }

    public void ssoTokenChanged(SSOTokenEvent event) {
        try {
            // getToken is called so that an event whose token cannot be read fails into the catch
            // instead of removing the session.
            event.getToken(); // validate the event
            switch (event.getType()) {
            case SSOTokenEvent.SSO_TOKEN_IDLE_TIMEOUT:
            case SSOTokenEvent.SSO_TOKEN_MAX_TIMEOUT:
            // Idle timeout, maximum timeout and destroy all remove the session; other event types
            // are ignored.
            case SSOTokenEvent.SSO_TOKEN_DESTROY:
                // Remove the session from the servlet
                session.getServlet().removeSession(session);
                break;
            default:
            }
        } catch (Exception ex) {
            // The event does not belong to me or is invalid,
            // so just log it.
            error(ex.getMessage());
        }
    }

    public boolean isExecutable()
        throws Exception {
        boolean canAccess = false;

        // Without a valid token, the result is false and policy is not evaluated.
        if (isValid()) {
            try {
                PolicyEvaluator p = new PolicyEvaluator(SUN_NETMAIL_SERVICE);
                // Evaluates the action with an empty resource name and no environment; policy or
                // SSO failures are logged as warnings and leave the result false.
                canAccess = p.isAllowed(token, "", "sunPortalNetmailExecutable", Collections.EMPTY_MAP);
                if (debug.messageEnabled()) {
                    if (!canAccess) {
                        debug.message("PortalServerContext.isExecutable: "
                                + "Not allowed to execute Netmail.");
                    }
                }
            } catch (PolicyException e) {
                if (debug.warningEnabled()) {
                    debug.warning("PortalServerContext.isExecutable: "
                        + "Policy evaluation failed. " + e);
                }
            } catch (SSOException e) {
                if (debug.warningEnabled()) {
                    debug.warning("PortalServerContext.isExecutable: "
                        + "Policy evaluation failed. " + e);
                }
            }

        } else {
            if (debug.messageEnabled()) {
                debug.message("PortalServerContext.isExecutable: "
                        + "Invalid token. Policy could not be evaluated.");
            }
        }
        return canAccess;
    }

    /**
     * False before updateContext has created a token, and also false when the manager cannot be
     * obtained.
     */
    public boolean isValid() {
        try {
            if (token == null) {
                return false;
            } 
            if (!getSSOTokenManager().isValidToken(token)) {
                return false;
            } 
            return true;
        } catch (Exception e) {
            debug.error("Cannot get TokenManager in isValid()", e);
            return false;
        }
    }

    /**
     * Returns a string with lots of user information in order to inspect the structure
     */
    public String debugUser() {
        StringBuffer sb = new StringBuffer();
        try {
            if (user == null) {
                return "user == null";
            }
            // Dumps every user attribute and then the netmail service attributes; any exception
            // returns a message instead of the partial dump.
            Map m = user.getAttributes();
            sb.append("Map for user.getAttributes()\n");
            sb.append(mapToString(m));

            m = user.getServiceAttributes(SUN_NETMAIL_SERVICE);
            sb.append("Map for user.getServiceAttributes(SUN_NETMAIL_SERVICE) \n");
            sb.append(mapToString(m));
        } catch (Exception e) {
            return "PortalServerContext.debugUser() Exception: " + e.toString();
        }
        return sb.toString();
    }

    public String mapToString(Map m) {
        StringBuffer sb = new StringBuffer();

        sb.append("**************\n");

        // Each line shows the key, the value and the value's runtime class.
        for (Iterator i = m.keySet().iterator(); i.hasNext();) {
            Object key = i.next();
            Object value = m.get(key);
            // Each line shows key, value and the value's runtime class, for example "mail=[a@b] of
            // class java.util.HashSet".
            sb.append(key.toString() + "=" + m.get(key).toString() + " of class " + value.getClass().getName() + "\n");
        }
        sb.append("**************\n");
        return sb.toString();
    }

    /**
     * The null check covers calls made before the constructor has assigned debug.
     */
    public synchronized void debug(String s) {
        if (debug == null) {
            return;
        }
        if (debug.messageEnabled()) {
            debug.message(s);
        }
    }

    public synchronized void error(String s) {
        // Writes at error level regardless of whether message-level debugging is enabled.
        debug.error(s);
    }
}
