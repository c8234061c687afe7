// Stand-in for the profile server's API: not the real product.
package com.iplanet.am.sdk;

public class AMException extends Exception {
    public AMException(String message) {
        super(message);
    }
}
