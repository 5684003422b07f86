/*
 * Shows a player's profile image while sizing it as if it were the image passed to setImage. The
 * view's own image is the player's, and the image given to setImage is only kept as a size
 * reference. The scaleAdjust factors hold the ratio between the two, so scale getters and setters
 * work in the reference image's terms. A registered observer redraws the view when the player's
 * profile image changes.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.game.Player;
import com.welronix.ui.Image;
import com.welronix.ui.view.ImageView;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class PlayerImageView extends ImageView
{
	private float scaleX = 1, scaleY = 1;
	/**
	 * Ratio of the reference image's size to the player image's size, and 1 until both images are
	 * known.
	 */
	private float scaleAdjustX = 1, scaleAdjustY = 1;
	private Image image;
	private Player player;

	@Override
	public void setImage(Image theImage)
	{
		image = theImage;
		if (image != null)
			updateScaling();
	}
	
	@Override
	public Image getImage()
	{
		return image;
	}
	
	private void updateScaling()
	{
		// For example, a 64-pixel-wide reference and a 128-pixel-wide player image give
		// scaleAdjustX 0.5, so a requested scale of 2 reaches the base view as 1.
		Image defaultImage = super.getImage();
		if (defaultImage == null || image == null)
			return;
		float defaultWidth = defaultImage.getWidth();
		float defaultHeight = defaultImage.getHeight();
		scaleAdjustX = image.getWidth()/defaultWidth;
		scaleAdjustY = image.getHeight()/defaultHeight;
		setScale(scaleX, scaleY);
	}
	
	@Override
	public void setScale(float newScaleX, float newScaleY)
	{
		scaleX = newScaleX;
		scaleY = newScaleY;
		super.setScale(scaleX * scaleAdjustX, scaleY * scaleAdjustY);
	}

	@Override
	public void setScaleX (float scaleX)
	{
		this.scaleX = scaleX;
		super.setScaleX(scaleX * scaleAdjustX);
	}

	@Override
	public void setScaleY (float scaleY)
	{
		this.scaleY = scaleY;
		super.setScaleY(scaleY * scaleAdjustY);
	}

	@Override
	public void setScale (float scale)
	{
		scaleX = scaleY = scale;
		super.setScale(scaleX * scaleAdjustX, scaleY * scaleAdjustY);
	}

	@Override
	public float getScaleX()
	{
		// Divides out the adjustment so callers get back the scale they set, and not the one
		// applied to the base view.
		return super.getScaleX() / scaleAdjustX;
	}
	
	@Override
	public float getScaleY()
	{
		return super.getScaleY() / scaleAdjustY;
	}
	
	@Override
	public void setSize(float width, float height)
	{
		Image defaultImage = super.getImage();
		if (defaultImage != null)
		{
			// While a player image is set, the frame always matches its natural size, and the
			// requested size is ignored.
			super.setSize(defaultImage.getWidth(), defaultImage.getHeight());
		}
		else
			super.setSize(width, height);
	}

	public void setPlayer(Player newPlayer)
	{
		if (player != newPlayer)
		{
			// The old player's observer is removed first, so images from a previous player cannot
			// replace the current one.
			if (player != null)
				NotificationCenter.getDefaultCenter().removeObserver(this, "profileImageChanged", player);
			player = newPlayer;
			if (newPlayer != null)
				NotificationCenter.getDefaultCenter().addObserver(this, "profileImageChanged", "profileImageChanged", player);
			setPlayerImage();
		}
	}

	private void profileImageChanged(Notification notification)
	{
		setPlayerImage();
	}

	private void setPlayerImage ()
	{
		if (player != null)
			super.setImage(player.getImage());
		else
			super.setImage(null);
		// Scaling is recomputed because the player image's size may differ from the previous one.
		updateScaling();
	}
}
