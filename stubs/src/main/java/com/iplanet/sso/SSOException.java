// Stand-in for the sign-in server's API: not the real product.
package com.iplanet.sso;

public class SSOException extends Exception {
    public SSOException(String message) {
        super(message);
    }
}
