package com.welronix.pbachallenge.object.decorations;

import android.opengl.GLES11;

import com.welronix.pbachallenge.util.TextureManager;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.ui.gl.GLBridge;
import com.welronix.ui.objects.Model;

public class Lava extends Model {

	/** A scrolling that is meant to create the illusion that the lava texture is animated */
	private float textureScroll;
	
	public Lava() {
		super("templestrike_lava.cmdl");
		setTexture(TextureManager.getTexture("lavaglow.ctx"));
	}
	
	public Lava(PLStateLoader stateLoader) {
		super(stateLoader);
	}
	
	@Override
	protected void doRender() {
		// Change to the texture matrix
		GLBridge.gl.glMatrixMode(GLES11.GL_TEXTURE);
		GLBridge.gl.glPushMatrix();
		
		// The translation goes onto the texture matrix, so textureScroll shifts the texture
		// coordinates and the model itself stays in place.
		GLBridge.gl.glTranslatef(0, textureScroll, 0);
		
		// Draw while the translated texture matrix is current. The push/pop around this keeps the
		// scroll from reaching anything drawn afterwards.
		super.doRender();
		
		// Restore the texture matrix
		GLBridge.gl.glPopMatrix();
		// And return to model-view
		GLBridge.gl.glMatrixMode(GLES11.GL_MODELVIEW);
	}

	public float getTextureScroll() {
		return textureScroll;
	}

	public void setTextureScroll(float textureScroll) {
		this.textureScroll = textureScroll;
	}
	
}
