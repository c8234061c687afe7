// Stand-in for the log server's API: not the real product.
package com.iplanet.log;

public class LogRecord {
    final String level;
    final String message;

    public LogRecord(String level, String message) {
        this.level = level;
        this.message = message;
    }
}
