/*
 * Static helper that holds one Context from init() and queries ConnectivityManager on each call.
 */
package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network connection is up, asking the connectivity service through the Context
 * that the app hands it at its start. Before that it answers false.
 */
final class NetworkChecker {
    private static Context context;

    static void init(Context appContext) {
        // Keeping the application context means the static field never holds an Activity.
        context = appContext.getApplicationContext();
    }

    static boolean isAvailable() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // A null active network, as when none is up, counts as unavailable.
        return network != null && network.isConnected();
    }
}
