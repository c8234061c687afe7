// Stand-in for the policy server's API: not the real product.
package com.sun.identity.policy;

public class PolicyException extends Exception {
    public PolicyException(String message) {
        super(message);
    }
}
