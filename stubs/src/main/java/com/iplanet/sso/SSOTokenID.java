// Stand-in for the sign-in server's API: not the real product.
package com.iplanet.sso;

// The id of a stand-in token is the user's name.
public class SSOTokenID {
    private String id;

    SSOTokenID(String id) {
        this.id = id;
    }

    public String toString() {
        return id;
    }
}
