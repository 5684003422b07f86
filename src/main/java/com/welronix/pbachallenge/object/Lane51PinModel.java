/*
 * Plays a timed shader effect on a pin model. rematerialize() swaps in the LANE_51_PIN program and
 * its config and turns blending on. update() feeds the config a time normalized over two seconds
 * and restores the base program once that time passes. While the effect runs, render() binds a
 * noise texture on texture unit 1.
 */
package com.welronix.pbachallenge.object;

import android.opengl.GLES11;

import com.welronix.pbachallenge.object.programconfig.Lane51PinConfig;
import com.welronix.pbachallenge.util.TextureManager;
import com.welronix.ui.gl.GLBridge;
import com.welronix.ui.gl.Program;
import com.welronix.ui.gl.Texture2D;
import com.welronix.ui.view.View3D;

public class Lane51PinModel extends PinModel
{
	private boolean rematerializing;
	private Program materializingProgram;
	private Lane51PinConfig materializingConfig;
	private float rematerializingTime;
	private Texture2D noiseTexture;
	
	private static final float TOTAL_MATERIALIZE_TIME = 2;

	public Lane51PinModel(View3D view, String directory)
	{
		super(view, directory);
		noiseTexture = TextureManager.getTexture("package://lane51_v2.tar.gz:lane51_noise.jpg");
		materializingProgram = ShaderManager.getInstance().getProgram(ShaderManager.ShaderProgramType.LANE_51_PIN);
		materializingConfig = (Lane51PinConfig)ShaderManager.getInstance().createConfigForProgram(ShaderManager.ShaderProgramType.LANE_51_PIN);
	}
	
	public Lane51PinConfig getMaterializingConfig()
	{
		return materializingConfig;
	}
	
	public void rematerialize()
	{
		// Calls setNeedsUpdates only if needsUpdates changed, which turns updates on for a model
		// that was idle. Calling this during the effect restarts it from time 0.
		boolean didNeedUpdates = needsUpdates();
		rematerializing = true;
		
		setCustomProgram(materializingProgram);
		setCustomProgramConfig(materializingConfig);
		materializingConfig.setTime(0);
		setBlendingEnabled(true);
		
		rematerializingTime = 0;
		if (didNeedUpdates != needsUpdates()) {
			setNeedsUpdates(!didNeedUpdates);
		}
	}
	
	@Override
	protected boolean needsUpdates()
	{
		return rematerializing || super.needsUpdates();
	}
	
	@Override
	public void update(float elapsed)
	{
		super.update(elapsed);
		
		rematerializingTime += elapsed;
		// The config time is normalized: 1 s into the 2 s effect gives 0.5, and on the last step
		// the value slightly exceeds 1.
		materializingConfig.setTime(rematerializingTime / TOTAL_MATERIALIZE_TIME);
		
		// Updates are switched off only if the base model has no other reason to keep receiving
		// them.
		if (rematerializingTime > TOTAL_MATERIALIZE_TIME)
		{
			rematerializing = false;
			setBlendingEnabled(false);
			resetProgram();
			if (!needsUpdates()) {
				setNeedsUpdates(false);
			}
		}
	}
	
	@Override
	public void render()
	{
		if (rematerializing)
		{
			// Bind the noise texture to texture unit 1, then switch back to unit 0.
			GLBridge.gl.glActiveTexture(GLES11.GL_TEXTURE1);
			noiseTexture.bind();
			// Making unit 0 active again means texture binds in super.render() go to unit 0 rather
			// than the noise unit.
			GLBridge.gl.glActiveTexture(GLES11.GL_TEXTURE0);
		}
		super.render();
	}
}
