/*
 * Creates a native triangle mesh shape over a TriangleIndexVertexArray's native handle and
 * computes its inertia natively.
 */
package com.welronix.pbachallenge.bullet.collision.shapes;

public class TriangleMeshShape extends ConcaveShape
{
	/**
	 * Holding the mesh keeps it reachable for as long as this shape is.
	 */
	private final TriangleIndexVertexArray myMesh;
	
	public TriangleMeshShape(TriangleIndexVertexArray mesh, boolean useQuantizedAabbCompression)
	{
		super(makeNativeShape(mesh.array, useQuantizedAabbCompression));
		myMesh = mesh;
	}
	
	private static native long makeNativeShape(long array, boolean useQuantizedAabbCompression);

	@Override
	protected native void calculateLocalInertia(long nativeShape, float mass, float[] result);
}
