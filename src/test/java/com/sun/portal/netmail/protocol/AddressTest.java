/*
 * Checks parsing, formatting and equality of Address, nickname expansion and caps in AddressList,
 * and the personal address book's search, using a RecordingApplet to catch the search callback.
 * Each test builds its own objects and shares no state.
 */
package com.sun.portal.netmail.protocol;

import com.sun.portal.netmail.example.RecordingApplet;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

// Addresses, address lists and the personal address book.
public class AddressTest {
    @Test
    public void parseNamesCommentsQuotesAndGroups() {
        // Seven entries are expected: the quoted comma stays inside the comment, the group up to
        // its semicolon is kept as one address, whitespace splits a@x from b@x, and the source
        // route stays in the email.
        Address[] list = Address.parse("\"Doe, John\" <jd@example.com>, ann@example.com (Ann Lee),"
                                       + " team: x@y, z@y;, a@x b@x, <@r1,@r2:c@x>, <bo@x> (Bo)");
        assertEquals(7, list.length);
        assertEquals("jd@example.com", list[0].getEmail());
        assertEquals("Doe, John", list[0].getComment());
        assertEquals("ann@example.com", list[1].getEmail());
        assertEquals("Ann Lee", list[1].getComment());
        assertEquals("team: x@y, z@y;", list[2].getEmail());
        assertEquals("a@x", list[3].getEmail());
        assertEquals("b@x", list[4].getEmail());
        assertEquals("@r1,@r2:c@x", list[5].getEmail());
        assertEquals("Bo", list[6].getComment());
        // Blanks and empty items between commas yield no addresses.
        assertEquals(0, Address.parse("  ,, ").length);

        // With comments on, a plain name is expected in quotes and a name already in parentheses
        // or quotes as given; without the flag only the bracketed email appears.
        assertEquals("\"John\" <j@x>", new Address("John", "j@x").getAddress(true));
        assertEquals("(John) <j@x>", new Address("(John)", "j@x").getAddress(true));
        assertEquals("\"John\" <j@x>", new Address("\"John\"", "j@x").getAddress(true));
        assertEquals("<j@x>", new Address("John", "j@x").getAddress());
        // Two addresses that differ only in case are equal and hash alike, so the set holds one.
        assertEquals(1, new HashSet(Arrays.asList(new Address[] { new Address("j@x"), new Address("J@X") })).size());
    }

    @Test
    public void parseErrors() {
        String[][] cases = {
            { "<a@x", "Missing '>'" }, { "\"abc", "Missing '\"'" }, { "a@[1.2", "Missing ']'" },
            { "a (b", "Missing ')'" }, { "a) b", "Missing '('" }, { "g: h: x;", "Nested group" },
            { "a@x;", "Illegal semicolon" }, { "<a@x> <b@x>", "Extra route-addr" },
            { "<a,b@x>", "Illegal route-addr" }, { "@x", "Missing local name" }, { "a@", "Missing domain" },
            { "<a b@x>", "Illegal whitespace" }, { "a]b@x", "Illegal character in local name" },
            { "x@a]b", "Illegal character in domain" },
        };
        // fail throws an AssertionError, which the IllegalArgumentException handler does not
        // catch, so an input that parses without error fails the test.
        for (int i = 0; i < cases.length; i++) {
            try {
                Address.parse(cases[i][0]);
                fail(cases[i][0]);
            } catch (IllegalArgumentException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith(cases[i][1]));
            }
        }
    }

    @Test
    public void nicknamesExpandOnceThroughThePersonalAddressBook() {
        PersonalAddressBook pab = new PersonalAddressBook();
        pab.addressBook.put("team", "ann@x, loop, \"Bo\" <team>");
        pab.addressBook.put("loop", "team, cy@x");
        pab.addressBook.put("me", "me, me@x");
        AddressList list = new AddressList();
        // Expected: team expands to ann@x, loop and the Bo entry; loop adds cy@x but not team
        // again; me adds only me@x; and ANN@x is dropped as a case-insensitive duplicate of ann@x.
        list.addAddresses("team, me, ANN@x", pab);
        assertEquals("<ann@x>, <cy@x>, \"Bo\" <team>, <me@x>", list.formattedList(true, false));
        // An unknown nickname expands to null.
        assertEquals(null, pab.expandNickname("nobody"));

        // Removing by "<CY@X>" is expected to fail while "Cy <cy@x>" finds the entry;
        // formattedList() with no flags then prints the Bo entry without its comment.
        assertFalse(list.removeAddress("<CY@X>"));
        assertTrue(list.removeAddress("Cy <cy@x>"));
        assertEquals("<ann@x>, <team>, <me@x>", list.formattedList());
    }

    @Test
    public void capAndWrappedList() {
        AddressList capped = new AddressList(2);
        // With a cap of 2, the expected list keeps a@x and c@x and drops b@x.
        capped.addAddresses("a@x, b@x, c@x", null);
        assertEquals("<a@x>, <c@x>", capped.formattedList());

        AddressList list = new AddressList();
        // Each address formats to 37 characters, so the first two with separators fill 78 columns,
        // and the third is expected on a new line that starts with a tab, after the trailing ", ".
        list.addAddresses("aaaaaaaaaaaaaaaaaaaaaaa@example.com, bbbbbbbbbbbbbbbbbbbbbbb@example.com,"
                          + " ccccccccccccccccccccccc@example.com", null);
        assertEquals("<aaaaaaaaaaaaaaaaaaaaaaa@example.com>, <bbbbbbbbbbbbbbbbbbbbbbb@example.com>, \n\t"
                     + "<ccccccccccccccccccccccc@example.com>", list.formattedList(false, true));
    }

    @Test
    public void personalAddressBookSearchIsCapped() {
        RecordingApplet applet = new RecordingApplet(null, null);
        PersonalAddressBook pab = new PersonalAddressBook();
        pab.addressBook.put("team", "a@x,b@x,c@x");
        // The term matches the nickname regardless of case, and the last argument caps the result
        // at two addresses; a term found inside an address, "b@", picks out that single entry.
        pab.search(applet, "TEAM", 0, 2);
        assertEquals("<a@x>, <b@x>", ((AddressList) applet.call("foundAddresses")[1]).formattedList());
        pab.search(applet, "b@", 0, 10);
        assertEquals("<b@x>", ((AddressList) applet.call("foundAddresses")[1]).formattedList());
    }
}
