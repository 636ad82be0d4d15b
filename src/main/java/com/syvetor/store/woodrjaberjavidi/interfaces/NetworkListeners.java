package com.syvetor.store.woodrjaberjavidi.interfaces;

import com.android.volley.VolleyError;

import org.json.JSONException;

import java.io.IOException;

/**
 * Callbacks of a NetworkRequests call, each run on the main thread; the tag is the caller's
 * request tag.
 */
public interface NetworkListeners {

    void onResponse(String response, String tag) throws IOException, JSONException;

    void onError(VolleyError error, String tag);

    void onOffline(String tag);
}
