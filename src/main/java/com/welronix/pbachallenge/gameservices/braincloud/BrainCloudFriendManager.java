/*
 * Maps players between brainCloud profile ids and Google Play ids or user names, using the
 * brainCloud friend service. Each lookup is asynchronous and hands its answer to the caller's
 * callback on the main thread, with null for not found or failure. The two lookups that return
 * ResultOrError go through runCallback. It carries the server reason code on server errors and 0
 * otherwise, so a null result with error 0 means no match or an unreadable response.
 */
package com.welronix.pbachallenge.gameservices.braincloud;

import com.bitheads.braincloud.client.AuthenticationType;
import com.bitheads.braincloud.client.IServerCallback;
import com.bitheads.braincloud.client.ServiceName;
import com.bitheads.braincloud.client.ServiceOperation;
import com.welronix.ui.Director;
import com.welronix.util.Log;
import com.welronix.util.ResultOrError;
import com.welronix.util.RunnableWith1Parameter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BrainCloudFriendManager
{
	private static BrainCloudFriendManager instance;

	/**
	 * Result cap passed to findUsersByExactName; the online-status pick only ever sees the
	 * profiles that search returns.
	 */
	private static final int maxResultsForSearchByUserName = 100;
	private static final String TAG = "PBA-brainCloud";

	public static void initialize()
	{
		instance = new BrainCloudFriendManager();
	}

	public static BrainCloudFriendManager getInstance()
	{
		return instance;
	}

	private BrainCloudFriendManager()
	{
	}


	public void getGooglePlayIDFromBrainCloudID(final String brainCloudID, final RunnableWith1Parameter<String> callback)
	{
		// The external id is requested under the Google authentication type's name.
		BrainCloudInterface.getInstance().getBcWrapper().getFriendService().getExternalIdForProfileId(brainCloudID, AuthenticationType.Google.toString(), new IServerCallback()
		{

			@Override
			public void serverCallback(ServiceName serviceName, ServiceOperation serviceOperation, JSONObject data)
			{
				String googlePlayID = null;
				try
				{
					// A parse failure is logged and the callback still runs, with null.
					googlePlayID = data.getJSONObject("data").getString("externalId");
				}
				catch (JSONException e)
				{
					Log.tagE(TAG, "Unable to get Google Play ID for user " + brainCloudID + ".", e);
				}
				final String finalGooglePlayID = googlePlayID;
				// The value is copied into a final local so the main-thread lambda can capture it.
				Director.runOnMainThread("getGooglePlayIDFromBrainCloudIDSuccess", () -> callback.run(finalGooglePlayID));
			}

			@Override
			public void serverError(ServiceName serviceName, ServiceOperation serviceOperation, int statusCode, int reasonCode, String jsonError)
			{
				Log.tagW(TAG, "Unable to get Google Play ID for user " + brainCloudID + ". " + jsonError);
				// Server errors also resolve to null, so callers of this lookup cannot tell a
				// failure from a missing id.
				Director.runOnMainThread("getGooglePlayIDFromBrainCloudIDError", () -> callback.run(null));
			}
		});
	}

	public void getBrainCloudIDFromGooglePlayID(final String googlePlayID, final RunnableWith1Parameter<ResultOrError<String,Integer>> callback)
	{
		BrainCloudInterface.getInstance().getBcWrapper().getFriendService().getProfileInfoForCredential(googlePlayID, AuthenticationType.Google, new IServerCallback()
		{
			@Override
			public void serverCallback(final ServiceName serviceName, final ServiceOperation serviceOperation, final JSONObject data)
			{
				String brainCloudID = null;
				String foundValue;
				try
				{
					foundValue = data.getJSONObject("data").getString("playerId");
					// An empty playerId counts as not found, so the result stays null with error
					// 0.
					if (!foundValue.isEmpty())
					{
						brainCloudID = foundValue;
					}
				}
				catch (JSONException e)
				{
					Log.tagE(TAG, "Unable to get player ID for Google Play ID " + googlePlayID + ".", e);
				}
				runCallback(callback, brainCloudID, 0);
			}

			@Override
			public void serverError(final ServiceName serviceName, final ServiceOperation serviceOperation, final int statusCode, final int reasonCode, final String jsonError)
			{
				Log.tagW(TAG, "Unable to get player ID for Google Play ID " + googlePlayID + ". " + jsonError);
				// Passing reasonCode lets callers tell a failed request from a player who simply
				// has no linked profile.
				runCallback(callback, null, reasonCode);
			}
		});

	}

	/**
	 * Wraps result and error in one ResultOrError and runs the callback on the main thread; error
	 * is nonzero only when a server error supplied a reason code.
	 */
	private static void runCallback(final RunnableWith1Parameter<ResultOrError<String, Integer>> callback, final String result, final int error)
	{
		Director.runOnMainThread("BrainCloudFriendManagerRunCallback", () -> callback.run(new ResultOrError<>(result, error)));
	}

	public void getBrainCloudIDFromGooglePlayUserName(final String username, final RunnableWith1Parameter<ResultOrError<String,Integer>> callback)
	{
		BrainCloudInterface.getInstance().getBcWrapper().getFriendService().findUsersByExactName(username, maxResultsForSearchByUserName, new IServerCallback()
		{
			@Override
			public void serverCallback(final ServiceName serviceName, final ServiceOperation serviceOperation, final JSONObject data)
			{
				try
				{
					final JSONArray matches = data.getJSONObject("data").getJSONArray("matches");
					// Zero matches give null with error 0; exactly one match is returned directly,
					// without an online check.
					if (matches.length() == 0)
					{
						runCallback(callback, null, 0);
					}
					else if (matches.length() == 1)
					{
						final String brainCloudID = matches.getJSONObject(0).getString("profileId");
						runCallback(callback, brainCloudID, 0);
					}
					else
					{
						// Several users share the name, so all their profile ids are collected and
						// their online status is requested.
						final String[] matchIDs = new String[matches.length()];
						for (int i = 0; i < matches.length(); i++)
						{
							matchIDs[i] = matches.getJSONObject(i).getString("profileId");
						}
						BrainCloudInterface.getInstance().getBcWrapper().getFriendService().getUsersOnlineStatus(matchIDs, new IServerCallback()
						{
							@Override
							public void serverCallback(final ServiceName serviceName, final ServiceOperation serviceOperation, final JSONObject data)
							{
								Log.d(data.toString());
								try
								{
									final JSONArray onlineStates = data.getJSONObject("data").getJSONArray("onlineStatus");
									// Returns the first entry that is both valid and online, in
									// the order of the status list. For example, with matches A, B
									// and C where only C is online, C is chosen even though A
									// comes first.
									for (int i = 0; i < onlineStates.length(); i++)
									{
										final JSONObject onlineState = onlineStates.getJSONObject(i);
										if (onlineState.getBoolean("userValid"))
										{
											if (onlineState.getBoolean("isOnline"))
											{
												runCallback(callback, onlineState.getString("profileId"), 0);
												return;
											}
										}
									}
									//None of the matches is online, fall back to the first one
									runCallback(callback, matchIDs[0], 0);
								}
								catch (final JSONException ex)
								{
									// A malformed status reply gives null with error 0, the same
									// answer as no match.
									Log.e("Unable to get player ID for Google Play username " + username + ".", ex);
									runCallback(callback, null, 0);
								}
							}

							@Override
							public void serverError(final ServiceName serviceName, final ServiceOperation serviceOperation, final int statusCode, final int reasonCode, final String jsonError)
							{
								Log.w("Unable to get online status for player IDs. " + jsonError);
								// A failed status request reports null with the reason code, even
								// though candidate ids were already found.
								runCallback(callback, null, reasonCode);
							}
						});
					}
				}
				catch (JSONException e)
				{
					// A malformed search reply, such as a match without a profileId, gives null
					// with error 0.
					Log.e("Unable to get player ID for Google Play username " + username + ".", e);
					runCallback(callback, null, 0);
				}
			}

			@Override
			public void serverError(final ServiceName serviceName, final ServiceOperation serviceOperation, final int statusCode, final int reasonCode, final String jsonError)
			{
				// Search failures pass the server reason code through to the caller.
				Log.w("Unable to get player ID for Google Play username " + username + ". " + jsonError);
				runCallback(callback, null, reasonCode);
			}
		});
	}
}
