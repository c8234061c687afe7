// Stand-in for the sign-in server's API: not the real product.
package com.iplanet.sso;

public interface SSOTokenListener {
    void ssoTokenChanged(SSOTokenEvent event);
}
