package com.sun.portal.netmail.protocol;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

public class Message extends MessagePart implements Cloneable, Serializable, Requestor {

   public MessagePart.Ref getRef() {
      return new Message.Ref(this);
   }

   public long UID=-1;
   public Folder folder;

   public AddressList from = new AddressList();
   public AddressList to = new AddressList();
   public AddressList cc = new AddressList();
   public AddressList replyto = new AddressList();
   public String subj="";
   public Date date=new Date();  // missing date?  user's time, then please
   public int intsize=0;
   public MessagePart[] messageParts=new MessagePart[0];

   public int sizeLines=0;
   public String fullheader=null;
   
   int IMAPnum = 0;


   public static final byte recentFlag =   1<<0;
   public static final byte answeredFlag = 1<<1;
   public static final byte deletedFlag =  1<<2;
   public static final byte seenFlag =     1<<3;

   public byte flags=0;
   public byte serverFlags=0;
   transient byte resyncFlags;



   public static final int statusDeleted = 0;
   public static final int statusSeen = 1;
   public static final int statusReplied = 2;
   public static final int statusUnread = 3;
   public static final int statusNew = 4;

   // These are used to sort columns displaying message status

   public int statusweight = 0;

   /**
      For messages that aren't serialized through the server,
      you still need to know where you came from...
   */
   Message originalMessage;

   public boolean isAttachment = false;

   Vector targetMessages;
   Vector targetFolderRefs;


   public transient boolean found = false;  // Found in a search
   public transient int displayIndex = -1; // Displayed as this row in a gridview
   public transient String griddate = null;


   public Message(Folder folder, int msgNum) {

      this.folder = folder;
      originalMessage = null;


      setIMAPnumber(msgNum);
      markStatus();
   }

   public Message(Message m, int msgNum) {
      super(m, msgNum);

      this.folder = m.folder;
      originalMessage = null;


      setIMAPnumber(m.IMAPnumber());
      markStatus();
   }

   public int load(Controller controller,
                   boolean all,
                   boolean refetch,
                   boolean prefetch) {
      int total = 0;

      for (int i = 0; i < messageParts.length; i++) {
	 if (!all) {
	    if (messageParts[i].getMIMEType().equalsIgnoreCase("text/plain")) {
	       total += messageParts[i].load(controller, all, refetch, prefetch);
	       break;
            }
         }
	 else
	    total += messageParts[i].load(controller, all, refetch, prefetch);
      }
      return total;
   }

   public void loadFullHeader(Controller controller) {
      controller.getRequest().startOp(this,
                                      Request.LOADFULLHEADER,
                                      getRef());
      
   }

   /**
    * The clone gets a negative placeholder UID, counting down from nextCloneUID, so it cannot
    * clash with real server UIDs until the copy finishes.
    */
   public void copyTo(Controller controller, Folder f) {
      try {
	 Message m = (Message) clone();
         m.setIMAPnumber(0); 
         m.UID = f.nextCloneUID--;

	 f.addMessage(m);   // Add clone to target immediately.
                            // It will be updated when copy finishes
                            // and server send us the # and any eventual delete flags

	 if (targetMessages == null) {
	    targetMessages = new Vector();
            targetFolderRefs =new Vector();
         }

	 targetMessages.addElement(m);
	 Folder.Ref fref = f.getRef();
	 targetFolderRefs.addElement(fref);

	 m.originalMessage = this;

	 Serializable[] iargs = {getRef(), fref};
	 // The clone and target ref are queued so opCompleted and resync can match them to the pending
	 // copy.
	 controller.getRequest().startOp(this, Request.COPYMESSAGE, iargs);
      }
      catch (CloneNotSupportedException ce) {
      }
   }


   /* Flag resyncing for copies.

      When we issue a COPY, we create a clone in the target folder as a
      place for the server to set the flags, so that the copy's flags
      match the original. Pending copies are re-issued here, and the
      flags are sent again if they differ from what the server has.
   */

   synchronized void resync(Controller controller) {

      // Only originals drive resync; clones are reached through their original's targetMessages.
      if (isClone())
	 return;

      if (targetMessages != null) {
	 for (int i = 0; i < targetMessages.size(); i++) {
	    Message m = (Message) targetMessages.elementAt(i);

	    if (m == null
		|| m.folder == null
		|| m.folder.isDeleted)
	       continue;



	 // Pushes the clone's own flags to the copy when they differ from the flags the server
	 // reported for the original.
	 if (!flagsMatchForCopy(m)) {
	    setFlagsFromMsg(controller, m);
	 }


            Folder.Ref fref = (Folder.Ref) targetFolderRefs.elementAt(i);
            controller.getRequest().startOp(this, Request.COPYMESSAGE, new Serializable[] {getRef(), fref});
         }
      }


      
      // With pending copies, a difference from resyncFlags also forces a resend, so the copy's
      // flags follow the original.
      if ((targetMessages != null && flags != resyncFlags) || 
	 flags != serverFlags) {
	 setFlagsFromMsg(controller, this);
      }
   }


   public synchronized void setFlag(Controller controller,
                                    byte flag, boolean newstate) {
      // Nothing to do if both the local and the server state already match newstate.
      if ((flags&flag)!=0==newstate&&(serverFlags&flag)!=0==newstate)
         return;


      /* to set a flag true, you must OR it in. to set it false,
         you must AND it out.
      */

      if (newstate) flags |= flag; // OR in if true
      else { flags &= ~flag; }     // AND out if false


      // Clones still waiting on a copy have no folder or only a placeholder UID (0 or below) yet,
      // so only the local flags change.
      if (folder != null && UID > 0) {
         Serializable[] saArgs = {getRef(),
                                  new Byte(flags)};
         controller.getRequest().startOp(this, Request.SETMESSAGEFLAGS, saArgs);
      }
      markStatus();

   }



   public synchronized void setFlagsFromMsg(Controller controller,
                                            Message msg) {


      if (folder != null && UID > 0) {
         Serializable[] saArgs = {getRef(),
                                  new Byte(msg.flags)};
         controller.getRequest().startOp(this, Request.SETMESSAGEFLAGS, saArgs);
      }

      resyncFlags = msg.flags;   // hack for resync.
                                 // Refer to initial comment in resync()
   }

   public synchronized void opCompleted(Controller controller, int op,
                           Serializable[] iargs, Serializable[] oargs) {

      switch (op) {
      case Request.COPYMESSAGE:
	 int ok = ((Integer) oargs[0]).intValue();
	 Message cancelledMessage = null;


	 // A copy re-issued by resync may complete after the last pending copy cleared the lists.
	 for (int i = 0; targetFolderRefs != null && i < targetFolderRefs.size(); i++) {

	    Folder.Ref fr = (Folder.Ref) targetFolderRefs.elementAt(i);
	    // Matched by identity, so iargs[1] must be the same Ref object stored by copyTo.
	    if (fr != iargs[1])
	       continue;

	    cancelledMessage = (Message) targetMessages.elementAt(i);

	    targetMessages.removeElementAt(i);
	    targetFolderRefs.removeElementAt(i);

	    cancelledMessage.folder.removeMessage(cancelledMessage);

	    if (targetMessages.size() == 0) {
	       targetFolderRefs = null;
               targetMessages = null;
            }

	    break;
         }


      if (ok != Message.copyOK) {
         if (oargs.length > 1) System.out.println((String) oargs[1]);
         controller.copyFailed(this, cancelledMessage, ok);
      }


	 break;

      case Request.SETMESSAGEFLAGS:
         byte fl = ((Byte)oargs[0]).byteValue();

         // -1 means the backend did not change anything
         if (fl!=-1) {
            serverFlags = fl;
            resyncFlags = fl;   // hack for resync
            flags = fl;
            markStatus();
         }

         break;
         

      case Request.LOADFULLHEADER:
	 fullheader = (String) oargs[0];


	 break;

      }

      controller.messageUpdated(this);
   }


   void updateFlags(Controller controller, byte newFlags) {
      serverFlags = newFlags;
      resyncFlags = newFlags;
      flags = newFlags;

      markStatus();



      controller.messageUpdated(this);
   }




   public Object clone() throws CloneNotSupportedException {

      // Cloning a clone copies its original instead, so every copy refers back to one source.
      if (originalMessage != null)
         return originalMessage.clone();


  	 // This is a deep copy, and needs to have this functionality.

      Message m = (Message) super.clone();

      m.originalMessage = this;
      m.displayIndex = -1;

      m.date = new Date(date.getTime());
      m.to = (AddressList) to.clone();
      m.from = (AddressList) from.clone();
      m.cc = (AddressList) cc.clone();
      m.replyto = (AddressList) replyto.clone();

      m.messageParts = new MessagePart[messageParts.length];

      for (int i = 0; i < messageParts.length; i++) {


         m.messageParts[i] = (MessagePart) messageParts[i].clone();

      }

      return m;
   }


   public boolean flagsChanged() {
      return flags!=serverFlags;
   }

   public boolean flagsMatchForCopy(Message other) {
      return other.flags==serverFlags;
   }


   public int getSize() {
      return intsize;
   }


   /**
    * Order sets priority: deleted, then replied, then new (recent and unseen), then seen, then
    * unread.
    */
   public void markStatus() {
      // Sets result of status-getting to something appropriate for flags.
      
      if ( (flags&deletedFlag) != 0 ) {
         statusweight = statusDeleted;
      }
      
      else if ( (flags&answeredFlag) != 0 ) {
         statusweight = statusReplied;
      }
      
      else if ( (flags&recentFlag) != 0 && (flags&seenFlag) == 0 ) {
         statusweight = statusNew;
      }
      
      else if ( (flags&seenFlag) != 0 ) {
         statusweight = statusSeen;
      }

      else {
	 statusweight = statusUnread;
      }
   }


   public void setUID(int UID) {
      this.UID=UID;
   }

   public long UID() {
      return UID;
   }

   public void setIMAPnumber(int num) {
      IMAPnum = num;
   }

   public int IMAPnumber() {
      return IMAPnum;
   }

   public int statusWeight() {
      return statusweight;
   }


   public boolean isDeleted() {
      return ((flags&deletedFlag)!=0);
   }


   public boolean isAttachment() {
      // A part with a parent counts as an attachment even if the flag is false.
      return parent != null || isAttachment;
   }

   public boolean isReadOnly() {
      return isAttachment()
            || folder == null
            || folder.isReadOnly;
   }

   /**
    * Walks up to the top message; a null folder there means it was expunged or never filed.
    */
   public boolean isExpunged() {
      MessagePart p = this;

      while (p.parent != null)
	 p = p.parent;

      return ((Message) p).folder == null;
   }

   public boolean isClone() {
      return originalMessage != null;
   }


   public boolean isCached() {
      for (int i = 0; i < messageParts.length; i++) {
	 if (!messageParts[i].isCached())
	    return false;
      }
      
      return true;
   }



   public boolean hasAttachments() {
      // More than one part is taken to mean attachments beyond the body.
      return messageParts.length > 1;
   }



   public static class Ref extends MessagePart.Ref implements Serializable {
      public Folder.Ref folder;
      public long UID;

      public Ref(Message m) {
	 super(m);

	 if (m.folder != null) {
            folder = m.folder.getRef();
         }

	 UID = m.UID;
      }

      public String toArgString() {
	 String s = "";
	 if (UID >= 0 && folder != null) {
	    s += folder.toArgString()+"&UID="+UID;
	 }
	 return s+super.toArgString();
      }
   }




   public static final int copyOK = 0;
   public static final int copyNOFOLDER = 1;
   public static final int copyOTHER = 2;
   



   public String getMIMEType() {
      return "message/rfc822";
   }



}
