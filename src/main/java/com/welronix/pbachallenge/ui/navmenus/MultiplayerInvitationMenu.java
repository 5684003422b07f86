/*
 * Builds a multiplayer menu with one entry that opens multiplayer content and one that opens the
 * invitation inbox, and keeps both in step with outside state. The constructor adds the items and
 * then runs both refresh methods, so the first display already matches the current state.
 * menuWillReappear relabels the inherited multiplayerItem from the saved current game, and
 * invitationsChanged, which receives a notification, enables the invitations entry and makes it
 * pulse.
 */
package com.welronix.pbachallenge.ui.navmenus;

import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.gameservices.InviteManager;
import com.welronix.pbachallenge.gameservices.MultiplayerManager;
import com.welronix.pbachallenge.ui.MainNavRowItem;
import com.welronix.pbachallenge.ui.MenuView;
import com.welronix.util.Notification;

public class MultiplayerInvitationMenu extends MultiplayerDisplayerMenu
{
    private static final String NEW_GAME = "New Game";
    private static final String RESUME = "Resume Game";
    private MainNavRowItem invitationItem;
    public MultiplayerInvitationMenu(MenuView menuView)
    {
        super("Multiplayer", menuView);
        
        addOpenMultiplayerContentMenuItem(NEW_GAME, null, null);
        invitationItem = addItem("View Invitations", null, null, this::invitations);

        invitationItem.setEnabled(InviteManager.getInviteManager().invitationsAvailable());
        setScrolls(true);
        // Passing null works because this override never reads the notification, and the call also
        // sets pulsing, which the earlier setEnabled does not.
        invitationsChanged(null);
        menuWillReappear();
    }

    @Override
    public void menuWillReappear()
    {
        Game game = view.saveGame.gameStates.getCurrentGame(GameSeries.Category.Normal);
        // Resume is offered only when a Normal-category current game exists and is online or local
        // multiplayer; a null or single-player game falls back to New Game.
        boolean onlineOrLocal = game != null && ( game.isOnlineMultiplayer() || game.isLocalMultiplayer());
        multiplayerItem.setPulsing(onlineOrLocal);
        multiplayerItem.setTitle(onlineOrLocal ? RESUME : NEW_GAME );
    }
    
    void invitations()
    {
        MultiplayerManager.getMultiplayerManager().showInvitationInboxUI();
    }

    @Override
    protected void invitationsChanged(Notification notification)
    {
        boolean invitationsAvailable = InviteManager.getInviteManager().invitationsAvailable();
        invitationItem.setEnabled(invitationsAvailable);
        invitationItem.setPulsing(invitationsAvailable);
    }
}
