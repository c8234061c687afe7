package com.sun.portal.netmail.protocol;

import java.io.Serializable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * An Address object represents information about an email address.  Address
 * is made up of a comment, for human readable information, and an email
 * address in the format "name@domain".
 */
public class Address implements Cloneable, Serializable {
    private String comment = "";
    private String email = "";

    /**
     * Create an Address from the two components, the comment and the email
     * address.  Either parameter may be null, in which case that part is left
     * empty.
     * @param comment human readable part of the address.  For example, in
     * "John Doe &lt;jdoe@example.com&gt;", the comment is "John Doe".
     * @param email real part of the address.  For example, in
     * "John Doe &lt;jdoe@example.com&gt;", the email address is
     * "jdoe@example.com".
     */
    public Address(String comment, String email) {
        if (comment != null) this.comment = comment;
        if (email != null) this.email = email;
    }

    /**
     * Create an Address.  The entire parameter is taken to be an email address.
     */
    public Address(String address) {
        if (address != null) email = address;
    }

    /**
     * Creates a shallow clone of this Object
     * @return shallow clone of this Object
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Compares this Address against another address.  Only the email is
     * compared, ignoring case; the comment is not included in the comparison.
     * @param obj to compare with this
     * @return true only if <code>obj</code> has the same email as this Address.
     */
    public boolean equals(Object obj) {
        // A non-Address argument or null is not equal. The comparison ignores case and looks only
        // at the email, so two addresses that differ only in comment are equal.
        if (!(obj instanceof Address)) return false;
        Address a = (Address)obj;
        return email.equalsIgnoreCase(a.email);
    }

    /**
     * Hashes the email as equals compares it, ignoring case.
     */
    public int hashCode() {
        return email.toLowerCase(Locale.ENGLISH).hashCode();
    }

    /**
     * Returns the human readable comment of this address.
     * @return comment in this address
     */
    public String getComment() {
        return comment;
    }

    /**
     * Returns the email address part of this Address, not including the
     * &lt; &gt; characters.
     * @return "local part" and "domain" of this email address.
     */
    public String getEmail() {
        return email;
    }

    /**
     * Returns the address without comment, enclosed in &lt; &gt;.
     */
    public String getAddress() {
        return getAddress(false);
    }

    /**
     * Returns the address, with or without comment.  A comment that is
     * included is quoted unless it is already enclosed in parentheses or quotes.
     * @param includeComment parameter that specifies whether to include the
     * comment in the result string.
     */
    public String getAddress(boolean includeComment) {
        StringBuffer buf = new StringBuffer();
        if (includeComment && comment.length() > 0) {
            // A comment wrapped in parentheses is emitted as is. Any other comment gets a double
            // quote added at each end that lacks one, so "John" becomes "\"John\" <j@x>" and
            // "(John)" becomes "(John) <j@x>".
            boolean commentIsCurly = comment.startsWith("(");
            if (!commentIsCurly || !comment.endsWith(")")) {
                if (!comment.startsWith("\"")) {
                    buf.append("\"");
                }
                buf.append(comment);
            } else {
                buf.append(comment);
            }
            if (!comment.endsWith(")") || !commentIsCurly) {
                if (!comment.endsWith("\"")) {
                    buf.append("\"");
                }
            }
            buf.append(" ");
        }

        buf.append("<" + email + ">");
        return buf.toString();
    }

    /**
     * Parse an RFC822 mailbox string into an array of Address objects.  The
     * string may contain any number of Internet addresses, as would be valid
     * for SMTP TO or CC line.
     */
    public static Address[] parse(String s) throws IllegalArgumentException {
        return parse(s, true);
    }

    /**
     * Parse an RFC822 mailbox string into an array of Address objects.  The
     * string may contain any number of Internet addresses, as would be valid
     * for SMTP TO or CC line.
     */
    public static Address[] parse(String s, boolean strict) throws IllegalArgumentException {
        int start = -1;
        int cstart = -1;
        int cend = -1;

        // end of address section
        int end = -1;

        // A null string throws NullPointerException here. An empty or all-whitespace string yields
        // an empty array.
        int addrlen = s.length();
        boolean inGroup = false;
        boolean hasMailbox = false;
        boolean isContact = false;
        Vector result = new Vector();

        int i;
        for (i = 0; i < addrlen; i++) {
            switch (s.charAt(i)) {
                case ' ':
                case '\n':
                case '\r':
                case '\t':
                    break;

                case ',':
                    // Consecutive or leading commas are skipped, and the per-item state is reset.
                    if (start == -1) { // no snippet yet
                        hasMailbox = false;
                        isContact = false;
                        start = -1;
                        end = -1;
                    } else if (inGroup) {
                    } else { // end of snippet
                        if (end == -1) end = i;
                        String line = s.substring(start, end).trim();
                        // An item with no '<', quote, brackets, parentheses or colon is treated as
                        // a plain list. Each whitespace-separated token becomes its own Address,
                        // so "a@x b@y" gives two entries.
                        if (!isContact) {
                            // add individual addresses
                            StringTokenizer st = new StringTokenizer(line);
                            while (st.hasMoreTokens()) {
                                String a = st.nextToken();
                                checkAddress(a, false, strict);
                                result.addElement(new Address(a));
                            }
                        } else {
                            checkAddress(line, hasMailbox, strict);

                            // add the parsed contact only
                            Address c = new Address(line);

                            // parse out the comment
                            if (cstart >= 0) {
                                String comment = s.substring(cstart, cend).trim();
                                // unquote the comment if we need to
                                if (comment.startsWith("\"") && comment.endsWith("\"")) {
                                    comment = comment.substring(1, comment.length() - 1);
                                }
                                c.comment = comment;
                                cstart = cend = -1;
                            }
                            result.addElement(c);
                        }
                        hasMailbox = false;
                        isContact = false;
                        start = -1;
                        end = -1;
                    }

                    break;

                case '<':
                    isContact = true;
                    if (hasMailbox) {
                        throw new IllegalArgumentException("Extra route-addr in " + s);
                    }
                    if (!inGroup) {
                        // The text before '<' (the display name) is remembered as the comment
                        // range, and the address itself starts just after '<'. Without a display
                        // name, a comment that follows the address may still fill the range.
                        cstart = start;
                        if (cstart >= 0) cend = i;
                        start = i + 1;
                    }

                    // skip to end of mailbox
                    i += 1;

                    // Backslash escapes skip the next character, so an escaped '>' does not end
                    // the route-addr.
                    for (; i < addrlen && s.charAt(i) != '>'; i++) {
                        switch (s.charAt(i)) {
                            case '\\':
                                i++;
                                break;
                        }
                    }

                    if (i >= addrlen) {
                        throw new IllegalArgumentException("Missing '>' in " + s);
                    }

                    hasMailbox = true;
                    end = i;
                    break;

                case '"':
                    isContact = true;
                    // A quoted string that opens an item marks where the item begins. Its contents
                    // are skipped so that commas inside it do not split addresses.
                    if (start == -1) start = i;
                    i += 1; // skip past the '"' character
                    for (; i < addrlen && s.charAt(i) != '"'; i++) {
                        switch (s.charAt(i)) {
                            case '\\':
                                i++;
                                break;
                        }
                    }

                    if (i >= addrlen) {
                        throw new IllegalArgumentException("Missing '\"' in " + s);
                    }
                    break;

                case '[':
                    // skip over domain, so that it isn't used in parsing mailbox
                    isContact = true;
                    i += 1; // skip past the '[' character
                    for (; i < addrlen && s.charAt(i) != ']'; i++) {
                        switch (s.charAt(i)) {
                            case '\\':
                                i++;
                                break;
                        }
                    }

                    if (i >= addrlen) {
                        throw new IllegalArgumentException("Missing ']' in " + s);
                    }
                    break;

                case '(':
                    isContact = true;
                    if (start < 0) {
                        // allow comment at the beginning of the line
                    } else if (end == -1) {
                        // The address part ends at the first '(', and the parenthesised text
                        // becomes the comment unless a display name was already recorded.
                        end = i; // mark end of address part
                    }
                    if (cstart == -1) {
                        cstart = i + 1;
                    }
                    // skip over possibly nested comment
                    int depth = 1;
                    for (i += 1; i < addrlen && depth > 0; i++) {
                        switch (s.charAt(i)) {
                            case '\\':
                                i++;
                                break;

                            case '(':
                                depth += 1;
                                break;

                            case ')':
                                depth -= 1;
                                break;
                        }
                    }
                    if (depth > 0) {
                        throw new IllegalArgumentException("Missing ')' in " + s);
                    }
                    // The loop leaves i one past the closing ')'. Stepping back makes the outer
                    // i++ land right after it, and cend then excludes the ')'.
                    i -= 1;
                    if (cend == -1) {
                        cend = i;
                    }
                    break;

                case ')':
                    throw new IllegalArgumentException("Missing '(' in " + s);

                case ':':
                    // start of a group; groups may not be nested
                    isContact = true;
                    if (inGroup) {
                        throw new IllegalArgumentException("Nested group in " + s);
                    }
                    inGroup = true;
                    break;

                case ';':
                    if (!inGroup) {
                        throw new IllegalArgumentException("Illegal semicolon, not in group in " + s);
                    }
                    inGroup = false;
                    // A group keeps its entire "name: members;" text, including the ';', as a
                    // single Address email, without checking the members.
                    String c = s.substring(start, i + 1).trim();
                    result.addElement(new Address(c));
                    hasMailbox = false;
                    start = end = -1;
                    break;

                default:
                    if (start == -1) {
                        start = i; // new address item
                    }
                    break;
            }
        }

        // The trailing item is handled the same way as the comma branch, since the input need not
        // end with a comma.
        if (start >= 0) {
            if (end == -1) {
                end = i; // mark end of address part
            }
            String c = s.substring(start, end).trim();
            if (!isContact) {
                // add individual addresses
                StringTokenizer st = new StringTokenizer(c);
                while (st.hasMoreTokens()) {
                    String a = st.nextToken();
                    checkAddress(a, false, strict);
                    result.addElement(new Address(a));
                }
            } else {
                checkAddress(c, hasMailbox, strict);

                // add the parsed contact only
                Address a = new Address(c);

                // parse out the comment
                if (cstart >= 0) {
                    String comment = s.substring(cstart, cend).trim();
                    // unquote the comment if we need to
                    if (comment.startsWith("\"") && comment.endsWith("\"")) {
                        comment = comment.substring(1, comment.length() - 1);
                    }
                    a.comment = comment;
                }
                result.addElement(a);
            }
        }

        Address[] array = new Address[result.size()];
        result.copyInto(array);
        return array;
    }

    /**
     * Checks that an address is not malformed
     * @param address address to check, in the form local-name[%local-name][@domain]
     * @param hasRouter true if the address came from a route-addr and may
     * start with a route.
     * @param strict if true, a route is only accepted when <code>hasRouter</code>
     * is true.
     */
    private static void checkAddress(String address, boolean hasRouter, boolean strict) 
            throws IllegalArgumentException {
        int start = 0;

        // skip all the checks if the address is a quoted string.
        if (address.indexOf('"') >= 0) return;

        // Skip over the route if there is one
        if (strict && !hasRouter) {
        } else {
            int sep;
            while ((sep = indexOfAny(address, ",:", start)) >= 0) {
                if (address.charAt(start) != '@') {
                    throw new IllegalArgumentException("Illegal route-addr in " + address);
                }
                if (address.charAt(sep) == ':') {
                    start = sep + 1;
                    break;
                }
                start = sep + 1;
            }
        }
        String localname;
        String domain;
        int at;
        if ((at = address.indexOf('@', start)) >= 0) {
            if (at == start) {
                throw new IllegalArgumentException("Missing local name  in " + address);
            }
            if (at == address.length() - 1) {
                throw new IllegalArgumentException("Missing domain in " + address);
            }
            localname = address.substring(start, at);
            domain = address.substring(at+1);
        } else {
            // With no '@', the whole address is checked as the local name, including any route
            // skipped above.
            localname = address;
            domain = null;
        }
        // Now check that parts of the address are properly composed
        if (indexOfAny(address, " \t\n\r") >= 0) {
            throw new IllegalArgumentException("Illegal whitespace in address: " + address);
        }
        if (indexOfAny(localname, "()<>,;:\\\"[]@") >= 0) {
            throw new IllegalArgumentException("Illegal character in local name: " + address);
        }

        // A domain literal, which contains '[', is exempt from the special-character check.
        if (domain != null && domain.indexOf('[') < 0 && indexOfAny(domain, "()<>,;:\\\"[]@") >= 0) {
            throw new IllegalArgumentException("Illegal character in domain: " + address);
        }
    }

    private static int indexOfAny(String s, String chars) {
        return indexOfAny(s, chars, 0);
    }

    private static int indexOfAny(String s, String chars, int fromIndex) {
        try {
            int max = s.length();
            for (int i = fromIndex; i < max; i++) {
                if (chars.indexOf(s.charAt(i)) >= 0) {
                    return i;
                }
            }
            return -1;
        } catch (StringIndexOutOfBoundsException e) {
            return -1;
        }
    }
}
