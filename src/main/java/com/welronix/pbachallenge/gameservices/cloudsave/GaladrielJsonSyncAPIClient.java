/*
 * Uploads a user's save bytes to the "cloudsave" service's save endpoint for the "Main" dataset,
 * with version checking turned off, through one shared client instance. The request carries a
 * bearer token and device headers (country, OS version, device ID, model). The return value is the
 * only outcome signal: null on HTTP 200, the error body on any other status, or the exception text
 * if anything throws. The connection is disconnected on every path.
 */
package com.welronix.pbachallenge.gameservices.cloudsave;

import android.os.Build;

import com.welronix.pbachallenge.util.ConcreteIDs;
import com.welronix.pbachallenge.util.WebServiceEnvironment;
import com.welronix.util.Log;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

public class GaladrielJsonSyncAPIClient {
    private static GaladrielJsonSyncAPIClient instance;
    private static final String serviceID = "cloudsave";
    private static final String saveEndpoint = "save";
    private static final String dataset = "Main";

    /**
     * Synchronized so that concurrent first calls share one instance.
     */
    public static synchronized GaladrielJsonSyncAPIClient getInstance() {
        if (instance == null) {
            instance = new GaladrielJsonSyncAPIClient();
        }
        return instance;
    }

    /**
     * A null return means success; any non-null string describes a failure.
     */
    public String uploadSaveData(String userID, String accessToken, byte[] saveData) {
        HttpURLConnection connection = null;

        try {
            // For example, userID "u1" gives "save/u1?dataset=Main&performVersionCheck=false".
            connection = WebServiceEnvironment.createURLRequestForService(serviceID, String.format("%s/%s?%s", saveEndpoint, userID, String.format("dataset=%s&performVersionCheck=false", dataset)), "POST");

            connection.setDoOutput(true);
            // The bytes are sent unchanged, so they must already be gzip-compressed for this
            // header to hold.
            connection.setRequestProperty("Content-Encoding", "gzip");
            connection.setRequestProperty("Content-Length", String.valueOf(saveData.length));
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            Locale locale = Locale.getDefault();
            String country = locale.getCountry();
            // A locale with no region has an empty country; "A2" is sent in its place, so the
            // header is never empty.
            if (country.isEmpty()) {
                country = "A2";
            }
            connection.setRequestProperty("ccs-country-code", country);
            connection.setRequestProperty("ccs-os-version", Build.VERSION.RELEASE);
            connection.setRequestProperty("ccs-concrete-device-id", ConcreteIDs.getInstance().getConcreteDeviceID());
            connection.setRequestProperty("ccs-device-model", Build.MODEL);

            OutputStream requestOutputStream = connection.getOutputStream();
            requestOutputStream.write(saveData);
            requestOutputStream.flush();
            requestOutputStream.close();

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // The success body is always unzipped regardless of Content-Encoding; a non-gzip
                // body makes GZIPInputStream throw, and the method then returns that exception's
                // text.
                BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(connection.getInputStream())));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                Gson gson = new Gson();
                JsonObject responseJson = gson.fromJson(response.toString(), JsonObject.class);
                // status and versionId must both be present, or getAsString on a null value throws
                // into the catch block.
                Log.d("Galadriel upload save data response: status: %s. versionId: %s.", responseJson.get("status").getAsString(), responseJson.get("versionId").getAsString());

                return null;
            }

            // The error body is also unzipped; a null or non-gzip error stream throws, so the
            // caller gets the exception text rather than the server's message.
            BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(connection.getErrorStream())));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();
            String responseMessage = response.toString();
            Log.w("Galadriel upload save data error response: %s", responseMessage);
            return response.toString();
        } catch (Exception e) {
            Log.e("Error sending POST (upload save data) request to Galadriel", e);
            // Falls back to toString when the message is null, so a failure never returns null,
            // which is kept for success.
            return e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
