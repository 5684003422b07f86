package com.welronix.pbachallenge.util;

import com.welronix.system.ConcreteApplication;
import com.welronix.util.Log;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class WebServiceEnvironment {
    /**
     * The returned prefix keeps its trailing dot so it joins directly before the base host.
     * Production adds no extra label.
     */
    public static String getEnvironment(){
        // Determine the environment we should be running against by looking at which Firebase project
        // we are targetting.
        //  default environment is "" (production), but it could also be dev, test or staging.
        String firebaseEnvironment = "";
        // Switching on a null String throws NullPointerException, so a project ID is required
        // here.
        String firebaseProjectID = FirebaseApp.getInstance().getOptions().getProjectId();

        switch (firebaseProjectID){
            case "YOUR_DEVELOPMENT_PROJECT_ID":
                firebaseEnvironment = "dev.";
                break;
            case "YOUR_TEST_PROJECT_ID":
                firebaseEnvironment = "test.";
                break;
            case "YOUR_STAGING_PROJECT_ID":
                firebaseEnvironment = "staging.";
                break;
        }

        return firebaseEnvironment;
    }

    public static URL urlForService(String subdomain, String path) {
        try {
            // Returns null when the formatted string is not a valid URL.
            return new URL(String.format("https://%s.%sgameservices.example/pbavc/%s", subdomain, getEnvironment(), path));
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static HttpURLConnection createURLRequestForService(String subdomain, String path, String method) throws IOException {
        URL url = WebServiceEnvironment.urlForService(subdomain, path);
        Log.tagD("WebServiceEnvironment", "Created URL for service: " + url);

        // No connection is made yet; headers can be set until the request is sent.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);

        // Add in several common request headers that we typically need/expect throughout
        // all of our web service endpoints.
        connection.setRequestProperty("Content-Type", "application/json");
        Log.tagD("WebServiceEnvironment", "Adding Content-Type: application/json");

        String applicationVariationIdentifier = "YOUR_APP_VARIATION_ID";
        connection.setRequestProperty("ccs-app-variation-id", applicationVariationIdentifier);
        Log.tagD("WebServiceEnvironment", "Adding ccs-app-variation-id: " + applicationVariationIdentifier);

        String applicationVersionNumber = ConcreteApplication.getConcreteApplication().getVersionName();
        connection.setRequestProperty("ccs-app-version-number", applicationVersionNumber);
        Log.tagD("WebServiceEnvironment", "Adding ccs-app-version-number: " + applicationVersionNumber);

        // Only add the ccs-concrete-global-id if we actually have one; otherwise, should not add
        // the property at all.
        String concreteGlobalID = ConcreteIDs.getInstance().getConcreteGlobalID();
        // The header is left out entirely when the ID is null or empty, never sent blank.
        if (null != concreteGlobalID && !concreteGlobalID.isEmpty()) {
            Log.tagD("WebServiceEnvironment", "Adding ccs-concrete-global-id: " + concreteGlobalID);
            connection.setRequestProperty("ccs-concrete-global-id", concreteGlobalID);
        }

        return connection;
    }

}
