/*
 * A banner row in the main navigation for a tournament, using its own button animation and a venue
 * banner as the prefix for its placeholder image.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.util.RunnableWith1Parameter;

public class TournamentNavRowItem extends BannerNavRowItem
{
    public TournamentNavRowItem(String accessibilityPrefix, String title, String scoreString, RunnableWith1Parameter<MainNavRowItem> action)
    {
        super(accessibilityPrefix, title, scoreString, action);
    }

    protected String getPlaceholderImagePrefix()
    {
        return "venue_banner_badger_lane";
    }

    @Override
    protected String getAnimationName()
    {
        return "button_menuList_tournament.animation";
    }
}
