/*
 * Builds a tropical scene decoration from two children: a palm model drawn with a
 * transparent-cutout shader, and a TropicalWater surface with blending off. The shader setup must
 * run whenever the palms reference is assigned. That happens in the default constructor and again
 * after the palms are restored from saved state, because this class saves only the palms
 * reference.
 */
package com.welronix.pbachallenge.object.decorations;

import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.pbachallenge.util.TextureManager;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Object3D;
import com.welronix.ui.OpenGLState;
import com.welronix.ui.gl.BitmapTextureDataProvider;
import com.welronix.ui.gl.Texture2D;
import com.welronix.ui.objects.Model;

public class TropicalDecorations extends Object3D {
	
	private Object3D palms;
	
	public TropicalDecorations() {
		palms = new Model("package://tropical_v2.tar.gz:tropical_palms.cmdl");
		Texture2D tex = TextureManager.getTexture("package://tropical_v2.tar.gz:tropical_trans.ctx", BitmapTextureDataProvider.Format.AUTO, "package://tropical_v2.tar.gz:tropical_trans.ctx");
		palms.setTexture(tex);
		
		// Culling is turned off so back-facing polygons of the palm model are drawn as well.
		palms.getOpenGLState().setCullingMode(OpenGLState.CullingMode.NONE);
		addObject3D(palms);
		
		TropicalWater water = new TropicalWater();
		water.setBlendingEnabled(false);
		addObject3D(water);
		
		setupPalmsProgram();
	}

	private void setupPalmsProgram() {
		// The cutout program and a new config for it come from the shared ShaderManager, and
		// blending stays off for the palms.
		palms.setCustomProgram(ShaderManager.getInstance().getProgram(ShaderManager.ShaderProgramType.TRANSPARENT_CUTOUT));
		palms.setCustomProgramConfig(ShaderManager.getInstance().createConfigForProgram(ShaderManager.ShaderProgramType.TRANSPARENT_CUTOUT));
		palms.setBlendingEnabled(false);
	}
	
	public TropicalDecorations(PLStateLoader stateLoader) {
		super(stateLoader);
	}
	
	@Override
	public boolean updateChildren(float timeDelta) {
		return super.updateChildren(timeDelta);
	}
	
	@Override
	public void initWithStateLoader(PLStateLoader stateLoader)
			throws StateSaverException {
		super.initWithStateLoader(stateLoader);
		// The palms child is looked up by its saved key so that the shader setup below applies to
		// the restored instance.
		palms = (Object3D) stateLoader.getSavable("palms");
		
		setupPalmsProgram();
	}

	@Override
	public void saveState(PLStateSaver stateSaver) throws StateSaverException {
		super.saveState(stateSaver);
		stateSaver.putSavable("palms", palms);
	}
}
