/*
 * Builds atlas objects from model files. Each file is converted once into float position, normal
 * and texture arrays plus a short index array, which later instances with the same path share.
 * getModelInfo loads and repacks the file, copies its native-order bytes into those arrays, and
 * caches them by path. The private constructor hands the arrays to AtlasObject.
 */
package com.welronix.ui.objects;

import com.welronix.util.Log;
import com.welronix.util.WeakValueHashMap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AtlasModel extends AtlasObject {
	private static class ModelInfo {
		float[] positionData;
		float[] normalData;
		float[] textureData;
		short[] indexData;
	}
	
	private static WeakValueHashMap<String, ModelInfo> modelInfo = new WeakValueHashMap<String, ModelInfo>();
	
	public AtlasModel(String filePath, AtlasObjectGroup atlasGroup, String uniqueID) {
		this(getModelInfo(filePath), atlasGroup, uniqueID);
	}
	
	private static ModelInfo getModelInfo(String filePath) {
		// The lock makes concurrent callers for one path wait for a single load instead of
		// repeating it.
		synchronized (modelInfo) {
			ModelInfo result = modelInfo.get(filePath);
			if (result == null) {
				ModelFile model = ModelFile.load(filePath);
				// A failed load is logged and not cached, so a later instance with the same path
				// tries the file again.
				if (model == null) {
					Log.tagW("AtlasModel", "Couldn't find model: %s.  Trouble ahead!", filePath);
					return null;
				}
				model = model.repack(0, (model.hasPositionData) ? 3 : 0, (model.hasPositionData) ? 3 : 0, 0, (model.hasNormalData) ? 3 : 0, (model.hasNormalData) ? 3 : 0, 0, (model.hasTextureData) ? 2 : 0, (model.hasTextureData) ? 3 : 0, 0, 1.0F, 1.0F, 2, false);
				result = new ModelInfo();
				
				if (model.hasPositionData) {
					// Each array is sized vertexCount times the repacked per-vertex size and
					// filled from native-order bytes.
					result.positionData = new float[model.vertexCount * model.positionSize];
					ByteBuffer.wrap(model.getPositionData()).order(ByteOrder.nativeOrder()).asFloatBuffer().get(result.positionData);
				}
				if (model.hasNormalData) {
					result.normalData = new float[model.vertexCount * model.normalSize];
					ByteBuffer.wrap(model.getNormalData()).order(ByteOrder.nativeOrder()).asFloatBuffer().get(result.normalData);
				}
				if (model.hasTextureData) {
					result.textureData = new float[model.vertexCount * model.textureSize];
					ByteBuffer.wrap(model.getTextureData()).order(ByteOrder.nativeOrder()).asFloatBuffer().get(result.textureData);
				}
				// The index array is built whether or not any attribute data is present.
				result.indexData = new short[model.indexCount];
				ByteBuffer.wrap(model.getIndexData()).order(ByteOrder.nativeOrder()).asShortBuffer().get(result.indexData);
				
				modelInfo.put(filePath, result);
			}
			return result;
		}
	}
	
	private AtlasModel(ModelInfo info, AtlasObjectGroup atlasGroup, String uniqueID) {
		// A null info gives empty position and index arrays and null normals and texture
		// coordinates.
		super(atlasGroup, uniqueID, (info != null) ? info.positionData : new float[0], (info != null) ? info.normalData : null, null, (info != null) ? info.textureData : null, (info != null) ? info.indexData : new short[0]);
	}
}
