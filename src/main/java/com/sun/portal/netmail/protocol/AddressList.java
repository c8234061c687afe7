package com.sun.portal.netmail.protocol;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * AddressList manages MIME RFC822 or RFC2822 address lists as used in SMTP headers.
 */
public class AddressList implements Cloneable, Serializable {
    public Vector     addresses;
    /**
     * The default cap is 1024 addresses.
     */
    int maxSize = 1024;

    public AddressList() {
        addresses = new Vector();
    }

    /**
     * Create an AddressList with a capped number of addresses.  When addAddress()
     * would add a new address beyond this limit, the last address in the list
     * is removed first.
     * 
     * @param maxSize maximum number of addresses to store in the AddressList.
     */
    public AddressList(int maxSize) {
        addresses = new Vector();
        this.maxSize = maxSize;
    }

    /**
     * Creates a deep clone of this Object
     * @return deep clone of this Object
     */
    public Object clone() throws CloneNotSupportedException {
        AddressList clone = (AddressList)super.clone();
        // The addresses are cloned one by one, so editing a clone's Address fields never affects
        // this list, but the Address clone itself is shallow.
        clone.addresses = new Vector(addresses.size());
        for (Enumeration e = addresses.elements(); e.hasMoreElements(); ) {
            Address a = (Address)e.nextElement();
            clone.addresses.addElement(a.clone());
        }
        return clone;
    }

    /**
     * Returns the count of entries in the address list.  This is the
     * number of RFC822 address list entries, and not the total number of
     * person who the mail will be delivered to.
     *
     * @return count of entries in the addressList
     */
    public int size() {
        return addresses.size();
    }

    /**
     * Test to see if an address is contained in the list.  The test compares
     * on the email only, not on the comment.  The list may have an entry for
     * the same email address, but there might be a comment that differs.
     * @param addr Address to check for containment in the list.
     * @return true if the address <code>addr</code> is in the addressList,
     * using Address.equals() to test for equality, otherwise false.
     */
    public boolean containsAddress(Address addr) {
        // The search uses Address.equals, so it matches on email ignoring case.
        if (addresses.indexOf(addr, 0) == -1) {
            return false;
        }
        return true;
    }

    /**
     * Removes the first address from the AddressList for which <code>address</code>
     * ends with its "&lt;email&gt;" form.  Removing by Address.equals() is not used
     * since the string passed in may carry a comment in front of the address.
     *
     * Returns if the address was deleted.
     */
    public boolean removeAddress(String address) {
        for (Enumeration e = addresses.elements(); e.hasMoreElements(); ) {
            Address addr = (Address)e.nextElement();
            // The test is an endsWith on the "<email>" form, which is case-sensitive, unlike
            // equals. For example, "Jo <j@x>" removes the entry j@x.
            if (address.endsWith(addr.getAddress())) {
                addresses.removeElement(addr);
                return true;
            }
        }
        return false;
    }

    /**
     * Removes an address from the AddressList.
     */
    public boolean removeAddress(Address addr) {
        if (addr == null) {
            return false;
        }
        int i;
        if ((i = addresses.indexOf(addr, 0)) != -1) {
            addresses.removeElementAt(i);
            return true;
        }
        return false;
    }

    /**
     * Add a list of addresses that were entered into a text box or that are in an
     * email header.  Multiple addresses may be added in a single call.  All address
     * lists are parsed according to RFC822.
     * @param addr list of Internet addresses as a string, comma seperated.
     * @throws IllegalArgumentException if one of the addr is improperly formed,
     * such as "Missing local name in @example.com".
     */
    public void addAddresses(String addr, PersonalAddressBook pab) throws IllegalArgumentException {
        addAddressesRec(addr, new Vector(), pab);
    }

    /**
     * Add a list of addresses that were entered into a text box or that are in an
     * email header.  Multiple addresses may be added in a single call.  All address
     * lists are parsed according to RFC822.  Nicknames are expanded recursively
     * through the personal address book.
     * @param addr list of Internet addresses as a string, comma seperated.
     * @param seenAddr is a Vector of nicknames expanded so far by the initial call.
     * @param pab is the PersonalAddressBook object to expand the aliases (addresses with comments are not expanded)
     * @throws IllegalArgumentException if one of the addr is improperly formed,
     * such as "Missing local name in @example.com".
     */
    public void addAddressesRec(String addr, Vector seenAddr, PersonalAddressBook pab) throws IllegalArgumentException {
        Address[] list = Address.parse(addr);
        for (int i = 0; i < list.length; i++) {
            // Only bare addresses are looked up as nicknames. An address with a display name is
            // added as written.
            if ((list[i].getComment().length() == 0) && pab != null) { // Ignore entries with comments
                // seenAddr is shared through the whole recursion, so a nickname that directly or
                // indirectly refers to itself is expanded once and then ignored. A repeated plain
                // address is also skipped here silently.
                if (!seenAddr.contains(list[i].getEmail())) { //  Not in the Vector already
                    String g = pab.expandNickname(list[i].getEmail());
                    if (g == null) { // not an alias
                        addAddress(list[i]);
                    } else { // expand it recursively
                        seenAddr.addElement(list[i].getEmail()); // Store the processed alias
                        addAddressesRec(g, seenAddr, pab);
                    }
                }
            } else { // Has comment
                addAddress(list[i]);
            }
        }
    }

    /**
     * Adds a single Address to this AddressList.  The address is only added if
     * it is not already in the list.
     */
    public void addAddress(Address addr) {
        if (containsAddress(addr)) {
            return;
        }
        // At the cap, the newest existing entry is evicted rather than the oldest, so the first
        // maxSize-1 addresses are always kept. A maxSize of 0 throws on an empty list.
        if (addresses.size() >= maxSize) {
            addresses.removeElementAt(addresses.size()-1);
        }
        addresses.addElement(addr);
    }

    /**
     * Return addr list formated properly for an RFC822 header.  Address comments are not included in the result.
     * @return formatted RFC822 msg header suitable for the HTML TO: box.
     */
    public String formattedList() {
        return formattedList(false, false);
    }

    /**
     * Return addr list formated properly for an RFC822 header.
     * @param withComment whether or not to include optional comments
     * @param division whether to break lines at 80 characters or less when possible
     * @return formatted RFC822 msg header suitable for the HTML TO: box.
     */
    public String formattedList(boolean withComment, boolean division) {
        StringBuffer res = new StringBuffer();
        int len = 0; // current line length
        String next = "";

        for (Enumeration e = addresses.elements(); e.hasMoreElements(); ) {
            Address addr = (Address)e.nextElement();
            if (res.length() > 0) { // not the first element
                res.append(", ");
                len += 2;
            }

            String s = addr.getAddress(withComment);
            if (division) {
                int nlen = s.length();
                // Wrapping never happens before the first address. After a break the line length
                // counts as 8, treating the tab as eight columns, and a single address longer than
                // 80 is never split.
                if (len >= 8 && (len + nlen) > 80) {
                    res.append("\n\t"); // break the line
                    len = 8;
                }
            }

            res.append(s);
            len += s.length();
        }

        return res.toString();
    }

}
