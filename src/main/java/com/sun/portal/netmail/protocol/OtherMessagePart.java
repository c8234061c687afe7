package com.sun.portal.netmail.protocol;

import java.io.Serializable;

// This class represents the contents of a MessagePart.  The contents are
// loaded from the server on request and cached in this object.
public class OtherMessagePart extends MessagePart implements Cloneable,
                      Serializable, Requestor {

    public OtherMessagePart (MessagePart parentPart, int num) {
        super(parentPart, num);
    }

    public OtherMessagePart (MessagePart parentPart) {
        super(parentPart);
    }
    
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    // Returns true if it has already loaded the contents of the attachment
    // into memory.
    public boolean isCached() {
        // In byte mode only output counts, so text left over from an earlier load does not make
        // the part cached.
        if (isByteArray()) {
            return output != null;
        }
        return content != null || contentBuffer != null;
    }

    // Returns a MIME type specification of the format
    // <type>/<sub-type>[;<parameters>]
    // such as "text/plain" or "text/html; charset=iso-8859-1"
    public String getMIMEType() {
        return MIMEType;
    }

    public boolean isByteArray() {
        return isByteOutput;
    }
    
    // Returns the contents of the attachment as a string, or an empty string
    // if no text content has been loaded.
    public String getContentAsString() {
        return content != null ? content : (contentBuffer != null ? contentBuffer.toString() : "");
    }

    // Returns the raw content of the attachment as a byte array, in whatever
    // format it is.
    public byte[] getContentAsByte() {
        return output;
    }

    public int getContentLength() { 
        // Gives characters for text content, bytes for binary content, and -1 when nothing is
        // loaded. String wins over StringBuffer, which wins over bytes.
        return content != null ? content.length() : (contentBuffer != null ? contentBuffer.length(): (output != null ? output.length : -1));
    }

    // Loads the attachment into memory.
    //   parameter "binary" load the contents in binary
    //   parameter "disconnected" load the contents in disconnected mode
    //
    // Return values are:
    //      0 for "already loaded"
    //      1 for "working on it, note that a later event will signal
    //            completion of the request"
    public int load(Controller controller, boolean force, boolean binary, boolean disconnected) {
        // The mode is stored before the cache check, so opCompleted uses the mode of the latest
        // call even when that call returns 0.
        this.isDisconnected = disconnected;
        if (isCached()) {
	    return 0;
        }
	controller.getRequest().startOp(this, Request.LOADOTHERMESSAGEPART,
                        new Serializable[] { getRef(), new Boolean(binary), new Boolean(this.isDisconnected) });
	return 1;
    }

    // Implementation of Requestor for part data loading
    public void opCompleted(Controller controller, int opcode, Serializable[] args, Serializable[] result) {
        try {
	    // Reset to text mode. It is set again only if this reply carries bytes.
	    isByteOutput = false;
            switch (opcode) {
            case Request.LOADOTHERMESSAGEPART:
                byte more = ((Byte)result[0]).byteValue();
		if (this.isDisconnected) {
	            // In disconnected mode content is stored only when result[2] is true. Otherwise
	            // nothing is stored, yet the part is still reported as updated.
	            if (((Boolean)result[2]).booleanValue()) { 
                        if (result[1] instanceof String) {
                            content = (String) result[1];
                        }
                        else if (result[1] instanceof StringBuffer) {
                            contentBuffer = (StringBuffer) result[1];
                        } 
                        else {
			    isByteOutput = true;
                            // Any result that is neither String nor StringBuffer is cast to
                            // byte[]. Another type throws ClassCastException, which the catch
                            // below swallows before messagePartUpdated is called.
                            output = (byte []) result[1];
                        }
	            }
		}
		else {
		if (result[1] instanceof String) {
                    content = (String) result[1];
                }
                else if (result[1] instanceof StringBuffer) {
                    contentBuffer = (StringBuffer) result[1];
                } 
                else {
		    isByteOutput = true;
		    output = (byte []) result[1];
                }
		}
                MessagePart p = this;
                // Climb to the top part. The cast below requires that part to be a Message.
                while (p.parent != null) {
                    p = p.parent;
                }
                Message msg = (Message) p;
                if (msg != null) {
                    // Grab latest flags information with the message.
                    msg.updateFlags(controller, more);
                }

                controller.messagePartUpdated(this);
                break;
            }
        } catch (Exception e) {
            // Failures are only printed, so a failed load gives the controller no update call.
            e.printStackTrace();
        }
    }
    
    public String MIMEType = "text/plain";
    public String encoding = "BASE64";
    public String filename;     // if the message part was an attachment
    public byte[] encfilename;  
    public String desc;
    public int size = 0;        // number of bytes

    private String content;
    private StringBuffer contentBuffer;
    private boolean isDisconnected = false;
    private byte[] output;
    private boolean isByteOutput = false;
}
