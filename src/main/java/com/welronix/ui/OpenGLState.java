package com.welronix.ui;

import android.opengl.GLES20;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.gl.GLBridge;
import com.welronix.util.RGBAColor;
import com.welronix.util.Rect;

/**
 * The OpenGLState class is a way to modify OpenGL state without directly calling
 * <code>glEnable</code>/<code>glDisable</code>, or other similar OpenGL functions. Instead of
 * setting state as it happens, the OpenGLState class takes all of the state modifications and
 * stores them within the object. Then, calling {@link #push()} will apply them to OpenGL. Calling
 * {@link #pop()} will revert to the previous state.
 * <p>
 * On a call to {@link #push()}, each OpenGLState instance only applies the state differences
 * between itself and the current OpenGL state. That way, if the OpenGLState only sets the color to
 * something different, then only the color will be set. The previous state is saved before this
 * modification so that it can be restored with a call to {@link #pop()}.
 * <p>
 * Typical usage might be something like this:
 *
 * <pre class="prettyprint">
 * OpenGLState state = new OpenGLState();
 * // leave blend function alone
 * state.setActiveChanges(~OpenGLState.MASK_BLEND_FUNC);
 * state.setStencilTestEnabled(true);
 * state.setStencilFunc(GLES20.GL_ALWAYS, 1, -1);
 * state.push();
 *
 * // draw stuff
 *
 * state.pop();
 * </pre>
 */
public class OpenGLState implements PLSavable {
	/** Depth test is enabled/disabled. Variable <code>depthTestEnabled</code> */
	public static final int MASK_DEPTH_TEST = 0x00001;

	/** Depth function. Variable <code>depthFunction</code> */
	public static final int MASK_DEPTH_FUNCTION = 0x00002;

	/** Wether writing to depth buffer is enabled. Variable <code>depthMask</code> */
	public static final int MASK_DEPTH_MASK = 0x00004;

	/** Depth buffer range. Variables <code>depthNear</code> and <code>depthFar</code> */
	public static final int MASK_DEPTH_RANGE = 0x00008;

	/** Stencil test is enabled/disabled. Variable <code>stencilEnabled</code> */
	public static final int MASK_STENCIL_TEST = 0x00010;

	/** Stencil test function for front-facing polygons. Variables <code>stencilFrontFunc</code>, <code>stencilFrontRef</code>, <code>stencilFrontFuncMask</code> */
	public static final int MASK_STENCIL_FRONT_FUNC = 0x00020;

	/** Stencil test function for back-facing polygons. Variables <code>stencilBackFunc</code>, <code>stencilBackRef</code>, <code>stencilBackFuncMask</code> */
	public static final int MASK_STENCIL_BACK_FUNC = 0x00040;

	/** Stencil mask for front-facing polygons. Variable <code>stencilFrontMask</code> */
	public static final int MASK_STENCIL_FRONT_MASK = 0x00080;

	/** Stencil mask for back-facing polygons. Variable <code>stencilBackMask</code> */
	public static final int MASK_STENCIL_BACK_MASK = 0x00100;

	/** Stencil operations for front-facing polygons. Variables <code>stencilFrontOpSfail</code>, <code>stencilFrontOpDpfail</code> and <code>stencilFrontOpDppass</code> */
	public static final int MASK_STENCIL_FRONT_OP = 0x00200;

	/** Stencil operations for back-facing polygons. Variables <code>stencilBackOpSfail</code>, <code>stencilBackOpDpfail</code> and <code>stencilBackOpDppass</code> */
	public static final int MASK_STENCIL_BACK_OP = 0x00400;

	/** Scissor test is enabled/disabled. Variables <code>scissorMode</code> */
	public static final int MASK_SCISSOR_TEST = 0x00800;

	/** Scissor test rectangle. Variables <code>scissorX</code>, <code>scissorY</code>, <code>scissorW</code> and <code>scissorH</code> */
	public static final int MASK_SCISSOR_RECT = 0x01000;

	/** Viewport. Variables <code>viewportX</code>, <code>viewportY</code>, <code>viewportW</code> and <code>viewportH</code> */
	public static final int MASK_VIEWPORT = 0x02000;

	/** Back-face culling is enabled/disabled. Variables <code>cullingMode</code> */
	public static final int MASK_CULLING_ENABLED = 0x04000;

	/** Back-face culling mode. Variables <code>cullingMode</code> */
	public static final int MASK_CULLED_FACE = 0x08000;
	
	/** Blending function. Variables <code>blendSrcRGB</code>, <code>blendDstRGB</code>, <code>blendSrcAlpha</code> and <code>blendDstAlpha</code> */
	public static final int MASK_BLEND_FUNC = 0x10000;

	/** Color write mask. Variables <code>maskRed</code>, <code>maskGreen</code>, <code>maskBlue</code> and <code>maskAlpha</code> */
	public static final int MASK_COLOR_MASK = 0x20000;

	/** Clear color. Variables <code>clearColorRed</code>, <code>clearColorGreen</code>, <code>clearColorBlue</code> and <code>clearColorAlpha</code> */
	public static final int MASK_CLEAR_COLOR = 0x40000;

	/**
	 * Step codes recorded by computeDifferences and replayed by push and pop. Steps run in the
	 * order they were appended.
	 */
	private static final byte STEP_SET_DEPTH_TEST_ENABLED = 0;
	private static final byte STEP_SET_DEPTH_FUNCTION = 1;
	private static final byte STEP_SET_DEPTH_MASK = 2;
	private static final byte STEP_SET_DEPTH_RANGE = 3;
	private static final byte STEP_SET_STENCIL_ENABLED = 4;
	private static final byte STEP_SET_STENCIL_FRONT_FUNC = 5;
	private static final byte STEP_SET_STENCIL_BACK_FUNC = 6;
	private static final byte STEP_SET_STENCIL_FRONT_MASK = 7;
	private static final byte STEP_SET_STENCIL_BACK_MASK = 8;
	private static final byte STEP_SET_STENCIL_FRONT_OP = 9;
	private static final byte STEP_SET_STENCIL_BACK_OP = 10;
	private static final byte STEP_SET_SCISSOR_ENABLED = 11;
	private static final byte STEP_SET_SCISSOR_RECT = 12;
	private static final byte STEP_SET_VIEWPORT = 13;
	private static final byte STEP_SET_CULLING_ENABLED = 14;
	private static final byte STEP_SET_CULLED_FACE = 15;
	private static final byte STEP_SET_BLEND_FUNC = 16;
	private static final byte STEP_SET_COLOR_MASK = 17;
	private static final byte STEP_SET_CLEAR_COLOR = 18;
	/**
	 * Length of the steps array: one slot per state group.
	 */
	private static final int STEP_COUNT = 19;

	/**
	 * These static fields mirror what GL currently holds. GL is never queried, so they must match
	 * the real GL state before the first push, and every GL call made through this class must
	 * update them first.
	 */
	private static boolean currentDepthTestEnabled;
	private static int currentDepthFunction = GLES20.GL_LESS;
	private static boolean currentDepthMask = true;
	/**
	 * Only currentDepthFar gets an initializer, so currentDepthNear starts at 0.
	 */
	private static float currentDepthNear, currentDepthFar = 1;

	private static boolean currentStencilEnabled;

	private static int currentStencilFrontFunc = GLES20.GL_ALWAYS;
	private static int currentStencilFrontRef;
	/**
	 * ~0 sets every bit, so the stencil comparison mask starts with all bits enabled.
	 */
	private static int currentStencilFrontFuncMask = ~0;
	private static int currentStencilBackFunc = GLES20.GL_ALWAYS;
	private static int currentStencilBackRef;
	private static int currentStencilBackFuncMask = ~0;

	private static int currentStencilFrontOpSfail = GLES20.GL_KEEP;
	private static int currentStencilFrontOpDpfail = GLES20.GL_KEEP;
	private static int currentStencilFrontOpDppass = GLES20.GL_KEEP;
	private static int currentStencilBackOpSfail = GLES20.GL_KEEP;
	private static int currentStencilBackOpDpfail = GLES20.GL_KEEP;
	private static int currentStencilBackOpDppass = GLES20.GL_KEEP;
	private static int currentStencilFrontMask = ~0;
	private static int currentStencilBackMask = ~0;

	private static boolean currentScissorEnabled;
	private static int currentScissorX;
	private static int currentScissorY;
	/**
	 * Read once at class initialization, so the initial scissor and viewport cover the screen size
	 * known at that time.
	 */
	private static int currentScissorW = (int) Director.screenSize.width;
	private static int currentScissorH = (int) Director.screenSize.height;

	private static int currentViewportX = 0;
	private static int currentViewportY = 0;
	private static int currentViewportW = (int) Director.screenSize.width;
	private static int currentViewportH = (int) Director.screenSize.height;

	private static boolean currentCullingEnabled = false;
	private static int currentCulledFace = GLES20.GL_BACK;
	
	private static int currentBlendSrcRGB = GLES20.GL_ONE;
	private static int currentBlendDstRGB = GLES20.GL_ONE_MINUS_SRC_ALPHA;
	private static int currentBlendSrcAlpha = GLES20.GL_ONE;
	private static int currentBlendDstAlpha = GLES20.GL_ONE_MINUS_SRC_ALPHA;
	
	private static boolean currentMaskRed = true;
	private static boolean currentMaskGreen = true;
	private static boolean currentMaskBlue = true;
	private static boolean currentMaskAlpha = true;
	
	/**
	 * Unique per instance and never 0. push uses it to recognize whether this instance is the one
	 * directly below.
	 */
	private int uid;

	/**
	 * Holds the uid of the state pushed last, or 0 when none is pushed. uids start at 1, so 0
	 * never collides with one.
	 */
	private static int topUID;
	/**
	 * The topUID seen when this instance last computed its steps. push compares it to decide
	 * whether the cached steps still fit.
	 */
	private int lastUID;
	/**
	 * The topUID to put back on pop.
	 */
	private int restoreTopUID;
	/**
	 * The framebuffer offset used when the cached steps were computed. A different offset forces a
	 * recompute.
	 */
	private int lastFramebufferOffset;
	private static int currentFramebufferViewOffset;

	/**
	 * Each state group adds at most one step, so STEP_COUNT entries always suffice.
	 */
	private final byte steps[] = new byte[STEP_COUNT];
	/**
	 * Number of valid entries in steps. It is rebuilt only by computeDifferences and read by both
	 * push and pop.
	 */
	private int stepCount;

	/**
	 * OpenGL state that changed since the last push (use {@link #push()} to activate them).
	 */
	private int dirtyStateBits;

	/**
	 * OpenGL state for which at least one OpenGLState on the stack has made any change.
	 */
	private static int unknownStateBits;
	/**
	 * The value of unknownStateBits before this push, written back on pop.
	 */
	private int restoreUnknownStateBits;

	/**
	 * User defined active OpenGL state.
	 */
	private int userMarkedValidStateBits;

	/**
	 * OpenGL state modifications which have overwritten an OpenGL state previously set.
	 */
	private int overwrittenStateBits;

	/**
	 * The restore* fields hold the mirror values captured by computeDifferences just before they
	 * were overwritten. pop writes them back to GL.
	 */
	private boolean depthTestEnabled, restoreDepthTestEnabled;
	private int depthFunction, restoreDepthFunction;
	private boolean depthMask, restoreDepthMask;
	private float depthNear, depthFar, restoreDepthNear, restoreDepthFar;

	private boolean stencilEnabled, restoreStencilEnabled;
	private int stencilFrontFunc, restoreStencilFrontFunc;
	private int stencilFrontRef, restoreStencilFrontRef;
	private int stencilFrontFuncMask, restoreStencilFrontFuncMask;
	private int stencilBackFunc, restoreStencilBackFunc;
	private int stencilBackRef, restoreStencilBackRef;
	private int stencilBackFuncMask, restoreStencilBackFuncMask;
	private int stencilFrontMask, restoreStencilFrontMask;
	private int stencilBackMask, restoreStencilBackMask;
	private int stencilFrontOpSfail, restoreStencilFrontOpSfail;
	private int stencilFrontOpDpfail, restoreStencilFrontOpDpfail;
	private int stencilFrontOpDppass, restoreStencilFrontOpDppass;
	private int stencilBackOpSfail, restoreStencilBackOpSfail;
	private int stencilBackOpDpfail, restoreStencilBackOpDpfail;
	private int stencilBackOpDppass, restoreStencilBackOpDppass;

	/**
	 * The ordinal is what gets saved and loaded, so reordering these constants changes the meaning
	 * of saved data.
	 */
	public static enum ScissorMode {
		/** Scissoring will be disabled. */
		NONE,
		/** The previous scissor rectangle will be used. */
		INHERIT,
		/** The previous rectangle will be interesected with the specified rectangle. */
		INTERSECT,
		/** The previous scissor rectangle will be replaced by the new specified rectangle. */
		SET;
	};
	private ScissorMode scissorMode = ScissorMode.NONE;
	private int scissorX, scissorY, scissorW, scissorH;
	/**
	 * The rectangle actually sent to GL: our own rect for SET, or the overlap with the current
	 * rect for INTERSECT.
	 */
	private int intersectedScissorX, intersectedScissorY, intersectedScissorW, intersectedScissorH;
	private int restoreScissorX, restoreScissorY, restoreScissorW, restoreScissorH;
	private boolean restoreScissorEnabled;

	private int viewportX, viewportY, viewportW, viewportH;
	/**
	 * When true, the viewport position is shifted by the framebuffer view offset at push time.
	 */
	private boolean viewportRelativeToFramebufferView;
	private int restoreViewportX, restoreViewportY, restoreViewportW, restoreViewportH;

	/**
	 * The ordinal is saved and loaded, so the order of these constants must not change.
	 */
	public static enum CullingMode {
		/** Culling will be disabled. */
		NONE,
		/** Culling will be enabled, keeping the previously culled face. */
		INHERIT,
		/** Back faces will be culled. */
		BACK,
		/** Front faces will be culled. */
		FRONT;
	};
	private CullingMode cullingMode = CullingMode.NONE;
	private boolean restoreCullingEnabled;
	private int restoreCulledFace;
	
	private int blendSrcRGB, restoreBlendSrcRGB;
	private int blendDstRGB, restoreBlendDstRGB;
	private int blendSrcAlpha, restoreBlendSrcAlpha;
	private int blendDstAlpha, restoreBlendDstAlpha;
	
	private boolean maskRed, restoreMaskRed;
	private boolean maskGreen, restoreMaskGreen;
	private boolean maskBlue, restoreMaskBlue;
	private boolean maskAlpha, restoreMaskAlpha;
	
	private float clearColorRed, restoreClearColorRed;
	private float clearColorGreen, restoreClearColorGreen;
	private float clearColorBlue, restoreClearColorBlue;
	private float clearColorAlpha, restoreClearColorAlpha;
	private static float currentClearColorRed = 0.f;
	private static float currentClearColorGreen = 0.f;
	private static float currentClearColorBlue = 0.f;
	private static float currentClearColorAlpha = 0.f;
	
	/**
	 * Incremented before use, so the first uid handed out is 1.
	 */
	private static int nextUID = 0;

	/**
	 * Creates an OpenGLState that is not associated with any OpenGL state until any properties of it are changed.
	 */
	public OpenGLState() {
		// generate a unique UID used to decide whether the GL state 
		// from another OpenGLState, or our current state, is currently set
		uid = ++nextUID;
	}

	/**
	 * Restores the settings saved by saveState. this() is called first so the instance still gets
	 * a fresh uid.
	 */
	public OpenGLState(PLStateLoader state) {
		this();
		userMarkedValidStateBits = state.getInt("userMarkedValidStateBits");
		// Every bit is marked dirty, so the first push always compares every active group against
		// GL.
		dirtyStateBits = ~0;
		depthTestEnabled = state.getBoolean("depthTestEnabled");
		depthFunction = state.getInt("depthFunction");
		depthMask = state.getBoolean("depthMask");
		depthNear = state.getFloat("depthNear");
		depthFar = state.getFloat("depthFar");
		
		stencilEnabled = state.getBoolean("stencilEnabled");
		stencilFrontFunc = state.getInt("stencilFrontFunc");
		stencilFrontRef = state.getInt("stencilFrontRef");
		stencilFrontFuncMask = state.getInt("stencilFrontFuncMask");
		stencilBackFunc = state.getInt("stencilBackFunc");
		stencilBackRef = state.getInt("stencilBackRef");
		stencilBackFuncMask = state.getInt("stencilBackFuncMask");
		stencilFrontMask = state.getInt("stencilFrontMask");
		stencilBackMask = state.getInt("stencilBackMask");
		
		stencilFrontOpSfail = state.getInt("stencilFrontOpSfail");
		stencilFrontOpDpfail = state.getInt("stencilFrontOpDpfail");
		stencilFrontOpDppass = state.getInt("stencilFrontOpDppass");
		stencilBackOpSfail = state.getInt("stencilBackOpSfail");
		stencilBackOpDpfail = state.getInt("stencilBackOpDpfail");
		stencilBackOpDppass = state.getInt("stencilBackOpDppass");
		
		// saveState leaves out zero and false values, so loading depends on an absent key reading
		// back as 0 or false. For the enums that means ordinal 0.
		scissorMode = ScissorMode.values()[state.getInt("scissorMode")];
		scissorX = state.getInt("scissorX");
		scissorY = state.getInt("scissorY");
		scissorW = state.getInt("scissorW");
		scissorH = state.getInt("scissorH");
		viewportX = state.getInt("viewportX");
		viewportY = state.getInt("viewportY");
		viewportW = state.getInt("viewportW");
		viewportH = state.getInt("viewportH");
		viewportRelativeToFramebufferView = state.getBoolean("viewportRelative");
		
		cullingMode = CullingMode.values()[state.getInt("cullingMode")];
		
		blendSrcRGB = state.getInt("blendSrcRGB");
		blendDstRGB = state.getInt("blendDstRGB");
		blendSrcAlpha = state.getInt("blendSrcAlpha");
		blendDstAlpha = state.getInt("blendDstAlpha");
		
		maskRed = state.getBoolean("maskRed");
		maskGreen = state.getBoolean("maskGreen");
		maskBlue = state.getBoolean("maskBlue");
		maskAlpha = state.getBoolean("maskAlpha");
		
		clearColorRed = state.getFloat("clearColorRed");
		clearColorGreen = state.getFloat("clearColorGreen");
		clearColorBlue = state.getFloat("clearColorBlue");
		clearColorAlpha = state.getFloat("clearColorAlpha");
	}

	
	/**
	 * Keys whose value is 0 are left out of the saved data.
	 */
	private void saveIntIfNotZero(PLStateSaver saver, String key, int value)
	{
		if (value != 0)
			saver.putInt(key, value);
	}

	private void saveFloatIfNotZero(PLStateSaver saver, String key, float value)
	{
		if (value != 0)
			saver.putFloat(key, value);
	}

	/**
	 * Only true values are written. false is represented by the key being absent.
	 */
	private void saveIfTrue(PLStateSaver saver, String key, boolean value)
	{
		if (value)
			saver.putBoolean(key, value);
	}

	/**
	 * Saves only the user-set values and the active mask. Stack bookkeeping, restore values and
	 * dirty bits are not saved.
	 */
	public void saveState(PLStateSaver saver) throws StateSaverException
	{
		saveIntIfNotZero(saver, "userMarkedValidStateBits", userMarkedValidStateBits);
		saveIfTrue(saver, "depthTestEnabled", depthTestEnabled);
		saveIntIfNotZero(saver, "depthFunction", depthFunction);
		saveIfTrue(saver, "depthMask", depthMask);
		saveFloatIfNotZero(saver, "depthNear", depthNear);
		saveFloatIfNotZero(saver, "depthFar", depthFar);
		
		saveIfTrue(saver, "stencilEnabled", stencilEnabled);
		saveIntIfNotZero(saver, "stencilFrontFunc", stencilFrontFunc);
		saveIntIfNotZero(saver, "stencilFrontRef", stencilFrontRef);
		saveIntIfNotZero(saver, "stencilFrontFuncMask", stencilFrontFuncMask);
		saveIntIfNotZero(saver, "stencilBackFunc", stencilBackFunc);
		saveIntIfNotZero(saver, "stencilBackRef", stencilBackRef);
		saveIntIfNotZero(saver, "stencilBackFuncMask", stencilBackFuncMask);
		saveIntIfNotZero(saver, "stencilFrontMask", stencilFrontMask);
		saveIntIfNotZero(saver, "stencilBackMask", stencilBackMask);
		
		saveIntIfNotZero(saver, "stencilFrontOpSfail", stencilFrontOpSfail);
		saveIntIfNotZero(saver, "stencilFrontOpDpfail", stencilFrontOpDpfail);
		saveIntIfNotZero(saver, "stencilFrontOpDppass", stencilFrontOpDppass);
		saveIntIfNotZero(saver, "stencilBackOpSfail", stencilBackOpSfail);
		saveIntIfNotZero(saver, "stencilBackOpDpfail", stencilBackOpDpfail);
		saveIntIfNotZero(saver, "stencilBackOpDppass", stencilBackOpDppass);

		// NONE has ordinal 0, so a NONE scissor mode writes no key.
		saveIntIfNotZero(saver, "scissorMode", scissorMode.ordinal());
		saveIntIfNotZero(saver, "scissorX", scissorX);
		saveIntIfNotZero(saver, "scissorY", scissorY);
		saveIntIfNotZero(saver, "scissorW", scissorW);
		saveIntIfNotZero(saver, "scissorH", scissorH);
		
		saveIntIfNotZero(saver, "viewportX", viewportX);
		saveIntIfNotZero(saver, "viewportY", viewportY);
		saveIntIfNotZero(saver, "viewportW", viewportW);
		saveIntIfNotZero(saver, "viewportH", viewportH);
		saveIfTrue(saver, "viewportRelative", viewportRelativeToFramebufferView);

		saveIntIfNotZero(saver, "cullingMode", cullingMode.ordinal());

		saveIntIfNotZero(saver, "blendSrcRGB", blendSrcRGB);
		saveIntIfNotZero(saver, "blendDstRGB", blendDstRGB);
		saveIntIfNotZero(saver, "blendSrcAlpha", blendSrcAlpha);
		saveIntIfNotZero(saver, "blendDstAlpha", blendDstAlpha);
		
		saveIfTrue(saver, "maskRed", maskRed);
		saveIfTrue(saver, "maskGreen", maskGreen);
		saveIfTrue(saver, "maskBlue", maskBlue);
		saveIfTrue(saver, "maskAlpha", maskAlpha);
		
		saveFloatIfNotZero(saver, "clearColorRed", clearColorRed);
		saveFloatIfNotZero(saver, "clearColorGreen", clearColorGreen);
		saveFloatIfNotZero(saver, "clearColorBlue", clearColorBlue);
		saveFloatIfNotZero(saver, "clearColorAlpha", clearColorAlpha);
	}

	/**
	 * Loading is done by the PLStateLoader constructor; this method leaves the object unchanged.
	 */
	public void initWithStateLoader(PLStateLoader state) throws StateSaverException
	{
	}

	/**
	 * Gets a mask indicating which pieces of OpenGL state the OpenGLState will modify. Setting a property to modify it
	 * after calling this function will add the modifiable property to the mask.
	 * 
	 * @return the mask indicating the active OpenGL state.
	 */
	public int getActiveChanges() {
		// Bits are added by every setter and removed only through setActiveChanges.
		return userMarkedValidStateBits;
	}

	/**
	 * Specifies which OpenGL context properties this OpenGLState object will modify. For each property not specified,
	 * the value will remain the same as that indicated by the previous OpenGLState on the stack.
	 * 
	 * @param changeFlags a mask with each bit set corresponding to a group of OpenGL properties to modify.
	 */
	public void setActiveChanges(int changeFlags) {
		// Each bit that flips between the old and new active mask becomes dirty, whether it turns
		// on or off. Example: active 0b0101 with new flags 0b0110 marks 0b0011 dirty.
		dirtyStateBits |= userMarkedValidStateBits ^ changeFlags;
		userMarkedValidStateBits = changeFlags;
	}

	/**
	 * Gets whether the OpenGLState will enable or disable depth test.
	 * 
	 * @return {@code true} if depth test will be enabled; {@code false} otherwise.
	 */
	public boolean getDepthTestEnabled() {
		return depthTestEnabled;
	}

	/**
	 * Sets whether the OpenGLState will enable or disable depth test. It is only modified if this OpenGLState is pushed.
	 * 
	 * @param enabled if {@code true}, depth test will be enabled; otherwise, it will be disabled.
	 */
	public void setDepthTestEnabled(boolean enabled) {
		// The group is dirtied only when the value differs, but it is marked active on every call.
		// A state can therefore change GL even when set to its existing value.
		if (depthTestEnabled != enabled) {
			depthTestEnabled = enabled;
			dirtyStateBits |= MASK_DEPTH_TEST;
		}
		setActiveChanges(userMarkedValidStateBits | MASK_DEPTH_TEST);
	}

	/**
	 * Gets the depth test function. It is only modified if this OpenGLState is pushed.
	 */
	public int getDepthFunction() {
		return depthFunction;
	}

	/**
	 * Sets the depth test function. It is only modified if this OpenGLState is pushed.
	 * 
	 * @param function the GLES20 function.
	 */
	public void setDepthFunction(int function) {
		if (depthFunction != function) {
			depthFunction = function;
			dirtyStateBits |= MASK_DEPTH_FUNCTION;
		}
		setActiveChanges(userMarkedValidStateBits | MASK_DEPTH_FUNCTION);
	}

	/**
	 * Gets whether the OpenGLState will allow writing to the depth buffer.
	 */
	public boolean getDepthMask() {
		return depthMask;
	}

	/**
	 * Sets whether the OpenGLState will allow writing to the depth buffer.
	 */
	public void setDepthMask(boolean mask) {
		if (mask != depthMask) {
			depthMask = mask;
			dirtyStateBits |= MASK_DEPTH_MASK;
		}
		setActiveChanges(userMarkedValidStateBits | MASK_DEPTH_MASK);
	}

	/**
	 * Sets whether the OpenGLState will modify the depth range. It is only modified if this OpenGLState is pushed.
	 */
	public void setDepthRange(float near, float far) {
		// Near and far form one group and are dirtied together.
		if (far != depthFar || near != depthNear) {
			depthNear = near;
			depthFar = far;
			dirtyStateBits |= MASK_DEPTH_RANGE;
		}
		setActiveChanges(userMarkedValidStateBits | MASK_DEPTH_RANGE);
	}

	/**
	 * Gets the depth near value. It is only modified if this OpenGLState is pushed.
	 */
	public float getDepthRangeNear() {
		return depthNear;
	}

	/**
	 * Gets the depth far value. It is only modified if this OpenGLState is pushed.
	 */
	public float getDepthRangeFar() {
		return depthFar;
	}

	/**
	 * Gets whether the OpenGLState will enable stencil test.
	 */
	public boolean getStencilTestEnabled() {
		return stencilEnabled;
	}

	/**
	 * Sets whether the OpenGLState will enable stencil test.
	 */
	public void setStencilTestEnabled(boolean enabled) {
		if (enabled != stencilEnabled) {
			stencilEnabled = enabled;
			dirtyStateBits |= MASK_STENCIL_TEST;
		}
		setActiveChanges(userMarkedValidStateBits | MASK_STENCIL_TEST);
	}

	/**
	 * Sets whether the OpenGLState will modify the stencil test function. It is only modified if this OpenGLState is pushed.
	 * 
	 * @param face the face (either {@link GLES20#GL_FRONT}, {@link GLES20#GL_BACK} or {@link GLES20#GL_FRONT_AND_BACK}).
	 * @param function the GLES20 function.
	 * @param reference The reference value for the stencil test.
	 * @param mask the mask.
	 */
	public void setStencilFuncSeparate(int face, int function, int reference, int mask) {
		// FRONT_AND_BACK is split into separate front and back updates, and each gets its own
		// dirty and active bit.
		if (face == GLES20.GL_FRONT_AND_BACK) {
			setStencilFunc(function, reference, mask);
		} else if (face == GLES20.GL_FRONT) {
			if (function != stencilFrontFunc || reference != stencilFrontRef || mask != stencilFrontFuncMask) {
				stencilFrontFunc = function;
				stencilFrontRef = reference;
				stencilFrontFuncMask = mask;
				dirtyStateBits |= MASK_STENCIL_FRONT_FUNC;
			}
			setActiveChanges(userMarkedValidStateBits | MASK_STENCIL_FRONT_FUNC);
		} else {
			// Any face other than GL_FRONT or GL_FRONT_AND_BACK is treated as the back face.
			if (function != stencilBackFunc || reference != stencilBackRef || mask != stencilBackFuncMask) {
				stencilBackFunc = function;
				stencilBackRef = reference;
				stencilBackFuncMask = mask;
				dirtyStateBits |= MASK_STENCIL_BACK_FUNC;
			}
			setActiveChanges(userMarkedValidStateBits | MASK_STENCIL_BACK_FUNC);
		}
	}

	/**
	 * Sets whether the OpenGLState will modify the stencil test function for front and back faces. It is only modified if this OpenGLState is pushed.
	 */
	public void setStencilFunc(int function, int refernce, int mask) {
		// Two calls are made, so front and back are tracked and restored independently.
		setStencilFuncSeparate(GLES20.GL_FRONT, function, refernce, mask);
		setStencilFuncSeparate(GLES20.GL_BACK, function, refernce, mask);
	}

	/**
	 * Gets the stencil function. It is only modified if this OpenGLState is pushed.
	 */
	public int getStencilFunc(int face) {
		// Any face other than GL_FRONT, including GL_FRONT_AND_BACK, returns the back-face value.
		return face == GLES20.GL_FRONT ? stencilFrontFunc : stencilBackFunc;
	}

	/**
	 * Gets the stencil reference value. It is only modified if this OpenGLState is pushed.
	 */
	public int getStencilRef(int face) {
		return face == GLES20.GL_FRONT ? stencilFrontRef : stencilBackRef;
	}

	/**
	 * Gets the stencil value mask. It is only modified if this OpenGLState is pushed.
	 */
	public int getStencilFuncMask(int face) {
		return face == GLES20.GL_FRONT ? stencilFrontFuncMask : stencilBackFuncMask;
	}

	/**
	 * Gets the stencil mask.
	 */
	public int getStencilMask(int face) {
		return face == GLES20.GL_FRONT ? stencilFrontMask : stencilBackMask;
	}

	/**
	 * Sets the stencil mask for the given face.
	 */
	public void setStencilMask(int mask, int face) {
		// FRONT_AND_BACK sets the front and back masks as two separate groups.
		if (face == GLES20.GL_FRONT_AND_BACK) {
			setStencilMask(mask);
		} else if (face == GLES20.GL_FRONT) {
			if (stencilFrontMask != mask) {
				stencilFrontMask = mask;
				dirtyStateBits |= MASK_STENCIL_FRONT_MASK;
			}
			setActiveChanges(userMarkedValidStateBits | MASK_STENCIL_FRONT_MASK);
		} else {
			if (stencilBackMask != mask) {
				stencilBackMask = mask;
				dirtyStateBits |= MASK_STENCIL_BACK_MASK;
			}
			setActiveChanges(userMarkedValidStateBits | MASK_STENCIL_BACK_MASK);
		}
	}

	/**
	 * Sets the stencil mask.
	 */
	public void setStencilMask(int mask) {
		// Two calls are made, so front and back are tracked and restored independently.
		setStencilMask(mask, GLES20.GL_FRONT);
		setStencilMask(mask, GLES20.GL_BACK);
	}

	/**
	 * Gets the stencil operation to perform when the stencil test fails for face <code>face</code>. It is only modified if this OpenGLState is pushed.
	 */
	public int getStencilStencilFailOp(int face) {
		return face == GLES20.GL_FRONT ? stencilFrontOpSfail : stencilBackOpSfail;
	}

	/**
	 * Gets the stencil operation to perform when the depth test fails for face <code>face</code>. It is only modified if this OpenGLState is pushed.
	 */
	public int getStencilDepthFailOp(int face) {
		return face == GLES20.GL_FRONT ? stencilFrontOpDpfail : stencilBackOpDpfail;
	}

	/**
	 * Gets the stencil operation to perform when the depth test passes for face <code>face</code>. It is only modified if this OpenGLState is pushed.
	 */
	public int getStencilDepthPassOp(int face) {
		return face == GLES20.GL_FRONT ? stencilFrontOpDppass : stencilBackOpDppass;
	}

	/**
	 * Sets the stencil test operation to perform for the given face. It is only modified if this OpenGLState is pushed.
	 * 
	 * @param sfail the operation to perform when the stencil test fails.
	 * @param dpfail the operation to perform when the depth test fails.
	 * @param dppass the operation to perform when the depth test passes.
	 * @param face the face, either {@link GLES20#GL_FRONT}, {@link GLES20#GL_BACK} or {@link GLES20#GL_FRONT_AND_BACK}.
	 */
	public void setStencilOp(int sfail, int dpfail, int dppass, int face) {
		// FRONT_AND_BACK sets the front and back operations as two separate groups.
		if (face == GLES20.GL_FRONT_AND_BACK) {
			setStencilOp(sfail, dpfail, dppass);
		} else if (face == GLES20.GL_FRONT) {
			if (stencilFrontOpSfail != sfail || stencilFrontOpDpfail != dpfail || stencilFrontOpDppass != dppass) {
				stencilFrontOpSfail = sfail;
				stencilFrontOpDpfail = dpfail;
				stencilFrontOpDppass = dppass;
				dirtyStateBits |= MASK_STENCIL_FRONT_OP;
			}
			setActiveChanges(userMarkedValidStateBits | MASK_STENCIL_FRONT_OP);
		} else {
			if (stencilBackOpSfail != sfail || stencilBackOpDpfail != dpfail || stencilBackOpDppass != dppass) {
				stencilBackOpSfail = sfail;
				stencilBackOpDpfail = dpfail;
				stencilBackOpDppass = dppass;
				dirtyStateBits |= MASK_STENCIL_BACK_OP;
			}
			setActiveChanges(userMarkedValidStateBits | MASK_STENCIL_BACK_OP);
		}
	}

	/**
	 * Sets the stencil test operation to perform for front and back faces.
	 */
	public void setStencilOp(int sfail, int dpfail, int dppass) {
		setStencilOp(sfail, dpfail, dppass, GLES20.GL_FRONT);
		setStencilOp(sfail, dpfail, dppass, GLES20.GL_BACK);
	}

	/**
	 * Sets whether the OpenGLState will enable/disable the scissor test or just inherit the state from the previous state on the stack.
	 * It is only modified if this OpenGLState is pushed.
	 */
	public void setScissorTestMode(ScissorMode mode) {
		if (mode != scissorMode) {
			// The rect that gets applied depends on the mode, so a mode change dirties the rect
			// group as well.
			dirtyStateBits |= MASK_SCISSOR_TEST | MASK_SCISSOR_RECT;
			scissorMode = mode;
		}
		// NONE and INHERIT leave the rectangle alone and only claim the enable flag. A rect bit
		// activated earlier stays in the mask, but computeDifferences ignores it for these modes.
		if (mode == ScissorMode.INHERIT || mode == ScissorMode.NONE) {
			setActiveChanges(userMarkedValidStateBits | MASK_SCISSOR_TEST);
		} else {
			setActiveChanges(userMarkedValidStateBits | MASK_SCISSOR_TEST | MASK_SCISSOR_RECT);
		}
	}

	/**
	 * Gets the scissor test mode of this OpenGLState, which determines how it modifies other OpenGLStates scissor test associations. It is only
	 * modified if this OpenGLState is pushed.
	 */
	public ScissorMode getScissorTestMode() {
		return scissorMode;
	}

	/**
	 * Gets the scissor rectangle. It is only modified if this OpenGLState is pushed.
	 */
	public Rect getScissorRect(Rect result) {
		// Returns the requested rect, not the intersected one that was applied.
		return result.set(scissorX, scissorY, scissorW, scissorH);
	}

	/**
	 * Sets the scissor rectangle. It is only modified if this OpenGLState is pushed.
	 */
	public void setScissorRect(int x, int y, int w, int h) {
		if (x != scissorX || y != scissorY || w != scissorW || h != scissorH) {
			scissorX = x;
			scissorY = y;
			scissorW = w;
			scissorH = h;
			dirtyStateBits |= MASK_SCISSOR_RECT;
		}
		// The rect is marked active even if it didn't change
		setActiveChanges(userMarkedValidStateBits | MASK_SCISSOR_RECT);
	}

	/**
	 * Gets the actual current scissor rectangle, or null if the scissor test is disabled.
	 */
	public static Rect getCurrentScissorRect(Rect result) {
		// The returned rect is in view coordinates, without the framebuffer offset.
		if (currentScissorEnabled)
			return result.set(currentScissorX, currentScissorY, currentScissorW, currentScissorH);
		else
			return null;
	}

	/**
	 * Gets the viewport. It is only modified if this OpenGLState is pushed.
	 */
	public Rect getViewport(Rect result) {
		return result.set(viewportX, viewportY, viewportW, viewportH);
	}

	/**
	 * Sets the viewport.
	 */
	public void setViewport(int x, int y, int w, int h, boolean relativeToFramebufferView) {
		if (x != viewportX || y != viewportY || w != viewportW || h != viewportH ||
			relativeToFramebufferView != viewportRelativeToFramebufferView) {
			viewportX = x;
			viewportY = y;
			viewportW = w;
			viewportH = h;
			viewportRelativeToFramebufferView = relativeToFramebufferView;
			dirtyStateBits |= MASK_VIEWPORT;
		}
		setActiveChanges(userMarkedValidStateBits | MASK_VIEWPORT);
	}

	/**
	* Gets whether the OpenGLState will enable/disable face culling.
	*/
	public CullingMode getCullingMode() {
	  return cullingMode;
	}

	/**
	 * Sets whether the OpenGLState will enable or disable face culling, or leave the current state as is.
	 * It is only modified if this OpenGLState is pushed.
	 *
	 * @param mode the culling mode.
	 */
	public void setCullingMode(CullingMode mode) {
		if (cullingMode != mode) {
			cullingMode = mode;
			dirtyStateBits |= MASK_CULLING_ENABLED | MASK_CULLED_FACE;
		}
		// NONE and INHERIT claim only the enable flag, so the face culled stays as inherited.
		if (mode == CullingMode.NONE || mode == CullingMode.INHERIT) {
			setActiveChanges(userMarkedValidStateBits | MASK_CULLING_ENABLED);
		} else {
			setActiveChanges(userMarkedValidStateBits | MASK_CULLING_ENABLED | MASK_CULLED_FACE);
		}
	}

	/**
	 * Sets how the OpenGL ES blending functions in the RGB color channels and in the alpha channel.
	 *
	 * @param srcRGB specifies how the red, green, and blue blending factors are computed.
	 * @param dstRGB specifies how the red, green, and blue destination blending factors are computed.
	 * @param srcAlpha specifies how the alpha source blending factor is computed.
	 * @param dstAlpha specifies how the alpha destination blending factor is computed.
	 */
	public void setBlendFunction(int srcRGB, int dstRGB, int srcAlpha, int dstAlpha) {
		if (srcRGB != blendSrcRGB || dstRGB != blendDstRGB ||
			srcAlpha != blendSrcAlpha || dstAlpha != blendDstAlpha) {
			blendSrcRGB = srcRGB;
			blendDstRGB = dstRGB;
			blendSrcAlpha = srcAlpha;
			blendDstAlpha = dstAlpha;
			dirtyStateBits |= MASK_BLEND_FUNC;
		}
		setActiveChanges(userMarkedValidStateBits | MASK_BLEND_FUNC);
	}
	
	public int getBlendSourceRGB() {
		return blendSrcRGB;
	}
	
	public int getBlendDestinationRGB() {
		return blendDstRGB;
	}
	
	public int getBlendSourceAlpha() {
		return blendSrcAlpha;
	}
	
	public int getBlendDestinationAlpha() {
		return blendDstAlpha;
	}
	
	/**
	 * Sets which channels of the color buffer may be written.
	 *
	 * @param red whether writing to the red channel in the color buffer is enabled.
	 * @param green whether writing to the green channel in the color buffer is enabled.
	 * @param blue whether writing to the blue channel in the color buffer is enabled.
	 * @param alpha whether writing to the alpha channel in the color buffer is enabled.
	 */
	public void setColorMask(boolean red, boolean green, boolean blue, boolean alpha) {
		if (maskRed != red || maskGreen != green || maskBlue != blue || maskAlpha != alpha) {
			maskRed = red;
			maskGreen = green;
			maskBlue = blue;
			maskAlpha = alpha;
			dirtyStateBits |= MASK_COLOR_MASK;
		}
		setActiveChanges(userMarkedValidStateBits | MASK_COLOR_MASK);
	}
	
	public boolean getColorMaskRed() {
		return maskRed;
	}
	
	public boolean getColorMaskGreen() {
		return maskGreen;
	}
	
	public boolean getColorMaskBlue() {
		return maskBlue;
	}
	
	public boolean getColorMaskAlpha() {
		return maskAlpha;
	}
	
	/**
	 * Gets the value used for clearing the color buffers.
	 *
	 * @param result the instance where the value will be stored. If {@code null}, it is created.
	 * @return the instance where the value was stored.
	 */
	public RGBAColor getClearColor(RGBAColor result) {
		// A null argument gets a new RGBAColor, so callers can pass null to allocate.
		if (result == null)
			result = new RGBAColor();
		return result.set(clearColorRed, clearColorGreen, clearColorBlue, clearColorAlpha);
	}
	
	/**
	 * Specifies the color values used when clearing color buffers.
	 *
	 * @param color the clear color.
	 */
	public void setClearColor(RGBAColor color) {
		// The components are read from the fields of color.
		setClearColor(color.r, color.g, color.b, color.a);
	}
	
	/**
	 * Specifies the color values used when clearing color buffers.
	 *
	 * @param red red color component.
	 * @param green green color component.
	 * @param blue blue color component.
	 * @param alpha alpha color component.
	 */
	public void setClearColor(float red, float green, float blue, float alpha) {
		if (clearColorRed != red || clearColorGreen != green || clearColorBlue != blue || clearColorAlpha != alpha) {
			clearColorRed = red;
			clearColorGreen = green;
			clearColorBlue = blue;
			clearColorAlpha = alpha;
			dirtyStateBits |= MASK_CLEAR_COLOR;
		}
		setActiveChanges(userMarkedValidStateBits | MASK_CLEAR_COLOR);
	}
	
	/**
	 * Push the OpenGLState onto the stack, activating its OpenGL state. This basically dumps the current OpenGL state and changes all OpenGL
	 * properties that the OpenGLState intended to modify.
	 */
	public void push() {
		// this will ask the OpenGL bridge to actually set any of the state we set up
		// first, strip the state list in terms of what is actually changing
		dirtyStateBits &= userMarkedValidStateBits;
		
		// Both values are captured before push changes them, so pop can put the stack-wide
		// bookkeeping back exactly.
		restoreUnknownStateBits  = unknownStateBits;
		restoreTopUID = topUID;
		
		// The steps from the last computeDifferences can be reused only if three things hold: the
		// same OpenGLState sits below us as at that push, none of our own values changed, and the
		// framebuffer offset is the same. The restore values captured then still describe the
		// state below, because that state has not changed.
		if (topUID == lastUID && dirtyStateBits == 0 && lastFramebufferOffset == currentFramebufferViewOffset) {
			// If the current top UID is the same as on our last push, and nothing of ours changed,
			// the steps computed last time can be reused unless state we depend on is unknown
			unknownStateBits &= ~overwrittenStateBits;
			
			// Now, we still only need to do any work if any of our changes has changed.
			if ((unknownStateBits & userMarkedValidStateBits) != 0) {
				// Somebody has changed something
				computeDifferences();
			}
		} else {
			// Recording the state below us and the offset here lets the next push under the same
			// conditions skip computeDifferences.
			lastUID = topUID;
			lastFramebufferOffset = currentFramebufferViewOffset;
			// Not only do we need to do the work of setting up our state
			// But we need to record everything we are touching, so any OpenGLState below can do the work of dropping its changes
			unknownStateBits |= dirtyStateBits;
			computeDifferences();
		}

		// Each step updates the mirror field before calling GL, so the mirror always matches what
		// GL was last told.
		for (int i = 0; i < stepCount; i++) {
			switch (steps[i]) {
			case STEP_SET_DEPTH_TEST_ENABLED: {
				currentDepthTestEnabled = depthTestEnabled;
				if (depthTestEnabled)
					GLBridge.gl.glEnable(GLES20.GL_DEPTH_TEST);
				else
					GLBridge.gl.glDisable(GLES20.GL_DEPTH_TEST);
				break;
			}
			case STEP_SET_DEPTH_FUNCTION: {
				currentDepthFunction = depthFunction;
				GLBridge.gl.glDepthFunc(currentDepthFunction);
				break;
			}
			case STEP_SET_DEPTH_MASK: {
				currentDepthMask = depthMask;
				GLBridge.gl.glDepthMask(currentDepthMask);
				break;
			}
			case STEP_SET_DEPTH_RANGE: {
				currentDepthNear = depthNear;
				currentDepthFar = depthFar;
				GLBridge.gl.glDepthRangef(currentDepthNear, currentDepthFar);
				break;
			}
			case STEP_SET_STENCIL_ENABLED: {
				currentStencilEnabled = stencilEnabled;
				if (stencilEnabled)
					GLBridge.gl.glEnable(GLES20.GL_STENCIL_TEST);
				else
					GLBridge.gl.glDisable(GLES20.GL_STENCIL_TEST);
				break;
			}
			case STEP_SET_STENCIL_FRONT_FUNC: {
				currentStencilFrontFunc = stencilFrontFunc;
				currentStencilFrontRef = stencilFrontRef;
				currentStencilFrontFuncMask = stencilFrontFuncMask;
				GLBridge.gl.glStencilFuncSeparate(GLES20.GL_FRONT, currentStencilFrontFunc, currentStencilFrontRef,
						currentStencilFrontFuncMask);
				break;
			}
			case STEP_SET_STENCIL_BACK_FUNC: {
				currentStencilBackFunc = stencilBackFunc;
				currentStencilBackRef = stencilBackRef;
				currentStencilBackFuncMask = stencilBackFuncMask;
				GLBridge.gl.glStencilFuncSeparate(GLES20.GL_BACK, currentStencilBackFunc, currentStencilBackRef,
						currentStencilBackFuncMask);
				break;
			}
			case STEP_SET_STENCIL_FRONT_MASK: {
				currentStencilFrontMask = stencilFrontMask;
				GLBridge.gl.glStencilMaskSeparate(GLES20.GL_FRONT, currentStencilFrontMask);
				break;
			}
			case STEP_SET_STENCIL_BACK_MASK: {
				currentStencilBackMask = stencilBackMask;
				GLBridge.gl.glStencilMaskSeparate(GLES20.GL_BACK, currentStencilBackMask);
				break;
			}
			case STEP_SET_STENCIL_FRONT_OP: {
				currentStencilFrontOpSfail = stencilFrontOpSfail;
				currentStencilFrontOpDpfail = stencilFrontOpDpfail;
				currentStencilFrontOpDppass = stencilFrontOpDppass;
				GLBridge.gl.glStencilOpSeparate(GLES20.GL_FRONT, currentStencilFrontOpSfail, currentStencilFrontOpDpfail, currentStencilFrontOpDppass);
				break;
			}
			case STEP_SET_STENCIL_BACK_OP: {
				currentStencilBackOpSfail = stencilBackOpSfail;
				currentStencilBackOpDpfail = stencilBackOpDpfail;
				currentStencilBackOpDppass = stencilBackOpDppass;
				GLBridge.gl.glStencilOpSeparate(GLES20.GL_BACK, currentStencilBackOpSfail, currentStencilBackOpDpfail, currentStencilBackOpDppass);
				break;
			}
			case STEP_SET_SCISSOR_ENABLED: {
				// INHERIT, INTERSECT and SET all enable the scissor test. Only NONE disables it.
				currentScissorEnabled = scissorMode != ScissorMode.NONE;
				if (currentScissorEnabled)
					GLBridge.gl.glEnable(GLES20.GL_SCISSOR_TEST);
				else
					GLBridge.gl.glDisable(GLES20.GL_SCISSOR_TEST);
				break;
			}
			case STEP_SET_SCISSOR_RECT: {
				currentScissorX = intersectedScissorX;
				currentScissorY = intersectedScissorY;
				currentScissorW = intersectedScissorW;
				currentScissorH = intersectedScissorH;
				// currentScissor* is kept without the framebuffer offset, so a later INTERSECT
				// compares rectangles in view coordinates. Only the GL call adds the offset. With
				// an offset of (10,-5) and a rect at (0,0), GL gets (10,-5).
				GLBridge.gl.glScissor(intersectedScissorX + (currentFramebufferViewOffset >> 16),
						intersectedScissorY + ((short) (currentFramebufferViewOffset & 0xffff)), currentScissorW, currentScissorH);
				break;
			}
			case STEP_SET_VIEWPORT: {
				if (viewportRelativeToFramebufferView) {
					// Unlike the scissor, currentViewport* holds the position GL actually
					// received, with the offset already added when the viewport is relative. For
					// an offset of (10,-5), a relative viewport at (0,0) becomes (10,-5) here.
					currentViewportX = viewportX + (currentFramebufferViewOffset >> 16);
					currentViewportY = viewportY + ((short) (currentFramebufferViewOffset & 0xffff));
				} else {
					currentViewportX = viewportX;
					currentViewportY = viewportY;
				}
				currentViewportW = viewportW;
				currentViewportH = viewportH;
				GLBridge.gl.glViewport(currentViewportX, currentViewportY, currentViewportW, currentViewportH);
				break;
			}
			case STEP_SET_CULLING_ENABLED: {
				// Every mode except NONE enables culling.
				currentCullingEnabled = cullingMode != CullingMode.NONE;
				if (currentCullingEnabled) {
					GLBridge.gl.glEnable(GLES20.GL_CULL_FACE);
				} else {
					GLBridge.gl.glDisable(GLES20.GL_CULL_FACE);
				}
				break;
			}
			case STEP_SET_CULLED_FACE: {
				// Only FRONT selects GL_FRONT. Otherwise GL_BACK is used, which covers BACK;
				// INHERIT and NONE never produce this step.
				currentCulledFace = cullingMode == CullingMode.FRONT ? GLES20.GL_FRONT : GLES20.GL_BACK;
				GLBridge.gl.glCullFace(currentCulledFace);
				break;
			}
			case STEP_SET_BLEND_FUNC: {
				currentBlendSrcRGB = blendSrcRGB;
				currentBlendDstRGB = blendDstRGB;
				currentBlendSrcAlpha = blendSrcAlpha;
				currentBlendDstAlpha = blendDstAlpha;
				GLBridge.gl.glBlendFuncSeparate(currentBlendSrcRGB, currentBlendDstRGB, currentBlendSrcAlpha, currentBlendDstAlpha);
				break;
			}
			case STEP_SET_COLOR_MASK: {
				currentMaskRed = maskRed;
				currentMaskGreen = maskGreen;
				currentMaskBlue = maskBlue;
				currentMaskAlpha = maskAlpha;
				GLBridge.gl.glColorMask(currentMaskRed, currentMaskGreen, currentMaskBlue, currentMaskAlpha);
				break;
			}
			case STEP_SET_CLEAR_COLOR: {
				currentClearColorRed = clearColorRed;
				currentClearColorGreen = clearColorGreen;
				currentClearColorBlue = clearColorBlue;
				currentClearColorAlpha = clearColorAlpha;
				GLBridge.gl.glClearColor(currentClearColorRed, currentClearColorGreen, currentClearColorBlue, currentClearColorAlpha);
				break;
			}
			}
		}
		// Now, we've made our changes, and are not going to get more unless somebody calls through to us again
		// So we can reset the dirty state flag now
		dirtyStateBits = 0;
		// From here on this instance counts as the top of the stack. A push of another state
		// compares its lastUID against this uid.
		topUID = uid;
	}

	/**
	 * Pops this OpenGLState from the stack, restoring the state that was active before {@link #push()} was called.
	 */
	public void pop() {
		// Pop back to our old state
		unknownStateBits = restoreUnknownStateBits;
		// pop must pair with this object's own push in LIFO order. It replays the same step list
		// with the restore values captured at push time.
		topUID = restoreTopUID;
		for (int i = 0; i < stepCount; i++) {
			switch (steps[i]) {
			case STEP_SET_DEPTH_TEST_ENABLED: {
				currentDepthTestEnabled = restoreDepthTestEnabled;
				if (restoreDepthTestEnabled)
					GLBridge.gl.glEnable(GLES20.GL_DEPTH_TEST);
				else
					GLBridge.gl.glDisable(GLES20.GL_DEPTH_TEST);
				break;
			}
			case STEP_SET_DEPTH_FUNCTION: {
				currentDepthFunction = restoreDepthFunction;
				GLBridge.gl.glDepthFunc(currentDepthFunction);
				break;
			}
			case STEP_SET_DEPTH_MASK: {
				currentDepthMask = restoreDepthMask;
				GLBridge.gl.glDepthMask(currentDepthMask);
				break;
			}
			case STEP_SET_DEPTH_RANGE: {
				currentDepthNear = restoreDepthNear;
				currentDepthFar = restoreDepthFar;
				GLBridge.gl.glDepthRangef(currentDepthNear, currentDepthFar);
				break;
			}
			case STEP_SET_STENCIL_ENABLED: {
				currentStencilEnabled = restoreStencilEnabled;
				if (restoreStencilEnabled)
					GLBridge.gl.glEnable(GLES20.GL_STENCIL_TEST);
				else
					GLBridge.gl.glDisable(GLES20.GL_STENCIL_TEST);
				break;
			}
			case STEP_SET_STENCIL_FRONT_FUNC: {
				currentStencilFrontFunc = restoreStencilFrontFunc;
				currentStencilFrontRef = restoreStencilFrontRef;
				currentStencilFrontFuncMask = restoreStencilFrontFuncMask;
				GLBridge.gl.glStencilFuncSeparate(GLES20.GL_FRONT, currentStencilFrontFunc, currentStencilFrontRef,
					currentStencilFrontFuncMask);
				break;
			}
			case STEP_SET_STENCIL_BACK_FUNC: {
				currentStencilBackFunc = restoreStencilBackFunc;
				currentStencilBackRef = restoreStencilBackRef;
				currentStencilBackFuncMask = restoreStencilBackFuncMask;
				GLBridge.gl.glStencilFuncSeparate(GLES20.GL_BACK, currentStencilBackFunc, currentStencilBackRef,
					currentStencilBackFuncMask);
				break;
			}
			case STEP_SET_STENCIL_FRONT_MASK: {
				currentStencilFrontMask = restoreStencilFrontMask;
				GLBridge.gl.glStencilMaskSeparate(GLES20.GL_FRONT, currentStencilFrontMask);
				break;
			}
			case STEP_SET_STENCIL_BACK_MASK: {
				currentStencilBackMask = restoreStencilBackMask;
				GLBridge.gl.glStencilMaskSeparate(GLES20.GL_BACK, currentStencilBackMask);
				break;
			}
			case STEP_SET_STENCIL_FRONT_OP: {
				currentStencilFrontOpSfail = restoreStencilFrontOpSfail;
				currentStencilFrontOpDpfail = restoreStencilFrontOpDpfail;
				currentStencilFrontOpDppass = restoreStencilFrontOpDppass;
				GLBridge.gl.glStencilOpSeparate(GLES20.GL_FRONT, currentStencilFrontOpSfail, currentStencilFrontOpDpfail, currentStencilFrontOpDppass);
				break;
			}
			case STEP_SET_STENCIL_BACK_OP: {
				currentStencilBackOpSfail = restoreStencilBackOpSfail;
				currentStencilBackOpDpfail = restoreStencilBackOpDpfail;
				currentStencilBackOpDppass = restoreStencilBackOpDppass;
				GLBridge.gl.glStencilOpSeparate(GLES20.GL_BACK, currentStencilBackOpSfail, currentStencilBackOpDpfail, currentStencilBackOpDppass);
				break;
			}
			case STEP_SET_SCISSOR_ENABLED: {
				currentScissorEnabled = restoreScissorEnabled;
				if (currentScissorEnabled)
					GLBridge.gl.glEnable(GLES20.GL_SCISSOR_TEST);
				else
					GLBridge.gl.glDisable(GLES20.GL_SCISSOR_TEST);
				break;
			}
			case STEP_SET_SCISSOR_RECT: {
				currentScissorX = restoreScissorX;
				currentScissorY = restoreScissorY;
				currentScissorW = restoreScissorW;
				currentScissorH = restoreScissorH;
				// The restore rect is held without the offset, so the offset is added again here.
				// It uses the offset current at pop time, not the one at push time.
				GLBridge.gl.glScissor(restoreScissorX + (currentFramebufferViewOffset >> 16),
					restoreScissorY + ((short) (currentFramebufferViewOffset & 0xffff)), currentScissorW, currentScissorH);
				break;
			}
			case STEP_SET_VIEWPORT: {
				currentViewportX = restoreViewportX;
				currentViewportY = restoreViewportY;
				currentViewportW = restoreViewportW;
				currentViewportH = restoreViewportH;
				// The restore values were copied from currentViewport*, which already hold the
				// offset, so none is added here.
				GLBridge.gl.glViewport(restoreViewportX, restoreViewportY, restoreViewportW, restoreViewportH);
				break;
			}
			case STEP_SET_CULLING_ENABLED: {
				currentCullingEnabled = restoreCullingEnabled;
				if (currentCullingEnabled) {
					GLBridge.gl.glEnable(GLES20.GL_CULL_FACE);
				} else {
					GLBridge.gl.glDisable(GLES20.GL_CULL_FACE);
				}
				break;
			}
			case STEP_SET_CULLED_FACE: {
				currentCulledFace = restoreCulledFace;
				GLBridge.gl.glCullFace(currentCulledFace);
				break;
			}
			case STEP_SET_BLEND_FUNC: {
				currentBlendSrcRGB = restoreBlendSrcRGB;
				currentBlendDstRGB = restoreBlendDstRGB;
				currentBlendSrcAlpha = restoreBlendSrcAlpha;
				currentBlendDstAlpha = restoreBlendDstAlpha;
				GLBridge.gl.glBlendFuncSeparate(currentBlendSrcRGB, currentBlendDstRGB, currentBlendSrcAlpha, currentBlendDstAlpha);
				break;
			}
			case STEP_SET_COLOR_MASK: {
				currentMaskRed = restoreMaskRed;
				currentMaskGreen = restoreMaskGreen;
				currentMaskBlue = restoreMaskBlue;
				currentMaskAlpha = restoreMaskAlpha;
				GLBridge.gl.glColorMask(currentMaskRed, currentMaskGreen, currentMaskBlue, currentMaskAlpha);
				break;
			}
			case STEP_SET_CLEAR_COLOR: {
				currentClearColorRed = restoreClearColorRed;
				currentClearColorGreen = restoreClearColorGreen;
				currentClearColorBlue = restoreClearColorBlue;
				currentClearColorAlpha = restoreClearColorAlpha;
				GLBridge.gl.glClearColor(currentClearColorRed, currentClearColorGreen, currentClearColorBlue, currentClearColorAlpha);
				break;
			}
			}
		}
	}

	/**
	 * Sets the offset of the current framebuffer view. Each OpenGLState viewport will either be relative
	 * to this offset or not, depending on the {@link #setViewport(int, int, int, int, boolean)} call.
	 *
	 * @param x the x offset.
	 * @param y the y offset.
	 */
	public static void setFramebufferViewOffset(int x, int y) {
		// Packs the offset into one int: x in the high 16 bits, y in the low 16 bits. For x=10,
		// y=-5 this gives 0x000AFFFB. Readers take x back with ">> 16", which keeps its sign,
		// and take y back with a (short) cast, which restores its sign, so 0xFFFB reads back as
		// -5.
		currentFramebufferViewOffset = x << 16 | (y & 0xffff);
	}

	/**
	 * Rebuilds the step list by comparing each active group with the GL mirror. The mirror value
	 * is stored in restore* before it is overwritten, and the group's bit is recorded in
	 * overwrittenStateBits. A group equal to GL produces no step, so pop will not touch it.
	 */
	private void computeDifferences() {
		// First, let's see what of the state is different and will need a switch
		// And also remember which parts we're going to overwrite, so they can be restored on pop
		stepCount = 0;
		overwrittenStateBits = 0;

		int unlockedStates = userMarkedValidStateBits;

		// Depth test
		if ((unlockedStates & MASK_DEPTH_TEST) != 0) {
			// Only a real difference from GL adds a step. The same pattern is used for every group
			// below.
			if (currentDepthTestEnabled != depthTestEnabled) {
				steps[stepCount++] = STEP_SET_DEPTH_TEST_ENABLED;
				restoreDepthTestEnabled = currentDepthTestEnabled;
				overwrittenStateBits |= MASK_DEPTH_TEST;
			}
		}
		// Depth function
		if ((unlockedStates & MASK_DEPTH_FUNCTION) != 0) {
			if (currentDepthFunction != depthFunction) {
				steps[stepCount++] = STEP_SET_DEPTH_FUNCTION;
				restoreDepthFunction = currentDepthFunction;
				overwrittenStateBits |= MASK_DEPTH_FUNCTION;
			}
		}
		// Depth mask
		if ((unlockedStates & MASK_DEPTH_MASK) != 0) {
			if (currentDepthMask != depthMask) {
				steps[stepCount++] = STEP_SET_DEPTH_MASK;
				restoreDepthMask = currentDepthMask;
				overwrittenStateBits |= MASK_DEPTH_MASK;
			}
		}
		// Depth range
		if ((unlockedStates & MASK_DEPTH_RANGE) != 0) {
			if (currentDepthFar != depthFar || currentDepthNear != depthNear) {
				steps[stepCount++] = STEP_SET_DEPTH_RANGE;
				restoreDepthFar = currentDepthFar;
				restoreDepthNear = currentDepthNear;
				overwrittenStateBits |= MASK_DEPTH_RANGE;
			}
		}
		// Stencil test
		if ((unlockedStates & MASK_STENCIL_TEST) != 0) {
			if (currentStencilEnabled != stencilEnabled) {
				steps[stepCount++] = STEP_SET_STENCIL_ENABLED;
				restoreStencilEnabled = currentStencilEnabled;
				overwrittenStateBits |= MASK_STENCIL_TEST;
			}
		}

		// Stencil front function
		if ((unlockedStates & MASK_STENCIL_FRONT_FUNC) != 0) {
			if (currentStencilFrontFunc != stencilFrontFunc || currentStencilFrontRef != stencilFrontRef ||
				currentStencilFrontFuncMask != stencilFrontFuncMask) {
				steps[stepCount++] = STEP_SET_STENCIL_FRONT_FUNC;
				restoreStencilFrontFunc = currentStencilFrontFunc;
				restoreStencilFrontRef = currentStencilFrontRef;
				restoreStencilFrontFuncMask = currentStencilFrontFuncMask;
				overwrittenStateBits |= MASK_STENCIL_FRONT_FUNC;
			}
		}
		// Stencil back function
		if ((unlockedStates & MASK_STENCIL_BACK_FUNC) != 0) {
			if (currentStencilBackFunc != stencilBackFunc || currentStencilBackRef != stencilBackRef ||
				currentStencilBackFuncMask != stencilBackFuncMask) {
				steps[stepCount++] = STEP_SET_STENCIL_BACK_FUNC;
				restoreStencilBackFunc = currentStencilBackFunc;
				restoreStencilBackRef = currentStencilBackRef;
				restoreStencilBackFuncMask = currentStencilBackFuncMask;
				overwrittenStateBits |= MASK_STENCIL_BACK_FUNC;
			}
		}

		// Stencil front mask
		if ((unlockedStates & MASK_STENCIL_FRONT_MASK) != 0) {
			if (currentStencilFrontMask != stencilFrontMask) {
				steps[stepCount++] = STEP_SET_STENCIL_FRONT_MASK;
				restoreStencilFrontMask = currentStencilFrontMask;
				overwrittenStateBits |= MASK_STENCIL_FRONT_MASK;
			}
		}
		// Stencil back mask
		if ((unlockedStates & MASK_STENCIL_BACK_MASK) != 0) {
			if (currentStencilBackMask != stencilBackMask) {
				steps[stepCount++] = STEP_SET_STENCIL_BACK_MASK;
				restoreStencilBackMask = currentStencilBackMask;
				overwrittenStateBits |= MASK_STENCIL_BACK_MASK;
			}
		}
		
		// Stencil front operation
		if ((unlockedStates & MASK_STENCIL_FRONT_OP) != 0) {
			if (currentStencilFrontOpSfail != stencilFrontOpSfail || currentStencilFrontOpDpfail != stencilFrontOpDpfail ||
				currentStencilFrontOpDppass != stencilFrontOpDppass) {
				steps[stepCount++] = STEP_SET_STENCIL_FRONT_OP;
				restoreStencilFrontOpSfail = currentStencilFrontOpSfail;
				restoreStencilFrontOpDpfail = currentStencilFrontOpDpfail;
				restoreStencilFrontOpDppass = currentStencilFrontOpDppass;
				overwrittenStateBits |= MASK_STENCIL_FRONT_OP;
			}
		}
		// Stencil back operation
		if ((unlockedStates & MASK_STENCIL_BACK_OP) != 0) {
			if (currentStencilBackOpSfail != stencilBackOpSfail || currentStencilBackOpDpfail != stencilBackOpDpfail ||
				currentStencilBackOpDppass != stencilBackOpDppass) {
				steps[stepCount++] = STEP_SET_STENCIL_BACK_OP;
				restoreStencilBackOpSfail = currentStencilBackOpSfail;
				restoreStencilBackOpDpfail = currentStencilBackOpDpfail;
				restoreStencilBackOpDppass = currentStencilBackOpDppass;
				overwrittenStateBits |= MASK_STENCIL_BACK_OP;
			}
		}

		// Scissor test
		if ((unlockedStates & MASK_SCISSOR_TEST) != 0) {
			// Compares whether GL's scissor test is enabled against whether our mode enables it:
			// every mode but NONE does.
			if (currentScissorEnabled != (scissorMode != ScissorMode.NONE)) {
				steps[stepCount++] = STEP_SET_SCISSOR_ENABLED;
				restoreScissorEnabled = currentScissorEnabled;
				overwrittenStateBits |= MASK_SCISSOR_TEST;
			}
		}

		// Scissor rect
		if ((unlockedStates & MASK_SCISSOR_RECT) != 0) {
			// INHERIT and NONE add no rect step, so GL keeps the rectangle set below.
			if (scissorMode == ScissorMode.INTERSECT || scissorMode == ScissorMode.SET) {
				switch (scissorMode) {
				// Example: our rect (10,10,100,50) with current (0,0,80,80) gives x=10, y=10,
				// w=min(110,80)-10=70, h=min(60,80)-10=50. Rectangles that do not overlap give a
				// zero width or height. This uses the current rect even when the scissor test is
				// disabled, which starts as the full screen.
				case INTERSECT: {
					// Intersect the two rectangles
					// To find the intersection on each axis, we need to find the max starts and the min ends
					intersectedScissorX = Math.max(scissorX, currentScissorX);
					intersectedScissorY = Math.max(scissorY, currentScissorY);
					// max() with zero is to make sure we have a positive width
					intersectedScissorW = Math.max(Math.min(scissorX + scissorW, currentScissorX + currentScissorW) - intersectedScissorX, 0);
					intersectedScissorH = Math.max(Math.min(scissorY + scissorH, currentScissorY + currentScissorH) - intersectedScissorY, 0);
					break;
				}
				case SET: {
					intersectedScissorX = scissorX;
					intersectedScissorY = scissorY;
					intersectedScissorW = scissorW;
					intersectedScissorH = scissorH;
					break;
				}
				}
				// A step is added only when the rectangle to apply differs from the one GL holds.
				if (intersectedScissorX != currentScissorX || intersectedScissorY != currentScissorY || intersectedScissorW != currentScissorW ||
					intersectedScissorH != currentScissorH) {
					steps[stepCount++] = STEP_SET_SCISSOR_RECT;
					restoreScissorX = currentScissorX;
					restoreScissorY = currentScissorY;
					restoreScissorW = currentScissorW;
					restoreScissorH = currentScissorH;
					overwrittenStateBits |= MASK_SCISSOR_RECT;
				}
			}
		}

		// Viewport
		if ((userMarkedValidStateBits & MASK_VIEWPORT) != 0) {
			// currentViewport* already includes the offset, so the offset is added to our own
			// position before comparing. Otherwise a relative viewport would look changed on every
			// push.
			int offsetX = viewportRelativeToFramebufferView ? currentFramebufferViewOffset >> 16 : 0;
			// The short cast sign-extends the low 16 bits, so a negative y offset stays negative.
			int offsetY = (short) (viewportRelativeToFramebufferView ? currentFramebufferViewOffset & 0xffff : 0);
			if (viewportX + offsetX != currentViewportX || viewportY + offsetY != currentViewportY || viewportW != currentViewportW ||
				viewportH != currentViewportH) {
				steps[stepCount++] = STEP_SET_VIEWPORT;
				restoreViewportX = currentViewportX;
				restoreViewportY = currentViewportY;
				restoreViewportW = currentViewportW;
				restoreViewportH = currentViewportH;
				overwrittenStateBits |= MASK_VIEWPORT;
			}
		}

		// Culling
		if ((unlockedStates & MASK_CULLING_ENABLED) != 0) {
			// Compares whether culling is enabled, not the mode itself.
			if (currentCullingEnabled != (cullingMode != CullingMode.NONE)) {
				steps[stepCount++] = STEP_SET_CULLING_ENABLED;
				restoreCullingEnabled = currentCullingEnabled;
				overwrittenStateBits |= MASK_CULLING_ENABLED;
			}
		}

		// Culled face
		if ((unlockedStates & MASK_CULLED_FACE) != 0) {
			// Only BACK and FRONT can change the face culled. NONE and INHERIT never add this
			// step.
			if (cullingMode == CullingMode.BACK && currentCulledFace != GLES20.GL_BACK ||
				cullingMode == CullingMode.FRONT && currentCulledFace != GLES20.GL_FRONT) {
				steps[stepCount++] = STEP_SET_CULLED_FACE;
				restoreCulledFace = currentCulledFace;
				overwrittenStateBits |= MASK_CULLED_FACE;
			}
		}
		
		// Blend function
		if ((unlockedStates & MASK_BLEND_FUNC) != 0) {
			if (blendSrcRGB != currentBlendSrcRGB || blendDstRGB != currentBlendDstRGB ||
				blendSrcAlpha != currentBlendSrcAlpha || blendDstAlpha != currentBlendDstAlpha) {
				steps[stepCount++] = STEP_SET_BLEND_FUNC;
				restoreBlendSrcRGB = currentBlendSrcRGB;
				restoreBlendDstRGB = currentBlendDstRGB;
				restoreBlendSrcAlpha = currentBlendSrcAlpha;
				restoreBlendDstAlpha = currentBlendDstAlpha;
				overwrittenStateBits |= MASK_BLEND_FUNC;
			}
		}
		
		// Color mask
		if ((unlockedStates & MASK_COLOR_MASK) != 0) {
			if (maskRed != currentMaskRed || maskGreen != currentMaskGreen ||
				maskBlue != currentMaskBlue || maskAlpha != currentMaskAlpha) {
				steps[stepCount++] = STEP_SET_COLOR_MASK;
				restoreMaskRed = currentMaskRed;
				restoreMaskGreen = currentMaskGreen;
				restoreMaskBlue = currentMaskBlue;
				restoreMaskAlpha = currentMaskAlpha;
				overwrittenStateBits |= MASK_COLOR_MASK;
			}
		}
		
		// Clear Color
		if ((unlockedStates & MASK_CLEAR_COLOR) != 0) {
			// Floats are compared exactly, so any change in a component adds a step.
			if (currentClearColorRed != clearColorRed || currentClearColorGreen != clearColorGreen ||
				currentClearColorBlue != clearColorBlue || currentClearColorAlpha != clearColorAlpha) {
				steps[stepCount++] = STEP_SET_CLEAR_COLOR;
				restoreClearColorRed = currentClearColorRed;
				restoreClearColorGreen = currentClearColorGreen;
				restoreClearColorBlue = currentClearColorBlue;
				restoreClearColorAlpha = currentClearColorAlpha;
				overwrittenStateBits |= MASK_CLEAR_COLOR;
			}
		}
	}
}
