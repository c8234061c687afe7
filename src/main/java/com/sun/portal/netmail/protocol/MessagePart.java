package com.sun.portal.netmail.protocol;

import java.io.Serializable;

public class MessagePart implements Cloneable, Serializable {

   public Ref getRef() {
      return new Ref(this); 
   }

   public MessagePart parent;    // If this is a sub-part, only possible in a
                                 // Message

   public int mpindex = -1;      // -1 means "don't know"

      
   public MessagePart() {
      parent = null;
   }

   public MessagePart(MessagePart m) {
      parent = m;
   }

   public MessagePart(MessagePart m, int index) {
      parent = m;
      mpindex = index;
   }

   public String getContentAsString() {
      return null;
   }

   public Object clone() throws CloneNotSupportedException {
      return super.clone();
   }   

   public String getMIMEType() {
      return "";
   }


   public boolean isCached() {
      return false;
   }


   public int load(Controller controller,
                   boolean all,   // Also load all sub-parts?
                                  // e.g., text part and its JPEG or whatever inline
                   boolean refetch,   // Force fetch of uncached portions
                   boolean prefetch   // Server is allowed to fetch uncached portions
                  ) {
      return 0;   // new length, if any
   } 



   public static class Ref implements Serializable {

      public Ref parent;
      public int mpindex;

      public Ref(MessagePart m) {
	 // Refs form a chain up the parent parts, so toArgString writes the outermost part first.
	 parent = m.parent != null ? m.parent.getRef() :null;
	 mpindex = m.mpindex;
      }


      public String toArgString() {
	 String s = "";
	 if (parent != null)
	    s += parent.toArgString();
	 // -1 means the index is unknown, so no mpindex argument is added.
	 if (mpindex != -1)
	    s += "&mpindex="+mpindex;
	 return s;
      }
   }
}
