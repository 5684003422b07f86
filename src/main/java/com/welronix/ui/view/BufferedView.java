package com.welronix.ui.view;

import android.opengl.GLES20;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.AbstractRenderableNode;
import com.welronix.ui.Director;
import com.welronix.ui.OpenGLState;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.gl.GLArray;
import com.welronix.ui.gl.GLBridge;
import com.welronix.ui.gl.Texture2D;
import com.welronix.ui.gl.TextureDataProvider;
import com.welronix.util.IterableList;
import com.welronix.util.Log;
import com.welronix.util.MathUtilities;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;
import com.welronix.util.RGBAColor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A BufferedView will render its children into a single buffer after updating
 * all of them, and then draw that buffer.
 */
public class BufferedView extends View implements Director.ContextLostListener
{
	private static final int GL_DEPTH24_STENCIL8_OES = 35056;
	private static final int GL_DEPTH_COMPONENT24_OES = 33190;

	private static boolean framebuffersSupported = false;
	private static boolean packedDepthStencilSupported = false;
	private static boolean depth24Supported = false;
	/**
	 * The flags are filled in on the renderer thread. Until that task runs, all three stay false,
	 * and allocateBuffers takes the copy-from-screen path.
	 */
	static 
	{
		Director.runOnRendererThread(new Runnable() {
			
			public void run()
			{
				String extensions = GLBridge.gl.glGetString(GLES20.GL_EXTENSIONS);
				framebuffersSupported = GLBridge.OPEN_GL_20 || extensions.contains("GL_OES_framebuffer_object");
				packedDepthStencilSupported = extensions.contains("GL_OES_packed_depth_stencil");
				depth24Supported = extensions.contains("GL_OES_depth24");
			}
		});
	}

	protected boolean inWindow;
	private boolean bufferingEnabled;
	private boolean opaque;
	private boolean alwaysUpdateBuffer;
	private boolean updateOnce;
	private boolean updateBufferOnUpdate = true;
	private boolean bufferNeedsRecreate;
	private int requiredDepthBits;
	private int requiredStencilBits;
	private int frameBufferObjectID;
	private int renderBuffer;
	private int texture;
	private Texture2D texture2D;
	private int bufferType;
	private BufferedTextureProvider textureDataProvider;
	private RGBAColor backgroundColor = new RGBAColor();
	private View backgroundRenderer;
	private boolean drawBackground;
	private boolean backgroundDrawingChanged;
	private OpenGLState bufferedRenderingState;
	private BufferUsage usage = BufferUsage.CONTINUOUS;
	
	/**
	 * If usage == BufferUsage.COPYABLE and framebuffers are not supported, this holds the rendered pixels after rendering.
	 */
	private ByteBuffer pixels;
	private static int pixelFormat;
	private static int pixelType;
	private static int bytesPerPixel;
	
	private boolean inBufferRenderList;
	private int contentsExtraDirtyBits;
	private NativeObjectDestructionReference destructionReference;
	
	private int nextContentsExtraDirtyBits;
	
	private static IterableList<BufferedView> buffersNeedingRender = new IterableList<BufferedView>(BufferedView.class);
	
	private static NativeObjectDestroyer DESTROYER_OF_BUFFERS = new NativeObjectDestroyer()
	{

		public void destroy(long objectUID)
		{
			deleteBuffers((int)(objectUID & 0xFFFFFFFL), (int)(objectUID >>> 32));
		}
		
	};
	
	private static int finalExtraDirtyBits;
	
	public static enum BufferUsage {
		CONTINUOUS, COPYABLE,
	}
	
	public BufferedView()
	{
		super();
		doBufferedViewInit();
	}
	
	public BufferedView(PLStateLoader loader)
	{
		super(loader);
		doBufferedViewInit();
		
		setBufferingEnabled(loader.getBoolean("bufferingEnabled"));
		setOpaque(loader.getBoolean("opaque"));
		setAlwaysUpdateBuffer(loader.getBoolean("alwaysUpdateBuffer"));
		setBufferType(loader.getInt("bufferType"));
		
		setRequiredDepthBits(loader.getInt("requiredDepthBits"));
		setRequiredStencilBits(loader.getInt("requiredStencilBits"));
	}
	
	/**
	 * Defaults: update every frame, one update pending, buffering on.
	 */
	private void doBufferedViewInit()
	{
		alwaysUpdateBuffer = true;
		updateOnce = true;
		setBufferingEnabled(true);
		// Take the 0x408 change flags out of the active changes and always clobber them instead
		setActiveChanges(getActiveChanges() & ~0x408);
		setClobberMask(getClobberMask() | 0x408);
		setTextureArray(GLArray.DUMMY_ARRAY);
		bufferType = GLES20.GL_UNSIGNED_BYTE;
		
		Director.addContextLostListener(this);
	}
	
	public static boolean getPackedDepthStencilBufferSupported()
	{
		return packedDepthStencilSupported;
	}
	
	@Override
	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException
	{
		super.initWithStateLoader(loader);
	}
	
	@Override
	public void saveState(PLStateSaver saver) throws StateSaverException
	{
		super.saveState(saver);
		
		saver.putBoolean("bufferingEnabled", bufferingEnabled);
		saver.putBoolean("opaque", opaque);
		saver.putBoolean("alwaysUpdateBuffer", alwaysUpdateBuffer);
		saver.putInt("bufferType", bufferType);
		saver.putInt("requiredDepthBits", requiredDepthBits);
		saver.putInt("requiredStencilBits", requiredStencilBits);
	}
	
	public boolean getAlwaysUpdateBuffer()
	{
		return alwaysUpdateBuffer;
	}

	public void setAlwaysUpdateBuffer(boolean alwaysUpdateBuffer)
	{
		if (this.alwaysUpdateBuffer != alwaysUpdateBuffer)
		{
			this.alwaysUpdateBuffer = alwaysUpdateBuffer;
			resetInBufferRenderList();
		}
	}
	
	public void setBufferNeedsUpdate(boolean needsUpdate)
	{
		if(updateOnce != needsUpdate)
		{
			updateOnce = needsUpdate;
			resetInBufferRenderList();
		}
	}
	
	/**
	 * Sets the update on update children flag.
	 * 
	 * @param autoUpdateOnChildUpdateCalls the new value of the flag
	 */
	public void setBufferNeedsUpdateOnUpdateChildren(boolean autoUpdateOnChildUpdateCalls)
	{
		updateBufferOnUpdate = autoUpdateOnChildUpdateCalls;
	}
	
	/**
	 * @return The current state of the update on update children flag
	 */
	public boolean getSetBufferNeedsUpdateOnUpdateChildren()
	{
		return this.updateBufferOnUpdate;
	}
	
	/**
	 * While the update on update children flag is set, any child update schedules one buffer render.
	 */
	@Override
	protected boolean updateChildren(float elapsedTime)
	{
		boolean didUpdateChildren = super.updateChildren(elapsedTime);
		
		if(didUpdateChildren && updateBufferOnUpdate)
		{
			setBufferNeedsUpdate(true);
		}
		
		return didUpdateChildren;
	}

	public boolean getBufferingEnabled()
	{
		return bufferingEnabled;
	}

	/**
	 * While buffering, children draw into the buffer with a neutral color. When buffering is off,
	 * they draw directly and need the combined ancestor color. super is called directly because
	 * this class's override blocks propagation while buffering.
	 */
	public void setBufferingEnabled(boolean bufferingEnabled)
	{
		if (bufferingEnabled == this.bufferingEnabled)
			return;
		boolean hadContent = getHasContent();
		this.bufferingEnabled = bufferingEnabled;
		boolean hasContent = getHasContent();
		if (hadContent != hasContent)
		{
			super.setHasContent(hasContent);
		}
		dirtyStateBits = -1;
		lastFrameLastChild = -1;
		renderableChildrenNeedsRebuild = true;
		resetInBufferRenderList();
		float r = 1, g = 1, b = 1, a = 1;
		if (bufferingEnabled)
		{
			// only when we're buffering do we want to screw with the ancestor color
		}
		else
		{
			r = ancestorR * this.r;
			g = ancestorG * this.g;
			b = ancestorB * this.b;
			a = ancestorA * this.a;
			// The buffers are released on the renderer thread, and re-enabling builds new ones.
			bufferNeedsRecreate = true;
			Director.runOnRendererThread(new Runnable() {
				public void run()
				{
					destroyBuffers();
				}
			});
		}
		super.propagateAncestorColor(r, g, b, a);
	}

	/**
	 * Returns whether the background of the BufferedView is opaque.
	 */
	public boolean getOpaque()
	{
		return opaque;
	}

	/**
	 * This sets whether the background of the BufferedView is opaque.
	 */
	public void setOpaque(boolean opaque)
	{
		if (this.opaque != opaque)
		{
			this.opaque = opaque;
			bufferNeedsRecreate = true;
		}
	}

	/**
	 * Get the number of depth bits required for this BufferedView. If zero, then no depth buffer will be allocated.
	 */
	public int getRequiredDepthBits()
	{
		return requiredDepthBits;
	}

	/**
	 * Set the number of depth bits required for this BufferedView. If this is zero, then no depth buffer will be allocated.
	 */
	public void setRequiredDepthBits(int requiredDepthBits)
	{
		// Only a change between zero and nonzero recreates the buffer. A change such as 16 to 24
		// takes effect at the next recreate for another reason.
		if(this.requiredDepthBits != requiredDepthBits)
		{
			boolean oldHadDepth = (this.requiredDepthBits != 0);
			boolean newHasDepth = (requiredDepthBits != 0);
			if ((oldHadDepth && !newHasDepth) || (!oldHadDepth && newHasDepth))
			{
				bufferNeedsRecreate = true;
			}

			this.requiredDepthBits = requiredDepthBits;			
		}
	}

	/**
	 * Get the number of stencil bits required for this BufferedView. If zero, then no stencil buffer will be allocated.
	 */
	public int getRequiredStencilBits()
	{
		return requiredStencilBits;
	}

	/**
	 * Set the number of stencil bits required for this BufferedView. If this is zero, then no stencil buffer will be allocated.
	 */
	public void setRequiredStencilBits(int requiredStencilBits)
	{
		if(this.requiredStencilBits != requiredStencilBits)
		{
			if ((this.requiredStencilBits > 0) != (requiredStencilBits > 0))
			{
				bufferNeedsRecreate = true;
			}
			this.requiredStencilBits = requiredStencilBits;
		}
	}

	public int getBufferType()
	{
		return bufferType;
	}

	public void setBufferType(int bufferType)
	{
		if(this.bufferType != bufferType)
		{
			this.bufferType = bufferType;
			bufferNeedsRecreate = true;
		}
	}
	
	public void setBufferUsage(BufferUsage usage)
	{
		this.usage = usage;
	}
	
	public BufferUsage getBufferUsage()
	{
		return usage;
	}

	protected void drawBufferedViewBackground()
	{
		if(drawBackground)
		{			
			// Turning the background view on or off changes GL state outside the cache, so all
			// bits are marked unknown once.
			if ( backgroundDrawingChanged )
			{
				this.unknownStateBits = ~0;
			}
			
			// just have to give it the proper dimensions, the color was set a while ago
			backgroundRenderer.setSize( getWidth(), getHeight());
			backgroundRenderer.render();
		}
		
		if ( backgroundDrawingChanged )
		{
			unknownStateBits = ~0;
			backgroundDrawingChanged = false;
		}
	}
	
	/**
	 * While buffering, children are drawn into the buffer by renderBuffer, and this view draws
	 * only the texture in doRender.
	 */
	@Override
	protected void renderChildren()
	{
		if(bufferingEnabled)
		{
			// When we're buffering we will render our children anyway
			return;
		}

		drawBufferedViewBackground();
		
		super.renderChildren();
	}

	/**
	 * While buffering, ancestor color changes stop here and do not reach the children.
	 */
	@Override
	protected void propagateAncestorColor(float r, float g, float b, float a)
	{
		if(!bufferingEnabled)
			super.propagateAncestorColor(r, g, b, a);
	}

	@Override
	protected boolean insertAbstractRenderableNode(AbstractRenderableNode newNode, int index)
	{
		boolean didInsert = super.insertAbstractRenderableNode(newNode, index);
		// Nodes added after buffering was turned on never got the neutral color from
		// setBufferingEnabled.
		if(bufferingEnabled)
		{
			// newNode might have skipped just getting propagateAncestorColor by virtue of the fact that it wasn't in the tree when setBufferingEnabled was called
			// thus, we'll propagate 1,1,1,1 if buffering is enabled, just to be safe.
			newNode.setAncestorColor(1, 1, 1, 1);
		}
		return didInsert;
	}

	@Override
	public boolean getHasContent()
	{
		return bufferingEnabled;
	}

	private void destroyBuffers()
	{
		textureDataProvider = null;
		texture2D = null;
		texture = 0;
		if(framebuffersSupported)
		{
			// The destruction reference is dropped before these names are freed directly below.
			if(destructionReference != null)
			{
				destructionReference.invalidate();
				destructionReference = null;
			}
			deleteBuffers(frameBufferObjectID, renderBuffer);
			frameBufferObjectID = 0;
			renderBuffer = 0;
		}
	}
	
	/**
	 * Runs at once on the renderer thread and is posted there otherwise. Zero names are skipped.
	 */
	private static void deleteBuffers(int frameBufferObjectID, int renderBuffer)
	{
		final int[] framebufferToDelete = { frameBufferObjectID };
		final int[] renderBufferToDelete = { renderBuffer };
		
		Runnable r = new Runnable(){

			public void run()
			{
				if(framebufferToDelete[0] != 0)
				{
					GLBridge.gl.glDeleteFramebuffers(1, framebufferToDelete, 0);
				}
				if(renderBufferToDelete[0] != 0)
				{
					GLBridge.gl.glDeleteRenderbuffers(1, renderBufferToDelete, 0);
				}
			}
			
		};
		
		if ( Director.isRendererThread() )
		{
			r.run();
			return;
		}
		Director.runOnRendererThread( r );
	}
	
	/**
	 * Scratch array shared by all instances. Each generated name is read out right after the call
	 * that filled it.
	 */
	private static final int[] gen = new int[2];
	private void allocateBuffers(boolean forceReuseProvider)
	{
		// Set up the texture that we render into.
		GLBridge.gl.glGenTextures(1, gen, 0);
		texture = gen[0];
		
		int imageWidth = (int)getWidth();
		int imageHeight = (int)getHeight();
		if(forceReuseProvider && textureDataProvider != null)
		{
			textureDataProvider.resetTexture(texture);
		} 
		else
		{
			textureDataProvider = new BufferedTextureProvider(this, texture);
			texture2D = Texture2D.createThrowawayTextureWithProvider(textureDataProvider);
			setTexture(texture2D);
		}
		
		Texture2D.bind(null);
		GLBridge.gl.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLBridge.gl.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLBridge.gl.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		if (framebuffersSupported)
		{
			// The texture is the next power of two in each dimension, for example 300x200 becomes
			// 512x256. The viewport below still uses the image size, so only the lower-left part
			// is drawn into.
			int textureWidth = MathUtilities.nextPowerOfTwo(imageWidth);
			int textureHeight = MathUtilities.nextPowerOfTwo(imageHeight);
			int bufferFormat = opaque ? GLES20.GL_RGB : GLES20.GL_RGBA;
			int bufferType = this.bufferType;
			GLBridge.gl.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, bufferFormat, textureWidth, textureHeight, 0, bufferFormat, bufferType, null);
			GLBridge.gl.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
			
			if (frameBufferObjectID == 0)
			{
				GLBridge.gl.glGenFramebuffers(1, gen, 0);
				frameBufferObjectID = gen[0];
			}
			GLBridge.gl.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferObjectID);
			
			// A renderbuffer is created only when there is none. destroyBuffers zeroes it, so
			// every recreate builds one sized to the new texture.
			if ((renderBuffer == 0) && ((requiredDepthBits > 0) || (requiredStencilBits > 0)))
			{
				GLBridge.gl.glGenRenderbuffers(1, gen, 0);
				renderBuffer = gen[0];
				GLBridge.gl.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderBuffer);
				if(requiredDepthBits != 0)
				{
					GLBridge.gl.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, renderBuffer);
				}
				if(requiredStencilBits != 0)
				{
					GLBridge.gl.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_STENCIL_ATTACHMENT, GLES20.GL_RENDERBUFFER, renderBuffer);
				}
				// When both depth and stencil are required, one packed storage serves both
				// attachments made above.
				if(requiredDepthBits > 0 && requiredStencilBits > 0)
				{
					GLBridge.gl.glRenderbufferStorage (GLES20.GL_RENDERBUFFER, GL_DEPTH24_STENCIL8_OES, textureWidth, textureHeight);
				}
				else
				{
					if(requiredDepthBits != 0)
					{
						// 24-bit depth is used only when more than 16 bits are asked for and the
						// extension was found. Otherwise it falls back to 16 bits.
						if(requiredDepthBits > 16 && depth24Supported)
						{
							GLBridge.gl.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GL_DEPTH_COMPONENT24_OES, textureWidth, textureHeight);
						}
						else
						{
							GLBridge.gl.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, textureWidth, textureHeight);
						}
					}
					if(requiredStencilBits != 0)
					{
						GLBridge.gl.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_STENCIL_INDEX8, textureWidth, textureHeight);
					}
				}
			}
			// Both names are packed into one long, the framebuffer in the low half and the
			// renderbuffer shifted into the high half, so DESTROYER_OF_BUFFERS receives them
			// together.
			destructionReference = new NativeObjectDestructionReference(this, frameBufferObjectID | ( (long)renderBuffer << 32 ), DESTROYER_OF_BUFFERS );
			
			GLBridge.gl.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0);
			int frameBufferStatus = GLBridge.gl.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
			if (frameBufferStatus != GLES20.GL_FRAMEBUFFER_COMPLETE)
			{
				Log.tagW("CSBufferedView", "failed to create a complete framebuffer object: 0x%x", frameBufferStatus );
			}
		} else {
			// Without framebuffers, the image is copied out of the screen, so the texture matches
			// the view size unless non-power-of-two textures are unsupported.
			int textureWidth = (int)getWidth();
			int textureHeight = (int)getHeight();
			if (!Texture2D.getNonPowerOfTwoTexturesSupported())
			{
				textureWidth = MathUtilities.nextPowerOfTwo(textureWidth);
				textureHeight = MathUtilities.nextPowerOfTwo(textureHeight);				
			}
			GLBridge.gl.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, textureWidth, textureHeight, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, null);
		}
		
		if(bufferedRenderingState == null)
		{
			bufferedRenderingState = new OpenGLState();
			// Clear the buffer with the background color
			bufferedRenderingState.setClearColor(backgroundColor);
		}
		// The viewport covers only the image area, never the padded texture size.
		bufferedRenderingState.setViewport(0, 0, imageWidth, imageHeight, false);
		
		bufferNeedsRecreate = false;
	}
	
	@Override
	public void willMoveToWindow(Window w)
	{
		inWindow = w != null;
		resetInBufferRenderList();
		super.willMoveToWindow(w);
	}
	
	/**
	 * A view is listed for rendering only while it is in a window, buffering is on, and it either
	 * updates every frame or has a pending update.
	 */
	private void resetInBufferRenderList()
	{
		setInBufferRenderList(inWindow && bufferingEnabled && (alwaysUpdateBuffer || updateOnce));
	}
	
	/**
	 * Only a size change recreates the buffer. A move alone keeps it.
	 */
	public void setPositionAndSize(float x, float y, float width, float height)
	{
		if(width != getWidth() || height != getHeight())
		{
			bufferNeedsRecreate = true;
		}
		super.setPositionAndSize(x, y, width, height);
	}
	
	private void setInBufferRenderList(boolean inList)
	{
		if(inList != inBufferRenderList)
		{
			inBufferRenderList = inList;
			if(inBufferRenderList)
			{
				// A newly listed view must treat all GL state as unknown on its first buffered
				// render, because the views drawn before it never expected it.
				nextContentsExtraDirtyBits = -1;
				buffersNeedingRender.add(this);
				// Ensure that the state is valid after all the buffers render
				finalExtraDirtyBits = -1;
			}
			else
			{
				int index = buffersNeedingRender.indexOf(this);
				if(index != -1)
				{
					buffersNeedingRender.remove(index);
					if(index < buffersNeedingRender.size())
					{
						// We didn't change anything but contentsExtraDirtyBits, which are cleared in renderBuffers,
						// but that one we're not going to hit now, thus we must force reset the ones that will happen
						// later in this frame, not on the next frame.
						buffersNeedingRender.get(index).nextContentsExtraDirtyBits = -1;
					}
					else
					{
						// There's no buffered view after this one that's going to reset the state, so
						// we'll set finalExtraDirtyBits ourselves.
						finalExtraDirtyBits = -1;
					}
				}
			}			
		}
	}
	
	protected void renderBuffer()
	{
		// A size, format, opacity or depth/stencil change throws the old objects away. A zero
		// texture after copyTexture only needs a fresh allocation.
		if (bufferNeedsRecreate)
		{
			destroyBuffers();
			allocateBuffers(false);
		}
		else if (texture == 0)
		{
			// destroyBuffers or copyTexture set texture to 0.  So if it's 0, that means we need to allocate buffers to get texture set.
			allocateBuffers(false);
		}
		
		// Render into the texture
		bufferedRenderingState.push();
		if (framebuffersSupported)
		{
			GLBridge.gl.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferObjectID);
		}
		GLBridge.gl.glLoadIdentity();
		GLBridge.gl.glMatrixMode(GL10.GL_PROJECTION);
		GLBridge.gl.glPushMatrix();
		GLBridge.gl.glLoadIdentity();
		GLBridge.gl.glOrthof(0, getWidth(), getHeight(), 0, 1, -1);
		GLBridge.gl.glMatrixMode(GL10.GL_MODELVIEW);
		GLBridge.gl.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);
		
		// We might need to render the contents again if contentsExtraDirtyBits != 0
		boolean renderContentsEveryFrame = (contentsExtraDirtyBits != 0);
		// Mark the state this view was told is stale as unknown before drawing children, so they
		// send it again instead of assuming earlier values.
		unknownStateBits |= contentsExtraDirtyBits;
		contentsExtraDirtyBits = 0;
		currentFramebufferView = this;
		OpenGLState.setFramebufferViewOffset(0, 0);
		if (renderableChildrenNeedsRebuild)
			renderContentsEveryFrame = rebuildRenderableChildren() || renderContentsEveryFrame;
		super.renderChildren();
		// The children left GL state set up for the buffer, so the on-screen pass that follows
		// must not rely on any cached state.
		if(renderContentsEveryFrame)
		{
			// mark all bits as dirty
			unknownStateBits = ~0;
		}

		GLBridge.gl.glMatrixMode(GL10.GL_PROJECTION);
		GLBridge.gl.glPopMatrix();
		GLBridge.gl.glMatrixMode(GL10.GL_MODELVIEW);
		bufferedRenderingState.pop();
		setBufferNeedsUpdate(false);
		
		// Copy path: the children were drawn into the current framebuffer, and the lower-left
		// width x height area is copied into the texture.
		if (!framebuffersSupported)
		{
			// Copy the frame buffer into the texture
			GLBridge.gl.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
			int width = (int)getWidth();
			int height = (int)getHeight();
			GLBridge.gl.glCopyTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, 0, 0, width, height);
			if (usage == BufferUsage.COPYABLE)
			{
				// The read format and type are queried once and cached for every instance. A zero
				// answer falls back to RGBA and unsigned bytes.
				if (pixelFormat == 0)
				{
					int[] intBuf = new int[1];
					GLBridge.gl.glGetIntegerv(GLES20.GL_IMPLEMENTATION_COLOR_READ_FORMAT, intBuf, 0);
					pixelFormat = intBuf[0];
					if (pixelFormat == 0)
					{
						pixelFormat = GLES20.GL_RGBA;
					}
					GLBridge.gl.glGetIntegerv(GLES20.GL_IMPLEMENTATION_COLOR_READ_TYPE, intBuf, 0);
					pixelType = intBuf[0];
					if (pixelType == 0)
					{
						pixelType = GLES20.GL_UNSIGNED_BYTE;
					}
					// Unsigned bytes give 4 bytes per pixel for RGBA and 3 for any other format.
					// Any other type is taken as 2 bytes per pixel.
					if (pixelType == GLES20.GL_UNSIGNED_BYTE)
					{
						if (pixelFormat == GLES20.GL_RGBA)
						{
							bytesPerPixel = 4;
						}
						else
						{
							bytesPerPixel = 3;
						}
					}
					else
					{
						bytesPerPixel = 2;
					}
				}
				// The pixel buffer is reused while it is large enough. A 300x200 view at 4 bytes
				// per pixel needs 240000 bytes.
				if (pixels == null || pixels.capacity() < width*height*bytesPerPixel)
				{
					pixels = ByteBuffer.allocateDirect(width*height*bytesPerPixel);
				}
				GLBridge.gl.glReadPixels(0, 0, width, height, pixelFormat, pixelType, pixels);
			}
		}
	}
	
	static private final float[] vertices = new float[8];
	static private final FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	static private final GLArray textureCoordArray = new GLArray(2, GLES20.GL_FLOAT, 0, 0, ((Buffer)ByteBuffer.allocateDirect(4 * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
			.put(new float[] { 0, 0, 0, 1, 1, 0, 1, 1,})).rewind());
	static private final GLArray vertexArray = new GLArray(2, GLES20.GL_FLOAT, 0, 0, vertexBuffer);
	
	@Override
	protected void doRender()
	{
		// The corners are (0,0), (0,h), (w,0), (w,h), matching the texture coordinate order for a
		// triangle strip. The entries that stay 0 are never written.
		float w = getWidth();
		float h = getHeight();
		vertices[3] = h;
		vertices[4] = w;
		vertices[6] = w;
		vertices[7] = h;
		((Buffer)vertexBuffer.put(vertices)).rewind();
		GLBridge.gl.glVertexPointer(vertexArray);
		GLBridge.gl.glTexCoordPointer(textureCoordArray);
		GLBridge.gl.prepareToDraw();
		GLBridge.gl.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	/**
	 * Renders all buffers that need rendering.
	 */
	public static void renderBuffers()
	{
		// Take and reset the final dirty bits before rendering. Any -1 written by views leaving
		// the list during this loop then carries into the next call, not this one.
		int nextFinalExtraDirtyBits = finalExtraDirtyBits;
		finalExtraDirtyBits = 0;
		if(buffersNeedingRender.size() > 0)
		{
			IterableList.FastIterator buffersToRender = buffersNeedingRender.safeEnumerate();
			BufferedView[] buffersArray = (BufferedView[]) buffersToRender.get();
			// Copy contentsExtraDirtyBits for all buffers, so that we don't need to stop whenever we know one more
			// needs its contentsExtraDirtyBits to get updated
			for(BufferedView view : buffersArray)
			{
				view.contentsExtraDirtyBits = view.nextContentsExtraDirtyBits;
				view.nextContentsExtraDirtyBits = 0;
			}
			for(BufferedView view : buffersArray)
			{
				view.renderBuffer();
			}
			buffersToRender.finishIteration();
			if (framebuffersSupported)
			{
				GLBridge.gl.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			}
		}
		unknownStateBits |= nextFinalExtraDirtyBits;
	}
	
	/**
	 * The current Texture2D is handed out. With texture at 0, the next renderBuffer builds a new
	 * provider and texture instead of drawing over this one.
	 */
	public Texture2D copyTexture()
	{
		// Set texture to 0 so we don't reuse it the next time we render the buffer.
		texture = 0;
		return getTexture();
	}
	
	@Override
	public void setBackgroundColor( float r, float g, float b, float a )
	{
		backgroundColor.r = r;
		backgroundColor.g = g;
		backgroundColor.b = b;
		backgroundColor.a = a;
		
		// An alpha of zero turns the background view off instead of drawing a transparent quad.
		if ( a != 0.0f )
		{
			if (bufferedRenderingState != null) {
				bufferedRenderingState.setClearColor(backgroundColor);
			}
			
			backgroundDrawingChanged |= !drawBackground;
			drawBackground = true;
			if ( backgroundRenderer == null )
			{
				backgroundRenderer = new View();
			}
			
			backgroundRenderer.setBackgroundColor(r,g,b,a);
		}
		else
		{
			if (bufferedRenderingState != null) {
				bufferedRenderingState.setActiveChanges(bufferedRenderingState.getActiveChanges() & ~OpenGLState.MASK_CLEAR_COLOR);
			}
			
			backgroundDrawingChanged |= drawBackground;
			drawBackground = false;
		}
	}
	
	@Override
	public RGBAColor getBackgroundColor(RGBAColor result)
	{
		if(result == null)
			result = new RGBAColor();
		return result.set(backgroundColor);
	}
	
	/**
	 * If framebuffers are supported (which includes being on OpenGL 2.0), this only logs a warning. If they're not
	 * supported, we'll reuse the texture-copy method of creating buffers.
	 */
	public void contextLost()
	{
		if(framebuffersSupported)
		{
			Log.w("Context lost on device with framebuffer support. Nothing will work!");
		}
		else
		{
			// Only reallocate if a texture provider already exists
			if(textureDataProvider != null)
			{
				allocateBuffers(true);
			}
		}
	}
	
	private static class BufferedTextureProvider implements TextureDataProvider
	{
		private BufferedView view;
		private int glTextureName;
		
		public BufferedTextureProvider(BufferedView view, int glTextureName)
		{
			this.view = view;
			this.glTextureName = glTextureName;
		}
		
		public void resetTexture(int glTextureName)
		{
			this.glTextureName = glTextureName;
		}

		public int getTextureWidth()
		{
			if (framebuffersSupported || !Texture2D.getNonPowerOfTwoTexturesSupported())
			{
				return MathUtilities.nextPowerOfTwo((int)view.getWidth());
			}
			return (int)view.getWidth();
		}

		public int getTextureHeight()
		{
			if (framebuffersSupported || !Texture2D.getNonPowerOfTwoTexturesSupported())
			{
				return MathUtilities.nextPowerOfTwo((int)view.getHeight());
			} 
			else
			{
				return (int)view.getHeight();
			}
		}

		public int getImageWidth()
		{
			return (int)view.getWidth();
		}

		public int getImageHeight()
		{
			return (int)view.getHeight();
		}

		public boolean isOpaque()
		{
			return view.getOpaque();
		}
		
		public int setupTexture()
		{
			return glTextureName;
		}

		public void load()
		{
		}

		public void unload()
		{
		}

		public void copyTexture(int originalTarget)
		{
			if (view.pixels != null)
			{
				// First allocate the full texture size, then upload the read pixels into its
				// image-sized corner.
				GLBridge.gl.glTexImage2D(originalTarget, 0, pixelFormat, getTextureWidth(), getTextureHeight(), 0, pixelFormat, pixelType, null);
				int width = (int)view.getWidth();
				int height = (int)view.getHeight();
				GLBridge.gl.glTexSubImage2D(originalTarget, 0, 0, 0, width, height, pixelFormat, pixelType, view.pixels);
			}
		}
		
		public boolean adjustTransform(float[] m)
		{
			// Flip the second row vertically and offset by the used part of the texture
			m[4] *= -1; 
			m[5] *= -1; 
			m[6] *= -1;
			m[7] *= -1;
			// Vertical offset into the texture: the used image part over the allocated height.
			// With a height of 100 and a texture of 128 this is 100 / 128 = 0.78125. Together with
			// the negated second row, this maps rows rendered top-down back to the right way up.
			m[13] = (float)getImageHeight() / getTextureHeight();
			return true;
		}
	}
}
