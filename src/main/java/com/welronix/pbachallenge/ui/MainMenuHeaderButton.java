/*
 * Base class for fading menu header buttons. show fades the button in from transparent over 0.25
 * seconds, but only when it is hidden and the subclass's shouldBeVisible agrees, and it calls
 * setupForDisplay first; hide fades the button out and detaches it.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.ui.Director;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.FadeAction;

public abstract class MainMenuHeaderButton extends PBAAnimationButton implements GameScene.GameSceneView {
    private boolean onScreen;
    protected final SaveGame saveGame;
    
    public MainMenuHeaderButton(SaveGame saveGame, String animationName) {
        super(animationName);
        this.saveGame = saveGame;
        setDisabled(false);
    }
    
    public GameScene.GameSceneLayers getGameSceneLayer() {
        return GameScene.GameSceneLayers.MENU;
    }
    
    public void show() {
        if (!onScreen && shouldBeVisible()) {
            if (getSuperview() == null) {
            	// Attaching is posted to the main thread, so onScreen and the fade are set before
            	// the button is actually in the scene.
            	Director.runOnMainThread("show", () -> saveGame.gameScene.addSubview(this));
            }
            onScreen = true;
            setInteractionEnabled(true);

            removeAllActions();
            setupForDisplay();
            setOpacity(0);
            addAction(new FadeAction(this, 0.25f, 1));
        }
    }
    
    public void hide() {
        
        // Unlike show, hide runs unconditionally and drops any pending fade first.
        onScreen = false;
        setInteractionEnabled(false);
        removeAllActions();
        addAction(new FadeAction(this, 0.25f, 0).then(new CommonAction.RemoveFromParentAction(this)));
    }
    
    protected abstract void setupForDisplay();
    
    protected abstract boolean shouldBeVisible();
}
