/*
 * Extends DataOutputStream so that every byte it writes passes through an inner filter. Between
 * beginSegment and endSegment the filter collects bytes in a growable buffer; at other times it
 * forwards them to the wrapped stream. A caller opens a segment, writes values with the usual
 * DataOutputStream methods, and sends the collected bytes on with writeSegment. The segment flag
 * and length live in the filter, and the length cap lives in the outer object. Going past a
 * positive cap ends the segment before throwing. The added writers emit unsigned values by
 * truncating them to the signed type, and write timestamps as a five-byte record.
 */
package com.welronix.util;

import com.welronix.system.time.Timestamp;

import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * This class extends java.io.DataOutputStream to provide people with the ability to write unsigned
 * integers and longs and add in support for dealing with segments. The way they work is to call beginSegment
 * before writing anything out to some data and then use writeSegment and endSegment to write it out and
 * prepare for another segment. Writing past the max segment length ends the segment and throws a
 * SegmentException. To turn off max length checking use a maxSegmentLength of 0.
 */

public class ExtendedDataOutputStream extends DataOutputStream
{
    /**
     * Cap on bytes per segment. Only a positive value is tested, so 0 or any negative value turns
     * the check off.
     */
    private int maxSegmentLength;

    public ExtendedDataOutputStream( OutputStream out )
    {
        this( out, 0 );
    }

    public ExtendedDataOutputStream( OutputStream out, int maxSegmentLength )
    {
        super( out );
        // Replacing the field that super set routes every DataOutputStream write through the
        // wrapper, which keeps the original stream as its own target.
        this.out = new OutputStreamWrapper( this.out );
        this.maxSegmentLength = maxSegmentLength;
    }

    public void writeUnsignedLong( BigInteger value ) throws IOException
    {
        // longValue keeps the low 64 bits, so 2^64-1 is written as eight 0xFF bytes, the same as
        // -1.
        writeLong( value.longValue() );
    }

    public void writeUnsignedInt( long value ) throws IOException
    {
        // The cast keeps the low 32 bits: 4294967295 becomes -1 and goes out big-endian as FF FF
        // FF FF.
        writeInt( (int)value );
    }

    public void writeTimestamp( Timestamp timestamp ) throws IOException
    {
        // A null timestamp still takes five bytes, zero seconds and type byte 0, so the record is
        // the same width either way.
        if ( timestamp != null )
        {
            writeUnsignedInt( timestamp.getTimestamp() / 1000L );
            // Shifting the ordinal up by one leaves 0 free to mean no timestamp.
            writeByte(timestamp.getTimeType().ordinal() + 1);
        }
        else
        {
            writeUnsignedInt( 0L );
            writeByte( 0 );
        }
    }

    public void beginSegment()
    {
        ( (OutputStreamWrapper)out ).beginSegment();
    }

    public void endSegment()
    {
        ( (OutputStreamWrapper)out ).endSegment();
    }

    public int getSegmentLength()
    {
        return ( (OutputStreamWrapper)out ).getSegmentLength();
    }

    public void writeSegment() throws IOException
    {
        ( (OutputStreamWrapper)out ).writeSegment();
    }

    private class OutputStreamWrapper extends FilterOutputStream
    {
        private byte[] segmentBuffer;

        private int segmentLength;

        private boolean segmented = false;

        public OutputStreamWrapper( OutputStream realOut )
        {
            super( realOut );
        }

        @Override
        public void write( int b ) throws IOException
        {
            if ( segmented )
            {
                checkBufferLength(1);
                segmentBuffer[segmentLength++] = (byte)b;
            }

            else
            {
                super.write( b );
            }
        }

        @Override
        public void write( byte[] b, int off, int len ) throws IOException
        {
            if ( segmented )
            {
                checkBufferLength(len);
                System.arraycopy( b, off, segmentBuffer, segmentLength, len );
                segmentLength += len;
            }

            else
            {
                super.write( b, off, len );
            }
        }

        private void checkBufferLength(int dataLength) throws IOException
        {
            // When the cap would be passed, the segment is closed before the throw, so a later
            // endSegment from the caller would throw too; bytes buffered before this write stay.
            // With cap 100 and length 98, a 4-byte write totals 102 and throws.
            if (maxSegmentLength > 0 && segmentLength + dataLength > maxSegmentLength)
            {
                endSegment();
                throw new SegmentException( "The max length of the segment has been exceeded." );
            }

            if ( segmentBuffer == null )
            {
                // The first buffer holds at least 1000 bytes, or the whole first write if that is
                // larger.
                segmentBuffer = new byte[Math.max(dataLength, 1000)];
            }

            else if ( segmentLength + dataLength > segmentBuffer.length )
            {
                grow( segmentLength + dataLength );
            }
        }

        private void grow(int minNewLength)
        {
            byte[] newBuf = segmentBuffer;
            // Doubles the capacity, or jumps straight to the needed size if doubling is not
            // enough: a 1000-byte buffer holding 990 bytes, hit by a 20-byte write, asks for 1010
            // and gets 2000.
            int newLength = newBuf.length << 1;
            if (newLength - minNewLength < 0)
                newLength = minNewLength;
            // A doubled size that overflowed falls back to Integer.MAX_VALUE; an overflowed
            // requirement cannot be met at all.
            if (newLength < 0) {
                if (minNewLength < 0)
                    throw new OutOfMemoryError();
                newLength = Integer.MAX_VALUE;
            }
            newBuf = new byte[newLength];
            if (segmentLength > 0) {
                System.arraycopy(segmentBuffer, 0, newBuf, 0, segmentLength);
            }
            segmentBuffer = newBuf;
        }

        public int getSegmentLength()
        {
            return segmentLength;
        }

        public void beginSegment()
        {
            if ( segmented )
            {
                throw new SegmentException( "Already segmented" );
            }

            // Restarting the count reuses the existing buffer and discards the previous segment's
            // bytes.
            segmentLength = 0;
            segmented = true;
        }

        public void endSegment()
        {
            if ( !segmented )
            {
                throw new SegmentException( "Not segmented during endSegment call." );
            }

            // The length is left intact, so writeSegment can still send the bytes after the
            // segment is closed.
            segmented = false;
        }

        public void writeSegment() throws IOException
        {
            if ( segmentLength > 0 )
            {
                // out here is the wrapped stream, so buffered bytes skip segmenting; the count is
                // not reset, so a second call resends them.
                out.write( segmentBuffer, 0, segmentLength );
            }
        }
    }
}
