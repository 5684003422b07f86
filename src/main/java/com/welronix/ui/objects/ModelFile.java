/*
 * Loads a binary mesh resource and offers its vertex and index bytes in several layouts. load
 * opens the resource, checks a six-byte signature and a version, then reads either a fixed-layout
 * header (versions 0 and 1) or a list of attribute records (version 2) into the layout fields, and
 * readModelData pulls in the interleaved vertex block and then the index block. The layout fields
 * (per-attribute size, type, offset and scale, plus vertexSize and indexSize) are shared state
 * that the getters, the extents scan and repack use to index packedVertexData, so they must match
 * the bytes. Getters expose direct buffers, tightly packed per-attribute arrays and bounding
 * extents, each computed on first use and cached. repack builds a second model with another
 * layout, copying bytes where an attribute is unchanged and converting values through
 * little-endian streams otherwise.
 */
package com.welronix.ui.objects;

import com.welronix.system.ResourceLoader;
import com.welronix.util.LittleEndianDataInputStream;
import com.welronix.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ModelFile {
	public static final int DATA_TYPE_NONE = 0;
	public static final int DATA_TYPE_BYTE = 1;
	public static final int DATA_TYPE_SHORT = 2;
	public static final int DATA_TYPE_FLOAT = 3;
	/**
	 * Byte size of one component, indexed by the DATA_TYPE_* constants; e.g. DATA_TYPE_SHORT (2)
	 * gives 2 bytes, so a 3-component short position takes 6 bytes.
	 */
	static final int[] DATA_TYPE_TO_SIZE_ARRAY = new int[] {0, 1, 2, 4};

	/**
	 * Vertex type codes combine bits: position 1, normal 2, texture 4, so 7 is 1|2|4. Only 1, 3, 5
	 * and 7 are accepted by loadDataFromCMDL1.
	 */
	public static final int VERTEX_TYPE_POSITION = 1;
	public static final int VERTEX_TYPE_NORMAL = 2;
	public static final int VERTEX_TYPE_POSITION_NORMAL = 3;
	public static final int VERTEX_TYPE_TEXTURE = 4;
	public static final int VERTEX_TYPE_POSITION_TEXTURE = 5;
	public static final int VERTEX_TYPE_POSITION_NORMAL_TEXTURE = 7;

	/**
	 * Decides whether loaded 16-bit data, which is stored low byte first, must be byte-swapped
	 * into native order, and whether the short-to-float rescale in swapVertexEndianIfNecessary can
	 * run at all.
	 */
	private static final boolean IS_LITTLE_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
	/**
	 * Four zero bytes, enough for one component of the widest type (float); convertData repeats it
	 * with a source stride of 0 to zero-fill components the source lacks.
	 */
	private static final byte[] ZERO = {0, 0, 0, 0};
	
	/**
	 * Multiplier used by repack when normals change type, indexed [old type][new type] by
	 * DATA_TYPE_*; e.g. byte to short is 256, so a byte normal 64 becomes 16384, and short to byte
	 * is 1/256. Row and column 0 (DATA_TYPE_NONE) are all zero.
	 */
	static float[][] NORMAL_RESCALE_FACTORS = new float[][] {
		{0, 0, 0, 0},
		{0, 1, 256, 1/127f},
		{0, 1/256f, 1, 1/32767f},
		{0, 127, 32767, 1}
	};
	
	/**
	 * Attribute kind codes found in a version 2 attribute record; colors have no case in
	 * loadDataFromCMDL2 and are skipped there.
	 */
	private static final int STANDARD_ATTRIBUTE_POSITION = 0;
	private static final int STANDARD_ATTRIBUTE_TEXTURE_COORDINATES = 1;
	private static final int STANDARD_ATTRIBUTE_NORMALS = 2;
	private static final int STANDARD_ATTRIBUTE_COLORS = 3;
	
	int vertexCount;
	int indexCount;

	/**
	 * Bytes per vertex in packedVertexData, and bytes per index (1 or 2) in indexData.
	 */
	int vertexSize;
	int indexSize;

	boolean hasNormalData;
	boolean hasPositionData;
	boolean hasTextureData;
	
	/**
	 * Per-attribute layout of packedVertexData: component count, DATA_TYPE_* code, byte offset
	 * within a vertex, and for positions and textures a factor that turns stored values into real
	 * ones (a stored short 512 times 1/256 gives 2.0).
	 */
	int positionSize;
	int positionType;
	int positionOffset;
	float positionScaleFactor;

	int normalSize;
	int normalType;
	int normalOffset;

	int textureSize;
	int textureType;
	int textureOffset;
	float textureScaleFactor;

	/**
	 * Vertex data lives either interleaved in packedVertexData or, for a model made by repack
	 * without the packed layout, in the three per-attribute arrays; for a packed model those
	 * arrays act as caches filled by the getters.
	 */
	private byte[] packedVertexData;
	private byte[] indexData;
	private byte[] positionData;
	private byte[] normalData;
	private byte[] textureData;

	/**
	 * Direct buffers built on first request from the byte arrays and reused afterwards.
	 */
	private ByteBuffer vertexBuffer;
	private ByteBuffer indexBuffer;

	/**
	 * Bounding box of the positions; extentsValid is set when a version 2 header supplies it or
	 * after recalculateExtents, and is copied by repack.
	 */
	private float minX, maxX, minY, maxY, minZ, maxZ;
	private boolean extentsValid;

	/**
	 * Returns null when the resource is missing, is not a model, has an unsupported version or
	 * layout, is truncated, or when reading throws an IOException, which is logged.
	 */
	public static ModelFile load(String name) {
		ModelFile model = new ModelFile();
		try {
			if (model.loadDataFromCMDL(name)) {
				return model;
			}
		} catch (IOException e) {
			Log.tagE("ModelFile", "Error while reading %s", e, name);
		}
		return null;
	}

	private boolean loadDataFromCMDL(String name) throws IOException {
		// A null stream means the resource was not found; that case is reported by the return
		// value, not by an exception.
		InputStream inputStream = ResourceLoader.getInstance().loadResourceNamed(name);
		if (inputStream == null) {
			Log.tagW("Model", "couldn't find file %s", name);
			return false;
		}
		
		LittleEndianDataInputStream input = new LittleEndianDataInputStream(inputStream);

		// The six-byte signature must match exactly before anything else is read.
		byte[] magic = new byte[6];
		input.read(magic);
		if (magic[0] != 'C' || magic[1] != 'M' || magic[2] != 'd' || magic[3] != 'l' || magic[4] != 'i' || magic[5] != 'P') {
			Log.tagW("ModelFile", "%s is not a model file.", name);
			input.close();
			return false;
		}

		boolean success;
		try {
			// Versions 0 and 1 share the fixed-layout reader, differing only in whether a texture
			// scale is stored; version 2 describes its attributes explicitly.
			int version = input.readUnsignedShort();
			if (version > 2) {
				Log.tagW("ModelFile", "%s: Unsupported model version %d", name, version);
				input.close();
				return false;
			}
			success = (version == 2) ? loadDataFromCMDL2(input, name) : loadDataFromCMDL1(input, name, version);
		} finally {
			try {
				input.close();
			} catch (IOException e) {}
		}
		return success;
	}

	/**
	 * Reads the fixed header of versions 0 and 1 (vertex type, position scale, texture scale from
	 * version 1 on, vertex count, index count), sets the layout for the vertex type, then reads
	 * the vertex and index bytes. The layout values set here describe all-short data;
	 * swapVertexEndianIfNecessary later rewrites them for types 3 and 7.
	 */
	private boolean loadDataFromCMDL1(DataInput input, String name, int version) throws IOException {
		int vertexType = input.readUnsignedShort();
		positionScaleFactor = input.readFloat();
		if (version > 0) {
			textureScaleFactor = input.readFloat();
		} else {
			// Version 0 files carry no texture scale, so a fixed 1/4096 is used.
			textureScaleFactor = 1/4096.0f;
		}
		// Read as unsigned 16 bits, so a model has at most 65535 vertices.
		vertexCount = input.readUnsignedShort();
		indexCount = input.readInt();
		switch (vertexType) {
		case VERTEX_TYPE_POSITION:
			// Three position shorts: 3 x 2 = 6 bytes per vertex.
			vertexSize = 6;
			hasPositionData = true;
			hasNormalData = false;
			hasTextureData = false;
			positionSize = 3;
			normalSize = 0;
			textureSize = 0;
			positionType = DATA_TYPE_SHORT;
			normalType = DATA_TYPE_SHORT;
			textureType = DATA_TYPE_SHORT;
			positionOffset = 0;
			break;
		case VERTEX_TYPE_POSITION_NORMAL:
			// Three position shorts plus three normal shorts: 12 bytes per vertex.
			vertexSize = 12;
			hasPositionData = true;
			hasNormalData = true;
			hasTextureData = false;
			positionSize = 3;
			normalSize = 3;
			textureSize = 0;
			positionType = DATA_TYPE_SHORT;
			normalType = DATA_TYPE_SHORT;
			textureType = DATA_TYPE_SHORT;
			positionOffset = 0;
			normalOffset = 2;
			break;
		case VERTEX_TYPE_POSITION_TEXTURE:
			// Three position shorts plus two texture shorts: 10 bytes per vertex.
			vertexSize = 10;
			hasPositionData = true;
			hasNormalData = false;
			hasTextureData = true;
			positionSize = 3;
			normalSize = 0;
			textureSize = 2;
			positionType = DATA_TYPE_SHORT;
			normalType = DATA_TYPE_SHORT;
			textureType = DATA_TYPE_SHORT;
			positionOffset = 0;
			normalOffset = 2;
			textureOffset = 4;
			break;
		case VERTEX_TYPE_POSITION_NORMAL_TEXTURE:
			// 3 + 3 + 2 shorts: 16 bytes per vertex.
			vertexSize = 16;
			hasPositionData = true;
			hasNormalData = true;
			hasTextureData = true;
			positionSize = 3;
			normalSize = 3;
			textureSize = 2;
			positionType = DATA_TYPE_SHORT;
			normalType = DATA_TYPE_SHORT;
			textureType = DATA_TYPE_SHORT;
			positionOffset = 0;
			normalOffset = 2;
			textureOffset = 4;
			break;
		// Any other code, including 2 and 4 which lack positions, ends the load.
		default:
			Log.tagW("Model", "%s: Unsupported vertex format: %d", name, vertexType);
			return false;
		}

		// The cast relies on the DataInput handed over by loadDataFromCMDL also being an
		// InputStream; any other DataInput would throw ClassCastException.
		return readModelData((InputStream) input, name, vertexType);
	}

	/**
	 * For types 7 and 3, widens each vertex: each position short, read low byte first and
	 * multiplied by positionScaleFactor, becomes a float written low byte first, and each normal
	 * short keeps only its high byte; the layout fields are then updated to match, with
	 * positionScaleFactor reset to 1 because the scale is already applied. Other types are only
	 * byte-swapped in pairs on big-endian hosts. vertexDataSize is the size before widening.
	 */
	private void swapVertexEndianIfNecessary(int vertexDataSize, int vertexType) {
		if (vertexType == VERTEX_TYPE_POSITION_NORMAL_TEXTURE) {
			// Positions are rescaled from shorts into floats.
			byte[] newData = new byte[vertexCount * 20];
			if (IS_LITTLE_ENDIAN) {
				for (int i=0; i < vertexCount; i++) {
					int componentReadOffset = i * 16;
					int componentWriteOffset = i * 20;
					// Example: stored bytes 0x00, 0x01 make the short 256; with
					// positionScaleFactor 0.5 the float is 128.0, whose bits go to offsets 0 to 3.
					int rescaledComponent = Float.floatToIntBits(((short) ((packedVertexData[componentReadOffset] & 0xFF) | (packedVertexData[componentReadOffset + 1] << 8))) * positionScaleFactor);
					newData[componentWriteOffset] = (byte) rescaledComponent;
					newData[componentWriteOffset + 1] = (byte) (rescaledComponent >>> 8);
					newData[componentWriteOffset + 2] = (byte) (rescaledComponent >>> 16);
					newData[componentWriteOffset + 3] = (byte) (rescaledComponent >>> 24);
					rescaledComponent = Float.floatToIntBits(((short) ((packedVertexData[componentReadOffset + 2] & 0xFF) | (packedVertexData[componentReadOffset + 3] << 8))) * positionScaleFactor);
					newData[componentWriteOffset + 4] = (byte) rescaledComponent;
					newData[componentWriteOffset + 5] = (byte) (rescaledComponent >>> 8);
					newData[componentWriteOffset + 6] = (byte) (rescaledComponent >>> 16);
					newData[componentWriteOffset + 7] = (byte) (rescaledComponent >>> 24);
					rescaledComponent = Float.floatToIntBits(((short) ((packedVertexData[componentReadOffset + 4] & 0xFF) | (packedVertexData[componentReadOffset + 5] << 8))) * positionScaleFactor);
					newData[componentWriteOffset + 8] = (byte) rescaledComponent;
					newData[componentWriteOffset + 9] = (byte) (rescaledComponent >>> 8);
					newData[componentWriteOffset + 10] = (byte) (rescaledComponent >>> 16);
					newData[componentWriteOffset + 11] = (byte) (rescaledComponent >>> 24);
					// Offsets 7, 9 and 11 are the high bytes of the three normal shorts at 6..11,
					// so a normal of 32767 (bytes 0xFF, 0x7F) becomes the byte 127. Offset 15
					// stays zero as padding.
					newData[componentWriteOffset + 12] = packedVertexData[componentReadOffset + 7];
					newData[componentWriteOffset + 13] = packedVertexData[componentReadOffset + 9];
					newData[componentWriteOffset + 14] = packedVertexData[componentReadOffset + 11];
					// Source bytes 12..15 are the two texture shorts, moved as is to 16..19.
					newData[componentWriteOffset + 16] = packedVertexData[componentReadOffset + 12];
					newData[componentWriteOffset + 17] = packedVertexData[componentReadOffset + 13];
					newData[componentWriteOffset + 18] = packedVertexData[componentReadOffset + 14];
					newData[componentWriteOffset + 19] = packedVertexData[componentReadOffset + 15];
				}
			} else {
				throw new UnsupportedOperationException("Big endian not supported on old devices that force me to rescale vertices since all the current known ones are little endian!");
			}
			positionScaleFactor = 1.0f;
			positionType = DATA_TYPE_FLOAT;
			vertexSize = 20;
			normalType = DATA_TYPE_BYTE;
			normalOffset = 12;
			textureOffset = 16;
			packedVertexData = newData;
		} else if (vertexType == VERTEX_TYPE_POSITION_NORMAL) {
			// Positions are rescaled from shorts into floats.
			byte[] newData = new byte[vertexCount * 16];
			if (IS_LITTLE_ENDIAN) {
				for (int i=0; i < vertexCount; i++) {
					int componentReadOffset = i * 12;
					int componentWriteOffset = i * 16;
					int rescaledComponent = Float.floatToIntBits(((short) ((packedVertexData[componentReadOffset] & 0xFF) | (packedVertexData[componentReadOffset + 1] << 8))) * positionScaleFactor);
					newData[componentWriteOffset] = (byte) rescaledComponent;
					newData[componentWriteOffset + 1] = (byte) (rescaledComponent >>> 8);
					newData[componentWriteOffset + 2] = (byte) (rescaledComponent >>> 16);
					newData[componentWriteOffset + 3] = (byte) (rescaledComponent >>> 24);
					rescaledComponent = Float.floatToIntBits(((short) ((packedVertexData[componentReadOffset + 2] & 0xFF) | (packedVertexData[componentReadOffset + 3] << 8))) * positionScaleFactor);
					newData[componentWriteOffset + 4] = (byte) rescaledComponent;
					newData[componentWriteOffset + 5] = (byte) (rescaledComponent >>> 8);
					newData[componentWriteOffset + 6] = (byte) (rescaledComponent >>> 16);
					newData[componentWriteOffset + 7] = (byte) (rescaledComponent >>> 24);
					rescaledComponent = Float.floatToIntBits(((short) ((packedVertexData[componentReadOffset + 4] & 0xFF) | (packedVertexData[componentReadOffset + 5] << 8))) * positionScaleFactor);
					newData[componentWriteOffset + 8] = (byte) rescaledComponent;
					newData[componentWriteOffset + 9] = (byte) (rescaledComponent >>> 8);
					newData[componentWriteOffset + 10] = (byte) (rescaledComponent >>> 16);
					newData[componentWriteOffset + 11] = (byte) (rescaledComponent >>> 24);
					newData[componentWriteOffset + 12] = packedVertexData[componentReadOffset + 7];
					newData[componentWriteOffset + 13] = packedVertexData[componentReadOffset + 9];
					newData[componentWriteOffset + 14] = packedVertexData[componentReadOffset + 11];
				}
			} else {
				throw new UnsupportedOperationException("Big endian not supported on old devices that force me to rescale vertices since all the current known ones are little endian!");
			}
			positionScaleFactor = 1.0f;
			positionType = DATA_TYPE_FLOAT;
			vertexSize = 16;
			normalType = DATA_TYPE_BYTE;
			normalOffset = 12;
			packedVertexData = newData;
		} else {
			// Just swap to big endian.
			if (!IS_LITTLE_ENDIAN) {
				// Treats the whole vertex block as 16-bit values, which matches the all-short
				// layouts of types 1 and 5; version 2 data also arrives here, as type 0.
				for (int i=0; i < vertexDataSize; i+=2) {
					byte tmp = packedVertexData[i];
					packedVertexData[i] = packedVertexData[i+1];
					packedVertexData[i+1] = tmp;
				}
			}
		}
	}
	
	/**
	 * Byte indices need no swap; two-byte indices are swapped only on big-endian hosts.
	 */
	private void swapIndexEndianIfNecessary(int indexDataSize) {
		// Just swap to big endian if we're swapping shorts
		if (!IS_LITTLE_ENDIAN && indexSize == 2) {
			for (int i=0; i < indexDataSize; i+=2) {
				byte tmp = indexData[i];
				indexData[i] = indexData[i+1];
				indexData[i+1] = tmp;
			}
		}
	}

	/**
	 * Reads vertexSize * vertexCount vertex bytes, then indexSize * indexCount index bytes, in
	 * that order, converting each block right after it is read. A single read must deliver the
	 * whole block; a shorter count fails the load and nulls that array.
	 */
	private boolean readModelData(InputStream input, String name, int vertexType) throws IOException {
		// Indices are one byte while every vertex number fits in 0..255: 256 vertices give 1-byte
		// indices, 257 give 2-byte ones.
		indexSize = vertexCount > 256 ? 2 : 1;
		int vertexDataSize = vertexSize * vertexCount;
		int indexDataSize = indexSize * indexCount;

		packedVertexData = new byte[vertexDataSize];
		if (input.read(packedVertexData) != vertexDataSize) {
			Log.tagW("ModelFile", "%s: Unable to read all vertices", name);
			input.close();
			packedVertexData = null;
			return false;
		}
		// Runs after the layout is set and before the index read, and may replace packedVertexData
		// and rewrite vertexSize and the offsets for types 3 and 7.
		swapVertexEndianIfNecessary(vertexDataSize, vertexType);

		indexData = new byte[indexDataSize];
		if (input.read(indexData) != indexDataSize) {
			Log.tagW("ModelFile", "%s: Unable to read all indices", name);
			input.close();
			indexData = null;
			return false;
		}
		swapIndexEndianIfNecessary(indexDataSize);

		input.close();
		return true;
	}

	/**
	 * Reads a version 2 header (a body size counting the bytes after itself, vertex size,
	 * attribute count, vertex count, index count), then one record per attribute. Each record's
	 * own size lets the loop skip bytes it does not read, so longer records and unknown kinds are
	 * passed over.
	 */
	private boolean loadDataFromCMDL2(DataInput input, String name) throws IOException {
		int bodySize = input.readUnsignedShort();
		vertexSize = input.readUnsignedByte();
		int attribCount = input.readUnsignedByte();
		vertexCount = input.readUnsignedShort();
		indexCount = input.readInt();

		// The five fields after bodySize take 1 + 1 + 2 + 4 = 8 bytes; any remainder of a larger
		// body is skipped.
		if (bodySize > 8) {
			input.skipBytes(bodySize - 8);
		}
		
		for (int i = 0; i < attribCount; i++) {
			int attribSize = input.readUnsignedShort();
			int attribType = input.readUnsignedByte();
			int size = input.readUnsignedByte();
			int dataType = input.readUnsignedByte();
			int offset = input.readUnsignedByte();
			float scale = input.readFloat();

			// Fixed record part: size 2, kind 1, component count 1, data type 1, offset 1, scale 4
			// = 10 bytes, later grown by any extents read.
			int readSize = 10;
			int tmpDataType = 0;
			switch (attribType) {
				case STANDARD_ATTRIBUTE_POSITION:
					tmpDataType = getAttributeType(dataType);
					// positionType is set even for an unknown data type, becoming DATA_TYPE_NONE,
					// while hasPositionData stays unchanged.
					positionType = tmpDataType;
					if (tmpDataType != DATA_TYPE_NONE) {
						hasPositionData = true;
						positionSize = size;
						positionOffset = offset;
						positionScaleFactor = scale;
						// Each present axis is followed by its min and max in the attribute's own
						// type; e.g. three float axes add 3 x 2 x 4 = 24 bytes, making readSize
						// 34. Any size above 0 marks the extents as known.
						if (size > 0) {
							minX = readMaxima(input, tmpDataType);
							maxX = readMaxima(input, positionType);
							readSize += DATA_TYPE_TO_SIZE_ARRAY[positionType] * 2;
							extentsValid = true;
						}
						if (positionSize > 1) {
							minY = readMaxima(input, positionType);
							maxY = readMaxima(input, positionType);
							readSize += DATA_TYPE_TO_SIZE_ARRAY[positionType] * 2;
						}
						if (positionSize > 2) {
							minZ = readMaxima(input, positionType);
							maxZ = readMaxima(input, positionType);
							readSize += DATA_TYPE_TO_SIZE_ARRAY[positionType] * 2;
						}
					}
					break;
				case STANDARD_ATTRIBUTE_TEXTURE_COORDINATES:
					tmpDataType = getAttributeType(dataType);
					textureType = tmpDataType;
					if (tmpDataType != DATA_TYPE_NONE) {
						hasTextureData = true;
						textureSize = size;
						textureOffset = offset;
						textureScaleFactor = scale;
					}
					break;
				case STANDARD_ATTRIBUTE_NORMALS:
					// Normal records carry a scale too, but it is not kept; repack uses
					// NORMAL_RESCALE_FACTORS for normals instead.
					tmpDataType = getAttributeType(dataType);
					normalType = tmpDataType;
					if (tmpDataType != DATA_TYPE_NONE) {
						hasNormalData = true;
						normalSize = size;
						normalOffset = offset;
					}
					break;
				default:
					Log.tagW("ModelFile", "attribute kind %d is presently unsupported", attribType);
					break;
			}

			// Skips whatever the record holds beyond what was read, whatever its kind.
			if (attribSize > readSize) {
				input.skipBytes(attribSize - readSize);
			}
		}

		// Vertex type 0 selects the plain pairwise swap branch in swapVertexEndianIfNecessary.
		return readModelData((InputStream) input, name, 0);
	}

	public int getVertexCount() {
		return vertexCount;
	}

	public int getIndexCount() {
		return indexCount;
	}

	/**
	 * Copies packedVertexData into a direct buffer once; later calls reuse it and rewind it to
	 * position 0. Needs packedVertexData, which a repack without the packed layout leaves null.
	 */
	public Buffer getVertexBuffer() {
		if (vertexBuffer == null) {
			vertexBuffer = ByteBuffer.allocateDirect(packedVertexData.length);
			vertexBuffer.put(packedVertexData);
		}
		return ((Buffer) vertexBuffer).rewind();
	}

	/**
	 * Index bytes are copied once in their stored form, one or two bytes per index as indexSize
	 * says.
	 */
	public Buffer getIndexBuffer() {
		if (indexBuffer == null) {
			indexBuffer = ByteBuffer.allocateDirect(indexData.length);
			indexBuffer.put(indexData);
		}
		return ((Buffer) indexBuffer).rewind();
	}

	/**
	 * Each extent getter computes all six values on first use when the header did not supply them.
	 */
	public float getMinX() {
		if (!extentsValid) {
			recalculateExtents();
		}
		return minX;
	}

	public float getMaxX() {
		if (!extentsValid) {
			recalculateExtents();
		}
		return maxX;
	}

	public float getMinY() {
		if (!extentsValid) {
			recalculateExtents();
		}
		return minY;
	}

	public float getMaxY() {
		if (!extentsValid) {
			recalculateExtents();
		}
		return maxY;
	}

	public float getMinZ() {
		if (!extentsValid) {
			recalculateExtents();
		}
		return minZ;
	}

	public float getMaxZ() {
		if (!extentsValid) {
			recalculateExtents();
		}
		return maxZ;
	}

	/**
	 * Scans every vertex, reading three position components in positionType, from positionData
	 * when it exists (tightly packed, nothing to skip) or else from packedVertexData starting at
	 * positionOffset and skipping the rest of each vertex. Example: after widening type 7,
	 * vertexSize 20 minus 3 floats of 4 bytes gives a skip of 8. Three components are read
	 * whatever positionSize is.
	 */
	private void recalculateExtents() {
		LittleEndianDataInputStream stream;
		int skipAmount;
		if (positionData != null) {
			stream = new LittleEndianDataInputStream(new ByteArrayInputStream(positionData));
			skipAmount = 0;
		} else {
			stream = new LittleEndianDataInputStream(new ByteArrayInputStream(packedVertexData, positionOffset, packedVertexData.length - positionOffset));
			skipAmount = vertexSize - DATA_TYPE_TO_SIZE_ARRAY[positionType] * 3;
		}

		// With zero vertices these start values are stored unchanged, so each min ends above its
		// max.
		float minX = Float.MAX_VALUE;
		float minY = Float.MAX_VALUE;
		float minZ = Float.MAX_VALUE;
		float maxX = -Float.MAX_VALUE;
		float maxY = -Float.MAX_VALUE;
		float maxZ = -Float.MAX_VALUE;
		try {
			for (int i=0; i < vertexCount; i++) {
				float x = readMaxima(stream, positionType);
				float y = readMaxima(stream, positionType);
				float z = readMaxima(stream, positionType);
				stream.skip(skipAmount);

				if (x < minX) minX = x;
				if (x > maxX) maxX = x;
				if (y < minY) minY = y;
				if (y > maxY) maxY = y;
				if (z < minZ) minZ = z;
				if (z > maxZ) maxZ = z;
			}
			stream.close();
		} catch (IOException e) {
			// should not be thrown since the stream is looking at a ByteArrayInputStream
			Log.tagE("ModelFile", "Unlikely error occurred when computing extents.", e);
			// Returning before the assignments leaves extentsValid false, so the next getter tries
			// again.
			return;
		}
		this.minX = minX;
		this.maxX = maxX;
		this.minY = minY;
		this.maxY = maxY;
		this.minZ = minZ;
		this.maxZ = maxZ;
		this.extentsValid = true;
	}

	/**
	 * Reads one value of the given type as a float; DATA_TYPE_NONE or any unknown code reads
	 * nothing and yields 0.
	 */
	private static float readMaxima(DataInput input, int type) throws IOException {
		switch (type) {
			case DATA_TYPE_BYTE:
				return input.readByte(); // Unfortunate this gets sign extended, but we do this during processing only, so it's worth the simplicity.
			case DATA_TYPE_SHORT:
				return input.readShort(); // Same goes for this guy ;)
			case DATA_TYPE_FLOAT:
				return input.readFloat();
		}
		return 0;
	}

	/**
	 * Copies rowCount blocks of numBytes from a contiguous source into the destination every
	 * srcStride bytes, so here srcStride is the destination step. Example: numBytes 12, srcStride
	 * 20, rowCount 3 writes at outputOffset, +20 and +40.
	 */
	private static final void copyBlocksWithOffset(byte[] outputBuffer, int outputOffset, byte[] inputBuffer,
			int inputOffset, int numBytes, int srcStride, int rowCount) {
		int startDstIndex = outputOffset;
		while (startDstIndex < outputOffset + (rowCount * srcStride)) {
			System.arraycopy(inputBuffer, inputOffset, outputBuffer, startDstIndex, numBytes);
			startDstIndex += srcStride;
			inputOffset += numBytes;
		}
	}

	/**
	 * Reverse of copyBlocksWithOffset: reads blocks every srcStride bytes and writes them back to
	 * back. Example: pulling 6-byte positions out of 16-byte vertices reads at inputOffset, +16,
	 * +32 and writes at 0, 6, 12.
	 */
	private static final void copyOffsetBlocks(byte[] outputBuffer, int outputOffset, byte[] inputBuffer,
			int inputOffset, int numBytes, int srcStride, int rowCount) {
		int startDstIndex = outputOffset;
		while (startDstIndex < outputOffset + (rowCount * numBytes)) {
			System.arraycopy(inputBuffer, inputOffset, outputBuffer, startDstIndex, numBytes);
			startDstIndex += numBytes;
			inputOffset += srcStride;
		}
	}

	/**
	 * Strided on both sides, rowCount blocks in all; a srcStride of 0 repeats the same source
	 * block, which convertData uses with ZERO.
	 */
	private static final void copyOffsetBlocksWithOffset(byte[] outputBuffer, int outputOffset, byte[] inputBuffer,
			int inputOffset, int numBytes, int srcStride, int dstStride, int rowCount) {
		int startDstIndex = outputOffset;
		while (startDstIndex < outputOffset + (rowCount * dstStride)) {
			System.arraycopy(inputBuffer, inputOffset, outputBuffer, startDstIndex, numBytes);
			startDstIndex += dstStride;
			inputOffset += srcStride;
		}
	}

	/** @hide */
	@Deprecated
	private static final void copyAndPadOffsetBlocksWithOffset(byte[] outputBuffer, int outputOffset, byte[] inputBuffer,
			int inputOffset, int numBytes, int padAmount, int srcStride, int dstStride, int rowCount) {
		int startDstIndex = outputOffset;
		while (startDstIndex < outputOffset + (rowCount * dstStride)) {
			System.arraycopy(inputBuffer, inputOffset, outputBuffer, startDstIndex, numBytes - padAmount);
			startDstIndex += dstStride;
			inputOffset += srcStride;
		}
	}

	/**
	 * Extracts positions into a tightly packed array on first call and returns that same array
	 * afterwards, so changes by the caller show up in later calls and in repack. Its size is
	 * vertexCount * positionSize * bytes per component: 100 vertices of 3 floats give 1200 bytes.
	 */
	public byte[] getPositionData() {
		if (positionData == null) {
			positionData = new byte[vertexCount * positionSize * DATA_TYPE_TO_SIZE_ARRAY[positionType]];
			copyOffsetBlocks(positionData, 0, packedVertexData, positionOffset,
					positionSize * DATA_TYPE_TO_SIZE_ARRAY[positionType], vertexSize, vertexCount);
		}
		return positionData;
	}

	/**
	 * The target needs room from offset for the whole tightly packed block; it comes from the
	 * cache when present, else straight from packedVertexData without filling the cache.
	 */
	public void getPositionData(byte[] data, int offset) {
		if (positionData != null) {
			System.arraycopy(positionData, 0, data, offset, vertexCount * positionSize * DATA_TYPE_TO_SIZE_ARRAY[positionType]);
		} else {
			copyOffsetBlocks(data, offset, packedVertexData, positionOffset,
					positionSize * DATA_TYPE_TO_SIZE_ARRAY[positionType], vertexSize, vertexCount);
		}
	}

	/**
	 * Same extraction for normals; when normalSize is 0 the result is an empty array.
	 */
	public byte[] getNormalData() {
		if (normalData == null) {
			normalData = new byte[vertexCount * normalSize * DATA_TYPE_TO_SIZE_ARRAY[normalType]];
			copyOffsetBlocks(normalData, 0, packedVertexData, normalOffset,
					normalSize * DATA_TYPE_TO_SIZE_ARRAY[normalType], vertexSize, vertexCount);
		}
		return normalData;
	}

	public void getNormalData(byte[] data, int offset) {
		if (normalData != null) {
			System.arraycopy(normalData, 0, data, offset, vertexCount * normalSize * DATA_TYPE_TO_SIZE_ARRAY[normalType]);
		} else {
			copyOffsetBlocks(data, offset, packedVertexData, normalOffset,
					normalSize * DATA_TYPE_TO_SIZE_ARRAY[normalType], vertexSize, vertexCount);
		}
	}

	/**
	 * Same extraction for texture coordinates, cached in textureData.
	 */
	public byte[] getTextureData() {
		if (textureData == null) {
			textureData = new byte[vertexCount * textureSize * DATA_TYPE_TO_SIZE_ARRAY[textureType]];
			copyOffsetBlocks(textureData, 0, packedVertexData, textureOffset,
					textureSize * DATA_TYPE_TO_SIZE_ARRAY[textureType], vertexSize, vertexCount);
		}
		return textureData;
	}

	public void getTextureData(byte[] data, int offset) {
		if (textureData != null) {
			System.arraycopy(textureData, 0, data, offset, vertexCount * textureSize * DATA_TYPE_TO_SIZE_ARRAY[textureType]);
		} else {
			copyOffsetBlocks(data, offset, packedVertexData, textureOffset,
					textureSize * DATA_TYPE_TO_SIZE_ARRAY[textureType], vertexSize, vertexCount);
		}
	}

	/**
	 * Returns the internal array itself, not a copy.
	 */
	public byte[] getIndexData() {
		return indexData;
	}

	public void getIndexData(byte[] data, int offset) {
		System.arraycopy(indexData, 0, data, offset, indexData.length);
	}
	
	/**
	 * Converts rowCount rows from one component type to another by reading source components as
	 * floats, multiplying by scale and writing the destination type, all little-endian. Rows are
	 * built in a scratch stream padded with zeros to dstStride, then only the component bytes of
	 * each row are copied into outputBuffer, so bytes of other attributes interleaved in the same
	 * vertex stay untouched.
	 */
	private static void convertArrays(byte[] outputBuffer, int outputOffset, byte[] inputBuffer,
			int inputOffset, int dstNumComponents, int srcNumComponents, int dstType, int srcType,
			int dstStride, int srcStride, int rowCount, float scale) throws IOException {
		
		ByteArrayInputStream inputStream = new ByteArrayInputStream(inputBuffer, inputOffset, inputBuffer.length - inputOffset);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(outputBuffer.length - outputOffset);
		SingleTypeDataInputStream input = new SingleTypeDataInputStream(inputStream, srcType);
		SingleTypeDataOutputStream output = new SingleTypeDataOutputStream(outputStream, dstType);
		// Bytes per row beyond the components; e.g. a 16-byte stride holding 3 shorts leaves 10
		// bytes to skip.
		int inputPadding = srcStride - DATA_TYPE_TO_SIZE_ARRAY[srcType] * srcNumComponents;
		int outputPadding = dstStride - DATA_TYPE_TO_SIZE_ARRAY[dstType] * dstNumComponents;
		byte[] padIt = null;
		if (outputPadding > 0) {
			padIt = new byte[outputPadding];
		}

		// With at least as many source components, dstNumComponents values are read per row;
		// otherwise all source values are read and the missing ones written as 0.
		if (srcNumComponents >= dstNumComponents) {
			for (int i = 0; i < rowCount; i++) {
				for (int j = 0; j < dstNumComponents; j++) {
					output.writeSingleType(input.readSingleType() * scale);
				}
				if (inputPadding > 0) {
					input.skipBytes(inputPadding);
				}
				if (outputPadding > 0) {
					output.write(padIt);
				}
			}
		} else {
			for (int i = 0; i < rowCount; i++) {
				for (int j = 0; j < srcNumComponents; j++) {
					output.writeSingleType(input.readSingleType() * scale);
				}
				for (int j = srcNumComponents; j < dstNumComponents; j++) {
					output.writeSingleType(0);
				}
				if (inputPadding > 0) {
					input.skipBytes(inputPadding);
				}
				if (outputPadding > 0) {
					output.write(padIt);
				}
			}
		}
		// Both strides are dstStride because the scratch rows were already laid out with that
		// stride.
		copyOffsetBlocksWithOffset(outputBuffer, outputOffset, outputStream.toByteArray(), 0,
				DATA_TYPE_TO_SIZE_ARRAY[dstType] * dstNumComponents, dstStride, dstStride, rowCount);
		
		input.close();
		output.close();
	}

	/**
	 * Chooses how to move one attribute: nothing when the destination has no components or type,
	 * zero fill when the source has none, raw byte copies when the type matches and scale is 1,
	 * and element conversion otherwise. An IOException during conversion is logged, leaving the
	 * output partly written.
	 */
	private static void convertData(byte[] outputBuffer, int outputOffset, byte[] inputBuffer,
			int inputOffset, int srcNumComponents, int dstNumComponents, int srcType, int dstType,
			int srcStride, int dstStride, int rowCount, float scale) {
		if (dstNumComponents == 0 || dstType == DATA_TYPE_NONE) {
			// rowCount and scale get ignored here, don't worry about it though.
			return;
		}
		
		if (srcNumComponents == 0 || srcType == DATA_TYPE_NONE) {
			// Each destination component gets its own column of zero bytes, spaced by dstStride,
			// from the 4-byte ZERO block with source stride 0.
			for (int j = 0; j < dstNumComponents; j++) {
				copyOffsetBlocksWithOffset(outputBuffer, outputOffset + j * DATA_TYPE_TO_SIZE_ARRAY[dstType], ZERO, 0,
						DATA_TYPE_TO_SIZE_ARRAY[dstType], 0, dstStride, rowCount);
			}
			return;
		}
		
		if (srcType == dstType && scale == 1.0f) {
			// Extra source components are dropped by copying only the first dstNumComponents of
			// each row.
			if (srcNumComponents > dstNumComponents) {
				copyOffsetBlocksWithOffset(outputBuffer, outputOffset, inputBuffer, inputOffset,
						dstNumComponents * DATA_TYPE_TO_SIZE_ARRAY[dstType], srcStride, dstStride, rowCount);
			} else {
				// With fewer source components, only the source's bytes are copied: 2 shorts into
				// 3 gives numBytes 6 and pad 2, so 4 bytes per row.
				int typeSize = DATA_TYPE_TO_SIZE_ARRAY[dstType];
				copyAndPadOffsetBlocksWithOffset(outputBuffer, outputOffset, inputBuffer, inputOffset,
						dstNumComponents * typeSize, (dstNumComponents - srcNumComponents) * typeSize,
						srcStride, dstStride, rowCount);
			}
		} else {
			try {
				// convertArrays takes destination before source for counts, types and strides, the
				// reverse of this method, and the arguments here are swapped to match.
				convertArrays(outputBuffer, outputOffset, inputBuffer, inputOffset, dstNumComponents,
						srcNumComponents, dstType, srcType, dstStride, srcStride, rowCount, scale);
			} catch (IOException e) {
				Log.tagE("ModelFile", "An error occurred while trying to pack the model data.", e);
			}
		}
	}

	/**
	 * Builds a model with a new vertex layout, scales and index size, handling positions, normals,
	 * textures and indices in turn. Each attribute is copied byte for byte when its type, size and
	 * (for positions and textures) scale are unchanged, otherwise passed to convertData with the
	 * ratio of old to new scale, or a NORMAL_RESCALE_FACTORS entry for normals. The source is this
	 * model's per-attribute array when present, else packedVertexData; the target is one
	 * interleaved array when usePackedLayout is true, else three tightly packed arrays.
	 */
	public ModelFile repack(int newVertexSize, int positionSize, int positionType, int positionOffset, int normalSize,
			int normalType, int normalOffset, int textureSize, int textureType, int textureOffset,
			float newPositionScale, float newTextureScale, int indexSize, boolean usePackedLayout) {
		// usePackedLayout is not compared, so an unchanged layout returns this model whatever the
		// flag says.
		if (newVertexSize == vertexSize && positionSize == this.positionSize && positionType == this.positionType
				&& positionOffset == this.positionOffset && normalSize == this.normalSize
				&& normalType == this.normalType && normalOffset == this.normalOffset
				&& textureSize == this.textureSize && textureType == this.textureType
				&& textureOffset == this.textureOffset && newPositionScale == positionScaleFactor
				&& newTextureScale == textureScaleFactor && indexSize == this.indexSize) {
			return this;
		}

		ModelFile output = new ModelFile();
		output.hasNormalData = normalSize > 0;
		output.hasPositionData = positionSize > 0;
		output.hasTextureData = textureSize > 0;
		output.vertexSize = newVertexSize;
		output.positionSize = positionSize;
		output.positionType = positionType;
		output.positionOffset = positionOffset;
		output.normalSize = normalSize;
		output.normalType = normalType;
		output.normalOffset = normalOffset;
		output.textureSize = textureSize;
		output.textureType = textureType;
		output.textureOffset = textureOffset;
		output.positionScaleFactor = newPositionScale;
		output.textureScaleFactor = newTextureScale;
		output.indexSize = indexSize;
		output.indexCount = indexCount;
		output.vertexCount = vertexCount;
		// Extents are copied as already known; they are not recomputed for the new layout.
		output.extentsValid = extentsValid;
		if (extentsValid) {
			output.minX = minX;
			output.minY = minY;
			output.minZ = minZ;
			output.maxX = maxX;
			output.maxY = maxY;
			output.maxZ = maxZ;
		}
		// Only one storage form is allocated and the other stays null; getVertexBuffer needs the
		// packed form, while the data getters return the separate arrays directly.
		if (usePackedLayout) {
			output.packedVertexData = new byte[vertexCount * newVertexSize];
		} else {
			output.positionData = new byte[positionSize * DATA_TYPE_TO_SIZE_ARRAY[positionType] * vertexCount];
			output.normalData = new byte[normalSize * DATA_TYPE_TO_SIZE_ARRAY[normalType] * vertexCount];
			output.textureData = new byte[textureSize * DATA_TYPE_TO_SIZE_ARRAY[textureType] * vertexCount];
		}
		
		// Positions match only when type, component count and scale are all unchanged; the offset
		// may still differ.
		if (positionType == this.positionType && positionSize == this.positionSize
				&& newPositionScale == positionScaleFactor) {
			if (positionData != null) {
				if (usePackedLayout) {
					copyBlocksWithOffset(output.packedVertexData, positionOffset, positionData, 0,
							positionSize * DATA_TYPE_TO_SIZE_ARRAY[positionType], newVertexSize, vertexCount);
				} else {
					System.arraycopy(positionData, 0, output.positionData, 0,
							DATA_TYPE_TO_SIZE_ARRAY[positionType] * positionSize * vertexCount);
				}
			} else if (usePackedLayout) {
				copyOffsetBlocksWithOffset(output.packedVertexData, positionOffset, packedVertexData, this.positionOffset,
						DATA_TYPE_TO_SIZE_ARRAY[positionType] * positionSize, vertexSize, newVertexSize, vertexCount);
			} else {
				copyOffsetBlocks(output.positionData, 0, packedVertexData, this.positionOffset, positionSize
						* DATA_TYPE_TO_SIZE_ARRAY[positionType], vertexSize, vertexCount);
			}
		} else {
			// Scale ratio example: shorts with scale 1/256 repacked as floats with scale 1 get the
			// factor 1/256, so a stored 512 becomes 2.0.
			if (positionData != null) {
				if (usePackedLayout) {
					convertData(output.packedVertexData, positionOffset, positionData, 0,
							this.positionSize, positionSize, this.positionType,
							positionType, this.positionSize * DATA_TYPE_TO_SIZE_ARRAY[this.positionType],
							newVertexSize, vertexCount, positionScaleFactor / newPositionScale);
				} else {
					convertData(output.positionData, 0, positionData, 0,
							this.positionSize, positionSize, this.positionType,
							positionType, this.positionSize * DATA_TYPE_TO_SIZE_ARRAY[this.positionType],
							positionSize * DATA_TYPE_TO_SIZE_ARRAY[positionType], vertexCount, positionScaleFactor / newPositionScale);
				}
			} else if (usePackedLayout) {
				convertData(output.packedVertexData, positionOffset, packedVertexData, this.positionOffset,
						this.positionSize, positionSize, this.positionType,
						positionType, vertexSize, newVertexSize, vertexCount, positionScaleFactor / newPositionScale);
			} else {
				convertData(output.positionData, 0, packedVertexData, this.positionOffset,
						this.positionSize, positionSize, this.positionType,
						positionType, vertexSize, positionSize * DATA_TYPE_TO_SIZE_ARRAY[positionType],
						vertexCount, positionScaleFactor / newPositionScale);
			}
		}
		
		// Normals have no scale field, so only type and size decide whether bytes can be copied.
		if (normalType == this.normalType && normalSize == this.normalSize) {
			if (normalData != null) {
				if (usePackedLayout) {
					copyBlocksWithOffset(output.packedVertexData, normalOffset, normalData, 0,
							normalSize * DATA_TYPE_TO_SIZE_ARRAY[normalType], newVertexSize, vertexCount);
				} else {
					System.arraycopy(normalData, 0, output.normalData, 0,
							normalSize * DATA_TYPE_TO_SIZE_ARRAY[normalType] * vertexCount);
				}
			} else if (usePackedLayout) {
				copyOffsetBlocksWithOffset(output.packedVertexData, normalOffset, packedVertexData, this.normalOffset,
						normalSize * DATA_TYPE_TO_SIZE_ARRAY[normalType], vertexSize, newVertexSize, vertexCount);
			} else {
				copyOffsetBlocks(output.normalData, 0, packedVertexData, this.normalOffset, normalSize
						* DATA_TYPE_TO_SIZE_ARRAY[normalType], vertexSize, vertexCount);
			}
		} else {
			// The factor is NORMAL_RESCALE_FACTORS[old type][new type]; e.g. short to byte is
			// 1/256, turning 32767 into 127.99, which the byte cast truncates to 127.
			if (normalData != null) {
				if (usePackedLayout) {
					convertData(output.packedVertexData, normalOffset, normalData, 0,
							this.normalSize, normalSize, this.normalType, normalType,
							this.normalSize * DATA_TYPE_TO_SIZE_ARRAY[this.normalType], newVertexSize,
							vertexCount, NORMAL_RESCALE_FACTORS[this.normalType][normalType]);
				} else {
					convertData(output.normalData, 0, normalData, 0,
							this.normalSize, normalSize, this.normalType, normalType,
							this.normalSize * DATA_TYPE_TO_SIZE_ARRAY[this.normalType],
							normalSize * DATA_TYPE_TO_SIZE_ARRAY[normalType], vertexCount,
							NORMAL_RESCALE_FACTORS[this.normalType][normalType]);
				}
			} else if (usePackedLayout) {
				convertData(output.packedVertexData, normalOffset, packedVertexData, this.normalOffset,
						this.normalSize, normalSize, this.normalType, normalType,
						vertexSize, newVertexSize, vertexCount, NORMAL_RESCALE_FACTORS[this.normalType][normalType]);
			} else {
				convertData(output.normalData, 0, packedVertexData, this.normalOffset,
						this.normalSize, normalSize, this.normalType, normalType,
						vertexSize, normalSize * DATA_TYPE_TO_SIZE_ARRAY[normalType],
						vertexCount, NORMAL_RESCALE_FACTORS[this.normalType][normalType]);
			}
		}

		// Textures follow the same rule as positions, using textureScaleFactor.
		if (textureType == this.textureType && textureSize == this.textureSize
				&& newTextureScale == textureScaleFactor) {
			if (textureData != null) {
				if (usePackedLayout) {
					copyBlocksWithOffset(output.packedVertexData, textureOffset, textureData, 0,
							textureSize * DATA_TYPE_TO_SIZE_ARRAY[textureType], newVertexSize, vertexCount);
				} else {
					System.arraycopy(textureData, 0, output.textureData, 0,
							DATA_TYPE_TO_SIZE_ARRAY[textureType] * textureSize * vertexCount);
				}
			} else if (usePackedLayout) {
				copyOffsetBlocksWithOffset(output.packedVertexData, textureOffset, packedVertexData, this.textureOffset,
						textureSize * DATA_TYPE_TO_SIZE_ARRAY[textureType], vertexSize, newVertexSize, vertexCount);
			} else {
				copyOffsetBlocks(output.textureData, 0, packedVertexData, this.textureOffset, textureSize
						* DATA_TYPE_TO_SIZE_ARRAY[textureType], vertexSize, vertexCount);
			}
		} else {
			if (textureData != null) {
				if (usePackedLayout) {
					convertData(output.packedVertexData, textureOffset, textureData, 0,
							this.textureSize, textureSize, this.textureType, textureType,
							this.textureSize * DATA_TYPE_TO_SIZE_ARRAY[this.textureType], newVertexSize,
							vertexCount, textureScaleFactor / newTextureScale);
				} else {
					convertData(output.textureData, 0, textureData, 0,
							this.textureSize, textureSize, this.textureType, textureType,
							this.textureSize * DATA_TYPE_TO_SIZE_ARRAY[this.textureType],
							textureSize * DATA_TYPE_TO_SIZE_ARRAY[textureType], vertexCount,
							textureScaleFactor / newTextureScale);
				}
			} else if (usePackedLayout) {
				convertData(output.packedVertexData, textureOffset, packedVertexData, this.textureOffset,
						this.textureSize, textureSize, this.textureType, textureType,
						vertexSize, newVertexSize, vertexCount, textureScaleFactor / newTextureScale);
			} else {
				convertData(output.textureData, 0, packedVertexData, this.textureOffset,
						this.textureSize, textureSize, this.textureType, textureType, vertexSize,
						textureSize * DATA_TYPE_TO_SIZE_ARRAY[textureType], vertexCount,
						textureScaleFactor / newTextureScale);
			}
		}
		
		// Equal sizes copy indexCount * indexSize bytes as stored.
		if (this.indexSize == indexSize) {
			output.indexData = new byte[indexCount * indexSize];
			System.arraycopy(indexData, 0, output.indexData, 0, indexCount * indexSize);
		} else {
			ByteArrayInputStream inputStream = new ByteArrayInputStream(indexData);
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream(this.indexCount * indexSize);
			try {
				// Narrowing reads each pair with DataInputStream, which is big-endian, so
				// reverseBytes recovers the low-byte-first value and the cast keeps its low 8
				// bits: bytes 0x2A, 0x00 give 42.
				if (indexSize == 1) {
					DataInputStream inputStream2 = new DataInputStream(inputStream);
					for (int i = 0; i < indexCount; i++) {
						outputStream.write((byte) Short.reverseBytes(inputStream2.readShort()));
					}
					inputStream2.close();
				} else {
					// Widening reads an unsigned byte and writes it as a low-byte-first short: 42
					// becomes the bytes 0x2A, 0x00.
					DataOutputStream outputStream2 = new DataOutputStream(outputStream);
					for (int i = 0; i < indexCount; i++) {
						outputStream2.writeShort(Short.reverseBytes((short) inputStream.read()));
					}
					outputStream2.close();
				}
			} catch (IOException e) {
				Log.tagE("ModelFile", "An error occurred while trying to pack the model indices.", e);
			}
			// After an IOException the bytes written so far are still used.
			output.indexData = outputStream.toByteArray();
		}
		return output;
	}
	
	/**
	 * Maps the data type code of a version 2 attribute record to a DATA_TYPE_* constant: 0 to
	 * byte, 1 to short, 6 to float, any other code to NONE.
	 */
	private static int getAttributeType(int attribType) {
		switch (attribType) {
			case 0:
				return DATA_TYPE_BYTE;
			case 1:
				return DATA_TYPE_SHORT;
			case 6:
				return DATA_TYPE_FLOAT;
		}
		return DATA_TYPE_NONE; // Just in case
	}
	
	// Reads little-endian values of a single data type.
	private static class SingleTypeDataInputStream extends DataInputStream {
		private final int dataType;
		
		public SingleTypeDataInputStream(InputStream in, int dataType) {
			super(in);
			this.dataType = dataType;
		}

		/**
		 * DataInputStream reads big-endian, so reverseBytes gives each short or int its
		 * little-endian meaning; bytes are signed, and DATA_TYPE_NONE consumes nothing and returns
		 * 0.
		 */
		public float readSingleType() throws IOException {
			switch (dataType) {
				case ModelFile.DATA_TYPE_BYTE:
					return super.readByte();
				case ModelFile.DATA_TYPE_SHORT:
					return Short.reverseBytes(super.readShort());
				case ModelFile.DATA_TYPE_FLOAT:
					return Float.intBitsToFloat(Integer.reverseBytes(super.readInt()));
				case ModelFile.DATA_TYPE_NONE:
				default:
					return 0f;
			}
		}
	}
	
	// Writes little-endian values of a single data type.
	private static class SingleTypeDataOutputStream extends DataOutputStream {
		private final int dataType;
		
		public SingleTypeDataOutputStream(OutputStream out, int dataType) {
			super(out);
			this.dataType = dataType;
		}

		/**
		 * Float to byte or short casts truncate through int, e.g. 127.9 gives 127 and 200.0 as a
		 * byte gives -56; an unknown type writes nothing.
		 */
		public void writeSingleType(float value) throws IOException {
			switch (dataType) {
				case ModelFile.DATA_TYPE_BYTE:
					super.writeByte((byte) value);
					break;
				case ModelFile.DATA_TYPE_SHORT:
					super.writeShort(Short.reverseBytes((short) value));
					break;
				case ModelFile.DATA_TYPE_FLOAT:
					super.writeInt(Integer.reverseBytes(Float.floatToRawIntBits(value)));
					break;
			}
		}
	}
}
