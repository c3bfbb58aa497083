/*
 * Defines how the player talks to a url filter: it sets the extras and the listener, calls
 * checkUrl, and gets the verdict later through OnFilterListener rather than as a return value.
 */
package com.alvilin.plugincenter.filter;

import android.content.Context;

import org.json.JSONObject;

/**
 * A filter that the player asks, per url, whether to play it; the answer goes to the listener.
 */
public abstract class AbstractUrlFilter {

    public interface OnFilterListener {
        /** pass is true when the url is to be played, false when it is to be skipped. */
        void onCheckResult(String url, boolean pass);
    }

    public AbstractUrlFilter(Context context) {
    }

    public abstract void checkUrl(String url);

    public abstract void setOnFilterListener(OnFilterListener listener);

    public abstract void setBooleanExtra(String key, boolean booleanValue);

    public abstract void setJsonExtra(String key, JSONObject jsonValue);
}
