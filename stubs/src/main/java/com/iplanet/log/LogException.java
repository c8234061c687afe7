// Stand-in for the log server's API: not the real product.
package com.iplanet.log;

public class LogException extends Exception {
    public LogException(String message) {
        super(message);
    }
}
