/*
 * Draws a textured beam model with a custom shader whose config receives a time value cycling from
 * 0 to 1; both constructors share the texture, blending and shader setup.
 */
package com.welronix.pbachallenge.object.decorations;

import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.pbachallenge.object.programconfig.Lane51BeamConfig;
import com.welronix.pbachallenge.util.TextureManager;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.ui.gl.BitmapTextureDataProvider;
import com.welronix.ui.objects.Model;

public class Lane51Beam extends Model
{
	/**
	 * One 0-to-1 cycle takes 1 / 0.2 = 5 units of deltaTime.
	 */
	private static final float SPEED = 0.2f;
	
	private Lane51BeamConfig config;
	private float time;

	private void sharedInit()
	{
		setTexture(TextureManager.getTexture("package://lane51_v2.tar.gz:lane51_beam.jpg", BitmapTextureDataProvider.Format.L8));
		setBlendingEnabled(true);
		setCustomProgram(ShaderManager.getInstance().getProgram(ShaderManager.ShaderProgramType.LANE_51_BEAM));
		this.config = (Lane51BeamConfig) ShaderManager.getInstance().createConfigForProgram(ShaderManager.ShaderProgramType.LANE_51_BEAM);
		setCustomProgramConfig(this.config);
	}

	public Lane51Beam(PLStateLoader stateLoader)
	{
		super(stateLoader);
		sharedInit();
	}
	
	public Lane51Beam(String modelname)
	{
		super(modelname);
		sharedInit();
	}
	
	@Override
	public void update(float deltaTime)
	{
		time += deltaTime * SPEED;
		if(time > 1)
		{
			// Keeps only the fractional part: 1.04 becomes 0.04, and a large step to 2.3 becomes
			// 0.3.
			time -= (int)time;
		}
		config.setTime(time);
	}
	
	@Override
	protected boolean needsUpdates() 
	{
		// Returns true so that update advances the time every frame.
		return true;
	}
}
