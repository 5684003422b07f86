/*
 * Connects the game's leaderboard hooks to Google Play Games: it submits scores, opens the
 * leaderboard screens, and loads player-centred multiplayer scores, wrapping each result as a
 * GoogleScore. Every call reaches the service through client(), which builds a LeaderboardsClient
 * from the signed-in account on first use and then caches it. An authentication-change
 * notification clears that cache on sign-out. The submit, show and load methods each check
 * getLeaderboardsAvailableI() before touching the client, and load results and error dialogs are
 * handed back on the main thread through Director.
 */
package com.welronix.pbachallenge.gameservices.google;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.welronix.pbachallenge.gameservices.multiplayer.RemoteParticipant;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.ObjectUtil;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

public class LeaderboardsManager extends com.welronix.pbachallenge.gameservices.LeaderboardsManager {
	private static final String PERFECT_GAMES_PLAYED_LEADERBOARD = "CgkI3Ynrh8ETEAIQvwE";
	private static final String TOTAL_MULTIPLAYER_SCORE_LEADERBOARD = "CgkI3Ynrh8ETEAIQAg";
	/**
	 * Cached client, built lazily by client() and cleared when the user signs out.
	 */
	private LeaderboardsClient _leaderboardsClient;
	
	public LeaderboardsManager() {
		// Names the private method below as the handler for authentication changes, so the cache
		// is reset without any other class knowing about it.
		NotificationCenter.getDefaultCenter().addObserver(this, "authenticationChanged", "CSServicesManagerAuthenticationChanged", null);
	}
	private void authenticationChanged(Notification n) {
		if (!GoogleGameServicesInterface.getInstance().getSignedIn()) {
			// Dropping the client on sign-out makes client() build a new one from whichever
			// account signs in next, instead of reusing one tied to the old account.
			_leaderboardsClient = null;
		}
	}
	
	/**
	 * Returns the cached client, or creates and caches one from the current account; returns null
	 * when there is no account.
	 */
	private LeaderboardsClient client() {
		if (_leaderboardsClient != null) return _leaderboardsClient;
		
		GoogleSignInAccount account = GoogleGameServicesInterface.getAccount();
		if (account == null) return null;
		
		_leaderboardsClient = Games.getLeaderboardsClient(ConcreteApplication.getConcreteApplication(), account);
		return _leaderboardsClient;
	}

	/**
	 * Without a callback the score is queued with submitScore and no result is reported; with a
	 * callback, submitScoreImmediate is used so its task's success flag can be passed to the
	 * callback.
	 */
	@Override
	protected void submitScoreI(String leaderboardID, long score, LeaderboardsCallback callback) {
		if (!getLeaderboardsAvailableI()) return;
		
		if (callback == null) {
			client().submitScore(leaderboardID, score);
		} else {
			client().submitScoreImmediate(leaderboardID, score).addOnCompleteListener(new OnCompleteListener<ScoreSubmissionData>() {
				@Override
				public void onComplete(Task<ScoreSubmissionData> task) {
					callback.onComplete(task.isSuccessful());
				}
			});
		}
	}

	@Override
	protected boolean getLeaderboardsAvailableI() {
		// The sign-in check runs first, so client() is only attempted while signed in; true only
		// when a client could also be obtained.
		return GoogleGameServicesInterface.getInstance().getSignedIn() && client() != null;
	}

	@Override
	protected String getMultiplayerLeaderboardIDI() {
		return TOTAL_MULTIPLAYER_SCORE_LEADERBOARD;
	}

	@Override
	protected String getPerfectGamesLeaderboardIDI() {
		return PERFECT_GAMES_PLAYED_LEADERBOARD;
	}

	@Override
	protected String getLeaderboardsTypeI() {
		return "google";
	}
	
	/**
	 * A null ID opens the list of all leaderboards instead of a single one. A failed intent
	 * request shows a "disconnected" dialog, and an intent with no activity to handle it shows an
	 * "Update Google Play" dialog; both dialogs are posted to the main thread.
	 */
	private void doShowLeaderboard(String leaderboardID) {
		Task<Intent> task;
		if (leaderboardID != null) {
			task = client().getLeaderboardIntent(leaderboardID);
		} else {
			task = client().getAllLeaderboardsIntent();
		}
		
		task.addOnSuccessListener(intent -> {
				try {
					ConcreteApplication.getConcreteApplication().startActivityForResult(intent, 9002);
				} catch(ActivityNotFoundException e) {
					Director.runOnMainThread("doShowLeaderboard0", () -> {
						AnimationDialog.showDialog(null, "Error",
							"A problem occurred while trying to view leaderboards.",
							"Update Google Play", "OK", null);
					});
				}})
		.addOnFailureListener(e -> {
			Director.runOnMainThread("doShowLeaderboard", () -> {
				AnimationDialog.showDialog(null, "Error",
					"You have been disconnected.",
					"Try again later", "OK", null);
			});
		});
	}

	@Override
	protected void showLeaderboardI(final String leaderboardID) {
		if (!getLeaderboardsAvailableI()) {
			// When leaderboards are unavailable, the user is asked to sign in first, and the
			// dialog's completion retries through the static showLeaderboard entry point with the
			// same ID.
			new GoogleSignInDialog().display(new Runnable() {
				public void run() {
					LeaderboardsManager.showLeaderboard(leaderboardID);
				}
			});
			return;
		}
		
		doShowLeaderboard(leaderboardID);
	}

	/**
	 * Adapts one Google leaderboard entry to the game's Score interface and marks whether it
	 * belongs to the local player.
	 */
	private static class GoogleScore implements Score {
		private com.google.android.gms.games.leaderboard.LeaderboardScore wrappedScore;
		private RemoteParticipant participant;
		private String playerID;
		private boolean isMe;
		
		public GoogleScore(LeaderboardScore score, String currentPlayerID) {
			// freeze() keeps a copy that outlives the score buffer, which the loader releases
			// right after wrapping every entry.
			this.wrappedScore = score.freeze();
			
			Player player = score.getScoreHolder();
			String id = player == null ? null : player.getPlayerId();
			
			playerID = id;
			// isMe is set only when a current player ID is known and equals the score holder's ID.
			// That player's name comes from an asynchronous players-client lookup, with no image.
			// Other players get the holder's display name and icon URI straight from the score.
			if (currentPlayerID != null && ObjectUtil.isEqual(id, currentPlayerID)) {
				isMe = true;
				Games.getPlayersClient(ConcreteApplication.getConcreteApplication(), GoogleGameServicesInterface.getAccount())
					.getCurrentPlayer().addOnSuccessListener(new OnSuccessListener<Player>() {
						public void onSuccess(Player result) {
							participant = new com.welronix.pbachallenge.gameservices.braincloud.RemoteParticipant(result.getDisplayName(), null);
						}
					});
			} else {
				participant = new com.welronix.pbachallenge.gameservices.braincloud.RemoteParticipant(score.getScoreHolderDisplayName(), score.getScoreHolderIconImageUri());
			}
		}
		
		public long getRank() {
			return wrappedScore.getRank();
		}
		public String getDisplayScore() {
			return wrappedScore.getDisplayScore();
		}
		public long getRawScore() {
			return wrappedScore.getRawScore();
		}
		public RemoteParticipant getScoreHolder() {
			// Reads the field once. If the asynchronous name lookup has not finished yet, a
			// placeholder participant named "Me" is returned, and the field itself is left unset.
			RemoteParticipant participant = this.participant;
			if (participant == null) {
				Log.w("Unable to get current player's name in time");
				participant = new com.welronix.pbachallenge.gameservices.braincloud.RemoteParticipant("Me", null);
			}
			return participant;
		}
		public String getScoreHolderPlayerID() {
			return playerID;
		}
		public boolean isLocalPlayerScore() {
			return isMe;
		}
	}

	@Override
	protected void loadLeaderboardScoresForMultiplayerResultsI(int maxScoresToFetch, final ScoreLoadListener listener) {
		if (!getLeaderboardsAvailableI()) {
			listener.scoresFailedToLoad();
			return;
		}
		
		// load all-time public scores centered on the local player
		
		final String currentPlayerID = GoogleGameServicesInterface.getCurrentUserID();
		
		Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> scores = client().loadPlayerCenteredScores(getMultiplayerLeaderboardID(), 2, 0, maxScoresToFetch);
		scores.addOnFailureListener(new OnFailureListener() {
			public void onFailure(Exception e) {
				Director.runOnMainThread("loadLeaderboardScoresForMultiplayerResultsI1", () -> { listener.scoresFailedToLoad(); });
			}}).addOnSuccessListener(new OnSuccessListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>() {
			public void onSuccess(AnnotatedData<LeaderboardsClient.LeaderboardScores> scoreResults) {
				final ArrayList<Score> result = new ArrayList<Score>();
				LeaderboardsClient.LeaderboardScores data = scoreResults.get();
				// A null data set still delivers an empty list, so the listener hears back on
				// every successful task.
				if (data != null) {
					LeaderboardScoreBuffer buffer = data.getScores();
					for (LeaderboardScore score : buffer) {
						GoogleScore s = new GoogleScore(score, currentPlayerID);
						
						result.add(s);
					}
					buffer.release();
				}
				Director.runOnMainThread("loadLeaderboardScoresForMultiplayerResultsI2", () -> { listener.scoresLoaded(result); });
			}});
	}
	
	@Override
	protected boolean getFixedPointScoresSupportedI() {
		return true;
	}
	
}
