package com.welronix.ui.objects;

/**
 * A simple rectangle, placed in an AtlasObjectGroup
 * 
 */
public class AtlasRectangle extends AtlasObject {
  private static final int VERTEX_COUNT = 4;
  /**
   * Corners of a unit square centred on the origin, as x, y, z: lower-left, lower-right,
   * upper-left, upper-right by y.
   */
  private static final float[] UNIT_VERTICES = { -0.5f, -0.5f, 0, 0.5f, -0.5f, 0, -0.5f, 0.5f, 0, 0.5f, 0.5f, 0, };
  /**
   * v runs opposite to y: the corners at y = -0.5 get v = 1.
   */
  private static final float[] UNIT_TEXTURE_COORDINATES = { 0, 1, 1, 1, 0, 0, 1, 0, };
  private static final short[] INDICES = { 0, 1, 2, 2, 1, 3 };
  /**
   * Swapping the first two indices of each triangle reverses its winding.
   */
  private static final short[] INDICES_FLIPPED = { 1, 0, 3, 3, 0, 2 };

  /**
   * Creates an AtlasRectangle with the correct size.
   * 
   * @param group
   *          the group to place this AtlasRectangle in
   * @param imageName
   *          the name of the image to use
   * @param width
   *          the width of the rectangle
   * @param height
   *          the height of the rectangle
   */
  public AtlasRectangle(AtlasObjectGroup group, String imageName, float width, float height) {
    this(group, imageName, width, height, false);
  }

  /**
   * The shared array is copied so it is never scaled in place. Example: width 10, height 4 gives
   * (-5,-2,0), (5,-2,0), (-5,2,0), (5,2,0).
   */
  private static float[] makeVertices(float width, float height) {
    float[] newVertices = new float[UNIT_VERTICES.length];
    System.arraycopy(UNIT_VERTICES, 0, newVertices, 0, UNIT_VERTICES.length);
    for (int i = 0; i < VERTEX_COUNT; i++) {
      newVertices[3 * i] *= width;
      newVertices[3 * i + 1] *= height;
    }
    return newVertices;
  }

  /**
   * Texture coordinates use the same units as the size: width 10, height 4 gives (0,4), (10,4),
   * (0,0), (10,0).
   */
  private static float[] makeTexCoords(float width, float height) {
    float[] newTextureCoordinates = new float[UNIT_TEXTURE_COORDINATES.length];
    System.arraycopy(UNIT_TEXTURE_COORDINATES, 0, newTextureCoordinates, 0, UNIT_TEXTURE_COORDINATES.length);
    for (int i = 0; i < VERTEX_COUNT; i++) {
      newTextureCoordinates[2 * i] *= width;
      newTextureCoordinates[2 * i + 1] *= height;
    }
    return newTextureCoordinates;
  }

  /**
   * Creates an AtlasRectangle with the correct size.
   * 
   * @param group
   *          the group to place this AtlasRectangle in
   * @param imageName
   *          the name of the image to use
   * @param width
   *          the width of the rectangle
   * @param height
   *          the height of the rectangle
   * @param flipOrder
   *          by default, the first 3 vertex ids are counterclockwise relative to the facing of the rectangle. By
   *          setting this to true, rectangle will have its triangles wound so that the same vertices are clockwise
   *          relative to the facing.
   */
  public AtlasRectangle(AtlasObjectGroup group, String imageName, float width, float height, boolean flipOrder) {
    super(group, imageName, makeVertices(width, height), null, null, makeTexCoords(width, height),
        flipOrder ? INDICES_FLIPPED : INDICES);
  }
}
