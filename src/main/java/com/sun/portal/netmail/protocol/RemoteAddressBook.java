package com.sun.portal.netmail.protocol;

import java.io.Serializable;

// A RemoteAddressBook represents a remote address book - one on LDAP, for instance.
public class RemoteAddressBook extends AddressBook implements Requestor {
    /**
     * serverId goes out with every search to pick the book on the server side.
     */
    public RemoteAddressBook (int serverId, String addressBookName) {
        index = serverId;
        name = addressBookName;
    }
    
    // Provide convenient printable name to display in addressbook user
    // interface.
    public String getName() {
        return name;
    }

    int index;
    String name;

    // Queries the server for addresses that match the criteria.  At most
    // limit addresses will be returned.
    public Request search(Controller controller, String criteria, int matchType, int limit) {
        // The match type and limit are passed through unchanged. Unlike PersonalAddressBook, this
        // returns the started request instead of null.
        Serializable[] args = new Serializable[] { new Integer(index), criteria, new Integer(matchType), new Integer(limit) };
        controller.getRequest().startOp(this, Request.SEARCHADDRESSBOOK, args);
        return controller.startRequest();
    }

    // Implementation of Requestor for address book searches
    public void opCompleted(Controller controller, int opcode, Serializable[] args, Serializable[] result) {
        switch (opcode) {
        case Request.SEARCHADDRESSBOOK:
            // result[1] becomes the third argument to foundAddresses, where PersonalAddressBook
            // always passes null.
            controller.foundAddresses(this, (AddressList) result[0], (String) result[1]);
            break;
        }
    }
}
