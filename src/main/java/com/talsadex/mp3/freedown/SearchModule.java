/*
 * Sends OAuth-signed GET requests and returns the response body. performApiCall first requires a
 * stored oauth_token, then calls doGet with a consumer from SignOAuth. doGet signs the URL, runs
 * the request, and reads the body for 2xx statuses or logs the error stream otherwise. A missing
 * token, an empty body and each caught exception all end as null from performApiCall.
 */
package com.talsadex.mp3.freedown;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.talsadex.mp3.freedown.library.L;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import oauth.signpost.OAuthConsumer;

public class SearchModule {

    public static final class FoursharedTokenTimeoutException extends Exception {

    }

    /**
     * Being a non-static inner class, it can only be created through a SearchModule instance.
     */
    public class FoursharedGetException extends Exception {

        public FoursharedGetException(String message) {
            super(message);
        }
    }

    /**
     * Returns the joined response body for any 2xx status and "" otherwise; a 2xx body whose read
     * fails partway throws the IOException. readLine drops line
     * breaks, so body lines are concatenated with no separator. If signing fails, url stays null
     * and new URL throws MalformedURLException, which is an IOException.
     */
    private static String doGet(String urlString, OAuthConsumer consumer) throws IOException, FoursharedTokenTimeoutException, FoursharedGetException {

        String url = null;
        try {
            url = consumer.sign(urlString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The signed URL carries the OAuth token and signature, so only the unsigned one is logged
        L.i("url = " + urlString);

        URL urlObj = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        // getResponseCode sends the request. A connection failure here throws IOException to
        // performApiCall.
        int responseCode = connection.getResponseCode();

        L.i("status code : " + responseCode);
        // For example, a 204 with no body takes this branch and returns "". performApiCall then
        // maps that to null, the same as an error status.
        if (responseCode >= 200 && responseCode < 300) {
            StringBuilder response = new StringBuilder();
            try {
                InputStream in = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

            } catch (IOException e) {
                e.printStackTrace();
                connection.disconnect();
                throw e;
            }

            return response.toString();
        }

        StringBuilder response = new StringBuilder();
        try {
            // getErrorStream can return null when there is no error data. The InputStreamReader
            // constructor then throws NullPointerException, which this catch does not handle, so
            // it reaches performApiCall's NullPointerException handler.
            InputStream in = connection.getErrorStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
            connection.disconnect();
        }
        // The error body is only logged, so callers get "" for any non-2xx status such as 401 or
        // 500.
        L.i("failed : " + response.toString());
        return "";
    }

    /**
     * Makes no request and returns null when oauth_token is missing or empty in the default
     * SharedPreferences.
     */
    public static String performApiCall(Context context, String url) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String oauthToken = sharedPreferences.getString("oauth_token", "");
        if (oauthToken.isEmpty()) {
            return null;
        }

        String json;
        try {
            json = doGet(url, SignOAuth.getConsumer(context));
            L.i("service json output : " + json);
            // An empty result from an error status or an empty 2xx body becomes null, so callers
            // test for one value.
            if (json.isEmpty()) return null;
            return json;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (FoursharedGetException e) {
            e.printStackTrace();
        } catch (FoursharedTokenTimeoutException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        return null;
    }
}
