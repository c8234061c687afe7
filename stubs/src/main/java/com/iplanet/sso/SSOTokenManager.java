// Stand-in for the sign-in server's API: not the real product.
// The cookie "ssotoken" carries the user's name; a user is one
// NAME.profile file in the folder of system property stubs.users.
package com.iplanet.sso;

import java.io.File;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class SSOTokenManager {
    private static SSOTokenManager instance = new SSOTokenManager();

    public static SSOTokenManager getInstance() throws SSOException {
        return instance;
    }

    public SSOToken createSSOToken(HttpServletRequest req) throws SSOException {
        Cookie[] cookies = req.getCookies();
        for (int i = 0; cookies != null && i < cookies.length; i++) {
            if (cookies[i].getName().equals("ssotoken")) {
                return createSSOToken(cookies[i].getValue());
            }
        }
        throw new SSOException("not signed in");
    }

    public SSOToken createSSOToken(String id) throws SSOException {
        if (id == null || !profileFile(id).isFile()) {
            throw new SSOException("no such user: " + id);
        }
        return new SSOToken(id);
    }

    /**
     * Valid while the profile file exists; a real token becomes invalid once its session ends.
     */
    public boolean isValidToken(SSOToken token) {
        return profileFile(token.getTokenID().toString()).isFile();
    }

    public static File profileFile(String name) {
        return new File(System.getProperty("stubs.users", "stubs/users"), name + ".profile");
    }
}
