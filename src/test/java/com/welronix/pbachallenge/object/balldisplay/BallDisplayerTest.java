package com.welronix.pbachallenge.object.balldisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.bullet.linearmath.Vector3;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.object.balldisplay.BallDisplayer.BallState;
import com.welronix.pbachallenge.sounds.GameSoundsContext;
import com.welronix.pbachallenge.ui.proshop.screens.ballscreen.BallPreviewPhysicsSimulation;
import com.welronix.pbachallenge.views.BallDisplayingView;
import com.welronix.ui.Object3D;
import com.welronix.ui.particles.ParticleSystem2D;
import com.welronix.ui.particles.ParticleSystem3D;
import com.welronix.ui.view.View3D;
import com.welronix.util.Dictionary;
import com.welronix.util.Point3D;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * While the ball rolls, its displayed model is bound to the physics ball and moves with it; once
 * the roll is over it is unbound and stays where it was, while the physics ball moves on.
 */
@RunWith(RobolectricTestRunner.class)
public class BallDisplayerTest {
	/** A 3D view with only the group the ball is shown in; a plain ball uses no particles. */
	private static class BallView extends View3D implements BallDisplayingView {
		private final Object3D reflectedGroup = new Object3D();

		BallView() {
			addObject3D(reflectedGroup);
		}

		@Override public Location getAlleyLocation() { return null; }
		@Override public ParticleSystem3D getNormalParticles() { return null; }
		@Override public ParticleSystem3D getAdditiveParticles() { return null; }
		@Override public ParticleSystem3D getLineParticles() { return null; }
		@Override public ParticleSystem3D getGroundPlaneParticles() { return null; }
		@Override public ParticleSystem2D getAdditive2DGroundPlaneParticles() { return null; }
		@Override public Object3D getReflectedGroup() { return reflectedGroup; }
	}

	/** Sounds and views need the running application, as on a device. */
	@Before
	public void createApplication() {
		Robolectric.buildActivity(MainApplication.class);
	}

	private static float physicsZ(BallPreviewPhysicsSimulation simulation) {
		return simulation.getPhysicsBall().getCenterOfMassPosition(new Vector3()).components[2];
	}

	@Test
	public void followsThePhysicsBallWhileBoundAndStaysPutOnceUnbound() {
		BowlingBall ball = new BowlingBall(Dictionary.dictionaryWithObjectsAndKeys("test", "id", "Test", "name", 5f, "power"), new Dictionary());
		// The preview simulation throws the ball down the lane (towards -z) as soon as it gets it.
		BallPreviewPhysicsSimulation simulation = new BallPreviewPhysicsSimulation();
		simulation.setBowlingBall(ball);
		BallDisplayer displayer = new BallDisplayer(ball, simulation, new BallView(), new GameSoundsContext());
		displayer.setPhysics(simulation.getPhysicsBall());
		displayer.setState(BallState.SETUP);
		assertFalse(displayer.isBallBoundToPhysics());
		displayer.setState(BallState.BOWLING);
		assertTrue(displayer.isBallBoundToPhysics());

		simulation.update(0.5f);
		float rolledZ = displayer.getBallLocation(new Point3D()).z;
		assertTrue("the ball has rolled down the lane", rolledZ < -0.5f);
		assertEquals(physicsZ(simulation), rolledZ, 1e-4f);

		displayer.setState(BallState.AFTER_FINISH);
		assertFalse(displayer.isBallBoundToPhysics());
		simulation.update(0.5f);
		assertTrue("the physics ball rolls on", physicsZ(simulation) < rolledZ - 0.5f);
		assertEquals(rolledZ, displayer.getBallLocation(new Point3D()).z, 0f);
	}
}
