package com.welronix.pbachallenge.object.balldisplay;

import com.welronix.pbachallenge.bullet.collision.narrowphase.Manifold;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.Pins;
import com.welronix.pbachallenge.gamedata.ResourceLoader;
import com.welronix.pbachallenge.object.BumpMapPhysicsBoundModel;
import com.welronix.pbachallenge.object.PhysicsBoundModel;
import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.pbachallenge.object.programconfig.StandardBumpMapLightingConfig;
import com.welronix.pbachallenge.object.programconfig.StandardLightingConfig;
import com.welronix.pbachallenge.physics.Ball;
import com.welronix.pbachallenge.physics.BowlingSimulation;
import com.welronix.pbachallenge.physics.PhysicsSimulation;
import com.welronix.pbachallenge.physics.Pin;
import com.welronix.pbachallenge.sounds.GameSoundsContext;
import com.welronix.pbachallenge.ui.BallBounceAction;
import com.welronix.pbachallenge.views.BallDisplayingView;
import com.welronix.ui.gl.Texture2D;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point3D;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows one bowling ball through its life in a BallDisplayingView: the model with its textures,
 * lighting and components, the particles, and the sounds of the roll. The owner moves it through
 * the BallState values; while rolling, the model is bound to the physics ball and follows it.
 * Subclasses add the displays of the special balls.
 */
public class BallDisplayer {
	/**
	 * The display state of the ball. Every state a ball can be seen in has a hidden alias, in
	 * which it behaves the same but is not shown.
	 */
	public enum BallState {
		/** Not in the view yet. */
		NOT_ADDED,
		/** Being added; shown at the setup position like SETUP. */
		ADDING,
		/** Hovering at the setup position, waiting to be thrown. */
		SETUP,
		/** Rolling down the lane, following the physics ball. */
		BOWLING,
		/** Rolling in a gutter. */
		IN_GUTTER,
		/** Rolling on after its first contact with a pin. */
		AFTER_HIT_PINS,
		/** Gone into the pit; neither shown nor following the physics. */
		AFTER_FINISH,
		/** Being removed; shown at the setup position like SETUP. */
		REMOVING,
		/** Taken out of the view for good. */
		DISPOSED,
		ADDING_HIDDEN(ADDING),
		SETUP_HIDDEN(SETUP),
		BOWLING_HIDDEN(BOWLING),
		IN_GUTTER_HIDDEN(IN_GUTTER),
		AFTER_HIT_PINS_HIDDEN(AFTER_HIT_PINS),
		AFTER_FINISH_HIDDEN(AFTER_FINISH),
		REMOVING_HIDDEN(REMOVING);

		private final BallState shownState;
		private BallState hiddenState;

		BallState() {
			shownState = this;
			hiddenState = this;
		}

		BallState(BallState shownState) {
			this.shownState = shownState;
			this.hiddenState = this;
			shownState.hiddenState = this;
		}

		/**
		 * Returns the hidden alias of this state, or with false the plain state. NOT_ADDED and
		 * DISPOSED are their own aliases.
		 */
		public BallState getStateHidden(boolean hidden) {
			return hidden ? hiddenState : shownState;
		}
	}

	/**
	 * Particle definitions that resolve to no displayer are left out.
	 */
	private final List<Dictionary> particleDefinitions = new ArrayList<Dictionary>();
	private final Map<PhysicsBoundModel, List<BallParticleDisplayerManager.BallParticleDisplayer>> particleSources = new LinkedHashMap<PhysicsBoundModel, List<BallParticleDisplayerManager.BallParticleDisplayer>>();
	private final List<BallComponent> components = new ArrayList<BallComponent>();
	private static final boolean[] TEMP_PINS = new boolean[10];

	protected BowlingBall ball;
	protected PhysicsSimulation simulation;
	protected BallDisplayingView alley;
	protected GameSoundsContext sounds;
	protected Ball physics;
	protected BumpMapPhysicsBoundModel model;
	protected ResourceLoader.PhysicsModelResourceLoader modelLoader;

	private ResourceLoader.TextureResourceLoader textureLoader, bumpMapLoader, specMapLoader;
	private BallState state = BallState.NOT_ADDED;
	private float setupPosition;
	private boolean ballVisible;
	private Ball boundPhysics;
	private BallBounceAction bounceAction;
	private Ball.BallPinContactListener pinContactListener;

	/**
	 * Creates a displayer for a ball in play. It starts in NOT_ADDED.
	 */
	public BallDisplayer(BowlingBall ball, PhysicsSimulation simulation, BallDisplayingView view, GameSoundsContext sounds) {
		initAfterLoading(ball, simulation, view, sounds);
	}

	/**
	 * Restores a displayer from what saveData wrote. initAfterLoading must follow.
	 */
	public BallDisplayer(Dictionary data) {
		state = BallState.valueOf(data.getString("state"));
		setupPosition = data.getFloat("setupPosition");
	}

	/**
	 * Builds the model, particles and components, then puts the model where the current state
	 * wants it. The state hooks are not called here, because a subclass sets up its own parts
	 * after this returns.
	 */
	public void initAfterLoading(BowlingBall ball, PhysicsSimulation simulation, BallDisplayingView view, GameSoundsContext sounds) {
		this.ball = ball;
		this.simulation = simulation;
		this.alley = view;
		this.sounds = sounds;

		textureLoader = new ResourceLoader.TextureResourceLoader(ball.getTextureName(), "ball_house.ctx");
		bumpMapLoader = ball.getBumpMapName() == null ? null : new ResourceLoader.TextureResourceLoader(ball.getBumpMapName(), (Texture2D) null);
		specMapLoader = ball.getSpecMapName() == null ? null : new ResourceLoader.TextureResourceLoader(ball.getSpecMapName(), (Texture2D) null);
		for (ResourceLoader.TextureResourceLoader loader : new ResourceLoader.TextureResourceLoader[] { textureLoader, bumpMapLoader, specMapLoader }) {
			if (loader != null)
				NotificationCenter.getDefaultCenter().addObserver(this, "texturesChanged", ResourceLoader.LOADED_RESOURCE_CHANGED_NOTIFICATION, loader);
		}
		// The loaded model arrives textured and lit, so every getResource caller gets it ready.
		modelLoader = new ResourceLoader.PhysicsModelResourceLoader(ball.getCustomModel(), "ball.cmdl", ball.getBallModelClass()) {
			@Override
			protected BumpMapPhysicsBoundModel loadResource(String resourceName) {
				BumpMapPhysicsBoundModel loaded = super.loadResource(resourceName);
				applyTextures(loaded);
				return loaded;
			}
		};
		model = modelLoader.getResource();

		addParticleDefinitions(ball.getParticles());
		Location location = view.getAlleyLocation();
		if (location != null)
			addParticleDefinitions(location.getExtraBallParticles());
		addParticleSource(model);

		List<Dictionary> componentConfigs = ball.getComponents();
		if (componentConfigs != null) {
			for (Dictionary config : componentConfigs)
				addComponent(config);
		}

		NotificationCenter.getDefaultCenter().addObserver(this, "ballEnteredGutter", BowlingSimulation.GUTTER_BALL_NOTIFICATION, simulation);

		if (isInView(state))
			alley.getReflectedGroup().addObject3D(model);
		ballVisible = isShown(state);
		model.setVisible(ballVisible);
		updateBounce();
		if (isBoundState(state))
			bind();
		if (state.getStateHidden(false) == BallState.BOWLING)
			setListeningForPins(true);
	}

	/**
	 * A component names its class under "java"; it needs a public constructor taking its
	 * configuration and this displayer. One that cannot be built is logged and left out.
	 */
	private void addComponent(Dictionary config) {
		String className = config.getString("java");
		try {
			BallComponent component = (BallComponent) Class.forName(className).getConstructor(Dictionary.class, BallDisplayer.class).newInstance(config, this);
			component.willAddToModel(model);
			model.addObject3D(component);
			component.didAddToModel(model);
			components.add(component);
		} catch (Exception e) {
			Log.e("Unable to create ball component %s", e, className);
		}
	}

	private void applyTextures(BumpMapPhysicsBoundModel target) {
		target.setTexture(textureLoader.getResource());
		target.setBumpMapTexture(bumpMapLoader == null ? null : bumpMapLoader.getResource());
		target.setSpecMapTexture(specMapLoader == null ? null : specMapLoader.getResource());
		setupShader(target);
	}

	/**
	 * The notification center calls this by name when a better texture of this ball has loaded.
	 */
	void texturesChanged(Notification notification) {
		applyTextures(model);
	}

	/**
	 * Gives a ball model the lighting program that fits its bump and spec maps, lit with the
	 * ball's colours where it has them and the location's ball colours otherwise. The ball's
	 * ambient colour replaces the location's only when the ball overrides the venue's ambient
	 * luminosity.
	 */
	protected void setupShader(BumpMapPhysicsBoundModel target) {
		boolean bumpMap = target.getBumpMapTexture() != null;
		boolean specMap = target.getSpecMapTexture() != null;
		ShaderManager.ShaderProgramType type;
		if (bumpMap)
			type = specMap ? ShaderManager.ShaderProgramType.STANDARD_BUMP_SPEC_MAP_LIGHTING : ShaderManager.ShaderProgramType.STANDARD_BUMP_MAP_LIGHTING;
		else
			type = specMap ? ShaderManager.ShaderProgramType.STANDARD_SPEC_MAP_LIGHTING : ShaderManager.ShaderProgramType.STANDARD_LIGHTING;
		StandardLightingConfig config = (StandardLightingConfig) ShaderManager.getInstance().createConfigForProgram(type);
		Location location = alley.getAlleyLocation();
		if (location != null) {
			config.setDiffuseColor(location.getBallDiffuseColor());
			config.setAmbientColor(location.getBallAmbientColor());
			config.setSpecularColor(location.getBallSpecularColor());
		}
		if (ball.getDiffuseColor() != null)
			config.setDiffuseColor(ball.getDiffuseColor());
		if (ball.getSpecularColor() != null)
			config.setSpecularColor(ball.getSpecularColor());
		if (ball.getAmbientColor() != null && (location == null || ball.getOverrideVenueAmbientLuminosity()))
			config.setAmbientColor(ball.getAmbientColor());
		// A shininess of -1 (not set) gives the config's default.
		config.setShininess(ball.getShininess());
		if (bumpMap)
			((StandardBumpMapLightingConfig) config).setBumpMapHeight(ball.getBumpHeight());
		target.setCustomProgram(ShaderManager.getInstance().getProgram(type));
		target.setCustomProgramConfig(config);
	}

	/**
	 * True while this displayer fits its ball; a plain ball's displayer fits only a ball with no
	 * special type.
	 */
	public boolean isValid() {
		return ball.getSpecialType() == BowlingBall.SpecialType.NONE;
	}

	public BallState getState() {
		return state;
	}

	/**
	 * Moves the ball to a new state. Setting the current state again does nothing.
	 */
	public void setState(BallState newState) {
		if (newState != state) {
			BallState oldState = state;
			state = newState;
			stateDidChange(oldState, newState);
		}
	}

	/**
	 * Brings the display in line with the new state: the model in or out of the view, shown or
	 * hidden, bound to the physics or hovering at the setup position, the roll sounds, and the
	 * particles and components told of the change. Subclasses call this from their overrides.
	 */
	protected void stateDidChange(BallState oldState, BallState newState) {
		BallState oldBase = oldState.getStateHidden(false);
		BallState newBase = newState.getStateHidden(false);

		if (isInView(newState)) {
			if (model.getParentNode() == null)
				alley.getReflectedGroup().addObject3D(model);
		} else {
			model.removeFromParent();
		}
		if (isBoundState(newState))
			bindToPhysics();
		else
			unbindFromPhysics();
		updateBounce();
		setBallVisible(isShown(newState));

		if (newBase == BallState.BOWLING && oldBase != BallState.BOWLING)
			ball.getSounds().ballRolled(sounds);
		if (newBase == BallState.IN_GUTTER && oldBase != BallState.IN_GUTTER)
			ball.getSounds().ballEnteredGutter(sounds);
		setListeningForPins(newBase == BallState.BOWLING);

		for (List<BallParticleDisplayerManager.BallParticleDisplayer> displayers : particleSources.values()) {
			for (BallParticleDisplayerManager.BallParticleDisplayer displayer : displayers)
				displayer.ballTransitionedState(oldState, newState);
		}
		for (BallComponent component : components)
			component.ballTransitionedState(oldState, newState);

		if (newState == BallState.DISPOSED) {
			for (BallComponent component : components) {
				component.willRemoveFromModel(model);
				component.removeFromParent();
				component.didRemoveFromModel(model);
			}
			components.clear();
			NotificationCenter.getDefaultCenter().removeObserver(this);
		}
	}

	private static boolean isInView(BallState state) {
		return state != BallState.NOT_ADDED && state != BallState.DISPOSED;
	}

	private static boolean isShown(BallState state) {
		switch (state) {
		case ADDING:
		case SETUP:
		case BOWLING:
		case IN_GUTTER:
		case AFTER_HIT_PINS:
		case REMOVING:
			return true;
		default:
			return false;
		}
	}

	private static boolean isBoundState(BallState state) {
		BallState base = state.getStateHidden(false);
		return base == BallState.BOWLING || base == BallState.IN_GUTTER || base == BallState.AFTER_HIT_PINS;
	}

	/**
	 * While waiting to be thrown (ADDING, SETUP or REMOVING) the ball hovers at the setup position.
	 */
	private void updateBounce() {
		BallState base = state.getStateHidden(false);
		boolean bounce = base == BallState.ADDING || base == BallState.SETUP || base == BallState.REMOVING;
		if (bounce && bounceAction == null) {
			bounceAction = new BallBounceAction(model, this);
			bounceAction.update(0);
			alley.addAction(bounceAction);
		} else if (!bounce && bounceAction != null) {
			alley.removeAction(bounceAction);
			bounceAction = null;
		}
	}

	/**
	 * The model takes the physics ball's pose and hands its motion state to it, so each physics
	 * step moves the model.
	 */
	private void bindToPhysics() {
		if (bind())
			ballBoundToPhysicsDidChange(true);
	}

	private boolean bind() {
		if (boundPhysics != null || physics == null)
			return false;
		boundPhysics = physics;
		model.updateFromPhysics(physics);
		physics.setMotionState(model.getMotionState(true));
		return true;
	}

	private void unbindFromPhysics() {
		if (boundPhysics != null) {
			boundPhysics.setMotionState(null);
			boundPhysics = null;
			ballBoundToPhysicsDidChange(false);
		}
	}

	/**
	 * True while the model follows the physics ball.
	 */
	public boolean isBallBoundToPhysics() {
		return boundPhysics != null;
	}

	/**
	 * Called when the model starts or stops following the physics ball.
	 */
	protected void ballBoundToPhysicsDidChange(boolean boundToPhysics) {
	}

	public Ball getPhysics() {
		return physics;
	}

	/**
	 * Sets the physics ball to follow while rolling. A model bound to the old ball is bound to the
	 * new one instead.
	 */
	public void setPhysics(Ball newPhysics) {
		if (newPhysics != physics) {
			boolean listening = pinContactListener != null;
			setListeningForPins(false);
			unbindFromPhysics();
			physics = newPhysics;
			if (model != null && isBoundState(state))
				bindToPhysics();
			setListeningForPins(listening);
		}
	}

	/**
	 * The first contact of the rolling ball with a pin moves it to AFTER_HIT_PINS and plays a
	 * sound sized by the standing pins connected to the pin hit.
	 */
	private void setListeningForPins(boolean listen) {
		if (listen && pinContactListener == null && physics != null) {
			pinContactListener = new Ball.BallPinContactListener() {
				@Override
				public void contacted(PhysicsSimulation simulation, Manifold[] manifolds) {
					setListeningForPins(false);
					setState(BallState.AFTER_HIT_PINS.getStateHidden(state != state.getStateHidden(false)));
					sendParticleEvent(BallParticleDisplayerManager.Timing.ON_HIT_PINS);
					ball.getSounds().playSoundForHittingPins(countPinsHit(simulation, manifolds[0]), sounds);
				}
			};
			physics.addContactListener(pinContactListener);
		} else if (!listen && pinContactListener != null) {
			physics.removeContactListener(pinContactListener);
			pinContactListener = null;
		}
	}

	/**
	 * Counts the standing pins connected to the pin hit, from the first pin of its row on. Rows
	 * start at pins 0, 1, 3 and 6, so hitting pin 4 counts connected pins 3 to 9.
	 */
	private static int countPinsHit(PhysicsSimulation simulation, Manifold manifold) {
		Pin pin = manifold.body0() instanceof Pin ? (Pin) manifold.body0() : (Pin) manifold.body1();
		int index = pin.getPinIndex();
		int connected = Pins.standingPinsConnectedToPin(Pins.intToBools(simulation.getStandingPins(), TEMP_PINS), index);
		int rowStart = index >= 6 ? 6 : index >= 3 ? 3 : index >= 1 ? 1 : 0;
		int sum = 0;
		for (int i = rowStart; i < 10; i++) {
			if (Pins.getPin(connected, i))
				sum++;
		}
		return sum;
	}

	/**
	 * The notification center calls this by name when the simulation reports a gutter ball.
	 */
	void ballEnteredGutter(Notification notification) {
		if (state.getStateHidden(false) == BallState.BOWLING)
			setState(BallState.IN_GUTTER.getStateHidden(state != BallState.BOWLING));
	}

	public boolean isBallVisible() {
		return ballVisible;
	}

	/**
	 * Shows or hides the ball. The next state change sets it again from the state.
	 */
	public void setBallVisible(boolean visible) {
		if (visible != ballVisible) {
			ballVisible = visible;
			model.setVisible(visible);
			ballVisibleDidChange(visible);
		}
	}

	/**
	 * Called when the ball is shown or hidden.
	 */
	protected void ballVisibleDidChange(boolean ballVisible) {
	}

	/**
	 * The x position on the foul line where the ball waits to be thrown.
	 */
	public float getSetupPosition() {
		return setupPosition;
	}

	public void setSetupPosition(float position) {
		setupPosition = position;
	}

	/**
	 * Copies the ball's position into result and returns it.
	 */
	public Point3D getBallLocation(Point3D result) {
		return model.getWorldPosition(result);
	}

	/**
	 * Adds a particle effect (a definition as the ball's "particles" list holds them) to every
	 * particle source of the ball.
	 */
	protected void addParticleDefinition(Dictionary definition) {
		particleDefinitions.add(definition);
		for (Map.Entry<PhysicsBoundModel, List<BallParticleDisplayerManager.BallParticleDisplayer>> source : particleSources.entrySet())
			addParticleDisplayer(source.getKey(), definition, source.getValue());
	}

	private void addParticleDefinitions(List<Dictionary> definitions) {
		if (definitions != null) {
			for (Dictionary definition : definitions)
				addParticleDefinition(definition);
		}
	}

	private void addParticleDisplayer(PhysicsBoundModel source, Dictionary definition, List<BallParticleDisplayerManager.BallParticleDisplayer> displayers) {
		BallParticleDisplayerManager.BallParticleDisplayer displayer = BallParticleDisplayerManager.makeBallParticleDisplayer(source, alley, definition);
		if (displayer != null) {
			displayers.add(displayer);
			displayer.ballTransitionedState(BallState.NOT_ADDED, state);
		}
	}

	/**
	 * Makes a model emit the ball's particles, as the split halves do.
	 */
	protected void addParticleSource(PhysicsBoundModel source) {
		if (!particleSources.containsKey(source)) {
			List<BallParticleDisplayerManager.BallParticleDisplayer> displayers = new ArrayList<BallParticleDisplayerManager.BallParticleDisplayer>();
			particleSources.put(source, displayers);
			for (Dictionary definition : particleDefinitions)
				addParticleDisplayer(source, definition, displayers);
		}
	}

	/**
	 * Stops a model's particles; those already emitted live out their lives.
	 */
	protected void removeParticleSource(PhysicsBoundModel source) {
		List<BallParticleDisplayerManager.BallParticleDisplayer> displayers = particleSources.remove(source);
		if (displayers != null) {
			for (BallParticleDisplayerManager.BallParticleDisplayer displayer : displayers)
				displayer.ballTransitionedState(state, BallState.DISPOSED);
		}
	}

	/**
	 * Sends a one-time particle event (pin hit, explosion) to all particles.
	 */
	protected void sendParticleEvent(BallParticleDisplayerManager.Timing timing) {
		for (List<BallParticleDisplayerManager.BallParticleDisplayer> displayers : particleSources.values()) {
			for (BallParticleDisplayerManager.BallParticleDisplayer displayer : displayers)
				displayer.sendEvent(timing);
		}
	}

	/**
	 * The preview has moved its physics ball back and swapped its particle systems: the model
	 * catches up with the ball, then the components and particles start over from there.
	 */
	public void teleportBallBackwards() {
		if (boundPhysics != null) {
			model.updateFromPhysics(boundPhysics);
			model.getMotionState(true);
		}
		for (BallComponent component : components)
			component.teleportBackwardsForPreview();
		for (List<BallParticleDisplayerManager.BallParticleDisplayer> displayers : particleSources.values()) {
			for (BallParticleDisplayerManager.BallParticleDisplayer displayer : displayers)
				displayer.swapSystemForPreview();
		}
	}

	/**
	 * Writes what the Dictionary constructor reads back.
	 */
	public void saveData(Dictionary dictionary) {
		dictionary.putString("state", state.name());
		dictionary.putFloat("setupPosition", setupPosition);
	}
}
