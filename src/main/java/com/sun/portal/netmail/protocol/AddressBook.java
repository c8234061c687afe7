package com.sun.portal.netmail.protocol;

import java.io.Serializable;

/**
 * AddressBook represents a source of addresses that can be searched.
 */
public abstract class AddressBook implements Serializable {
    /**
     * Search for an item designated by <code>entry</code> according to match type
     * <code>matchType</code>, returning at most <code>limit</code> addresses.
     */
    public abstract Request search(Controller controller, String entry, int matchType, int limit);

    public abstract String getName();

    /**
     * Match types passed as matchType to search().
     */
    public static final int CONTAINING = 0;
    public static final int EQUALTO = 1;
    public static final int BEGINNINGWITH = 2;
    public static final int ENDINGWITH = 3;
    public static final int SOUNDINGLIKE = 4;

}
