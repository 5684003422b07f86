/*
 * Reads back, oldest byte first, the ring buffer that CircularFileOutputStream keeps in a file.
 * The constructor checks the header tag, seeks to the stored write position, where the oldest data
 * starts, and sets remaining to the size of the whole data area. The read methods then consume
 * exactly that many bytes, jumping from the end of the file back to the first byte after the
 * header. skip reuses read with a null buffer.
 */
package com.welronix.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class CircularFileInputStream extends InputStream {
    private RandomAccessFile file;
    private int length;
    private int remaining;

    private byte[] SINGLE_BYTE_BUFFER = new byte[] {0};

    public CircularFileInputStream(File file) throws IOException {
        this.file = new RandomAccessFile(file, "r");
        // Files shorter than the header can't hold a tag and position, and are rejected below.
        boolean isCircular = file.length() >= CircularFileOutputStream.HEADER_SIZE;
        if (isCircular) {
            byte[] tag = new byte[CircularFileOutputStream.HEADER_TAG.length];
            this.file.read(tag);
            isCircular = Arrays.equals(tag, CircularFileOutputStream.HEADER_TAG);
        }

        if (isCircular) {
            int pos = this.file.readInt();
            // A position at or past the end means the data runs straight from the first byte after
            // the header, so reading starts there.
            if (pos >= this.file.length()) {
                this.file.seek(CircularFileOutputStream.HEADER_SIZE);
            } else {
                this.file.seek(pos);
            }
            // Every byte of the data area is read exactly once, whatever the start position.
            length = (int) (this.file.length() - CircularFileOutputStream.HEADER_SIZE);
            remaining = length;
        } else {
            throw new IOException("File was not parsable as circular.");
        }
    }

    public int size() throws IOException {
        return length;
    }

    public int getRemaining() {
        return remaining;
    }

    @Override
    public long skip(long byteCount) throws IOException {
        long byteSkipped = 0;
        while (byteCount > 0) {
            // A null buffer makes read skip instead of copying; it returns -1 once remaining is
            // zero, which ends this loop.
            int skippedThisCall = read(null, 0, (int) Math.min(Integer.MAX_VALUE, byteCount));
            if (skippedThisCall < 0) {
                break;
            }
            byteSkipped += skippedThisCall;
            byteCount -= skippedThisCall;
        }
        return byteSkipped;
    }

    @Override
    public int available() {
        return remaining;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        // We only return -1 when done, so we need to keep reading until we
        // finish reading the full requested number of bytes or we run out of
        // data
        if (remaining > 0) {
            int totalBytesRead = 0;
            while (byteCount > 0 && remaining > 0) {
                int bytesRead;
                if (buffer == null) {
                    bytesRead = file.skipBytes(Math.min(byteCount, remaining));
                } else {
                    bytesRead = file.read(buffer, byteOffset, Math.min(byteCount, remaining));
                }
                byteCount -= bytesRead;
                remaining -= bytesRead;
                totalBytesRead += bytesRead;
                byteOffset += bytesRead;

                // At the physical end, reading continues at the start of the data area, where the
                // bytes written after the wrap point lie.
                if (file.length() == file.getFilePointer()) {
                    // wrap around
                    file.seek(CircularFileOutputStream.HEADER_SIZE);
                }
            }
            return totalBytesRead;
        }
        return -1;
    }

    @Override
    public int read() throws IOException {
        if (remaining > 0) {
            // Masking to 0-255 keeps a byte such as 0xFF from coming back as -1, the end-of-stream
            // value.
            if (read(SINGLE_BYTE_BUFFER, 0, 1) > 0) {
                return SINGLE_BYTE_BUFFER[0] & 0xff;
            }
        }
        return -1;
    }

    @Override
    public void close() throws IOException {
        file.close();
    }

}
