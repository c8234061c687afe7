/*
 * Queues outgoing messages in a vector; sendAllMessages asks each one, in insertion order, to send
 * itself through the given controller.
 */
package com.sun.portal.netmail.protocol;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

// Outbox embodies a list of messages to be sent.
public class Outbox implements Serializable {
    void sendAllMessages(Controller controller) {
        Enumeration e = msgs.elements();
        while (e.hasMoreElements()) {
            // Every element of msgs must be a NewMessage, or this cast throws ClassCastException.
            NewMessage msg = (NewMessage) e.nextElement();
            msg.send(controller);
        }
    }
    
    public Vector msgs = new Vector();
}
