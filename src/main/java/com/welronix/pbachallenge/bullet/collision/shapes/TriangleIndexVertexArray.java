/*
 * Validates triangle index and vertex data, given either as short and float arrays or as raw index
 * bytes (low byte first) plus vertex bytes. It then builds a native index/vertex array and
 * registers it for native destruction. Every index is checked against the vertex count before the
 * native array is made, so bad data throws and no handle is created. TriangleMeshShape reads the
 * package-private handle.
 */
package com.welronix.pbachallenge.bullet.collision.shapes;

import com.welronix.ui.objects.ModelFile;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;

public class TriangleIndexVertexArray
{
	private static final NativeObjectDestroyer DESTROYER_OF_ARRAYS = new NativeObjectDestroyer() {
		
		@Override
		public void destroy(long nativeObject)
		{
			destroyNativeArray(nativeObject);
		}
	};
	
	final long array;
	
	
	public TriangleIndexVertexArray(short[] shortIndices, float[] floatVertices)
	{
		// Indices must form whole triangles and vertices whole x, y, z triples; a null array
		// throws NullPointerException here.
		if (shortIndices.length % 3 != 0) throw new IllegalArgumentException("indices length is invalid");
		if (floatVertices.length % 3 != 0) throw new IllegalArgumentException("vertices length is invalid");
		checkIndices(shortIndices, floatVertices);
		array = makeNativeArray(shortIndices, floatVertices);
		new NativeObjectDestructionReference(this, array, DESTROYER_OF_ARRAYS);
	}
	
	private void checkIndices(short[] indices, float[] floatVertices)
	{
		// Indices are read as unsigned 16-bit values, so short -1 counts as 65535. With 12 floats
		// maxIndex is 3 and index 4 throws, while empty vertices give -1 and reject any index.
		int maxIndex = (floatVertices.length / 3) - 1;
		for (short index : indices)
		{
			if ((index & 0xFFFF) > maxIndex) throw new IndexOutOfBoundsException((index & 0xFFFF)+" exceeds "+maxIndex);
		}
	}

	public TriangleIndexVertexArray(byte[] shortIndices, byte[] floatVertices)
	{
		// Two bytes per index and three indices per triangle make 6 bytes; 12 bytes per vertex are
		// three 4-byte floats.
		if (shortIndices.length % 6 != 0) throw new IllegalArgumentException("shortIndices length is invalid");
		if (floatVertices.length % 12 != 0) throw new IllegalArgumentException("floatVertices length is invalid");
		checkIndices(shortIndices, floatVertices);
		array = makeNativeArray(shortIndices, floatVertices);
		new NativeObjectDestructionReference(this, array, DESTROYER_OF_ARRAYS);
	}
	
	/**
	 * Loads a model, repacks it with fixed layout arguments, and hands its index and position data
	 * to the matching constructor.
	 */
	public static TriangleIndexVertexArray createFromModel(String modelPath)
	{
		ModelFile file = ModelFile.load(modelPath);
		file = file.repack(12, 3, 3, 0, 0, 0, 0, 0, 0, 0, 1.0f, 1.0f, 2, false);
		return new TriangleIndexVertexArray(file.getIndexData(), file.getPositionData());
	}
	
	private void checkIndices(byte[] indices, byte[] floatVertices)
	{
		int maxIndex = (floatVertices.length / 12) - 1;
		int indexCount = indices.length / 2;
		int index;
		for (int i = 0; i < indexCount; i++)
		{
			// Low byte first: bytes 0x05, 0x01 give 5 | 256 = 261, because the shift binds tighter
			// than |.
			index = (indices[i*2] & 0xFF) | (indices[i*2+1] & 0xFF) << 8;
			if (index > maxIndex) throw new IndexOutOfBoundsException(index+" (at "+i+") exceeds "+maxIndex);
		}
	}

	private static native long makeNativeArray(short[] indices, float[] floatVertices);
	private static native long makeNativeArray(byte[] indices, byte[] floatVertices);
	private static native void destroyNativeArray(long array);
}
