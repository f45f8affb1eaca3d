package com.teldelio.khanbi.network;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley request queue the whole app shares.
 */
public class VolleyHelper {

    /**
     * Created on first use. Both accessors are synchronized, so two threads cannot build two
     * helpers or two queues.
     */
    private static VolleyHelper sInstance;
    private RequestQueue mRequestQueue;

    private VolleyHelper() {
    }

    /**
     * This is the only way to get the helper, because the constructor is private.
     */
    public static synchronized VolleyHelper getInstance() {
        if (sInstance == null) {
            sInstance = new VolleyHelper();
        }
        return sInstance;
    }

    /**
     * The queue is made on first use from the application context, so no activity is kept alive
     * by it.
     */
    public synchronized RequestQueue getRequestQueue(Context context) {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return mRequestQueue;
    }
}
