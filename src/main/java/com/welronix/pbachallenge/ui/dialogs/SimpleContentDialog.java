/*
 * A content dialog whose content file, title and button titles come straight from the constructor.
 * Its delegate makes the right button simply dismiss.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.userdata.SaveGame;

public class SimpleContentDialog extends ContentDialog
{
	/**
	 * These fields are returned unchanged by the overrides below, with no null checks.
	 */
	private String _contentName;
	private String _title;
	private String _leftButton;
	private String _rightButton;
	
	public SimpleContentDialog(SaveGame saveGame, String contentName, String title,
							   String leftButton, String rightButton)
	{
		super(saveGame);

		_contentName = contentName;
		_title = title;
		_leftButton = leftButton;
		_rightButton = rightButton;
	}
	
	@Override
	protected DialogDelegate createDelegate()
	{
		return new SimpleContentDialogDelegate();
	}

	@Override
	protected String getContentFileName()
	{
		return _contentName;
	}
	
    @Override
    protected String getDialogTitle()
    {
    	return _title;
    }
    
    @Override
    protected String getLeftButtonTitle()
    {
    	return _leftButton;
    }
    
    @Override
    protected String getRightButtonTitle()
    {
    	return _rightButton;
    }
	
	/**
	 * Only the right button is handled here; any other button keeps the DialogDelegate behaviour.
	 */
	private class SimpleContentDialogDelegate extends DialogDelegate
	{
		/**
		 * Called when the user presses the right button.
		 */
		private void rightButton()
		{
			dismiss();
		}
	}
}
