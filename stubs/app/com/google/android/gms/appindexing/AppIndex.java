package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google Play services' app indexing, which no registry serves: starting and
 * ending a view is only logged, nothing is indexed.
 */
public final class AppIndex {

    public static final String API = "AppIndex.API";

    private AppIndex() {}

    public static final class AppIndexApi {

        private AppIndexApi() {}

        /**
         * Returns nothing, where the real start gives a PendingResult.
         */
        public static void start(GoogleApiClient client, Action action) {
            Log.d("AppIndex", "start " + action.name + " connected=" + client.isConnected());
        }

        public static void end(GoogleApiClient client, Action action) {
            Log.d("AppIndex", "end " + action.name + " connected=" + client.isConnected());
        }
    }
}
