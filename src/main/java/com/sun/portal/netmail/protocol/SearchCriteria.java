package com.sun.portal.netmail.protocol;

import java.io.Serializable;
import java.util.Date;

// This object is a way of holding together all the different criteria you might want
// to search with.  Only part of this is filled in; the part that is filled in is 
// determined by the values of other members of this class.
public class SearchCriteria implements Serializable {
    // Body and content search
    public String text;
    // 0 == Subject and body, 1 == Subject only, 2 == body only
    public int searchIn;
    /**
     * Values for searchIn.
     */
    public static final int searchSubjectAndBody = 0;
    public static final int searchSubjectOnly = 1;
    public static final int searchBodyOnly = 2;
    
    // Type of message
    // 0 == Any, 1 == New, 2 == Seen, 3 == Answered, 4 == Unread, 5 == Deleted
    public int status;
    /**
     * Values for status.
     */
    public static final int statusAny = 0;
    public static final int statusNew = 1;
    public static final int statusSeen = 2;
    public static final int statusAnswered = 3;
    public static final int statusUnread = 4;
    public static final int statusDeleted = 5;
    public String to;
    public String cc;
    public String bcc;
    public String from;
    
    // Date received/sent
    // 0 == Date received, 1 == Date sent
    public int dateRelation;
    /**
     * dateRelation selects whether before, after and on compare against the received or the sent
     * date.
     */
    public static final int dateReceived = 0;
    public static final int dateSent = 1;
        // Messages received/sent before
    public Date before;
        // Messages received/sent after
    public Date after;
        // Messages received/sent on
    public Date on;
    
    // Size
    // 0 == don't care, 1 == larger than, 2 == smaller than
    public int sizeRelation;
    /**
     * Values for sizeRelation.
     */
    public static final int sizeNone = 0;
    public static final int sizeLarger = 1;
    public static final int sizeSmaller = 2;
    /**
     * Read only when sizeRelation is not sizeNone.
     */
    public int size;
}
