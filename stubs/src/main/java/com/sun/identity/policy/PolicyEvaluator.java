// Stand-in for the policy server's API: not the real product.
// An action is allowed when the user's profile has the attribute of
// that name with the value "true".
package com.sun.identity.policy;

import com.iplanet.am.sdk.AMException;
import com.iplanet.am.sdk.AMStoreConnection;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;

import java.util.Map;

public class PolicyEvaluator {
    public PolicyEvaluator(String service) throws PolicyException, SSOException {
    }

    /**
     * Resource and env are ignored here; a real policy server evaluates policies per resource.
     */
    public boolean isAllowed(SSOToken token, String resource, String action, Map env)
        throws PolicyException, SSOException {
        try {
            String name = token.getPrincipal().getName();
            return "true".equals(new AMStoreConnection(token).getUser(name).getStringAttribute(action));
        } catch (AMException e) {
            throw new PolicyException(e.getMessage());
        }
    }
}
