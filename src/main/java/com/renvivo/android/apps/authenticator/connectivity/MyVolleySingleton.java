/*
 * Shares one Volley request queue across the process. getInstance creates the single instance on
 * first use under a lock. The constructor must store the static context before calling
 * getRequestQueue, which builds the queue lazily from that context.
 */
package com.renvivo.android.apps.authenticator.connectivity;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class MyVolleySingleton {

    public RequestQueue requestQueue;
    public static String webServiceURL = "http://192.168.18.40:15805/";
    public static MyVolleySingleton instance;
    /**
     * Holds the application context of the first Context given; later getInstance calls ignore
     * the context they pass.
     */
    public static Context context;

    /**
     * Public, so a direct call makes a separate instance and overwrites the static context that
     * getRequestQueue reads.
     */
    public MyVolleySingleton(Context context) {
        MyVolleySingleton.context = context.getApplicationContext();
        requestQueue = getRequestQueue();
    }

    public static synchronized MyVolleySingleton getInstance(Context context) {
        if (instance == null) {
            instance = new MyVolleySingleton(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }
}
