package com.welronix.ui.gl;

import android.opengl.GLES20;

import com.welronix.ui.Director;
import com.welronix.ui.Object3D;
import com.welronix.ui.OpenGLState;
import com.welronix.ui.view.BufferedView;
import com.welronix.ui.view.View3D;
import com.welronix.util.IterableList;
import com.welronix.util.Log;
import com.welronix.util.MathUtilities;
import com.welronix.util.NativeObjectDestructionReference;

import javax.microedition.khronos.opengles.GL10;

/**
 * A texture for cube mapping. Holds six {@link TextureDataProvider}s for the six sides of a cube when
 * rendering.
 * 
 * @see TextureDataProvider
 * 
 */
public class CubeMap extends Texture2D {
	/**
	 * Shared scratch array for the glGen* calls; each generated id is read out right after the
	 * call that fills it.
	 */
	private static final int[] GENERATED_TEXTURES = new int[1];

	/**
	 * Expects an array of exactly six providers in the order +X, -X, +Y, -Y, +Z, -Z, matching the
	 * order the factory methods build it in.
	 */
	private static final TextureCreator CUBE_MAP_CREATOR = new TextureCreator() {
		@Override
		public Texture2D createNewTexture(String key, Object providerData) {
			TextureDataProvider[] providers = (TextureDataProvider[]) providerData;
			return new CubeMap(providers[0], providers[1], providers[2], providers[3], providers[4], providers[5], key);
		}
	};

	/**
	 * Creates a cube texture using the specified {@link TextureDataProvider}s
	 * 
	 * @param positiveX
	 *            The provider for the side that faces in the positive X axis
	 * @param negativeX
	 *            The provider for the side that faces in the negative X axis
	 * @param positiveY
	 *            The provider for the side that faces in the positive Y axis
	 * @param negativeY
	 *            The provider for the side that faces in the negative Y axis
	 * @param positiveZ
	 *            The provider for the side that faces in the positive Z axis
	 * @param negativeZ
	 *            The provider for the side that faces in the negative Z axis
	 * @return The created cube texture
	 */
	public static CubeMap createThrowawayCubeMapWithProviders(TextureDataProvider positiveX,
			TextureDataProvider negativeX, TextureDataProvider positiveY, TextureDataProvider negativeY,
			TextureDataProvider positiveZ, TextureDataProvider negativeZ) {
		// A null key means the texture is not stored for later lookup. It is handed to
		// cacheJunkTexture instead.
		CubeMap result = (CubeMap) performCreate(null, new TextureDataProvider[] { positiveX, negativeX, positiveY,
				negativeY, positiveZ, negativeZ }, CUBE_MAP_CREATOR);
		cacheJunkTexture(result);
		return result;
	}

	/**
	 * Creates a cube texture using the specified {@link TextureDataProvider}s
	 * 
	 * @param positiveX
	 *            The provider for the side that faces in the positive X axis
	 * @param negativeX
	 *            The provider for the side that faces in the negative X axis
	 * @param positiveY
	 *            The provider for the side that faces in the positive Y axis
	 * @param negativeY
	 *            The provider for the side that faces in the negative Y axis
	 * @param positiveZ
	 *            The provider for the side that faces in the positive Z axis
	 * @param negativeZ
	 *            The provider for the side that faces in the negative Z axis
	 * @param key
	 *            The key with which this texture will be used later to retrieve this texture.
	 * @return The created cube texture
	 */
	public static CubeMap createTextureWithProviders(TextureDataProvider positiveX, TextureDataProvider negativeX,
			TextureDataProvider positiveY, TextureDataProvider negativeY, TextureDataProvider positiveZ,
			TextureDataProvider negativeZ, String key) {
		// The key is prefixed with "custom:", so "sky" is stored as "custom:sky". A null key would
		// make this just "custom:null", so it is rejected.
		if (key == null) {
			throw new IllegalArgumentException("Key can't be null.");
		}
		CubeMap result = (CubeMap) performCreate("custom:" + key, new TextureDataProvider[] { positiveX,
				negativeX, positiveY, negativeY, positiveZ, negativeZ }, CUBE_MAP_CREATOR);
		return result;
	}

	/**
	 * Creates a new cube texture that, whenever <code>update</code> is called, renders an object into it.
	 * 
	 * @param object
	 *            The object to use to render into the cube texture.
	 * @param resolution
	 *            The resolution of the texture in pixels (height and width) for each side of the cube texture.
	 * @return The created updatable cube map
	 */
	public static Updatable createFromObject(Object3D object, int resolution) {
		Updatable result = new Updatable(null, object, resolution);
		cacheJunkTexture(result);
		return result;
	}

	private TextureDataProvider positiveX;
	private TextureDataProvider negativeX;
	private TextureDataProvider positiveY;
	private TextureDataProvider negativeY;
	private TextureDataProvider positiveZ;
	private TextureDataProvider negativeZ;

	/**
	 * Only positiveX reaches the superclass, which takes its size from that provider. All six
	 * faces are expected to have the same dimensions.
	 */
	protected CubeMap(TextureDataProvider positiveX, TextureDataProvider negativeX, TextureDataProvider positiveY,
			TextureDataProvider negativeY, TextureDataProvider positiveZ, TextureDataProvider negativeZ, String key) {
		super(positiveX, key);
		this.positiveX = positiveX;
		this.negativeX = negativeX;
		this.positiveY = positiveY;
		this.negativeY = negativeY;
		this.positiveZ = positiveZ;
		this.negativeZ = negativeZ;
	}

	@Override
	public void bind() {
		// The GL texture is created lazily on first bind. If realize fails, textureID stays 0 and
		// 0 is bound.
		if (textureID == 0)
			realize();
		GLBridge.gl.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, textureID);
		lastTexture = this;
	}

	@Override
	protected void realize() {
		// All six faces are loaded before upload and unloaded after, so their pixel data is only
		// held during realize.
		loadData();

		GLBridge.gl.glGenTextures(1, GENERATED_TEXTURES, 0);
		textureID = GENERATED_TEXTURES[0];
		if (textureID == 0) {
			Log.tagW("CubeMap", "Error creating texture");
			unloadData();
			return;
		}
		GLBridge.gl.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, textureID);
		GLBridge.gl.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_MIN_FILTER, filter);
		GLBridge.gl.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_MAG_FILTER, filter);
		GLBridge.gl.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_WRAP_S, textureWrap);
		GLBridge.gl.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_WRAP_T, textureWrap);

		// Registered before uploading faces so the new texture id has a destruction reference from
		// the moment it has content.
		prepareDestructionReference();

		// Each provider uploads into its own cube face target; this pairing must match FACES in
		// Updatable.
		positiveX.copyTexture(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X);
		positiveY.copyTexture(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_Y);
		positiveZ.copyTexture(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_Z);
		negativeX.copyTexture(GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_X);
		negativeY.copyTexture(GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Y);
		negativeZ.copyTexture(GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z);

		unloadData();
	}

	@Override
	protected void loadData() {
		positiveX.load();
		positiveY.load();
		positiveZ.load();
		negativeX.load();
		negativeY.load();
		negativeZ.load();
	}

	@Override
	protected void unloadData() {
		positiveX.unload();
		positiveY.unload();
		positiveZ.unload();
		negativeX.unload();
		negativeY.unload();
		negativeZ.unload();
	}

	/**
	 * A cube map whose faces are rendered from a 3D scene on the renderer thread instead of loaded
	 * from providers. Only a DummyProvider is passed as positiveX and the other five are null, so
	 * loadData, realize and unloadData are overridden to no-ops.
	 */
	public static class Updatable extends CubeMap {
		private static boolean checkedAdreno200Hack = false;
		private static boolean ADRENO_200_HACK_ACTIVE = false;
		private static int adrenoHackNextMap = 0;

		private static IterableList<Updatable> cubeMapsNeedingRender = new IterableList<Updatable>(Updatable.class);
		private static int finalExtraDirtyBits;

		private static final int[] FACES = { GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X, GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_X, GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_Y, GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Y, GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_Z, GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z };

		private static final Runnable DO_RENDER_RUNNABLE = new Runnable() {
			@Override
			public void run() {
				ViewHelper.updateCubeMaps();
			}
		};

		private CubeMapBufferNativeObjectDestructionReference destructionReference;
		private View3D view;
		private int framebuffer;
		private OpenGLState renderingState;
		private Object3D object;
		private ViewHelper helper;

		private int requiredDepthBits = 16;
		private int requiredStencilBits = 0;

		private int renderbuffer;
		private boolean bufferNeedsRecreate;
		private boolean mapNeedsUpdate;
		private int contentsExtraDirtyBits;
		private int nextContentsExtraDirtyBits;

		private int resolution;

		protected Updatable(String key, Object3D object, int resolution) {
			super(new DummyProvider(MathUtilities.nextPowerOfTwo(resolution)), null, null, null, null, null, key);
			view = new View3D();
			view.addObject3D(object);
			// A 90 degree field of view makes each face's frustum meet its neighbours exactly at
			// the cube edges.
			view.setFieldOfViewAngle(1.5707964F); // 90 degrees.
			helper = new ViewHelper();
			// The resolution is rounded up to a power of two, e.g. 100 becomes 128.
			this.resolution = MathUtilities.nextPowerOfTwo(resolution);
			view.setSize(this.resolution, this.resolution);
			helper.setSize(this.resolution, this.resolution);
			helper.addSubview(view);

			setMapNeedsUpdate(true);
		}

		public void update() {
			setMapNeedsUpdate(true);
		}

		/**
		 * Runs on the renderer thread. Buffers are created on first use or rebuilt when flagged.
		 */
		private void renderMap() {
			// Cleared before drawing so that an update requested during the render queues another.
			setMapNeedsUpdate(false);
			if (bufferNeedsRecreate) {
				destroyBuffers();
				allocateBuffers();
			} else if (textureID == 0) {
				allocateBuffers();
			}

			renderingState.push();

			GLBridge.gl.glLoadIdentity();
			GLBridge.gl.glMatrixMode(GL10.GL_PROJECTION);
			GLBridge.gl.glPushMatrix();
			GLBridge.gl.glLoadIdentity();
			// A pixel-space orthographic projection the size of one face, restored at the end of
			// the method.
			GLBridge.gl.glOrthof(0, resolution, 0, resolution, 1, -1);
			GLBridge.gl.glMatrixMode(GL10.GL_MODELVIEW);

			// Dirty bits handed over from a map that left the queue are applied before drawing,
			// then cleared.
			ViewHelper.addUnknownStateBits(contentsExtraDirtyBits);
			contentsExtraDirtyBits = 0;

			helper.setCurrentFrameBufferView();

			// Each face in turn is attached as the colour target.
			GLBridge.gl.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
			for (int i = 0; i < 6; i++) {
				GLBridge.gl.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, FACES[i], textureID, 0);
				int status = GLBridge.gl.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
				if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
					Log.tagW("CSCubeMap", "failed to create a complete framebuffer object (face = %d): 0x%x", i,
							status);
					// The fallback drops the depth buffer permanently for this map. Because
					// requiredDepthBits stays 0, it is tried at most once.
					if (requiredDepthBits > 0) {
						Log.tagW("CSCubeMap", "disabling depth buffer and trying again");
						requiredDepthBits = 0;
						GLBridge.gl.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
						destroyBuffers();
						allocateBuffers();
						GLBridge.gl.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
						GLBridge.gl.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, FACES[i], textureID, 0);
						status = GLBridge.gl.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
						if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
							Log.tagW("CSCubeMap",
									"still unable to create a complete framebuffer object (face = %d): 0x%x", i, status);
						}
					}
				}
				// All GL state is marked unknown before faces 0 and 1 only.
				if (i < 2) {
					ViewHelper.addUnknownStateBits(0xFFFFFFFF);
				}
				// The faces must be drawn in order 0..5: faces 1 and 5 set no up vector and reuse
				// the one set for faces 0 and 4.
				switch (i) {
				case 0:
					view.setUp(0, -1, 0);
					view.setCameraTarget(1, 0, 0, true);
					break;
				case 1:
					view.setCameraTarget(-1, 0, 0, true);
					break;
				case 2:
					view.setUp(0, 0, 1);
					view.setCameraTarget(0, 1, 0, true);
					break;
				case 3:
					view.setUp(0, 0, -1);
					view.setCameraTarget(0, -1, 0, true);
					break;
				case 4:
					view.setUp(0, -1, 0);
					view.setCameraTarget(0, 0, 1, true);
					break;
				case 5:
					view.setCameraTarget(0, 0, -1, true);
					break;
				}
				GLBridge.gl.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);
				view.render();
			}
			GLBridge.gl.glMatrixMode(GL10.GL_PROJECTION);
			GLBridge.gl.glPopMatrix();
			GLBridge.gl.glMatrixMode(GL10.GL_MODELVIEW);

			renderingState.pop();
		}

		/**
		 * Keeps cubeMapsNeedingRender in step with mapNeedsUpdate. A render is queued only when
		 * the list goes from empty to one, because updateCubeMaps re-queues itself while the list
		 * is non-empty.
		 */
		private void setMapNeedsUpdate(boolean flag) {
			synchronized (cubeMapsNeedingRender) {
				if (mapNeedsUpdate == flag)
					return;
				mapNeedsUpdate = flag;
				if (flag) {
					cubeMapsNeedingRender.add(this);
					finalExtraDirtyBits = 0xFFFFFFFF;
					if (cubeMapsNeedingRender.size() == 1) // queue the render only if this is the only one
						Director.runOnRendererThread(DO_RENDER_RUNNABLE);
				} else {
					// A map leaving the queue passes "all state unknown" to the map after it, or
					// to the final bits if it was the last one.
					int index = cubeMapsNeedingRender.indexOf(this);
					if (index != -1) {
						cubeMapsNeedingRender.remove(index);
						if (index < cubeMapsNeedingRender.size())
							cubeMapsNeedingRender.get(index).nextContentsExtraDirtyBits = 0xFFFFFFFF;
						else
							finalExtraDirtyBits = 0xFFFFFFFF;
					}
				}
			}
		}

		@Override
		protected void loadData() {
			// No data to load.
		}

		@Override
		protected void realize() {
			// The texture is created in allocateBuffers.
		}

		@Override
		protected void unloadData() {
			// Do nothing, as this doesn't load any data
		}

		/**
		 * Creates the cube texture, framebuffer and renderbuffer only where their ids are 0. The
		 * depth fallback in renderMap calls this again after destroyBuffers.
		 */
		private void allocateBuffers() {
			if (textureID == 0) {
				GLBridge.gl.glGenTextures(1, GENERATED_TEXTURES, 0);
				textureID = GENERATED_TEXTURES[0];
				// Resets the last-bound texture record, since the raw glBindTexture calls below
				// change the binding without it.
				Texture2D.bind(null);
				GLBridge.gl.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, textureID);
				GLBridge.gl.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_MAG_FILTER, filter);
				GLBridge.gl.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_MIN_FILTER, filter);

				prepareDestructionReference();

				// Every face gets storage of resolution × resolution in RGB 5-6-5 with no initial
				// pixels; the contents come from renderMap.
				for (int i = 0; i < 6; i++) {
					GLBridge.gl.glTexImage2D(FACES[i], 0, GLES20.GL_RGB, resolution, resolution, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, null);
				}

				GLBridge.gl.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, 0);
			}
			if (this.framebuffer == 0) {
				GLBridge.gl.glGenFramebuffers(1, GENERATED_TEXTURES, 0);
				this.framebuffer = GENERATED_TEXTURES[0];
			}
			GLBridge.gl.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);

			if (renderbuffer == 0 && (requiredDepthBits > 0 || requiredStencilBits > 0)) {
				GLBridge.gl.glGenRenderbuffers(1, GENERATED_TEXTURES, 0);
				renderbuffer = GENERATED_TEXTURES[0];
				GLBridge.gl.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderbuffer);
				if (requiredDepthBits != 0) {
					GLBridge.gl.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, renderbuffer);
				}
				if (requiredStencilBits != 0) {
					GLBridge.gl.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_STENCIL_ATTACHMENT, GLES20.GL_RENDERBUFFER, renderbuffer);
				}

				int depthBits = requiredDepthBits;
				int stencilBits = requiredStencilBits;
				if (depthBits <= 0 || stencilBits <= 0) {
					if (depthBits != 0) {
						GLBridge.gl.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, resolution, resolution);
					}
					if (stencilBits != 0) {
						GLBridge.gl.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_STENCIL_INDEX8, resolution, resolution);
					}
				}
			}

			// A new reference is made on every allocation so that it holds the current framebuffer
			// and renderbuffer ids.
			destructionReference = new CubeMapBufferNativeObjectDestructionReference(this,
					new int[] { framebuffer }, new int[] { renderbuffer });

			if (renderingState == null) {
				renderingState = new OpenGLState();
				renderingState.setClearColor(0, 0, 0, 1);
			}
			renderingState.setViewport(0, 0, resolution, resolution, false);
			bufferNeedsRecreate = false;
		}

		/**
		 * Invalidating the reference first stops it from queuing a second deletion of the same
		 * ids.
		 */
		private void destroyBuffers() {
			if (destructionReference != null) {
				destructionReference.invalidate();
				destructionReference = null;
			}
			if (Director.isRendererThread()) {
				deleteBuffers(new int[] { framebuffer }, new int[] { renderbuffer });
				framebuffer = 0;
				renderbuffer = 0;
			} else {
				// Off the renderer thread the ids are copied and the fields zeroed, so the
				// deferred deletion cannot touch buffers created afterwards.
				final int[] framebuffers = new int[] { framebuffer };
				final int[] renderbuffers = new int[] { renderbuffer };
				framebuffer = 0;
				renderbuffer = 0;
				Director.runOnRendererThread(new Runnable() {
					@Override
					public void run() {
						deleteBuffers(framebuffers, renderbuffers);
					}
				});
			}
		}

		private static void deleteBuffers(final int[] framebuffers, final int[] renderbuffers) {
			GLBridge.gl.glDeleteFramebuffers(framebuffers.length, framebuffers, 0);
			GLBridge.gl.glDeleteRenderbuffers(renderbuffers.length, renderbuffers, 0);
		}

		private static class CubeMapBufferNativeObjectDestructionReference extends NativeObjectDestructionReference {
			private int[] framebuffers;
			private int[] renderbuffers;

			public CubeMapBufferNativeObjectDestructionReference(Object owner, int[] framebuffers, int renderbuffers[]) {
				super(owner, 0L, null);
				this.framebuffers = framebuffers;
				this.renderbuffers = renderbuffers;
			}

			@Override
			protected void destroy() {
				// GL objects are deleted on the renderer thread. Clearing valid makes any later
				// destroy call a no-op.
				if (valid) {
					Director.runOnRendererThread(new Runnable() {
						@Override
						public void run() {
							GLBridge.gl.glDeleteRenderbuffers(renderbuffers.length, renderbuffers, 0);
							GLBridge.gl.glDeleteFramebuffers(framebuffers.length, framebuffers, 0);
						}
					});
					valid = false;
				}
			}
		}

		private static class ViewHelper extends BufferedView {
			public ViewHelper() {
				setBufferingEnabled(false);
			}

			private static void updateCubeMaps() {
				if (!checkedAdreno200Hack) {
					checkedAdreno200Hack = true;
					String rendererName = Director.getRendererName();
					// A 10-character name starting with "Adreno 2" matches names such as "Adreno
					// 205".
					ADRENO_200_HACK_ACTIVE = rendererName.length() == 10 && rendererName.startsWith("Adreno 2");
					if (ADRENO_200_HACK_ACTIVE)
						Log.w("Adreno 200 series GPU detected. Disabling multiple simultaneous cube map updates.");
				}

				// The final bits are taken and cleared before rendering, because maps leaving the
				// queue during this pass may set them again. Any such bits, or maps still queued,
				// schedule another pass.
				int saveFinalExtraDirtyBits = finalExtraDirtyBits;
				finalExtraDirtyBits = 0;
				int mapCount = cubeMapsNeedingRender.size();
				if (mapCount > 0) {
					if (ADRENO_200_HACK_ACTIVE) {
						// On Adreno 200 series GPUs only one cube map is rendered per frame, cycling through
						// the maps that need rendering.

						if (mapCount <= adrenoHackNextMap)
							adrenoHackNextMap = 0;

						Updatable map = cubeMapsNeedingRender.get(adrenoHackNextMap);
						map.contentsExtraDirtyBits = map.nextContentsExtraDirtyBits;
						map.nextContentsExtraDirtyBits = 0;
						map.renderMap();
						unknownStateBits |= saveFinalExtraDirtyBits; // need to add rather than set in case there were
																		// additional dirty bits
						adrenoHackNextMap++;
					} else {
						// The list is snapshotted because each renderMap removes its map from the
						// list while the loop runs.
						IterableList.FastIterator it = cubeMapsNeedingRender.safeEnumerate();
						Updatable[] array = (Updatable[]) it.get();
						// Every map takes its pending bits before any rendering, so bits passed on
						// during this pass are kept for a later pass.
						for (Updatable map : array) {
							map.contentsExtraDirtyBits = map.nextContentsExtraDirtyBits;
							map.nextContentsExtraDirtyBits = 0;
						}

						for (Updatable map : array) {
							map.renderMap();
						}

						it.finishIteration();
					}
					// Restores the default framebuffer for normal rendering.
					GLBridge.gl.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
				}

				unknownStateBits |= saveFinalExtraDirtyBits; // need to add rather than set in case there were
																// additional dirty bits

				if (cubeMapsNeedingRender.size() > 0 || finalExtraDirtyBits != 0)
					Director.runOnRendererThread(DO_RENDER_RUNNABLE);
			}

			public static void addUnknownStateBits(int mask) {
				unknownStateBits |= mask;
			}

			public void setCurrentFrameBufferView() {
				currentFramebufferView = this;
				OpenGLState.setFramebufferViewOffset(0, 0);
			}
		}

		private static class DummyProvider implements TextureDataProvider {
			private int resolution;

			public DummyProvider(int resolution) {
				this.resolution = resolution;
			}

			@Override
			public int getTextureWidth() {
				return resolution;
			}

			@Override
			public int getTextureHeight() {
				return resolution;
			}

			@Override
			public int getImageWidth() {
				return resolution;
			}

			@Override
			public int getImageHeight() {
				return resolution;
			}

			@Override
			public boolean adjustTransform(float[] t) {
				return false;
			}

			@Override
			public void copyTexture(int textureTarget) {
			}

			@Override
			public boolean isOpaque() {
				return true;
			}

			@Override
			public void load() {
			}

			@Override
			public int setupTexture() {
				return 0;
			}

			@Override
			public void unload() {
			}
		}
	}
}
