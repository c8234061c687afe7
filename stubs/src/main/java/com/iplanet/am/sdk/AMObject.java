// Stand-in for the profile server's API: not the real product.
// A profile is a text file of "attribute: value" lines; a repeated
// attribute adds a value, a bare "attribute:" has no value, and '#'
// starts a comment.  setAttributes stages, store writes the file,
// replacing only the lines of the staged attributes.
package com.iplanet.am.sdk;

import com.iplanet.sso.SSOException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Backs a profile with a text file rather than a directory server, rereading the file on every
 * getAttributes and store call. Values passed to setAttributes override the file's values for the
 * same attribute in every read until store rewrites the file. store keeps unstaged lines in place,
 * puts each staged attribute where it first appeared, appends new ones at the end, then clears the
 * staged values.
 */
public class AMObject {
    private final File file;
    private final Map staged = new HashMap();

    AMObject(File file) {
        this.file = file;
    }

    public Map getAttributes() throws AMException, SSOException {
        Map attributes = new LinkedHashMap();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    String name = attributeOf(line);
                    if (name == null) {
                        continue;
                    }
                    Set values = (Set) attributes.get(name);
                    if (values == null) {
                        values = new LinkedHashSet();
                        attributes.put(name, values);
                    }
                    String value = line.substring(line.indexOf(':') + 1).trim();
                    if (value.length() > 0) {
                        values.add(value);
                    }
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new AMException("cannot read " + file + ": " + e);
        }
        attributes.putAll(staged);
        return attributes;
    }

    // Every attribute is given, whichever service is asked for.
    public Map getServiceAttributes(String service) throws AMException, SSOException {
        return getAttributes();
    }

    public String getStringAttribute(String name) throws AMException, SSOException {
        Set values = (Set) getAttributes().get(name);
        return values == null || values.isEmpty() ? null : (String) values.iterator().next();
    }

    public void setAttributes(Map attributes) throws AMException, SSOException {
        staged.putAll(attributes);
    }

    public void store() throws AMException, SSOException {
        try {
            StringBuffer text = new StringBuffer();
            Set written = new LinkedHashSet();
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    String name = attributeOf(line);
                    if (name == null || !staged.containsKey(name)) {
                        text.append(line).append('\n');
                    } else if (written.add(name)) {
                        append(text, name, (Set) staged.get(name));
                    }
                }
            } finally {
                in.close();
            }
            for (Iterator i = staged.keySet().iterator(); i.hasNext();) {
                String name = (String) i.next();
                if (!written.contains(name)) {
                    append(text, name, (Set) staged.get(name));
                }
            }
            PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
            out.print(text);
            out.close();
            staged.clear();
        } catch (IOException e) {
            throw new AMException("cannot write " + file + ": " + e);
        }
    }

    private static String attributeOf(String line) {
        String trimmed = line.trim();
        int colon = trimmed.indexOf(':');
        if (trimmed.startsWith("#") || colon <= 0) {
            return null;
        }
        return trimmed.substring(0, colon).trim();
    }

    private static void append(StringBuffer text, String name, Set values) {
        if (values.isEmpty()) {
            text.append(name).append(":\n");
        }
        for (Iterator i = values.iterator(); i.hasNext();) {
            text.append(name).append(": ").append(i.next()).append('\n');
        }
    }
}
