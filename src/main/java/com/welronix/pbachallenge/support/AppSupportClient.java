package com.welronix.pbachallenge.support;

import com.welronix.pbachallenge.util.WebServiceEnvironment;
import com.welronix.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * Sends support requests to the support web service as one multipart form: the request's fields,
 * then its attachments. A cancel asked for through setShouldCancelUpload stops the upload before
 * the next part.
 */
public class AppSupportClient {
	private static final String SERVICE_ID = "support";
	private static final String REQUESTS_ENDPOINT = "requests";
	private static final String BOUNDARY = "AppSupportRequestBoundary";

	private static AppSupportClient instance;
	private static volatile boolean shouldCancelUpload;

	public static synchronized AppSupportClient getInstance() {
		if (instance == null) {
			instance = new AppSupportClient();
		}
		return instance;
	}

	public static boolean getShouldCancelUpload() {
		return shouldCancelUpload;
	}

	public static void setShouldCancelUpload(boolean cancel) {
		shouldCancelUpload = cancel;
	}

	/**
	 * Blocks until the service has answered; call it off the main thread.
	 *
	 * @throws AppSupportRequestException if the upload was canceled or the service refused the
	 *             request
	 * @throws IOException if the service could not be reached
	 */
	public void submitRequest(AppSupportSubmitRequest request) throws AppSupportRequestException, IOException {
		HttpURLConnection connection = WebServiceEnvironment.createURLRequestForService(SERVICE_ID, REQUESTS_ENDPOINT, "POST");
		try {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			try (OutputStream out = connection.getOutputStream()) {
				for (Map.Entry<String, String> field : request.fields.entrySet()) {
					if (field.getValue() != null) {
						writePart(out, "name=\"" + field.getKey() + "\"", field.getValue().getBytes(StandardCharsets.UTF_8));
					}
				}
				for (File file : request.attachments) {
					checkCanceled();
					writePart(out, "name=\"attachment\"; filename=\"" + file.getName() + "\"", Files.readAllBytes(file.toPath()));
				}
				checkCanceled();
				out.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
			}
			int responseCode = connection.getResponseCode();
			if (responseCode / 100 != 2) {
				Log.tagW("Support", "Support request refused: %d %s", responseCode, connection.getResponseMessage());
				throw new AppSupportRequestException("Support request refused: " + responseCode);
			}
		} finally {
			connection.disconnect();
		}
	}

	private static void checkCanceled() throws AppSupportRequestException {
		if (shouldCancelUpload) {
			throw new AppSupportRequestException("Support request canceled");
		}
	}

	private static void writePart(OutputStream out, String disposition, byte[] content) throws IOException {
		out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; " + disposition + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(content);
		out.write("\r\n".getBytes(StandardCharsets.UTF_8));
	}
}
