package com.sun.portal.netmail.protocol;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

/**
   NewMessage class. to, cc, and bcc are stored in different
   AddressLists, instead of having a single AddressList with links to the
   groups for each item.
*/

public class NewMessage implements Serializable, Requestor, Cloneable {

   public AddressList to = new AddressList();
   public AddressList cc = new AddressList();
   public AddressList bcc = new AddressList();
   public AddressList replyto = new AddressList(1);

   public Vector attachments = new Vector(); // of MessageParts
   public boolean returnReceipt;
   public boolean log;

   public String subj;
   public String body;

   public Date sentat;

   protected Object clone() throws CloneNotSupportedException {
      return super.clone();
   }   

   public void send(Controller controller) {
      try {
	 NewMessage m = (NewMessage) clone();
         // The clone's list is replaced, not shared, so the caller's attachments Vector is never
         // changed.
         m.attachments = new Vector();

         // File parts are sent as they are; other parts are sent as references.
         for (int i = 0; i < attachments.size(); i++) {
            Object o = attachments.elementAt(i);

            // File parts travel with the request; other parts are sent as Refs to parts already on
            // the server.
            if (o instanceof FileMessagePart) {
               m.attachments.addElement(o);
            }
            else {
	       m.attachments.addElement(((MessagePart) o).getRef());
            }
         }
          
	 // The request carries the copied message, but the result comes back to this object.
	 controller.getRequest().startOp(this, Request.SENDMESSAGE, m);
      }
      catch (CloneNotSupportedException ce) {
      }
   }


   public void opCompleted(Controller c, int op, Serializable[] iargs,
                           Serializable[] oargs) {
      switch (op) {
      case Request.SENDMESSAGE:
         c.newMessageSent(this, (String)oargs[0]);
      }

   }

}
