package com.welronix.pbachallenge.views;

import com.welronix.pbachallenge.game.Location;
import com.welronix.ui.Object3D;
import com.welronix.ui.action.Action;
import com.welronix.ui.particles.ParticleSystem2D;
import com.welronix.ui.particles.ParticleSystem3D;

/**
 * A 3D view a BallDisplayer shows its ball in: the alley of the game, or the pro shop's preview.
 * The displayer adds its models to the reflected group, its effects to the view itself, and its
 * particles to the view's particle systems.
 */
public interface BallDisplayingView {
	/**
	 * The location whose ball lighting and extra ball particles apply; may be null while none is
	 * set.
	 */
	Location getAlleyLocation();

	ParticleSystem3D getNormalParticles();

	ParticleSystem3D getAdditiveParticles();

	ParticleSystem3D getLineParticles();

	ParticleSystem3D getGroundPlaneParticles();

	ParticleSystem2D getAdditive2DGroundPlaneParticles();

	/**
	 * The group that is drawn both normally and mirrored in the floor; balls go here.
	 */
	Object3D getReflectedGroup();

	boolean addObject3D(Object3D object);

	boolean removeObject3D(Object3D object);

	void addAction(Action action);

	void removeAction(Action action);
}
