/*
 * Sends batched analytics to an analytics server on one shared background thread and reports the
 * outcome through notifications. submitAnalyticsToServer queues the work on a looper thread. That
 * work posts a length-prefixed parameter string plus the raw analytics bytes, parses the binary
 * reply into a map, then posts a success, partial-success or failure notification. Success and
 * partial-success maps are cached for later reads. A shutdown hook waits until the background
 * queue goes idle, so queued submissions can finish before the process exits.
 */
package com.welronix.system.analytics.concrete;

import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;

import com.welronix.system.layout.Layout;
import com.welronix.util.Dictionary;
import com.welronix.util.HTTPUtils;
import com.welronix.util.IOUtils;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class BatchServerCommunicator {
    public static final String SERVER_COMMUNICATION_SUCCESS_NOTIFICATION = "ServerCommunicationSuccess";
    public static final String SERVER_COMMUNICATION_FAILED_NOTIFICATION = "ServerCommunicationFailed";
    public static final String SERVER_COMMUNICATION_PARTIAL_SUCCESS_NOTIFICATION = "ServerCommunicationPartialSuccess";

    /** The userID the server replied with, a long */
    public static final String INFO_KEY_USER_ID = "userID";
    /** The appInstanceID the server replied with, a long */
    public static final String INFO_KEY_APP_INSTANCE_ID = "appInstanceID";
    /** The appConfig the server replied with, a byte[] */
    public static final String INFO_KEY_APP_CONFIG = "appConfig";
    /** The appConfigID the server replied with, an integer */
    public static final String INFO_KEY_APP_CONFIG_ID = "appConfigID";
    /** The adSets the server replied with, a byte[] */
    public static final String INFO_KEY_AD_SETS = "adSets";
    /** The analytics data we submitted, a byte[] */
	public static final String INFO_KEY_ANALYTICS_DATA = "analyticsData";
    /** The error message (a String), if any */
	public static final String INFO_KEY_ERROR = "error";
    /** Set instead of INFO_KEY_ERROR when the server accepted the request only in part */
	public static final String INFO_KEY_PARTIAL_SUCCESS = "partialSuccess";
    /** How long it might be before analytics is available again, an integer */
	public static final String INFO_KEY_DELAY_SECONDS = "delayed seconds";

    /**
     * This is INFO_KEY_ERROR if we couldn't reach a server.
     */
    public static final String INFO_VALUE_SERVER_UNAVAILABLE = "Unable to reach server.";

    /**
     * This is INFO_KEY_ERROR if our server sent a response but we were unable to read it.
     */
	public static final String INFO_VALUE_UNREADABLE = "Server response was unreadable.";

    /**
     * This is INFO_KEY_ERROR (followed by the code) if the server answered with a non-2xx response code.
     */
	public static final String INFO_VALUE_BAD_RESPONSE = "Bad response code: ";

    /**
     * This is INFO_KEY_ERROR if the server sent an empty response.
     */
	public static final String INFO_VALUE_NO_RESPONSE = "Server had no response for us.";

    /**
     * This is INFO_KEY_ERROR if one of the parameters in the response was too long or too short.
     */
	public static final String INFO_VALUE_LENGTH_INCORRECT = "The length of a parameter in the response from the server did not make sense.";

    /**
     * This is INFO_KEY_PARTIAL_SUCCESS if the server reports that analytics is unavailable.
     */
	public static final String INFO_VALUE_NO_ANALYTICS = "Analytics unavailable";

    /**
     * Production base URL; the build flags can switch to a dev server instead.
     */
    private static final String BASE_SERVER_URL = "http://marketing.analytics.example/";
	private static String DEV_BASE_SERVER_URL = BASE_SERVER_URL;
	/**
	 * Read once from the build's "buildflags" dictionary when the class loads.
	 */
	private static final boolean useDevServer;

	/**
	 * Created on the background thread itself and assigned only once; callers wait on
	 * backgroundThreadLock until it exists.
	 */
	private static Handler scheduledBackgroundRunnablesHandler;
	private static Thread backgroundThread;
	/**
	 * True while no submission is pending. The shutdown hook waits on backgroundThreadLock until
	 * it becomes true again.
	 */
	private static boolean okToQuit;
	/**
	 * Guards the thread, the handler and okToQuit, and carries wait/notify signals between
	 * callers, the background thread and the shutdown hook.
	 */
	private static Object backgroundThreadLock;

	/**
	 * Holds the last success or partial-success response; failures leave it unchanged.
	 */
	private static Map<String, ?> cachedSuccessData;

	static {
		Dictionary build = Layout.getBuild();
		Dictionary flags = build.getDictionary("buildflags");
		useDevServer = flags.getBoolean("useDevServer");
		// Falls back to the production URL when no dev server is configured.
		DEV_BASE_SERVER_URL = flags.getString("devServer", DEV_BASE_SERVER_URL);

		okToQuit = true; // Since there isn't a background thread to begin with
        // The hook blocks process exit while a submission is still queued or running.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override public void run() {
                synchronized (backgroundThreadLock) {
                    while (!okToQuit) {
                        try {
                            backgroundThreadLock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        }, "Analytics waiting thread"));
        backgroundThreadLock = new Object();
    }

    /**
     * Starts the single looper thread on first use, waits until its handler exists, marks work as
     * pending, then posts the runnable. The wait loop is needed because the handler is created on
     * the new thread after start returns. okToQuit is set false under the lock before posting, and
     * the idle handler sets it back once the queue drains.
     */
    private static void runOnBackgroundThread(final Runnable runnable) {
        synchronized (backgroundThreadLock) {
            if (backgroundThread == null) {
                backgroundThread = new Thread("Server Background Thread") {
                    @Override public void run() {
                        Looper.prepare();
                        synchronized (backgroundThreadLock) {
                            scheduledBackgroundRunnablesHandler = new Handler(Looper.myLooper());
                            backgroundThreadLock.notifyAll();
                        }
                        // Returning true keeps the idle handler installed, so it fires every time
                        // the queue empties, not just the first time.
                        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                            @Override
                            public boolean queueIdle() {
                                synchronized (backgroundThreadLock) {
                                    okToQuit = true;
                                    backgroundThreadLock.notifyAll();
                                }
                                return true;
                            }
                        });
                        Looper.loop();
                    }
                };
                backgroundThread.start();
            }
            while (scheduledBackgroundRunnablesHandler == null) {
                try {
                    backgroundThreadLock.wait();
                } catch (InterruptedException e) {
                }
            }
            okToQuit = false;
        }
        // The handler is assigned only once, so it can be read here outside the lock.
        scheduledBackgroundRunnablesHandler.post(runnable);
    }

    /**
     * Returns at once. The result arrives later as one of three notifications, posted from the
     * background thread rather than the caller's thread.
     */
    public static void submitAnalyticsToServer(final byte[] analytics, final boolean requestAppConfig) {
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                doSubmitInBackground(analytics, requestAppConfig);
            }
        });
    }

    /**
     * Builds and sends the request, then turns the result into exactly one notification. A null
     * map means an exception occurred and is reported as server unavailable. A partial-success key
     * takes priority over an error key. Only a full success gets the submitted analytics bytes
     * added under INFO_KEY_ANALYTICS_DATA.
     */
    private static void doSubmitInBackground(byte[] analyticsData, boolean includeAppUserDataInRequest) {
        Map<String, Object> response;
        try {
            Map<String, String> userData = new HashMap<String, String>();
            AppInstanceInfo.getCurrentAppInstanceInfo().getParametersForServer(false, includeAppUserDataInRequest, userData);
            String postParams = HTTPUtils.createURLQuery(userData);
            // The user data goes in the body as a query string. The URL carries only postParms set
            // to true and the app name under appID, plus the test mode below.
            Dictionary params = Dictionary.dictionaryWithObjectsAndKeys(true, "postParms",
                    AppInstanceInfo.getCurrentAppInstanceInfo().getAppName(), "appID");

            // Pass the test config mode on to the server in the URL as well
            if (userData.containsKey("test_config_mode")) {
                params.put("test_config_mode", userData.get("test_config_mode"));
            }
            URL url = HTTPUtils.createURLByAppendingParameters(params, getServerBaseURL() + "versions/1.2.2/sessionControl.php");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            try {
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("Connection", "Keep-Alive");
                // The connect timeout is five seconds; no read timeout is set here.
                conn.setConnectTimeout(5000);

                DataOutputStream requestStream = new DataOutputStream(conn.getOutputStream());
                try {
                    // Body layout: a four-byte big-endian count, then the parameter bytes, then
                    // the analytics bytes with no separator.
                    requestStream.writeInt(postParams.length());
                    requestStream.write(postParams.getBytes());
                    requestStream.write(analyticsData);
                    requestStream.flush();
                } finally {
                    requestStream.close();
                }

                // Parsing runs before disconnect, so the response stream is still readable.
                response = handleServerResponse(conn);
            } finally {
                conn.disconnect();
            }

        } catch (MalformedURLException e) {
            Log.tagE("BatchServerCommunicator", "Invalid URL when trying to submit data to server", e);
            response = null;
        } catch (IllegalStateException e) {
            Log.tagE("BatchServerCommunicator", "Illegal state when trying to submit data to server", e);
            response = null;
        } catch (IOException e) {
            Log.tagE("BatchServerCommunicator", "IO Exception when trying to submit data to server", e);
            response = null;
        }
        if (response == null) {
            Map<String, Object> errors = new HashMap<String, Object>();
            errors.put(INFO_KEY_ERROR, INFO_VALUE_SERVER_UNAVAILABLE);
            notifyFailure(errors);
        } else if (response.get(INFO_KEY_PARTIAL_SUCCESS) != null) {
            notifyPartialSuccess(response);
        } else if (response.get(INFO_KEY_ERROR) != null) {
            notifyFailure(response);
        } else {
            response.put(INFO_KEY_ANALYTICS_DATA, analyticsData);
            notifySuccess(response);
        }
    }

    /**
     * Record type bytes that can appear in the server's reply.
     */
    private static final int RESPONSE_CODE_ERROR = 0;
    private static final int RESPONSE_CODE_USER_ID = 1;
    private static final int RESPONSE_CODE_APP_INSTANCE_ID = 2;
    private static final int RESPONSE_CODE_APP_CONFIG_ID = 3;
    private static final int RESPONSE_CODE_APP_CONFIG = 4;
    private static final int RESPONSE_CODE_AD_SETS = 5;
    private static final int RESPONSE_CODE_ANALYTICS_UNAVAILABLE = 6;

	/**
	 * Reads the reply as a sequence of records and stores each value under its INFO_KEY_* name. A
	 * non-2xx status or an empty body yields a single error entry. A record whose stated length is
	 * wrong for its type, or longer than the bytes left, stops parsing with
	 * INFO_VALUE_LENGTH_INCORRECT and keeps the values read so far.
	 */
	private static Map<String, Object> handleServerResponse(HttpURLConnection connection) throws IllegalStateException, IOException {
		Map<String, Object> responses = new HashMap<String, Object>();
		try {
			int responseCode = connection.getResponseCode();
			if (responseCode >= 200 && responseCode < 300) {
				byte[] response = IOUtils.streamToByteArray(connection.getInputStream());
				if (response.length > 0) {
					ByteBuffer data = ByteBuffer.wrap(response);
					// Records: a one-byte type, a four-byte length, then the payload
					do {
						// Each pass reads a five-byte header. For example, the byte 01 followed by
						// the length 00 00 00 08 and eight payload bytes stores a long user ID and
						// advances 13 bytes. The loop ends when the position reaches the body's
						// end. A header cut short throws BufferUnderflowException, which the catch
						// below handles.
						byte recordType = data.get();
						int recordLength = data.getInt();
						switch (recordType) {
							case RESPONSE_CODE_ERROR:
								// A later error record overwrites this text, since every error
								// record uses the same key.
								if (recordLength > data.remaining()) {
									responses.put(INFO_KEY_ERROR, INFO_VALUE_LENGTH_INCORRECT);
									return responses;
								} else {
									byte[] header = new byte[recordLength];
									data.get(header);
									responses.put(INFO_KEY_ERROR, new String(header));
								}
								break;
							case RESPONSE_CODE_ANALYTICS_UNAVAILABLE:
								// Reads a four-byte delay. The partial-success key makes the
								// caller report partial success even if other records also
								// arrived.
								if (recordLength != 4) {
									responses.put(INFO_KEY_ERROR, INFO_VALUE_LENGTH_INCORRECT);
									return responses;
								} else {
									responses.put(INFO_KEY_PARTIAL_SUCCESS, INFO_VALUE_NO_ANALYTICS);
                                    responses.put(INFO_KEY_DELAY_SECONDS, data.getInt());
								}
								break;
							case RESPONSE_CODE_AD_SETS:
								if (recordLength > data.remaining()) {
									responses.put(INFO_KEY_ERROR, INFO_VALUE_LENGTH_INCORRECT);
									return responses;
								} else {
									byte[] adSets = new byte[recordLength];
									data.get(adSets);
									responses.put(INFO_KEY_AD_SETS, adSets);
								}
								break;
							case RESPONSE_CODE_APP_CONFIG:
								if (recordLength > data.remaining()) {
									responses.put(INFO_KEY_ERROR, INFO_VALUE_LENGTH_INCORRECT);
									return responses;
								} else {
									byte[] appCfg = new byte[recordLength];
									data.get(appCfg);
									responses.put(INFO_KEY_APP_CONFIG, appCfg);
								}
								break;
							case RESPONSE_CODE_APP_CONFIG_ID:
								if (recordLength != 4) {
									responses.put(INFO_KEY_ERROR, INFO_VALUE_LENGTH_INCORRECT);
									return responses;
								} else
                                    responses.put(INFO_KEY_APP_CONFIG_ID, data.getInt());
								break;
							case RESPONSE_CODE_APP_INSTANCE_ID:
								// Instance and user IDs must be exactly eight bytes so that
								// getLong consumes the whole payload.
								if (recordLength != 8) {
									responses.put(INFO_KEY_ERROR, INFO_VALUE_LENGTH_INCORRECT);
									return responses;
								} else
                                    responses.put(INFO_KEY_APP_INSTANCE_ID, data.getLong());
								break;
							case RESPONSE_CODE_USER_ID:
								if (recordLength != 8) {
									responses.put(INFO_KEY_ERROR, INFO_VALUE_LENGTH_INCORRECT);
									return responses;
								} else
                                    responses.put(INFO_KEY_USER_ID, data.getLong());
								break;
							default:
								Log.tagI("BatchServerCommunicator", "Unknown type " + recordType + ". Skipping");
								// Unknown types are skipped by their stated length, so the records
								// after them are still read.
								data.position(data.position() + recordLength);
						}
					} while (data.position() < response.length);
				} else {
					responses.put(INFO_KEY_ERROR, INFO_VALUE_NO_RESPONSE);
				}
			} else {
				responses.put(INFO_KEY_ERROR, INFO_VALUE_BAD_RESPONSE + responseCode);
			}
		} catch (Exception e) {
            // If ad sets were already read, no error is recorded, so the caller treats the partly
            // read reply as a success.
            if (responses.get(INFO_KEY_AD_SETS) == null) {
                responses.put(INFO_KEY_ERROR, BatchServerCommunicator.INFO_VALUE_UNREADABLE);
            }
		}
		return responses;
	}

	private static void notifySuccess(Map<String, Object> responses) {
		// Caches the same map that is posted, so observers and later getCachedSuccessData callers
		// share one instance.
		cachedSuccessData = responses;
		NotificationCenter.getDefaultCenter().postNotification(new Notification(SERVER_COMMUNICATION_SUCCESS_NOTIFICATION, null, responses));
	}

	/**
	 * Failures leave the cached success data untouched.
	 */
	private static void notifyFailure(Map<String, Object> errors) {
		NotificationCenter.getDefaultCenter().postNotification(new Notification(SERVER_COMMUNICATION_FAILED_NOTIFICATION, null, errors));
	}

	private static void notifyPartialSuccess(Map<String, Object> results) {
		cachedSuccessData = results;
		NotificationCenter.getDefaultCenter().postNotification(new Notification(SERVER_COMMUNICATION_PARTIAL_SUCCESS_NOTIFICATION, null, results));
	}

	/**
	 * @return If there is any cached success data (adSets, appConfig, etc.), this returns it
	 */
	public static Map<String, ?> getCachedSuccessData() {
		// Null until the first success or partial success.
		return cachedSuccessData;
	}

	public static String getServerBaseURL() {
		// The choice follows the build flag read when the class loads.
		return useDevServer? DEV_BASE_SERVER_URL : BASE_SERVER_URL;
	}
}
