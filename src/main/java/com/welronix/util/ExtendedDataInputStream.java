package com.welronix.util;

import com.welronix.system.time.Timestamp;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * The reader beside ExtendedDataOutputStream: it reads unsigned integers and longs and timestamps
 * as that class writes them, and supports segments. After beginSegment(length) at most length
 * bytes can be read; reading past the end ends the segment and throws a SegmentException.
 * endSegment skips what is left of the segment, so the stream is then at the segment's end.
 */
public class ExtendedDataInputStream extends DataInputStream
{
    public ExtendedDataInputStream( InputStream in )
    {
        super( in );
        // Every read DataInputStream makes goes through this.in, so the wrapper sees them all.
        this.in = new InputStreamWrapper( this.in );
    }

    /**
     * Reads four bytes as an unsigned value: 0xFFFFFFFF gives 4294967295.
     */
    public long readUnsignedInt() throws IOException
    {
        return readInt() & 0xFFFFFFFFL;
    }

    /**
     * Reads eight bytes as an unsigned value: eight 0xFF bytes give 2^64-1.
     */
    public BigInteger readUnsignedLong() throws IOException
    {
        long value = readLong();
        BigInteger result = BigInteger.valueOf( value & Long.MAX_VALUE );
        return ( value < 0 ) ? result.setBit( 63 ) : result;
    }

    /**
     * Reads the five bytes writeTimestamp writes: whole seconds, then the type's ordinal plus one.
     * Type byte 0 stands for a null timestamp.
     */
    public Timestamp readTimestamp() throws IOException
    {
        long seconds = readUnsignedInt();
        int type = readUnsignedByte();
        if ( type == 0 )
        {
            return null;
        }
        return new Timestamp( seconds * 1000L, Timestamp.TimestampType.values()[type - 1] );
    }

    public void beginSegment( int length )
    {
        ( (InputStreamWrapper)in ).beginSegment( length );
    }

    public void endSegment() throws IOException
    {
        ( (InputStreamWrapper)in ).endSegment();
    }

    public int getSegmentLengthRemaining()
    {
        return ( (InputStreamWrapper)in ).remaining;
    }

    public void skipToEndOfSegment() throws IOException
    {
        ( (InputStreamWrapper)in ).skipToEndOfSegment();
    }

    /**
     * While a segment is open, counts the bytes read against its length.
     */
    private static class InputStreamWrapper extends FilterInputStream
    {
        private boolean segmented = false;

        private int remaining;

        public InputStreamWrapper( InputStream realIn )
        {
            super( realIn );
        }

        @Override
        public int read() throws IOException
        {
            if ( !segmented )
            {
                return super.read();
            }
            checkRemaining();
            int b = super.read();
            if ( b >= 0 )
            {
                remaining--;
            }
            return b;
        }

        @Override
        public int read( byte[] b, int off, int len ) throws IOException
        {
            if ( !segmented || len == 0 )
            {
                return super.read( b, off, len );
            }
            checkRemaining();
            int count = super.read( b, off, Math.min( len, remaining ) );
            if ( count > 0 )
            {
                remaining -= count;
            }
            return count;
        }

        @Override
        public long skip( long n ) throws IOException
        {
            if ( segmented )
            {
                n = Math.min( n, remaining );
            }
            long skipped = super.skip( n );
            if ( segmented && skipped > 0 )
            {
                remaining -= (int)skipped;
            }
            return skipped;
        }

        @Override
        public int available() throws IOException
        {
            return segmented ? Math.min( super.available(), remaining ) : super.available();
        }

        private void checkRemaining()
        {
            if ( remaining <= 0 )
            {
                segmented = false;
                throw new SegmentException( "Read past the end of the segment." );
            }
        }

        public void beginSegment( int length )
        {
            if ( segmented )
            {
                throw new SegmentException( "Already segmented" );
            }
            remaining = length;
            segmented = true;
        }

        public void endSegment() throws IOException
        {
            if ( !segmented )
            {
                throw new SegmentException( "Not segmented during endSegment call." );
            }
            skipToEndOfSegment();
            segmented = false;
        }

        public void skipToEndOfSegment() throws IOException
        {
            while ( segmented && remaining > 0 )
            {
                // skip may skip nothing before the end of the stream; a read tells the two apart
                if ( skip( remaining ) <= 0 && read() < 0 )
                {
                    throw new EOFException( "End of stream with " + remaining + " bytes of the segment left." );
                }
            }
        }
    }
}
