package com.welronix.ui.objects;

import android.opengl.GLES11;

import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.ui.Object3D;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.gl.DoubleBufferedVBODestructionReference;
import com.welronix.ui.gl.GLArray;
import com.welronix.ui.gl.GLBridge;
import com.welronix.ui.gl.Texture2D;
import com.welronix.ui.gl.VertexBufferObject;
import com.welronix.util.IterableList;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This class represents a set of AtlasObjects that all belong to the same TextureAtlas and are rendered together from
 * shared vertex and index buffers.
 */
public class AtlasObjectGroup extends Object3D implements Director.ContextLostListener {
  /**
   * Each attribute owns one hex digit of the format word: position the lowest, then normal, then
   * color, with texture in the highest. Combine one value from each group with |, e.g.
   * VERTEX_FORMAT_POSITION_FLOAT | VERTEX_FORMAT_TEXTURE_SHORT. A position type is required; the
   * other groups may be NONE.
   */
  public static final int VERTEX_FORMAT_POSITION_FLOAT = 0x0001;
  public static final int VERTEX_FORMAT_POSITION_SHORT = 0x0002;
  public static final int VERTEX_FORMAT_POSITION_BYTE = 0x0003;
  public static final int VERTEX_FORMAT_POSITION_MASK = 0x000F;

  public static final int VERTEX_FORMAT_NORMAL_NONE = 0;
  public static final int VERTEX_FORMAT_NORMAL_FLOAT = 0x0010;
  public static final int VERTEX_FORMAT_NORMAL_SHORT = 0x0020;
  public static final int VERTEX_FORMAT_NORMAL_BYTE = 0x0030;
  public static final int VERTEX_FORMAT_NORMAL_MASK = 0x00F0;

  public static final int VERTEX_FORMAT_TEXTURE_NONE = 0;
  public static final int VERTEX_FORMAT_TEXTURE_FLOAT = 0x1000;
  public static final int VERTEX_FORMAT_TEXTURE_SHORT = 0x2000;
  public static final int VERTEX_FORMAT_TEXTURE_BYTE = 0x3000;
  public static final int VERTEX_FORMAT_TEXTURE_MASK = 0xF000;

  public static final int VERTEX_FORMAT_COLOR_NONE = 0;
  public static final int VERTEX_FORMAT_COLOR_FLOAT = 0x0100;
  public static final int VERTEX_FORMAT_COLOR_BYTE = 0x0300;
  public static final int VERTEX_FORMAT_COLOR_MASK = 0x0F00;

  /**
   * One cached array each for normal, color, texture coordinate and position, per buffer;
   * renderArrays holds two sets of this many.
   */
  private static final int NUMBER_OF_GL_ARRAYS = 4;

  /**
   * The atlas associated with this group.
   */
  private TextureAtlas atlas;

  /**
   * A list of objects that have changed since the last time the vertex array was updated.
   */
  private List<AtlasObject> dirtyObjects = new ArrayList<AtlasObject>();

  /**
   * The total number of indices in the indices buffer.
   */
  private int indexCount;

  /**
   * How we want to render the object.
   */
  private BufferMode bufferMode = BufferMode.DOUBLE_BUFFERED;

  /**
   * The buffer objects that hold the the indices. The second buffer object is used for double buffering.
   */
  int indexVBOs[] = new int[2];

  /**
   * The buffer objects that hold the the vertex data. The second buffer object is used for double buffering.
   */
  int vertexVBOs[] = new int[2];

  /**
   * The currently active buffer.
   */
  int activeBuffer;

  /**
   * The earliest index that has changed since the last update, or Integer.MAX_VALUE if no indices have changed.
   */
  int updateIndexStart = Integer.MAX_VALUE;

  /**
   * The latest index that has changed since the last update, or 0 if no indices have changed.
   */
  int updateIndexEnd = 0;

  /**
   * The earliest vertex that has changed since the last update, or Integer.MAX_VALUE if no vertices have changed.
   */
  int updateVertexStart = Integer.MAX_VALUE;

  /**
   * The latest vertex that has changed since the last update, or 0 if no vertices have changed.
   */
  int updateVertexEnd = 0;

  /**
   * The earliest index in the last buffer that changed.
   */
  int lastUpdateIndexStart;

  /**
   * The latest index in the last buffer that changed.
   */
  int lastUpdateIndexEnd;

  /**
   * The earliest vertex in the last buffer that changed.
   */
  int lastUpdateVertexStart;

  /**
   * The latest vertex in the last buffer that changed.
   */
  int lastUpdateVertexEnd;

  /**
   * If this is true, we will rebuild the vertex and index buffers from scratch.
   */
  private boolean forceUpdateAll = true;

  /**
   * The indices for the mesh.
   */
  ShortBuffer indexBuffer;

  /**
   * Since the buffers can vary in size, cache a byte buffer
   */
  ByteBuffer buffer;

  /**
   * Cache an IntBuffer to make it easy to put vertices in the buffer.
   */
  IntBuffer intBuffer;

  /**
   * The size of one vertex in bytes.
   */
  int vertexSize;

  /**
   * The size of one vertex in integers. This is used when writing the vertex data into the intBuffer.
   */
  int vertexIntSize;

  /**
   * Set when the vertex buffer objects have to be recreated. It is checked at doRender time, because GL calls can only
   * be made on the OpenGL thread.
   */
  private boolean recreateVertexBufferObjects = true;

  /**
   * Cache the GLArrays
   */
  private GLArray[] renderArrays = new GLArray[2 * NUMBER_OF_GL_ARRAYS];

  /**
   * The format of the vertex data
   */
  int vertexFormat;

  /**
   * The offset of the vertex normals, in bytes
   */
  int normalOffset;

  /**
   * The offset of the vertex colors, in bytes
   */
  int colorOffset;

  /**
   * The offset of the vertex texture coordinates, in bytes
   */
  int textureOffset;

  /**
   * The GL data type of the vertex position components
   */
  private int glPositionType;

  /**
   * The GL data type of the vertex normal components, or 0 if there are no normals
   */
  private int glNormalType;

  /**
   * The GL data type of the vertex color components, or 0 if there are no colors
   */
  private int glColorType;

  /**
   * The GL data type of the vertex texture coordinate components, or 0 if there are no texture coordinates
   */
  private int glTextureType;

  /**
   * The factor to multiply AtlasObject texture coordinates by to get real pixels. Set by setAtlas()
   */
  float textureScaleFactor;

  /**
   * Switching modes through setBufferMode drops the cached render arrays and rebuilds the buffer
   * objects at the next render.
   */
  public static enum BufferMode {
    /**
     * Two buffers are used, and they are swapped after each render.
     */
    DOUBLE_BUFFERED,

    /**
     * Only a single buffer is used and updated as needed.
     */
    SINGLE_BUFFERED,

    /**
     * All rendering is done directly from memory, without vertex buffer objects.
     */
    UNBUFFERED;
  }

  public AtlasObjectGroup(String atlasName, int vertexFormat) {
    this(TextureAtlas.getAtlasNamed(atlasName), vertexFormat);
  }

  public AtlasObjectGroup(TextureAtlas atlas, int vertexFormat) {
    // Assigned before setAtlas, which reads the texture bits of the format to choose
    // textureScaleFactor. An invalid format makes computeVertexSize throw
    // IllegalArgumentException.
    this.vertexFormat = vertexFormat;
    setAtlas(atlas);
    computeVertexSize();

    // Clear the active change bits that this group does not want applied.
    setActiveChanges(getActiveChanges() & ~0xe88);

    // Renderer state that this group always changes while drawing.
    setClobberMask(getClobberMask() | 0xc00);

    // Mark the arrays present in the vertex format
    if ((vertexFormat & VERTEX_FORMAT_NORMAL_MASK) != 0) {
      setClobberMask(getClobberMask() | MASK_SET_NORMAL_ARRAY);
      setNormalArray(GLArray.DUMMY_ARRAY);
    }
    if ((vertexFormat & VERTEX_FORMAT_COLOR_MASK) != 0) {
      setClobberMask(getClobberMask() | MASK_SET_COLOR_ARRAY);
      setColorArray(GLArray.DUMMY_ARRAY);
    }
    if ((vertexFormat & VERTEX_FORMAT_TEXTURE_MASK) != 0) {
      setClobberMask(getClobberMask() | MASK_SET_TEXTURE_ARRAY);
      setTextureArray(GLArray.DUMMY_ARRAY);
    }

    Director.addContextLostListener(this);

    // This receives the id arrays themselves, so the ids are always written into these arrays in
    // place and the arrays are never replaced.
    new DoubleBufferedVBODestructionReference(this, indexVBOs, vertexVBOs);
  }

  /**
   * Every attribute block is padded to a multiple of 4 bytes, so a vertex can be written as whole
   * ints through intBuffer. Example: float position (12) + byte color (4) + short texture (4) = 20
   * bytes, giving vertexIntSize 5, normalOffset 12 (no normals), colorOffset 12 and textureOffset
   * 16.
   */
  private void computeVertexSize() {
    vertexSize = 0;
    int significantBits = vertexFormat;
    switch (significantBits & VERTEX_FORMAT_POSITION_MASK) {
      case VERTEX_FORMAT_POSITION_FLOAT:
        vertexSize = 12;
        glPositionType = GLES11.GL_FLOAT;
        break;
      case VERTEX_FORMAT_POSITION_SHORT:
        // Three shorts take 6 bytes, padded to 8.
        vertexSize = 8;
        glPositionType = GLES11.GL_SHORT;
        break;
      case VERTEX_FORMAT_POSITION_BYTE:
        // Three bytes padded to 4.
        vertexSize = 4;
        glPositionType = GLES11.GL_BYTE;
        break;
      default:
        throw new IllegalArgumentException("Invalid vertex format: no or invalid position type specified.");
    }
    normalOffset = vertexSize;
    switch (significantBits & VERTEX_FORMAT_NORMAL_MASK) {
      case VERTEX_FORMAT_NORMAL_FLOAT:
        vertexSize += 12;
        glNormalType = GLES11.GL_FLOAT;
        break;
      case VERTEX_FORMAT_NORMAL_SHORT:
        vertexSize += 8;
        glNormalType = GLES11.GL_SHORT;
        break;
      case VERTEX_FORMAT_NORMAL_BYTE:
        vertexSize += 4;
        glNormalType = GLES11.GL_BYTE;
        break;
      case VERTEX_FORMAT_NORMAL_NONE:
        glNormalType = 0;
        break;
      default:
        throw new IllegalArgumentException("Invalid vertex format: invalid normal type specified.");
    }
    colorOffset = vertexSize;
    switch (significantBits & VERTEX_FORMAT_COLOR_MASK) {
      case VERTEX_FORMAT_COLOR_FLOAT:
        vertexSize += 16;
        glColorType = GLES11.GL_FLOAT;
        break;
      case VERTEX_FORMAT_COLOR_BYTE:
        vertexSize += 4;
        glColorType = GLES11.GL_UNSIGNED_BYTE;
        break;
      case VERTEX_FORMAT_COLOR_NONE:
        glColorType = 0;
        break;
      default:
        throw new IllegalArgumentException("Invalid vertex format: invalid color type specified.");
    }
    textureOffset = vertexSize;
    switch (significantBits & VERTEX_FORMAT_TEXTURE_MASK) {
      case VERTEX_FORMAT_TEXTURE_FLOAT:
        vertexSize += 8;
        glTextureType = GLES11.GL_FLOAT;
        break;
      case VERTEX_FORMAT_TEXTURE_SHORT:
        vertexSize += 4;
        glTextureType = GLES11.GL_SHORT;
        break;
      case VERTEX_FORMAT_TEXTURE_BYTE:
        // Two bytes padded to 4.
        vertexSize += 4;
        glTextureType = GLES11.GL_BYTE;
        break;
      case VERTEX_FORMAT_TEXTURE_NONE:
        glTextureType = 0;
        break;
      default:
        throw new IllegalArgumentException("Invalid vertex format: invalid color type specified.");
    }
    vertexIntSize = vertexSize / 4;
  }

  public BufferMode getBufferMode() {
    return bufferMode;
  }

  public void setBufferMode(BufferMode bufferMode) {
    if (this.bufferMode != bufferMode) {
      // Cached GLArrays point either at client memory or at VBO ids, so they are dropped when the
      // mode changes.
      resetRenderArrays();

      if (bufferMode == BufferMode.UNBUFFERED) {
        setClobberMask(getClobberMask() & ~MASK_SET_ELEMENT_ARRAY_BUFFER);
        setActiveChanges(getActiveChanges() | MASK_SET_ELEMENT_ARRAY_BUFFER);
      }
      else {
        setClobberMask(getClobberMask() | MASK_SET_ELEMENT_ARRAY_BUFFER);
        setActiveChanges(getActiveChanges() & ~MASK_SET_ELEMENT_ARRAY_BUFFER);
      }

      // No GL calls here; the buffers are rebuilt on the GL thread at the next doRender.
      recreateVertexBufferObjects = true;
      this.bufferMode = bufferMode;
    }
  }

  public void contextLost() {
    // The ids died with the context, so they are zeroed rather than deleted, and
    // recreateVertexBufferObjects then skips glDeleteBuffers.
    indexVBOs[0] = indexVBOs[1] = vertexVBOs[0] = vertexVBOs[1] = 0;
    recreateVertexBufferObjects = true;
    resetRenderArrays();
  }

  /**
   * Called only from doRender, on the GL thread. Deletes any existing ids, then generates two, one
   * or no ids per array depending on bufferMode; UNBUFFERED leaves every id at 0.
   */
  private void recreateVertexBufferObjects() {
    int[] buffers = new int[4];
    buffers[0] = indexVBOs[0];
    buffers[1] = indexVBOs[1];
    buffers[2] = vertexVBOs[0];
    buffers[3] = vertexVBOs[1];
    // All four ids are passed even in single-buffered mode; the unused slots hold 0, which
    // glDeleteBuffers ignores.
    if (buffers[0] != 0) {
      GLBridge.gl.glDeleteBuffers(4, buffers, 0);
      indexVBOs[0] = indexVBOs[1] = vertexVBOs[0] = vertexVBOs[1] = 0;
    }

    activeBuffer = 0;

    int buffersToCreate = 0;
    switch (bufferMode) {
      case DOUBLE_BUFFERED:
        buffersToCreate = 2;
        break;
      case SINGLE_BUFFERED:
        buffersToCreate = 1;
        break;
    }
    if (buffersToCreate > 0) {
      GLBridge.gl.glGenBuffers(buffersToCreate, indexVBOs, 0);
      GLBridge.gl.glGenBuffers(buffersToCreate, vertexVBOs, 0);
    }
  }

  /**
   * Per frame: recreate the VBOs if flagged, rewrite vertex and index data for all objects or only
   * the dirty ones, upload the changed ranges, then draw indexCount indices as triangles.
   */
  @Override
  public void doRender() {
    // Create and fill the buffers if necessary
    boolean createBuffers = false;
    if (recreateVertexBufferObjects) {
      // Delete the old VBOs
      recreateVertexBufferObjects = false;
      recreateVertexBufferObjects();
      createBuffers = true;
    }

    // Reset to an empty range (start greater than end), so only what is recorded during this call
    // gets uploaded.
    updateIndexStart = Integer.MAX_VALUE;
    updateIndexEnd = 0;
    updateVertexStart = Integer.MAX_VALUE;
    updateVertexEnd = 0;

    if (forceUpdateAll) {
      indexCount = 0;
      IterableList<AtlasObject> atlasObjects = getAtlasObjects();
      int count = (atlasObjects == null) ? 0 : atlasObjects.size();
      // With no objects nothing is drawn and forceUpdateAll stays set, so the rebuild runs again
      // next frame.
      if (count == 0)
        return;
      int vertexCount = 0;
      // Objects are packed back to back in child order: two objects with 6 indices and 4 vertices
      // each get indexStart 0 and 6, vertexStart 0 and 4.
      for (int i = 0; i < count; i++) {
        AtlasObject object = atlasObjects.get(i);
        object.indexStart = indexCount;
        object.vertexStart = vertexCount;
        object.markIndicesDirty();

        indexCount += object.getIndexCount();
        vertexCount += object.getVertexCount();
      }

      // Buffers only grow; a larger earlier buffer is reused, its full capacity is uploaded, and
      // drawing uses only indexCount.
      if (indexBuffer == null || indexBuffer.capacity() < indexCount) {
        // 2 bytes per short index. Indices are drawn as GL_UNSIGNED_SHORT, so vertex numbers must
        // stay within 0..65535.
        indexBuffer = ByteBuffer.allocateDirect(2 * indexCount).order(ByteOrder.nativeOrder()).asShortBuffer();
      }
      else {
        indexBuffer.rewind();
      }

      // Create the buffer that holds all the vertex data
      int bufferSize = vertexSize * vertexCount;
      if (buffer == null || buffer.capacity() < bufferSize) {
        buffer = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.nativeOrder());
        intBuffer = buffer.asIntBuffer();
        resetRenderArrays();
      }
      else {
        intBuffer.rewind();
      }

      for (int i = 0; i < count; i++) {
        AtlasObject object = atlasObjects.get(i);
        // update() writes at the buffers' current positions, so they are moved to the object's
        // slot first.
        intBuffer.position(object.vertexStart * vertexIntSize);
        indexBuffer.position(object.indexStart);
        object.update();
      }
      indexBuffer.rewind();

      forceUpdateAll = false;
      createBuffers = true;
    }
    else {
      // Regenerate only the vertex data for the dirty objects, using the existing index data.
      for (int i = 0, count = dirtyObjects.size(); i < count; i++) {
        AtlasObject object = dirtyObjects.get(i);
        intBuffer.position(object.vertexStart * vertexIntSize);
        object.update();
      }
      indexBuffer.rewind();
    }

    // Actually fill the buffer objects if using them
    if (bufferMode != BufferMode.UNBUFFERED) {
      GLBridge.gl.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, indexVBOs[activeBuffer]);
      GLBridge.gl.glBindBuffer(GLES11.GL_ARRAY_BUFFER, vertexVBOs[activeBuffer]);

      if (createBuffers) {
        if (bufferMode == BufferMode.SINGLE_BUFFERED) {
          GLBridge.gl.glBufferData(GLES11.GL_ELEMENT_ARRAY_BUFFER, 2 * indexBuffer.capacity(), indexBuffer, GLES11.GL_STATIC_DRAW);
        }
        else {
          // Both buffers start with identical full contents, so later frames only need to upload
          // changed ranges.
          int otherBuffer = (activeBuffer + 1) & 1;
          GLBridge.gl.glBufferData(GLES11.GL_ELEMENT_ARRAY_BUFFER, 2 * indexBuffer.capacity(), indexBuffer, GLBridge.GL_STREAM_DRAW);
          GLBridge.gl.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, indexVBOs[otherBuffer]);
          GLBridge.gl.glBufferData(GLES11.GL_ELEMENT_ARRAY_BUFFER, 2 * indexBuffer.capacity(), indexBuffer, GLBridge.GL_STREAM_DRAW);
          GLBridge.gl.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, indexVBOs[activeBuffer]);

          lastUpdateIndexEnd = 0;
          lastUpdateIndexStart = Integer.MAX_VALUE;
        }
      }
      else {
        int start, end;
        if (bufferMode == BufferMode.DOUBLE_BUFFERED) {
          // The buffer written now last received data two frames ago, so it also needs the range
          // written to the other buffer last frame; the union of both ranges is uploaded.
          start = Math.min(updateIndexStart, lastUpdateIndexStart);
          end = Math.max(updateIndexEnd, lastUpdateIndexEnd);
          lastUpdateIndexStart = updateIndexStart;
          lastUpdateIndexEnd = updateIndexEnd;
        }
        else {
          start = updateIndexStart;
          end = updateIndexEnd;
        }
        if (start <= end) {
          // Index positions count shorts; 2 * turns them into byte offsets.
          GLBridge.gl.glBufferSubData(GLES11.GL_ELEMENT_ARRAY_BUFFER, 2 * start, 2 * (end - start), indexBuffer, 2 * start);
        }
      }

      if (createBuffers) {
        if (bufferMode == BufferMode.SINGLE_BUFFERED) {
          GLBridge.gl.glBufferData(GLES11.GL_ARRAY_BUFFER, buffer.capacity(), buffer, GLES11.GL_STATIC_DRAW);
        }
        else {
          int otherBuffer = (activeBuffer + 1) & 1;
          GLBridge.gl.glBufferData(GLES11.GL_ARRAY_BUFFER, buffer.capacity(), buffer, GLBridge.GL_STREAM_DRAW);
          GLBridge.gl.glBindBuffer(GLES11.GL_ARRAY_BUFFER, vertexVBOs[otherBuffer]);
          GLBridge.gl.glBufferData(GLES11.GL_ARRAY_BUFFER, buffer.capacity(), buffer, GLBridge.GL_STREAM_DRAW);
          GLBridge.gl.glBindBuffer(GLES11.GL_ARRAY_BUFFER, vertexVBOs[activeBuffer]);

          lastUpdateVertexEnd = 0;
          lastUpdateVertexStart = Integer.MAX_VALUE;
        }
      }
      else {
        int start, end;
        if (bufferMode == BufferMode.DOUBLE_BUFFERED) {
          start = Math.min(updateVertexStart, lastUpdateVertexStart);
          end = Math.max(updateVertexEnd, lastUpdateVertexEnd);
          lastUpdateVertexStart = updateVertexStart;
          lastUpdateVertexEnd = updateVertexEnd;
        }
        else {
          start = updateVertexStart;
          end = updateVertexEnd;
        }
        if (start <= end) {
          GLBridge.gl.glBufferSubData(GLES11.GL_ARRAY_BUFFER, start, end - start, buffer, start);
        }
      }

      // Switch buffers if necessary
      if (bufferMode == BufferMode.DOUBLE_BUFFERED) {
        // The buffer just filled becomes the drawn one; getRenderArray finds it as (activeBuffer +
        // 1) & 1.
        activeBuffer = (activeBuffer + 1) & 1;
      }
    }
    // Cleared in the full rebuild too, where update() already covered every object.
    dirtyObjects.clear();

    if (glNormalType != 0) {
      GLBridge.gl.glNormalPointer(getRenderArray(0, 3, glNormalType, normalOffset));
    }
    if (glColorType != 0) {
      GLBridge.gl.glColorPointer(getRenderArray(1, 4, glColorType, colorOffset));
    }
    if (glTextureType != 0) {
      GLBridge.gl.glTexCoordPointer(getRenderArray(2, 2, glTextureType, textureOffset));
    }
    GLBridge.gl.glVertexPointer(getRenderArray(3, 3, glPositionType, 0));
    GLBridge.gl.prepareToDraw();
    if (bufferMode != BufferMode.UNBUFFERED) {
      GLBridge.gl.glDrawElements(GLES11.GL_TRIANGLES, indexCount, GLES11.GL_UNSIGNED_SHORT, 0);
      VertexBufferObject.clobberBuffers(true, true);
    }
    else {
      GLBridge.gl.glDrawElements(GLES11.GL_TRIANGLES, indexCount, GLES11.GL_UNSIGNED_SHORT, indexBuffer.rewind());
    }
  }

  private void resetRenderArrays() {
    for (int i = 0; i < renderArrays.length; i++) {
      renderArrays[i] = null;
    }
  }

  private GLArray getRenderArray(int arrayIndex, int arrayLength, int type, int offset) {
    // After doRender swaps, the buffer just filled is the inactive one. Slots 0..3 cache arrays
    // for buffer 0 and slots 4..7 for buffer 1; the other modes use only 0..3.
    int buffer = (bufferMode == BufferMode.DOUBLE_BUFFERED) ? ((activeBuffer + 1) & 1) : 0;
    arrayIndex += buffer * NUMBER_OF_GL_ARRAYS;
    GLArray array = renderArrays[arrayIndex];
    if (array == null) {
      if (bufferMode == BufferMode.UNBUFFERED) {
        array = renderArrays[arrayIndex] = new GLArray(arrayLength, type, vertexSize, offset, this.buffer);
      }
      else {
        int bufferID = vertexVBOs[buffer];
        array = renderArrays[arrayIndex] = new GLArray(arrayLength, type, vertexSize, offset, bufferID);
      }
    }
    if (bufferMode == BufferMode.UNBUFFERED) {
      this.buffer.rewind();
    }
    return array;
  }

  /**
   * Used by the AtlasObject class to let the group know an object is dirty.
   */
  void markDirty(AtlasObject object) {
    // During a pending full rebuild every object is updated anyway, so nothing is queued.
    // Duplicates are not filtered.
    if (!forceUpdateAll)
      dirtyObjects.add(object);
  }

  /**
   * Since this can change the size of the buffers, flag a full update.
   */
  void markSizeChanged(AtlasObject object) {
    forceUpdateAll = true;
  }

  public boolean insertAtlasObject(AtlasObject atlasObject, int index) {
    boolean hasContent = getHasContent();
    // hasContent is compared before and after, so setHasContent runs only when the group turns
    // empty or non-empty.
    if (insertNode(atlasObject, index)) {
      boolean newHasContent = getHasContent();
      if (hasContent != newHasContent) {
        setHasContent(newHasContent);
      }
      atlasObject.group = this;
      // Membership and child order decide each object's slot in the shared buffers, so any change
      // forces a full rebuild.
      forceUpdateAll = true;
      return true;
    }
    return false;
  }

  public boolean addAtlasObject(AtlasObject atlasObject) {
    return insertAtlasObject(atlasObject, getNumberOfChildren());
  }

  public boolean removeAtlasObject(AtlasObject object) {
    boolean hasContent = getHasContent();
    if (removeNode(object)) {
      boolean newHasContent = getHasContent();
      if (hasContent != newHasContent) {
        setHasContent(newHasContent);
      }
      forceUpdateAll = true;
      return true;
    }
    return false;
  }

  public void removeAtlasObjects(Collection<? extends AtlasObject> objects) {
    boolean hasContent = getHasContent();
    forceUpdateAll = true;
    removeNodes(objects);
    boolean newHasContent = getHasContent();
    if (hasContent != newHasContent) {
      setHasContent(newHasContent);
    }
  }

  public int indexOfAtlasObject(AtlasObject object) {
    return indexOfNode(object);
  }

  public IterableList<AtlasObject> getAtlasObjects() {
    return getChildren();
  }

  @Override
  protected void propagateAncestorColor(float red, float green, float blue, float alpha) {
    // Only formats with a color array pass the ancestor color on to the objects.
    if (glColorType != 0) {
      IterableList<AtlasObject> atlasObjects = getAtlasObjects();
      for (int i = 0, count = atlasObjects.size(); i < count; i++) {
        AtlasObject object = atlasObjects.get(i);
        object.setAncestorColor(red, green, blue, alpha);
      }
    }
  }

  @Override
  protected boolean getHasContent() {
    return getAtlasObjects().size() > 0;
  }

  @Override
  protected Class<? extends Node> getChildClass() {
    return AtlasObject.class;
  }

  @Override
  public IterableList<Object3D> getObject3Ds() {
    return null;
  }

  public boolean bringAtlasObjectToFront(AtlasObject object) {
    if (bringNodeToFront(object)) {
      // Child order is also packing and draw order.
      forceUpdateAll = true;
      return true;
    }
    return false;
  }

  public boolean sendAtlasObjectToBack(AtlasObject object) {
    if (sendNodeToBack(object)) {
      forceUpdateAll = true;
      return true;
    }
    return false;
  }

  public void removeAtlasObjectAt(int index) {
    forceUpdateAll = true;
    boolean hasContent = getHasContent();
    removeNodeAt(index);
    boolean newHasContent = getHasContent();
    if (hasContent != newHasContent) {
      setHasContent(newHasContent);
    }
  }

  public void removeAllAtlasObjects() {
    boolean hasContent = getHasContent();
    forceUpdateAll = true;
    removeAllNodes();
    boolean newHasContent = getHasContent();
    if (hasContent != newHasContent) {
      setHasContent(newHasContent);
    }
  }

  public TextureAtlas getAtlas() {
    return atlas;
  }

  public void setAtlas(TextureAtlas atlas) {
    if (this.atlas != atlas) {
      this.atlas = atlas;
      // A null atlas clears the texture and leaves textureScaleFactor at 0.
      if (atlas == null) {
        setTexture(null);
        textureScaleFactor = 0;
      }
      else {
        Texture2D texture = atlas.getTexture();
        setTexture(texture);
        // Non-float texture coordinates are whole numbers, scaled back down through the texture
        // scale. Example: a 512x256 texture gives textureScaleFactor 1024 and texture scale
        // 1/1024.
        if ((vertexFormat & VERTEX_FORMAT_TEXTURE_MASK) != VERTEX_FORMAT_TEXTURE_FLOAT) {
          textureScaleFactor = Math.max(texture.getWidth(), texture.getHeight()) * 2;
          setTextureScale(1 / textureScaleFactor);
        }
        else {
          textureScaleFactor = 1;
          setTextureScale(1);
        }
      }
    }
  }

  public float getTextureScaleFactor() {
    return textureScaleFactor;
  }

}
