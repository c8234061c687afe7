// Stand-in for the log server's API: not the real product.
// A log is the file NAME.log in the folder of system property stubs.logs,
// one "LEVEL message" line a record.
package com.iplanet.log;

import com.iplanet.sso.SSOToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class LogManager {
    public LogManager(SSOToken token) {
    }

    public void create(String name) throws LogException {
        File folder = new File(System.getProperty("stubs.logs", "target/logs"));
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new LogException("cannot create " + folder);
        }
    }

    public void write(LogRecord record, String name) throws LogException {
        File file = new File(System.getProperty("stubs.logs", "target/logs"), name + ".log");
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"));
            out.println(record.level + " " + record.message);
            out.close();
        } catch (IOException e) {
            throw new LogException("cannot write " + file + ": " + e);
        }
    }
}
