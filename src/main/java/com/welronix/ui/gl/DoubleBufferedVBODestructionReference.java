/*
 * Deletes a pair of index and a pair of vertex buffer objects on the renderer thread once the
 * owner is destroyed; destroy schedules actuallyDeleteBuffers by name, and nothing is deleted when
 * the first index buffer is zero.
 */
package com.welronix.ui.gl;

import com.welronix.ui.Director;
import com.welronix.util.NativeObjectDestructionReference;
import com.welronix.util.ReflectionUtils;

public class DoubleBufferedVBODestructionReference extends NativeObjectDestructionReference {
	int[] indexVBOs;
	int[] vertexVBOs;

	public DoubleBufferedVBODestructionReference(Object owner, int[] indexVBOs, int[] vertexVBOs) {
		super(owner, 0L, null);
		this.indexVBOs = indexVBOs;
		this.vertexVBOs = vertexVBOs;
	}

	@Override
	protected void destroy() {
		if (valid) {
			if (indexVBOs[0] != 0) {
				Director.runOnRendererThread(new ReflectionUtils.MethodRunner(this, "actuallyDeleteBuffers"));
			}
			// Cleared so a repeated destroy schedules no second deletion.
			valid = false;
		}
	}

	// Invoked by name through ReflectionUtils.MethodRunner.
	@SuppressWarnings("unused")
	private void actuallyDeleteBuffers() {
		// Reads slots 0 and 1 of each array, so both arrays need at least two entries.
		int[] vbos = new int[] { indexVBOs[0], indexVBOs[1], vertexVBOs[0], vertexVBOs[1], };
		if (vbos[0] != 0)
			GLBridge.gl.glDeleteBuffers(4, vbos, 0);
	}
}
