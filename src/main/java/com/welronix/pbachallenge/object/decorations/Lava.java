package com.welronix.pbachallenge.object.decorations;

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
		GLBridge.gl.glMatrixMode(5890);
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
		GLBridge.gl.glMatrixMode(5888);
	}

	public float getTextureScroll() {
		return textureScroll;
	}

	public void setTextureScroll(float textureScroll) {
		this.textureScroll = textureScroll;
	}
	
}
