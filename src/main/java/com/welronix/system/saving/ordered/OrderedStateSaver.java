package com.welronix.system.saving.ordered;

import com.welronix.util.ExtendedDataOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Writes values into a byte array in a fixed order, starting with the data version int, for
 * OrderedStateLoader to read back in the same order. The data is big-endian, as DataOutputStream
 * writes it.
 */
public class OrderedStateSaver {
	private final int dataVersion;
	private final ByteArrayOutputStream data;
	private final ExtendedDataOutputStream writer;

	/**
	 * The capacity is only the starting size of the buffer, which grows as needed.
	 */
	public OrderedStateSaver(int dataVersion, int initialCapacity) {
		this.dataVersion = dataVersion;
		data = new ByteArrayOutputStream(initialCapacity);
		writer = new ExtendedDataOutputStream(data);
		write(dataVersion);
	}

	/**
	 * Empties the buffer and writes the data version again, so the saver can be reused.
	 */
	public void reset() {
		data.reset();
		write(dataVersion);
	}

	/**
	 * Returns a copy of everything written so far.
	 */
	public byte[] getData() {
		return data.toByteArray();
	}

	/**
	 * The stream the values are written to, for writing types this class has no method for.
	 */
	public ExtendedDataOutputStream getStream() {
		return writer;
	}

	public void write(boolean value) {
		writeByte(value ? 1 : 0);
	}

	public void writeByte(int value) {
		try {
			writer.writeByte(value);
		} catch (IOException e) {
			// A ByteArrayOutputStream does not throw.
			throw new IllegalStateException(e);
		}
	}

	public void write(int value) {
		try {
			writer.writeInt(value);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public void write(long value) {
		try {
			writer.writeLong(value);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Written in modified UTF-8 with a two-byte length, as OrderedStateLoader.readString reads it.
	 */
	public void write(String value) {
		try {
			writer.writeUTF(value);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Writes a flag telling whether the object is there, then the object's own fields; the loader
	 * checks the flag with readObjectNotNull.
	 */
	public void write(OrderedSavable object) {
		write(object != null);
		if (object != null) {
			object.saveState(this);
		}
	}
}
