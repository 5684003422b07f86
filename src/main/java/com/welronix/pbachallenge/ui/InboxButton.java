package com.welronix.pbachallenge.ui;

import com.welronix.inbox.InboxManager;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.ui.animation.AnimationUtils;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class InboxButton extends PBAAnimationButton
{
    public InboxButton()
    {
        // Registered by method name, so this string must match unreadCountChanged below.
        NotificationCenter.getDefaultCenter().addObserver(this, "unreadCountChanged", "CSInboxManagerUnreadCountChangedNotification", null);
    }
    
    public synchronized void configureAnimation()
    {
        Animation animation = getAnimation();
        int unreadCount = InboxManager.getSharedManager().getUnreadCount();

        AnimationSequence alertSequence = animation.getSequence("alert");
        // A key frame at time 0 sets the badge text. Alpha 0 in every sequence hides the badge
        // when there are no unread messages.
        alertSequence.addKeyFrame(animation.getView("messageNumber"), Property.TEXT, 0, String.valueOf(unreadCount));
        AnimationUtils.setPropertyInAllSequences(animation, "alert", Property.COLOR_ALPHA, unreadCount > 0 ? 1.0f : 0.0f);
    }

    void unreadCountChanged(Notification note)
    {
        configureAnimation();
    }
}
