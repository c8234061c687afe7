// Stand-in for the sign-in server's API: not the real product.
package com.iplanet.sso;

import java.security.Principal;

// A signed-in user: token id and principal are the user's name.
public class SSOToken {
    private final String name;

    SSOToken(String name) {
        this.name = name;
    }

    public SSOTokenID getTokenID() {
        return new SSOTokenID(name);
    }

    public Principal getPrincipal() throws SSOException {
        return new Principal() {
            public String getName() {
                return name;
            }
        };
    }

    // The stand-in raises no token events, so listeners are not kept.
    public void addSSOTokenListener(SSOTokenListener listener) throws SSOException {
    }
}
