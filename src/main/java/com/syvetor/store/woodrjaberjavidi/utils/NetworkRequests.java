/*
 * Sends GET, JSON-body POST and form POST requests through one shared Volley queue, and each
 * request reports under a tag the caller gives. Every public method builds a request that decodes
 * its body as UTF-8 and hands it to send. send checks connectivity, creates the queue on first use
 * and enqueues the request. The response wrapper logs anything the listener throws, while errors
 * are passed straight through.
 */
package com.syvetor.store.woodrjaberjavidi.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.syvetor.store.woodrjaberjavidi.interfaces.NetworkListeners;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Volley requests whose outcome reaches a NetworkListeners on the main thread: offline before
 * anything is sent, an error status or failure, or the response body.
 */
public class NetworkRequests {

    private static final String TAG = "NetworkRequests";
    /**
     * The queue is created on the first send from the application context and reused by every
     * later request.
     */
    private static RequestQueue sRequestQueue;

    public static void getRequest(Context context, String url, boolean shouldCache, NetworkListeners listener, String tag) {
        send(context, new StringRequest(Request.Method.GET, url, onResponse(listener, tag), onError(listener, tag)) {
            @Override
            protected Response<String> parseNetworkResponse(com.android.volley.NetworkResponse response) {
                return utf8(response);
            }
        }, shouldCache, listener, tag);
    }

    public static void postRequest(Context context, String url, JSONObject body, boolean shouldCache, NetworkListeners listener, String tag) {
        // The body is serialized once here, so a null body throws before connectivity is checked.
        // JsonRequest sends the text with a JSON content type.
        send(context, new JsonRequest<String>(Request.Method.POST, url, body.toString(), onResponse(listener, tag), onError(listener, tag)) {
            @Override
            protected Response<String> parseNetworkResponse(com.android.volley.NetworkResponse response) {
                return utf8(response);
            }
        }, shouldCache, listener, tag);
    }

    public static void postRequest(Context context, String url, final HashMap<String, String> params, boolean shouldCache, NetworkListeners listener, String tag) {
        send(context, new StringRequest(Request.Method.POST, url, onResponse(listener, tag), onError(listener, tag)) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley form-encodes this map as the POST body when the request runs, so changes
                // the caller makes to the map before then are still sent.
                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(com.android.volley.NetworkResponse response) {
                return utf8(response);
            }
        }, shouldCache, listener, tag);
    }

    private static void send(Context context, Request<String> request, boolean shouldCache, NetworkListeners listener, String tag) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // With no connectivity service or no connected network, only onOffline fires, and the
        // request is never queued.
        if (info == null || !info.isConnected()) {
            listener.onOffline(tag);
            return;
        }
        if (sRequestQueue == null) {
            sRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        request.setShouldCache(shouldCache);
        // The tag marks the request in the queue, and the same string is handed back in each
        // listener callback.
        request.setTag(tag);
        sRequestQueue.add(request);
    }

    private static Response<String> utf8(com.android.volley.NetworkResponse response) {
        // The Content-Type charset is ignored and the body is always decoded as UTF-8. The null
        // cache entry means Volley stores nothing for this response, even when shouldCache is
        // true.
        return Response.success(new String(response.data, StandardCharsets.UTF_8), null);
    }

    private static Response.Listener<String> onResponse(final NetworkListeners listener, final String tag) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // An exception from the listener is logged here instead of escaping Volley's
                // delivery callback.
                try {
                    listener.onResponse(response, tag);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        };
    }

    private static Response.ErrorListener onError(final NetworkListeners listener, final String tag) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onError(error, tag);
            }
        };
    }
}
