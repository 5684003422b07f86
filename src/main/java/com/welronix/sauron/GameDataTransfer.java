package com.welronix.sauron;

import com.welronix.system.Preferences;
import com.welronix.system.SauronRequest;
import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This is used to transfer game data to and from the Sauron server.
 * The Sauron server acts as a place of storage for the user's game data.
 */
public class GameDataTransfer {
	
	/**
     * This is used to specify the type of error that was encountered.
     */
	public static enum Error {
	    /**
	     * This specifies that no error was encountered.
	     */
		NO_ERROR,
		/**
		 * This indicates there was a network error.
		 */
		NETWORK_ERROR,
		/**
		 * This indicates that there was an error with the server.
		 */
		SERVER_ERROR,
		/**
		 * This indicates that there was an error with the client.
		 */
		CLIENT_ERROR
	}
	
	/**
	 * UploadCallback is for transfering game data to the Sauron server.
	 */
	public interface UploadCallback {
		/**
		 * This is invoked when the upload has finished.
		 * @param error The error during upload.
		 * @param message The error message.
		 */
		void callback(final Error error, final String message);
	}
	/**
	 * DownloadCallback is invoked when the game data has been fetched from the server.
	 */
	public interface DownloadCallback {
		/**
		 * This is invoked when the download has finished.
		 * @param gameData The game data fetched from the server.
		 * @param error The error during download.
		 * @param message The error message.
		 */
		void callback(final byte[]gameData, final Error error, final String message);
	}
	
	
	/**
	 * Logs and returns null instead of throwing, so a bad string cannot stop the static URL fields
	 * from initializing.
	 */
	private static URL makeURL(String string) {
		URL url = null;
		
		try {
			url = new URL(string);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		return url;
	}
	
	/**
	 * Both URLs are built once, when this class is loaded. Changing the useTestHost preference
	 * afterwards does not move them to the other host. makeURL gives null for a malformed string.
	 */
	private static final URL UPLOAD_URL = makeURL("https://" + getHostName() + "/uploadGameData");
	private static final URL DOWNLOAD_URL = makeURL("https://" + getHostName() + "/downloadGameData");

	/**
	 * The Sauron server's host, as Sauron.getHostName gives it.
	 */
	private static String getHostName() {
		return Preferences.getSharedPreferences().getBoolean("useTestHost") ? "test.secure.sauron.vendor.example" : "secure.sauron.vendor.example";
	}


	/**
	 * Shared failure mapping. Errors the server reports and unparsable responses become
	 * SERVER_ERROR, and transport failures become NETWORK_ERROR, always with null data.
	 */
	private static abstract class GameDataTransferDelegate extends SauronRequest.Delegate {
		@Override
		public void requestDidReceiveError(SauronRequest request, String errorMessage) {
			deliverCallback(null, Error.SERVER_ERROR, errorMessage);
		}
		
		@Override
		public void requestDidFailToParseWithError(SauronRequest request, String errorMessage) {
			deliverCallback(null, Error.SERVER_ERROR, errorMessage);
		}
		
		@Override
		public void requestDidFailWithError(SauronRequest request, String errorMessage) {
			deliverCallback(null, Error.NETWORK_ERROR, errorMessage);
		}
		
		abstract protected void deliverCallback(byte[] data, Error error, String errorMessage);
	}

	private static class DownloadDelegate extends GameDataTransferDelegate {
		private DownloadCallback callback;

		
		public DownloadDelegate(DownloadCallback theCallback) {
			callback = theCallback;
		}

		@Override
		public void requestDidReceiveResponseObject(SauronRequest request, byte type, int count, ExtendedDataInputStream in) throws IOException {
			// Reads exactly count bytes. readFully throws if the stream ends early, and the
			// IOException leaves this method without invoking the callback.
			byte[] data = new byte[count];
			in.readFully(data);
			
			deliverCallback(data, Error.NO_ERROR, null);
		}
		
		@Override
		protected void deliverCallback(byte[] data, Error error, String errorMessage) {
			// The callback is dropped after its first use, so it fires at most once even if the
			// request reports more than one outcome.
			if (callback != null) {
				callback.callback(data, error, errorMessage);
				callback = null;
			}
		}
		
	}
	
	private static class UploadDelegate extends GameDataTransferDelegate {
		private UploadCallback callback;
		private byte[] data;
		
		public UploadDelegate(UploadCallback theCallback, byte[] gameDataToUpload) {
			callback = theCallback;
			data = gameDataToUpload;
		}
		
		@Override
		public void  requestWriteCustomBody(SauronRequest request, ExtendedDataOutputStream out) throws IOException {
			// The body is a 4-byte length followed by the raw bytes, so data must not be null.
			out.writeInt(data.length);
			out.write(data);
		}

		/**
		 * The upload reply is JSON read here. "error" is checked before "successResult", so a
		 * reply holding both counts as a failure. Every path has delivered the callback by the
		 * time false is returned.
		 */
		@Override
		public boolean requestShouldParseResponse(SauronRequest request, byte[] data) {
			// Decodes with the platform default charset.
			String httpString = new String(data);
			
			Object root = null;
			String jsonError = null;
			try {
				root = new JSONTokener(httpString).nextValue();
			} catch (JSONException e) {
				jsonError = e.toString();
			}
			if (root instanceof JSONObject) {
				JSONObject jsonRoot = (JSONObject)root;
				if (jsonRoot.has("error")) {
					String errorMessage = jsonRoot.optString("error");
					deliverCallback(null, Error.SERVER_ERROR, errorMessage);
				} else if (jsonRoot.has("successResult")) {
					deliverCallback(null, Error.NO_ERROR, null);
				} else {
					deliverCallback(null, Error.SERVER_ERROR, "The server sent a response in an unknown format");
				}
			} else {
				deliverCallback(null, Error.SERVER_ERROR, "The server returned a response that could not be parsed: " + jsonError);
			}
			// Any later delegate call on this request then delivers nothing.
			callback = null;

			return false;
		}

		@Override
		protected void deliverCallback(byte[] data, Error error, String errorMessage) {
			if (callback != null) {
				callback.callback(error, errorMessage);
				callback = null;
			}
		}
	}
	
	/**
	 * This sends the supplied <code>gameDataToUpload</code> to the Sauron server.
	 * @param gameDataToUpload The game data to store on the server.
	 * @param dontReplaceData Sends the "dontReplaceData" flag with the request.
	 * @param shortExpirationDate Sends the "shortExpirationDate" flag with the request.
	 * @param sendRecoveryLink Sends the "sendRecoveryLink" flag with the request.
	 * @param callback This is a callback that will made when the upload is finished.
	 * @see #UPLOAD_URL
	 */
	public static void transferToServer(byte[] gameDataToUpload, boolean dontReplaceData, boolean shortExpirationDate, boolean sendRecoveryLink, UploadCallback callback) {
		SauronRequest request = new SauronRequest(UPLOAD_URL, new UploadDelegate(callback, gameDataToUpload));
		// Each flag is sent only when true. A false flag is left out, not sent as "false".
		if (dontReplaceData) {
			request.getParameters().put("dontReplaceData", "true");
		}
		if (shortExpirationDate) {
			request.getParameters().put("shortExpirationDate", "true");
		}
		if (sendRecoveryLink) {
			request.getParameters().put("sendRecoveryLink", "true");
		}
		request.start();
	}
	
	/**
	 * This will fetch the game data from the Sauron server using the supplied <code>gameDataKey</code>.
	 * @param gameDataKey The game data key needed to identify and access the game data to download from the server.
	 * @param callback The callback to be invoked when the download is finished.
	 * @see #DOWNLOAD_URL
	 */
	public static void transferFromServer(String gameDataKey, DownloadCallback callback) {
		SauronRequest request = new SauronRequest(DOWNLOAD_URL, new DownloadDelegate(callback));
		request.getParameters().put("gameDataKey", gameDataKey);
		request.start();
	}

}
