// Stand-in for the profile server's API: not the real product.
package com.iplanet.am.sdk;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.iplanet.sso.SSOTokenManager;

public class AMStoreConnection {
    public AMStoreConnection(SSOToken token) {
    }

    public AMUser getUser(String name) throws SSOException {
        if (!SSOTokenManager.profileFile(name).isFile()) {
            throw new SSOException("no profile for " + name);
        }
        return new AMUser(SSOTokenManager.profileFile(name));
    }
}
