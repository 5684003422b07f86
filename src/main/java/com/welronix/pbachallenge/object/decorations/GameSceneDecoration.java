package com.welronix.pbachallenge.object.decorations;

import com.welronix.pbachallenge.scene.GameScene;

/**
 * A node of an alley's decorations (loaded from the file the location names) that wants to know
 * the game scene. AlleyView calls these on every such node when the decorations are loaded and
 * before they are dropped.
 */
public interface GameSceneDecoration {
	/**
	 * The decorations this node belongs to were loaded into the alley of the given scene.
	 */
	void decorationLoaded(GameScene gameScene);

	/**
	 * The decorations this node belongs to are being dropped, because another alley loads.
	 */
	void decorationUnloaded(GameScene gameScene);
}
