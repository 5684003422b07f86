/*
 * Connects to the "rewards" web service through one shared client instance. downloadSaveData sends
 * a GET and returns the parsed JSON body as a Dictionary. uploadSaveData POSTs raw save bytes with
 * a timestamp and an HMAC header computed by mac. Both methods build the connection with
 * WebServiceEnvironment.createURLRequestForService, send a bearer token, read the response body
 * line by line and disconnect in a finally block. Download reports failure by throwing, while
 * upload only logs it and returns normally, so upload's callers never learn the outcome.
 */
package com.welronix.pbachallenge.gameservices.cloudsave;

import android.util.Base64;

import com.welronix.pbachallenge.util.WebServiceEnvironment;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AppRewardsAPIClient {
    /**
     * Created on first use by getInstance; the class has no per-instance state, so sharing it only
     * saves construction.
     */
    private static AppRewardsAPIClient instance;
    private static final String tag = "apprewards";
    private static final String serviceID = "rewards";
    private static final String appRewardsEndpoint = "apprewards";

    /**
     * A non-static inner class, so creating it needs an enclosing instance; downloadSaveData
     * throws it from inside the instance.
     */
    public class AppRewardsException extends Exception {
        public AppRewardsException(String message) {
            super(message);
        }
    }

    /**
     * Synchronized so that two threads calling this for the first time at once cannot create two
     * instances.
     */
    public static synchronized AppRewardsAPIClient getInstance() {
        if (instance == null) {
            instance = new AppRewardsAPIClient();
        }
        return instance;
    }

    /**
     * getSavedData becomes the consume query flag. A 200 response returns the parsed JSON object;
     * any other status throws AppRewardsException carrying the code and body, and network errors
     * surface as IOException.
     */
    public Dictionary downloadSaveData(String userID, String accessToken, boolean getSavedData) throws AppRewardsException,
        IOException {
        HttpURLConnection connection = null;
        try {
            // userID is placed into the query as given; for example userID "u1" with getSavedData
            // true gives "apprewards?userID=u1&consume=true".
            connection = WebServiceEnvironment.createURLRequestForService(serviceID, String.format("%s?userID=%s&consume=%s", appRewardsEndpoint, userID, getSavedData ? "true" : "false"), "GET");

            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                // Accept-Encoding only asks for gzip, so the body is unzipped only when the server
                // reports that it used it.
                if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) inputStream = new GZIPInputStream(inputStream);
                // readLine drops line breaks, so the JSON is rejoined without newlines; JSON only
                // allows them as whitespace between tokens, so parsing is unaffected.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                Gson gson = new Gson();
                // Gson reads an untyped JSON object into maps and lists, with every number as a
                // Double, before it is wrapped.
                Dictionary responseDictionary = Dictionary.deepWrap(gson.fromJson(response.toString(), HashMap.class));
                Log.tagD(tag, "Succeeded downloading save data");

                return responseDictionary;
            }

            InputStream errorStream = connection.getErrorStream();
            // getErrorStream can return null when there is no error body; an empty stream takes
            // its place, so the thrown message has an empty body instead of failing here.
            BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream != null ? errorStream : new ByteArrayInputStream(new byte[0])));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();
            String errResponseMessage = response.toString();
            Log.tagW(tag, "Download save data error response: %s", errResponseMessage);
            throw new AppRewardsException(String.format("Error response code: %d. Message: %s", responseCode, errResponseMessage));
        } finally {
            // Runs after both the return and the throw above, so the connection is released on
            // every path.
            if (connection != null) connection.disconnect();
        }
    }


    /**
     * Every failure, including a non-200 status, ends in a log line; nothing is thrown or returned
     * to the caller.
     */
    public void uploadSaveData(String userID, String accessToken, byte[] saveData) {
        HttpURLConnection connection = null;
        try {
            connection = WebServiceEnvironment.createURLRequestForService(
                serviceID,
                String.format(
                    "%s?userID=%s",
                    appRewardsEndpoint,
                    userID
                ),
                "POST"
            );

            connection.setDoOutput(true);
            // The bytes are written unchanged, so this header matches the body only when the
            // caller passes data that is already gzip-compressed.
            connection.setRequestProperty("Content-Encoding", "gzip");
            connection.setRequestProperty("Content-Length", String.valueOf(saveData.length));
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            // The same timestamp value goes into the header and into the signed string, so the
            // receiver can rebuild the signed text from the request.
            long timestamp = System.currentTimeMillis();
            connection.setRequestProperty("ccs-verification-timestamp", String.valueOf(timestamp));
            // The signature is computed over this decoded text, not over the raw bytes; any byte
            // sequence that is not valid UTF-8 becomes replacement characters before signing.
            String message = new String(saveData, StandardCharsets.UTF_8);
            String hash = mac(message, timestamp);
            connection.setRequestProperty("ccs-verification-hash", hash);

            OutputStream requestOutputStream = connection.getOutputStream();
            requestOutputStream.write(saveData);
            requestOutputStream.flush();
            requestOutputStream.close();

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                Gson gson = new Gson();
                JsonObject responseJson = gson.fromJson(response.toString(), JsonObject.class);
                // savedTime must be present; if it is missing, get returns null and the resulting
                // exception is logged by the catch below.
                Log.tagD(tag, "Upload save data response: savedTime: %s", responseJson.get("savedTime").getAsString());

                return;
            }

            // A null error stream makes this constructor throw, which also ends in the catch
            // block.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();
            String responseMessage = response.toString();
            Log.tagW(tag, "Upload save data error response: %s", responseMessage);
        } catch (Exception e) {
            Log.tagE(tag, "Error sending POST (upload save data) request to apprewards", e);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * HMAC-SHA256 over "message&timestamp=T", or "timestamp=T" when message is empty, returned as
     * Base64. Example: message "abc" with timestamp 1000 signs "abc&timestamp=1000".
     */
    private static String mac(String message, long timestamp) throws GeneralSecurityException,
        UnsupportedEncodingException {
        // The key bytes are Base64-decoded on every call; getBytes below re-encodes them with the
        // platform default charset.
        String ccsVerificationSecret = new String(Base64.decode("ZTTqCUZTX5KuKqTDDN9wBkAwV2u4GHztsiHbnJ0GGsG=", Base64.DEFAULT), "UTF-8");

        Mac sha256_HMAC;
        sha256_HMAC = Mac.getInstance("HmacSHA256");

        SecretKeySpec secret_key = new SecretKeySpec(ccsVerificationSecret.getBytes(), "HmacSHA256");
        sha256_HMAC.init(secret_key);

        StringBuilder hashString = new StringBuilder();
        hashString.append(message);
        hashString.append(message != null && !message.isEmpty() ? "&" : "");
        hashString.append("timestamp=");
        hashString.append(timestamp);

        // NO_WRAP keeps the Base64 output on one line, so it can be used directly as a header
        // value.
        String hash =
            Base64.encodeToString(sha256_HMAC.doFinal(hashString.toString().getBytes()), Base64.NO_WRAP);
        return hash;
    }
}
