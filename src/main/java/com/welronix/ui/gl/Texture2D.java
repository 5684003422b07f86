/*
 * Manages OpenGL 2D textures behind a static cache keyed by prefixed strings, where a
 * TexturePlaceholder marks a key whose texture is still being created so that other callers for
 * that key wait instead of creating it twice. Creation loads the pixel data on the caller's thread
 * and then queues the texture. A renderer-thread runnable later creates the GL texture, uploads
 * the data and registers a destruction reference whose destroyer batches GL name deletions back
 * onto the renderer thread. When the context is lost, every cached texture has its ID zeroed and
 * its data reloaded on a background thread. Textures are saved as their key plus their provider
 * and restored through replacementObject. ScalableTexture additionally pushes a coordinate
 * transform onto the texture matrix between bind and unbind.
 */
package com.welronix.ui.gl;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.util.Log;
import com.welronix.util.MathUtilities;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;
import com.welronix.util.WeakValueHashMap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Replaceable: a saved texture is never rebuilt field by field; loading always resolves to a
 * cached or newly created instance.
 */
public class Texture2D implements PLSavable.Replaceable {
    
    /**
     * Guarded by the Texture2D.class monitor; true while a reload thread is running, so a new
     * reload waits until it is cleared.
     */
    private static boolean reloadThreadRunning;

    /**
     * Incremented once per reload request; a running reload thread stops early as soon as this no
     * longer equals its own ID, and volatile lets its loop see the change without locking.
     */
    private static volatile int runningReloadThreadID;

    /**
     * Values are a TexturePlaceholder while a key's texture is being created and a Texture2D
     * afterwards; this map's monitor also carries the wait and notify between performCreate and
     * getTextureForActualKey.
     */
    private static WeakValueHashMap<String, Object> textureCache = new WeakValueHashMap<String, Object>();
    
    /**
     * Textures waiting for the renderer thread; a non-empty list means
     * realizeDeferredTexturesRunnable is already scheduled, because only adding the first entry
     * schedules it.
     */
    private static List<Texture2D> deferredLoadTextures = new ArrayList<Texture2D>();
    
    /**
     * GL names queued for deletion; as with the deferred list, only the first entry schedules
     * doDeleteTextures, which drains the whole list.
     */
    private static List<Integer> texturesPendingDeletion = new ArrayList<Integer>();
    
    /**
     * One reference per GL name created in the current context; contextLost invalidates and drops
     * them all, since the context that owned those names is gone.
     */
    private static List<NativeObjectDestructionReference> currentGenerationDestructionReferences = new ArrayList<NativeObjectDestructionReference>();
    
    /**
     * Never null after class initialization; returned when creation throws or when a saved texture
     * has no provider.
     */
    protected static Texture2D invalidTexture;
    
    /**
     * The texture most recently bound through bind(); code that binds another texture temporarily
     * uses it to restore the previous binding.
     */
    protected static Texture2D lastTexture = null;
    
    private static Director.ContextLostListener contextLossListener;
    
    private static boolean nonPowerOfTwoTexturesSupported;
    
    public static boolean getNonPowerOfTwoTexturesSupported() {
        return nonPowerOfTwoTexturesSupported;
    }
    
    static {
        // Registered once, when the class is initialized.
        Director.addContextLostListener(contextLossListener = new Director.ContextLostListener() {
            @Override
            public void contextLost() {
                Texture2D.contextLost();
            }
        });
        // Non-power-of-two support is inferred only from the GL 2.0 flag; the constructor uses it
        // to clamp wrapping on such textures.
        if (GLBridge.OPEN_GL_20) {
            nonPowerOfTwoTexturesSupported = true;
        } else {
            nonPowerOfTwoTexturesSupported = false;
        }
        // Passing null installs the built-in checkerboard texture.
        setInvalidTexture(null);
    }
    
    /**
     * Only builds a provider; nothing is created or cached until it is passed to
     * createTextureWithProvider.
     */
    public static TextureDataProvider textureProviderForFilename(String filename, BitmapTextureDataProvider.Format format) {
        return AutomaticTextureDataProvider.createWithName(filename, format);
    }
    
    /**
     * Invalidates the old destruction references first, then, under the cache lock, drops pending
     * realizations, zeroes the ID of every cached texture and starts a reload. It takes
     * textureCache before deferredLoadTextures, the same order as realizeDeferredTexturesRunnable.
     */
    private static void contextLost() {
        synchronized (currentGenerationDestructionReferences) {
            for (NativeObjectDestructionReference destructionReference : currentGenerationDestructionReferences) {
                destructionReference.invalidate();
            }
            currentGenerationDestructionReferences.clear();
        }
        synchronized (textureCache) {
            synchronized (deferredLoadTextures) {
                // The reload re-queues each cached texture through load(), so this list is rebuilt
                // from scratch.
                deferredLoadTextures.clear();
            }
            
            // invalidate the textureIDs of all cached textures -- they lost their data anyway.
            for (Object cachedObject : textureCache.keySet()) {
                // Placeholder entries are skipped; a zero ID makes load() fetch data again and
                // bind() create a new GL texture.
                Object object = textureCache.get(cachedObject);
                if (object instanceof Texture2D) {
                    Texture2D texture = (Texture2D)object;
                    texture.textureID = 0;
                }
            }
            // Called while still holding the cache lock, so the snapshot taken inside matches the
            // IDs just cleared.
            reloadAllCachedTextures();
        }
    }
    
    /**
     * Reloads the data of every cached texture on a background thread so the textures can be
     * re-created after the OpenGL context was lost.
     */
    private static void reloadAllCachedTextures() {
        // A snapshot, so the background thread iterates a private list while the cache keeps
        // changing.
        final List<Texture2D> texturesToReload = new ArrayList<Texture2D>();
        for (Object cachedObject : textureCache.values()) {
            if (cachedObject instanceof Texture2D) {
                texturesToReload.add((Texture2D)cachedObject);
            }
        }
        
        final int myID;
        synchronized (Texture2D.class) {
            // Example: the first reload takes ID 1. If the context is lost again, the next call
            // takes ID 2 before waiting, so thread 1's loop condition fails on its next check; it
            // clears the flag, notifies, and the ID 2 thread starts.
            myID = ++runningReloadThreadID;
            
            // wait() releases the monitor, which lets the running thread enter its own
            // synchronized block to clear the flag.
            while (reloadThreadRunning) {
                try {
                    Texture2D.class.wait();
                } catch (InterruptedException e) {
                    // ignore
                }
            }
            
            reloadThreadRunning = true;
        }
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                int numTextures = texturesToReload.size();
                // The ID check ends this pass early once a newer reload has been requested.
                for (int i = 0; i < numTextures && myID == runningReloadThreadID; i++) {
                    Texture2D texture = texturesToReload.get(i);
                    
                    // load() does nothing for a texture that already got a new ID.
                    texture.load();
                }
                synchronized (Texture2D.class) {
                    reloadThreadRunning = false;
                    Texture2D.class.notifyAll();
                }
            }
        }, "Texture reload thread").start();
    }

    /**
     * Synchronized on the texture so two reloads cannot both load and queue it while its ID is
     * still zero.
     */
    private void load() {
        synchronized (this) {
            if (textureID == 0) {
                loadData();
                scheduleDeferredTextureRealization(this);
            }
        }
    }

    /**
     * Used by load() during a context-loss reload; unloadData is its counterpart, called by the
     * renderer runnable.
     */
    protected void loadData() {
        dataProvider.load();
    }

    protected void unloadData() {
        dataProvider.unload();
    }
    
    /**
     * Put into the cache under a key while its texture is created; loadedTexture goes from null to
     * the result exactly once, and waiters loop until it is set.
     */
    private static class TexturePlaceholder {
        public Texture2D loadedTexture;
    }
    
    /**
     * Loads the provider to read its sizes. When the image is smaller than the texture, the result
     * is a ScalableTexture whose matrix scales coordinates into the image area. Example: an image
     * of 100x50 in a 128x64 texture gives 100/128 = 0.78125 and 50/64 = 0.78125. The provider may
     * then alter the matrix. In this branch its return value is ignored; in the equal-size branch
     * it decides whether a plain Texture2D is enough.
     */
    private static final TextureCreator TEXTURE_2D_CREATOR = new TextureCreator() {

        @Override
        public Texture2D createNewTexture(String key, Object data) {
            TextureDataProvider dataProvider = (TextureDataProvider)data;
            dataProvider.load();
            if (dataProvider.getImageHeight() != dataProvider.getTextureHeight() || dataProvider.getImageWidth() != dataProvider.getTextureWidth()) {
                float[] transform = new float[] {
                        dataProvider.getImageWidth()/(float)dataProvider.getTextureWidth(), 0, 0, 0,
                        0, dataProvider.getImageHeight()/(float)dataProvider.getTextureHeight(), 0, 0,
                        0, 0, 1, 0,
                        0, 0, 0, 1
                };
                dataProvider.adjustTransform(transform);
                return new ScalableTexture(dataProvider, key, transform);
            } else {
                float[] transform = new float[] {
                        1, 0, 0, 0,
                        0, 1, 0, 0,
                        0, 0, 1, 0,
                        0, 0, 0, 1
                };
                if (dataProvider.adjustTransform(transform)) {
                    return new ScalableTexture(dataProvider, key, transform);
                } else {
                    return new Texture2D(dataProvider, key);
                }
            }
        }

    };

    /**
     * Runs on the renderer thread. It first unbinds the current texture, which for a
     * ScalableTexture pops its matrix. It then creates GL textures for queued entries whose ID is
     * 0 by binding and unbinding them, and frees the reloaded data of entries that already have an
     * ID. Finally it rebinds the previous texture, because bind() overwrote lastTexture.
     */
    private static final Runnable realizeDeferredTexturesRunnable = new Runnable() {
        
        @Override
        public void run() {
            synchronized (textureCache) {
                synchronized (deferredLoadTextures) {
                    Texture2D current = lastTexture;
                    if (current != null) {
                        current.unbind();
                    }
                    int numTextures = deferredLoadTextures.size();
                    for (int i = 0; i < numTextures; i++) {
                        Texture2D texture = deferredLoadTextures.get(i);
                        if (texture.textureID == 0) {
                            texture.bind();
                            texture.unbind();
                        } else {
                            texture.unloadData();
                        }
                    }
                    deferredLoadTextures.clear();
                    if (current != null) {
                        current.bind();
                    } else {
                        // With nothing bound before, lastTexture is reset so it does not point at
                        // the last texture realized here.
                        lastTexture = null;
                    }
                }
            }
        }
        
    };

    /**
     * Copies the queued names into an array so one glDeleteTextures call frees them all, then
     * empties the queue under the same lock.
     */
    private static final Runnable doDeleteTextures = new Runnable() {

        @Override
        public void run() {
            synchronized (texturesPendingDeletion) {
                int numTextures = texturesPendingDeletion.size();
                int[] textures = new int[numTextures];
                for (int i = 0; i < numTextures; i++) {
                    textures[i] = texturesPendingDeletion.get(i);
                }
                GLBridge.gl.glDeleteTextures(numTextures, textures, 0);
                texturesPendingDeletion.clear();
                
                Log.i("Deleted %d textures", numTextures);
            }
        }
        
    };

    /**
     * The long ID is narrowed back to the int GL name that realize() registered.
     */
    private static final NativeObjectDestroyer DESTROYER_OF_TEXTURES = new NativeObjectDestroyer() {

        @Override
        public void destroy(long id) {
            synchronized (texturesPendingDeletion) {
                texturesPendingDeletion.add((int)id);
                // A size of 1 means the queue was empty and no deletion run is pending; later
                // additions join the run already scheduled.
                if (texturesPendingDeletion.size() == 1) {
                    Director.runOnRendererThread(doDeleteTextures);
                }
            }
        }
        
    };

    /**
     * Guarded by the cache lock; the first junk key is "junk:1".
     */
    private static long lastJunkTextureKey = 0;

    /**
     * Caches the texture under an auto-generated "junk:" key, so it stays in the cache
     * only until it is garbage collected.
     */
    protected static void cacheJunkTexture(Texture2D texture) {
        synchronized (textureCache) {
            long junkKeyNumber = ++lastJunkTextureKey;
            String junkKey = "junk:" + String.valueOf(junkKeyNumber);

            Texture2D.textureCache.put(junkKey, texture);
            
            // Setting myKey makes the texture savable, as long as its provider is a PLSavable.
            texture.myKey = junkKey;
        }
    }
    
    /**
     * A null key skips the cache lookup and the placeholder, so every call creates a new texture
     * even for the same provider.
     */
    public static Texture2D createThrowawayTextureWithProvider(TextureDataProvider provider) {
        Texture2D texture = performCreate(null, provider, TEXTURE_2D_CREATOR);
        
        cacheJunkTexture(texture);

        return texture;
    }

    /**
     * The "custom:" prefix keeps caller keys apart from junk keys; for example, key "bg" is cached
     * as "custom:bg", the same form getTextureForKey looks up.
     */
    public static Texture2D createTextureWithProvider(TextureDataProvider provider, String key) {
        if ( key == null )
            throw new IllegalArgumentException("Key can't be null.");
        return performCreate("custom:" + key, provider, TEXTURE_2D_CREATOR);
    }

    /**
     * A null argument restores the default checkerboard texture, reusing the current one if it is
     * already of that kind, so repeated resets create no new texture.
     */
    public static void setInvalidTexture(Texture2D texture) {
        if (texture == null) {
            if (invalidTexture == null || !(invalidTexture.dataProvider instanceof InvalidTextureDataProvider)) {
                texture =  new Texture2D(new InvalidTextureDataProvider(), null);
            } else {
                texture = invalidTexture;
            }
        }
        invalidTexture = texture;
    }

    public static Texture2D getInvalidTexture() {
        return invalidTexture;
    }

    /**
     * performCreate calls this outside the cache lock; an exception it throws makes the result the
     * invalid texture.
     */
    protected interface TextureCreator {
        public Texture2D createNewTexture(String key, Object data);
    }

    /* package */ Texture2D(PLStateLoader loader) {
    }

    /**
     * The saved key already carries its prefix, so it is looked up directly, except "junk:" keys,
     * which restart in every process and get a new junk key. Without a saved provider, the
     * invalid texture is returned.
     */
    @Override
    public Texture2D replacementObject(PLStateLoader loader) {
        String key = loader.getString("key");
        boolean junk = key != null && key.startsWith("junk:");
        // A junk key is never looked up, so a saved junk texture cannot resolve to an unrelated
        // texture under the same number.
        Texture2D retval = junk ? null : getTextureForActualKey(key);
        if (retval != null)
            return retval;

        // The provider comes back as a savable restored by the loader itself.
        TextureDataProvider dataProvider = (TextureDataProvider)loader.getSavable("provider");
        if (dataProvider != null)
            return junk ? createThrowawayTextureWithProvider(dataProvider) : performCreate(key, dataProvider, TEXTURE_2D_CREATOR);
        else
            return invalidTexture;
    }

    @Override
    public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
        // Textures are only produced by replacementObject, which resolves them through the cache.
        throw new StateSaverException("Textures should never be initialized through a state loader." );
    }

    @Override
    public void saveState(PLStateSaver saver) throws StateSaverException {
        if (!isSavable() )
            throw new StateSaverException("Trying to save an unsavable texture.  Check isSavable() first.");

        // The key is saved with its prefix, matching the direct lookup in replacementObject.
        saver.putString("key", myKey);
        saver.putSavable("provider", (PLSavable)dataProvider);
    }

    public boolean isSavable() {
        // The invalid texture is excluded even when it has a key and a PLSavable provider, so
        // saving never records it.
        return myKey != null && dataProvider instanceof PLSavable && this != invalidTexture;
    }

    /**
     * Blocks while another thread is still creating the texture under this key; returns null if
     * the key is absent.
     */
    public static Texture2D getTextureForKey(String key) {
        return getTextureForActualKey("custom:" + key);
    }

    public static Texture2D getBoundTexture() {
        return lastTexture;
    }

    /**
     * Applied by realize() when it generates the texture itself, and by setTextureWrap once a GL
     * texture exists.
     */
    protected int textureWrap = GL10.GL_REPEAT;

    /**
     * Records the mode; if a GL texture already exists, it applies the mode on the renderer thread
     * by briefly binding this texture. Without an ID, realize() picks up the stored value later.
     */
    public void setTextureWrap(boolean on) {
        int newWrap = (on ? GL10.GL_REPEAT : GL10.GL_CLAMP_TO_EDGE);

        if (newWrap != textureWrap) {
            // Copied into a final local so the runnable sees the value chosen now, not a later
            // change to the field.
            final int parameter = textureWrap = newWrap;

            if (textureID != 0) {

                Runnable setWrap = new Runnable() {

                    @Override
                    public void run() {
                        Texture2D currentTexture = lastTexture;
                        // Binds this texture only if it is not already the bound one.
                        if (currentTexture != Texture2D.this) {
                            GLBridge.gl.glBindTexture(GL10.GL_TEXTURE_2D, Texture2D.this.textureID);
                        }
                        GLBridge.gl.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, parameter);
                        GLBridge.gl.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, parameter);

                        // Restores the previous binding with a raw glBindTexture, so lastTexture
                        // and any texture matrix stay untouched.
                        if (currentTexture != Texture2D.this && currentTexture != null) {
                            GLBridge.gl.glBindTexture(GL10.GL_TEXTURE_2D, currentTexture.textureID);
                        }
                    }
                };

                // GL calls are made directly only on the renderer thread; other threads post the
                // change.
                if (Director.isRendererThread()) {
                    setWrap.run();
                } else {
                    Director.runOnRendererThread(setWrap);
                }
            }
        }
    }

    /**
     * setLinearFiltering sets both filter fields to the same value, so comparing against
     * magFilterMode alone is enough.
     */
    protected int magFilterMode = GL10.GL_LINEAR;

    protected int minFilterMode = GL10.GL_LINEAR;

    public void setLinearFiltering(boolean on) {
        int parameter = (on ? GL10.GL_LINEAR : GL10.GL_NEAREST);

        if (parameter != magFilterMode) {
            minFilterMode = magFilterMode = parameter;

            if (textureID != 0) {

                // Same pattern as setTextureWrap: apply now on the renderer thread, post it
                // otherwise, or leave it for realize() when there is no ID yet.
                final int mode = parameter;
                Runnable setFiltering = new Runnable() {

                    @Override
                    public void run() {
                        Texture2D currentTexture = lastTexture;
                        if (currentTexture != Texture2D.this) {
                            GLBridge.gl.glBindTexture(GL10.GL_TEXTURE_2D, Texture2D.this.textureID);
                        }
                        GLBridge.gl.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, mode);
                        GLBridge.gl.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, mode);

                        if (currentTexture != Texture2D.this && currentTexture != null) {
                            GLBridge.gl.glBindTexture(GL10.GL_TEXTURE_2D, currentTexture.textureID);
                        }
                    }
                };

                if (Director.isRendererThread()) {
                    setFiltering.run();
                } else {
                    Director.runOnRendererThread(setFiltering);
                }
            }
        }
    }

    /**
     * The first bind creates the GL texture, and realize() already binds it, so the second bind is
     * redundant but harmless. The previous texture is not unbound here; the static bind(Texture2D)
     * does that.
     */
    public void bind() {
        if (this.textureID == 0) {
            realize();
        }

        GLBridge.gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureID);
        lastTexture = this;
    }

    /**
     * A no-op for plain textures; ScalableTexture overrides it to pop its matrix.
     */
    public void unbind() {
    }

    /**
     * Unbinds the previous texture before binding the new one, so matrix pushes and pops stay
     * paired. With null, only the previous one is unbound and lastTexture becomes null; no GL bind
     * call is made.
     */
    public static void bind(Texture2D texture) {
        Texture2D lastTexture = Texture2D.lastTexture;
        if (lastTexture != null) {
            lastTexture.unbind();
        }
        if (texture != null) {
            texture.bind();
        }
        Texture2D.lastTexture = texture;
    }

    /**
     * @param key Optional key to look up the texture in the cache and place in the cache if it needs to be loaded.
     * @param data Your texture data
     * @param creator The interface that knows how to create a texture with your data
     * @return Either the Texture object with the given key or the given data.
     */
    protected static Texture2D performCreate(String key, Object data, TextureCreator creator) {
        if (creator == null)
            throw new NullPointerException("Null creator when trying to creating texture " + key);
        if (data == null)
            throw new NullPointerException("Null texture data when trying to creating texture " + key);

        Texture2D texture = null;
        TexturePlaceholder placeholder = null;

        // The placeholder is inserted under the same lock as the lookup, so a second caller for
        // this key finds it and waits instead of creating a duplicate.
        if (key != null) {
            synchronized (textureCache) {
                texture = getTextureForActualKey(key);
                if (texture == null) {
                    placeholder = new TexturePlaceholder();
                    textureCache.put(key, placeholder);
                }
            }
        }

        if (texture == null) {
            try {
                // Creation runs outside the cache lock, so slow loading blocks only callers of
                // this key.
                texture = creator.createNewTexture(key, data);
            } catch (Exception e) {
                Log.e("Error loading texture for key \"%s\".", e, key);
                // The invalid texture then replaces the placeholder and stays cached under this
                // key.
                texture = getInvalidTexture();
            }
            // Every new texture, keyed or not, is queued so the renderer thread creates its GL
            // texture.
            scheduleDeferredTextureRealization(texture);

            if (key != null) {
                synchronized (textureCache) {
                    textureCache.put(key, texture);
                    // Threads already holding the placeholder read loadedTexture, so it must be
                    // set before notifyAll wakes them.
                    placeholder.loadedTexture = texture;
                    textureCache.notifyAll();
                }
            }
            return texture;
        } else {
            return texture;
        }
    }
    
    /**
     * Scheduling only on the first entry avoids posting the runnable more than once per batch.
     */
    private static void scheduleDeferredTextureRealization(Texture2D texture) {
        synchronized (deferredLoadTextures) {
            deferredLoadTextures.add(texture);
            if (deferredLoadTextures.size() == 1) {
                Director.runOnRendererThread(realizeDeferredTexturesRunnable);
            }
        }
    }

    private static Texture2D getTextureForActualKey(String key) {
        Object o;

        synchronized (textureCache) {
            o = textureCache.get(key);

            if (o instanceof TexturePlaceholder) {
                TexturePlaceholder r = (TexturePlaceholder)o;
                // wait() releases the cache lock so performCreate can publish the result;
                // interrupts are swallowed and the loop keeps waiting.
                while (r.loadedTexture == null) {
                    try {
                        textureCache.wait();
                    } catch (InterruptedException e) {
                    }
                }
                o = r.loadedTexture;
            }
        }

        // At this point the value is a Texture2D or null, never a placeholder.
        return (Texture2D)o;
    }

    /**
     * Zero means no GL texture exists yet; realize() sets it, and contextLost resets it to zero.
     */
    protected int textureID = 0;

    private TextureDataProvider dataProvider;

    /**
     * The full prefixed cache key, or null for textures that are not cached.
     */
    private String myKey;

    /**
     * A global cap applied in realize() through Math.min: GL_NEAREST (0x2600) is below GL_LINEAR
     * (0x2601), so either side choosing nearest yields nearest.
     */
    public static void setFilter(int filter) {
        Texture2D.filter = filter;
    }

    public static int getFilter() {
        return filter;
    }

    protected static int filter = GL10.GL_LINEAR;

    /**
     * Image size reported by the provider, which can be smaller than the GL texture size.
     */
    private int width;

    private int height;

    private boolean opaque;

    /**
     * Loads the provider's data synchronously, because the sizes and opacity are read right away.
     */
    protected Texture2D(TextureDataProvider dataProvider, String key) {
        this.dataProvider = dataProvider;
        this.myKey = key;

        this.textureWrap = GL10.GL_REPEAT;
        dataProvider.load();
        width = this.dataProvider.getImageWidth();
        height = this.dataProvider.getImageHeight();
        opaque = this.dataProvider.isOpaque();
        // GLES 2.0 allows non-power-of-two textures only with clamp-to-edge wrapping. Example: a
        // 100x64 image clamps because 100 is not a power of two. The ID is still 0, so this only
        // records the mode.
        if (getNonPowerOfTwoTexturesSupported()) {
            if (!MathUtilities.isPowerOfTwo(width) || !MathUtilities.isPowerOfTwo(height)) {
                setTextureWrap(false);
            }
        }
    }

    /**
     * Must run with a current GL context; it leaves this texture bound in GL but does not update
     * lastTexture. A provider may supply its own GL name; otherwise one is generated and given the
     * stored filter and wrap settings.
     */
    protected void realize() {
        this.dataProvider.load();
        textureID  = this.dataProvider.setupTexture();
        if (textureID == 0) {
            // the data provider didn't supply a texture, so generate one and set up its parameters
            GLBridge.gl.glGenTextures(1, GENERATED_TEXTURES, 0);
            // If no name is generated, the ID stays 0 with no destruction reference or upload, so
            // a later bind or getTextureID tries again.
            if ( (textureID = GENERATED_TEXTURES[0]) == 0) {
                Log.tagW("Texture2D", "Error creating texture");
                return;
            }
            GLBridge.gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureID);
            GLBridge.gl.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, Math.min(magFilterMode, filter));
            GLBridge.gl.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, Math.min(minFilterMode, filter));
            GLBridge.gl.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, textureWrap);
            GLBridge.gl.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, textureWrap);
        } else {
            // bind the texture supplied by the data provider
            GLBridge.gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureID);
        }
        // Registered before the upload, so the name is tracked even if copyTexture fails. The
        // reference ties it to DESTROYER_OF_TEXTURES, which queues the name for deletion.
        prepareDestructionReference();

        this.dataProvider.copyTexture(GL10.GL_TEXTURE_2D);
        // The pixel data is no longer needed once the GL texture holds it.
        this.dataProvider.unload(); // free up our texture data
    }
    
    protected void prepareDestructionReference() {
        synchronized (currentGenerationDestructionReferences) {
            NativeObjectDestructionReference destructionReference = 
                new NativeObjectDestructionReference(this, textureID, DESTROYER_OF_TEXTURES);
            currentGenerationDestructionReferences.add(destructionReference);
            
            // Clean up the references in batches rather than on every new texture.
            if ((currentGenerationDestructionReferences.size() % 100) == 99) {
                cleanupDestructionReferences();
            }
        }
    }

    private static void cleanupDestructionReferences() {
        // Starts at size-2, skipping the reference just added, and walks backward so removals do
        // not shift indices still to be visited.
        for (int i = currentGenerationDestructionReferences.size()-2; i >= 0; i--) {
            NativeObjectDestructionReference reference = currentGenerationDestructionReferences.get(i);
            if (!reference.isValid()) {
                currentGenerationDestructionReferences.remove(i);
            }
        }
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public boolean isOpaque() {
        return opaque;
    }

    /**
     * Creates the GL texture lazily, but only on the renderer thread; elsewhere it can return 0.
     * The current texture is unbound and rebound around realize(), which binds this one; rebinding
     * through bind() also restores lastTexture and any ScalableTexture matrix.
     */
    public int getTextureID() {
        if ((this.textureID == 0) && Director.isRendererThread()) {

            // This texture doesn't have a textureID, so realize it.
            Texture2D currentTexture = lastTexture;
            if (currentTexture != null) {
                currentTexture.unbind();
            }
            realize();
            if (currentTexture != null) {
                currentTexture.bind();
            }
        }
        return textureID;
    }
    
    /**
     * A shared column-major 4x4 identity whose entries 0 and 5 setBaseTextureScale overwrites with
     * the x and y scale.
     */
    private static final float[] simpleScaleMatrixTemp = {
        1, 0, 0, 0,
        0, 1, 0, 0,
        0, 0, 1, 0,
        0, 0, 0, 1
    };
    
    /**
     * Acts on whatever matrix mode is current and does not switch modes. When a ScalableTexture is
     * bound, it pops that texture's pushed matrix, loads the base scale, pushes it again and
     * reapplies the transform, so the later unbind still restores the base scale. Example: scale 2
     * with a 0.78125 transform leaves 1.5625 on the diagonal.
     */
    public static void setBaseTextureScale(float scale) {
        float[] temp = simpleScaleMatrixTemp;
        temp[0] = scale;
        temp[5] = scale;
        if (lastTexture instanceof ScalableTexture) {
            ScalableTexture texture = (ScalableTexture)lastTexture;
            GLBridge.gl.glPopMatrix();
            GLBridge.gl.glLoadMatrixf(temp);
            GLBridge.gl.glPushMatrix();
            GLBridge.gl.glMultMatrixf(texture.transform);
        } else {
            GLBridge.gl.glLoadMatrixf(temp);
        }
    }

    /**
     * Shared output array for glGenTextures; realize() reads index 0 immediately after the call.
     */
    private static final int[] GENERATED_TEXTURES = new int[1];
    
    /**
     * Its transform is applied through the GL texture matrix only while it is bound, and its
     * wrapping is always clamped, even for power-of-two sizes.
     */
    private static class ScalableTexture extends Texture2D {
        /**
         * Sixteen floats in column-major order, from TEXTURE_2D_CREATOR and possibly changed by
         * the provider.
         */
        private float[] transform;
        
        public ScalableTexture(TextureDataProvider dataProvider, String key, float[] transform) {
            super(dataProvider, key);
            setTextureWrap(false);
            this.transform = transform;
        }
        
        @Override
        public void bind() {
            // Pushes before multiplying so the matching unbind() pops back to the earlier texture
            // matrix; each bind must be paired with exactly one unbind. The mode is returned to
            // GL_MODELVIEW afterwards.
            GLBridge.gl.glMatrixMode(GL10.GL_TEXTURE);
            GLBridge.gl.glPushMatrix();
            GLBridge.gl.glMultMatrixf(transform);
            GLBridge.gl.glMatrixMode(GL10.GL_MODELVIEW);
            // realize() already binds the new texture, so only an existing ID needs an explicit
            // bind.
            if (textureID == 0) {
                super.realize();
            } else {
                GLBridge.gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID);
            }
            lastTexture = this;
        }
        
        @Override
        public void unbind() {
            GLBridge.gl.glMatrixMode(GL10.GL_TEXTURE);
            GLBridge.gl.glPopMatrix();
            GLBridge.gl.glMatrixMode(GL10.GL_MODELVIEW);
        }
    }

    /**
     * Draws a 32x32 RGB image of four 16x16 squares that alternate the shade and white colors. It
     * supplies no GL name, so realize() generates one and then calls copyTexture.
     */
    private static class InvalidTextureDataProvider implements TextureDataProvider {
        private static final byte[] shade = new byte[] {
            (byte)0x40, (byte)0x40, (byte)0x40,
            (byte)0x40, (byte)0x40, (byte)0x40,
            (byte)0x40, (byte)0x40, (byte)0x40,
            (byte)0x40, (byte)0x40, (byte)0x40,
        };
        
        private static final byte[] white = new byte[] {
            (byte)0xff, (byte)0xff, (byte)0xff,
            (byte)0xff, (byte)0xff, (byte)0xff,
            (byte)0xff, (byte)0xff, (byte)0xff,
            (byte)0xff, (byte)0xff, (byte)0xff,
        };
        
        @Override
        public void copyTexture(int target) {
            // 16 * 16 * 12 = 3072 bytes, which is 32 * 32 pixels at 3 bytes each.
            ByteBuffer buf = ByteBuffer.allocateDirect(16 * 16 * 12).order(ByteOrder.nativeOrder());
    
            // Each color array holds 4 pixels, so eight puts write one 32-pixel row: 16 pixels of
            // one color, then 16 of the other. Sixteen rows per y pass and two passes make 32
            // rows, with the colors swapped in the second pass.
            for (int y = 0; y < 2; y++) {
                byte[] color1 = (y == 0 ? shade : white);
                byte[] color2 = (y == 0 ? white : shade);
                for (int x = 0; x < 16; x++ ) {
                    buf.put(color1);
                    buf.put(color1);
                    buf.put(color1);
                    buf.put(color1);
                    buf.put(color2);
                    buf.put(color2);
                    buf.put(color2);
                    buf.put(color2);
                }
            }
            // Rewinds to position 0 so the upload reads from the start of the buffer.
            buf.rewind();
            GLBridge.gl.glTexImage2D(target, 0, GL10.GL_RGB, 32, 32, 0, GL10.GL_RGB, GL10.GL_UNSIGNED_BYTE, buf);
            // Nearest magnification keeps the square edges hard when the texture is drawn large.
            GLBridge.gl.glTexParameteri(target, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
        }

        @Override
        public boolean isOpaque() {
            // The data is RGB without alpha, so the texture is always opaque.
            return true;
        }
    
        /**
         * Nothing to load or free; the pixels are built inside copyTexture.
         */
        @Override
        public void load() {
        }
    
        @Override
        public void unload() {
        }
    
        @Override
        public int setupTexture() {
            // Returning 0 makes realize() generate a name and set the texture parameters itself.
            return 0;
        }

        @Override
        public int getImageWidth() {
            // Image and texture sizes are equal powers of two, so the constructor keeps GL_REPEAT.
            return 32;
        }

        @Override
        public int getTextureWidth() {
            return 32;
        }

        @Override
        public int getImageHeight() {
            return 32;
        }

        @Override
        public int getTextureHeight() {
            return 32;
        }

        @Override
        public boolean adjustTransform(float[] transform) {
            // The checkerboard fills its whole texture, so no coordinate transform is requested.
            return false;
        }
    }
}
