/*
 * Sends analytics batches to a session-control server in one HTTP POST and decodes the server's
 * segmented reply into a result map. send first checks that the host resolves within a short wait.
 * It then writes a version byte followed by a gzip-compressed body of timestamp, key/value
 * parameters and batch records, and hands the reply stream to parseResponse. parseResponse fills
 * keys such as "UserID", "AppConfig" and "Error". Only one connection per instance may be open at
 * a time; it is tracked under connectionLock and cleared by disconnect.
 */
package com.welronix.system.analytics.concrete;

import android.os.SystemClock;

import com.welronix.system.Preferences;
import com.welronix.system.analytics.concrete.action.AnalyticsAction;
import com.welronix.system.analytics.concrete.action.BatchSummaryAction;
import com.welronix.system.layout.Layout;
import com.welronix.system.time.TimeManager;
import com.welronix.system.time.Timestamp;
import com.welronix.util.Dictionary;
import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.SegmentException;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class AnalyticsClient {
	/**
	 * Longest wait for the resolver thread in testDNS; if the name has not resolved by then, send
	 * opens no connection and reports ERROR_NO_CONNECTION.
	 */
	private static final long DNS_TEST_MILLIS = 1000;

	private static final String STANDARD_HOST_NAME = "analytics.example";
	private static final String TEST_HOST_NAME = "test.analytics.example";
	public static final String USE_TEST_HOST_KEY = "useTestHost";
	
	/**
	 * returns a string containing the hostname to use.
	 */
	public static String getHostName(){
		// Reads the preference on every call, but DEFAULT_HOST_NAME captures it once at class
		// load, so changing the preference later does not move HOST_NAME.
		return (Preferences.getSharedPreferences().getBoolean(USE_TEST_HOST_KEY)) ? TEST_HOST_NAME : STANDARD_HOST_NAME;
	}
	
	/**
	 * The IP address or host name of the server. If built as a separate build,
	 * this may be passed into the build parameters as dictionary=buildflags key=analyticsHost.
	 * This will currently ONLY override the URL the application is pointed at, not the query string
	 * which is specified by analyticsURL.
	 */
	private static final String DEFAULT_HOST_NAME = getHostName();
	/**
	 * Starts as the preference-chosen host, and the static block may replace it with the
	 * "analyticsHost" build flag; testDNS always resolves this name.
	 */
	private static String HOST_NAME = DEFAULT_HOST_NAME;
	private static String SERVER_URL;
	
	static {
		// With no build flags the URL is built from HOST_NAME; with flags, "analyticsURL" replaces
		// the whole URL while testDNS still resolves HOST_NAME.
		Dictionary buildFlags = Layout.getBuild().getDictionary("buildflags", false);
		if(buildFlags != null)
		{
			if(buildFlags.containsKey("analyticsHost"))
			{
				HOST_NAME = buildFlags.getString("analyticsHost");
			}
			SERVER_URL="http://" + HOST_NAME + "/sessionControl";
			
			if(buildFlags.containsKey("analyticsURL"))
			{
				SERVER_URL = buildFlags.getString("analyticsURL");
			}
		}else{
		
			SERVER_URL = "http://" + HOST_NAME + "/sessionControl";
		}
	}

	/**
	 * Connection of the send in progress, or null; guarded by connectionLock, and send refuses to
	 * start while it is non-null.
	 */
	private HttpURLConnection connection;
	private Object connectionLock = new Object();
	
	private boolean requestAppConfig = true;
	/**
	 * Last config decoded by parseResponse; it is kept across sends and is not cleared when a
	 * later reply carries no config.
	 */
	private ConcreteAnalytics.AppConfig lastAppConfig;

	/**
	 * Written as the raw first byte of the request, ahead of the gzip stream, so it can be read
	 * without decompressing.
	 */
	private static final int DATA_VERSION = 5;

	/**
	 * The "Error" entry of the result map is built from these; ERROR_CLIENT and ERROR_BAD_RESPONSE
	 * get the exception text or status appended, e.g. "Bad response code: 503".
	 */
	public static final String ERROR_NO_CONNECTION = "No Connection";
	public static final String ERROR_CLIENT = "Client Error: ";
	public static final String ERROR_BAD_RESPONSE = "Bad response code: ";

	/*
	 * Here is the format of the response data from the server.
	 *
	 * Segmented data
	 * NOTE: Response codes can follow one another in any order, up to 100 segments.
	 *
	 * RESPONSE_CODE_END = 0
	 * RESPONSE_CODE_ERROR = 1
	 * UTF = Error string
	 * RESPONSE_CODE_USER_ID = 2
	 *
	 * unsigned long = user ID
	 * RESPONSE_CODE_APP_INSTANCE_ID 3
	 *
	 * unsigned long = Current App Instance ID
	 * 
	 * RESPONSE_CODE_APP_CONFIG = 4
	 * 
	 * unsigned int = appconfigid
	 * bytes remaining = appconfig
	 * 
	 * RESPONSE_CODE_CURRENT_TIME = 5
	 * 
	 * long = current server time
	 * 
	 * RESPONSE_CODE_ANALYTICS_UNAVAILABLE = 6
	 * 
	 * int = delay before retry in seconds
	 */
	private static final int RESPONSE_CODE_END = 0;
	private static final int RESPONSE_CODE_ERROR = 1;
	private static final int RESPONSE_CODE_USER_ID = 2;
	private static final int RESPONSE_CODE_APP_INSTANCE_ID = 3;
	private static final int RESPONSE_CODE_APP_CONFIG = 4;
	private static final int RESPONSE_CODE_CURRENT_TIME = 5;
	private static final int RESPONSE_CODE_ANALYTICS_UNAVAILABLE = 6;

	/**
	 * Returns a map that holds "Error" on any failure and, on success, whatever keys the reply
	 * segments supplied; exceptions are caught and turned into "Error" text rather than thrown.
	 */
	public Map<String, Object> send(List<BatchSummary> batches) {
		OutputStream baseDataStream = null;
		ExtendedDataOutputStream dataOutputStream = null;
		ExtendedDataInputStream dataInputStream = null;
		HttpURLConnection myConnection = null;
		Map<String, Object> response = new HashMap<String, Object>();
		AnalyticsLog.d("Client sending information to server.");
		// Resolving first means an unreachable host costs at most DNS_TEST_MILLIS instead of a
		// connect attempt.
		if(testDNS(HOST_NAME, DNS_TEST_MILLIS)){
			try {
				URL url = new URL(SERVER_URL);
	
				// Check and assignment share the lock so two concurrent sends cannot both open a
				// connection; the loser throws, and its error is reported as ERROR_CLIENT.
				synchronized (connectionLock) {
					if (connection != null)
						throw new Exception("Connection already exists");
					myConnection = (HttpURLConnection) url.openConnection();
					connection = myConnection;
				}
	
				myConnection.setRequestMethod("POST");
				myConnection.setUseCaches(false);
				myConnection.setRequestProperty("Content-Type", "application/octet-stream");
				myConnection.setDoOutput(true);
				myConnection.setDoInput(true);
				myConnection.setRequestProperty("Connection", "Keep-Alive");
				myConnection.setConnectTimeout(5000);
	
				baseDataStream = myConnection.getOutputStream();
	
				baseDataStream.write(DATA_VERSION);
				dataOutputStream = new ExtendedDataOutputStream(new GZIPOutputStream(baseDataStream));
	
				dataOutputStream.writeLong(System.currentTimeMillis());
	
				// Pairs go out as name/value UTF strings in HashMap iteration order, and the empty
				// name written after the loop marks the end of the list.
				Map<String, String> serverParameters = new HashMap<String, String>();
				// When this returns false the parameters are still sent, but no batch records are
				// written.
				boolean canSendAnalyticsData = AppInstanceInfo.getCurrentAppInstanceInfo().getParametersForServer(false, requestAppConfig, serverParameters);
				for(String parmName:serverParameters.keySet())
				{
					String parmValue = serverParameters.get(parmName);
					dataOutputStream.writeUTF(parmName);
					dataOutputStream.writeUTF(parmValue);
				}
				dataOutputStream.writeUTF("");
				// One elapsed-realtime reference is taken here and passed to every record write in
				// this request.
				Long currentTimestamp = SystemClock.elapsedRealtime();
	
				if (canSendAnalyticsData) {
					// Each batch contributes a summary record, followed by its actions only when
					// getBatch is non-null.
					for (BatchSummary batch : batches) {
                        new BatchSummaryAction(batch).write(dataOutputStream,currentTimestamp);
    					if (batch.getBatch() != null) {
                            for (AnalyticsAction action : batch.getBatch().getActions()) {
                                action.write(dataOutputStream,currentTimestamp);
                            }
    					}
				    }
				}
	
				dataOutputStream.writeByte(0); // Indicate that we are done
	
				dataOutputStream.flush();
				// Closing finishes the gzip stream before the response is requested; nulling both
				// variables stops the finally block from closing them a second time.
				dataOutputStream.close();
				dataOutputStream = null;
				baseDataStream = null;
	
				/* This will block while waiting for the response ... it either succeeds or throws an exception */
				int responseCode = myConnection.getResponseCode();
				// Captured right after the response arrives so the server time read later can be
				// paired with this local clock value.
				long responseReceiveTime = SystemClock.elapsedRealtime();
				// Only 2xx replies are parsed; any other status becomes ERROR_BAD_RESPONSE plus
				// the code.
				if (responseCode >= 200 && responseCode < 300) {
					dataInputStream = new ExtendedDataInputStream(myConnection.getInputStream());
					parseResponse(dataInputStream, response, responseReceiveTime, batches);
				} else {
					addError(response, ERROR_BAD_RESPONSE + responseCode);
				}
			} catch (IOException e) {
				// IOException covers failures to connect, write or read; the general catch covers
				// the rest, including an existing connection and more than 100 reply segments.
				AnalyticsLog.errorWhileSending(batches, "Probably a connection error trying to submit batches: ", e, batches);
				addError(response,ERROR_NO_CONNECTION);
			} catch (Exception e) {
				AnalyticsLog.errorWhileSending(batches, "Error trying to submit batches: ", e, batches);
				addError(response, ERROR_CLIENT + e);
			} finally {
				if (dataInputStream != null)
					try {
						dataInputStream.close();
					} catch (Exception e) {
						AnalyticsLog.errorWhileSending(batches, "Error closing input stream while trying to submit batches: ", e, batches);
					}
	
				// baseDataStream is closed directly only when the gzip wrapper was never created.
				if (dataOutputStream != null)
					try {
						dataOutputStream.close();
					} catch (Exception e) {
						AnalyticsLog.errorWhileSending(batches, "Error closing output stream while trying to submit batches: ", e, batches);
					}
	
				else if (baseDataStream != null)
					try {
						baseDataStream.close();
					} catch (Exception e) {
						AnalyticsLog.errorWhileSending(batches, "Error closing base output stream while trying to submit batches: ", e, batches);
					}
	
				synchronized (connectionLock) {
					// Disconnects only if the field still holds this call's connection, so a call
					// rejected by the lock check leaves another call's connection open.
					if (myConnection != null && connection == myConnection)
						disconnect();
				}
			}
		}else{
			AnalyticsLog.errorWhileSending(batches, "Unable to resolve host name: ", new Exception("Not even attempting to go to server "),batches);
			addError(response, ERROR_NO_CONNECTION);
		}
	
		// The result map is posted under this name whether the send succeeded or failed.
		NotificationCenter.getDefaultCenter().postNotification(new Notification("ConcreteAnalytics_SessionControlResponse", null, response));
		AnalyticsLog.d("Client disconnected, appConfigID = %s error = %s",response.get("AppConfig")!=null?((ConcreteAnalytics.AppConfig)response.get("AppConfig")).appConfigID:"none",response.get("Error"));
		return response;
	}

	/**
	 * Each segment is a code byte, then, unless the code is RESPONSE_CODE_END, an int length and
	 * its body; e.g. 5, length 8, an 8-byte long, then 0 sets the server time and returns. A
	 * SegmentException on one segment is added to "Error" and reading goes on with the next code
	 * byte.
	 */
	private void parseResponse(ExtendedDataInputStream dataInputStream, Map<String, Object> response, long responseReceiveTime, List<BatchSummary> batches) throws Exception {
		for (int maxSegmentsCheck = 0; maxSegmentsCheck < 100; maxSegmentsCheck++) {

			byte responseCode = dataInputStream.readByte();
			if (responseCode == RESPONSE_CODE_END)
				return;

			int segmentLength = dataInputStream.readInt();
			dataInputStream.beginSegment(segmentLength);
			try {
				switch (responseCode) {
					case RESPONSE_CODE_CURRENT_TIME: {
						long timestampMillis = dataInputStream.readLong();
						dataInputStream.endSegment();
						// The server's millisecond time is paired with the local receive time
						// taken in send.
						TimeManager.getInstance().setActualTimestamp(new Timestamp(timestampMillis, Timestamp.TimestampType.SERVER_TIME), responseReceiveTime, "analytics");

						break;
					}
	
					case RESPONSE_CODE_ANALYTICS_UNAVAILABLE: {
						int secondsDelay = dataInputStream.readInt();
						dataInputStream.endSegment();
						// Stored as an Integer count of seconds under "AnalyticsUnavailable".
						response.put("AnalyticsUnavailable", Integer.valueOf(secondsDelay));
						break;
					}
	
					case RESPONSE_CODE_ERROR:
						// Several error segments accumulate, because addError joins them instead
						// of overwriting.
						String error = dataInputStream.readUTF();
						addError(response, error);
						dataInputStream.endSegment();
						break;
	
					case RESPONSE_CODE_USER_ID:
						BigInteger userID = dataInputStream.readUnsignedLong();
						dataInputStream.endSegment();
						response.put("UserID", userID);
						break;
	
					case RESPONSE_CODE_APP_INSTANCE_ID:
						BigInteger appInstanceID = dataInputStream.readUnsignedLong();
						dataInputStream.endSegment();
						response.put("AppInstanceID", (appInstanceID));
						break;
	
					case RESPONSE_CODE_APP_CONFIG:
						Long appConfigID= dataInputStream.readUnsignedInt();
						// Everything left in the segment after the id is the config payload, so
						// the array is sized from the remaining segment length.
						byte[] appConfigData = new byte[dataInputStream.getSegmentLengthRemaining()];
						dataInputStream.readFully(appConfigData);
						dataInputStream.endSegment();
						ConcreteAnalytics.AppConfig appConfig = new ConcreteAnalytics.AppConfig(appConfigID, appConfigData);
						response.put("AppConfig", appConfig);
						lastAppConfig=appConfig;
						break;
	
					default:
						/* Unknown response code: skip its segment. */
						dataInputStream.skipToEndOfSegment();
						dataInputStream.endSegment();
				}
			} catch (SegmentException e) {
				AnalyticsLog.errorWhileSending(batches, "Error reading response: ", e, responseCode);
				addError(response, "Error reading response: "+responseCode);				
			}
		}
		// Reached only after 100 segments without RESPONSE_CODE_END; send reports it as
		// ERROR_CLIENT.
		throw new Exception("More than 100 responses");
	}

	/**
	 * Joins errors with CRLF; e.g. "No Connection" followed by "x" gives "No Connection\r\nx".
	 */
	private static void addError(Map<String, Object> response, String error) {
		String existingError = (String) response.get("Error");
		if (existingError != null) {
			response.put("Error", existingError + "\r\n"+error);
		} else {
			response.put("Error", error);
		}
	}

	/**
	 * Takes connectionLock, closes whatever connection is current, ignores failures from closing,
	 * and clears the field so a later send can open a new one.
	 */
	public void disconnect() {
		synchronized (connectionLock) {
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception e) {/* Ignore */
				}

				connection = null;
			}
		}
	}

	/**
	 * Null until a reply has carried an app config.
	 */
	public ConcreteAnalytics.AppConfig getLastAppConfig()
	{
		return lastAppConfig;
	}
	/**
	 * Resolves on a separate thread and waits at most millisToWait; if the lookup has not
	 * finished, get still returns null, so the result is false while that thread keeps running.
	 */
	private static boolean testDNS(String hostname, long millisToWait)
	{
		// test the DNS
	    boolean rv = false;
	    try{
	    	DNSResolver dnsRes = new DNSResolver(hostname);
	        Thread t = new Thread(dnsRes);
	        t.start();
	        t.join(millisToWait);
	        InetAddress inetAddr = dnsRes.get();
	        if (inetAddr != null) {
	            rv = true;
	        } 
	    }catch(Exception e)
	    {
	    	
	    }
		return rv;
	}
	
	/**
	 * set and get are synchronized so the address written by the lookup thread is seen by the
	 * thread waiting in testDNS.
	 */
	private static class DNSResolver implements Runnable {
        private String domain;
        private InetAddress inetAddr;

        public DNSResolver(String domain) {
            this.domain = domain;
        }

        public void run() {
            try {
                // An unknown host leaves inetAddr null, which testDNS reads as failure.
                InetAddress addr = InetAddress.getByName(domain);
                set(addr);
            } catch (UnknownHostException e) {
            }
        }

        public synchronized void set(InetAddress inetAddr) {
            this.inetAddr = inetAddr;
        }

        public synchronized InetAddress get() {
            return inetAddr;
        }

    }
	// Parses a fake server response, for unit tests.
	public void unitTestFakeServerSendWithTimestamp(ExtendedDataInputStream dataInputStream,long responseReceiveTime) throws Exception{
		// Uses a throwaway map, so only lastAppConfig and the TimeManager update outlive the call.
		Map<String, Object> response = new HashMap<String, Object>();
		List<BatchSummary> batches = new ArrayList<BatchSummary>();
		parseResponse(dataInputStream, response, responseReceiveTime, batches);
	}
}
