// Stand-in for the sign-in server's API: not the real product.
// The stand-in raises no events itself.
package com.iplanet.sso;

public class SSOTokenEvent {
    public static final int SSO_TOKEN_IDLE_TIMEOUT = 1;
    public static final int SSO_TOKEN_MAX_TIMEOUT = 2;
    public static final int SSO_TOKEN_DESTROY = 3;

    private SSOToken token;
    private int type;

    public SSOTokenEvent(SSOToken token, int type) {
        this.token = token;
        this.type = type;
    }

    public SSOToken getToken() throws SSOException {
        return token;
    }

    public int getType() throws SSOException {
        return type;
    }
}
