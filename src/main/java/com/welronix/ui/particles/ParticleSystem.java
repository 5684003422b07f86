package com.welronix.ui.particles;

import com.welronix.ui.TextureAtlas;

import java.util.List;

/**
 * A node that draws the particles of its producers, in 2D (ParticleSystem2D) or in 3D
 * (ParticleSystem3D). Textured producers take their images from the system's atlas.
 */
public interface ParticleSystem {
	/**
	 * Start drawing the particles of a producer. The first producer decides whether the system is
	 * textured and its blending mode.
	 */
	void addProducer(ParticleProducer producer);

	void removeProducer(ParticleProducer producer);

	void removeAllProducers();

	/**
	 * @return the producers currently in the system.
	 */
	List<ParticleProducer> getProducers();

	/**
	 * Set the atlas that textured producers take their images from. It must be set before a
	 * textured producer is added.
	 */
	void setAtlas(TextureAtlas atlas);

	TextureAtlas getAtlas();

	/**
	 * Advance the particles of every producer by {@code dt} seconds.
	 */
	void update(float dt);
}
