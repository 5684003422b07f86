/*
 * Shows one inbox message as a tappable row whose animation switches between unread and read
 * sequences. setItem fills the row: it moves the icon-change observer to the new item, builds a
 * key/value parameter map from the item's contents or its summary, and writes the subject, message
 * and date into the animation. The icon is loaded on the main thread, and the loaded image is kept
 * so the read state can reuse it. While the row is unread, render checks each frame whether the
 * row is fully inside its nearest clipping ancestor, and marks the item read once it has stayed
 * there long enough. getInboxAction exposes the parameter map built by the last setItem call.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.inbox.InboxItem;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.ui.Director;
import com.welronix.ui.Image;
import com.welronix.ui.View;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationUtils;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.view.ImageView;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point;
import com.welronix.util.Rect;

import java.util.HashMap;
import java.util.Map;

public class InboxViewRow extends AbstractButton<InboxViewRow> {

	private InboxItem item;
	private boolean setRead;
	/**
	 * Child view that plays the row's animation; it does not take touches, and its delegate
	 * receives the animation's click actions.
	 */
	private AnimationView animationView;
	/**
	 * Director time at which the row was first seen fully visible, or 0 while the visibility timer
	 * is not running.
	 */
	private double startFullDisplayTime;
	private Animation animation;
	/**
	 * Scratch point reused by render as the output of convertPoint on each frame.
	 */
	private Point bottom = new Point();
        /**
         * Last icon loaded by refreshIcon, reused by displayAsRead.
         */
        private Image iconImage;
        /**
         * Values built by setItem, either from the contents dictionary or parsed from the summary;
         * the "message" entry becomes the row's text.
         */
        private Map<String, String> parameters;
        
	public InboxViewRow(AnimationView.Delegate clickActionDelegate) {
		animationView = new AnimationView();
		// Interaction is disabled so touches reach this button rather than the animation view.
		animationView.setInteractionEnabled(false);
		animationView.setDelegate(clickActionDelegate);
		animation = Animation.load("button_inbox_message_row.animation");
		// Turns clipping on for the "text" view in every sequence so long message text stays
		// inside its area.
		AnimationUtils.setIntPropertyInAllSequences(animation, "text", AnimationSequence.Property.CLIPPING, 1);
		addSubview(animationView);
	}

	public InboxItem getItem() {
		return item;
	}
        
	public void setItem(InboxItem item) {
		// Stops listening for icon changes from the previous item before switching, so an old item
		// cannot refresh this row.
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSInboxItemIconDidChangeNotification", this.item);
		this.item = item;
		setRead = item.getRead();
		// Resets the visibility timer, so a reused row must be fully visible again for its own
		// item.
		startFullDisplayTime = 0;
		if (setRead) {
                        displayAsRead();
		} else {
			animationView.setSequence(animation.getSequence("unread"));
		}
		NotificationCenter.getDefaultCenter().addObserver(this, "refreshIcon", "CSInboxItemIconDidChangeNotification",
				this.item);
                
                // Loads the icon at once instead of waiting for a change notification.
                refreshIcon(null);
		AnimationUtils.setPropertyInAllSequences(animation, "subject", AnimationSequence.Property.TEXT, this.item.getSubject());
                Dictionary dict = this.item.getContents();
                String content;
            
                if (dict != null && dict.size() > 0) {
                        // Create a HashMap of key/value
                        parameters = new HashMap<String,String>();
                        Map storage = dict.getStorage();
                        // Each entry is stored as its toString value; only the "message" entry
                        // gets placeholder substitution.
                        for (Object key : storage.keySet()) {
                                content = storage.get(key).toString();
                                if (key.equals("message")) {
                                        content = content.replace("%USER_ID%", String.valueOf(AppInstanceInfo.getCurrentAppInstanceInfo().getUserID()));
                                        content = content.replace("%NAME%", HumanPlayer.getSharedHumanPlayer().getName());
                                        content = content.replace("%PINS%", String.valueOf(SaveManager.getInstance().getCurrentSaveGame().currency.premium.getBalance()));
                                        content = content.replace("%TICKETS%", String.valueOf(SaveManager.getInstance().getCurrentSaveGame().currency.basic.getBalance())); 
                                }
                                parameters.put((String)key,content);
                        }         
                } else {
                        // With no contents, the summary is the source: the user id, pins and
                        // tickets placeholders are replaced first, and %NAME% is replaced later so
                        // the name can be escaped for JSON.
                        content = this.item.getSummary();
                        content = content.replace("%USER_ID%", String.valueOf(AppInstanceInfo.getCurrentAppInstanceInfo().getUserID()));
                        String name = HumanPlayer.getSharedHumanPlayer().getName();
                        content = content.replace("%PINS%", String.valueOf(SaveManager.getInstance().getCurrentSaveGame().currency.premium.getBalance()));
                        content = content.replace("%TICKETS%", String.valueOf(SaveManager.getInstance().getCurrentSaveGame().currency.basic.getBalance()));                        
                        parameters = new HashMap<String,String>();
                        org.json.JSONObject parser;
                        try {
                                // The name is JSON-escaped before substitution, so a name
                                // containing a quote or a backslash does not break parsing of a
                                // JSON summary.
                                parser = new org.json.JSONObject(content.replace("%NAME%", jsonEscape(name)));
                                org.json.JSONArray keys = parser.names ();
                                // Every top-level key is copied with String.valueOf, so nested
                                // objects are stored as their JSON text.
                                for (int i=0; keys != null && i<keys.length(); ++i) {
                                        String key = keys.getString (i);
                                        Object value = parser.get (key);
                                        parameters.put(key,String.valueOf(value));
                                }

                        }
                        catch(org.json.JSONException e) {
                          // Not JSON: the whole summary is the message
                          parameters.put("message",content.replace("%NAME%", name)); 
                        }
                }
		// Sets the row text from the "message" parameter; if no entry has that key, get returns
		// null.
		AnimationUtils.setPropertyInAllSequences(animation, "text", AnimationSequence.Property.TEXT, parameters.get("message"));
		String date = "";
		if (this.item.getDate() != null) {
			// Formats the date with the device's short date format; an item without a date shows
			// an empty string.
			date = android.text.format.DateFormat.getDateFormat(ConcreteApplication.getConcreteApplication().getApplicationContext()).format(this.item.getDate());
		}
		AnimationUtils.setPropertyInAllSequences(animation, "date", AnimationSequence.Property.TEXT, date);      
	}
        
     
	/**
	 * JSONObject.quote wraps the escaped text in double quotes, and the substring drops them; for
	 * example, the name Al"x becomes Al\"x, ready to be placed inside an existing JSON string.
	 */
	private static String jsonEscape(String s)
	{
		String quoted = org.json.JSONObject.quote(s);
		return quoted.substring(1, quoted.length() - 1);
	}

    	private void displayAsRead()
	{
		animationView.setSequence(animation.getSequence("read"));                
                ((ImageView)getViewWithID("icon")).setImage(iconImage);           
	}
        
	/**
	 * Runs on the main thread because it touches the "icon" view; the icon is requested at the
	 * view's current width in whole pixels.
	 */
	private void refreshIcon(Notification requestingNotification)
	{
		Director.runOnMainThread("refreshIcon", new Runnable() {

			@Override
			public void run() {
                                ImageView icon = (ImageView) getViewWithID("icon");                        
                                iconImage = item.loadIcon((int)icon.getWidth());
                                icon.setImage(iconImage);
			}
		});
	}
              
	@Override
	protected void stateChanged(int oldState, int newState) {
	}

	@Override
	protected String defaultAnalyticsIdentifier() {
		return null;
	}

	@Override
	public void render() {
		super.render();
		// Read rows skip the visibility check entirely.
		if (!setRead) {
			// Find the nearest clipping ancestor
			View superview = getSuperview();
			while (superview != null && !superview.getClippingEnabled()) {
				superview = superview.getSuperview();
			}
			if (superview != null) {
				// Converts the row's bottom-left corner (0, height) into the ancestor's
				// coordinates; the ancestor rect is moved to the origin so both are in the same
				// space.
				Point bottom = convertPoint(this.bottom.set(0, getHeight()), this, superview, this.bottom);
				Rect clippingRect = superview.getRect();
				clippingRect.setPosition(0, 0);
				// Mark as read once the row has been fully visible for more than a second
				if (clippingRect.contains(bottom)) {
					// The first fully visible frame starts the timer, and a later frame more than
					// 1 time unit past that start marks the item read; for example, a start at
					// 10.0 marks the row read on the first frame after 11.0.
					if (startFullDisplayTime <= 0) {
						startFullDisplayTime = Director.getDirectorTime();
					} else if (Director.getDirectorTime() > startFullDisplayTime + 1) {
						item.setRead(true);
						setRead = true;
					}
				} else {
					// Any frame where the bottom edge is clipped restarts the wait from zero.
					startFullDisplayTime = 0;
				}
			}
		}
	}
        
        public Map<String,String> getInboxAction() {
                return parameters;
        }            
}
