/*
 * Uploads vertex and index data into OpenGL ES buffer objects, with the GL work done on the
 * renderer thread. A DataProvider supplies the bytes. The constructor and the refresh calls queue
 * the object in deferredLoadVBOs and post realizeDeferredLoadVBOs once per batch; that task
 * creates each buffer or uploads its dirty byte range, then restores the bindings that
 * boundBuffers recorded. Buffer names are freed through a destruction reference that queues them
 * for one batched glDeleteBuffers on the renderer thread. A lost context only forgets the name, so
 * the next use recreates the buffer.
 */
package com.welronix.ui.gl;

import android.opengl.GLES11;

import com.welronix.ui.Director;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class VertexBufferObject  implements Director.ContextLostListener {
    
	/**
	 * Subtracting this from a target gives the boundBuffers slot: GL_ARRAY_BUFFER maps to 0 and
	 * GL_ELEMENT_ARRAY_BUFFER, the next enum value, to 1, and any other target indexes out of
	 * range.
	 */
	private static final int BINDING_TARGET_INDEX_OFFSET = GLES11.GL_ARRAY_BUFFER;
	
	/**
	 * Supplies the bytes for one buffer. The constructor, refresh and realize call load before the
	 * data is read, and realize and update call unload after uploading.
	 */
	public interface DataProvider {
	    public Buffer getBuffer();
	    
	    public int getBufferSize();
	    
	    public int getUsageHint();
	    
	    public void load();
	    
	    public void unload();
	}
	
	/**
	 * Keeps the data in a direct, native-order ByteBuffer, which GL uploads need, with bufferSize
	 * counted in bytes. Its load and unload do nothing, so the data stays in memory.
	 */
	public static class BufferDataProvider implements DataProvider {
		private ByteBuffer myBuffer;
		private int bufferSize;
		private int usageHint;
		
		public BufferDataProvider(ByteBuffer b, int usageHint) {
			this.usageHint = usageHint;
			setData(b);
		}
		
		public BufferDataProvider(float[] data, int usageHint) {
			this(data, 0, data.length, usageHint);
		}
		
		public BufferDataProvider(float[] data, int offset, int count, int usageHint) {
			this.usageHint = usageHint;
			setData(data, offset, count);
		}
		
		public BufferDataProvider(short[] data, int usageHint) {
			this(data, 0, data.length, usageHint);
		}
		
		public BufferDataProvider(short[] data, int offset, int count, int usageHint) {
			this.usageHint = usageHint;
			setData(data, offset, count);
		}
		
		public BufferDataProvider(byte[] data, int usageHint) {
			this(data, 0, data.length, usageHint);
		}

		public BufferDataProvider(byte[] data, int offset, int count, int usageHint) {
			this.usageHint = usageHint;
			setData(data, offset, count);
		}
		
		public void setData(ByteBuffer b) {
			myBuffer = b;
			// The whole capacity is uploaded, whatever the buffer's position or limit.
			bufferSize = b.capacity();
		}

		public void setData(float[] data) {
			setData(data, 0, data.length);
		}
		
		public void setData(float[] data, int offset, int count) {
			// Four bytes per float, so 6 floats give a bufferSize of 24.
			bufferSize = 4 * count;
			myBuffer = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.nativeOrder());
			// Writing through a float view leaves myBuffer's own position at 0, so no rewind is
			// needed here.
			myBuffer.asFloatBuffer().put(data, offset, count);
		}
		
		public void setData(short[] data) {
			setData(data, 0, data.length);
		}
		
		public void setData(short[] data, int offset, int count) {
			bufferSize = 2 * count;
			myBuffer = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.nativeOrder());
			myBuffer.asShortBuffer().put(data, offset, count);
		}
		
		public void setData(byte[] data) {
			setData(data, 0, data.length);
		}

		public void setData(byte[] data, int offset, int count) {
			bufferSize = count;
			myBuffer = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.nativeOrder());
			myBuffer.put(data, offset, count);
			// The byte put advanced the position past the data; rewind so the upload reads from
			// the start.
			myBuffer.rewind();
		}

		@Override
		public Buffer getBuffer() {
			return myBuffer;
		}

		@Override
		public int getBufferSize() {
			return bufferSize;
		}

		@Override
		public int getUsageHint() {
			return usageHint;
		}

		@Override
		public void load() {}

		@Override
		public void unload() {}
	}
	
	/*
	 * List of VBOs that need to actually be created/filled. Fill and bind on next GL frame
	 */
	private static final List<VertexBufferObject> deferredLoadVBOs = new ArrayList<VertexBufferObject>();
	
	/*
	 * List of VBO names that need to actually be deleted.
	 */
	private static final List<Integer> deletedVBOs = new ArrayList<Integer>();
	
	/**
	 * Sentinels that clobberBuffers stores in boundBuffers to mean the binding was changed outside
	 * this class. The private constructor gives them a target but no provider or name.
	 */
	private static final VertexBufferObject unbindArrayBuffer = new VertexBufferObject(GLES11.GL_ARRAY_BUFFER);
	private static final VertexBufferObject unbindElementBuffer = new VertexBufferObject(GLES11.GL_ELEMENT_ARRAY_BUFFER);
	/**
	 * Slot 0 tracks the array target and slot 1 the element target; null means buffer 0 is bound.
	 */
	private static final VertexBufferObject[] boundBuffers = new VertexBufferObject[2];
	private DataProvider provider;
	private int bindingTarget;
	private int bufferName;
	private NativeObjectDestructionReference destructionReference;
	private int allocatedBufferSize;
	/**
	 * Pending byte range to upload. A dirtyLength of 0 means nothing is pending, and refresh reads
	 * that as "not yet queued".
	 */
	private int dirtyStart;
	private int dirtyLength;
    
    private static Runnable realizeDeferredLoadVBOs = new Runnable() {
    	public void run() {
    		// Snapshot taken before the loop, because realize(true) overwrites the slots and both
    		// realize and update leave their own buffer bound.
    		VertexBufferObject boundArray = boundBuffers[0];
    		VertexBufferObject boundElement = boundBuffers[1];
    		synchronized (deferredLoadVBOs) {
        		for (int i = 0, length = deferredLoadVBOs.size(); i < length; i++) {
        		    VertexBufferObject vbo = deferredLoadVBOs.get(i);
        		    if (vbo.bufferName == 0) {
        		        vbo.realize(true);
        		    } else if (vbo.dirtyLength != 0) {
        		        vbo.update();
        		    }
        		}
        		// Cleared under the same lock, so the next enqueue sees size 1 and posts this task
        		// again.
        		deferredLoadVBOs.clear();
    		}
    		// Restore the prior binding: a sentinel stays a sentinel with no GL call, a tracked
    		// buffer is rebound, and null binds 0.
    		if (boundArray == unbindArrayBuffer) {
    			boundBuffers[0] = unbindArrayBuffer;
    		} else if (boundArray != null) {
    			boundArray.bind();
    		} else {
    			GLBridge.gl.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
    			boundBuffers[0] = null;
    		}
    		if (boundElement == unbindElementBuffer) {
    			boundBuffers[1] = unbindElementBuffer;
    		} else if (boundElement != null) {
    			boundElement.bind();
    		} else {
    			GLBridge.gl.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, 0);
    			boundBuffers[1] = null;
    		}
    	}
    };
    
	/**
	 * Scratch array shared by realize for glGenBuffers and by vboDeleter, which enlarges it when
	 * more names are pending.
	 */
	private static int[] names = new int[1];
	
	private static final NativeObjectDestroyer bufferDestroyer = new NativeObjectDestroyer() {
		
		@Override
		public void destroy(long object) {
			synchronized (deletedVBOs) {
				// The object handle is the buffer name that realize registered, narrowed back to
				// int.
				deletedVBOs.add((int) object);
				if (deletedVBOs.size() == 1) {
					// This is the first one we've added to the list, so queue a task to delete them.
					Director.runOnRendererThread(vboDeleter);
				}
			}
		}
	};
	
	private static final Runnable vboDeleter = new Runnable() {
		
		@Override
		public void run() {
			int length;
			// Names are copied out under the lock so destroy can keep queuing while
			// glDeleteBuffers runs outside it. Only the first length entries are deleted, even
			// when names is longer.
			synchronized (deletedVBOs) {
				length = deletedVBOs.size();
				if (length > names.length) {
					names = new int[length];
				}
				for (int i = 0; i < length; i++) {
					names[i] = deletedVBOs.get(i);
				}
				deletedVBOs.clear();
			}
			GLBridge.gl.glDeleteBuffers(length, names, 0);
		}
	};
	
	private VertexBufferObject(int target) {
		bindingTarget = target;
	}

	/**
	 * No GL call is made here. The buffer is created when the queued task runs, or earlier by bind
	 * or getBufferName.
	 */
	public VertexBufferObject(DataProvider provider, int bindingTarget) {
		this.provider = provider;
		this.bindingTarget = bindingTarget;
		this.provider.load();
		Director.addContextLostListener(this);
		synchronized (deferredLoadVBOs) {
		    deferredLoadVBOs.add(this);
		    if (deferredLoadVBOs.size() == 1) {
		        Director.runOnRendererThread(realizeDeferredLoadVBOs);
		    }
		}
		
	}
	
	public DataProvider getProvider() {
		return provider;
	}
	
	public void setProvider(DataProvider provider) {
		this.provider = provider;
		refresh();
	}
	
	/**
	 * Creates the buffer on demand without changing the recorded binding, because realize(false)
	 * rebinds whatever boundBuffers held for this target.
	 */
	public int getBufferName() {
		if (bufferName == 0) {
			realize(false);
		}
		return bufferName;
	}
	
	public void bind() {
	    if (bufferName == 0) {
			realize(true);
	    }
	    boundBuffers[bindingTarget - BINDING_TARGET_INDEX_OFFSET] = this;
		GLBridge.gl.glBindBuffer(bindingTarget, bufferName);
	}
	
	public void unbind() {
	    boundBuffers[bindingTarget - BINDING_TARGET_INDEX_OFFSET] = null;
		GLBridge.gl.glBindBuffer(bindingTarget, 0);
	}
	
	/**
	 * Marks the provider's whole new size dirty. If that exceeds the allocated size, update
	 * reallocates with glBufferData instead of doing a partial upload.
	 */
	public void refresh() {
	    provider.load();
	    int newSize = provider.getBufferSize();
	    synchronized (deferredLoadVBOs) {
    	    if (dirtyLength == 0) {
    	        deferredLoadVBOs.add(this);
    	        if (deferredLoadVBOs.size() == 1) {
    	            Director.runOnRendererThread(realizeDeferredLoadVBOs);
    	        }
    	    }
    	    dirtyStart = 0;
    	    dirtyLength = newSize;
	    }
	}
	
	public void refresh(int start, int length) {
	    provider.load();
	    synchronized (deferredLoadVBOs) {
    	    if (dirtyLength == 0) {
                deferredLoadVBOs.add(this);
                if (deferredLoadVBOs.size() == 1) {
                    Director.runOnRendererThread(realizeDeferredLoadVBOs);
                }
                dirtyStart = start;
                dirtyLength = length;
    	    } else {
                // Merges into one covering span. Dirty 10..30 plus 40..50 becomes start 10, length
                // 40; clipping to a provider size of 45 then gives length 35.
                int newStart = Math.min(dirtyStart, start);
                int newEnd = Math.max(dirtyStart + dirtyLength, start + length);
                dirtyStart = newStart;
                dirtyLength = newEnd - dirtyStart;
    	    }
    	    int bufferSize = provider.getBufferSize();
    	    if (dirtyStart + dirtyLength > bufferSize) {
    	        dirtyLength = bufferSize - dirtyStart;
    	    }
	    }
	}
	
	public static VertexBufferObject getBoundBuffer(int target) {
		return boundBuffers[target - BINDING_TARGET_INDEX_OFFSET];
	}
	
	/**
	 * A sentinel slot is unbound too, binding 0; an empty slot does nothing.
	 */
	public static void unbind(int target) {
	    VertexBufferObject boundBuffer = boundBuffers[target - BINDING_TARGET_INDEX_OFFSET];
	    if (boundBuffer != null) {
	        boundBuffer.unbind();
	    }
	}

	/**
	 * Records that outside code changed these bindings, so later restores don't rebind a buffer
	 * that is no longer current.
	 */
	public static void clobberBuffers(boolean array, boolean element) {
	    if (array) {
	        boundBuffers[0] = unbindArrayBuffer;
	    }
	    if (element) {
	        boundBuffers[1] = unbindElementBuffer;
	    }
	}
	
	/**
	 * Generates the name, ties it to this object's destruction, and allocates the buffer with the
	 * provider's full data. Because the full data goes up, any pending dirty range is dropped.
	 */
	private void realize(boolean bind) {
	    if (bufferName == 0) {
    	    provider.load();
    		GLBridge.gl.glGenBuffers(1, names, 0);
    		bufferName = names[0];
    		destructionReference = new NativeObjectDestructionReference(this, bufferName, bufferDestroyer);
            GLBridge.gl.glBindBuffer(bindingTarget, bufferName);
    		allocatedBufferSize = provider.getBufferSize();
            GLBridge.gl.glBufferData(bindingTarget, allocatedBufferSize, provider.getBuffer(), provider.getUsageHint());
            // With bind set, this buffer stays bound and is recorded. Otherwise the target's
            // previous buffer is rebound, or 0 if the slot was null; a sentinel slot leaves this
            // buffer bound.
            if (bind) {
                boundBuffers[bindingTarget - BINDING_TARGET_INDEX_OFFSET] = this;
            } else if (bindingTarget == GLES11.GL_ARRAY_BUFFER) {
    		    VertexBufferObject arrayBuffer = boundBuffers[0];
    			if (arrayBuffer != null && arrayBuffer != unbindArrayBuffer) {
    				arrayBuffer.bind();
    			} else if (arrayBuffer == null) {
    				GLBridge.gl.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
    			}
    		} else {
    		    VertexBufferObject elementBuffer = boundBuffers[1];
    			if (elementBuffer != null && elementBuffer != unbindElementBuffer) {
    				elementBuffer.bind();
    			} else if (elementBuffer == null) {
    				GLBridge.gl.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, 0);
    			}
    		}
    		dirtyLength = 0;
    		provider.unload();
	    }
	}
	
	private void update() {
	    GLBridge.gl.glBindBuffer(bindingTarget, bufferName);
	    
	    // A range reaching past the allocation reallocates up to its end. For example, allocated
	    // 24 then a refresh to size 32 reallocates to 32. Otherwise only the dirty bytes are
	    // replaced, and a shrunken provider leaves the larger allocation in place.
	    if (dirtyStart + dirtyLength > allocatedBufferSize) {
	        allocatedBufferSize = dirtyStart + dirtyLength;
            GLBridge.gl.glBufferData(bindingTarget, allocatedBufferSize, provider.getBuffer(), provider.getUsageHint());
	    } else {
	        GLBridge.gl.glBufferSubData(bindingTarget, dirtyStart, dirtyLength, provider.getBuffer(), dirtyStart);
	    }
	    
	    provider.unload();
	    dirtyLength = 0;
	}

	@Override
	public void contextLost() {
	    // The old name belongs to the lost context, so it must not be deleted in the new one. The
	    // next bind or getBufferName creates a new buffer from the provider.
	    if (destructionReference != null) {
	        destructionReference.invalidate();
	        destructionReference = null;
	    }
	    bufferName = 0;
	    
	}
	
}
