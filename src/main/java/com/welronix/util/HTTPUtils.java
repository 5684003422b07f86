/*
 * Helpers for HTTP work on Android: they split a Content-Type header into media type and charset,
 * read a URL's whole body, and build URL-encoded query strings and URLs from maps. Malformed URLs
 * and read failures are logged under one tag and rethrown as unchecked wrapper exceptions.
 */
package com.welronix.util;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class HTTPUtils
{
    private static final String TAG = "HTTPUtils";

    /**
     * Fills outputs in place: slot 0 gets the media type and slot 1, if present, the charset. A
     * null or empty array is left untouched, and a null header yields both defaults.
     */
    public static void parseHTTPContentType(String header, String defaultType, String defaultCharset, String outputs[])
    {
        if (outputs == null || outputs.length == 0)
        {
            return;
        }

        final int semicolonIdx = header != null ? header.indexOf(';') : -1;
        if ((header != null) && (semicolonIdx != -1))
        {
            // Text before the first semicolon is kept untrimmed, so "text/html;
            // charset=windows-1251" gives "text/html".
            outputs[0] = header.substring(0, semicolonIdx);
        }
        else if (header != null)
        {
            outputs[0] = header;
        }
        else
        {
            outputs[0] = defaultType;
        }

        if (outputs.length > 1)
        {
            //e.g. content-type: text/html; charset=windows-1251
            final String charsetAttr = "charset=";
            final int charsetAttrIdx;

            charsetAttrIdx = header != null ? header.indexOf(charsetAttr) : -1;

            if ((header != null) && (charsetAttrIdx != -1))
            {
                // The match is case-sensitive and takes everything after "charset=" to the end of
                // the header, here "windows-1251".
                outputs[1] = header.substring(charsetAttrIdx + charsetAttr.length(), header.length());
            }
            else
            {
                outputs[1] = defaultCharset;
            }
        }
    }

    public static byte[] readContentsOfURL(URL url)
    {
        byte[] data;

        try
        {
            final InputStream in = url.openStream();
            // available serves only as a size hint. When it is 0, streamToByteArray starts with a
            // 16 KB buffer and grows as needed, and it closes the stream.
            final int size = in.available();

            data = IOUtils.streamToByteArray(in, null, size);
        }
        catch (IOException ioe)
        {
            Log.tagE(TAG, "Error while reading contents of URL", ioe);
            // Rethrown unchecked, so the method declares no IOException.
            throw new UnexpectedIOException(ioe);
        }

        return data;
    }

    /**
     * Returns the contents of the given URL as a byte array.
     */
    public static byte[] readContentsOfURL(String urlString)
    {
        return readContentsOfURL(createURL(urlString));
    }

    public static String createURLQuery(Map<String, ?> parameters)
    {
        boolean first = true;
        StringBuilder queryStringBuilder = new StringBuilder();
        for (Map.Entry<String, ?> p : parameters.entrySet())
        {
            String valStr = p.getValue().toString();
            // Pairs with an empty key or an empty value string are skipped, and '&' goes only
            // between kept pairs. In map iteration order, {a=1, b=, c=x y} yields a=1&c=x%20y.
            if (p.getKey().length() > 0 && valStr.length() > 0)
            {
                if (!first)
                {
                    queryStringBuilder.append('&');
                }
                first = false;

                queryStringBuilder.append(Uri.encode(p.getKey()));
                queryStringBuilder.append("=");
                queryStringBuilder.append(Uri.encode(valStr));
            }
        }
        return queryStringBuilder.toString();
    }

    /**
     * Returns a new URL by appending a parameter list onto baseUrl. The parameters
     * will be URL-encoded.
     */
    public static URL createURLByAppendingParameters(Map<String, ?> parameters, String baseUrl)
    {
        // Any '?' already in the base means a query exists, so the new pairs are joined with '&'.
        // With no kept pairs, the URL ends in the bare separator.
        StringBuilder result = new StringBuilder(baseUrl);

        // Figure out if there is an existing query on this URL
        if (baseUrl.lastIndexOf('?') == -1)
        {
            result.append('?');
        }
        else
        {
            result.append('&');
        }
        result.append(createURLQuery(parameters));

        return createURL(result.toString());
    }

    public static URL createURL(String urlString)
    {
        try
        {
            return new URL(urlString);
        }
        catch (MalformedURLException e)
        {
            Log.tagE(TAG, "Error creating URL %s", e, urlString);
            // The malformed string is logged before being wrapped in an unchecked exception.
            throw new UnexpectedMalformedURLException(e);
        }
    }

    private static class UnexpectedMalformedURLException extends RuntimeException
    {
        private UnexpectedMalformedURLException(MalformedURLException e)
        {
            super(e);
        }
    }

    private static class UnexpectedIOException extends RuntimeException
    {
        private UnexpectedIOException(IOException e)
        {
            super(e);
        }
    }
}
