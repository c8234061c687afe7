package com.sun.portal.netmail.protocol;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Locale;
import java.util.StringTokenizer;

// This class holds user preference variables such as login names and passwords, and window sizes.
public class Preferences implements Cloneable, Serializable {
    public Preferences () {}

    /**
     * Only favoriteFolders is copied deeply. The LDAP arrays and the Rectangle bounds stay shared
     * with the original.
     */
    public Object clone() throws CloneNotSupportedException {
        Preferences copy = (Preferences) super.clone();
        copy.favoriteFolders = new String[favoriteFolders.length];
        for (int i = 0; i < favoriteFolders.length; i++) {
            copy.favoriteFolders[i] = new String(favoriteFolders[i]);
        }
        return copy;
    }
    
    /**
     * True only when prefName equals a whole token of noPrefsList, split on commas and spaces. For
     * example, "signature, autosave" disables "autosave" but not "auto".
     */
    public boolean isDisabled(String prefName) {
	if (noPrefsList == null) {
	    return false;
	}

	// loop through each preference name
	StringTokenizer st = new StringTokenizer(noPrefsList, ", ");
	while (st.hasMoreTokens()) {
	    // see if the current token in the loop is the same as the 
	    // preference that is passed in
	    if (prefName.equals(st.nextToken())) {
		return true;
	    }
	}

	return false;
    }

    public String IMAPServerName = "";       // hostname and optionally port
    public String IMAPUserName = "";
    public String IMAPPassword = "";
    public String SMTPServerName = "";
    public String rootFolder = "";           // top portion of folder tree to display
    public String sentMessagesFolder = "";
    public boolean logMessages = false;

    public boolean replyWithAuthor = false;
    public boolean replyWithDate = false;
    public boolean replyWithBody = true;
    public String replyToAddress = "";
    public String fromAddress = "";
    public String indentPrefix = ">";
    public boolean addSignature = false;
    public String signature = "";
    public int initialHeaders = 10;
    public int inactivityInterval = 5;
    public int maxAttachLen = 0;            // what is deemed too big for an attachment
    public int autoload = 0;                 // attachment types to always automatically load    
    public boolean autosave = true;             // whether to auto save sent messages
    public boolean autopurge = false;
    public boolean autoFolderLoad = false;
    public String defaultDomain = "";
    public boolean multipleReadWindows = false;
    public int sortKey = 0;
    public int viewKey = 0;
    public String noPrefsList = ""; // this is the list of prefs that are disabled
    public Rectangle readWinBounds = new Rectangle();
    public Rectangle composeWinBounds = new Rectangle();
    public Rectangle folderWinBounds = new Rectangle();
    public int gridHeight = 0;
    public String gridColWidths = "";         // comma-separated column widths
    
    // Text and background colors, stored as RGB numbers in strings.
    public String textColor = Color.black.getRGB() + "";
    /**
     * getRGB includes the alpha byte, so black is stored as "-16777216" and white as "-1".
     */
    public String backgroundColor = Color.white.getRGB() + "";
    public int textSize = 0;
    public int textStyle = 0;
    
    public String charset = ""; //this is the charset used for editing mail
                                  // text before sending.
    public Locale locale = new Locale("en","US"); //this is the
                                      // locale specified by the client.

    //made public transient to suppress serialization
    public transient boolean areTransientsSet = true;
    public transient String[] LDAPServerNames = new String[0];       // hostname and optionally port
    public transient String[] LDAPDirectoryNames = null;
    public transient String[] LDAPSearchBases = null;                                                 // this is a base dn
    public transient String[] LDAPSearchAttributes = null;
    public transient String[] LDAPResultAttributes = null;
    public transient String[] LDAPExtraSearchFilters = null;
    public transient String[] LDAPReferrals = null;
    // Allows a user to set a list of favorite folders.
    public transient String[] favoriteFolders = new String[0];
    public transient int headersPerPage = 10;
    public transient boolean newestFirst = true;
}
