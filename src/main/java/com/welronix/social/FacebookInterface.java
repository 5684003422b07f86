package com.welronix.social;

import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * Inert implementation: no user is ever logged in, queries report that, and actions do nothing.
 * Callers must handle the logged-out path.
 */
public class FacebookInterface
{
    /**
     * Notification name for login state changes; nothing in this class posts it.
     */
    public static final String AUTHENTICATION_CHANGED_NOTIFICATION = "FacebookAuthenticatedChanged";
    
    /**
     * Gets a value indicating whether the logging-in process requires user action.
     * True whenever the user is not logged in.
     */
    public static boolean getLoggingInRequiresUserAction() {
        return !isLoggedIn();
    }
    
    /**
     * Returns a value indicating whether Facebook has been linked.
     * Always false here.
     */
    public static boolean hasFacebookInfo() {
    	return false;
    }

    /**
     * Returns a boolean indicating whether the user is currently logged into Facebook.
     */
    public static boolean isLoggedIn()
    {
        return false;
    }

    /**
     * If possible, returns a FacebookUser representing the currently logged in user.
     * If no user is logged in, returns null.
     */
    public static FacebookUser getLoggedInUser()
    {
        return null;
    }
    
    public static class FacebookUser
    {
        public String getId()
        {
            return null;
        }
        
        public String getName()
        {
            return null;
        }
        
        public String getFirstName()
        {
            return null;
        }
        
        public String getLastName()
        {
            return null;
        }
    }

    /**
     * No-op.
     * @param savedInstanceState
     */
    public static void onCreate(Bundle savedInstanceState)
    {
    }

    /**
     * No-op.
     */
    public static void loginOnly()
    {
    }
    
    /**
     * No-op.
     */
    public static void logout()
    {
    }

    /**
     * No-op.
     * @param message
     * @param link
     * @param picture
     */
    public static void postToWall(String message, String link, String picture)
    {
    }
    
    /**
     * Profile pictures are not available; the listener is always told
     * that loading failed.
     * @param width
     * @param height
     * @param listener The listener to notify
     */
    public static void getProfilePictureAsync(int width, int height, ReceivedPictureListener listener)
    {
    	// The listener is called synchronously, before this method returns, so it must already be
    	// able to handle the error. A null listener throws NullPointerException.
    	listener.onErrorLoadingProfilePicture();
    }
    
    /**
     * Only onErrorLoadingProfilePicture is ever called from this class.
     */
    public interface ReceivedPictureListener
    {
    	public void onProfilePictureReceived(Bitmap image);
    	public void onErrorLoadingProfilePicture();
    }
}
