/*
 * Reports connectivity through the system ConnectivityManager, which is fetched once at
 * construction. isConnected is true only when an active network exists and reports itself
 * connected.
 */
package com.sendbird.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkReceiver {
    private final ConnectivityManager connectivityManager;

    NetworkReceiver(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    boolean isConnected() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
