/*
 * Loads a model file, unpacks each vertex's position, normal and texture coordinate into objects,
 * and uploads them as one interleaved GL vertex buffer, adding per-vertex tangent and bitangent
 * vectors while a bump texture is set. The constructor builds the vertex array and a 16-bit index
 * buffer right away but defers the vertex buffer. Setting or clearing the bump texture marks the
 * vertices dirty, and render rebuilds the buffer before handing off to the parent class. Tangents
 * are computed at most once, by summing per-triangle directions and orthogonalizing them against
 * the normal. doRender binds the bump and spec textures to extra units and draws indexed
 * triangles.
 */
package com.welronix.pbachallenge.object;

import android.opengl.GLES11;

import com.welronix.pbachallenge.object.programconfig.StandardBumpMapLightingConfig;
import com.welronix.ui.gl.GLArray;
import com.welronix.ui.gl.GLBridge;
import com.welronix.ui.gl.Texture2D;
import com.welronix.ui.gl.VertexBufferObject;
import com.welronix.ui.gl.VertexBufferObject.BufferDataProvider;
import com.welronix.ui.gl.VertexBufferObject.DataProvider;
import com.welronix.ui.objects.ModelFile;
import com.welronix.util.Point;
import com.welronix.util.Point3D;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class BumpMapPhysicsBoundModel extends PhysicsBoundModel {

	private static interface ElementReader<ElementType> {
		int getValueCount();
		void readValues( ElementType element, float[] data, int offset);
	}

	private static interface Reducer<Reducable, ContainerType, ReturnType> {
		ContainerType create();
		ContainerType combine(Reducable data, ContainerType container);
		ReturnType finish(ContainerType container);
	}

	/**
	 * Feeds every element to combine in array order, then finish. The value combine returns is
	 * discarded, so combine must fill the container in place.
	 */
	private static final <ReturnType, ContainerType, Reducable> ReturnType reduce(Reducable[] array, Reducer<Reducable, ContainerType, ReturnType> reducer) {
		ContainerType container = reducer.create();
		for (Reducable data : array) {
			reducer.combine(data, container);
		}
		return reducer.finish(container);
	}

	/**
	 * Flattens the elements into one float array with getValueCount floats each. For example, 10
	 * vertices at 14 values make 140 floats, with element k starting at offset 14k.
	 */
	private static final <ElementType> VertexBufferObject createVBO(final ElementType[] elements, final ElementReader<ElementType> elementReader, final int usageHint, final int target) {
		DataProvider provider = reduce(elements, new Reducer<ElementType, float[], DataProvider>(){

			// Set in create, before any combine call, so the reader must report the same count for
			// every element.
			int valueCount;
			int index = 0;

			public float[] create() {
				valueCount = elementReader.getValueCount();
				return new float[valueCount * elements.length];
			}

			public float[] combine(ElementType data, float[] floats) {
				elementReader.readValues(data, floats, index);
				index += valueCount;
				return floats;
			}

			public DataProvider finish(float[] floats) {
				return new BufferDataProvider(floats, usageHint);
			}

		});
		return new VertexBufferObject(provider, target);

	}

	private static final class BumpMapVertex {
		final Point3D position = new Point3D();
		final Point3D normal = new Point3D();
		final Point texCoord = new Point();

		// We need two vectors per vertex. Part of the algorithm sums the values for each triangle that uses this point, so that the
		// tangent and binormal represent a kind of averaged plane.
		// We need to keep the tangent and binormal separated like this until the very end of the algorithm, so I keep them here
		// with the vertex.
		final Point3D tan1 = new Point3D();
		final Point3D tan2 = new Point3D();
	}

	BumpMapVertex[] vertices;
	int indexCount;
	ShortBuffer indices;
	private VertexBufferObject vbo;
	Texture2D bumpTexture, specTexture;
	boolean doBumpMap;
	private boolean needToSetupVertices, tangentsCalculated;

	private void processTriangle(int a) {
		// Masking reads the stored shorts as unsigned, so indices above 32767 still address
		// vertices; a stored -1 becomes 65535.
		int i1 = indices.get(a) & 0xFFFF, i2 = indices.get(a+1) & 0xFFFF, i3 = indices.get(a+2) & 0xFFFF;
		Point3D v1 = vertices[i2].position.subtract(vertices[i1].position, new Point3D());
		Point3D v2 = vertices[i3].position.subtract(vertices[i1].position, new Point3D());
		Point w1 = vertices[i1].texCoord, w2 = vertices[i2].texCoord, w3 = vertices[i3].texCoord;
		float s1 = w2.x - w1.x, t1 = w2.y - w1.y, s2 = w3.x - w1.x, t2 = w3.y - w1.y;

		// r is the inverse determinant of the two texture-space edges, used to solve the edge
		// equations for the directions in which s and t increase in object space.
		float r = 1.0f / (s1 * t2 - s2 * t1);
		// Example: v1=(1,0,0) with s1=1,t1=0 and v2=(0,1,0) with s2=0,t2=1 give r=1, sdir=(1,0,0)
		// and tdir=(0,1,0).
		Point3D sdir = new Point3D(
				(t2 * v1.x - t1 * v2.x) * r, (t2 * v1.y - t1 * v2.y) * r,
				(t2 * v1.z - t1 * v2.z) * r);
		Point3D tdir = new Point3D(
				(s1 * v2.x - s2 * v1.x) * r, (s1 * v2.y - s2 * v1.y) * r,
				(s1 * v2.z - s2 * v1.z) * r);
		// All three vertices of this triangle must have the same tangent, so we add in each to sum the tangents.
		for (int j = 0; j < 3; ++j) {
			vertices[indices.get(a+j) & 0xFFFF].tan1.add(sdir);
			vertices[indices.get(a+j) & 0xFFFF].tan2.add(tdir);
		}
	}

	public BumpMapPhysicsBoundModel(String modelFileName) {
		ModelFile source = ModelFile.load(modelFileName);

		ModelFile file = source.repack(32, 3, 3, 0, 3, 3, 12, 2, 3, 24, 1.0f, 1.0f, 2, false);

		// The repacked data is read as little-endian floats, three per position and normal and two
		// per texture coordinate, which matches the i*3 and i*2 indexing below.
		FloatBuffer positions = ByteBuffer.wrap(file.getPositionData()).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
		FloatBuffer normals = ByteBuffer.wrap(file.getNormalData()).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
		FloatBuffer texCoords = ByteBuffer.wrap(file.getTextureData()).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();

		int vertexCount = file.getVertexCount();
		vertices = new BumpMapVertex[vertexCount];
		for (int i = 0; i < vertexCount; ++i) {
			vertices[i] = new BumpMapVertex();
			vertices[i].position.set(positions.get(i*3), positions.get(i*3+1), positions.get(i*3+2));
			vertices[i].normal.set(normals.get(i*3), normals.get(i*3+1), normals.get(i*3+2));
			vertices[i].texCoord.set(texCoords.get(i*2), texCoords.get(i*2+1));
		}

		indexCount = file.getIndexCount();
		byte[] indexData = file.getIndexData();
		// A direct buffer in native order is what GL reads. rewind is needed because asShortBuffer
		// starts at the current position, which sits at the end after put, so the view would
		// otherwise be empty.
		ByteBuffer buffer = ByteBuffer.allocateDirect(indexData.length).order(ByteOrder.nativeOrder()).put(indexData);
		((Buffer) buffer).rewind();
		indices = buffer.asShortBuffer();

		VertexBufferObject indexBuffer = new VertexBufferObject(new BufferDataProvider(buffer, GLES11.GL_STATIC_DRAW), GLES11.GL_ELEMENT_ARRAY_BUFFER);
		setElementArrayBuffer(indexBuffer);

		// The vertex buffer is built on the first render, after a bump texture may have been set.
		needToSetupVertices = true;
	}

	public void setBumpMapTexture(Texture2D texture) {
		this.bumpTexture = texture;
		// True only when the bump state flips, e.g. doBumpMap false and a non-null texture.
		// Swapping one texture for another keeps the current vertex buffer.
		if (this.doBumpMap == (texture == null)) {
			this.doBumpMap = (texture != null);
			needToSetupVertices = true;
		}
	}

	public Texture2D getBumpMapTexture() {
		return bumpTexture;
	}

	public void setSpecMapTexture(Texture2D texture) {
		this.specTexture = texture;
	}

	public Texture2D getSpecMapTexture() {
		return specTexture;
	}
	private void calculateTangents() {
		tangentsCalculated = true;
		// Sum the tangents of every triangle into its vertices.
		for (int a = 0; a < indexCount; a += 3) {
			processTriangle(a);
		}
		// n and t are scratch vectors reused for every vertex's projections.
		Point3D n = new Point3D(), t = new Point3D();
		for (BumpMapVertex v : vertices) {

			// Gram-Schmidt orthagonalization process
			v.tan1.subtract(n.set(v.normal).scale(v.tan1.dot(v.normal))).normalize();
			// tan2 loses its components along both the normal and the already orthogonalized tan1,
			// so the three vectors end up mutually perpendicular.
			v.tan2.subtract(n.set(v.normal).scale(v.tan2.dot(v.normal))).subtract(t.set(v.tan1).scale(v.tan2.dot(v.tan1))).normalize();
		}
	}

	private void setupVertices() {
		needToSetupVertices = false;
		// Tangents are kept once computed, so turning bump mapping off and on again does not sum
		// the triangles a second time.
		if (doBumpMap && !tangentsCalculated) {
			calculateTangents();
		}
		vbo  = createVBO(vertices, new ElementReader<BumpMapVertex>(){
			public int getValueCount() {
				// 14 floats: position 3, normal 3, texture 2, tangent 3, bitangent 3. Without bump
				// mapping the last six are dropped.
				return doBumpMap ? 14 : 8;
			}
			public void readValues(BumpMapVertex v, float[] data, int offset) {
				Point3D.toFloatArray(data, offset, v.position, v.normal);
				data[offset + 6] = v.texCoord.x;
				data[offset + 7] = v.texCoord.y;
				if (doBumpMap) {
					Point3D.toFloatArray(data, offset+8, v.tan1, v.tan2);
				}
			}
		}, GLES11.GL_STATIC_DRAW, GLES11.GL_ARRAY_BUFFER);

		// The stride is in bytes: 14*4=56. The offsets 0, 12, 24, 32 and 44 are the float
		// positions 0, 3, 6, 8 and 11 times 4.
		int stride = (doBumpMap ? 14 : 8) * 4;
		setVertexArray(new GLArray(3, GLES11.GL_FLOAT, stride,  0, vbo.getBufferName()));
		setNormalArray(new GLArray(3, GLES11.GL_FLOAT, stride, 12, vbo.getBufferName()));
		setTextureArray(new GLArray(2, GLES11.GL_FLOAT, stride, 24, vbo.getBufferName()));

		if (doBumpMap) {
			// The cast requires the custom program config to be a StandardBumpMapLightingConfig
			// whenever a bump texture is set.
			StandardBumpMapLightingConfig config = (StandardBumpMapLightingConfig) getCustomProgramConfig();
			config.setTangent(new GLArray(3, GLES11.GL_FLOAT, stride, 32, vbo.getBufferName()));
			config.setBitangent(new GLArray(3, GLES11.GL_FLOAT, stride, 44, vbo.getBufferName()));

		}
	}

	@Override
	public void render() {
		// The rebuild runs first so the arrays and buffer exist before the parent render uses
		// them.
		if (needToSetupVertices) {
			setupVertices();
		}
		super.render();
	}

	@Override
	public void doRender() {
		GLBridge.gl.prepareToDraw();
		// Bump uses unit 1 and spec unit 2; without bump, spec moves to unit 1. Unit 0 is made
		// active again afterwards.
		if (doBumpMap) {
			GLBridge.gl.glActiveTexture(GLES11.GL_TEXTURE1);
			GLBridge.gl.glBindTexture(GLES11.GL_TEXTURE_2D, bumpTexture.getTextureID());
			if (specTexture != null) {
				GLBridge.gl.glActiveTexture(GLES11.GL_TEXTURE2);
				GLBridge.gl.glBindTexture(GLES11.GL_TEXTURE_2D, specTexture.getTextureID());
			}
			GLBridge.gl.glActiveTexture(GLES11.GL_TEXTURE0);
		} else if (specTexture != null) {
			GLBridge.gl.glActiveTexture(GLES11.GL_TEXTURE1);
			GLBridge.gl.glBindTexture(GLES11.GL_TEXTURE_2D, specTexture.getTextureID());
			GLBridge.gl.glActiveTexture(GLES11.GL_TEXTURE0);
		}
		// Offset 0 points into the element array buffer set in the constructor. Unsigned short
		// indices limit the model to 65536 addressable vertices.
		GLBridge.gl.glDrawElements(GLES11.GL_TRIANGLES, indexCount, GLES11.GL_UNSIGNED_SHORT, 0);
	}
}
