package com.welronix.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Locale;

/**
 * <p>
 * An OutputStream to a circular buffer in a file.
 * </p>
 * <p>
 * Whenever the file size reaches the maximum specified when the stream was
 * opened, writing continues at the start of the data area, overwriting the
 * oldest data in a conceptual ring. If more data is written in one call than
 * the maximum size, only the last bytes written, up to the length of the
 * maximum size, will be written. The file should only ever be written to with
 * instances of this class.
 * </p>
 * <p>
 * The file starts with a header, which is {@link CircularFileOutputStream#HEADER_TAG}
 * plus four bytes for storing the current write location.
 * </p>
 *
 *
 */
public class CircularFileOutputStream extends OutputStream {
    /**
     * The tag written at the start of the file. When additional instances are
     * opened with the file which was previously started with an instance of
     * this class, their behavior will be determined based upon whether this tag
     * is the same.
     */
    final static byte[] HEADER_TAG = "\0\0CF".getBytes();
    /**
     * The size of the header, which is {@link #HEADER_TAG} plus four bytes to
     * store the current offset location.
     */
    final static int HEADER_SIZE = HEADER_TAG.length + 4;

    private RandomAccessFile file;
    private int maxSize;

    private byte[] SINGLE_BYTE_BUFFER = new byte[] {0};

    /**
     * Constructor.
     *
     * @param file
     *            the File to write to. If it does not already hold a valid
     *            circular buffer, it is truncated and a new header is written.
     * @param maxFileSize
     *            the maximum number of data bytes kept in the file, not
     *            counting the header of {@link #HEADER_SIZE} bytes
     * @throws IOException
     *             if the maximum file size is negative
     */
    public CircularFileOutputStream(File file, int maxFileSize) throws IOException {
        if (maxFileSize < 0) {
            throw new IOException("Invalid max file size");
        }
        this.file = new RandomAccessFile(file, "rw");
        maxSize = maxFileSize;

        // Starting from Integer.MAX_VALUE makes a missing or foreign header fall into the reset
        // branch below.
        int offset = Integer.MAX_VALUE;
        if (this.file.length() >= HEADER_SIZE) {
            byte[] tag = new byte[HEADER_TAG.length];
            this.file.read(tag);
            if (Arrays.equals(tag, HEADER_TAG)) {
                offset = this.file.readInt();
                if (this.file.length() > HEADER_SIZE + maxFileSize) {
                    // If the max was shrunk since the file was created, the
                    // file needs to be shortened
                    this.file.setLength(HEADER_SIZE + maxFileSize);
                }
            }
        }

        // A stored position past the end also resets the file to a fresh header, including a
        // position left beyond the new length after shrinking.
        if (offset > this.file.length()) {
            this.file.setLength(0);
            this.file.write(HEADER_TAG);
            this.file.writeInt(HEADER_SIZE);
        } else if (offset == this.file.length() && this.file.length() == HEADER_SIZE + maxFileSize) {
            this.file.seek(HEADER_SIZE);
        } else {
            this.file.seek(offset);
        }
    }

    @Override
    public void write(int byteValue) throws IOException {
        SINGLE_BYTE_BUFFER[0] = (byte) byteValue;
        write(SINGLE_BYTE_BUFFER, 0, 1);
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        write(buffer, 0, buffer.length);
    }

    @Override
    public void write(byte[] buffer, int offset, int byteCount) throws IOException {
        // Only the last maxSize bytes can survive in the ring, so earlier ones are dropped:
        // writing 250 bytes with maxSize 100 keeps bytes 150..249.
        if (byteCount > maxSize) {
            offset += byteCount - maxSize;
            byteCount = maxSize;
        }
        // Positions are handled as int, so HEADER_SIZE plus maxSize must fit in one.
        int finalPosition = (int) (file.getFilePointer() + byteCount);
        if (finalPosition > HEADER_SIZE + maxSize) {
            // wrap around
            int amountAtStart = finalPosition - maxSize - HEADER_SIZE;
            int amountAtEnd = byteCount - amountAtStart;
            // Negative parts mean the pointer is already past HEADER_SIZE + maxSize. The write is
            // refused, and the full state goes in the message.
            if (amountAtStart < 0  || amountAtEnd < 0) {
                throw new IOException(String.format(Locale.US, "Trying to write %d bytes out of %d at offset %d, but offsets are incorrect: File pointer: %d; proposed end: %d; max size: %d; write at start: %d; write at end: %d",
                        byteCount, buffer.length, offset, file.getFilePointer(), finalPosition, maxSize, amountAtStart, amountAtEnd));
            }

            file.write(buffer, offset, amountAtEnd);
            file.seek(HEADER_TAG.length);
            // The stored position is where the next write starts, which is also the oldest byte
            // once wrapped. writeInt leaves the pointer at HEADER_SIZE, so the wrapped part is
            // written there without another seek.
            file.writeInt(HEADER_SIZE + amountAtStart);
            file.write(buffer, offset + amountAtEnd, amountAtStart);
        } else {
            file.write(buffer, offset, byteCount);
            int pos = (int) file.getFilePointer();
            // The header is updated after every write so that a later CircularFileInputStream
            // knows where to start. The seek then returns to the end of what was just written.
            file.seek(HEADER_TAG.length);
            file.writeInt(pos);
            file.seek(pos);
        }
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
