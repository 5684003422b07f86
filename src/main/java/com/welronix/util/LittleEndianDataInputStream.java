/*
 * Reads DataInput primitives from a wrapped stream in little-endian order, least significant byte
 * first. Each fixed-size read calls readForSure to fill the front of one shared scratch array,
 * then assembles the value from it. readForSure loops until the requested count arrives, or throws
 * EOFException at end of stream. Strings are read as zero-terminated UTF-8; readLine and readUTF
 * are unsupported.
 */
package com.welronix.util;

import java.io.DataInput;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LittleEndianDataInputStream extends FilterInputStream implements DataInput
{
    /**
     * Scratch array reused by every read. Eight bytes fit a long, and readFully enlarges it for
     * longer reads.
     */
    private byte[] buffer = new byte[8];

    public LittleEndianDataInputStream( InputStream stream )
    {
        super( stream );
    }

    public boolean readBoolean() throws IOException
    {
        readForSure( 1 );
        return buffer[0] != 0;
    }

    public byte readByte() throws IOException
    {
        readForSure( 1 );
        return buffer[0];
    }

    public char readChar() throws IOException
    {
        readForSure( 2 );
        // Only buffer[0] is masked; the sign bits from buffer[1] fall away in the 16-bit cast.
        return (char)( ( buffer[1] << 8 ) | ( buffer[0] & 0xFF ) );
    }

    public double readDouble() throws IOException
    {
        return Double.longBitsToDouble( readLong() );
    }

    public float readFloat() throws IOException
    {
        return Float.intBitsToFloat( readInt() );
    }

    public int readInt() throws IOException
    {
        readForSure( 4 );
        // Bytes 01 02 03 04 in stream order give 0x04030201.
        return ( ( buffer[3] & 0xFF ) << 24 ) | ( ( buffer[2] & 0xFF ) << 16 ) | ( ( buffer[1] & 0xFF ) << 8 ) | ( buffer[0] & 0xFF );
    }

    public long readLong() throws IOException
    {
        readForSure( 8 );
        return ( (long)( buffer[7] & 0xFF ) << 56 ) | ( (long)( buffer[6] & 0xFF ) << 48 ) | ( (long)( buffer[5] & 0xFF ) << 40 ) | ( (long)( buffer[4] & 0xFF ) << 32 ) | ( (long)( buffer[3] & 0xFF ) << 24 ) | ( (long)( buffer[2] & 0xFF ) << 16 ) | ( (long)( buffer[1] & 0xFF ) << 8 ) | ( buffer[0] & 0xFF );
    }

    public short readShort() throws IOException
    {
        readForSure( 2 );
        return (short)( ( buffer[1] << 8 ) | ( buffer[0] & 0xFF ) );
    }

    public int readUnsignedByte() throws IOException
    {
        readForSure( 1 );
        return buffer[0] & 0xFF;
    }

    public int readUnsignedShort() throws IOException
    {
        readForSure( 2 );
        return ( ( buffer[1] & 0xFF ) << 8 ) | ( buffer[0] & 0xFF );
    }

    /**
     * Collects bytes until a 0 byte or end of stream, storing neither, then decodes them as UTF-8.
     * End of stream without a terminator returns what was read rather than throwing. Collection
     * starts in the scratch array and doubles into a new array when full.
     */
    public String readUTF8() throws IOException
    {
        int pos = 0;
        byte[] chars = buffer;
        int c;

        do
        {
            c = in.read();
            if ( c > 0 )
            {
                if ( pos >= chars.length )
                {
                    byte[] temp = new byte[chars.length * 2];
                    System.arraycopy( chars, 0, temp, 0, chars.length );
                    chars = temp;
                }
                chars[pos++] = (byte)c;
            }
        } while ( c > 0 );

        return new String( chars, 0, pos, "UTF-8" );
    }

    private final void readForSure( int length ) throws IOException
    {
        int pos = 0;
        while ( pos < length )
        {
            // A single read may return fewer bytes than asked, so the loop continues from pos.
            int count = in.read( buffer, pos, length - pos );
            if ( count < 0 )
            {
                throw new EOFException( "End of file reached: trying for " + length + " bytes, but only " + pos + " bytes remained in the file." );
            }
            pos += count;
        }
    }

    public void readFully( byte[] dst ) throws IOException
    {
        // The scratch buffer must hold the whole read
        if ( dst.length > buffer.length )
        {
            // The growth persists, so later fixed-size reads reuse the larger array.
            buffer = new byte[dst.length];
        }
        readForSure( dst.length );
        System.arraycopy( buffer, 0, dst, 0, dst.length );
    }

    public void readFully( byte[] dst, int start, int length ) throws IOException
    {
        if ( length > buffer.length )
        {
            buffer = new byte[length];
        }
        readForSure( length );
        // The data lands at the start of the scratch array and is copied to start in dst.
        System.arraycopy( buffer, 0, dst, start, length );
    }

    public String readLine() throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public String readUTF() throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public int skipBytes( int n ) throws IOException
    {
        // skip may move past fewer than n bytes; the actual count is returned.
        return (int)super.skip( n );
    }
}
