/*
 * Transparent, non-interactive view for the ALLEY layer of the game scene. Buffering is off, and
 * it requests a 24-bit depth buffer and a 1-bit stencil buffer.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.ui.view.BufferedView;

public class BufferedAlleyView extends BufferedView implements GameScene.GameSceneView {
    public BufferedAlleyView() {
        setBufferingEnabled(false);
        setOpaque(false);
        setRequiredDepthBits(24);
        setRequiredStencilBits(1);
        setInteractionEnabled(false);
    }

    @Override
    public GameScene.GameSceneLayers getGameSceneLayer() {
        return GameScene.GameSceneLayers.ALLEY;
    }
}
