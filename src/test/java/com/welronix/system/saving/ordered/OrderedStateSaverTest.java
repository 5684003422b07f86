/*
 * Writes values through an OrderedStateSaver and reads them back with an OrderedStateLoader over
 * saver.getData(), one read per write in the same order, including the data version given to the
 * saver. The second test writes raw ints to the saver's stream and reads them through the loader's
 * stream with segments.
 */
package com.welronix.system.saving.ordered;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;
import com.welronix.util.SegmentException;

import org.junit.Test;

/**
 * Values written by OrderedStateSaver read back in order from OrderedStateLoader, and a segment
 * written by ExtendedDataOutputStream limits what ExtendedDataInputStream reads.
 */
public class OrderedStateSaverTest {
	@Test
	public void valuesReadBackInOrder() throws Exception {
		OrderedStateSaver saver = new OrderedStateSaver(3, 8);
		// 200 does not fit a signed byte, so it reads back as (byte) 200, which is -56.
		saver.writeByte(200);
		saver.write(-5);
		saver.write(1L << 40);
		saver.write(true);
		saver.write("päd");
		saver.write((OrderedSavable) null);
		saver.write(s -> s.write(9));

		OrderedStateLoader loader = new OrderedStateLoader(saver.getData());
		assertEquals(3, loader.getDataVersion());
		assertEquals((byte) 200, loader.readByte());
		assertEquals(-5, loader.readInt());
		assertEquals(1L << 40, loader.readLong());
		assertTrue(loader.readBoolean());
		assertEquals("päd", loader.readString());
		// The null savable reads back as false; the lambda savable reads as true, followed by the
		// 9 it wrote.
		assertFalse(loader.readObjectNotNull());
		assertTrue(loader.readObjectNotNull());
		assertEquals(9, loader.readInt());
		// Zero remaining shows the reads used up every byte the saver wrote.
		assertEquals(0, loader.getRemaining());
	}

	@Test
	public void segmentLimitsReads() throws Exception {
		OrderedStateSaver saver = new OrderedStateSaver(1, 8);
		ExtendedDataOutputStream out = saver.getStream();
		// The first int, 8, becomes the segment length, so 11 and 12 lie inside the segment and 13
		// lies after it.
		out.writeInt(8);
		out.writeInt(11);
		out.writeInt(12);
		out.writeInt(13);

		ExtendedDataInputStream in = new OrderedStateLoader(saver.getData()).getStream();
		in.beginSegment(in.readInt());
		assertEquals(11, in.readInt());
		// After reading 11, four of the segment's 8 bytes are left (the int 12); endSegment skips
		// them, so the next read gets 13.
		assertEquals(4, in.getSegmentLengthRemaining());
		in.endSegment();
		assertEquals(13, in.readInt());

		in = new OrderedStateLoader(saver.getData()).getStream();
		in.beginSegment(in.readInt());
		// readLong uses all 8 bytes of the segment, so the readInt after it would pass the
		// segment's end and must throw SegmentException.
		in.readLong();
		try {
			in.readInt();
			fail("read past the end of the segment");
		} catch (SegmentException expected) {
		}
	}
}
