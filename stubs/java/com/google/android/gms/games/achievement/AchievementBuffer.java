// Stand-in for Google Play Games services' AchievementBuffer: loaded achievements.
package com.google.android.gms.games.achievement;

public abstract class AchievementBuffer implements Iterable<Achievement> {
	public abstract Achievement get(int position);

	public abstract int getCount();

	public abstract void release();
}
