package com.sun.portal.netmail.servlet;

import java.util.Hashtable;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpUtils;

// Parses query strings and form posts into a Hashtable of String[] values.
class ParseQueryString
{
    /**
     * Each value is a String[], with one element for each time the name occurs.
     */
    static Hashtable parse (String query)
    {
	return HttpUtils.parseQueryString (query);
    }

    static Hashtable parsePostData (int length, ServletInputStream in)
    {
	return HttpUtils.parsePostData (length, in);
    }
}
