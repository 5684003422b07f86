/*
 * Lets a ball roll view be driven by keys through a focus leaf: when the leaf gains focus,
 * focusChanged pushes this view as a key view on the game scene, resets the ball and asks the
 * window to send key events here, and when it loses focus it pops the view and calls the
 * cancelUpdates hook. updateCoordinates adds and focuses the leaf on the root layer, and
 * didMoveFromWindow re-runs focusChanged on attach. Subclasses move the ball with moveBall and
 * hand focus to other controls with switchToScreenNavigation.
 */
package com.welronix.pbachallenge.views;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.SpecialBall;
import com.welronix.pbachallenge.physics.Lane;
import com.welronix.pbachallenge.ui.InteractiveControlsTutorial;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.ui.Window;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.util.CollectionUtil;
import com.welronix.util.Log;

/**
 * Ball roll view that is controlled with keys instead of touches.
 */
public abstract class NonTouchScreenBallRollView extends BallRollView
{
   public final SaveGame saveGame;
   private FocusLeaf myItem;
   protected InteractiveControlsTutorial arrowsView;

   public NonTouchScreenBallRollView(SaveGame save, AlleyView view)
   {
      super(view);
      this.saveGame = save;
      myItem = new FocusLeaf("ballRollView");
      myItem.setView(this);
      myItem.setFocusStyle(FocusableItem.Style.INVISIBLE);
      myItem.setTarget(this);
      // The handler is given by name, so it must match the focusChanged method below.
      myItem.setOnFocusChanged("focusChanged");
      
      arrowsView = new InteractiveControlsTutorial(save, null);
   }
   
   /**
    * Move the ball across the lane.
    * 
    * @param direction The amount to move the ball by; the sign gives the direction.
    * @return true if the ball was actually moved, false if it was already at the limit in that direction.
    */
   protected boolean moveBall(float direction)
   {
      // Maps the lane-centred ball position to a 0..1 fraction: 0 gives .5, and half the lane
      // width gives 1.
      float oldPosition = (delegate.getBallPosition() / Lane.LANE_WIDTH) + .5f;
      // Each unit of direction moves 0.5% of the lane width; direction 2 from .5 gives .51.
      float newPosition = oldPosition + direction * .005f;
      if (newPosition > 1)
      {
         newPosition = 1;
      }
      else if (newPosition < 0)
      {
         newPosition = 0;
      }
      float ballPosition;
      // At an edge the clamp leaves the position unchanged, so the delegate is not called and
      // false is returned.
      if (newPosition != oldPosition)
      {
         ballPosition = Lane.LANE_WIDTH * (newPosition - .5f);
         delegate.ballPositioned(ballPosition);
         return true;
      }
      return false;
   }
   
   @Override
   public void didMoveFromWindow(Window oldWindow)
   {
      super.didMoveFromWindow(oldWindow);
      if (getWindow() != null)
      {
         // Calls focusChanged now and again after 0.6 seconds.
         this.addAction(new CallFunctionAction(this, "focusChanged").thenWait(.6f).thenRun(this, "focusChanged"));
      }
   }
   
   /**
    * Keeps pushKeyView and popKeyView paired, so repeated focus callbacks push or pop the view
    * once.
    */
   private boolean keyViewOnStack = false;
   
   private void focusChanged()
   {
      if (myItem.getHasFocus())
      {
         if (!keyViewOnStack)
         {
            saveGame.gameScene.pushKeyView(this);
            keyViewOnStack = true;
         }
         delegate.resetBall();
         Window window = getWindow();
         if (window != null)
         {
            window.setSendKeyEvents(this, true);
         }
         else
         {
            Log.w("Window null when we were asked to steal key events.");
         }
      }
      else
      {
         if (keyViewOnStack)
         {
            keyViewOnStack = false;
            saveGame.gameScene.popKeyView(this);
         }
         // Hook for subclasses to stop work such as key repeats when focus leaves.
         cancelUpdates();
      }
   }   
   
   protected void cancelUpdates()
   {
   }
   
   protected void switchToScreenNavigation()
   {
      // Below level 2 the key press is swallowed and focus stays on this view.
      if(saveGame.experienceManager.getLevel() < 2)
         return;
      
      BowlingBall ball = delegate.getBall();
      
      // The target is chosen in order: the special ball's index, then one of five favorite slots,
      // then "hud"; a ball in favorite slot 3 gives "favorite3".
      String itemName = null;
      if(ball instanceof SpecialBall)
      {
         int specialBallIndex = CollectionUtil.indexOfInstance(BowlingBall.getSpecialBalls(), ball);
         if(specialBallIndex >= 0)
         {
            itemName = "specialball" + specialBallIndex;
         }
      }
      
      if(itemName == null)
      {
         for(int i = 0; i < 5; i++)
         {
            if(ball == saveGame.favorites.getBallForSlot(i))
            {
               itemName = "favorite" + i;
               break;
            }
         }
      }
      
      if(itemName == null)
      {
         itemName = "hud";
      }
      
      FocusManager fm = FocusManager.getSharedManager();
      FocusLayer layer = fm.getCurrentLayer();
      layer.setFocus(itemName, FocusDisplayer.NavigationType.PROGRAMMATIC);
   }
   
   @Override
   public void updateCoordinates()
   {
      // The leaf is added, made default and focused each time coordinates update.
      FocusLayer layer = FocusManager.getSharedManager().getRootLayer();
      layer.addFocusItem(myItem);
      layer.setDefaultFocus(myItem);
      layer.setFocus(myItem, FocusDisplayer.NavigationType.PROGRAMMATIC, false);
   }
}
