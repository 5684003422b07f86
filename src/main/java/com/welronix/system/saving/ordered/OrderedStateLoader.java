/*
 * Reads a saved state back from a byte array in the exact order it was written. The constructor
 * consumes a leading int as the data version, and each later read takes the next value from the
 * stream, so callers must repeat the writer's sequence of types. IOExceptions are rethrown as
 * StateSaverException, except in readObjectNotNull and skip, which swallow them.
 */
package com.welronix.system.saving.ordered;

import com.welronix.system.saving.StateSaverException;
import com.welronix.util.ExtendedDataInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class OrderedStateLoader {
	private int dataVersion;
	private ExtendedDataInputStream reader;
	private ByteArrayInputStream data;
	public OrderedStateLoader(byte[] saveData) throws StateSaverException {
		data = new ByteArrayInputStream(saveData);
		reader = new ExtendedDataInputStream(data);
		// Reading the version here consumes it before any caller read, so the first value a caller
		// reads is the one after it.
		dataVersion = readInt();
	}
	public int getDataVersion() {
		return dataVersion;
	}
	public int getRemaining() {
		return data.available();
	}
		
	public boolean readBoolean() throws StateSaverException {
		// Only the byte value 1 counts as true; any other byte, such as 0 or 2, reads as false.
		return readByte() == 1;
	}
	public byte readByte() throws StateSaverException{
		try {
			return reader.readByte();
		} catch (IOException e) {
			throw new StateSaverException(e);
		}
	}
	public char readChar() throws StateSaverException{
		try {
			return reader.readChar();
		} catch (IOException e) {
			throw new StateSaverException(e);
		}
	}
	
	public int readInt() throws StateSaverException{
		try {
			return reader.readInt();
		} catch (IOException e) {
			throw new StateSaverException(e);
		}
	}
	
	public long readLong() throws StateSaverException{
		try {
			return reader.readLong();
		} catch (IOException e) {
			throw new StateSaverException(e);
		}
	}
	
	/**
	 * A failed read, for example at the end of the data, returns false, the same result as a
	 * stored false flag.
	 */
	public boolean readObjectNotNull() {
		try {
			return readBoolean();
		} catch (StateSaverException e) {
			return false;
		}
	}
	
	public String readString() throws StateSaverException{
		try {
			return reader.readUTF();
		} catch (IOException e) {
			throw new StateSaverException(e);
		}
	}
	public ExtendedDataInputStream getStream() {
		return reader;
	}
	/**
	 * Expects an int length prefix followed by that many bytes. A negative length returns null
	 * without reading further, and a length of zero gives an empty array.
	 */
	public byte[] readByteArray() throws StateSaverException{
		byte[] data;
		int count;
		try {
			count = reader.readInt();
			if(count<0) {
				return null;
			}
			data = new byte[count];
			reader.readFully(data);
		} catch (IOException e) {
			throw new StateSaverException(e);
		}
		return data;
	}
	
	public int readBytes(byte[] data, int offset, int arrayLength) throws StateSaverException {
		try {
			return reader.read(data, offset, arrayLength);
		} catch (IOException e) {
			throw new StateSaverException(e);
		}
	}
	
	/**
	 * The number of bytes actually skipped and any IOException are ignored, so fewer than count
	 * bytes may be passed over without notice.
	 */
	public void skip(int count){
		try {
			reader.skipBytes(count);
		} catch (IOException e) {
		}
	}
}
