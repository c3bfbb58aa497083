/*
 * Keeps the online params as one JSON object that load replaces whole from the server's answer,
 * and getInt reads from whichever object is held. A non-200 status, a failed request or a body
 * that isn't a JSON object leaves the previous object in place, so readers see the last good load.
 */
package com.alvilin.base.setting;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The app's online params: a flat json object fetched from the params server. Until a load has
 * succeeded every param answers with its default.
 */
public class OnlineParamsLoader {
    private static final String TAG = "OnlineParamsLoader";
    /**
     * Null until the first good load; volatile so a load on one thread is seen by getInt on
     * others.
     */
    private static volatile JSONObject sParams;

    /** Fetches the params from url; a failed load keeps the params already held. */
    public static void load(String url) {
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpResponse response = client.execute(new HttpGet(url));
            String body = EntityUtils.toString(response.getEntity());
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                Log.e(TAG, "load: response error statusCode = " + statusCode);
                return;
            }
            // Parsing before the assignment means a bad body throws into the catch without
            // touching sParams.
            sParams = new JSONObject(body);
            Log.d(TAG, "load: " + sParams);
        } catch (Exception e) {
            Log.e(TAG, "load failed: " + e.getMessage());
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    public static int getInt(String key, int defaultValue) {
        JSONObject params = sParams;
        return params == null ? defaultValue : params.optInt(key, defaultValue);
    }
}
