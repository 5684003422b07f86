// Stand-in for Google Play Games services' ScoreSubmissionData: the result of a score submission.
package com.google.android.gms.games.leaderboard;

public abstract class ScoreSubmissionData {
}
