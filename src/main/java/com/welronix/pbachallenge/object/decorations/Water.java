/*
 * Blackbeards Cove water surface: a blended model drawn with a bump-mapped lighting shader whose
 * config holds fixed light positions and colours. update accumulates elapsed time, and doRender
 * passes that time on as the bump scroll and refreshes light positions from the alley view.
 * doRender then binds the bump texture to unit 1 and draws with unit 0 active. decorationLoaded
 * must run before the first render, since the alley view is taken from the game scene.
 * reloadWaterShader swaps in a program built from shader sources in the store, copying the bundled
 * sources there on first use.
 */
package com.welronix.pbachallenge.object.decorations;

import android.opengl.GLES20;

import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.pbachallenge.object.programconfig.BlackbeardsCoveLightingConfig;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.util.TextureManager;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.system.ResourceLoader;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.gl.BitmapTextureDataProvider;
import com.welronix.ui.gl.GLBridge;
import com.welronix.ui.gl.Program;
import com.welronix.ui.gl.Shader;
import com.welronix.ui.gl.Texture2D;
import com.welronix.ui.objects.Model;
import com.welronix.util.IOUtils;
import com.welronix.util.Point3D;
import com.welronix.util.RGBAColor;

import java.io.IOException;

public class Water extends Model implements GameSceneDecoration {
	
	/**
	 * Both setupProgramAndLightingConfiguration and reloadWaterShader replace this config;
	 * doRender uses whichever instance was assigned last.
	 */
	public BlackbeardsCoveLightingConfig myConfig;
	private AlleyView displayingView;
	private GameScene gameScene;
	/**
	 * Sum of every timeDelta passed to update, used as the bump scroll time.
	 */
	float time;
	
	private Texture2D bumpTexture;

	
	public Water() {
		super("blackbeardscove_water.cmdl");
		setTexture(TextureManager.getTexture("transwater.ctx", BitmapTextureDataProvider.Format.TRANSPARENT));
		
		setupProgramAndLightingConfiguration();
	}
		
	
	public Water(PLStateLoader stateLoader) {
		super(stateLoader);
		// Setup runs here and again in initWithStateLoader, so the program, config and bump
		// texture are reassigned after the inherited state is restored.
		setupProgramAndLightingConfiguration();
	}
	
	@Override
	public void initWithStateLoader(PLStateLoader stateLoader)
			throws StateSaverException {
		super.initWithStateLoader(stateLoader);
		setupProgramAndLightingConfiguration();
	}
	
	@Override
	public void saveState(PLStateSaver stateSaver) throws StateSaverException {
		super.saveState(stateSaver);
	}
	
	@Override
	public boolean needsBlending() {
		return true;
		
	}
	
	@Override
	protected boolean needsUpdates() {
		return true;
	}
	@Override
	public void decorationLoaded(GameScene scene) {
		// The alley may not exist yet; doRender re-reads it from the stored scene while this is
		// null.
		displayingView = scene.getAlley();
		gameScene = scene;
	}
	@Override
	public void decorationUnloaded(GameScene scene) {
	}
	
	void setupProgramAndLightingConfiguration() {
		// Hook up the shader and configuration
		setCustomProgram(ShaderManager.getInstance().getProgram(ShaderManager.ShaderProgramType.BLACKBEARDS_COVE_WATER_LIGHTING));
		
		myConfig = (BlackbeardsCoveLightingConfig) ShaderManager.getInstance().createConfigForProgram(ShaderManager.ShaderProgramType.BLACKBEARDS_COVE_WATER_LIGHTING);
		setCustomProgramConfig(myConfig);
		
		bumpTexture = TextureManager.getTexture("package://blackbeardscove_v2.tar.gz:water_bump.ctx", BitmapTextureDataProvider.Format.L8);
		// Texture unit 1 here must match the GL_TEXTURE1 binding in doRender.
		myConfig.setBumpMapTexture(1);
		myConfig.setBumpMapHeight(0.09f);
		myConfig.setShininess(128);
		
		myConfig.setKeyLightPosition(new Point3D(1, 1, -5));
		myConfig.setRimLightPosition(new Point3D(-1.5f, 1, -5));
		
		myConfig.setAmbientColor(new RGBAColor(0.5f, 0.5f, 0.5f, 1));
		myConfig.setDiffuseColor(new RGBAColor(0.5f, 0.5f, 0.5f, 1));
		myConfig.setRimSpecularColor(new RGBAColor(0, .5f, .5f, 1));
		myConfig.setSpecularColor(new RGBAColor(0, .5f, .5f, 1));
	}
	
	
	@Override
	protected void update(float timeDelta) {
		time += timeDelta;
		

	}
	
	@Override
	protected void doRender() {
		// fetch the alley view again if it hasn't been set yet
		if (displayingView == null) {
			// gameScene is set only by decorationLoaded, so rendering before that call throws a
			// NullPointerException here.
			displayingView = gameScene.getAlley();
		}
		myConfig.updateLightPositions(displayingView);
		myConfig.setBumpScrollTime(time);
		GLBridge.gl.prepareToDraw();
	
		// bind the bump map to texture unit 1, then go back to unit 0
		GLBridge.gl.glActiveTexture(GLES20.GL_TEXTURE1);
		// Switching back to unit 0 before super.doRender lets the model's own texture bind there
		// without displacing the bump map on unit 1.
		GLBridge.gl.glBindTexture(GLES20.GL_TEXTURE_2D, bumpTexture.getTextureID());
		
		GLBridge.gl.glActiveTexture(GLES20.GL_TEXTURE0);
		super.doRender();
		
	}
	
	/**
	 * Reloads the water shader from water.vs and water.fs in the store,
	 * copying them there from the resources first if needed.
	 */
	public void reloadWaterShader(){
		byte[] vertexShaderData = readDataOrCopyFromResources("water.vs");
		byte[] fragmentShaderData = readDataOrCopyFromResources("water.fs");
		
		// The bytes are decoded with the platform default charset.
		String vertexShaderScript = new String(vertexShaderData);
		String fragmentShaderScript = new String(fragmentShaderData);
		// vertex shader
		Shader vertexShader = new Shader(GLES20.GL_VERTEX_SHADER, new String[]{
					vertexShaderScript
		});
		// fragment shader
		Shader fragmentShader = new Shader(GLES20.GL_FRAGMENT_SHADER, new String[]{
					fragmentShaderScript
		});
		// The first array lists the vertex attribute names and the second the uniform names for
		// the program built from the stored sources.
		Program shaderProgram = new Program(vertexShader, fragmentShader, new String[]{
			"cs_Vertex", "cs_Normal",
	            "cs_MultiTexCoord0"
	    }, new String[] {
        
                "cs_ModelViewProjectionMatrix",
                "cs_ModelViewMatrix",
                "cs_NormalMatrix",
    		
                "pba_KeyLightPosition",
        		"pba_KeyShininess",
    			"pba_RimLightPosition",
    			"pba_diffuseColor",
    			"pba_ambientColor",
    			"pba_specularColor",
    			"pba_BumpTexture",
    			"pba_BumpHeight",
    			"pba_BumpScrollTime",
    			"pba_RimShininess",
    			"pba_RimSpecularColor"

    });
		// A fresh config bound to the new program replaces the old one and gets the same bump,
		// shininess, light and colour values as the normal setup. The bump texture loaded earlier
		// is kept.
		this.myConfig = new BlackbeardsCoveLightingConfig(shaderProgram);
		setCustomProgram(shaderProgram);
		setCustomProgramConfig(myConfig);
		
		myConfig.setBumpMapTexture(1);
		myConfig.setBumpMapHeight(0.09f);
		myConfig.setShininess(128);
		
		myConfig.setKeyLightPosition(new Point3D(1, 1, -5));
		myConfig.setRimLightPosition(new Point3D(-1.5f, 1, -5));
		
		myConfig.setAmbientColor(new RGBAColor(0.5f, 0.5f, 0.5f, 1));
		myConfig.setDiffuseColor(new RGBAColor(0.5f, 0.5f, 0.5f, 1));
		myConfig.setRimSpecularColor(new RGBAColor(0, .5f, .5f, 1));
		myConfig.setSpecularColor(new RGBAColor(0, .5f, .5f, 1));
	}
	
	/**
	 * Reads a file from the store, copying it there from the resources
	 * under the same name first if it isn't there already.
	 * 
	 * @return the bytes of the file
	 */
	private byte[] readDataOrCopyFromResources(String fileName) {
		// A file already in the store takes precedence over the bundled resource, so an edited
		// copy there is what gets used.
		byte[] data = Store.readData(fileName);
		
		if (data == null) {
			try {
				data = IOUtils.streamToByteArray(ResourceLoader.getInstance().loadResourceNamed(fileName));
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The resource copy is written to the store under the same name so that later reloads
			// read it from there.
			Store.writeData(data, fileName);
		} 
		
		return data;
	}
	
	
}
