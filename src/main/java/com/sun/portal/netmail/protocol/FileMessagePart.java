package com.sun.portal.netmail.protocol;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.FileNameMap;
import java.net.URLConnection;

/**
 * A FileMessagePart represents a message part whose content is read from a
 * local file.
 */
public class FileMessagePart extends MessagePart implements Serializable {
    public byte[] content;
    private String MIMEType = null;
    public String filename;
    public String absPath;
    static String[][]typeTable = {
        {".html","text/html"}, {".htm","text/html"}, {".gif","image/gif"},
        {".txt","text/plain"}, {".jpg","image/jpeg"}
    };

    public FileMessagePart(File f) {
        filename = f.getName();
        absPath = f.getAbsolutePath();

        try {
            // A file over 2 GB overflows the int cast. A single read() call may also fill less
            // than the whole array.
            content = new byte[(int)f.length()];
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(f));
            try {
                in.read(content);
            } finally {
                in.close();
            }

        } catch (IOException e) { // Ignore, the content array has size zero.
            // On a read error the part becomes empty rather than failing construction.
            content = new byte[0];
        }
    }

    public boolean isCached() {
        return true;
    }

    public int load(Controller c, boolean fetchAll) { return 0; }

    public String getMIMEType() {
        if (this.MIMEType == null && filename != null) {
            try {	// Don't worry if there is no content/type-map table available.
                FileNameMap fileNameMap = URLConnection.getFileNameMap();
                // The platform's file-name map is consulted first. The catches cover runtimes
                // where it is unavailable.
                if (fileNameMap.getContentTypeFor(filename) != null) {
                    this.MIMEType = fileNameMap.getContentTypeFor(filename);
                }
            } catch (NoSuchMethodError nsme) {
            } catch (NullPointerException npe) { 
            }
            if (this.MIMEType == null) {
                // use our table of content types.
                String lowerName = filename.toLowerCase();
                // This is a fallback on the file suffix, compared in lower case. The first match
                // wins, and an unknown suffix leaves the type null, so the lookup is retried on
                // every call.
                for (int i = 0; i < typeTable.length && MIMEType == null; i++) {
                    if (lowerName.endsWith(typeTable[i][0])) {
                        MIMEType = typeTable[i][1];
                    }
                }
            }
        }
        return MIMEType;
    }
}
