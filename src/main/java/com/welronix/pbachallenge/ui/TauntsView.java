/*
 * Shows the in-game taunt overlay: the opponent's name and picture, the local player's emote menu,
 * and the opponent's incoming emotes, all drawn from one loaded animation. Game code switches the
 * overlay between sequences with the two setters, which rebuild the sequence name in
 * updateSequence. Taunts from the opponent arrive as notifications and are played by repointing
 * named animation elements. Local emote buttons call back into this view; the private delegate
 * loads custom subviews and moves each animation element from its transition sequence to its
 * resting sequence as sequences finish. Both sent and received taunts are capped at
 * MAX_TAUNTS_PER_GAME.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.RemotePlayer;
import com.welronix.pbachallenge.game.TauntStyle;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.animation.AnimationViewCommonDelegate;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;

public class TauntsView extends View implements GameScene.GameSceneView
{
    /**
     * Caps both directions: a received taunt past this count is ignored, and once this many have
     * been sent the emote menu goes to its disabled state.
     */
    private static final int MAX_TAUNTS_PER_GAME = 20;

    private PlayerImageView opponentImage;
    private Player localPlayer;
    private Player opponent;
    private Animation animation;
    private AnimationView animationView;
    private TauntsViewAnimationDelegate delegate;
    private AnimationButton showEmotesButton;
    private boolean localPlayerTurn;
    private boolean ballQuickSelectorVisible;
    private int tauntsSent;
    private int tauntsReceived;

    public TauntsView(Player localPlayer, Player opponent)
    {
        super();

        this.localPlayer = localPlayer;
        this.opponent = opponent;
        this.animation = Animation.load("tauntUI.animation");
        // Sets the name text in every sequence, so it stays correct whichever turn sequence is
        // shown later.
        AnimationUtils.setPropertyInAllSequences(this.animation, "opponentName", AnimationSequence.Property.TEXT, opponent.getName());

        // Buttons inside the animation invoke their actions on this view.
        animationView = new AnimationView();
        // The delegate supplies the player pictures and the shared emote button, and chains
        // finished sequences into their resting states.
        delegate = new TauntsViewAnimationDelegate();
        animationView.setDelegate(delegate);
        delegate.setButtonTarget(this);

        // We'll anchor the uppper-right corner of the animation at the upper-right corner of the screen.
        AnimationSequence yourTurn = animation.getSequence("UI_yourTurn");

        // Force the animation to be no smaller than the screen.
        animation.stretchAnimation(Math.max(Director.screenSize.width - yourTurn.getWidth(), 0), Math.max(Director.screenSize.height - yourTurn.getHeight(), 0));
        animationView.setSequence(yourTurn);

        setPositionAndSize(0, 0, Director.screenSize.width, Director.screenSize.height);
        addSubview(animationView);
        // With anchor (1, 0) placed at (screen width, 0), the animation's top-right corner sits on
        // the screen's top-right corner.
        animationView.setAnchorPoint(1, 0);
        animationView.setPosition(Director.screenSize.width, 0);

        // Start on the local player's turn with the ball selector shown.
        localPlayerTurn = true;
        ballQuickSelectorVisible = true;
        
        // Only taunt notifications whose sender is this opponent reach tauntReceived.
        NotificationCenter.getDefaultCenter().addObserver(this, "tauntReceived", "PBARemotePlayerReceivedTaunt", opponent);
    }

    public GameScene.GameSceneLayers getGameSceneLayer()
    {
        // Places the overlay in the same layer as the pause button.
        return GameScene.GameSceneLayers.PAUSE_BUTTON;
    }

    public void setLocalPlayerTurn(boolean localPlayerTurn)
    {
        // Only a real change calls updateSequence, so repeated calls with the same value do not
        // reset the sequence.
        if (this.localPlayerTurn != localPlayerTurn)
        {
            this.localPlayerTurn = localPlayerTurn;
            updateSequence();
        }
    }

    public void setBallQuickSelectorVisible(boolean visible)
    {
        if (ballQuickSelectorVisible != visible)
        {
            ballQuickSelectorVisible = visible;
            updateSequence();
        }
    }

    private void updateSequence()
    {
        // Builds one of three names: when it is not the local player's turn, the ball selector
        // flag is ignored and the opponent's turn sequence is used.
        String sequenceName = "UI_";

        if (localPlayerTurn)
        {
            if (ballQuickSelectorVisible)
                sequenceName += "yourTurn";
            else
                sequenceName += "yourTurn_noBalls";
        }
        else
        {
            sequenceName += "opponentsTurn";
        }
        animationView.setSequence(animation.getSequence(sequenceName));
    }

    @SuppressWarnings("unused")
    private void tauntReceived(Notification notification)
    {
        // The counter goes up before the check, so the first 20 taunts are shown and the 21st and
        // later are dropped.
        ++tauntsReceived;
        if (tauntsReceived > MAX_TAUNTS_PER_GAME)
            return;
        
        Dictionary info = notification.getUserInfo();
        // Expects the notification's user info to carry the style under the key "taunt".
        TauntStyle taunt = (TauntStyle)(info.get("taunt"));
        showOpponentTaunt(taunt);
    }

    private static String getSequenceName(TauntStyle taunt)
    {
        switch (taunt)
        {
            case ANGRY:
                return "angerAnimation";
            case SAD:
                return "sadAnimation";
            case CELEBRATE:
                return "celebratoryAnimation";
            default:
                // Any style other than the three named ones plays the shocked animation.
                return "shockedAnimation";
        }
    }
    
    private static String getIconName(TauntStyle taunt)
    {
        switch (taunt)
        {
            case ANGRY:
                return "emote_Angry.ctx";
            case SAD:
                return "emote_Sad.ctx";
            case CELEBRATE:
                return "emote_Celebratory.ctx";
            default:
                // As with the sequence names, any unnamed style falls back to the shocked icon.
                return "emote_Shocked.ctx";
        }
    }
    
    private void showOpponentTaunt(TauntStyle taunt)
    {
        // Point the opponentEmote animation at the taunt's sequence, then start playing
        // the opponentEmote sequence.
        AnimationUtils.setProperty(animation, "opponentEmote", "opponentEmoteAnimation", AnimationSequence.Property.SEQUENCE_NAME, getSequenceName(taunt));
        AnimationUtils.setPropertyInAllSequences(animation, "opponentEmote", AnimationSequence.Property.SEQUENCE_NAME, "opponentEmote");
    }
    
    /**
     * showEmotes, hideEmotes and emote have no callers in this class; they run as actions of
     * buttons inside the animation, through the button target set in the constructor.
     */
    private void showEmotes()
    {
        AnimationUtils.setPropertyInAllSequences(animation, "player", AnimationSequence.Property.SEQUENCE_NAME, "collapsed2expanded");
    }

    private void hideEmotes()
    {
        AnimationUtils.setPropertyInAllSequences(animation, "player", AnimationSequence.Property.SEQUENCE_NAME, "expanded2collapsed");
    }

    /**
     * Sends one taunt: counts it, locks the show-emotes button, plays the player's move into the
     * emoting state, loads the matching emote animation and sends the style to the opponent.
     */
    private void emote(AbstractButton<AnimationButton> button)
    {
        ++tauntsSent;
        // The button stays disabled until the player's emote finishes; didFinishSequence
        // re-enables it after one second, or never once the cap is reached.
        showEmotesButton.setDisabled(true);
        showEmotesButton.forceStateChange();
        AnimationUtils.setPropertyInAllSequences(animation, "player", AnimationSequence.Property.SEQUENCE_NAME, "expanded2emoting");
        
        // The button's tag holds the style number, which configureAnimationButton takes from the
        // suffix of the button's identifier.
        TauntStyle taunt = TauntStyle.fromInt(button.tag);
        AnimationUtils.setProperty(animation, "playerEmote", "playerEmoteAnimation", AnimationSequence.Property.SEQUENCE_NAME, getSequenceName(taunt));
        
        RemotePlayer.sendTaunt(taunt);
    }
    
    @Override
    public Node hitTest(float x, float y)
    {
        // A hit on the overlay itself or on its full-screen animation view returns null, so
        // touches on empty areas fall through to the layers below; only the subviews, such as
        // buttons, take touches.
        Node result = super.hitTest(x, y);
        if (result == this || result == animationView)
            return null;
        return result;
    }
    
    private class TauntsViewAnimationDelegate extends AnimationDelegate
    {
        @Override
        public View willLoadView(AnimationView animationView, AnimatedViewInfo viewInfo)
        {
            // One opponent picture is created and reused each time a sequence loads this element.
            if (viewInfo.getIdentifier().equals("opponentImage"))
            {
                if (opponentImage == null)
                {
                    opponentImage = new PlayerImageView();
                    opponentImage.setPlayer(opponent);
                }
                return opponentImage;
            }
            else if (viewInfo.getIdentifier().equals("profileImage"))
            {
                // A new profile picture is made on every load, unlike the cached opponent picture.
                PlayerImageView profileImage = new PlayerImageView();
                profileImage.setPlayer(localPlayer);
                return profileImage;
            }
            else if (viewInfo.getIdentifier().equals("ShowEmotesButton"))
            {
                // Returning the same button each time keeps the showEmotesButton field pointing at
                // the button that emote disables.
                if (showEmotesButton == null)
                    showEmotesButton = new PBAAnimationButton();
                return showEmotesButton;
            }
            return super.willLoadView(animationView, viewInfo);
        }

        @Override
        public View didLoadView(AnimationView animationView, View view, AnimatedViewInfo viewInfo)
        {
            // The opponent element does not respond to touches.
            if (viewInfo.getIdentifier().equals("opponent"))
                view.setInteractionEnabled(false);
            return null;
        }

        @Override
        public void didFinishSequence(AnimationView animationView, AnimationSequence sequence)
        {
            // Each transition sequence is followed by its resting sequence: collapsed2expanded
            // ends in expanded, expanded2collapsed in collapsed, and expanded2emoting in emoting.
            if (sequence.getName().equals("collapsed2expanded"))
                AnimationUtils.setPropertyInAllSequences(animation, "player", AnimationSequence.Property.SEQUENCE_NAME, "expanded");
            else if (sequence.getName().equals("expanded2collapsed"))
                AnimationUtils.setPropertyInAllSequences(animation, "player", AnimationSequence.Property.SEQUENCE_NAME, "collapsed");
            else if (sequence.getName().equals("expanded2emoting"))
                AnimationUtils.setPropertyInAllSequences(animation, "player", AnimationSequence.Property.SEQUENCE_NAME, "emoting");
            else if (sequence.getName().equals("playerEmote"))
            {
                // After the 20th send, tauntsSent is 20 and the test fails, so the menu switches
                // to disabled and the button is never enabled again.
                if (tauntsSent < MAX_TAUNTS_PER_GAME)
                {
                    AnimationUtils.setPropertyInAllSequences(animation, "player", AnimationSequence.Property.SEQUENCE_NAME, "collapsed");
                    // The button turns back on one second after the menu collapses.
                    Director.runOnMainThread("didFinishSequence", new Runnable() {
                        public void run()
                        {
                            showEmotesButton.setDisabled(false);
                        }
                    }, 1.0f);
                }
                else
                    AnimationUtils.setPropertyInAllSequences(animation, "player", AnimationSequence.Property.SEQUENCE_NAME, "disabled");
            }
            else if (sequence.getName().equals("opponentEmote"))
                AnimationUtils.setPropertyInAllSequences(animation, "opponentEmote", AnimationSequence.Property.SEQUENCE_NAME, "opponentEmoteIdle");
        }

        @Override
        protected void configureAnimationButton(AnimationView animationView, AnimatedViewInfo viewInfo, AnimationButton button, Dictionary attributes, String buttonName)
        {
            if (viewInfo.getIdentifier().startsWith("emoteButton"))
            {
                // The style number is read from the text after "emoteButton": "emoteButton2" gives
                // 2, and a suffix that is not a number gives the default 0.
                TauntStyle taunt = TauntStyle.fromInt(PropertyListFetcher.convertToInt(viewInfo.getIdentifier().substring("emoteButton".length()), 0));
                String iconName = getIconName(taunt);
                // Each emote button gets its own freshly loaded copy of the button animation, so
                // changing one icon does not affect the others.
                Animation emoteAnimation = Animation.load("button_emote.animation");
                // Replaces the template's angry icon image with this button's icon.
                AnimationUtils.addSubstituteImage(emoteAnimation, "emote_Angry.ctx", iconName);
                AnimationUtils.setPropertyInAllSequences(emoteAnimation, "icon", AnimationSequence.Property.IMAGE_NAME, iconName);
                button.setAnimation(emoteAnimation);
            }
            else if (buttonName.equals("button_showEmotes") || buttonName.equals("button_hideEmotes"))
            {
                ((PBAAnimationButton)button).getDelegate().setViewCreator("profileImage", new AnimationViewCommonDelegate.CustomViewCreator() {
                    // Inside the show and hide buttons, the profileImage element is shown as the
                    // local player's picture.
                    public View create(AnimationViewCommonDelegate delegate, String subViewName, Dictionary viewInfo, AnimationView animationView, AnimatedViewInfo animatedViewInfo)
                    {
                        PlayerImageView profileImage = new PlayerImageView();
                        profileImage.setPlayer(localPlayer);
                        return profileImage;
                    }
                });

                super.configureAnimationButton(animationView, viewInfo, button, attributes, buttonName);
            }
            else
                super.configureAnimationButton(animationView, viewInfo, button, attributes, buttonName);
        }
    }
}
