package com.sun.portal.netmail.protocol;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Represents a mail account and the folders it contains.
 * <p>
 * Folders are kept by name.  Use the Account.folderNames() enumeration to get
 * the names under which the folders are stored, and refer to the folders
 * exactly by those names.
 * <p>
 * A Ref is a serializable reference to an Account.
 */
public class Account implements Requestor, Serializable {
    // Map of Folder objects, by folder name
    private Hashtable folders = new Hashtable();

    // Account specific information
    public String folderSeparator = ""; // Folder separator character
    public int accountIndex;        // Index value used by server

    /**
     * Create a new Account object
     * @param accountIndex Index value used by server to identify this Account
     */
    public Account(int accountIndex) {
        this.accountIndex = accountIndex;
    }

    /**
     * Return a Ref reference to this Account
     * @return reference to this Account
     */
    public Ref getRef() {
        return new Ref(this);
    }

    /**
     * Returns an enumeration of the names of the folders contained within this
     * Account.
     * @return enumeration of folder names
     * @see Folder
     */
    public Enumeration folderNames() {
        return folders.keys();
    }

    /**
     * Returns the number of folders contained within this Account
     * @return number of folders
     */
    public int getFolderCount() {
        return folders.size();
    }

    /**
     * Returns a named Folder contained in this Account
     * @param name name of the folder to return
     * @return Folder with <code>name</code>, or <code>null</code> if the folder
     * does not exist.
     */
    public Folder getFolder(String name) {
        return (Folder)folders.get(name);
    }

    /**
     * Adds a new folder to this Account, so it can be referred to by name.
     * @param f Folder to add to this Account
     */
    public void addFolder(Folder f) {
        folders.put(f.getName(), f);
    }

    /**
     * Removes a folder from this Account.
     * @param f folder to remove from this Account
     */
    public void removeFolder(Folder f) {
        folders.remove(f.getName());
    }

    /**
     * Request the complete list of folders contained within this Account on
     * the controller's current Request.  The Controller is notified through
     * Controller.accountUpdated() when the folder list has been filled in.
     *
     * @param controller to notify when listing is complete.
     */
    public void listAll(Controller controller) {
        controller.getRequest().startOp(this, Request.ACCOUNTLIST, getRef());
    }

    /**
     * Request a listing of the folders in the folder supplied.  When the results
     * are available, the Controller is notified through
     * Controller.accountUpdated().
     *
     * @param controller to notify when folder listing is complete
     * @param folder to list.
     * @param recursive true if folders beneath <code>folder</code> should
     *                  be listed, false otherwise
     */
    public void list(Controller controller, Folder folder, boolean recursive) {
        controller.getRequest().startOp(this, recursive ? Request.FOLDERLISTALL : Request.FOLDERLIST, folder.getRef());
    }

    /**
     * Creates any folders that are not yet created and resyncs all folders.
     * Deleted folders are deleted on the server and renamed folders are
     * renamed on the server.
     *
     * @param controller controller used for the requests
     */
    public void reconnect(Controller controller) {
        // Pass one: folders not yet on the server are created first, so that the resync and rename
        // passes that follow work on folders the server already has.
        for (Enumeration e = folders.elements(); e.hasMoreElements(); ) {
            Folder f = (Folder)e.nextElement();
            if (!f.isCreated()) {
                f.create(controller);
            }
        }
        for (Enumeration e = folders.elements(); e.hasMoreElements(); ) {
            Folder f = (Folder)e.nextElement();
            f.resync(controller);
        }
        // Pass three pushes local deletes and renames. A rename is sent whenever the current name
        // differs from the name the folder had when it was listed.
        for (Enumeration e = folders.elements(); e.hasMoreElements(); ) {
            Folder f = (Folder)e.nextElement();
            if (f.isDeleted) {
                f.delete(controller); // Make sure that the folder is deleted
            } else if (!f.getName().equals(f.getOriginalName())) {
                f.rename(controller, f.getName());
            }
        }
    }

    /**
     * Called when a request for this Account has been completed.
     * @param controller Controller that originated the call
     * @param code opcode of operation that was completed
     * @param in invocation arguments
     * @param out operation results
     */
    public void opCompleted(Controller controller, int code, Serializable[] in, Serializable[] out) {
        switch (code) {
            case Request.FOLDERLISTALL:
            case Request.FOLDERLIST:
                // For both listings, in[0] is the Folder.Ref of the folder that was listed and
                // out is the resulting Folder array.
                Folder.Ref prefix = (Folder.Ref)in[0];
                Folder[] list = (Folder[])out;
                Hashtable oldFolders = folders;
                // The map is swapped for a new one rather than cleared, so the old entries stay
                // available to the merge below.
                folders = new Hashtable();
                for (int i = 0; i < list.length; i++) {
                    list[i].account = this;
                    addFolder(list[i]);
                }
                // Keep old folders, except those below the listed folder that were not returned
                for (Enumeration e = oldFolders.elements(); e.hasMoreElements(); ) {
                    Folder f = (Folder)e.nextElement();
                    // An old folder is dropped only when it lies below the listed folder, within
                    // the depth listed, and the server did not return it. With separator "/" and
                    // prefix "Inbox", "Inbox/a" is dropped if missing, while "Inbox" itself and
                    // "Sent" are kept, and so is "Inbox/a/b" after a non-recursive listing. Kept old
                    // objects overwrite fresh entries of the same name, so local state survives.
                    if (f.getName().startsWith(prefix.name + folderSeparator) &&
                        !f.getName().equals(prefix.name) &&
                        (code == Request.FOLDERLISTALL || f.getName().indexOf(folderSeparator, (prefix.name + folderSeparator).length()) < 0) &&
                        !folders.containsKey(f.getName())) continue;
                    addFolder(f);
                }
                controller.accountUpdated(this);
                break;

            case Request.ACCOUNTLIST:
                // A full listing keeps only the names the server returned. Where a folder of that
                // name already existed, the existing object is reused so its state survives, and
                // every other old folder is discarded.
                list = (Folder[])out;
                oldFolders = folders;
                folders = new Hashtable();
                for (int i = 0; i < list.length; i++) {
                    list[i].account = this;
                    Folder f = (Folder)oldFolders.get(list[i].getName());
                    if (f != null) {
                        addFolder(f);
                    } else {
                        addFolder(list[i]);
                    }
                }
                controller.accountUpdated(this);
                break;
        }
    }

    /**
     * Serializable reference to an account, identified by its account index.
     */
    public static class Ref implements Serializable {
        public int accountIndex;

        public Ref(Account a) {
            accountIndex = a.accountIndex;
        }

        /**
         * Renders as "account=N", where N is the server's account index.
         */
        public String toArgString() {
            return "account=" + accountIndex;
        }
    }
}
