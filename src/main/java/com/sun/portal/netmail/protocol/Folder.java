package com.sun.portal.netmail.protocol;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Used for both downloaded and newly created folders.
*/
public class Folder implements Serializable, Requestor {

   public Ref getRef() {
      return new Ref(this);
   }



   /* package */ String IMAPname="";  // mailbox name on server, as opposed to display name

   public String name;   // display name


   public Account account;
   public Hashtable messageTable = new Hashtable();  // Maps Long UID to Message object
   public int exists = 0;  // exists= from IMAP server
   public int nextCloneUID = -1;

   public boolean isParent = false;

   public Folder(Account account, String name, boolean isPrimordial) {
      // The flag is stored inverted: passing true gives isPrimordial false, which isCreated reads
      // as already on the server.
      this.isPrimordial = !isPrimordial;
      this.account = account;

      if (name.equalsIgnoreCase("INBOX"))
	name = name.toUpperCase();

      this.name = name;
      this.IMAPname = name;

      if (this.account != null) {
	 this.account.addFolder(this);
      }
   }


   public boolean isPrimordial = false;
   public boolean isDeleted = false;
   public boolean isReadOnly=false;
   public long UID=-1;  // Valid UID for the folder on the IMAP server


   public void create(Controller controller) {
      controller.getRequest().startOp(this, Request.CREATEFOLDER, getRef());
   }

   public void delete(Controller controller) {
      isDeleted = true;
      controller.getRequest().startOp(this, Request.DELETEFOLDER, getRef());
   }

   /**
    * The display name changes locally at once and the account is re-keyed; IMAPname changes only
    * when the server confirms in opCompleted.
    */
   public void rename(Controller controller, String newDisplayName) {
      account.removeFolder(this);
      this.name = newDisplayName;
      account.addFolder(this);

      Serializable[] saArgs = {getRef(), newDisplayName};
      controller.getRequest().startOp(this, Request.RENAMEFOLDER, saArgs);
   }

   public void expunge(Controller controller) {
      controller.getRequest().startOp(this, Request.PURGE, getRef());
   }

   /**
    * Sends the highest UID already held so the server can return only newer messages.
    */
   public void open(Controller controller, int mode) {
      long highestUID = 0;

      Enumeration msgEnum = messageTable.elements();
      while (msgEnum.hasMoreElements()) {
	 Message m = (Message) msgEnum.nextElement();
	 if (m.UID() > highestUID)
	    highestUID = m.UID();
      }

      controller.getRequest().startOp(this,
                                      Request.OPENFOLDER,
                                      new Serializable[] {getRef(),
					 new Long(highestUID),
					 new Integer(mode) });
   }

   /**
    * Parent folders hold no messages and are not resynced. Each message resyncs its pending copies
    * and flags before the UID list is sent.
    */
   public void resync(Controller controller) {
      if (isParent)
         return;

      long[] uids = new long[messageTable.size()];
      int j = 0;
      Enumeration msgEnum = messageTable.elements();
      while (msgEnum.hasMoreElements()) {
         Message m = (Message)msgEnum.nextElement();
         uids[j++] = m.UID();
         m.resync(controller);
      }

      // With nothing cached there is nothing to check, so no request is sent.
      if (uids.length > 0)
         controller.getRequest().startOp(this,
                                         Request.SYNCFOLDER,
                                         new Serializable[] {getRef(), uids});

   }

   public void fetchHeaders(Controller controller, int low, int high) {
      Serializable[] saArgs = { getRef(), new Integer(low), new Integer(high) };

      controller.getRequest().startOp(this, Request.MOREMESSAGES, saArgs);
   }

   /**
    * found is cleared first so only messages in this search's results end up marked.
    */
   public void search(Controller controller, SearchCriteria sc) {

      Enumeration msgEnum = messageTable.elements();
      while (msgEnum.hasMoreElements()) {
	 ((Message)msgEnum.nextElement()).found = false;
      }


      int[] existingMsgs = makeMsgBitmap();

      Serializable[] saArgs = { getRef(), sc, existingMsgs };

      controller.getRequest().startOp(this, Request.SEARCHFOLDER, saArgs);

   }

   // Make a bitmap of messages that already exist in this folder.

   private int[] makeMsgBitmap() {
      // Make a bitmap of existing messages. The search backend needs
      // this because it can't tell the difference between a message
      // that doesn't appear in the search results because it doesn't
      // satisfy the search criteria, and a message that doesn't
      // appear in the search results because it no longer exists in
      // this folder.

      // length of int is 32, so # ints required is upper
      // limit of (msg count / 32)

      int[] existingMsgs = new int[exists / 32 + 1];

      // Mark messages that already exist in my table as having been found.

      Enumeration msgEnum = messageTable.elements();
      while (msgEnum.hasMoreElements()) {
	 Message m = (Message) msgEnum.nextElement();
	 int mn = m.IMAPnumber();

	 // One bit per sequence number, 32 per int. Example: number 37 sets bit 5 of word 1. The array
	 // has exists/32+1 words, so any number above exists would overflow it.
	 existingMsgs[mn / 32] |= (1 << (mn % 32));
      }
      return existingMsgs;
   }


   public void opCompleted(Controller controller, int op, Serializable[] iargs, Serializable[] oargs) {
      switch (op) {

      case Request.MOREMESSAGES:
	 for (int i = 0; i < oargs.length; i++) {
	    addMessage((Message)oargs[i]);
         }

         controller.folderUpdated(this, NEWMESSAGES, oargs.length);
         break;

      case Request.SYNCFOLDER: {
	 long[] sentUids = (long[]) iargs[1];
	 int[] imapnums = (int[]) oargs[0];
	 byte[] newFlags = (byte[]) oargs[1];
	 Hashtable resynced = new Hashtable();
	 // exists is rebuilt from scratch as the highest sequence number among the messages the server
	 // still knows.
	 exists = 0;

	 // Keep only the messages the server still reports, with their
	 // current flags and sequence numbers.
	 for (int i = 0; i < sentUids.length; i++) {
	    Long uid = new Long(sentUids[i]);
	    Message m = (Message) messageTable.get(uid);
	    // A zero sequence number, or a UID past the end of the reply, means the server no longer
	    // has that message, so it is dropped from the table.
	    if (m != null && i < imapnums.length && imapnums[i] != 0) {
	       byte fl = newFlags[i];
	       m.serverFlags = fl;
	       m.resyncFlags = fl;
	       m.flags = fl;
	       m.markStatus();
	       m.setIMAPnumber(imapnums[i]);
	       resynced.put(uid, m);
	       if (imapnums[i] > exists) {
		  exists = imapnums[i];
	       }
	    }
	 }
	 messageTable = resynced;

         controller.folderUpdated(this, OTHER, -1);
         break;
      }

      case Request.PURGE:
	 // Note that the Expunge responses are sent with lower sequence nums before
	 // higher ones. So deleting messages as they arrive upsets
	 // the sequence nums that the higher ones came with.
	 // So do delete after entire list is recd.

	 int[] imapnums = (int[]) oargs[0];

	 // Slot 0 stays empty so IMAP sequence numbers, which start at 1, index the array directly;
	 // numbers outside 1..exists are skipped below.
	 Message[] messages = new Message[exists + 1];
	    // Build a "pre" table of correspondence between seq_numbers and msgs

	 Enumeration msgEnum = messageTable.elements();
	 while (msgEnum.hasMoreElements()) {
	    Message msg = (Message) msgEnum.nextElement();
	    int num = msg.IMAPnumber();
	    if (num <= 0 || num > exists)
	       continue;

	    messages[num] = msg;
	 }

	 // Now rip through list of deleted IMAP nums and decrement
	 // seq_num of everything in between.

         int numDeletes = 0;
	 // Assumes imapnums is in ascending order, as the server sends it; each later message shifts
	 // down by the count of deletions before it. Example: exists=5, deletes {2,4}: 3 becomes 2, 5
	 // becomes 3. Numbers past exists (mail that arrived since) touch no known message and stop
	 // the loop.
	 for (int i = 0; i < imapnums.length && imapnums[i] <= exists; i++) {
	    Message m = messages[imapnums[i]];

	    if (m != null) {
	       messageTable.remove(new Long(m.UID));
               m.folder=null;

            }

            // Counted even when no local message had that number, since the server's numbering
            // still shifted.
            numDeletes++;

	       // Now reset sequence nums of known messages lying between the
	       // currently deleted message and the next deleted one.

            int nextHighestMsgCount = (i+1 < imapnums.length) ? Math.min(imapnums[i+1], exists+1) : exists+1;
            for (int cur=imapnums[i]+1;
                 cur < nextHighestMsgCount;
                 cur++) {
               Message someMsg = messages[cur];
               if (someMsg != null) {
                  someMsg.setIMAPnumber(someMsg.IMAPnumber()-numDeletes);
               }    
	    }

	    if (m != null)
	       controller.messageUpdated(m);
	 }
	 exists -= numDeletes;

         controller.folderUpdated(this, EXPUNGE, -1);
         break;

      case Request.OPENFOLDER:

	 int fstatus = ((Integer) oargs[0]).intValue();
	 long newUID = ((Long) oargs[1]).longValue();
	 int messagesread = ((Integer)oargs[2]).intValue();


	 Vector unserializedMessages = (Vector) oargs[3];
	 if (fstatus != NOEXIST) {
	    // A changed folder UID makes every cached UID meaningless, so the table is emptied and
	    // clone UIDs start again at 0.
	    if (newUID != UID) {
                    // A different UID?  That means that lots of messages
                    // and sequence numbers have changed, so just treat the
                    // new ones as original and ditch the old.

               messageTable = new Hashtable();
               nextCloneUID = 0;
               exists=0;
	       UID =  newUID;
            }
	    isReadOnly = (fstatus == READONLY);
	    isPrimordial = false;

	    for (int i = 0; i < unserializedMessages.size(); i++) {
	       addMessage((Message) unserializedMessages.elementAt(i));
	    }
	    // Set after addMessage, which may have raised exists, so the server's count wins.
	    exists = messagesread;
	 }
	 else {
	    // Folder removed from user's list, and thus removed from Account!

	    if (account != null) { account.removeFolder(this); }
	    // A null account marks the folder as gone; Ref then carries no account.
	    account = null;
	 }

	 controller.folderUpdated(this, NEWMESSAGES, unserializedMessages.size());
	 break;



      case Request.SEARCHFOLDER:
	 long[] uids = (long[]) oargs[0];
	 Vector unserMessages = (Vector) oargs[1];

	 // First, add messages to my table.


	 for (int i = 0; i < unserMessages.size(); i++) {
	    addMessage((Message) unserMessages.elementAt(i));
	 }

         Message [] allmessages=new Message[uids.length];
	 for (int i = 0; i < uids.length; i++) {
	    allmessages[i] = (Message) messageTable.get(new Long(uids[i]));

            if (allmessages[i] != null)
	       allmessages[i].found = true;
	 }

	 controller.foundMessages(allmessages);

	 break;



      case Request.CREATEFOLDER:
	 boolean success = ((Boolean) oargs[0]).booleanValue();

         if (success) {
	    isPrimordial = false;
         }
         else {
	    if (account != null) { account.removeFolder(this); }
            account = null;
         }

	 controller.folderUpdated(this, CREATE, -1);
         break;



      case Request.RENAMEFOLDER:
	 String newNameOnServer = (String) iargs[1];
         IMAPname = newNameOnServer;

	 controller.folderUpdated(this, RENAME, -1);
         break;


      case Request.DELETEFOLDER:

	 // Assumes the folder still has an account; deleting a folder already cut loose throws here.
	 account.removeFolder(this);
         Account oldOwner = account;
         account = null;

         controller.folderUpdated(this, DELETE, -1);
         controller.accountUpdated(oldOwner);
         break;
      }
   }


   public String getName() {
      return name;   // I.e., for use in a GUI
   }

   public String getOriginalName() {   // I.e., name as known to server
      return IMAPname;
   }

   public String setName(String newName) {
      name=newName;
      return IMAPname;
   }

   public Enumeration getMessages() {
      return messageTable.elements();
   }

   public Enumeration getIMAPuids() {
      return messageTable.keys();
   }


   public boolean isCreated() {
      return !isPrimordial;
   }

   public int size() {
      return messageTable.size();
   }


   /**
    * Raises exists to cover the message's sequence number and takes ownership by setting its
    * folder; a message with the same UID replaces the earlier entry.
    */
   public void addMessage(Message m) {
      int i = m.IMAPnumber();
      if (i > exists) {
	 exists = i;
      }
      messageTable.put(new Long(m.UID), m);
      m.folder=this;
   }

   public void removeMessage(Message m) {
      messageTable.remove(new Long(m.UID));
   }

   public Message getMsg(Long UID) {
      return (Message) messageTable.get(UID);
   }

   // Highest IMAP number (up to exists) that has no message in the table,
   // or 0 if none is missing.

   public int lastMissingMsg() {
      boolean[] msgExists = new boolean[exists + 1];
      Enumeration e = messageTable.elements();
      while (e.hasMoreElements()) {
	 Message m = (Message) e.nextElement();
	 int imapNumber = m.IMAPnumber();
	 if (imapNumber > 0 && imapNumber <= exists) {
            msgExists[imapNumber] = true;
         }
      }
      for (int i = exists; i > 0; --i)
	 if (!msgExists[i])
	    return i;

      return 0;

   }

    


   /**
    * Returns the highest cached sequence number below threshold, or 0 if none is.
    */
   public int firstMsgBefore(int threshold) {
      int bestmatch=0;

      Enumeration e = messageTable.elements();
      while (e.hasMoreElements()) {
	 Message m = (Message) e.nextElement();
	 int imapnum = m.IMAPnumber();
	 if ((imapnum > bestmatch) && (imapnum < threshold)) {
	    bestmatch = imapnum;
         }
      }

      return bestmatch;
   }


   public boolean isSentMessagesFolder(Preferences pref) {
      return getName().equals(pref.sentMessagesFolder);
   }


   public static class Ref implements Serializable {

      public Account.Ref account; 	// Account that owns me
      public String name;
      public long UID;   // UID of mailbox

      public Ref(Folder f) {
	 if (f.account != null) {
	    account = f.account.getRef();
         }
	 name = f.IMAPname;    // Name of the folder as known to the server

	 UID = f.UID;           // Valid UID of the folder on IMAP server
      }

      /**
       * Needs an account; a Ref built from a folder with none throws here.
       */
      public String toArgString() {
	 return account.toArgString() + "&folder=" + 
            URLEncoder.encode(name) + "&fUID=" + UID;
      }
   }



   public final static int OK = 0;
   public final static int READONLY = 1;
   public final static int NOEXIST = 2;

   public final static int OTHER=0;
   
   public final static int EXPUNGE=1;
   public final static int CREATE=2;
   public final static int NEWMESSAGES=3;
   public final static int RENAME=4;
   public final static int DELETE=5;
}
