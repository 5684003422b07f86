/*
 * Shows an inbox animation whose alert label carries the current unread count and whose sequence
 * is open when that count is above zero and closed otherwise. The constructor loads the animation,
 * attaches its view, subscribes to unread-count change notifications, configures once and sizes
 * itself; each later notification reruns the same configuration.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.sauron.inbox.InboxManager;
import com.welronix.ui.View;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class InboxView extends View {
    private Animation animation;
    private AnimationView animationView;
    
    public InboxView() {
    	animation = Animation.load("inbox.animation");
    	
        animationView = new AnimationView();
        addSubview(animationView);

        // The callback is named here as a string, so it must keep matching the unreadCountChanged
        // method below.
        NotificationCenter.getDefaultCenter().addObserver(this, "unreadCountChanged", "CSInboxManagerUnreadCountChangedNotification", null);
    	
        configureAnimation();
        
        // Sizing comes after the first configuration, so a sequence is already set on the view.
        sizeToFit();
    }
    
    private void configureAnimation() {
    	int unreadCount = InboxManager.getSharedManager().getUnreadCount();
    	
    	
    	AnimationUtils.setProperty(animation, "alert", "messageNumber", AnimationSequence.Property.TEXT, String.valueOf(unreadCount));
        // Example: a count of 3 sets the label to "3" and plays "inboxOpen"; a count of 0 sets "0"
        // and plays "inboxClosed".
        String sequenceName = unreadCount > 0 ? "inboxOpen" : "inboxClosed";
        animationView.setSequence(animation.getSequence(sequenceName));
    }

    private void unreadCountChanged(Notification note) {
        configureAnimation();
    }
}
