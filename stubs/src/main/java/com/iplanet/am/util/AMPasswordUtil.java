// Stand-in for the profile server's API: not the real product.
// "Encryption" here is Base64 of the UTF-8 text.
package com.iplanet.am.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class AMPasswordUtil {
    public static String encrypt(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decrypt(String text) {
        return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
    }
}
