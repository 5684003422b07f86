package com.welronix.sauron.social;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.welronix.system.ActivityResultListener;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.Utility;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.facebook.widget.ProfilePictureFetcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.json.JSONObject;

public class FacebookInterface {

	public static final String AUTHENTICATION_CHANGED_NOTIFICATION = "FacebookAuthenticatedChanged";

	/**
	 * Instances of this class wrap the JSONObject that is used to carry the info about a user,
	 * providing convenient methods of accessing information about a user.
	 */
	public static class FacebookUser {
		private JSONObject userObj;

		private FacebookUser(JSONObject obj) {
			userObj = obj;
		}
		
		/**
		 * @return the unique id Facebook associates with this user.
		 */
		public String getId() {
			return userObj.optString("id");
		}

		/**
		 * @return the birthday of this user.
		 */
		public String getBirthday() {
			return userObj.optString("birthday");
		}
		
		/**
		 * @return the first name of the user.
		 */
		public String getFirstName() {
			return userObj.optString("first_name");
		}
		
		/**
		 * @return the last name of the user.
		 */
		public String getLastName() {
			return userObj.optString("last_name");
		}
		
		/**
		 * @return the user's full name.
		 */
		public String getName() {
			return userObj.optString("name");
		}
	}
	
	/**
	 * This is an empty list, in case you neither require extra permissions to log in nor need them.
	 */
	public static final List<String> DEFAULT_PERMISSIONS = Collections.emptyList();

	private static boolean created;
	
	/**
	 * @return whether onCreate has set up the Facebook objects.
	 */
	public static boolean hasFacebookInfo() {
		return created;
	}
	
	public interface ReceivedPictureListener {
		void onProfilePictureReceived(Bitmap bitmap);
		void onErrorLoadingProfilePicture();
	}
	
	private static List<String> defaultPermissions = DEFAULT_PERMISSIONS; 

	private static FacebookUser loggedInUser;
	
	public FacebookInterface() {
	}

	private static CallbackManager callbackManager;
	private static AccessTokenTracker accessTokenTracker;

	/**
	 * Sets up the necessary Facebook objects.
	 * 
	 * @param savedInstanceState the saved instance state (not used)
	 */
	public static void onCreate(Bundle savedInstanceState) {
		created = true;
		ConcreteApplication app = ConcreteApplication.getConcreteApplication();
		FacebookSdk.sdkInitialize(app.getApplicationContext());

		String appId = Utility.getMetadataApplicationId(app);
		
		AppEventsLogger.activateApp(app.getApplication(), appId);
		
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
			}

			@Override
			public void onCancel() {
				authenticationFailed();
			}

			@Override
			public void onError(FacebookException error) {
				authenticationFailed();
			}
		});
		app.runOnActivityResult(new ActivityResultListener() {
			@Override
			public void receivedActivityResult(int requestCode, int resultCode, Intent data) {
				// The login activity reports back through onActivityResult. Without this
				// forwarding, the LoginManager callbacks above would never fire, and queued
				// runnables would wait forever.
				callbackManager.onActivityResult(requestCode, resultCode, data);
			}
		});

		accessTokenTracker = new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, final AccessToken currentAccessToken) {
				if (currentAccessToken == null) {
					setLoggedInUser(null, null);
				} else {
					GraphRequest request = GraphRequest.newMeRequest(currentAccessToken, new GraphRequest.GraphJSONObjectCallback() {
						@Override
						public void onCompleted(JSONObject object, GraphResponse response) {
							// Check the login state again, because the token may have been cleared
							// while the request was running. The stored token is the current one,
							// not necessarily the one the request was made with.
							if (response.getError() == null && isLoggedIn()) {
								setLoggedInUser(new FacebookUser(object), AccessToken.getCurrentAccessToken());
							}
						}
					});
					request.executeAsync();
				}
			}
		};
		ConcreteApplication.getConcreteApplication().runBeforeShutdown(new Runnable() {
			@Override
			public void run() {
				// Stop listening for token changes before the application shuts down.
				accessTokenTracker.stopTracking();
			}
		});
	}
	
	private static void setLoggedInUser(FacebookUser user, AccessToken accessToken) {
		// Notify only when the user identity changes. Two non-null users with the same id count as
		// no change, so a refreshed token for the same account posts nothing, but queued
		// runnables still run. A change to null posts the notification but leaves the queue
		// untouched.
		if (user != null || loggedInUser != null) {
			if (user != loggedInUser && (user == null || loggedInUser == null || !user.getId().equals(loggedInUser.getId()))) {
				// The user changed
				loggedInUser = user;
				NotificationCenter.getDefaultCenter().postNotification(AUTHENTICATION_CHANGED_NOTIFICATION, null);
			}
			if (loggedInUser != null) {
				 if (isLoggedIn()) {
					while (authenticatedRunnables.size() > 0) {
						AuthenticatedRunnable r = authenticatedRunnables.remove();
						r.runAuthenticated(accessToken);
					}
				} else {
					while (authenticatedRunnables.size() > 0) {
						AuthenticatedRunnable r = authenticatedRunnables.remove();
						r.runNotAuthenticated();
					}
				}
			}
		}
	}

	private static void authenticationFailed() {
		while (authenticatedRunnables.size() > 0) {
			AuthenticatedRunnable r = authenticatedRunnables.remove();
			r.runNotAuthenticated();
		}
	}

	/**
	 * This requires that the user be logged in. If the user is not already logged in, this will log them in
	 * with the default permissions.
	 */
	public static void loginOnly() {
		queueAuthenticatedRunnable(null);
	}

	public static void logout() {
		LoginManager.getInstance().logOut();
	}

	public static void postToWall(final String title, final String description, final String link) {
		postToWall(title, description, link, null);
	}

	/**
	 * Shares a link on Facebook through the web share dialog, logging the user in first if needed.
	 * 
	 * @param title the title of the post (not used)
	 * @param description the quote to share with the link
	 * @param link the URL this should link to
	 * @param afterWallPostRunnable the code to run once the dialog has been shown or logging in failed (optional)
	 */
	public static void postToWall(final String title, final String description, final String link, final Runnable afterWallPostRunnable) {
		showDialogWithoutNotificationBar(title, description, link, afterWallPostRunnable);
	}

	private interface AuthenticatedRunnable {
		void runAuthenticated(AccessToken accessToken);
		void runNotAuthenticated();
	}

	private static final Queue<AuthenticatedRunnable> authenticatedRunnables = new LinkedList<AuthenticatedRunnable>();

	/**
	 * Request new permissions.
	 * @param permissions the permissions to request from the user.
	 * @param write true to request publish permissions, false to request read permissions.
	 */
	public static void requestNewPermissions(final List<String> permissions, final boolean write) {
		final List<String> newPermissions;
		if (!write) {
			// DEFAULT_PERMISSIONS is an immutable empty list, so it is swapped for a fresh
			// ArrayList before anything is added. The reference check tells whether that swap has
			// already happened.
			if (defaultPermissions == DEFAULT_PERMISSIONS) {
				// Don't use the same list
				newPermissions = new ArrayList<String>();
				defaultPermissions = newPermissions;
				newPermissions.addAll(permissions);
			} else {
				newPermissions = new ArrayList<String>();
				for (String permission : permissions) {
					if (!defaultPermissions.contains(permission)) {
						newPermissions.add(permission);
						defaultPermissions.add(permission);
					}
				}
			}
		} else {
			newPermissions = null;
		}
		queueAuthenticatedRunnable(new AuthenticatedRunnable() {
			@Override
			public void runNotAuthenticated() {
				// Write requests never touch defaultPermissions, so newPermissions is null for
				// them. Read requests undo their additions here when login fails, so later logins
				// do not keep asking for them.
				if (newPermissions != null) {
					defaultPermissions.removeAll(newPermissions);
				}
			}
			@Override
			public void runAuthenticated(AccessToken accessToken) {
				Set<String> permissionSet = accessToken.getPermissions();
				Set<String> newPermissionSet = new HashSet<String>();
				for (String permission : permissions) {
					if (!permissionSet.contains(permission)) {
						newPermissionSet.add(permission);
					}
				}
				
				// A new login is started only when at least one requested permission is missing
				// from the token. If all are already granted, nothing happens.
				if (newPermissionSet.size() > 0) {
					if (write) {
						LoginManager.getInstance().logInWithPublishPermissions(ConcreteApplication.getConcreteApplication(), permissions);
					} else {
						LoginManager.getInstance().logInWithReadPermissions(ConcreteApplication.getConcreteApplication(), permissions);
					}
				}
			}
		});
	}

	public static boolean isLoggedIn() {
		// Always false before onCreate has run, even if the SDK holds a cached token. Expired
		// tokens count as logged out.
		return hasFacebookInfo() && AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired();
	}
	
	public static FacebookUser getLoggedInUser() {
		return loggedInUser;
	}

	public static boolean getLoggingInRequiresUserAction() {
		return !isLoggedIn();
	}

	private static void showDialogWithoutNotificationBar(final String title, final String description, final String link, final Runnable afterShowDialog) {
		queueAuthenticatedRunnable(new AuthenticatedRunnable() {
			@Override
			public void runAuthenticated(AccessToken accessToken) {
				ShareLinkContent content = new ShareLinkContent.Builder()
				.setQuote(description)
				.setContentUrl(Uri.parse(link))
				.build();
				
				ShareDialog shareDialog = new ShareDialog(ConcreteApplication.getConcreteApplication());
				shareDialog.show(content, ShareDialog.Mode.WEB);
				
				// Runs as soon as the dialog is shown, not when the share finishes or is
				// cancelled.
				if (afterShowDialog != null) {
					afterShowDialog.run();
				}
			}

			@Override
			public void runNotAuthenticated() {
				if (afterShowDialog != null) {
					afterShowDialog.run();
				}
			}
			
		});
	}

	public static void makeRequest(final String graphPath, final Bundle parameters, final GraphRequest.Callback callback) {
		queueAuthenticatedRunnable(new AuthenticatedRunnable() {
			@Override
			public void runNotAuthenticated() {
			}

			@Override
			public void runAuthenticated(AccessToken accessToken) {
				GraphRequest request = new GraphRequest(accessToken, graphPath, parameters, null, callback);
				request.executeAsync();
			}
		});
	}

	private static void queueAuthenticatedRunnable(final AuthenticatedRunnable runnable) {
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A null runnable only triggers a login when logged out, and does nothing when
				// already logged in. Each queued runnable is drained once, by setLoggedInUser or
				// authenticationFailed.
				if (!isLoggedIn()) {
					if (runnable != null) {
						authenticatedRunnables.add(runnable);
					}
					doLogin();
				} else {
					if (runnable != null) {
						runnable.runAuthenticated(AccessToken.getCurrentAccessToken());
					}
				}
			}
		});
	}

	private static void doLogin() {
		// Uses the read permissions accumulated so far by requestNewPermissions, not just the
		// defaults.
		LoginManager.getInstance().logInWithReadPermissions(ConcreteApplication.getConcreteApplication(), defaultPermissions);
	}

	/**
	 * Gets the profile picture for the currently logged in user. 
	 * 
	 * @param width the width to get the picture at
	 * @param height the height to get the picture at
	 * @param listener a ReceivedPictureListener that's called back when the profile picture has been received, or an error occurs.
	 */
	public static void getProfilePictureAsync(final int width, final int height, final ReceivedPictureListener listener) {
		queueAuthenticatedRunnable(new AuthenticatedRunnable() {

			@Override
			public void runAuthenticated(AccessToken accessToken) {
				// The user is set by an asynchronous me request after the token appears. It can
				// therefore still be null here just after login, which is reported as an error.
				FacebookUser user = FacebookInterface.getLoggedInUser();
				if (user == null) {
					listener.onErrorLoadingProfilePicture();
				} else {
					FacebookInterface.getProfilePictureAsync(user.getId(), width, height, listener);
				}
			}

			@Override
			public void runNotAuthenticated() {
				listener.onErrorLoadingProfilePicture();
			}
			
		});
	}

	/**
	 * Gets a profile picture.
	 * 
	 * @param id the id to get the picture for. 
	 * @param width the width to get the picture at
	 * @param height the height to get the picture at
	 * @param listener the object that will be notified of the profile picture becoming available.
	 */
	public static void getProfilePictureAsync(String id, int width, int height, ReceivedPictureListener listener) {
		ProfilePictureFetcher fetcher = new ProfilePictureFetcher(id, width, height);
		// Observers and the map entry are set up before load() so that a notification sent during
		// load() still finds its listener.
		NotificationCenter.getDefaultCenter().addObserver(FacebookInterface.class, "profilePictureLoaded", "CSProfilePictureFetcherLoaded", fetcher);
		NotificationCenter.getDefaultCenter().addObserver(FacebookInterface.class, "profilePictureLoadFailed", "CSProfilePictureFetcherFailed", fetcher);
		synchronized (fetcherToListenerMap) {
			fetcherToListenerMap.put(fetcher, listener);
		}
		fetcher.load();
	}

	private static HashMap<ProfilePictureFetcher, ReceivedPictureListener> fetcherToListenerMap = new HashMap<ProfilePictureFetcher, ReceivedPictureListener>(); 
	
	// Called by name through NotificationCenter.
	@SuppressWarnings("unused")
	private static void profilePictureLoaded(Notification n) {
		ProfilePictureFetcher fetcher = (ProfilePictureFetcher) n.getObject();
		Map<String, ?> userInfo = n.getUserInfo();
		// A missing "expectmore" entry counts as false.
		boolean expectAnotherImage = PropertyListFetcher.convertToBoolean(userInfo.get("expectmore"), false);
		ReceivedPictureListener listener;
		synchronized (fetcherToListenerMap) {
			listener = expectAnotherImage ? fetcherToListenerMap.get(fetcher) : fetcherToListenerMap.remove(fetcher);
		}
		listener.onProfilePictureReceived((Bitmap) userInfo.get("bitmap"));
		if (!expectAnotherImage) {
			NotificationCenter.getDefaultCenter().removeObserver(FacebookInterface.class, "CSProfilePictureFetcherLoaded", fetcher);
			NotificationCenter.getDefaultCenter().removeObserver(FacebookInterface.class, "CSProfilePictureFetcherFailed", fetcher);
		}
	}
	
	// Called by name through NotificationCenter.
	@SuppressWarnings("unused")
	private static void profilePictureLoadFailed(Notification n) {
		// A failure ends this fetcher: its listener and both observers are removed.
		ProfilePictureFetcher fetcher = (ProfilePictureFetcher) n.getObject();
		ReceivedPictureListener listener;
		synchronized (fetcherToListenerMap) {
			listener = fetcherToListenerMap.remove(fetcher);
		}
		listener.onErrorLoadingProfilePicture();
		
		NotificationCenter.getDefaultCenter().removeObserver(FacebookInterface.class, "CSProfilePictureFetcherLoaded", fetcher);
		NotificationCenter.getDefaultCenter().removeObserver(FacebookInterface.class, "CSProfilePictureFetcherFailed", fetcher);
	}
}
