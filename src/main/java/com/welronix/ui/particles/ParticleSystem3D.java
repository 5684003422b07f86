/*
 * Wraps a native particle system as a non-interactive 3D object. addProducer accepts only 3D
 * producers whose sprite type and blend mode match those fixed by the first producer, keeps them
 * in a Java list and passes each context to the native object. update steps the native simulation
 * before the object's own update, and doRender draws natively. needsUpdates and getHasContent
 * follow the Java list, which shrinks only in producerRemoved when a context key matches; image
 * sizes are looked up in producers before the atlas.
 */
package com.welronix.ui.particles;

import android.opengl.GLES20;

import com.welronix.ui.Object3D;
import com.welronix.ui.OpenGLState;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.gl.GLArray;
import com.welronix.ui.gl.VertexBufferObject;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;
import com.welronix.util.Rect;
import com.welronix.util.Size;

import java.util.ArrayList;
import java.util.List;

public class ParticleSystem3D extends Object3D implements ParticleSystem {
    /**
     * Being static, this destroyer captures no system instance; it receives only the native handle
     * and releases it with destroyNativeObject.
     */
    private static final NativeObjectDestroyer PARTICLE_SYSTEM_DESTROYER = new NativeObjectDestroyer(){
        @Override
        public void destroy(long objcPointer) {
            destroyNativeObject(objcPointer);
        }
    };

    /**
     * Its reciprocal, 1/16384, becomes the texture scale, so 16384 maps to 1.0.
     */
    private static final float CS_PARTICLE_SYSTEM_TEXTURE_SCALE_FACTOR = 16384;
    /**
     * Native handle assigned once in the constructor and passed to every native method.
     */
    private long system;
    private TextureAtlas atlas;
    /**
     * Insertion-ordered producers; adding one already present moves it to the end instead of
     * listing it twice.
     */
    private List<ParticleProducer> producers = new ArrayList<ParticleProducer>();
    /**
     * Initially 0, so a first producer with blending mode 0 changes no blend state.
     */
    private int blendMode = 0;
    /**
     * True when the first producer emits sprites; later producers must match it.
     */
    private boolean textured;
    
    public ParticleSystem3D() {
        setInteractionEnabled(false);
        
        system = createNativeObject();
        // Binds freeing of the native handle to this object via PARTICLE_SYSTEM_DESTROYER; the
        // reference itself is not kept.
        new NativeObjectDestructionReference(this, system, PARTICLE_SYSTEM_DESTROYER);
        setTextureScale(1.0f / CS_PARTICLE_SYSTEM_TEXTURE_SCALE_FACTOR);
        // Vertex data is supplied by the native particle system
        setClobberMask(getClobberMask() | 0xc88);
        setActiveChanges(getActiveChanges() & ~0xc88);
        // Placeholder arrays; for non-sprite particles addProducer replaces the texture array with
        // null.
        setTextureArray(GLArray.DUMMY_ARRAY);
        setColorArray(GLArray.DUMMY_ARRAY);
    }

    private static native long createNativeObject();

    private static native void destroyNativeObject(long system);
    private static native void addProducer(long system, long producerContext);

    @Override
    public boolean needsBlending() {
        return true;
    }

    private native void removeProducer(long system, long producerContext);
    private native void removeAllProducers(long system);

    @Override
    public void addProducer(ParticleProducer producer) {
        // Snapshot taken first so setNeedsUpdates and setHasContent run only when a value flips,
        // e.g. hasContent going true on the first add.
        boolean prevNeedsUpdates = needsUpdates();
        boolean prevHasContent = getHasContent();
        if(!producer.is3D()) {
            throw new IllegalArgumentException("Attempting to add a 2D producer to a 3D system.");
        }
        
        if(producers.size() == 0) {
            // This is the first producer, and so we use its properties
            textured = (producer.getParticleType() == ParticleProducer.PARTICLE_TYPE_SPRITE);
            if(textured) {
                setTextureArray(GLArray.DUMMY_ARRAY);
                setTexture(atlas.getTexture());
            } else {
                setTextureArray(null);
                setTexture(null);
            }
            
            int newBlendMode = producer.getBlendingMode();
            // Blend state changes only with the mode: additive sets GL_ONE for source and
            // destination of color and alpha, any other mode drops the blend-function bit from the
            // active state changes.
            if(newBlendMode != blendMode) {
                blendMode = newBlendMode;
                if(blendMode == ParticleProducer.BLENDING_MODE_ADD) {
                    getOpenGLState().setBlendFunction(GLES20.GL_ONE, GLES20.GL_ONE, GLES20.GL_ONE, GLES20.GL_ONE);
                } else {
                    setActiveOpenGLStateChanges(getActiveOpenGLStateChanges() & ~OpenGLState.MASK_BLEND_FUNC);
                }
            }
        } else {
            if(blendMode != producer.getBlendingMode()) {
                throw new IllegalArgumentException("blend mode of added producer does not match blend mode of system. (producer="+producer.getBlendingMode()+", system="+blendMode+")");
            }
            if(textured != (producer.getParticleType() == ParticleProducer.PARTICLE_TYPE_SPRITE)) {
                throw new IllegalArgumentException("particle type of added producer does not match particle type of system. (producer="+producer.getParticleType()+", system="+(textured?1:0)+")");
            }
        }
        // Remove-then-append leaves one entry per producer, though the native add is repeated for
        // a re-added producer.
        int currentIndex = producers.indexOf(producer);
        if(currentIndex != -1) {
            producers.remove(currentIndex);
        }
        producers.add(producer);
        producer.setSystem(this);
        addProducer(system, producer.getContext());
        boolean newNeedsUpdates = needsUpdates();
        if(prevNeedsUpdates != newNeedsUpdates) {
            setNeedsUpdates(newNeedsUpdates);
        }
        boolean newHasContent = getHasContent();
        if(newHasContent != prevHasContent) {
            setHasContent(newHasContent);
        }
    }

    @Override
    public void removeProducer(ParticleProducer producer) {
        // Only the native system is notified; the Java list is updated when producerRemoved
        // receives the same context.
        if(producer != null) {
            removeProducer(system, producer.getContext());
        }
    }

    @Override
    public void removeAllProducers() {
        // Leaves the Java list untouched.
        removeAllProducers(system);
    }

    @Override
    public List<ParticleProducer> getProducers() {
        // The live list is returned, so edits to it change what needsUpdates and getHasContent
        // report.
        return producers;
    }
    
    @Override
    public boolean needsUpdates() {
        // Any producer needs updates; otherwise defer to the superclass.
        if(producers.size() > 0) {
            return true;
        }
        
        return super.needsUpdates();
    }
    
    @Override
    public boolean getHasContent() {
        // Guards against producers still being null if called during superclass construction,
        // before field initializers run.
        return producers != null && producers.size() > 0;
    }

    private native void update(long system, float t);

    @Override
    public void update(float dt) {
        // Native state is advanced by dt first, then the superclass update runs.
        update(system, dt);
        super.update(dt);
    }

    private static native void invalidateTextureAtlasCache(long system);
    
    @Override
    public void setAtlas(TextureAtlas atlas) {
        // Compares references; setting the current atlas again does not invalidate the native
        // cache.
        if(this.atlas != atlas) {
            this.atlas = atlas;
            if(textured) {
                setTexture(atlas.getTexture());
            }
            invalidateTextureAtlasCache(system);
        }
    }
    
    /**
     * Starts at -1 as a not-found marker; matching producers are asked in order until one fills
     * result and returns true, and if none does the atlas sprite size fills it.
     */
    protected Size getImageSize(String imageName) {
        Size result = new Size(-1f, -1f);
        for(ParticleProducer producer: producers) {
            if(imageName.equals(producer.getTextureName())) {
                if(producer.getImageSize(result)) {
                    break;
                }
            }
        }
        if(result.width == -1f) {
            TextureAtlas.SubtextureInfo info = atlas.getInfoForSprite(imageName);
            result.width = info.width;
            result.height = info.height;
        }
        return result;
    }
    
    protected Rect getTextureRect(String imageName) {
        TextureAtlas.SubtextureInfo info = atlas.getInfoForSprite(imageName);
        // Turns corners into origin plus size, e.g. min (0.1, 0.2) and max (0.3, 0.6) yield
        // Rect(0.1, 0.2, 0.2, 0.4).
        return new Rect(info.texMinX, info.texMinY, info.texMaxX - info.texMinX, info.texMaxY - info.texMinY);
    }

    private native void render(long system);
    
    /**
     * Drops only the first producer whose context equals key, then calls the setters just for
     * values that changed, e.g. emptying the list switches hasContent off.
     */
    protected void producerRemoved(long key) {
        boolean prevNeedsUpdates = needsUpdates();
        boolean prevHasContent = getHasContent();
        for(int i=0, count = producers.size(); i<count; i++) {
            if(producers.get(i).getContext() == key) {
                producers.remove(i);
                break;
            }
        }
        boolean newNeedsUpdates = needsUpdates();
        if(prevNeedsUpdates != newNeedsUpdates) {
            setNeedsUpdates(newNeedsUpdates);
        }
        boolean newHasContent = getHasContent();
        if(newHasContent != prevHasContent) {
            setHasContent(newHasContent);
        }
    }

    @Override
    public TextureAtlas getAtlas() {
        return atlas;
    }

    @Override
    public void doRender() {
        render(system);
        // Once the native draw is done, both buffer kinds are flagged as clobbered via
        // VertexBufferObject.
        VertexBufferObject.clobberBuffers(true, true);
    }
}
