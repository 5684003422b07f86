package com.welronix.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Arrays;

public class IOUtils
{
    /**
     * Reads the entire input stream as a byte array. After this method is done,
     * the input stream will be at the end (i.e. {@link InputStream#read()} will
     * return -1).
     * 
     * This method will close the stream.
     * 
     * @param in
     *            The stream.
     * @return All of the bytes in the stream. This may be a copy of the user
     *         data, if the data in the byte array would be too sparse.
     * @throws IOException
     */
    public static byte[] streamToByteArray( InputStream in ) throws IOException
    {
        return streamToByteArray(in, null);
    }

    /**
     * Passing 0 as the estimate selects the 16k default below.
     */
    public static byte[] streamToByteArray( InputStream in, int [] finalLengthReturn ) throws IOException
    {
        return streamToByteArray(in, finalLengthReturn, 0);
    }

    /**
     * Reads the entire input stream as a byte array. After this method is done,
     * the input stream will be at the end (i.e. {@link InputStream#read()} will
     * return -1).
     * 
     * This method will close the stream.
     * 
     * @param in
     *            The stream.
     * @param finalLengthReturn to pass the final length of data
     * @param inputBufEstimate the estimate of bytes to be read
     * @return All of the bytes in the stream. This may be a copy of the user
     *         data, if the data in the byte array would be too sparse.
     * @throws IOException
     */
    public static byte[] streamToByteArray( InputStream in, int [] finalLengthReturn, int inputBufEstimate ) throws IOException
    {
        // 16k is a good default when no estimate is given.
        byte[] data = new byte[(inputBufEstimate > 0) ? inputBufEstimate : 16 * 1024];

        // Everything below runs inside the try, so the stream is closed on every path, including
        // failures.
        try {
        int length = 0;

        int n;
        while ( true )
        {
            if ( data.length == length )
            {
                // Grow by half; the +1 keeps a tiny buffer growing.
                try
                {
                    data = Arrays.copyOf( data, length * 3 / 2 + 1 );
                } catch ( OutOfMemoryError e )
                {
                    // An allocation failure becomes an IOException naming the size tried, so
                    // callers handle it like any read error.
                    throw new IOException("Ran out of memory allocating " + (length * 3 / 2 + 1) +
                            " bytes for buffer while trying to read stream", e );
                }
            }

            // Reads into the free tail. A read of 0 bytes just loops again; only -1 ends the loop.
            n = in.read( data, length, data.length - length );
            if ( n < 0 )
            {
                break;
            }
            length += n;

        }
        // With finalLengthReturn, the working buffer is returned uncopied and may be longer than
        // the data; only the first finalLengthReturn[0] bytes are valid.
        if ( finalLengthReturn != null )
        {
            finalLengthReturn[0] = length;
            return data;
        }
        else if ( length == data.length )
        {
            return data;
        }
        else
        {
            // Otherwise the data is trimmed to an exact-size copy; for example, 20000 bytes read
            // into a 24577-byte buffer return a 20000-byte array.
            byte[] newData = new byte[length];
            System.arraycopy( data, 0, newData, 0, length );
            return newData;
        }
        } finally {
            in.close();
        }
    }

    /**
     * Reads the Reader to its end in 4096-char chunks; the Reader is not closed here.
     */
    public static String toString( Reader r ) throws IOException
    {
        StringBuilder b = new StringBuilder();
        char[] buffer = new char[4096];

        int i;
        while (true)
        {
            i = r.read( buffer );
            if (i < 0)
                break;
            if (i > 0)
                b.append( buffer, 0, i );
        }

        return b.toString();
    }
}
