// Stand-in for the profile server's API: not the real product.
package com.iplanet.am.sdk;

import java.io.File;

public class AMUser extends AMObject {
    AMUser(File profile) {
        super(profile);
    }
}
