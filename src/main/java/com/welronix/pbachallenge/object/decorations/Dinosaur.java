/*
 * Animates a dinosaur's head and tail. The tail wags forever, the head runs an idle breathing
 * sway, and setMouthClosed switches the head to a chomp or a reopen rotation. Head actions go
 * through setCurrentHeadAction, which removes the previously tracked action from the alley and
 * adds the new one. That reaches the alley through the scene, so decorationLoaded must run before
 * setMouthClosed or the chomp callback. A chomp ends with dust particles and a sound; a reopen
 * ends back in the rewound idle action. Head, tail and both tracked actions are saved and restored
 * by key.
 */
package com.welronix.pbachallenge.object.decorations;

import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.sounds.SoundManager;
import com.welronix.pbachallenge.util.Units;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Object3D;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.Rotation3DAction;
import com.welronix.ui.objects.Model;
import com.welronix.ui.particles.ParticleProducer;
import com.welronix.ui.particles.ParticleSystem3D;

public class Dinosaur extends Object3D implements GameSceneDecoration
{
	/**
	 * Durations passed to the rotation actions. The idle sway takes the exhale time one way and
	 * the inhale time back, about 8.0 per cycle.
	 */
	private static final float DINOSAUR_INHALE_TIME = (float)Math.PI;
	private static final float DINOSAUR_EXHALE_TIME = 4.8736434f;
	private static final float DINOSAUR_TAIL_WAG_UP = 3.10f;
	private static final float DINOSAUR_TAIL_WAG_DOWN = 3;
	private static final float OPEN_MOUTH_TIME = 2;
	private static final float CHOMP_TIME = 0.1f;
	
	private GameScene gameScene;

	private Model head, tail;
	private Action headIdle;
	private Action currentHeadAction;

	boolean mouthClosed;

	public Dinosaur()
	{
		super();
		head = new Model("jurassic_head.cmdl");
		head.setPosition(Units.inchToM(-0.125f), Units.feetToM(4.388021f), Units.feetToM(-72.765625f));
		// The idle action rotates the head about X from -0.25° to 0.25° over the exhale time, then
		// back over the inhale time, eased, and repeats forever.
		headIdle = new Rotation3DAction(head,
				DINOSAUR_EXHALE_TIME, Units.degreesToRadians(-0.25f), Units.degreesToRadians(0.25f), 1, 0, 0).easeInEaseOut().then(
						new Rotation3DAction(head,
								DINOSAUR_INHALE_TIME, Units.degreesToRadians(0.25f), Units.degreesToRadians(-0.25f), 1, 0, 0).easeInEaseOut()).repeatForever();
		head.addAction(headIdle);
		currentHeadAction = headIdle;
		addObject3D(head);
		tail = new Model("jurassic_tail.cmdl");
		tail.setPosition(Units.feetToM(4.2760415f), Units.feetToM(1.8125f), Units.feetToM(-102.041664f));
		// The tail rotates about Z from 0° to 20° and back, about 6.1 per cycle, and repeats
		// forever.
		Action tailWagUp = new Rotation3DAction(tail,
				DINOSAUR_TAIL_WAG_UP, 0, Units.degreesToRadians(20), 0, 0, 1).easeInEaseOut();
		Action tailWagDown = new Rotation3DAction(tail,
				DINOSAUR_TAIL_WAG_DOWN, Units.degreesToRadians(20), 0, 0, 0, 1).easeInEaseOut();
		
		tail.addAction(tailWagUp.then(tailWagDown).repeatForever());
		addObject3D(tail);
	}

	public Dinosaur(PLStateLoader stateLoader) 
	{
		super(stateLoader);
	}	

	@Override
	public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
		super.initWithStateLoader(stateLoader);

		head = (Model) stateLoader.getSavable("head");
		tail = (Model) stateLoader.getSavable("tail");
		headIdle = (Action) stateLoader.getSavable("headIdle");
		// The current action is restored separately because it may be a chomp or reopen action
		// rather than headIdle.
		currentHeadAction = (Action) stateLoader.getSavable("currentHeadAction");
	}

	@Override
	public void saveState(PLStateSaver stateSaver) throws StateSaverException {
		super.saveState(stateSaver);
		stateSaver.putSavable("head", head);
		stateSaver.putSavable("tail", tail);
		stateSaver.putSavable("headIdle", headIdle);
		stateSaver.putSavable("currentHeadAction", currentHeadAction);
	}

	public void setMouthClosed(boolean closed)
	{
		setMouthClosed(closed, true);
	}

	public void setMouthClosed(boolean closed, boolean animated)
	{
		// Animated calls act only when the state actually changes, so repeating the same value
		// does nothing. Non-animated calls always apply.
		if(animated)
		{
			if(mouthClosed != closed)
			{			
				mouthClosed = closed;
				if (closed) 
				{
					// Starting from the head's current angle stops the chomp from jumping. For
					// example, if the idle sway has the head at -0.1°, the chomp rotates from
					// -0.1° to 5° in 0.1.
					float currentRotation = getCurrentHeadRotation();
					setCurrentHeadAction(new Rotation3DAction(head,
							CHOMP_TIME, currentRotation, Units.degreesToRadians(5), 1, 0, 0).easeIn().thenRun(this, "playChompParticles"));
				}
				else 
				{
					// Reopening rotates from 5° back to -0.25°, the idle start angle, over 2. It
					// then rewinds headIdle before making it current again.
					setCurrentHeadAction(new Rotation3DAction(head,
							OPEN_MOUTH_TIME, Units.degreesToRadians(5), Units.degreesToRadians(-0.25f), 1, 0, 0).thenRun(new Runnable() {

								public void run() {
									headIdle.rewind();
									setCurrentHeadAction(headIdle);
								}

							}));
				}
			}
		}else
		{
			mouthClosed = closed;
			if(closed)
			{
				// A non-animated close drops the head action and snaps the head to 5°, with no
				// particles or sound.
				setCurrentHeadAction(null);
				head.setRotateRad(Units.degreesToRadians(5), 1, 0, 0);
			}else
			{
				setCurrentHeadAction(headIdle);
			}
		}
	}

	public boolean getMouthClosed() 
	{
		return mouthClosed;
	}


	/**
	 * Runs when the chomp rotation finishes, adding two dust producers to the alley's normal
	 * particle system and playing the chomp sound.
	 */
	private void playChompParticles()
	{
		ParticleProducer bigDust = new ParticleProducer("dust_cloud.particle");
		bigDust.setPosition(-165.49687f, 1.5875001f, -7150.0f);
		ParticleProducer smallDust = new ParticleProducer("dust_cloud_small.particle");
		smallDust.setPosition(73.81875f, 1.5875001f, -7150.0f);
		ParticleSystem3D particles = gameScene.getAlley().getNormalParticles();
		particles.addProducer(bigDust);
		particles.addProducer(smallDust);
		SoundManager.playSoundEffect("package://jurassic.tar.gz:dinosaur_chomp.ogg");
	}

	private void setCurrentHeadAction(Action action)
	{
		// The alley is read from the scene on every call, so gameScene must already be set.
		AlleyView alley = gameScene.getAlley();
		if(currentHeadAction != null) 
		{
			alley.removeDecorationAction(currentHeadAction);
		}
		currentHeadAction = action;
		if(currentHeadAction != null)
		{
			alley.addDecorationAction(currentHeadAction);
		}
	}

	private float getCurrentHeadRotation()
	{
		float [] values = new float[9];
		head.getRotation(values);
		// For a rotation about X, element 4 is cos θ and element 7 is sin θ, so this returns the
		// signed θ. For example, -0.25° returns -0.25°.
		return (float) Math.atan2(values[7], values[4]);
	}

	@Override
	public void decorationLoaded(GameScene gameSceneParam) 
	{
		gameScene = gameSceneParam;
	}

	@Override
	public void decorationUnloaded(GameScene gameScene) {}

}
