package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.game.Pins;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationView;

public class HUD extends View implements GameScene.GameSceneView
{
	private static final String PIN_LIGHT_PREFIX = "pinLight";
	private static final String PIN_TEXT_PREFIX = "pinText";
	
	/**
	 * Indexed by pin number minus one and filled by the delegate as views are instantiated.
	 * Entries stay null until then, hence the null checks.
	 */
	private View pinLights[];
	private View pinNumbers[];
	private final SaveGame saveGame;
	private Animation animation;
	private AnimationView animationView;
	private HUDAnimationDelegate delegate;
	private int pinsDisplayed;
	
	public HUD(SaveGame saveGame)
	{
		pinLights = new View[10];
		pinNumbers = new View[10];
		this.saveGame = saveGame;
		
		animation = Animation.load("pinRack_diagram.animation", true);
		animationView = new AnimationView();
		delegate = new HUDAnimationDelegate();
		animationView.setDelegate(delegate);        
        animationView.setSequence(animation.getSequence("pinRack"));
        addSubview(animationView);
        sizeToFit();
        // Bit i of the mask is pin i, so 0x3ff covers all ten pins.
        pinsDisplayed = 0x3ff; // display all pins initially
	}
	
	public void setPinsDisplayed(int pins)
	{
		// When the mask is unchanged, the visibility loop is skipped.
		if(pinsDisplayed != pins)
		{
			pinsDisplayed = pins;
			for(int i = 0; i < 10; i++)
			{
				boolean visible = Pins.getPin(pinsDisplayed, i);
				View lightView = pinLights[i];
				if(lightView != null)
				{
					lightView.setVisible(visible);
				}
				
				View textView = pinNumbers[i];
				if(textView != null)
				{
					textView.setVisible(visible);
				}
			}
		}
	}

	public GameScene.GameSceneLayers getGameSceneLayer()
	{
		return GameScene.GameSceneLayers.HUD;
	}

	public void hide()
	{
		removeFromParent();
	}

	public void show()
	{
		// Places the HUD just below the shared top bar.
		setY(TopBar.getSharedTopBar().getHeight());
		saveGame.gameScene.addSubview(this);
	}
	
	private class HUDAnimationDelegate extends AnimationDelegate
	{
		public void applyStaticConfig(AnimationView view, AnimatedViewInfo viewInfo, View instantiatedView)
		{
			super.applyStaticConfig(view, viewInfo, instantiatedView);
			
			String identifier = viewInfo.getIdentifier();
			if(identifier.startsWith(PIN_TEXT_PREFIX))
			{
				// Identifiers end in a 1-based pin number, so pinText1 to pinText10 fill slots 0
				// to 9. A non-numeric suffix makes parseInt throw.
				int pin = Integer.parseInt(identifier.substring(PIN_TEXT_PREFIX.length())) - 1;
				pinNumbers[pin] = instantiatedView;
			}
			else if(identifier.startsWith(PIN_LIGHT_PREFIX))
			{
				int pin = Integer.parseInt(identifier.substring(PIN_LIGHT_PREFIX.length())) - 1;
				pinLights[pin] = instantiatedView;
			}
		}
	};
}
