/*
 * Represents the second player on the same device under the fixed ID "local", with the player-two
 * image. Its name comes from the "playerTwoName" preference and falls back to "Player 2" when that
 * is missing or empty.
 */
package com.welronix.pbachallenge.game;

import com.welronix.system.Preferences;
import com.welronix.ui.Image;

public class LocalPlayer extends Player 
{
	public static final String SHARED_LOCAL_PLAYER_ID = "local";
	
	private static LocalPlayer sharedLocalPlayer;
	/**
	 * Read once when the instance is created, and setCustomName afterwards keeps the field and the
	 * preference in step.
	 */
	private String customName = Preferences.getSharedPreferences().getString("playerTwoName");
	
    public static LocalPlayer getPlayer(String playerID) {
		if (SHARED_LOCAL_PLAYER_ID.equals(playerID))
		{
			return getSharedLocalPlayer();
		}
		else
		{
			return null;
		}
	}

	
    @Override
    public String getPlayerID() {
        return SHARED_LOCAL_PLAYER_ID;
    }

    /**
     * Created lazily on first call, and the same instance is returned afterwards.
     */
    public static LocalPlayer getSharedLocalPlayer()
    {
    	if (sharedLocalPlayer == null)
    	{
    		sharedLocalPlayer = new LocalPlayer();
    	}
    	return sharedLocalPlayer;
    }

    @Override
    public Image getImage() {
        return Image.getImage("profileImage_P2.ctx");
    }

    @Override
    public String getName() {
        if (customName != null && customName.length() > 0)
        	return customName;
        else
        	return "Player 2";
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
        Preferences.getSharedPreferences().set("playerTwoName", customName);
    }

    @Override
    public boolean isLocalHuman() {
    	return true;
    }
}
