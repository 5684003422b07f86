/*
 * Draws an indexed triangle mesh whose vertex and index data come from a model file, uploaded
 * through two vertex buffer objects. The first model built for a file name loads the file and is
 * cached; later models with that name share its buffers, bounds and scale. Building the GL array
 * descriptors is deferred to a runnable that the next render() runs once and then clears. After a
 * context loss, the same mechanism rebuilds those descriptors against the array buffer's current
 * name. Bounds, index count and the type bitmask are set once at load and only read afterwards.
 */
package com.welronix.ui.objects;

import android.opengl.GLES11;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.ui.Object3D;
import com.welronix.ui.gl.GLArray;
import com.welronix.ui.gl.GLBridge;
import com.welronix.ui.gl.VertexBufferObject;
import com.welronix.util.Log;
import com.welronix.util.WeakValueHashMap;

import java.nio.Buffer;

/**
 * Renders an indexed mesh loaded from a model file. Models can be used interchangeably with any Object3D.
 */
public class Model extends Object3D implements Director.ContextLostListener {
	private static WeakValueHashMap<String, Model> cache;
	private float minX, maxX;
	private float minY, maxY;
	private float minZ, maxZ;
	private int type;
	private Runnable finishInitialization;
	private VertexBufferObject arrayBuffer;
	private int indexCount;
	private int indexType;
	private float scaleFactor;
	private Model originalModel;
	private String name;
	
	/**
	 * Initializes the statics for the class.
	 */
	public static void initStatics() {
		// The memory warning hook calls flushCache, which does its work while holding the class
		// lock, the same lock the filename constructor takes.
		cache = new WeakValueHashMap<String, Model>();
		ConcreteApplication.getConcreteApplication().runOnMemoryWarning(new Runnable() {
			public void run() {
				flushCache();
			}
		});
	}
	
	private static void flushCache() {
		synchronized(Model.class) {
		}
	}
	
    /**
     * Creates a new Model. If a model file named filename doesn't already exist in the cache, it will be loaded
     * from the disk.
     *
     * @param filename The filename of the model to create.
     */
    public Model(String filename) { 
    	// The lock covers both the cache lookup and the insert, so two threads creating the same
    	// file name cannot both load it from disk.
    	synchronized(Model.class) {
    		Model model = cache.get(filename);
    		if (model == null) {
    			if (!loadFromFile(filename))
    				throw new RuntimeException("Couldn't load model file " + filename + ".");
    			// Only the instance that loaded the file is stored, so later instances copy from
    			// it and keep it as their originalModel.
    			cache.put(filename, this);
    		} else
    			if (!loadFromModel(model))
    				throw new RuntimeException("Unable to load model from existing model: " + model);
    	}
    }
    
    protected Model() {}
    
    protected Model(PLStateLoader loader) {
    	super(loader);
    }
    
    public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
    	// A model is restored by the name it was saved under, and its data comes from the cache or
    	// the disk. Base state is read last, so values it restores are applied after the mesh
    	// setup.
    	String name = loader.getString("name");
    	if (cache.containsKey(name)) {
    		if (!loadFromModel(cache.get(name)))
				throw new StateSaverException("Unable to load model from cache: " + name);
    	} else if (!loadFromFile(name))
			throw new StateSaverException("Unable to load model from disk: " + name);
    	super.initWithStateLoader(loader);
    }
    
    public void saveState(PLStateSaver saver) throws StateSaverException {
    	super.saveState(saver);
    	saver.put("name", name);
    }
    
    /**
     * Repacks the file so that positions, then normals, then texture coordinates sit in one
     * interleaved vertex, each part padded to a 4-byte boundary. The final offset becomes the
     * stride. For example, 12 bytes of positions, 3 of normals and 4 of texture coordinates give
     * offsets 0, 12 and 16 and a stride of 20. Returns null when the file is not found.
     */
    private static ModelFile loadModelFile(String name) {
    	ModelFile mf = ModelFile.load(name);
		if (mf == null) {
			Log.tagW("Model", "Couldn't find file: %s", name);
			return null;
		}
		float textureScale = mf.textureScaleFactor;
		int vSize = mf.positionSize, nSize = mf.normalSize, tSize = mf.textureSize;
		int vType = mf.positionType, nType = mf.normalType, tType = mf.textureType;
		int offset = 0;
		// A missing attribute keeps the offset the file gave it, because it takes up no space in
		// the packed vertex.
		int vOffset = offset, nOffset = mf.normalOffset, tOffset = mf.textureOffset;
		offset += roundUpTo4(vSize * ModelFile.DATA_TYPE_TO_SIZE_ARRAY[vType]);
		if (nType != ModelFile.DATA_TYPE_NONE) {
			nOffset = offset;
			offset += roundUpTo4(nSize * ModelFile.DATA_TYPE_TO_SIZE_ARRAY[nType]);
		}
		if (tType != ModelFile.DATA_TYPE_NONE) {
			tOffset = offset;
			offset += roundUpTo4(tSize * ModelFile.DATA_TYPE_TO_SIZE_ARRAY[tType]);
		}
		mf = mf.repack(offset, vSize, vType, vOffset, nSize, nType, nOffset, tSize, tType, tOffset, mf.positionScaleFactor, textureScale, 2, true);
		return mf;
    }
    
	private boolean loadFromFile(String name) {
		this.name = name;
		// The type bitmask is rebuilt from the file: 0x1 means positions, 0x2 normals and 0x4
		// texture coordinates. Both the deferred steps and contextLost test these bits.
		type = 0x0;
		ModelFile mf = loadModelFile(name);
		if (mf == null)
			return false;
		
		int vSize = mf.positionSize, nSize = mf.normalSize, tSize = mf.textureSize;
		int vType = mf.positionType, nType = mf.normalType, tType = mf.textureType;
		int vOffset = mf.positionOffset, nOffset = mf.normalOffset, tOffset = mf.textureOffset;
		
		int stride = mf.vertexSize;
		float textureScale = mf.textureScaleFactor;
		
		// The providers can reload the file if the buffers need their data again.
		indexType = GLES11.GL_UNSIGNED_SHORT;
		indexCount = mf.indexCount;
		
		scaleFactor = mf.positionScaleFactor;
		// The providers hold the file and its name, which lets a buffer drop its data and later
		// reload it from disk.
		arrayBuffer = new VertexBufferObject(ModelFileDataProvider.vertexDataProvider(mf, name), GLES11.GL_ARRAY_BUFFER);
		setElementArrayBuffer(new VertexBufferObject(ModelFileDataProvider.indexDataProvider(mf, name), GLES11.GL_ELEMENT_ARRAY_BUFFER));
		
		if (scaleFactor != 0)
			setScale(scaleFactor);
		
		if (mf.hasPositionData) {
			type |= 0x1;
		}
		if (mf.hasNormalData) {
			type |= 0x2;
		}
		if (mf.hasTextureData) {
			type |= 0x4;
			setTextureScale(textureScale);
		}
		// Arrays are built on first render, not here, because they need
		// arrayBuffer.getBufferName(), which is read only when the runnable runs. All three arrays
		// share one stride and buffer, with different offsets.
		finishInitialization = new Runnable() {
			public void run() {
				if ((type & 0x1) != 0) {
					setVertexArray(new GLArray(vSize, glTypeFromFormat(vType), stride, vOffset, arrayBuffer.getBufferName()));
				}
				
				if ((type & 0x2) != 0) {
					setNormalArray(new GLArray(nSize, glTypeFromFormat(nType), stride, nOffset, arrayBuffer.getBufferName()));
				}
				
				if ((type & 0x4) != 0) {
					setTextureArray(new GLArray(tSize, glTypeFromFormat(tType), stride, tOffset, arrayBuffer.getBufferName()));
				}
			}
		};
		
		Director.addContextLostListener(this);
		minX = mf.getMinX();
		maxX = mf.getMaxX();
		minY = mf.getMinY();
		maxY = mf.getMaxY();
		minZ = mf.getMinZ();
		maxZ = mf.getMaxZ();
		
		return true;
	}
	
	/**
	 * If a step is still pending, there is nothing to redo, because that step reads the buffer
	 * name when it runs. A copy first takes the original's current arrays so that the rebuild
	 * below has descriptors to read.
	 */
	public void contextLost() {
		// a pending step still builds its arrays against the buffer name it reads when it runs
		if (finishInitialization != null)
			return;
		if (originalModel != null) {
			setVertexArray(originalModel.getVertexArray());
			setNormalArray(originalModel.getNormalArray());
			setTextureArray(originalModel.getTextureArray());
		}
		// on the next render, rebuild the existing arrays against the array buffer's current name
		finishInitialization = new Runnable() {
			public void run() {
				if ((type & 0x1) != 0) {
					GLArray vArray = getVertexArray();
					setVertexArray(new GLArray(vArray.size, vArray.type, vArray.stride, vArray.offset, arrayBuffer.getBufferName()));
				}
				if ((type & 0x2) != 0) {
					GLArray nArray = getNormalArray();
					setNormalArray(new GLArray(nArray.size, nArray.type, nArray.stride, nArray.offset, arrayBuffer.getBufferName()));
				}
				if ((type & 0x4) != 0) {
					GLArray tArray = getTextureArray();
					setTextureArray(new GLArray(tArray.size, tArray.type, tArray.stride, tArray.offset, arrayBuffer.getBufferName()));
				}
			}
		};
	}
	
	/**
	 * Shares the original's vertex and element buffers rather than loading new ones. Always
	 * returns true.
	 */
	private boolean loadFromModel(Model model) {
		type = model.type;
		arrayBuffer = model.arrayBuffer;
		setElementArrayBuffer(model.getElementArrayBuffer());
		indexCount = model.indexCount;
		scaleFactor = model.scaleFactor;
		
		if (scaleFactor != 0)
			setScale(scaleFactor);
		
		// The original's pending step runs first, so its arrays exist before they are copied into
		// this model.
		finishInitialization = new Runnable() {
			public void run() {
				originalModel.finishInitialization();
				setTextureScale(originalModel.getTextureScale());
				setTextureArray(originalModel.getTextureArray());
				setNormalArray(originalModel.getNormalArray());
				setVertexArray(originalModel.getVertexArray());
			}
		};
		indexType = model.indexType;
		name = model.name;
		minX = model.minX;
		maxX = model.maxX;
		minY = model.minY;
		maxY = model.maxY;
		minZ = model.minZ;
		maxZ = model.maxZ;
		originalModel = model;
		
		Director.addContextLostListener(this);
		
		return true;
	}
	
	public float getMaxZ() {
		return maxZ;
	}
	
	public float getMinZ() {
		return minZ;
	}
	
	public float getMaxY() {
		return maxY;
	}
	
	public float getMinY() {
		return minY;
	}
	
	public float getMaxX() {
		return maxX;
	}
	
	public float getMinX() {
		return minX;
	}
	
	/**
	 * Runs the pending step at most once. Clearing it afterwards is what lets contextLost queue a
	 * new one.
	 */
	private void finishInitialization() {
		if (finishInitialization != null) {
			finishInitialization.run();
			finishInitialization = null;
		}
	}
	
	public void render() {
		if (finishInitialization != null)
			finishInitialization();
		super.render();
	}
	
	@Override
	protected void doRender() {
		GLBridge.gl.prepareToDraw();
		
		// Draws indexCount unsigned-short indices as triangles, starting at offset 0 of the
		// element buffer attached in load.
		GLBridge.gl.glDrawElements(GLES11.GL_TRIANGLES, indexCount, indexType, 0);
	}
	
	protected float getVertexScaleFactor() {
		return scaleFactor;
	}
	
	public VertexBufferObject getArrayBuffer() {
		return arrayBuffer;
	}
	
	public int getType() {
		return type;
	}
	
	public String toString() {
		return super.toString() + "; Model: {Name: " + name + "}";
	}
	
	// maps a model file data format to GL_SHORT, GL_FLOAT or GL_BYTE
	private static int glTypeFromFormat(int format) {
		switch (format) {
			case ModelFile.DATA_TYPE_SHORT: return GLES11.GL_SHORT;
			case ModelFile.DATA_TYPE_FLOAT: return GLES11.GL_FLOAT;
			default: return GLES11.GL_BYTE;
		}
	}
	
	/**
	 * Rounds up to the next multiple of 4: 5 becomes 7 | 0 + 1 = 8, while 8 and 0 are returned
	 * unchanged.
	 */
	private static int roundUpTo4(int value) {
		if ((value & 0x3) != 0)
			return ((value) | 0x3) + 1;
		else
			return value;
	}
	
	@Override
	protected boolean getHasContent() {
		return true;
	}

	/**
	 * Supplies a VertexBufferObject with either the packed vertex data or the index data of one
	 * file, chosen by forVertices.
	 */
	private static class ModelFileDataProvider implements VertexBufferObject.DataProvider {
		private ModelFile file;
		private boolean forVertices;
		private String name;
		
		private ModelFileDataProvider(ModelFile file, String name, boolean forVertices) {
			this.file = file;
			this.forVertices = forVertices;
			this.name = name;
		}
		
		public static ModelFileDataProvider vertexDataProvider(ModelFile file, String name) {
			return new ModelFileDataProvider(file, name, true);
		}
		
		public static ModelFileDataProvider indexDataProvider(ModelFile file, String name) {
			return new ModelFileDataProvider(file, name, false);
		}
		
		public Buffer getBuffer() {
			if (forVertices)
				return file.getVertexBuffer();
			else
				return file.getIndexBuffer();
		}
		
		public int getBufferSize() {
			// The size is per-element bytes times count; for example, a 20-byte vertex times 100
			// vertices gives 2000 bytes.
			int size = forVertices ? file.vertexSize : file.indexSize;
			int count = forVertices ? file.vertexCount : file.indexCount;
			return size * count;
		}
		
		public void load() {
			// After an unload the file is read and repacked again by name, so the data matches the
			// layout the arrays were built with.
			if (file == null)
				file = loadModelFile(name);
		}
		
		public void unload() {
			file = null;
		}
		
		public int getUsageHint() {
			return GLES11.GL_STATIC_DRAW;
		}
	}
}
