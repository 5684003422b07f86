/*
 * Animates a caustic light pattern on a plane by stepping through twelve single-channel textures
 * at three frames per second, cross-fading each frame into the next in a custom shader.
 * setupProgramAndLightingConfiguration loads the frames and attaches the shader config. update
 * advances frame and frameTime. doRender passes the fraction of the current frame as a blend
 * amount and binds the next frame on texture unit 1. Subclasses can change the frame set through
 * getTextureNameFormatString, or the shader through setupProgram.
 */
package com.welronix.pbachallenge.object.decorations;

import android.opengl.GLES11;

import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.pbachallenge.object.programconfig.BlackbeardsCoveWaterReflectionConfig;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.util.TextureManager;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.gl.BitmapTextureDataProvider;
import com.welronix.ui.gl.GLBridge;
import com.welronix.ui.gl.Texture2D;
import com.welronix.ui.objects.Model;

public class CausticReflection extends Model implements GameSceneDecoration
{
	private Texture2D nextTexture;
	/**
	 * Each frame lasts a third of a second.
	 */
	protected static final float TIME_PER_FRAME = 1.0f/3.0f;
	protected static final int TEXTURE_COUNT = 12;
	/**
	 * Time spent in the current frame, brought back into [0, TIME_PER_FRAME) by update; doRender
	 * divides it by TIME_PER_FRAME to get the blend fraction.
	 */
	float frameTime;
	/**
	 * Index of the frame shown as the main texture, kept in [0, TEXTURE_COUNT).
	 */
	int frame;
	public BlackbeardsCoveWaterReflectionConfig myConfig;
	private Texture2D [] textures;

	public CausticReflection(PLStateLoader stateLoader)
	{
		super(stateLoader);
		// The array must exist before setupProgramAndLightingConfiguration fills it.
		this.textures = new Texture2D[TEXTURE_COUNT];
		this.setupProgramAndLightingConfiguration();
	}
	
	
	protected CausticReflection(String modeFileUri)
	{
		super(modeFileUri);
		this.textures = new Texture2D[TEXTURE_COUNT];
		this.setupProgramAndLightingConfiguration();

		// additive blending
		this.getOpenGLState().setBlendFunction(GLES11.GL_ONE, GLES11.GL_ONE, GLES11.GL_ONE, GLES11.GL_ONE);
	}
	
	public CausticReflection()
	{
		this("blackbeardscove_causticplane.cmdl");
	}
	
	@Override
	public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException 
	{
		super.initWithStateLoader(stateLoader);
		this.setupProgramAndLightingConfiguration();		
	}	

	@Override
	public void saveState(PLStateSaver stateSaver) throws StateSaverException
	{
		super.saveState(stateSaver);
	}	

	void setupProgramAndLightingConfiguration()
	{
		String textureNameFormatString = getTextureNameFormatString();
		for (int i = 0; i < CausticReflection.TEXTURE_COUNT; i++)
		{
			// The %d is replaced with the index 0 through 11; for example, i = 3 loads the name
			// ending in caustic3.ctx.
			String textureName = String.format(textureNameFormatString, i);
			this.textures[i] = TextureManager.getTexture(textureName, BitmapTextureDataProvider.Format.L8);
		}
		
		// The plane starts on frame 0 blending toward frame 1, which matches the zero defaults of
		// frame and frameTime.
		this.setTexture(this.textures[0]);
		this.nextTexture = this.textures[1];
		this.setupProgram();
	}

	protected void setupProgram()
	{
		this.setCustomProgram(ShaderManager.getInstance().getProgram(ShaderManager.ShaderProgramType.BLACKBEARDS_COVE_CAUSTIC_REFLECTION));
		this.myConfig=(BlackbeardsCoveWaterReflectionConfig) ShaderManager.getInstance().createConfigForProgram(ShaderManager.ShaderProgramType.BLACKBEARDS_COVE_CAUSTIC_REFLECTION);
		this.setCustomProgramConfig(this.myConfig);
	}
	
	@Override
	protected void update(float timeFromLastFrame)
	{
		super.update(timeFromLastFrame);

		this.frameTime += timeFromLastFrame;
		// Counts the whole frames elapsed. For example, with frameTime 0 and a delta of 0.8, 0.8 /
		// 0.333 = 2.4 gives 2; frameTime becomes about 0.133, and frame advances by 2 modulo 12,
		// so frame 11 becomes 1.
		int frameDifference = (int)(this.frameTime/TIME_PER_FRAME);
		if (frameDifference > 0)
		{
			this.frameTime -= frameDifference*TIME_PER_FRAME;
			this.frame = (this.frame + frameDifference)%TEXTURE_COUNT;
			this.setTexture(this.textures[this.frame]);
			// The next frame wraps too, so frame 11 blends toward frame 0.
			this.nextTexture = this.textures[(this.frame + 1)%TEXTURE_COUNT];
		}
	}

	@Override
	protected void doRender()
	{
		// The blend fraction lies in [0, 1); for example, frameTime 0.1667 gives 0.5, an even mix
		// of the two frames. It is set before super.doRender draws.
		this.myConfig.setTextureCombineAmount(this.frameTime/TIME_PER_FRAME);
		GLBridge.gl.prepareToDraw();
		// bind the next frame to texture unit 1
		GLBridge.gl.glActiveTexture(GLES11.GL_TEXTURE1);
		GLBridge.gl.glBindTexture(GLES11.GL_TEXTURE_2D, this.nextTexture.getTextureID());
		// back to texture unit 0
		GLBridge.gl.glActiveTexture(GLES11.GL_TEXTURE0);
		super.doRender();
	}
	
	protected String getTextureNameFormatString()
	{
		return "package://caustic.tar.gz:caustic%d.ctx";
	}
	
	@Override
	protected boolean needsUpdates()
	{
		// Returns true so that update advances the animation every frame.
		return true;
	}

	@Override
	public boolean needsBlending() 
	{
		return true;	
	}


	@Override
	public void decorationLoaded(GameScene gameScene) 
	{
	}

	@Override
	public void decorationUnloaded(GameScene gameScene) {}
}
