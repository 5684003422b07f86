/*
 * Turns one mesh's raw per-vertex data (positions, and optionally normals, colors and texture
 * coordinates, plus indices) and a local transform and color into interleaved int-packed vertex
 * data, written into the buffers of its AtlasObjectGroup. The transform is held as position,
 * anchor, a 3x3 rotation and per-axis scale. Mutators record what changed as bits in dirtyFlags,
 * trimmed by dirtyMask to the attributes the group's vertex format carries. They call
 * group.markDirty(this) only when no flags were pending, so the object registers once per cycle.
 * update() then recomputes each dirty float array, repacks them at the group's offsets, widens the
 * group's update range and hands the ints to group.intBuffer. transformType bits let
 * recomputeTransformation choose cheaper matrix forms.
 */
package com.welronix.ui.objects;

import com.welronix.ui.Node;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.interfaces.Colorable;
import com.welronix.ui.interfaces.Transformable3D;
import com.welronix.util.Point3D;
import com.welronix.util.RGBAColor;

public class AtlasObject extends Node implements Transformable3D, Colorable
{
    // dirty flags
    protected static final int VERTICES_DIRTY = 1;
    /**
     * Each flag is a distinct bit, so flags combine with |. update() tests them one by one and
     * clears them all at once.
     */
    protected static final int NORMALS_DIRTY = 2;
    protected static final int COLORS_DIRTY = 4;
    protected static final int TEXTURE_DIRTY = 8;
    protected static final int INDICES_DIRTY = 16;

    // transform types
    private static final int NONE = 0;
    /**
     * transformType combines these bits. Any rotate or set-rotation call sets ROTATION_BIT and
     * only resetRotation clears it. SCALE_BIT tracks any scale other than exactly 1, and
     * ANCHOR_BIT tracks a nonzero anchor.
     */
    private static final int ROTATION_BIT = 1;
    private static final int SCALE_BIT    = 2;
    private static final int ANCHOR_BIT   = 4;
    /**
     * Named combinations of the bits above (NO_SCALE = 5, NO_ANCHOR = 3, NO_ROTATION = 6, ALL =
     * 7), so every value 0..7 of transformType can be matched in a switch.
     */
    private static final int NO_SCALE = ROTATION_BIT | ANCHOR_BIT;  // scale = 1
    private static final int NO_ANCHOR = ROTATION_BIT | SCALE_BIT;  // anchor = 0
    private static final int NO_ROTATION = SCALE_BIT | ANCHOR_BIT;  // rotation = identity
    private static final int ALL = ROTATION_BIT | SCALE_BIT | ANCHOR_BIT;

    /**
     * Owner of the shared vertex and index buffers, the atlas and the vertex format; every dirty
     * registration goes through it.
     */
    protected AtlasObjectGroup group;

    /**
     * Pending attribute bits. Zero means the object has not registered with the group since
     * update() last cleared them, which is why mutators call markDirty only when this equals NONE.
     */
    protected int dirtyFlags;
    /**
     * Fixed in the constructor to VERTICES and INDICES plus each attribute present in the vertex
     * format. For example, a format with color and texture but no normals gives 1|16|4|8 = 29.
     * AND-ing with it drops bits for attributes the format lacks.
     */
    private int dirtyMask;

    /**
     * Set once from the constructor's arrays. vertexCount is vertices.length/3 with integer
     * division, so a length of 10 gives 3 and the trailing value is ignored.
     */
    private int indexCount;
    private int vertexCount;
    private int transformType;

    /**
     * Caller-supplied object-space input, stored by reference; the recompute methods read these
     * and never write them.
     */
    protected float[] rawVertices;
    protected float[] rawNormals;
    protected float[] rawColors;
    protected float[] rawTextureCoords;
    protected short[] rawIndices;

    /**
     * Derived arrays, allocated on first use or when shorter than the raw array, otherwise reused.
     */
    protected float[] vertices;
    protected float[] colors;
    protected float[] normals;
    protected float[] textureCoords;

    /**
     * Interleaved output of vertexCount * (vertexSize/4) ints, laid out with the group's attribute
     * offsets.
     */
    private int [] packedVertices;

    /**
     * Cleared by every transform setter; each reader of t0-t14 calls recomputeTransformation first
     * when this is false.
     */
    protected boolean transformationValid;
    // world transformation as a column-major 4x4 matrix; t12-t14 hold the translation
    protected float t0, t1, t2, t4, t5, t6, t8, t9, t10;
    /**
     * Only the 3x3 part and the translation are kept, because the last row is always (0,0,0,1).
     * The 3x3 equals rotation times the diagonal scale, so column 0 (t0, t1, t2) is the rotation's
     * first column times scaleX.
     */
    protected float t12, t13, t14;
    
    /**
     * Object-space point that the transform places at (x, y, z).
     */
    private float anchorX, anchorY, anchorZ;
    /**
     * Rotation kept row-major: rotation1 is row 0, column 1. It starts as the identity.
     */
    private float rotation0 = 1, rotation1, rotation2, rotation3, rotation4 = 1, rotation5, rotation6, rotation7, rotation8 = 1;
    private float x, y, z;
    private float scaleX = 1, scaleY = 1, scaleZ = 1;
    
    /**
     * Own color, white and opaque by default; the ancestor values below are set only through
     * setAncestorColor.
     */
    protected float r = 1, g = 1, b = 1, a = 1;
	protected float ancestorAlpha = 1, ancestorBlue = 1, ancestorGreen = 1, ancestorRed = 1;

    /**
     * Atlas sub-rectangle used by recomputeTexture; it stays null if the constructor received a
     * null texture name.
     */
    private TextureAtlas.SubtextureInfo textureInfo;

    /**
     * recomputeNormals checks normalize first, so when both options are true normals are
     * normalized and not rescaled.
     */
    private boolean normalize;
    private boolean rescaleNormal;

    /**
     * Not assigned in this class. vertexStart is added to every raw index and both locate this
     * object's slice in the group's storage.
     */
    int indexStart;
    int vertexStart;

    /**
     * Starts true so the first update() fills packedVertices even though no recompute has run yet.
     */
    protected boolean needsRepack = true;

    /**
     * The AtlasObject is added to the AtlasObjectGroup.
     * 
     * The type of vertex array is specified by the AtlasObjectGroup.  Any value passed in that isn't used
     * by the AtlasObjectGroup will be ignored.  All float arrays represent packed data for the group's
     * vertex format.
     * 
     * @param vertices  a packed float array with 3 coordinates per vertex
     * @param normals   a packed float array with 3 coordinates per normal
     * @param colors    a packed float array of RGBA values (4 per vertex)
     * @param textureCoords a packed float array with 2 coordinates per vertex (u,v)
     * @param indecies  an array of indexes into the vertex arrays
     */
    public AtlasObject(AtlasObjectGroup group,
    		String textureName,
                       float[] vertices,
                       float[] normals,
                       float[] colors,
                       float[] textureCoords,
                       short[] indecies)
    {
        // One vertex per position triple; the sizes of the default arrays below depend on this
        // count.
        vertexCount = vertices.length/3;

        // Assigned first because the format checks below read group.vertexFormat.
        this.group = group;
    	
        // if nothing is given, use the vertices in order
        if (indecies == null)
        {
            // Default index list 0..n-1, so 4 vertices give {0,1,2,3}. The cast to short wraps
            // once the vertex count passes Short.MAX_VALUE.
            indecies = new short[vertexCount];
            for(int i=0; i<vertexCount; i++)
                indecies[i] = (short) i;
        }

        // we need all values, so use reasonable defaults.
        dirtyFlags = VERTICES_DIRTY | INDICES_DIRTY;
        // Defaults are built only for attributes the format uses, so a missing array for an unused
        // attribute stays null and is never read.
        if ((this.group.vertexFormat & AtlasObjectGroup.VERTEX_FORMAT_COLOR_MASK) != 0)
        {
            if (colors == null)
            {
                // Four ones per vertex make opaque white, so the own and ancestor colors alone
                // decide the result.
                colors = new float[4*vertexCount];
                for(int i=0; i<4*vertexCount; i++)
                    colors[i] = 1;
            }
            // Each attribute used by the format starts dirty so the first update() computes and
            // packs it.
            dirtyFlags |= COLORS_DIRTY;
        }
        if ((this.group.vertexFormat & AtlasObjectGroup.VERTEX_FORMAT_NORMAL_MASK) != 0)
        {
            // Missing normals default to zero vectors. With normalize on, these produce NaN, since
            // 0 times 1/sqrt(0) is NaN.
            if (normals == null)
                normals = new float[3*vertexCount];
            dirtyFlags |= NORMALS_DIRTY;
        }
        if ((this.group.vertexFormat & AtlasObjectGroup.VERTEX_FORMAT_TEXTURE_MASK) != 0)
        {
            if (textureCoords == null)
                textureCoords = new float[2*vertexCount];
            dirtyFlags |= TEXTURE_DIRTY;
        }
        // Snapshot taken before any later bit is raised, so the mask is exactly the set of
        // attributes this format carries.
        dirtyMask = dirtyFlags;
        indexCount = indecies.length;

        this.rawVertices = vertices;
        this.rawNormals = normals;
        this.rawColors = colors;
        this.rawTextureCoords = textureCoords;
        this.rawIndices = indecies;

        // Registered before setTexture, which needs group.getAtlas(). Because dirtyFlags is
        // already nonzero, setTexture does not call markDirty a second time.
        this.group.addAtlasObject(this);

        // An unknown texture name throws IllegalArgumentException here, after the object has
        // already been added to the group.
        setTexture(textureName);
    }

    /**
     * Sets whether transformed normals are rescaled by the inverse of the x scale.
     * @param rescale
     */
    public void setRescalesNormals(boolean rescale)
    {
        // Read only in recomputeNormals, and only when normalize is false. Nothing is marked dirty
        // here, so the change shows at the next normals recompute.
        rescaleNormal = rescale;
    }

    /**
     * Sets the normalize option used when the normals are recomputed.
     * @param normalize
     */
    public void setNormalizesNormals(boolean normalize)
    {
        // Like the rescale option, this marks nothing dirty and applies only when normals are next
        // recomputed.
        this.normalize = normalize;
    }

    @Override
    public void setScaleX(float x) {
        // Each single-axis setter goes through setScale so SCALE_BIT and dirty handling stay in
        // one place.
        setScale(x, scaleY, scaleZ);
    }
    @Override
    public void setScaleY(float y) {
        setScale(scaleX, y, scaleZ);
    }
    @Override
    public void setScaleZ(float z) {
        setScale(scaleX, scaleY, z);
    }
    /** Gets the x-axis scale */
    @Override
    public float getScaleX() {
        return scaleX;
    }

    /** Gets the y-axis scale */
    @Override
    public float getScaleY() {
        return scaleY;
    }

    /** Gets the z-axis scale */
    @Override
    public float getScaleZ() {
        return scaleZ;
    }
    /**
     * Set the scale of this image.
     * @param x     the x scale
     * @param y     the y scale
     * @param z     the z scale
     */
    @Override
    public void setScale(float x, float y, float z)
    {
        scaleX = x;
        scaleY = y;
        scaleZ = z;

        // Exact float comparison, so only a scale of exactly 1 on all three axes clears SCALE_BIT
        // and re-enables the cheaper matrix forms.
        if (scaleX == 1 && scaleY == 1 && scaleZ == 1)
        {
                transformType &= ~SCALE_BIT;
        }
        else
        {
                transformType |= SCALE_BIT;
        }

        transformationValid = false;
        // Registers only on the first change since update() last cleared the flags, so the group
        // is not asked twice.
        if (dirtyFlags == NONE)
        	group.markDirty(this);
        // Scale changes positions and normals. The mask drops NORMALS_DIRTY for formats without
        // normals, so the transformed normals are never computed for them.
        dirtyFlags = (dirtyFlags | VERTICES_DIRTY | NORMALS_DIRTY) & dirtyMask;
    }

    @Override
    public void setScale(float a)
    {
        setScale(a, a, a);
    }

    public void translateParent(float x, float y, float z)
    {
        // The offset is added in the parent's axes, unaffected by rotation or scale.
        this.x += x;
        this.y += y;
        this.z += z;

        transformationValid = false;

        if (dirtyFlags == NONE)
        	group.markDirty(this);
        // Translation does not change normals, so only positions are flagged.
        dirtyFlags |= VERTICES_DIRTY;
    }

    public void translate(float x, float y, float z)
    {
        // The current 3x3 is needed because the offset is given in the object's own scaled,
        // rotated axes.
        if (!transformationValid)
            recomputeTransformation();
        
        // The offset goes through the 3x3 (rotation times scale). For example, with no rotation
        // and scaleX 2, translate(1,0,0) moves x by 2.
        this.x += x*t0 + y*t4 + z*t8;
        this.y += x*t1 + y*t5 + z*t9;
        this.z += x*t2 + y*t6 + z*t10;

        transformationValid = false;

        if (dirtyFlags == NONE)
        	group.markDirty(this);
        dirtyFlags |= VERTICES_DIRTY;
    }

    @Override
    public float getX()
    {
        return x;
    }

    @Override
    public float getY()
    {
        return y;
    }

    @Override
    public float getZ()
    {
        return z;
    }
    
    @Override
    public Point3D getPosition() {
        // Always allocates a new Point3D.
        return getPosition(null);
    }
    
    @Override
    public Point3D getPosition(Point3D result)
    {
        // A null result gets a fresh Point3D; otherwise the caller's instance is filled and
        // returned.
        if(result == null) {
            result = new Point3D();
        }
        result.x = x;
        result.y = y;
        result.z = z;
        return result;
    }

    @Override
    public void setX(float x)
    {
        // Passes the new x with the current y and z, so the dirty handling of setPosition applies.
        setPosition(x, y, z);
    }

    @Override
    public void setY(float y)
    {
        setPosition(x, y, z);
    }

    @Override
    public void setZ(float z)
    {
        setPosition(x, y, z);
    }

    @Override
    public void setPosition(Point3D pos)
    {
        setPosition(pos.x, pos.y, pos.z);
    }

    @Override
    public void setPosition(float x, float y, float z)
    {
        this.x = x;
        this.y = y;
        this.z = z;

        transformationValid = false;

        // Only positions depend on translation, so normals stay untouched.
        if (dirtyFlags == NONE)
        	group.markDirty(this);
        dirtyFlags |= VERTICES_DIRTY;
    }

    /**
     * Set the anchor point for this image.
     * @param x     the new anchor x coordinate
     * @param y     the new anchor y coordinate
     * @param z     the new anchor z coordinate
     */
    public void setAnchorPoint(float x, float y, float z)
    {
        // The compensation below needs the current 3x3.
        if (!transformationValid)
            recomputeTransformation();
        
        // first, adjust for new anchor
        this.x += (x-anchorX)*t0 + (y-anchorY)*t4 + (z-anchorZ)*t8;
        // The position shifts by the anchor change mapped through the 3x3, so t12-t14 come out the
        // same and the mesh does not move. Example: with no rotation or scale, x = 5 and anchor
        // moving from 0 to 10 gives x = 15, and t12 = x - anchorX stays 5.
        this.y += (x-anchorX)*t1 + (y-anchorY)*t5 + (z-anchorZ)*t9;
        this.z += (x-anchorX)*t2 + (y-anchorY)*t6 + (z-anchorZ)*t10;

        anchorX = x;
        anchorY = y;
        anchorZ = z;

        // Exact comparison; only an anchor of exactly (0,0,0) clears ANCHOR_BIT.
        if (anchorX == 0 && anchorY == 0 && anchorZ == 0)
        {
            transformType &= ~ANCHOR_BIT;
        }
        else
        {
            transformType |= ANCHOR_BIT;
        }

        // Only the cached transform is invalidated. Since t12-t14 keep their values, dirtyFlags is
        // left as it is.
        transformationValid = false;
    }

    @Override
    public void rotateX(float a)
    {
        // Angle in radians. The rotation is post-multiplied by a turn about the object's own x
        // axis, so column 0 is kept and columns 1 and 2 (rotation1/4/7 and rotation2/5/8) are
        // mixed.
        float sinAngle = (float) Math.sin(a);
        float cosAngle = (float) Math.cos(a);

        float ym0 = rotation1, ym1 = rotation2;
        float ym3 = rotation4, ym4 = rotation5;
        float ym6 = rotation7, ym7 = rotation8;

        rotation2 = ym1*cosAngle - ym0*sinAngle;
        rotation5 = ym4*cosAngle - ym3*sinAngle;
        rotation8 = ym7*cosAngle - ym6*sinAngle;

        rotation1 = ym0*cosAngle + ym1*sinAngle;
        rotation4 = ym3*cosAngle + ym4*sinAngle;
        rotation7 = ym6*cosAngle + ym7*sinAngle;

        // Set even for a zero angle; only resetRotation clears this bit.
        transformType |= ROTATION_BIT;

        transformationValid = false;

        if (dirtyFlags == NONE)
        	group.markDirty(this);
        dirtyFlags |= (VERTICES_DIRTY|NORMALS_DIRTY)&dirtyMask;
    }

    @Override
    public void rotateParentX(float a)
    {
        // Pre-multiplies by a turn about the parent's x axis, so row 0 is kept and rows 1 and 2
        // (rotation3-5 and rotation6-8) are mixed.
        float sinAngle = (float) Math.sin(a);
        float cosAngle = (float) Math.cos(a);

        float ym0 = rotation3, ym2 = rotation6;
        float ym3 = rotation4, ym5 = rotation7;
        float ym6 = rotation5, ym8 = rotation8;

        rotation6 = ym2*cosAngle + ym0*sinAngle;
        rotation7 = ym5*cosAngle + ym3*sinAngle;
        rotation8 = ym8*cosAngle + ym6*sinAngle;

        rotation3 = ym0*cosAngle - ym2*sinAngle;
        rotation4 = ym3*cosAngle - ym5*sinAngle;
        rotation5 = ym6*cosAngle - ym8*sinAngle;

        transformType |= ROTATION_BIT;

        transformationValid = false;
        if (dirtyFlags == NONE)
        	group.markDirty(this);
        dirtyFlags |= (VERTICES_DIRTY|NORMALS_DIRTY)&dirtyMask;
    }

    @Override
    public void rotateY(float a)
    {
        // Post-multiplies by a turn about the local y axis, mixing columns 0 and 2.
        float sinAngle = (float) Math.sin(a);
        float cosAngle = (float) Math.cos(a);

        float xm0 = rotation0, xm2 = rotation2;
        float xm3 = rotation3, xm5 = rotation5;
        float xm6 = rotation6, xm8 = rotation8;

        rotation2 = xm2*cosAngle + xm0*sinAngle;
        rotation5 = xm5*cosAngle + xm3*sinAngle;
        rotation8 = xm8*cosAngle + xm6*sinAngle;

        rotation0 = xm0*cosAngle - xm2*sinAngle;
        rotation3 = xm3*cosAngle - xm5*sinAngle;
        rotation6 = xm6*cosAngle - xm8*sinAngle;

        transformType |= ROTATION_BIT;

        transformationValid = false;
        if (dirtyFlags == NONE)
        	group.markDirty(this);
        dirtyFlags |= (VERTICES_DIRTY|NORMALS_DIRTY)&dirtyMask;
    }

    @Override
    public void rotateParentY(float a)
    {
        // Pre-multiplies by a turn about the parent's y axis, mixing rows 0 and 2.
        float sinAngle = (float) Math.sin(a);
        float cosAngle = (float) Math.cos(a);

        float zm0 = rotation0, zm2 = rotation6;
        float zm3 = rotation1, zm5 = rotation7;
        float zm6 = rotation2, zm8 = rotation8;

        rotation6 = zm2*cosAngle - zm0*sinAngle;
        rotation7 = zm5*cosAngle - zm3*sinAngle;
        rotation8 = zm8*cosAngle - zm6*sinAngle;

        rotation0 = zm0*cosAngle + zm2*sinAngle;
        rotation1 = zm3*cosAngle + zm5*sinAngle;
        rotation2 = zm6*cosAngle + zm8*sinAngle;

        transformType |= ROTATION_BIT;

        transformationValid = false;
        if (dirtyFlags == NONE)
        	group.markDirty(this);
        dirtyFlags |= (VERTICES_DIRTY|NORMALS_DIRTY)&dirtyMask;
    }

    @Override
    public void rotateZ(float a)
    {
        // Post-multiplies by a turn about the local z axis, mixing columns 0 and 1. Example from
        // identity with a = PI/2: rotation0 = 0, rotation1 = -1, rotation3 = 1, rotation4 = 0, so
        // local (1,0,0) maps to (0,1,0).
        float sinAngle = (float) Math.sin(a);
        float cosAngle = (float) Math.cos(a);

        float xm0 = rotation0, xm1 = rotation1;
        float xm3 = rotation3, xm4 = rotation4;
        float xm6 = rotation6, xm7 = rotation7;

        rotation1 = xm1*cosAngle - xm0*sinAngle;
        rotation4 = xm4*cosAngle - xm3*sinAngle;
        rotation7 = xm7*cosAngle - xm6*sinAngle;

        rotation0 = xm0*cosAngle + xm1*sinAngle;
        rotation3 = xm3*cosAngle + xm4*sinAngle;
        rotation6 = xm6*cosAngle + xm7*sinAngle;

        transformType |= ROTATION_BIT;

        transformationValid = false;
        if (dirtyFlags == NONE)
        	group.markDirty(this);
        dirtyFlags |= (VERTICES_DIRTY|NORMALS_DIRTY)&dirtyMask;
    }

    @Override
    public void rotateParentZ(float a)
    {
        // Pre-multiplies by a turn about the parent's z axis, mixing rows 0 and 1.
        float sinAngle = (float) Math.sin(a);
        float cosAngle = (float) Math.cos(a);

        float ym0 = rotation0, ym1 = rotation3;
        float ym3 = rotation1, ym4 = rotation4;
        float ym6 = rotation2, ym7 = rotation5;

        rotation3 = ym1*cosAngle + ym0*sinAngle;
        rotation4 = ym4*cosAngle + ym3*sinAngle;
        rotation5 = ym7*cosAngle + ym6*sinAngle;

        rotation0 = ym0*cosAngle - ym1*sinAngle;
        rotation1 = ym3*cosAngle - ym4*sinAngle;
        rotation2 = ym6*cosAngle - ym7*sinAngle;

        transformType |= ROTATION_BIT;

        transformationValid = false;
        if (dirtyFlags == NONE)
        	group.markDirty(this);
        dirtyFlags |= (VERTICES_DIRTY|NORMALS_DIRTY)&dirtyMask;
    }

    @Override
    public void resetRotation()
    {
        // Back to the identity; clearing ROTATION_BIT lets recomputeTransformation use the cheaper
        // forms again.
        rotation0 = rotation4 = rotation8 = 1;
        rotation6 = rotation7 = rotation5 = rotation3 = rotation2 = rotation1 = 0;

        transformType &= ~ROTATION_BIT;

        transformationValid = false;
        if (dirtyFlags == NONE)
        	group.markDirty(this);
        dirtyFlags |= (VERTICES_DIRTY|NORMALS_DIRTY)&dirtyMask;
    }

    @Override
    public void setRotateRad(float angle, float x, float y, float z)
    {
        // Replaces the rotation with the axis-angle matrix for (x, y, z). The entries form a pure
        // rotation only when the axis has unit length.
        float sinAngle = (float) Math.sin(angle);
        float cosAngle = (float) Math.cos(angle);
        float ym0 = x*x*(1-cosAngle)+cosAngle, ym1 = x*y*(1-cosAngle)-z*sinAngle, ym2 = x*z*(1-cosAngle)+y*sinAngle;
        float ym3 = x*y*(1-cosAngle)+z*sinAngle, ym4 = y*y*(1-cosAngle)+cosAngle, ym5 = y*z*(1-cosAngle)-x*sinAngle;
        float ym6 = x*z*(1-cosAngle)-y*sinAngle, ym7 = y*z*(1-cosAngle)+x*sinAngle, ym8 = z*z*(1-cosAngle)+cosAngle;

        rotation0 = ym0;
        rotation1 = ym1;
        rotation2 = ym2;
        rotation3 = ym3;
        rotation4 = ym4;
        rotation5 = ym5;
        rotation6 = ym6;
        rotation7 = ym7;
        rotation8 = ym8;

        transformType |= ROTATION_BIT;

        transformationValid = false;
        if (dirtyFlags == NONE)
        	group.markDirty(this);
        dirtyFlags |= (VERTICES_DIRTY|NORMALS_DIRTY)&dirtyMask;
    }

    @Override
    public void rotateRad(float angle, float x, float y, float z)
    {
        // Same axis-angle matrix as setRotateRad, but applied as current rotation times it, so the
        // axis is in the object's own frame.
        float sinAngle = (float) Math.sin(angle);
        float cosAngle = (float) Math.cos(angle);
        float ym0 = x*x*(1-cosAngle)+cosAngle, ym1 = x*y*(1-cosAngle)-z*sinAngle, ym2 = x*z*(1-cosAngle)+y*sinAngle;
        float ym3 = x*y*(1-cosAngle)+z*sinAngle, ym4 = y*y*(1-cosAngle)+cosAngle, ym5 = y*z*(1-cosAngle)-x*sinAngle;
        float ym6 = x*z*(1-cosAngle)-y*sinAngle, ym7 = y*z*(1-cosAngle)+x*sinAngle, ym8 = z*z*(1-cosAngle)+cosAngle;
        float xm0 = rotation0, xm1 = rotation1, xm2 = rotation2;
        float xm3 = rotation3, xm4 = rotation4, xm5 = rotation5;
        float xm6 = rotation6, xm7 = rotation7, xm8 = rotation8;

        rotation0 = xm0*ym0+xm1*ym3+xm2*ym6;
        rotation1 = xm0*ym1+xm1*ym4+xm2*ym7;
        rotation2 = xm0*ym2+xm1*ym5+xm2*ym8;
        rotation3 = xm3*ym0+xm4*ym3+xm5*ym6;
        rotation4 = xm3*ym1+xm4*ym4+xm5*ym7;
        rotation5 = xm3*ym2+xm4*ym5+xm5*ym8;
        rotation6 = xm6*ym0+xm7*ym3+xm8*ym6;
        rotation7 = xm6*ym1+xm7*ym4+xm8*ym7;
        rotation8 = xm6*ym2+xm7*ym5+xm8*ym8;

        transformType |= ROTATION_BIT;

        transformationValid = false;
        if (dirtyFlags == NONE)
        	group.markDirty(this);
        dirtyFlags |= (VERTICES_DIRTY|NORMALS_DIRTY)&dirtyMask;
    }

    public void rotateWorldRad(float angle, float x, float y, float z)
    {
        // The axis-angle matrix is placed on the left (matrix times current rotation), so the axis
        // is taken in the parent's frame.
        float sinAngle = (float) Math.sin(angle);
        float cosAngle = (float) Math.cos(angle);

        float xm0 = x*x*(1-cosAngle)+cosAngle, xm1 = x*y*(1-cosAngle)-z*sinAngle, xm2 = x*z*(1-cosAngle)+y*sinAngle;
        float xm3 = x*y*(1-cosAngle)+z*sinAngle, xm4 = y*y*(1-cosAngle)+cosAngle, xm5 = y*z*(1-cosAngle)-x*sinAngle;
        float xm6 = x*z*(1-cosAngle)-y*sinAngle, xm7 = y*z*(1-cosAngle)+x*sinAngle, xm8 = z*z*(1-cosAngle)+cosAngle;

        float x0 = rotation0, x1 = rotation1, x2 = rotation2;
        float x3 = rotation3, x4 = rotation4, x5 = rotation5;
        float x6 = rotation6, x7 = rotation7, x8 = rotation8;

        rotation0 = xm0*x0+xm1*x3+xm2*x6;   rotation1 = xm0*x1+xm1*x4+xm2*x7;    rotation2 = xm0*x2+xm1*x5+xm2*x8;
        rotation3 = xm3*x0+xm4*x3+xm5*x6;   rotation4 = xm3*x1+xm4*x4+xm5*x7;    rotation5 = xm3*x2+xm4*x5+xm5*x8;
        rotation6 = xm6*x0+xm7*x3+xm8*x6;   rotation7 = xm6*x1+xm7*x4+xm8*x7;    rotation8 = xm6*x2+xm7*x5+xm8*x8;

        transformType |= ROTATION_BIT;

        transformationValid = false;
        if (dirtyFlags == NONE)
        	group.markDirty(this);
        dirtyFlags |= (VERTICES_DIRTY|NORMALS_DIRTY)&dirtyMask;
    }

    @Override
    public void rotateParentRad(float angle, float x, float y, float z)
    {
        // Computes the same product as rotateWorldRad: the axis-angle matrix times the current
        // rotation.
        float sinAngle = (float) Math.sin(angle);
        float cosAngle = (float) Math.cos(angle);

        float xm0 = x*x*(1-cosAngle)+cosAngle, xm1 = x*y*(1-cosAngle)-z*sinAngle, xm2 = x*z*(1-cosAngle)+y*sinAngle;
        float xm3 = x*y*(1-cosAngle)+z*sinAngle, xm4 = y*y*(1-cosAngle)+cosAngle, xm5 = y*z*(1-cosAngle)-x*sinAngle;
        float xm6 = x*z*(1-cosAngle)-y*sinAngle, xm7 = y*z*(1-cosAngle)+x*sinAngle, xm8 = z*z*(1-cosAngle)+cosAngle;

        float x0 = rotation0, x1 = rotation1, x2 = rotation2;
        float x3 = rotation3, x4 = rotation4, x5 = rotation5;
        float x6 = rotation6, x7 = rotation7, x8 = rotation8;

        rotation0 = xm0*x0+xm1*x3+xm2*x6;   rotation1 = xm0*x1+xm1*x4+xm2*x7;   rotation2 = xm0*x2+xm1*x5+xm2*x8;
        rotation3 = xm3*x0+xm4*x3+xm5*x6;   rotation4 = xm3*x1+xm4*x4+xm5*x7;   rotation5 = xm3*x2+xm4*x5+xm5*x8;
        rotation6 = xm6*x0+xm7*x3+xm8*x6;   rotation7 = xm6*x1+xm7*x4+xm8*x7;   rotation8 = xm6*x2+xm7*x5+xm8*x8;

        transformType |= ROTATION_BIT;

        transformationValid = false;
        if (dirtyFlags == NONE)
        	group.markDirty(this);
        dirtyFlags |= (VERTICES_DIRTY|NORMALS_DIRTY)&dirtyMask;
    }

    @Override
    public void setRotationArbitrary(float m0, float m1, float m2,
                                     float m3, float m4, float m5,
                                     float m6, float m7, float m8)
    {
        // Row-major, as in getRotation. The entries are not checked, so scale or shear slips in
        // unnoticed, and ROTATION_BIT is set even for the identity.
        rotation0 = m0;
        rotation1 = m1;
        rotation2 = m2;
        rotation3 = m3;
        rotation4 = m4;
        rotation5 = m5;
        rotation6 = m6;
        rotation7 = m7;
        rotation8 = m8;

        transformType |= ROTATION_BIT;

        transformationValid = false;
        if (dirtyFlags == NONE)
        	group.markDirty(this);
        dirtyFlags |= (VERTICES_DIRTY|NORMALS_DIRTY)&dirtyMask;
    }

    @Override
    public void setRotationArbitrary(float values[])
    {
        // The array needs at least nine entries in row-major order.
        rotation0 = values[0];
        rotation1 = values[1];
        rotation2 = values[2];
        rotation3 = values[3];
        rotation4 = values[4];
        rotation5 = values[5];
        rotation6 = values[6];
        rotation7 = values[7];
        rotation8 = values[8];

        transformType |= ROTATION_BIT;

        transformationValid = false;
        if (dirtyFlags == NONE)
        	group.markDirty(this);
        dirtyFlags |= (VERTICES_DIRTY|NORMALS_DIRTY)&dirtyMask;
    }

    @Override
    public void getRotation(float[] m)
    {
        // Writes the rotation row-major into the first nine slots of m.
        m[0] = rotation0;
        m[1] = rotation1;
        m[2] = rotation2;
        m[3] = rotation3;
        m[4] = rotation4;
        m[5] = rotation5;
        m[6] = rotation6;
        m[7] = rotation7;
        m[8] = rotation8;
    }

    @Override
    public void setColor(float red, float green, float blue, float alpha)
    {
    	// Exact equality skips the dirty marking entirely when nothing changes.
    	if (a == alpha && r == red && b == blue && g == green)
    		return;
    	
        r = red;
        g = green;
        b = blue;
        a = alpha;

        // With an ancestor alpha of 0 the new color is stored but not flagged; it is used the next
        // time colors are recomputed for another reason.
        if(ancestorAlpha != 0) {
            // The mask check keeps formats without color from registering for color changes.
            if (dirtyFlags == NONE && (dirtyMask & COLORS_DIRTY) != 0)
            	group.markDirty(this);
        	
            dirtyFlags |= COLORS_DIRTY&dirtyMask;
        }
    }

    @Override
    public RGBAColor getColor()
    {
        // Allocates a new RGBAColor on each call.
        return new RGBAColor(r, g, b, a);
    }

    @Override
    public RGBAColor getColor(RGBAColor color)
    {
        // Fills the caller's instance through set, avoiding an allocation.
        return color.set(r, g, b, a);
    }

    @Override
    public void setColor(RGBAColor color)
    {
        setColor(color.r, color.g, color.b, color.a);
    }

    @Override
    public float getRed()
    {
        return r;
    }

    @Override
    public float getGreen()
    {
        return g;
    }

    @Override
    public float getBlue()
    {
        return b;
    }

    @Override
    public float getOpacity()
    {
        return a;
    }

    @Override
    public void setRed(float red)
    {
        // Each single-channel setter skips the call when the value is unchanged and otherwise
        // reuses setColor's dirty logic.
        if (r != red)
        {
            setColor(red, g, b, a);
        }
    }

    @Override
    public void setGreen(float green)
    {
        if (g != green)
        {
            setColor(r, green, b, a);
        }
    }

    @Override
    public void setBlue(float blue)
    {
        if (b != blue)
        {
            setColor(r, g, blue, a);
        }
    }

    @Override
    public void setOpacity(float alpha)
    {
        if (a != alpha)
        {
            setColor(r, g, b, alpha);
        }
    }

	/**
	 * Stores the inherited color. Unlike setColor, this flags colors even when the alpha is 0.
	 */
	void setAncestorColor(float red, float green, float blue, float alpha)
    {
		if (ancestorAlpha == alpha && ancestorRed == red && ancestorGreen == green && ancestorBlue == blue)
			return;

		ancestorAlpha = alpha;
		ancestorRed = red;
		ancestorGreen = green;
		ancestorBlue = blue;
		
		if (dirtyFlags == NONE && (dirtyMask & COLORS_DIRTY) != 0)
			group.markDirty(this);
		dirtyFlags |= COLORS_DIRTY&dirtyMask;
    }

    protected int getIndexCount() {
    	return indexCount;
    }
    protected int getVertexCount() {
    	return vertexCount;
    }
    
    public void setTexture(String texture) {
    	// A null name leaves textureInfo as it was. An unknown name throws before any field
    	// changes.
    	if (texture != null) {
			TextureAtlas.SubtextureInfo info = group.getAtlas().getInfoForSprite(texture);
			if (info == null)
				throw new IllegalArgumentException("texture " + texture + " not found.");
			textureInfo = info;
			
    		// Registers only when the format has texture coordinates and nothing was pending.
    		if (dirtyFlags == NONE && (dirtyMask & TEXTURE_DIRTY) != 0)
    			group.markDirty(this);
			
			dirtyFlags |= TEXTURE_DIRTY&dirtyMask;
    	}
    }
    
    /**
     * The float arrays are recomputed first because repack reads them. Repack must also run before
     * the flags are cleared, since it uses them to choose which attributes to write.
     */
    void update() {
        if ((dirtyFlags & VERTICES_DIRTY) != 0)
            recomputeVertices();
        if ((dirtyFlags & NORMALS_DIRTY) != 0)
            recomputeNormals();
        if ((dirtyFlags & COLORS_DIRTY) != 0)
            recomputeColors();
        if ((dirtyFlags & TEXTURE_DIRTY) != 0)
            recomputeTexture();
        if ((dirtyFlags & INDICES_DIRTY) != 0)
            recomputeIndices();

        // needsRepack is raised by any recompute above and by construction, so an index-only
        // update skips repacking.
        if (needsRepack)
        	repack();

        // Cleared so the next mutation registers with the group again.
        dirtyFlags = 0;
        
        // Byte offsets. For example, vertexStart 10, vertexSize 24 and vertexCount 4 give the
        // range 240..336, merged into the group's running minimum and maximum.
        int vertexByteStart = vertexStart*group.vertexSize;
        int vertexByteCount = vertexCount*group.vertexSize;
        
    	group.updateVertexStart = Math.min(group.updateVertexStart, vertexByteStart);
    	group.updateVertexEnd = Math.max(group.updateVertexEnd, vertexByteStart + vertexByteCount);
    	
        // Counts ints, not bytes. Nothing here positions group.intBuffer, so where the ints land
        // depends on its state when update() runs.
        int vertexIntBase = vertexCount*group.vertexIntSize;
        group.intBuffer.put(packedVertices, 0, vertexIntBase);
    }


    protected void recomputeVertices()
    {
        float rawX, rawY, rawZ;

        // The cached matrix must match the current position, anchor, rotation and scale.
        if (!transformationValid)
            recomputeTransformation();

        if (vertices == null || vertices.length < rawVertices.length)
            vertices = new float[rawVertices.length];

        // Types with ROTATION_BIT match no case here. With no rotation the off-diagonal t entries
        // are zero, so these diagonal forms give the same values the general loop below writes.
        switch (transformType) {
        case NONE:
        case ANCHOR_BIT:
            for (int i=0; i<rawVertices.length; i+=3)
            {
                vertices[i]   = rawVertices[i]+t12;
                vertices[i+1] = rawVertices[i+1]+t13;
                vertices[i+2] = rawVertices[i+2]+t14;
            }
            // fall through
        case SCALE_BIT:
        case NO_ROTATION:
            for (int i=0; i<rawVertices.length; i+=3)
            {
                vertices[i]   = rawVertices[i]*t0  + t12;
                vertices[i+1] = rawVertices[i+1]*t5 + t13;
                vertices[i+2] = rawVertices[i+2]*t10 + t14;
            }
            break;
        }

        // the full transformation is always applied last
        for (int i=0; i<rawVertices.length; i+=3)
        {
            // Example: scale 2, no rotation, position (5,0,0): raw (1,1,0) becomes (1*2+5, 1*2, 0)
            // = (7,2,0).
            rawX = rawVertices[i];
            rawY = rawVertices[i+1];
            rawZ = rawVertices[i+2];

            vertices[i]   = rawX*t0 + rawY*t4 + rawZ*t8 + t12;
            vertices[i+1] = rawX*t1 + rawY*t5 + rawZ*t9 + t13;
            vertices[i+2] = rawX*t2 + rawY*t6 + rawZ*t10 + t14;
        }

        // New positions must be re-encoded into packedVertices.
        needsRepack = true;
    }

    protected void recomputeNormals()
    {
        float rawX, rawY, rawZ;

        // Normals use the same 3x3 as positions but never the translation.
        if (!transformationValid)
            recomputeTransformation();

        if (normals == null || normals.length < rawNormals.length)
            normals = new float[rawNormals.length];

        // As in recomputeVertices, only rotation-free types enter this switch, and the loops after
        // it overwrite every normal again.
        switch (transformType) {
        case NONE:
        case ANCHOR_BIT:
            System.arraycopy(rawNormals, 0, normals, 0, rawNormals.length);
            // fall through
        case SCALE_BIT:
        case NO_ROTATION:
            if (normalize) {
                for (int i=0; i<rawNormals.length; i+=3) {
                    float normalX = rawNormals[i+0]*t0;
                    float normalY = rawNormals[i+1]*t5;
                    float normalZ = rawNormals[i+2]*t10;
                    float lenSquared = normalX*normalX +normalY*normalY +normalZ*normalZ ;
                    float normalScale = 1/(float) Math.sqrt(lenSquared);
                    normals[i+0] = normalX*normalScale;
                    normals[i+1] = normalY*normalScale;
                    normals[i+2] = normalZ*normalScale;
                }
            } else if (rescaleNormal) {
                // Dividing by scaleX undoes a uniform scale. For example, scale 2 gives t0 = 2 and
                // factor 0.5, so unit normals stay unit; a scaleX of 0 gives an infinite factor.
                float normalScale = 1/scaleX;
                float xnp0 = t0*normalScale;
                float xnp1 = t5*normalScale;
                float xnp2 = t10*normalScale;
                for (int i=0; i<rawNormals.length; i+=3) {
                    normals[i+0] = rawNormals[i+0]*xnp0;
                    normals[i+1] = rawNormals[i+1]*xnp1;
                    normals[i+2] = rawNormals[i+2]*xnp2;
                }
            } else {
                for (int i=0; i<rawNormals.length; i+=3) {
                    normals[i]   = rawNormals[i]*t0;
                    normals[i+1] = rawNormals[i+1]*t5;
                    normals[i+2] = rawNormals[i+2]*t10;
                }
            }
            break;
        }

        // Neither option: plain 3x3 transform, so normals grow with the scale.
        if (!normalize && !rescaleNormal) {
            for (int i=0; i<rawNormals.length; i+=3)
            {
                rawX = rawNormals[i];
                rawY = rawNormals[i+1];
                rawZ = rawNormals[i+2];

                normals[i]   = rawX*t0+rawY*t4+rawZ*t8;
                normals[i+1] = rawX*t1+rawY*t5+rawZ*t9;
                normals[i+2] = rawX*t2+rawY*t6+rawZ*t10;
            }
        } else if (!normalize) {
            // Rescale option: the whole 3x3 is divided by scaleX before transforming.
            float normalScale = 1/scaleX;
            float xm0 = t0*normalScale;
            float xm1 = t1*normalScale;
            float xm2 = t2*normalScale;

            float xm4 = t4*normalScale;
            float xm5 = t5*normalScale;
            float xm6 = t6*normalScale;

            float xm8 = t8*normalScale;
            float xm9 = t9*normalScale;
            float xm10 = t10*normalScale;

            for (int i=0; i<rawNormals.length; i+=3)
            {
                rawX = rawNormals[i];
                rawY = rawNormals[i+1];
                rawZ = rawNormals[i+2];

                normals[i] = xm0*rawX+ xm4*rawY+xm8*rawZ;
                normals[i+1] = xm1*rawX+ xm5*rawY+xm9*rawZ;
                normals[i+2] = rawX*xm2 + rawY*xm6+xm10*rawZ;
            }
        } else {
            for (int i=0; i<rawNormals.length; i+=3)
            {
                rawX = rawNormals[i];
                rawY = rawNormals[i+1];
                rawZ = rawNormals[i+2];

                float normalX = rawX*t0+rawY*t4+rawZ*t8;
                float normalY = rawX*t1+rawY*t5+rawZ*t9;
                float normalZ = rawX*t2+rawY*t6+rawZ*t10;
                float lenSquared = normalX*normalX +normalY*normalY +normalZ*normalZ ;
                // Normalize option: each normal is transformed, then divided by its length. A
                // zero-length result produces NaN components.
                float normalScale = 1/(float) Math.sqrt(lenSquared);
                normals[i+0] = normalX*normalScale;
                normals[i+1] = normalY*normalScale;
                normals[i+2] = normalZ*normalScale;
            }
        }

        needsRepack = true;
    }

    protected void recomputeTransformation()
    {
        // Picks the 3x3 form: a diagonal for scale only, the rotation copied into column-major
        // order for rotation only, and the identity when neither is present. NO_ANCHOR and ALL
        // fall to the default, which is rotation times the scale.
        switch (transformType) {
        case SCALE_BIT:
        case NO_ROTATION:
            t0 = scaleX;  t1 = 0;       t2 = 0;
            t4 = 0;       t5 = scaleY;   t6 = 0;
            t8 = 0;       t9 = 0;       t10 = scaleZ;
            break;
        case ROTATION_BIT:
        case NO_SCALE:
            t0 = rotation0;   t1 = rotation3;   t2 = rotation6;
            t4 = rotation1;   t5 = rotation4;   t6 = rotation7;
            t8 = rotation2;   t9 = rotation5;   t10 = rotation8;
            break;
        case NONE:
        case ANCHOR_BIT:
            t0 = 1;  t1 = 0;  t2 = 0;
            t4 = 0;  t5 = 1;  t6 = 0;
            t8 = 0;  t9 = 0;  t10 = 1;
            break;
        default:
            t0 = rotation0*scaleX;      t1 = rotation3*scaleX;      t2 = rotation6*scaleX;
            t4 = rotation1*scaleY;      t5 = rotation4*scaleY;      t6 = rotation7*scaleY;
            t8 = rotation2*scaleZ;      t9 = rotation5*scaleZ;      t10 = rotation8*scaleZ;
            break;
        }

        // The translation is the position minus the anchor mapped through rotation and scale, so
        // the anchor lands at (x, y, z). Example for NO_ROTATION: x = 5, anchorX = 1, scaleX = 2
        // gives t12 = 3, and raw x = 1 maps to 1*2+3 = 5. Only ALL reaches the default.
        switch (transformType) {
        default:
            t12 = x-scaleX*anchorX*rotation0-scaleY*anchorY*rotation1-scaleZ*anchorZ*rotation2;
            t13 = y-scaleX*anchorX*rotation3-scaleY*anchorY*rotation4-scaleZ*anchorZ*rotation5;
            t14 = z-scaleX*anchorX*rotation6-scaleY*anchorY*rotation7-scaleZ*anchorZ*rotation8;
            break;
        case NONE:
        case ROTATION_BIT:
        case SCALE_BIT:
        case NO_ANCHOR:
            t12 = x;
            t13 = y;
            t14 = z;
            break;
        case ANCHOR_BIT:
            t12 = x-anchorX;
            t13 = y-anchorY;
            t14 = z-anchorZ;
            break;
        case NO_SCALE:
            t12 = x-anchorX*rotation0-anchorY*rotation1-anchorZ*rotation2;
            t13 = y-anchorX*rotation3-anchorY*rotation4-anchorZ*rotation5;
            t14 = z-anchorX*rotation6-anchorY*rotation7-anchorZ*rotation8;
            break;
        case NO_ROTATION:
            t12 = x-anchorX*scaleX;
            t13 = y-anchorY*scaleY;
            t14 = z-anchorZ*scaleZ;
            break;
        }

        transformationValid = true;
    }

    protected void recomputeColors()
    {
        // Output reuses its array unless it is missing or too short.
        if (colors == null || colors.length < rawColors.length)
            colors = new float[rawColors.length];

        // Colors are premultiplied: r, g and b are each multiplied by the combined alpha. For
        // example, own color (1, 0.5, 1, 0.5) with ancestor alpha 1 gives factors 0.5, 0.25, 0.5
        // and 0.5. An own color of exactly (1,1,1,1) with ancestor alpha 1 takes the copy path
        // instead.
        if (a != 1 || r != 1 || g != 1 || b != 1 || ancestorAlpha != 1) {
        	float alpha = a*ancestorAlpha;
        	float red = r*alpha;
        	float green = g*alpha;
        	float blue = b*alpha;
        	// Four floats per vertex: the red, green, blue and alpha factors multiply each
        	// vertex's own color.
        	for (int i=0; i<rawColors.length; i+=4)
        	{
        		colors[i+0] = rawColors[i+0]*red;
        		colors[i+1] = rawColors[i+1]*green;
        		colors[i+2] = rawColors[i+2]*blue;
        		colors[i+3] = rawColors[i+3]*alpha;
        	}
        }
        else {
            System.arraycopy(rawColors, 0, colors, 0, rawColors.length);
        }
        needsRepack = true;
    }

    protected void recomputeTexture() {
        // Output reuses its array unless it is missing or too short.
        if (textureCoords == null || textureCoords.length < rawTextureCoords.length)
            textureCoords = new float[rawTextureCoords.length];
        
        // Both ends of the sub-rectangle are multiplied by the group's factor. A raw coordinate of
        // 0 then maps to the rectangle's start and 1 maps to its end; for example, min 0.25 and
        // max 0.5 with factor 1 map u = 0 to 0.25 and u = 1 to 0.5.
        float atlasScale = group.textureScaleFactor;
        float texOffsetX = textureInfo.texMinX*atlasScale;
        float texScaleX = textureInfo.texMaxX*atlasScale - texOffsetX;
        float texOffsetY = textureInfo.texMinY*atlasScale;
        float texScaleY = textureInfo.texMaxY*atlasScale - texOffsetY;
        
        for (int i=0; i<rawTextureCoords.length; i += 2)
        {
            textureCoords[i] = rawTextureCoords[i]*texScaleX + texOffsetX;
            textureCoords[i+1] = rawTextureCoords[i+1]*texScaleY + texOffsetY;
        }
        needsRepack = true;
    }

    private void recomputeIndices() {
    	// Widens the group's index update range, measured in indices rather than bytes as used for
    	// vertices.
    	group.updateIndexStart = Math.min(group.updateIndexStart, indexStart);
    	group.updateIndexEnd = Math.max(group.updateIndexEnd, indexStart + indexCount);
    	
        // Rebases each local index into the group's shared vertex storage. For example, local
        // index 2 with vertexStart 100 becomes 102; the sum is cast to short and wraps above
        // 32767.
        for(int i=0; i<rawIndices.length; i++) {
            group.indexBuffer.put((short) (rawIndices[i] + vertexStart));
        }
    }

    private void repack() {
        // repack interleaved vertices
        int intsPerVertex = group.vertexSize/4;
        int vertexFormat = group.vertexFormat;
        // A new or larger array holds nothing yet, so every attribute in the format is flagged to
        // be fully written below.
        if (packedVertices == null || packedVertices.length < vertexCount*intsPerVertex) {
            packedVertices = new int[vertexCount*intsPerVertex];

            dirtyFlags |= VERTICES_DIRTY;

            if ((vertexFormat&AtlasObjectGroup.VERTEX_FORMAT_COLOR_MASK) != 0)
                dirtyFlags |= COLORS_DIRTY;

            if ((vertexFormat&AtlasObjectGroup.VERTEX_FORMAT_TEXTURE_MASK) != 0)
                dirtyFlags |= TEXTURE_DIRTY;

            if ((vertexFormat&AtlasObjectGroup.VERTEX_FORMAT_NORMAL_MASK) != 0)
                dirtyFlags |= NORMALS_DIRTY;
        }

        if ((dirtyFlags&VERTICES_DIRTY) != 0) {
            // Short positions put x in the low 16 bits and y in the high 16 bits of one int, with
            // z alone in the next int. The casts truncate toward zero.
            switch (vertexFormat&AtlasObjectGroup.VERTEX_FORMAT_POSITION_MASK) {
            case AtlasObjectGroup.VERTEX_FORMAT_POSITION_SHORT:
                for (int i=0; i<vertexCount; i++) {
                    short x = (short) vertices[3*i];
                    short y = (short) vertices[3*i+1];
                    short z = (short) vertices[3*i+2];

                    packedVertices[i*intsPerVertex] = (y << 16) | (x&0xffff);
                    packedVertices[i*intsPerVertex+1] = z;
                }
                break;
            // Byte positions fill the low three bytes: x, then y, then z. z is not masked, so a
            // negative z sign-extends into the top byte.
            case AtlasObjectGroup.VERTEX_FORMAT_POSITION_BYTE:
                for (int i=0; i<vertexCount; i++) {
                    byte x = (byte) vertices[3*i];
                    byte y = (byte) vertices[3*i+1];
                    byte z = (byte) vertices[3*i+2];

                    packedVertices[i*intsPerVertex] = (z<<16)|((y&0xff)<<8)|(x&0xff);
                }
                break;
            // Float positions are stored as raw IEEE bits, one int per component.
            case AtlasObjectGroup.VERTEX_FORMAT_POSITION_FLOAT:
                for (int i=0; i<vertexCount; i++) {
                    packedVertices[i*intsPerVertex] = Float.floatToRawIntBits(vertices[3*i]);
                    packedVertices[i*intsPerVertex+1] = Float.floatToRawIntBits(vertices[3*i+1]);
                    packedVertices[i*intsPerVertex+2] = Float.floatToRawIntBits(vertices[3*i+2]);
                }
                break;
            }
        }
        if ((dirtyFlags&NORMALS_DIRTY) != 0) {
            // The offset is converted from bytes to ints; the same applies to each attribute
            // offset below.
            int offset = group.normalOffset/4;
            switch (vertexFormat&AtlasObjectGroup.VERTEX_FORMAT_NORMAL_MASK) {
            case AtlasObjectGroup.VERTEX_FORMAT_NORMAL_SHORT:
                for (int i=0; i<vertexCount; i++) {
                    // Components are scaled into the signed short range, so 1.0 becomes 32767 and
                    // 0.5 becomes 16383.
                    short x = (short) (32767*normals[3*i]);
                    short y = (short) (32767*normals[3*i+1]);
                    short z = (short) (32767*normals[3*i+2]);

                    packedVertices[i*intsPerVertex + offset] = (y << 16) | (x&0xffff);
                    packedVertices[i*intsPerVertex + offset + 1] = z;
                }
                break;
            case AtlasObjectGroup.VERTEX_FORMAT_NORMAL_BYTE:
                for (int i=0; i<vertexCount; i++) {
                    // Byte normals are scaled by 127 and packed like byte positions.
                    byte x = (byte) (127*normals[3*i]);
                    byte y = (byte) (127*normals[3*i+1]);
                    byte z = (byte) (127*normals[3*i+2]);

                    packedVertices[i*intsPerVertex + offset] = (z<<16)|((y&0xff)<<8)|(x&0xff) ;
                }
                break;
            case AtlasObjectGroup.VERTEX_FORMAT_NORMAL_FLOAT:
                for (int i=0; i<vertexCount; i++) {
                    packedVertices[i*intsPerVertex + offset] = Float.floatToRawIntBits(normals[3*i]);
                    packedVertices[i*intsPerVertex + offset + 1] = Float.floatToRawIntBits(normals[3*i+1]);
                    packedVertices[i*intsPerVertex + offset + 2] = Float.floatToRawIntBits(normals[3*i+2]);
                }
                break;
            }
        }
        if ((dirtyFlags&COLORS_DIRTY) != 0) {
            int offset = group.colorOffset/4;
            switch (vertexFormat&AtlasObjectGroup.VERTEX_FORMAT_COLOR_MASK) {
            case AtlasObjectGroup.VERTEX_FORMAT_COLOR_BYTE:
                for (int i=0; i<vertexCount; i++) {
                    // Channels are scaled by 255 and cast to byte, so 1.0 becomes 255, which as a
                    // byte is -1 and is restored to 0xff by the masks. Red goes in the low byte
                    // and alpha in the high byte.
                    byte r = (byte) (255*colors[4*i]);
                    byte g = (byte) (255*colors[4*i+1]);
                    byte b = (byte) (255*colors[4*i+2]);
                    byte a = (byte) (255*colors[4*i+3]);

                    packedVertices[offset+i*intsPerVertex] = (a<<24)|((b&0xff)<<16)|((g&0xff)<<8)|(r&0xff);
                }
                break;
            case AtlasObjectGroup.VERTEX_FORMAT_COLOR_FLOAT:
                for (int i=0; i<vertexCount; i++) {
                    packedVertices[offset+i*intsPerVertex] = Float.floatToRawIntBits(colors[4*i]);
                    packedVertices[offset+i*intsPerVertex+1] = Float.floatToRawIntBits(colors[4*i+1]);
                    packedVertices[offset+i*intsPerVertex+2] = Float.floatToRawIntBits(colors[4*i+2])    ;
                    packedVertices[offset+i*intsPerVertex+3] = Float.floatToRawIntBits(colors[4*i+3])    ;
                }
                break;
            }
        }
        if ((dirtyFlags&TEXTURE_DIRTY) != 0) {
            int offset = group.textureOffset/4;
            switch (vertexFormat&AtlasObjectGroup.VERTEX_FORMAT_TEXTURE_MASK) {
            case AtlasObjectGroup.VERTEX_FORMAT_TEXTURE_SHORT:
                for (int i=0; i<vertexCount; i++) {
                    // Short texture coordinates put s in the low half and t in the high half.
                    short s = (short) textureCoords[2*i];
                    short t = (short) textureCoords[2*i+1];

                    packedVertices[offset+i*intsPerVertex] = (t<<16)|(s&0xffff);
                }
                break;
            case AtlasObjectGroup.VERTEX_FORMAT_TEXTURE_BYTE:
                for (int i=0; i<vertexCount; i++) {
                    // Byte texture coordinates put u in bits 16-23 and v in bits 24-31, leaving
                    // the low 16 bits zero.
                    byte u = (byte) (textureCoords[2*i]);
                    byte v = (byte) (textureCoords[2*i+1]);

                    packedVertices[offset+i*intsPerVertex] = (v<<24)|((u&0xff)<<16);
                }
                break;
            case AtlasObjectGroup.VERTEX_FORMAT_TEXTURE_FLOAT:
                for (int i=0; i<vertexCount; i++) {
                    packedVertices[offset+i*intsPerVertex] = Float.floatToRawIntBits(textureCoords[2*i]);
                    packedVertices[offset+i*intsPerVertex+1] = Float.floatToRawIntBits(textureCoords[2*i+1]);
                }
                break;
            }
        }

        // Cleared so the next update() repacks only after another recompute.
        needsRepack = false;
    }

    /**
     * Sets the bit without calling group.markDirty, unlike the mutators above.
     */
    void markIndicesDirty() {
    	dirtyFlags |= INDICES_DIRTY;
    }

    /**
     * Registers regardless of the pending flags.
     */
    protected void markDirty() {
		group.markDirty(this);
	}

    @Override
    public void removeFromParent() {
    	// Removes from the group only when the parent node is an AtlasObjectGroup; otherwise
    	// nothing happens.
    	if(parent instanceof AtlasObjectGroup) {
    		((AtlasObjectGroup)parent).removeAtlasObject(this);
    	}
    }
    
    public AtlasObjectGroup getGroup() {
        // Returns the parent node, not the group field. A parent of another node type throws
        // ClassCastException.
        return (AtlasObjectGroup) parent;
    }
}
