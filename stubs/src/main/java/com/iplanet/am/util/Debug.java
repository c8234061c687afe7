// Stand-in for the profile server's debug output: not the real product.
// Messages and warnings go to System.out when system property
// stubs.debug is "message"; errors always go to System.err.
package com.iplanet.am.util;

public class Debug {
    private final String name;

    private Debug(String name) {
        this.name = name;
    }

    public static Debug getInstance(String name) {
        return new Debug(name);
    }

    public boolean messageEnabled() {
        return "message".equals(System.getProperty("stubs.debug"));
    }

    public boolean warningEnabled() {
        return messageEnabled();
    }

    public void message(String message) {
        message(message, null);
    }

    public void message(String message, Throwable t) {
        if (messageEnabled()) {
            System.out.println(name + ": " + message + (t == null ? "" : " " + t));
        }
    }

    public void warning(String message) {
        message(message, null);
    }

    public void error(String message) {
        error(message, null);
    }

    public void error(String message, Throwable t) {
        System.err.println(name + " ERROR: " + message + (t == null ? "" : " " + t));
    }
}
