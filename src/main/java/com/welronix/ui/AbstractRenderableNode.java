/*
 * Base class for nodes in a scene tree that draw with OpenGL ES. Each node keeps its own GL state
 * (texture, client arrays, colour, blending, element buffer, custom program), and render() replays
 * only the steps that differ from the state GLBridge last recorded. Setters mark dirtyStateBits.
 * render() then uses computeDifferences to build the state steps, comparing against the static
 * unknownStateBits, clobberedStateBits and last-used program fields shared by every node, and
 * computeFinalRenderSteps appends the push, draw, children and pop steps. Colours are multiplied
 * down the tree through setAncestorColor, while "needs render" changes travel up through
 * setNeedsRender and setChildNeedsRender; renderableChildrenAdjustment holds pending counts until
 * rebuildRenderableChildren runs during rendering.
 */
package com.welronix.ui;

import android.opengl.GLES11;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.gl.GLArray;
import com.welronix.ui.gl.GLBridge;
import com.welronix.ui.gl.Program;
import com.welronix.ui.gl.Texture2D;
import com.welronix.ui.gl.VertexBufferObject;
import com.welronix.ui.interfaces.Colorable;
import com.welronix.util.IterableList;
import com.welronix.util.RGBAColor;
import com.welronix.util.StringUtilities;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Children are treated as AbstractRenderableNode throughout: loadChildren,
 * rebuildRenderableChildren and the index-based helpers cast them without checking.
 */
abstract public class AbstractRenderableNode extends Node implements Colorable, PLSavable
{
    
    /**
     * Shared by all nodes: the last scale passed to Texture2D.setBaseTextureScale.
     * computeDifferences compares against it so a node whose scale already matches adds no scaling
     * step.
     */
    private static float lastTextureScale = 1;

    // states
    private GLArray colorArray;
    private GLArray normalArray;
    private GLArray vertexArray;
	private Texture2D texture;
	private GLArray textureArray;
	private float textureScale = 1f;
	
	/**
	 * Set when STEP_SET_CUSTOM_PROGRAM installs a program, and cleared by useActiveProgram after
	 * one useProgram call. The program is therefore activated on the next draw, not when the step
	 * runs.
	 */
	static boolean customProgramNeedsUse; 
	
	/**
	 * Only acted on in render, through STEP_SET_CUSTOM_PROGRAM; null removes the custom
	 * prepare-to-draw hook.
	 */
	private Program program;
	/**
	 * Only considered when program is non-null; see computeDifferences.
	 */
	private Program.Config programConfig;
	
	/**
	 * Null is meaningful: the element-buffer step then unbinds GL_ELEMENT_ARRAY_BUFFER instead of
	 * binding.
	 */
	private VertexBufferObject elementBuffer;
	/**
	 * Normally kept equal to needsBlending() by setTexture, setColor and setAncestorColor, but
	 * setBlendingEnabled can override it until the next such change.
	 */
	private boolean blendingEnabled;

    // we keep track of both the original and premultiplied colors.  The premultiplied values
    // are calculated from the original and the ancestor's color(s).
    protected boolean visible;
    protected float r = 1f;
    protected float g = 1f;
    protected float b = 1f;
    protected float a = 1f;
    /**
     * premultipliedA = ancestorA * a, and each RGB channel = ancestor * own * premultipliedA.
     * Example: ancestorA 0.5, a 0.5, r 1 and ancestorR 1 give premultipliedA 0.25 and
     * premultipliedR 0.25.
     */
    protected float premultipliedR = 1f;
    protected float premultipliedG = 1f;
    protected float premultipliedB = 1f;
    protected float premultipliedA = 1f;
    /**
     * Products of all ancestors' colours, handed down by setAncestorColor; a node with no
     * renderable parent keeps 1.
     */
    protected float ancestorR = 1f;
    protected float ancestorG = 1f;
    protected float ancestorB = 1f;
    protected float ancestorA = 1f;
    
    // OpenGLState stores various other states.
    private OpenGLState uncommonState;

    /**
     * When true, render pushes the matrix, multiplies t, and pops after the children. saveState
     * also writes t only in this case.
     */
    private boolean transformNeedsApply;
    /**
     * 4x4 matrix in column-major order, as glMultMatrixf expects; starts as the identity.
     */
    protected final float[] t = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };

    /** if set, the state needs to be applied even if the current state is set correctly */
    protected int dirtyStateBits;
    /** 
	 *	if set the a state needs to be applied if the current state isn't set correctly
	 *	(the opposite of dirtyStateBits).  Compared against the actual state of the context
     */
    protected static int unknownStateBits;
    /* a mask indicating the states this object uses, used with unknownStateBits. */
    private int relevantStateBits; 
    /** All the states that have the possibility of having being clobbered dirty when unknownStateBits are accounted for */
    private static int clobberedStateBits;
    /** This is the states we overwrite this frame.  They should be removed from unknownStateBits */
    private int overwrittenStateBits;
    /* a settable mask of the states this node clobbers while rendering; added to clobberedStateBits after rendering. */
    private int clobberMask;
    /* the states this node manages (see setActiveChanges) */
    private int userMarkedValidStateBits;
    /* if true the object has some form of content to render */
    private boolean hasContent;
    
    /**
     * Unique per instance. rebuildRenderableChildren uses it to tell whether the node drawn before
     * a child has changed.
     */
    protected final int uid;
    private static int nextAvailableUID = 1;    // 0 is a magic value meaning 'no uid'
    /**
     * uid of the last child rendered in the previous rebuild; when it changes,
     * rebuildRenderableChildren reports it so render can mark all state unknown.
     */
    protected int lastFrameLastChild;    // the last child during the last frame
    /**
     * Compared with the uid of the node actually rendered before this one. Any mismatch, including
     * the 0 and -1 written by insert and setNeedsRender, makes the next rebuild mark every state
     * of this node dirty.
     */
    protected int lastFramePreviousUID;  // the uid of the object that immediately preceded this object last frame
    
    /**
     * Mirrors the program and config the render steps last installed, shared by all nodes;
     * computeDifferences compares each node's own values against these.
     */
    private static Program.Config activeCustomProgramConfig;
    private static Program activeCustomProgram;
    /**
     * Installed as GLBridge's custom prepare-to-draw hook. On each draw it activates the program
     * only once after a switch, and reapplies the config every time.
     */
    private static final Runnable useActiveProgram = new Runnable() {
		@Override
		public void run()
		{
			if (customProgramNeedsUse) {
				activeCustomProgram.useProgram();
				customProgramNeedsUse = false;
			}
			if (activeCustomProgramConfig != null) {
				activeCustomProgramConfig.apply();
			}
		}
	};
    
    /**
     * Ordered snapshot of the children whose needsRender() was true at the last rebuild; it may be
     * stale while renderableChildrenNeedsRebuild is set.
     */
    protected final List<AbstractRenderableNode> renderableChildren;
    protected boolean renderableChildrenNeedsRebuild;
    /**
     * Net change in renderable children not yet folded into the list. size() + adjustment is the
     * live count: 2 listed plus one newly added gives 3 until the rebuild resets this to 0.
     */
    private int renderableChildrenAdjustment;
    
    /**
     * Every state starts as managed (userMarkedValidStateBits -1), so all setters mark their dirty
     * bits.
     */
    public AbstractRenderableNode()
    {
    	this.uid = createUID();
        renderableChildren = new ArrayList<AbstractRenderableNode>();
        userMarkedValidStateBits = -1; // everything is valid
        // The starting value matters on the first dirty render: bits that differ from the mask
        // computed then are added to unknownStateBits for later nodes.
        relevantStateBits = MASK_ENABLE_TEXTURE | MASK_SCALE_TEXTURE | MASK_SET_BLENDING_ENABLED | MASK_SET_COLOR | 
				MASK_SET_COLOR_ARRAY_ENABLED | MASK_SET_NORMAL_ARRAY_ENABLED | MASK_SET_VERTEX_ARRAY |
				MASK_SET_ELEMENT_ARRAY_BUFFER | MASK_SET_CUSTOM_PROGRAM;
        // getHasContent is overridable and runs here during super construction, before subclass
        // field initialisers, so an override sees their default values.
        initializeState();
    }
    
    /**
     * Same setup as the default constructor, run after Node's loader constructor.
     */
    protected AbstractRenderableNode(PLStateLoader stateLoader)
    {
    	super(stateLoader);
    	this.uid = createUID();
        renderableChildren = new ArrayList<AbstractRenderableNode>();
        userMarkedValidStateBits = -1; // everything is valid
        relevantStateBits = MASK_ENABLE_TEXTURE | MASK_SCALE_TEXTURE | MASK_SET_BLENDING_ENABLED | MASK_SET_COLOR | 
				MASK_SET_COLOR_ARRAY_ENABLED | MASK_SET_NORMAL_ARRAY_ENABLED | MASK_SET_VERTEX_ARRAY |
				MASK_SET_ELEMENT_ARRAY_BUFFER | MASK_SET_CUSTOM_PROGRAM;
        initializeState();
    }
    
    /**
     * Synchronized so that nodes constructed on different threads get distinct ids; the counter
     * starts at 1, leaving 0 free as "no uid".
     */
    private static synchronized int createUID() {
    	return nextAvailableUID++;
    }
    
    private void initializeState() {
        visible = true;
        // Writes the diagonal to 1; off-diagonal entries keep their initial zeros.
        t[10] = t[15] = 1;
        t[0] = t[5] = 1;
        // Cache content and blending from the state as it is now, so later setters can detect
        // changes.
        hasContent = getHasContent();
        blendingEnabled = needsBlending();
        
        // The step list starts empty; computeDifferences and computeFinalRenderSteps fill it in.
        renderSteps = new byte[MAX_RENDER_STEPS];
        renderStepCount = 0;
    }
    
	@Override
	public void initWithStateLoader(PLStateLoader stateLoader)
			throws StateSaverException 
	{
		// Keys and defaults match saveState, which leaves out default values, so a missing key
		// restores the default.
		super.initWithStateLoader(stateLoader);
		
		setVisible(stateLoader.getBoolean("visible", true));
		
		setColor(stateLoader.getFloat("r", 1), stateLoader.getFloat("g", 1), stateLoader.getFloat("b", 1),
				 stateLoader.getFloat("a", 1));
		
		// The transform is restored only when exactly 16 floats (64 bytes) are present; otherwise
		// t stays as it is.
		byte[] data = stateLoader.getData("t");
		if (data != null && data.length == t.length * 4) {
			for (int i = 0; i < t.length; i++) {
				// Rebuilds each big-endian int from four bytes. The masks are needed because
				// shifting a byte sign-extends it; for example bytes 3F 80 00 00 give 0x3F800000,
				// which is 1.0f.
				int value = ((data[i*4] << 24)&0xff000000) | ((data[i*4+1] << 16)&0xff0000) 
								| ((data[i*4+2] << 8)&0xff00) | ((data[i*4+3])&0xff);
				t[i] = Float.intBitsToFloat(value);
			}
			// Turns on the matrix push/pop steps so the loaded transform is drawn.
			setTransformNeedsApply(true);
		}
		
        uncommonState = (OpenGLState) stateLoader.getSavable("uncommonState");
	}
	
	@Override
	public void saveState(PLStateSaver stateSaver) throws StateSaverException
	{
		// Only non-default values are written; initWithStateLoader's defaults supply the rest.
		super.saveState(stateSaver);
		
		if (!visible) {
			stateSaver.putBoolean("visible", visible);
		}
		if (r != 1f) {
			stateSaver.putFloat("r", r);			
		}
		if (g != 1f) {
			stateSaver.putFloat("g", g);
		}
		if (b != 1f) {
			stateSaver.putFloat("b", b);
		}
		if (a != 1f) {
			stateSaver.putFloat("a", a);
		}
		
		// The matrix is stored only while it is being applied, and loading it switches application
		// back on, so the round trip keeps both.
		if (transformNeedsApply) {
			byte[] data = new byte[t.length * 4];
			for (int i = 0; i < t.length; i++) {
				// Raw bits keep every float, NaN patterns included, exact; the byte order mirrors
				// the decoding in initWithStateLoader.
				int value = Float.floatToRawIntBits(t[i]);
				data[i*4] = (byte) (value >>> 24);
				data[i*4+1] = (byte) (value >>> 16);
				data[i*4+2] = (byte) (value >>> 8);
				data[i*4+3] = (byte) (value);
			}
			stateSaver.putData("t", data);
		}
		
		if (uncommonState != null) {
			stateSaver.putSavable("uncommonState", uncommonState);
		}
	}


	@Override
	protected void loadChildren(List<Node> children)
	{
		// Each child goes through addAbstractRenderableNode, so colour inheritance and render
		// counting match a normal add; a child that is not an AbstractRenderableNode throws
		// ClassCastException at the cast.
		Node child;
		for (Iterator<Node> enumerate = children.iterator(); enumerate.hasNext(); ) {
			child = enumerate.next();
			addAbstractRenderableNode((AbstractRenderableNode) child);
		}
	}

	public Texture2D getTexture() {
		return texture;
	}

	/**
	 * Blending is re-evaluated because needsBlending depends on whether the texture is opaque.
	 */
	public void setTexture(Texture2D texture) {
		if (this.texture != texture) {
			boolean needsBlending = needsBlending();
			this.texture = texture;
			boolean needsBlending2 = needsBlending();
			// Same pattern in every setter: the dirty bit is set only if the state is managed, as
			// selected by setActiveChanges.
			dirtyStateBits |= (userMarkedValidStateBits & MASK_SET_TEXTURE);
			if (needsBlending != needsBlending2) {
				setBlendingEnabled(needsBlending2);
			}
		}
	}
	
	/**
	 * 	visible flag
	 */
    
    public boolean isVisible() {
        return visible;
    }
    
    /**
     * Compares needsRender() before and after, and notifies the parent only on a change, which
     * keeps the parent's renderable count balanced.
     */
    public void setVisible(boolean newVisible) {
    	if (visible != newVisible) {
    		boolean needsRender = needsRender();
        
    		visible = newVisible;
        
    		boolean needsRender2 = needsRender();
    		if (needsRender != needsRender2)
    			setNeedsRender(needsRender2);
    	}
    }
    
    /**
     * Recurses up the parents and gives false at the first parent that is not an
     * AbstractRenderableNode, including none. With only this implementation it can be true only if
     * some ancestor overrides it.
     */
    public boolean isVisibleOnScreen() {
        return visible && parent instanceof AbstractRenderableNode
                && ((AbstractRenderableNode)parent).isVisibleOnScreen();
    }
    
    /**
	 * 	color methods
	 */
    
    @Override
    public RGBAColor getColor()
    {
        // Returns the node's own colour in a new object, not the premultiplied one.
        return new RGBAColor(r, g, b, a);
    }
    
    @Override
    public RGBAColor getColor(RGBAColor color)
    {
    	// Fills the caller's object instead of allocating; the argument must not be null.
    	color.r = r;
    	color.g = g;
    	color.b = b;
    	color.a = a;
    	return color;
    }
    
    @Override
    public void setColor(RGBAColor newColor)
    {
    	// Null resets to opaque white, the same as the defaults.
    	if (newColor != null)
    		setColor(newColor.r, newColor.g, newColor.b, newColor.a);
    	else
    		setColor(1f, 1f, 1f, 1f);
    }
    
    @Override
    public void setColor(float r, float g, float b, float a)
    {
    	// An unchanged colour returns early, so no dirty bit, propagation or blending change
    	// follows.
    	if (this.a != a || this.r != r || this.g != g || this.b != b) {
    		boolean needsBlending = needsBlending();
    		this.r = r;
    		this.g = g;
    		this.b = b;
    		this.a = a;
    		
    		// Example: ancestor (1,1,1,0.5) and own (0.5,1,1,0.5) give pmr 0.5 and pma 0.25, so
    		// premultipliedR = 0.125.
    		float pmr = ancestorR * r;
    		float pmg = ancestorG * g;
    		float pmb = ancestorB * b;
    		float pma = ancestorA * a;
            premultipliedA = pma;
            premultipliedR = pmr * premultipliedA; 
            premultipliedG = pmg * premultipliedA; 
            premultipliedB = pmb * premultipliedA;
            // A fully transparent node skips doRender in STEP_RENDER, but its children are still
            // visited.
            hidden = pma == 0f;
            
            // Children receive colour products with RGB not multiplied by alpha; each child
            // applies the alpha itself.
            propagateAncestorColor(pmr, pmg, pmb, pma);
    		dirtyStateBits |= (userMarkedValidStateBits & MASK_SET_COLOR);
    		boolean needsBlending2 = needsBlending();
    		// Blending can flip when premultipliedA crosses 1 either way.
    		if (needsBlending != needsBlending2) {
    			setBlendingEnabled(needsBlending2);
    		}
    	}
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
    public void setRed(float newRed)
    {
    	// All single-channel setters go through setColor, so the change check and propagation
    	// apply to them too.
    	setColor(newRed, g, b, a);
    }
    
    @Override
    public void setGreen(float newGreen)
    {
    	setColor(r, newGreen, b, a);
    }
    
    @Override
    public void setBlue(float newBlue)
    {
    	setColor(r, g, newBlue, a);
    }
    
    @Override
    public void setOpacity(float newOpacity)
    {
    	setColor(r, g, b, newOpacity);
    }
    
    /**
	 * 	more states methods
	 */
    
    public VertexBufferObject getElementArrayBuffer() {
		return elementBuffer;
	}

	public void setElementArrayBuffer(VertexBufferObject elementBuffer) {
		// Compared by reference; assigning the same object again does nothing.
		if (elementBuffer != this.elementBuffer) {
			this.elementBuffer = elementBuffer;
			dirtyStateBits |= (userMarkedValidStateBits & MASK_SET_ELEMENT_ARRAY_BUFFER);
		}
	}

	public GLArray getTextureArray() {
		return textureArray;
	}

	public void setTextureArray(GLArray textureArray) {
		// Only a change between null and non-null flips texture enabling. The array bit is marked
		// on every call, even for the same array.
		if ((textureArray == null) != (this.textureArray == null)) {
			dirtyStateBits |= (userMarkedValidStateBits & MASK_ENABLE_TEXTURE);
		}
		this.textureArray = textureArray;
		dirtyStateBits |= (userMarkedValidStateBits & MASK_SET_TEXTURE_ARRAY);
	}

	public float getTextureScale() {
		return textureScale;
	}

	public void setTextureScale(float newTextureScale) {
		// Marked dirty only on an actual change. computeDifferences still skips the step while
		// lastTextureScale already matches.
		if (textureScale != newTextureScale) {
			dirtyStateBits |= (userMarkedValidStateBits & MASK_SCALE_TEXTURE);
			textureScale = newTextureScale;
		}
	}
	
	public boolean getBlendingEnabled() {
		return blendingEnabled;
	}
	
	public void setBlendingEnabled(boolean blend) {
		// Called by the colour and texture setters with needsBlending(); calling it directly
		// overrides that until the next such change.
		if (blend != blendingEnabled) {
			blendingEnabled = blend;
			dirtyStateBits |= (userMarkedValidStateBits & MASK_SET_BLENDING_ENABLED);
		}
	}

	public GLArray getColorArray() {
		return colorArray;
	}

	public void setColorArray(GLArray newColorArray) {
		GLArray oldArray = colorArray;
		// Only a change between null and non-null affects the enable step. While an array is set,
		// computeDifferences leaves out the constant-colour step.
		if (oldArray != newColorArray) {
			if ((newColorArray== null) != (oldArray == null)) 
				dirtyStateBits |= (userMarkedValidStateBits & MASK_SET_COLOR_ARRAY_ENABLED);
			dirtyStateBits |= (userMarkedValidStateBits & MASK_SET_COLOR_ARRAY);
			colorArray = newColorArray;
		}
	}

	public GLArray getNormalArray() {
		return normalArray;
	}

	public void setNormalArray(GLArray newNormalArray) {
		GLArray oldArray = normalArray;
		// Same pattern as setColorArray: enabling is dirtied only when presence changes.
		if (oldArray != newNormalArray) {
			if ((newNormalArray== null) != (oldArray == null)) 
				dirtyStateBits |= (userMarkedValidStateBits & MASK_SET_NORMAL_ARRAY_ENABLED);
			dirtyStateBits |= (userMarkedValidStateBits & MASK_SET_NORMAL_ARRAY);
			normalArray = newNormalArray;
		}
	}

	protected GLArray getVertexArray() {
		return vertexArray;
	}

	protected void setVertexArray(GLArray newVertexArray) {
		// With a null array, computeDifferences adds no vertex pointer step and GL keeps the
		// previous pointer.
		if (newVertexArray != vertexArray) {
			vertexArray = newVertexArray;
			dirtyStateBits |= (userMarkedValidStateBits & MASK_SET_VERTEX_ARRAY);
		}
	}
	
	public Program getCustomProgram() {
		return program;
	}

	public void setCustomProgram(Program program) {
		// Compared by reference; a new program takes effect through STEP_SET_CUSTOM_PROGRAM on the
		// next render that runs the state pass.
		if (this.program != program) {
			this.program = program;
			dirtyStateBits |= (userMarkedValidStateBits & MASK_SET_CUSTOM_PROGRAM);
		}
	}

	public Program.Config getCustomProgramConfig() {
		return programConfig;
	}

	public void setCustomProgramConfig(Program.Config programConfig) {
		// Ignored by computeDifferences while program is null.
		if (programConfig != this.programConfig) {
			this.programConfig = programConfig;
			dirtyStateBits |= (userMarkedValidStateBits & MASK_SET_CUSTOM_PROGRAM_ATTRIBUTES);
		}
	}

	public OpenGLState getOpenGLState() {
		// Creating the state object adds push/pop steps, so the final steps are rebuilt at once.
		if (uncommonState == null) {
			uncommonState = new OpenGLState();
			computeFinalRenderSteps();
		}
		return uncommonState;
	}

	public void setActiveOpenGLStateChanges(int changes) {
		// Zero discards the state object and its push/pop steps. With no state object the call
		// does nothing, so it cannot create one.
		if (uncommonState != null) {
			if (changes != 0)
				uncommonState.setActiveChanges(changes);
			else {
				uncommonState = null;
				computeFinalRenderSteps();
			}
		}
	}
	
	public int getActiveOpenGLStateChanges() {
		if (uncommonState != null)
			return uncommonState.getActiveChanges();
		else 
			return 0;
	}
	
	/**
	 * 	transform methods
	 */
    
    public void getTransformRowMajor(float[] m) {
    	// Transposes the column-major t. 9 elements give the upper-left 3x3; 12 to 15 give the top
    	// three rows, so m[3] = t[12] is the x translation; 16 or more give the full matrix.
    	// Lengths 10 and 11 throw.
    	if (m.length == 9) {
    		m[0] = t[0]; m[1] = t[4]; m[2] = t[8];
    		m[3] = t[1]; m[4] = t[5]; m[5] = t[9];
    		m[6] = t[2]; m[7] = t[6]; m[8] = t[10];
    	}
    	else if (m.length >= 12) {
    		m[0] = t[0]; m[1] = t[4]; m[2] = t[8]; m[3] = t[12];
    		m[4] = t[1]; m[5] = t[5]; m[6] = t[9]; m[7] = t[13];
    		m[8] = t[2]; m[9] = t[6]; m[10] = t[10]; m[11] = t[14];
    		if (m.length >= 16) {
    			m[12] = t[3]; m[13] = t[7]; m[14] = t[11]; m[15] = t[15];
    		}
    	} else {
    		throw new IllegalArgumentException("m isn't the right size (" + m.length + ", must be 9, >=12, or >=16)");
    	}
    }
    
    public void setTransformArbitrarily(float a00, float a01, float a02, float a10, float a11, float a12, float a20, float a21, float a22) 
    {
    	// the arguments are given row by row, but the matrix is stored column major
    	// (i.e., a00 -> t[0], a10 -> t[1], a12 -> t[9]).  Only the upper-left 3x3 part is set.
    	
        t[0] = a00; t[1] = a10; t[2] = a20;
        t[4] = a01; t[5] = a11; t[6] = a21;
        t[8] = a02; t[9] = a12; t[10] = a22;
        // Makes sure the transform steps are present; if they already were, this changes nothing.
        setTransformNeedsApply(true);
    }
    
    /**
     * 	render methods
     */
    private void drawBackground() 
    {
    	float[] oldColor = new float[4];
		GLArray oldVertexArray = GLBridge.gl.getArrayState(GLES11.GL_VERTEX_ARRAY);

		boolean normalEnabled = GLBridge.gl.getArrayEnabled(GLES11.GL_NORMAL_ARRAY);
		boolean colorEnabled = GLBridge.gl.getArrayEnabled(GLES11.GL_COLOR_ARRAY);
		boolean texcoordEnabled = GLBridge.gl.getArrayEnabled(GLES11.GL_TEXTURE_COORD_ARRAY);

		GLBridge.gl.glDisableClientState(GLES11.GL_NORMAL_ARRAY);
		GLBridge.gl.glDisableClientState(GLES11.GL_COLOR_ARRAY);
		GLBridge.gl.glDisableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);

		System.arraycopy(GLBridge.gl.getColor(), 0, oldColor, 0, 4);
		
		View view = (View) this;
		
		float width = view.getWidth(), height = view.getHeight();
		
		float[] vertexData = 
		{ 
			0, 0, 
			0, height,
			width, 0,
			width, height,
		};
		Buffer buffer = ((Buffer) ByteBuffer.allocateDirect(vertexData.length * 4).order(ByteOrder.nativeOrder())
				.asFloatBuffer().put(vertexData)).rewind();
		GLArray vertexArray = new GLArray(2, GLES11.GL_FLOAT, 0, 0, buffer);
		GLBridge.gl.glVertexPointer(vertexArray);

        RGBAColor color = new RGBAColor();
        view.getBackgroundColor(color);
		GLBridge.gl.glColor4f(color.r * this.premultipliedR * color.a,
                     color.g * this.premultipliedG * color.a,
                     color.b * this.premultipliedB * color.a,
                     color.a * this.premultipliedA);
		GLBridge.gl.prepareToDraw();
		GLBridge.gl.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, 0, 4);

		if (oldVertexArray.vbo != 0 || oldVertexArray.inlineBuffer != null) {
			GLBridge.gl.glVertexPointer(oldVertexArray);
		}
		if (normalEnabled) GLBridge.gl.glEnableClientState(GLES11.GL_NORMAL_ARRAY);
		if (colorEnabled) GLBridge.gl.glEnableClientState(GLES11.GL_COLOR_ARRAY);
		if (texcoordEnabled) GLBridge.gl.glEnableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);

		GLBridge.gl.glColor4f(oldColor[0], oldColor[1], oldColor[2], oldColor[3]);
    }
    
    public void render()
    {
    	// This node changed state: recompute the steps, then replace its relevant unknown bits
    	// with its dirty bits plus any bits that became relevant or stopped being relevant, so
    	// later nodes re-check those states.
    	if (dirtyStateBits != 0) {
    		int oldRelevantBits = relevantStateBits;
    		computeDifferences();
    		unknownStateBits = (unknownStateBits & ~relevantStateBits) | dirtyStateBits | 
    				(oldRelevantBits ^ relevantStateBits);
    		dirtyStateBits = 0;
    	} else {
    		// The states this node overwrote are set by its own steps, so they are known again. If
    		// any state it uses is still unknown, the steps are recomputed against the recorded GL
    		// state.
    		unknownStateBits &= ~overwrittenStateBits;
    		if ((unknownStateBits & relevantStateBits) != 0) {
    			computeDifferences();
    			unknownStateBits &= ~relevantStateBits;
    		}
    	}
    	
    	// render
    	final byte[] steps = renderSteps;
    	final int count = renderStepCount;
    	for (int i = 0; i < count; i++) {
    		switch (steps[i]) {
    		case STEP_ENABLE_TEXTURE:
    			if (textureArray == null) {
    				GLBridge.gl.glDisableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
    				// Under GL 2.0 only the client array is toggled; GL_TEXTURE_2D enabling is
    				// done only on the fixed-function path.
    				if (!GLBridge.OPEN_GL_20) GLBridge.gl.glDisable(GLES11.GL_TEXTURE_2D);
    			} else {
    				GLBridge.gl.glEnableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
    				if (!GLBridge.OPEN_GL_20) GLBridge.gl.glEnable(GLES11.GL_TEXTURE_2D);
    			}
    			break;
    			
    		case STEP_SCALE_TEXTURE:
    			// The scale applies to the texture matrix, so the mode is switched there and back
    			// to modelview, which later steps and children rely on.
    			GLBridge.gl.glMatrixMode(GLES11.GL_TEXTURE);
    			Texture2D.setBaseTextureScale(lastTextureScale = textureScale);
    			GLBridge.gl.glMatrixMode(GLES11.GL_MODELVIEW);
    			break;
    			
    		case STEP_SET_TEXTURE:
    			Texture2D.bind(texture);
    			break;
    			
    		case STEP_SET_TEXTURE_ARRAY:
    			GLBridge.gl.glTexCoordPointer(textureArray);
    			break;
    			
    		case STEP_SET_BLENDING_ENABLED:
    			GLBridge.gl.setBlendingEnabled(blendingEnabled);
    			break;
    			
    		case STEP_SET_COLOR:
    			// Uses the premultiplied colour, so ancestors' colours and alpha are already
    			// included.
    			GLBridge.gl.glColor4f(premultipliedR, premultipliedG, premultipliedB, premultipliedA);
    			break;
    			
    		case STEP_SET_COLOR_ARRAY_ENABLED:
    			if (colorArray == null) {
    				GLBridge.gl.glDisableClientState(GLES11.GL_COLOR_ARRAY);
    			} else {
    				GLBridge.gl.glEnableClientState(GLES11.GL_COLOR_ARRAY);
    			}
    			break;
    			
    		case STEP_SET_COLOR_ARRAY:
    			GLBridge.gl.glColorPointer(colorArray);
    			break;
    			
    		case STEP_SET_NORMAL_ARRAY_ENABLED:
    			if (normalArray == null) {
    				GLBridge.gl.glDisableClientState(GLES11.GL_NORMAL_ARRAY);
    			} else {
    				GLBridge.gl.glEnableClientState(GLES11.GL_NORMAL_ARRAY);
    			}
    			break;
    			
    		case STEP_SET_NORMAL_ARRAY:
    			GLBridge.gl.glNormalPointer(normalArray);
    			break;
    			
    		case STEP_SET_VERTEX_ARRAY:
    			GLBridge.gl.glVertexPointer(vertexArray);
    			break;
    			
    		case STEP_SET_ELEMENT_ARRAY_BUFFER:
    			if (elementBuffer != null) {
    				elementBuffer.bind();
    			} else {
    				VertexBufferObject.unbind(GLES11.GL_ELEMENT_ARRAY_BUFFER);
    			}
    			break;
    			
    		case STEP_SET_CUSTOM_PROGRAM:
    			// A null program clears the hook and program history. Otherwise the hook is
    			// installed and the program is used lazily on the next draw.
    			activeCustomProgram = program;
    			if (program == null) {
    				GLBridge.gl.clearProgramHistory();
    				GLBridge.gl.setCustomPrepareToDraw(null);
    			} else if (program != null) {
    				GLBridge.gl.setCustomPrepareToDraw(useActiveProgram);
    				customProgramNeedsUse = true;
    			}
    			break;
    			
    		case STEP_SET_CUSTOM_PROGRAM_ATTRIBUTES:
    			// Only recorded here; useActiveProgram applies it on each draw.
    			activeCustomProgramConfig = programConfig;
    			break;
    			
    		case STEP_PUSH_TRANSFORM:
    			// The matrix stays pushed until STEP_POP_TRANSFORM, which comes after the
    			// children, so the children draw inside this transform.
    			GLBridge.gl.glPushMatrix();
    			GLBridge.gl.glMultMatrixf(t);
    			break;
    			
    		case STEP_PUSH_STATE:
    			uncommonState.push();
    			break;
    			
    		case STEP_RENDER:
    			if (!hidden)
    				doRender();
    			break;
    			
    		case STEP_RENDER_CHILDREN:
				// The list is rebuilt lazily here. If the last rendered child changed, the state
				// left behind for later nodes differs from the previous frame, so every state is
				// marked unknown after the children run.
				boolean fResetStateBits = false;
    			if (renderableChildrenNeedsRebuild)
					fResetStateBits = rebuildRenderableChildren();
    			
    			renderChildren();
				if (fResetStateBits)
					unknownStateBits = -1;
    			break;
    			
    		case STEP_POP_STATE:
    			uncommonState.pop();
    			break;
    			
    		case STEP_POP_TRANSFORM:
    			GLBridge.gl.glPopMatrix();
    			break;
    		}
    	}
    	
    	// States overwritten here are no longer counted as clobbered, while this node's
    	// clobberMask marks the states it disturbs for the nodes that follow.
    	clobberedStateBits = (clobberedStateBits & ~overwrittenStateBits) | clobberMask;
    }
    
    private void computeDifferences()
    {
    	// Rebuilds from scratch. Each managed state marks itself relevant and adds a step only if
    	// it is in clobberedStateBits or GLBridge's recorded state differs from this node's.
    	renderStepCount = 0;
    	overwrittenStateBits = 0;
		relevantStateBits = 0;
    	// Without content, relevantStateBits and overwrittenStateBits stay 0 and only the final
    	// steps are recomputed.
    	if (!hasContent) {
    		computeFinalRenderSteps();
    		return;
    	}
    	
		if ((userMarkedValidStateBits & MASK_ENABLE_TEXTURE) != 0) {
			relevantStateBits |= MASK_ENABLE_TEXTURE;
			// Emits the step when "no array" equals "array enabled", which means the GL state is
			// the opposite of what the node needs.
			if ((clobberedStateBits & MASK_ENABLE_TEXTURE) != 0 || 
					(textureArray == null) == GLBridge.gl.getArrayEnabled(GLES11.GL_TEXTURE_COORD_ARRAY)) 
			{
				renderSteps[renderStepCount++] = STEP_ENABLE_TEXTURE;
				overwrittenStateBits |= MASK_ENABLE_TEXTURE;
			}
		}
			
		if ((userMarkedValidStateBits & MASK_SCALE_TEXTURE) != 0) {
			// The scale matters only while a texture array is set, and is checked against the
			// shared lastTextureScale.
			if (textureArray != null) {
				relevantStateBits |= MASK_SCALE_TEXTURE;
				if ((clobberedStateBits & MASK_SCALE_TEXTURE) != 0 || 
						lastTextureScale != textureScale) 
				{
					renderSteps[renderStepCount++] = STEP_SCALE_TEXTURE;
					overwrittenStateBits |= MASK_SCALE_TEXTURE;
				}
			}
		}
		
		if ((userMarkedValidStateBits & MASK_SET_TEXTURE) != 0) {
			relevantStateBits |= MASK_SET_TEXTURE;
			// A null texture leaves the current binding alone, even though the state still counts
			// as relevant.
			if (texture != null) {
				if ((clobberedStateBits & MASK_SET_TEXTURE) != 0 || 
						Texture2D.getBoundTexture() != texture) 
				{
					renderSteps[renderStepCount++] = STEP_SET_TEXTURE;
					overwrittenStateBits |= MASK_SET_TEXTURE;
				}
			}
		}
		
		if ((userMarkedValidStateBits & MASK_SET_TEXTURE_ARRAY) != 0) {
			if (textureArray != null) {
				relevantStateBits |= MASK_SET_TEXTURE_ARRAY;
				if ((clobberedStateBits & MASK_SET_TEXTURE_ARRAY) != 0 || 
						textureArray != GLBridge.gl.getArrayState(GLES11.GL_TEXTURE_COORD_ARRAY)) 
				{
					renderSteps[renderStepCount++] = STEP_SET_TEXTURE_ARRAY;
					overwrittenStateBits |= MASK_SET_TEXTURE_ARRAY;
				}
			}
		}
		
		if ((userMarkedValidStateBits & MASK_SET_BLENDING_ENABLED) != 0) {
			relevantStateBits |= MASK_SET_BLENDING_ENABLED;
			if ((clobberedStateBits & MASK_SET_BLENDING_ENABLED) != 0 || 
					GLBridge.gl.getBlendingEnabled() != blendingEnabled) 
			{
				renderSteps[renderStepCount++] = STEP_SET_BLENDING_ENABLED;
				overwrittenStateBits |= MASK_SET_BLENDING_ENABLED;
			}
		}
    	
		// The constant colour is skipped when a colour array supplies per-vertex colours.
		if ((userMarkedValidStateBits & MASK_SET_COLOR) != 0 && colorArray == null) {
			relevantStateBits |= MASK_SET_COLOR;
			if ((clobberedStateBits & MASK_SET_COLOR) != 0) {
				renderSteps[renderStepCount++] = STEP_SET_COLOR;
				overwrittenStateBits |= MASK_SET_COLOR;
			} else {
				float[] color = GLBridge.gl.getColor();
				// Exact float comparison against the colour GLBridge last recorded; any difference
				// emits the step.
				if (color[0] != premultipliedR || color[1] != premultipliedG || 
						color[2] != premultipliedB || color[3] != premultipliedA) 
				{
					renderSteps[renderStepCount++] = STEP_SET_COLOR;
					overwrittenStateBits |= MASK_SET_COLOR;
				}
			}
		}
		
		if ((userMarkedValidStateBits & MASK_SET_COLOR_ARRAY_ENABLED) != 0) {
			relevantStateBits |= MASK_SET_COLOR_ARRAY_ENABLED;
			if ((clobberedStateBits & MASK_SET_COLOR_ARRAY_ENABLED) != 0 || 
					(colorArray == null) == GLBridge.gl.getArrayEnabled(GLES11.GL_COLOR_ARRAY)) 
			{
				renderSteps[renderStepCount++] = STEP_SET_COLOR_ARRAY_ENABLED ;
				overwrittenStateBits |= MASK_SET_COLOR_ARRAY_ENABLED;
			}
		}
		
		if ((userMarkedValidStateBits & MASK_SET_COLOR_ARRAY) != 0) {
			if (colorArray != null) {
				relevantStateBits |= MASK_SET_COLOR_ARRAY;
				if ((clobberedStateBits & MASK_SET_COLOR_ARRAY) != 0 || 
						colorArray != GLBridge.gl.getArrayState(GLES11.GL_COLOR_ARRAY)) 
				{
					renderSteps[renderStepCount++] = STEP_SET_COLOR_ARRAY;
					overwrittenStateBits |= MASK_SET_COLOR_ARRAY;
				}
			}
		}

		if ((userMarkedValidStateBits & MASK_SET_NORMAL_ARRAY_ENABLED) != 0) {
			relevantStateBits |= MASK_SET_NORMAL_ARRAY_ENABLED;
			if ((clobberedStateBits & MASK_SET_NORMAL_ARRAY_ENABLED) != 0 || 
					(normalArray == null) == GLBridge.gl.getArrayEnabled(GLES11.GL_NORMAL_ARRAY)) 
			{
				renderSteps[renderStepCount++] = STEP_SET_NORMAL_ARRAY_ENABLED;
				overwrittenStateBits |= MASK_SET_NORMAL_ARRAY_ENABLED;
			}
		}
		
		if ((userMarkedValidStateBits & MASK_SET_NORMAL_ARRAY) != 0) {
			if (normalArray != null) {
				relevantStateBits |= MASK_SET_NORMAL_ARRAY;
				if ((clobberedStateBits & MASK_SET_NORMAL_ARRAY) != 0 || 
						normalArray != GLBridge.gl.getArrayState(GLES11.GL_NORMAL_ARRAY)) 
				{
					renderSteps[renderStepCount++] = STEP_SET_NORMAL_ARRAY;
					overwrittenStateBits |= MASK_SET_NORMAL_ARRAY;
				}
			}
		}
		
		if ((userMarkedValidStateBits & MASK_SET_VERTEX_ARRAY) != 0) {
			if (vertexArray != null) {
				relevantStateBits |= MASK_SET_VERTEX_ARRAY;
				if ((clobberedStateBits & MASK_SET_VERTEX_ARRAY) != 0 || 
						vertexArray != GLBridge.gl.getArrayState(GLES11.GL_VERTEX_ARRAY)) 
				{
					renderSteps[renderStepCount++] = STEP_SET_VERTEX_ARRAY;
					overwrittenStateBits |= MASK_SET_VERTEX_ARRAY;
				}
			}
		}
				
		if ((userMarkedValidStateBits & MASK_SET_ELEMENT_ARRAY_BUFFER) != 0) {
			relevantStateBits |= MASK_SET_ELEMENT_ARRAY_BUFFER;
			// A null elementBuffer is compared as-is, so a buffer left bound by an earlier node
			// gets unbound.
			if ((clobberedStateBits & MASK_SET_ELEMENT_ARRAY_BUFFER) != 0 || 
					VertexBufferObject.getBoundBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER) != elementBuffer) 
			{
				renderSteps[renderStepCount++] = STEP_SET_ELEMENT_ARRAY_BUFFER;
				overwrittenStateBits |= MASK_SET_ELEMENT_ARRAY_BUFFER;
			}
		}
		
		if ((userMarkedValidStateBits & MASK_SET_CUSTOM_PROGRAM) != 0) {
			relevantStateBits |= MASK_SET_CUSTOM_PROGRAM;
			// The comparison is against the shared last program, so a program stays installed for
			// following nodes until one with a different program or null runs.
			if ((clobberedStateBits & MASK_SET_CUSTOM_PROGRAM) != 0 || 
					activeCustomProgram != program) 
			{
				renderSteps[renderStepCount++] = STEP_SET_CUSTOM_PROGRAM;
				overwrittenStateBits |= MASK_SET_CUSTOM_PROGRAM;
			}
		}
		
		// Attributes count only when both a program and a config are set.
		if ((userMarkedValidStateBits & MASK_SET_CUSTOM_PROGRAM_ATTRIBUTES) != 0 && program != null) {
			if (programConfig != null) {
				relevantStateBits |= MASK_SET_CUSTOM_PROGRAM_ATTRIBUTES;
				if ((clobberedStateBits & MASK_SET_CUSTOM_PROGRAM_ATTRIBUTES) != 0 || 
						activeCustomProgramConfig != programConfig) 
				{
					renderSteps[renderStepCount++] = STEP_SET_CUSTOM_PROGRAM_ATTRIBUTES;
					overwrittenStateBits |= MASK_SET_CUSTOM_PROGRAM_ATTRIBUTES;
				}
			}
		}
		// Records where the state steps end, so computeFinalRenderSteps can rewrite the tail
		// without redoing the state pass.
		renderStateStepCount = renderStepCount;
		computeFinalRenderSteps();
    }
    
    private int renderStateStepCount;
    
    private void computeFinalRenderSteps() 
    {
    	// Order is push transform, push state, draw, children, pop state, pop transform. Example:
    	// transform, content and children, with no uncommonState, give PUSH_TRANSFORM, RENDER,
    	// RENDER_CHILDREN, POP_TRANSFORM after the state steps.
    	renderStepCount = renderStateStepCount;
    	if (transformNeedsApply) {
			renderSteps[renderStepCount++] = STEP_PUSH_TRANSFORM;
		}    	
		if (uncommonState != null)
			renderSteps[renderStepCount++] = STEP_PUSH_STATE;
		
		
		if (hasContent) {
			renderSteps[renderStepCount++] = STEP_RENDER;
		}
		// Uses the live count (list size plus adjustment), so children added since the last
		// rebuild already count.
		if ((renderableChildrenAdjustment + renderableChildren.size()) > 0)
		{
			renderSteps[renderStepCount++] = STEP_RENDER_CHILDREN;
			wasRenderingChildren = true;
		}
		else if (wasRenderingChildren)
		{
			// Children just stopped rendering, so every state bit is marked dirty and the next
			// render recomputes all steps.
			dirtyStateBits = -1;
			wasRenderingChildren = false;
		}
		
		if (uncommonState != null)
			renderSteps[renderStepCount++] = STEP_POP_STATE;
		if (transformNeedsApply) {
			renderSteps[renderStepCount++] = STEP_POP_TRANSFORM;
		}
    }
	/**
	 * True while the last computed steps included STEP_RENDER_CHILDREN.
	 */
	private boolean wasRenderingChildren;
    
    protected boolean rebuildRenderableChildren()
	{
		// The first renderable child is preceded by this node itself, so its expected predecessor
		// is this node's uid.
		int previousUID = uid;
		renderableChildren.clear();
		
		IterableList.FastIterator enumeration = getChildren().safeEnumerate();
		// safeEnumerate gives a snapshot array; finishIteration must be called after the loop.
		AbstractRenderableNode[] list = (AbstractRenderableNode[]) enumeration.get();
		for (int i = 0, l = list.length; i < l; i++)
		{
			AbstractRenderableNode node = list[i];
			if (node.needsRender())
			{
				renderableChildren.add(node);
				
				// The child now follows a different node than last time, so every state it relies
				// on is marked dirty. Example: with parent 3 and children 5 and 7 renderable, if 5
				// stops rendering then 7's predecessor becomes 3 and 7 is dirtied.
				if (node.lastFramePreviousUID != previousUID)
				{
					node.lastFramePreviousUID = previousUID;
					node.dirtyStateBits = 0xFFFFFFFF;
				}
				
				previousUID = node.uid;
			}
		}
		enumeration.finishIteration();

		// With no renderable children the "last child" is this node's own uid, so going from some
		// children to none also counts as a change.
		boolean lastChildChanged = lastFrameLastChild != previousUID;
		lastFrameLastChild = previousUID;
		// The list is now accurate, so the pending adjustment is cleared.
		renderableChildrenAdjustment = 0;
		renderableChildrenNeedsRebuild = false;
		
		return lastChildChanged;
	}

    
    protected void renderChildren() 
    {
    	List<AbstractRenderableNode> renderableChildren = this.renderableChildren;
    	int l = renderableChildren.size();
    	for (int i = 0; i < l; i++) {
    		renderableChildren.get(i).render();
    	}
    }
    
    /**
     * An invisible node never needs rendering; a visible one needs it for its own content or for a
     * renderable child, counted live.
     */
    protected boolean needsRender() {
    	return visible && (hasContent || (renderableChildren.size() + renderableChildrenAdjustment) > 0);
    }    
    
    private void setChildNeedsRender(AbstractRenderableNode child, boolean needsRender) 
    {
    	// Moves the live count by one and passes a change upward only when this node's own
    	// needsRender flips. When it turns false, the list is cleared, since none of its children
    	// need rendering.
    	boolean hadRenderableChildren = (renderableChildren.size() + renderableChildrenAdjustment) > 0;
    	boolean needsRender2 = needsRender();
    	renderableChildrenAdjustment += (needsRender) ? 1 : -1;
    	boolean needsRender3 = needsRender();
    	renderableChildrenNeedsRebuild = true;
    	if (needsRender3 == needsRender2) {
    		// nothing to do.
    	} else if (!needsRender3) {
    		renderableChildren.clear();
    		renderableChildrenNeedsRebuild = false;
    		renderableChildrenAdjustment = 0;
    		setNeedsRender(needsRender3);
    	} else {
    		setNeedsRender(needsRender3);
    	}
    	boolean hasRenderableChildren = (renderableChildren.size() + renderableChildrenAdjustment) > 0;
    	// The children step is added or removed only when the count crosses zero.
    	if (hadRenderableChildren != hasRenderableChildren) {
    		computeFinalRenderSteps();
    	}
    }
    
    protected void setNeedsRender(boolean needsRender) {
    	if (parent instanceof AbstractRenderableNode)
    		((AbstractRenderableNode) parent).setChildNeedsRender(this, needsRender);
    	// -1 never equals a predecessor uid from the counter, so this node's states are all
    	// dirtied at the parent's next rebuild.
    	lastFramePreviousUID = -1;
    }
    
    protected boolean needsBlending() 
    {
    	// Any translucency, including alpha inherited from ancestors, needs blending, as does a
    	// texture that is not opaque; a null texture counts as opaque.
    	if (premultipliedA != 1.0f) 
			return true;
    	if (texture == null || texture.isOpaque()) 
			return false;

		return true;
    }
    
    /**
     * True when the premultiplied alpha is exactly 0; STEP_RENDER then skips doRender.
     */
    private boolean hidden;

    public void setAncestorColor(float r, float g, float b, float a) {
    	// Unlike setColor, there is no equality check: the values are always recomputed, the
    	// colour step is marked dirty and the whole subtree is visited.
    	boolean needsBlending = needsBlending();
    	    	
    	ancestorR = r;
    	ancestorG = g;
    	ancestorB = b;
    	ancestorA = a;

    	float pmr = this.r * r;
    	float pmg = this.g * g;
    	float pmb = this.b * b;
    	float pma = this.a * a;
    	premultipliedA = pma;
        premultipliedR = pmr * premultipliedA; 
        premultipliedG = pmg * premultipliedA; 
        premultipliedB = pmb * premultipliedA;
        hidden = pma == 0f;
        dirtyStateBits |= (userMarkedValidStateBits & MASK_SET_COLOR);
        propagateAncestorColor(pmr, pmg, pmb, pma);
        
    	boolean needsBlending2 = needsBlending();
		if (needsBlending != needsBlending2) {
			setBlendingEnabled(needsBlending2);
		}
    }
    
    protected void propagateAncestorColor(float r, float g, float b, float a) 
    {
    	// Children that are not AbstractRenderableNode are skipped, and so are their descendants.
    	IterableList.FastIterator enumeration = getChildren().safeEnumerate();
    	Node[] nodes = (Node[]) enumeration.get();
    	for (int i = 0, l = nodes.length; i < l; i++) {
    		Node node = nodes[i];
    		if (node instanceof AbstractRenderableNode) {
    			((AbstractRenderableNode) node).setAncestorColor(r, g, b, a);
    		}
    	}
    	enumeration.finishIteration();
    }
    
    protected void setHasContent(boolean newHasContent) {
    	// Recomputes the final steps for STEP_RENDER, tells the parent if needsRender flipped, and
    	// marks every managed state dirty, because a node without content built no state steps.
    	if (newHasContent != hasContent) {
    		boolean needsRender1 = needsRender();
    		hasContent = newHasContent;
    		computeFinalRenderSteps();
        	boolean needsRender2 = needsRender();
        	if (needsRender2 != needsRender1) {
        		setNeedsRender(needsRender2);
        	}
        	dirtyStateBits |= userMarkedValidStateBits;
    	}
    }
    
    protected boolean getTransformNeedsApply() {
    	return transformNeedsApply;
    }

    protected void setTransformNeedsApply(boolean newTransformNeedsApply) {
    	// Only a change rebuilds the steps, adding or removing the push/pop transform pair.
    	if (transformNeedsApply != newTransformNeedsApply) {
    		transformNeedsApply = newTransformNeedsApply;
    		computeFinalRenderSteps();
    	}
    }
    
    protected int getClobberMask() {
    	return clobberMask;
    }
    
    protected void setClobberMask(int newClobberMask) {
    	// Bits that change are marked dirty, forcing a recompute on the next render.
    	dirtyStateBits |= (clobberMask ^ newClobberMask);
    	clobberMask = newClobberMask;
    }
    
    protected int getActiveChanges() {
    	return userMarkedValidStateBits;
    }
    
    protected void setActiveChanges(int newActiveChanges) {
    	// Every bit whose managed status changes is marked dirty, so newly managed states get
    	// steps and newly unmanaged ones are dropped.
    	dirtyStateBits |= (userMarkedValidStateBits ^ newActiveChanges);
    	userMarkedValidStateBits = newActiveChanges;
    }
    
    /**
     * Hook for subclasses to draw; called from STEP_RENDER only when the node is not hidden.
     */
    protected void doRender() {}

    protected boolean getHasContent() {
    	// Default is no content; subclasses that draw override it and call setHasContent when it
    	// changes.
    	return false;
    }

    protected boolean addAbstractRenderableNode(AbstractRenderableNode newChild) {
        // Appends by inserting at the current child count.
        return insertAbstractRenderableNode(newChild, getNumberOfChildren());
    }

    protected boolean insertAbstractRenderableNode(AbstractRenderableNode newChild, int index) 
    {
    	if (newChild != null) {
    		// Detected before insertNode, since after it the child's parent is always this node.
    		boolean moving = newChild.getParentNode() == this;
    		boolean added = insertNode(newChild, index);
    		if (added) {
                // The child inherits this node's colour: RGB as ancestor times own, alpha already
                // premultiplied, as setColor propagates it.
                newChild.setAncestorColor(ancestorR * r, ancestorG * g, ancestorB * b, premultipliedA);
                if (newChild.needsRender()) {
                	boolean needsRender2 = needsRender();
                	boolean hadNoRenderChildren = (renderableChildren.size() + renderableChildrenAdjustment) == 0;
                	renderableChildrenNeedsRebuild = true;
                	// The count is raised only for a child that was not already a child of this
                	// node.
                	if (!moving)
                		renderableChildrenAdjustment++;
                	// 0 is the reserved "no uid" value, so the child is fully dirtied at the next
                	// rebuild.
                	newChild.lastFramePreviousUID = 0;
                	if (hadNoRenderChildren)
                		computeFinalRenderSteps();
                	if (!needsRender2 && needsRender()) {
                		setNeedsRender(true);
                	}
                }
    		}
    		return added;
    	} else {
    		return false;
    	}
    }
    
    protected AbstractRenderableNode getAbstractRenderableNodeAtIndex(int index) {
        // Throws ClassCastException if the child at that index is not an AbstractRenderableNode.
        return (AbstractRenderableNode) getChildren().get(index);
    }
    
    /**
     * Renderable children that are about to move are removed through
     * removeAbstractRenderableNode; other nodes are handled by Node.
     * 
     * @param node the child that is about to move.
     * @return the result of the removal
     */
    @Override
    protected boolean prepareNodeForMove(Node node) {
    	if (node instanceof AbstractRenderableNode) {
    		return removeAbstractRenderableNode((AbstractRenderableNode) node);
    	} else {
    		return super.prepareNodeForMove(node);
    	}
    }
    
    protected boolean removeAbstractRenderableNode(AbstractRenderableNode node) 
    {
		// The count changes only if the removed child needed rendering. At zero the list is
		// cleared at once and the children step removed, instead of waiting for a rebuild.
		if (removeNode(node)) {
			if (node.needsRender()) {
				boolean needsDisplay1 = needsRender();
				renderableChildrenAdjustment--;
				if (renderableChildren.size() + renderableChildrenAdjustment == 0) {
					renderableChildrenAdjustment = 0;
					renderableChildren.clear();
					renderableChildrenNeedsRebuild = false;
					computeFinalRenderSteps();
				} else {
					renderableChildrenNeedsRebuild = true;
				}
				boolean needsDisplay2 = needsRender();
				if (needsDisplay1 != needsDisplay2) {
					setNeedsRender(needsDisplay2);
				}
			}
			return true;
		}
		return false;
    }

    protected boolean removeAbstractRenderableNodeAtIndex(int index) 
    {
		// Fetched before the removal, because afterwards the index points at a different child or
		// is out of range.
		AbstractRenderableNode removedChild = (AbstractRenderableNode) getChildren().get(index);
    	if (removeNodeAt(index)) {
			if (removedChild.needsRender()) {
				boolean needsDisplay1 = needsRender();
				renderableChildrenAdjustment--;
				if (renderableChildren.size() + renderableChildrenAdjustment == 0) {
					renderableChildrenAdjustment = 0;
					renderableChildren.clear();
					renderableChildrenNeedsRebuild = false;
					computeFinalRenderSteps();
				} else {
					renderableChildrenNeedsRebuild = true;
				}
				boolean needsDisplay2 = needsRender();
				if (needsDisplay1 != needsDisplay2) {
					setNeedsRender(needsDisplay2);
				}
			}
			return true;
    	}
    	return false;
    }    

    @Override
    public void removeFromParent()
    {
    	// Removal goes through the parent so its renderable count and steps stay in step; other
    	// parents use Node's removal.
    	if (getParentNode() instanceof AbstractRenderableNode) {
    		((AbstractRenderableNode) getParentNode()).removeAbstractRenderableNode(this);
		} else {
    		super.removeFromParent();
    	}
    }
    
    protected boolean bringAbstractRenderableNodeToFront(AbstractRenderableNode child) {
    	// Order changed, so the list and predecessor uids must be rebuilt, though the count is
    	// unchanged.
    	if (bringNodeToFront(child)) {
    		renderableChildrenNeedsRebuild = true;
    		return true;
    	}
    	return false;
    }

    protected boolean sendAbstractRenderableNodeToBack(AbstractRenderableNode child) {
    	if (sendNodeToBack(child)) {
    		renderableChildrenNeedsRebuild = true;
    		return true;
    	}
    	return false;
    }

    protected void removeAllAbstractRenderableNodes() 
    {
    	// After removing everything, needsRender can only stay the same or turn false, so only
    	// that change is reported.
    	boolean displayNeeded1 = needsRender();
    	removeAllNodes();
    	renderableChildrenAdjustment = 0;
    	renderableChildren.clear();
    	renderableChildrenNeedsRebuild = false;
    	computeFinalRenderSteps();
    	boolean displayNeeded2 = needsRender();
		
		if ((displayNeeded1 == true) && (displayNeeded2 == false)) {
			setNeedsRender(false);
		}
    }
    
    protected void removeAbstractRenderableNodes(List<? extends AbstractRenderableNode> nodes) 
    {
    	boolean displayNeeded1 = needsRender();
		List<AbstractRenderableNode> nodesToSend = null;
		// state records whether the first node needed rendering (2) or not (1). Nodes that differ
		// from the first are collected and removed first, so each pass removes a group of one kind
		// only.
		int state = 0;
		Iterator<? extends AbstractRenderableNode> i = nodes.iterator();
		while (i.hasNext()) {
			AbstractRenderableNode temp = i.next();
			if (temp.needsRender()) {
				if (state == 0)
					state = 2;
				if (state == 1) {
					if (nodesToSend == null) {
						nodesToSend = new java.util.ArrayList<AbstractRenderableNode>(nodes.size());
					}
					nodesToSend.add(temp);
					continue;
				} 
			} else {
				if (state == 0)
					state = 1;
				if (state == 2) {
					if (nodesToSend == null) {
						nodesToSend = new java.util.ArrayList<AbstractRenderableNode>(nodes.size());
					}
					nodesToSend.add(temp);
					continue;
				}
			}
		}
		
		if (nodesToSend != null) {
			if (state == 1) {
				int oldNum = getNumberOfChildren();
				removeNodes(nodesToSend);
				int newNum = getNumberOfChildren();
				// The first node was not renderable, so the collected nodes are the renderable
				// ones; the count falls by however many children were actually removed.
				renderableChildrenAdjustment -= (oldNum - newNum);
			} else {
				removeNodes(nodesToSend);
			}
		}
		
		// Example: A renderable, B not, C renderable gives state 2. B is removed first, then
		// removing the whole list drops A and C, and the count falls by 2.
		if (state == 2) {
			int oldNum = getNumberOfChildren();
			removeNodes(nodes);
			int newNum = getNumberOfChildren();
			renderableChildrenAdjustment -= (oldNum - newNum);
		} else {
			removeNodes(nodes);
		}
		
		// The list is always rebuilt afterwards, since order and predecessors may have changed.
		renderableChildrenNeedsRebuild = true;
		computeFinalRenderSteps();
    	boolean displayNeeded2 = needsRender();    	
		
		if ((displayNeeded1 == true) && (displayNeeded2 == false)) {
			setNeedsRender(false);
		}
    }
    
    protected int getIndexOfAbstractRenderableNode(AbstractRenderableNode node) {
        return getChildren().indexOf(node);
    }
    
    @Override
    protected Class<? extends Node> getChildClass()
    {
    	// Reports AbstractRenderableNode to Node as the child type.
    	return AbstractRenderableNode.class;
    }

    /**
     *  debugging
     */
    @Override
    public String toString() 
    {
        ArrayList<String> strings = new ArrayList<String>();

        // The colour appears only when it is not the default opaque white.
        if (r != 1.0f || g != 1.0f || b != 1.0f || a != 1.0f) {
            strings.add("Color: {r=" + r + ", g=" + g + ", b=" + b + ", a=" + a + ", premultipliedA=" + premultipliedA + "}");
        }

        strings.add( "Visible: " +(this.isVisible() ? "YES" : "NO") );
    	strings.add("uid: " + this.uid);
    	
    	if (renderableChildren.size() > 0)
    		strings.add("Renderable Children: " + renderableChildren.size());

        String array = StringUtilities.componentsJoinedByString(strings, ", ");
        
        return super.toString() + "; ARN: {" + array + "}";
    }
    
	/**
	 * Codes stored in renderSteps and dispatched by render's switch.
	 */
	private static final byte STEP_ENABLE_TEXTURE = 0;
	private static final byte STEP_SCALE_TEXTURE  = 1;
	private static final byte STEP_SET_TEXTURE = 2;
	private static final byte STEP_SET_TEXTURE_ARRAY = 3;
	private static final byte STEP_SET_BLENDING_ENABLED = 4;
	private static final byte STEP_SET_COLOR = 5;
	private static final byte STEP_SET_COLOR_ARRAY_ENABLED = 6;
	private static final byte STEP_SET_COLOR_ARRAY = 7;
	private static final byte STEP_SET_NORMAL_ARRAY_ENABLED = 8;
	private static final byte STEP_SET_NORMAL_ARRAY = 9;
	private static final byte STEP_SET_VERTEX_ARRAY = 10;
	private static final byte STEP_SET_ELEMENT_ARRAY_BUFFER = 11;
	private static final byte STEP_SET_CUSTOM_PROGRAM = 12;
	private static final byte STEP_SET_CUSTOM_PROGRAM_ATTRIBUTES = 13;
	private static final byte STEP_PUSH_TRANSFORM = 14;
	private static final byte STEP_PUSH_STATE = 15;
	private static final byte STEP_RENDER = 16;
	private static final byte STEP_RENDER_CHILDREN = 17;
	private static final byte STEP_POP_STATE = 18;
	private static final byte STEP_POP_TRANSFORM = 19;
		
	/**
	 * Number of slots allocated for renderSteps in initializeState.
	 */
	private static final int MAX_RENDER_STEPS = 19;
	
	/**
	 * One bit per managed state, used in the dirty, unknown, relevant, overwritten, clobbered and
	 * managed masks; public so callers can build masks for setClobberMask and setActiveChanges.
	 */
	public static final int MASK_ENABLE_TEXTURE = 1;
	public static final int MASK_SCALE_TEXTURE  = 1 << 1;
	public static final int MASK_SET_TEXTURE = 1 << 2;
	public static final int MASK_SET_TEXTURE_ARRAY = 1 << 3;
	public static final int MASK_SET_BLENDING_ENABLED = 1 << 4;
	public static final int MASK_SET_COLOR = 1 << 5;
	public static final int MASK_SET_COLOR_ARRAY_ENABLED = 1 << 6;
	public static final int MASK_SET_COLOR_ARRAY = 1 << 7;
	public static final int MASK_SET_NORMAL_ARRAY_ENABLED = 1 << 8;
	public static final int MASK_SET_NORMAL_ARRAY = 1 << 9;
	public static final int MASK_SET_VERTEX_ARRAY = 1 << 10;
	public static final int MASK_SET_ELEMENT_ARRAY_BUFFER = 1 << 11;
	public static final int MASK_SET_CUSTOM_PROGRAM = 1 << 12;
	public static final int MASK_SET_CUSTOM_PROGRAM_ATTRIBUTES = 1 << 13;
	
	private byte[] renderSteps;
	private int renderStepCount = 0;
	
	static void handleContextLost() {
		// Marks every state unknown now, then twice more on the renderer thread: the runnable
		// queues itself once more on its first run, and its flag stops further requeuing.
		unknownStateBits = -1;
		Director.runOnRendererThread(new Runnable() {
			boolean first = true;
			
			@Override
			public void run()
			{
				unknownStateBits = -1;
				if (first)
				{
					first = false;
					Director.runOnRendererThread(this);
				}
			}
		});
	}

	static RGBAColor colorReader = null;
	
}
