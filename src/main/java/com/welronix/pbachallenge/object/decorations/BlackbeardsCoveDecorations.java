/*
 * Builds the cove scene dressing: a water model, a caustic reflection plane, and two looping
 * waterfall particle systems. The same child tree is built whether the object is created fresh or
 * restored from saved state. Only water and caustic are saved, so setupChildrenAndParticles
 * recreates their parent and the particle systems after each load. A SetupUpdateChildrenAction
 * keeps the children updating for as long as shouldContinueToUpdateChildren finds this object
 * under the alley's decorations node. That check reads the scene, so decorationLoaded must run
 * before it.
 */
package com.welronix.pbachallenge.object.decorations;

import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.util.AlleyDecorationsHelper;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Node;
import com.welronix.ui.Object3D;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.particles.ParticleProducer;
import com.welronix.ui.particles.ParticleSystem3D;

public class BlackbeardsCoveDecorations extends Object3D implements GameSceneDecoration,
		AlleyDecorationsHelper.SetupUpdateChildrenAction.ChildUpdatable
{
	/**
	 * Set by decorationLoaded and read by shouldContinueToUpdateChildren, so it must be set before
	 * the first check.
	 */
	private GameScene gameScene;
	private Water water;
	private CausticReflection caustic;
	/**
	 * Only the no-argument constructor creates this action and attaches it.
	 */
	private AlleyDecorationsHelper.SetupUpdateChildrenAction action;
	
	public BlackbeardsCoveDecorations() 
	{
		super();
		water=new Water();		
		caustic=new CausticReflection();
		// The children are built before the update action is attached.
		setupChildrenAndParticles();	
		action = new AlleyDecorationsHelper.SetupUpdateChildrenAction(this);
		this.addAction(action);
	}
	
	@Override
	protected boolean shouldSaveChildren() 
	{
		// Children are not restored from saved state; initWithStateLoader rebuilds them, and only
		// water and caustic are written explicitly.
		return false;
	}

	@Override
	public void decorationLoaded(GameScene gameSceneParam) 
	{
		gameScene = gameSceneParam;
	}
	
	/*
	 * We want this to be updated while we are part of the alley's decorations
	 */
	@Override
	public boolean shouldContinueToUpdateChildren() 
	{
		AlleyView alley = gameScene.getAlley();
		Node currentNode = this;
		// Walks from this node up through its parents and returns true as soon as one equals the
		// decorations node. It returns false after passing the root, whose parent is null. For
		// example, if this object's parent is the decorations node, the second step returns true.
		while(currentNode != null)
		{
			Node decorationsNode = alley.getDecorations();
			if(decorationsNode == currentNode)
			{
				return true;
			}else
			{
				currentNode = currentNode.getParentNode();
			}
		}
		return false;
	}
	
	public BlackbeardsCoveDecorations(PLStateLoader stateLoader) 
	{
		super(stateLoader);
	}	
	
	@Override
	public boolean updateChildren(float deltaTime)
	{
		return super.updateChildren(deltaTime);
	}
	
	@Override
	public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException 
	{
		super.initWithStateLoader(stateLoader);
		// Water and caustic must be restored before setupChildrenAndParticles attaches them to the
		// tree.
		water=(Water) stateLoader.getSavable("water");
		caustic=(CausticReflection) stateLoader.getSavable("caustic");
		setupChildrenAndParticles();
	}
	
	void setupChildrenAndParticles()
	{
		Object3D waterParent = new Object3D();
		// Depth writes are turned off for this parent, which holds the caustic plane and both
		// particle systems.
		waterParent.getOpenGLState().setDepthMask(false);
		this.addObject3D(waterParent);
		waterParent.addObject3D(caustic);
		
		TextureAtlas particles = TextureAtlas.getAtlasNamed("particles.atlas");
		
		// Water is attached directly to this object rather than to waterParent, so the depth-mask
		// change does not apply to it.
		addObject3D(water);
		ParticleSystem3D mistParticles = new ParticleSystem3D();
		mistParticles.setAtlas(particles);
		waterParent.addObject3D(mistParticles);
		// Both systems use a uniform scale of 0.002, so producer positions are in scaled local
		// units. For example, an x of 3110.59 lands at about 6.22 in the parent's space.
		mistParticles.setScale(0.002f);
		
		ParticleSystem3D waterParticles=new ParticleSystem3D();
		waterParticles.setAtlas(particles);
		waterParent.addObject3D(waterParticles);
		waterParticles.setScale(0.002f);
		
		ParticleProducer waterfall_mist=new ParticleProducer("waterfall_mist.particle");
		waterfall_mist.setLoops(true);
		waterfall_mist.setPosition(3110.5918f, 0.0f, -12500.0f);
		mistParticles.addProducer(waterfall_mist);		
		
		ParticleProducer waterfall=new ParticleProducer("waterfall.particle");
		waterfall.setLoops(true);
		waterfall.setPosition(3050.0f, 2000.0f, -12750.0f);		
		waterParticles.addProducer(waterfall);		
		
	}	
	
	@Override
	public void saveState(PLStateSaver stateSaver) throws StateSaverException 
	{
		// The keys written here match the ones read in initWithStateLoader.
		super.saveState(stateSaver);
		stateSaver.putSavable("water", water);
		stateSaver.putSavable("caustic",caustic);
	}
	
	@Override
	public void decorationUnloaded(GameScene gameScene) {}

}
