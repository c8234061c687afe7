package com.sun.portal.netmail.protocol;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

// PersonalAddressBook maps nicknames to comma-separated lists of addresses.
// For instance, the nickname "pat" may expand to
//   "pat@mail.example, p.lee@corp.example"
public class PersonalAddressBook extends AddressBook implements Serializable {
    // Provide convenient printable name to display in addressbook user
    // interface.
    public String getName() {
        return name;
    }
    /**
     * The name is static, so setting it renames every PersonalAddressBook at once.
     */
    public static void setName(String name) {
        PersonalAddressBook.name = name;
    }

    // If the given nickname shows up in this address book, returns the list of
    // recipients it has in the address book.  Used for alias expansion by send
    // action.
    //  parameter "nicknames"  nickname to look up (case sensitive)
    // The return value is a comma-separated list of recipients, or null if
    // the nickname is not found.
    public String expandNickname (String nicknames) {
        // With no table the input comes back unchanged. A missing nickname yields null instead.
        if (addressBook == null) return nicknames;
         
        // look in the address book for the nickname.
        return (String) addressBook.get(nicknames);
    }

    
    
    // Collects the addresses whose nickname or address contains the criteria
    // (case insensitive), up to limit matches, and reports them through
    // controller.foundAddresses().  Always returns null.
    public Request search(Controller controller, String criteria, int matchType, int limit) {
        // matchType is ignored and limit caps the total number of matched addresses.
        // Hashtable key order is unspecified, so which matches fit under the cap can vary. A null
        // criteria throws.
        String ucriteria = criteria.toUpperCase();
        int numOfMatches = 0;
        AddressList foundaddrs = new AddressList();
        Enumeration e = addressBook.keys();
        while ( e.hasMoreElements() && numOfMatches < limit) {
            boolean propMatch;
            String prop = (String) e.nextElement();
            propMatch = prop.toUpperCase().indexOf(ucriteria) >= 0;
            String insList = (String) addressBook.get(prop);
            // Tokens keep surrounding spaces: "a@x, b@y" yields "a@x" and " b@y".
            StringTokenizer st = new StringTokenizer(insList, ",");
            while (st.hasMoreElements() &&
                   numOfMatches < limit) {
                String addr = st.nextToken();
                // A nickname match adds every address in its list, one match each.
                if (propMatch || addr.toUpperCase().indexOf(ucriteria) >= 0) {
		     numOfMatches++;
                     foundaddrs.addAddresses(addr, this);
                }
	    }
        }
        controller.foundAddresses(this, foundaddrs, null);
        return null;
    }
	
    static String name = "";
    public Hashtable addressBook = new Hashtable();
}
