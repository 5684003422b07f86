package com.welronix.system;

import com.welronix.social.FacebookInterface;

/**
 * What is known about the player from the social networks they are logged into.
 */
public class UserInfoHelper {
    /**
     * Returns the first name of the logged-in Facebook user, or null when nobody is logged in.
     */
    public static String getName() {
        FacebookInterface.FacebookUser user = FacebookInterface.getLoggedInUser();
        return user == null ? null : user.getFirstName();
    }
}
