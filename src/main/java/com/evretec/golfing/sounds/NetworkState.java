/*
 * Static connectivity checks that need no Context argument. The running application is found
 * through reflection; if it cannot be found, the manager is null and both checks report no
 * network.
 */
package com.evretec.golfing.sounds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * The device's connectivity, read through the running application.
 */
final class NetworkState {
    private NetworkState() {
    }

    static boolean isConnected() {
        ConnectivityManager manager = connectivityManager();
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Connected, and background data is not restricted for the app.
     */
    static boolean isNetworkAllowed() {
        // From Android N on, the data saver restriction is also read. Below N it does not exist,
        // so being connected is enough. This second lookup is reached only after isConnected found
        // a manager.
        return isConnected() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                || connectivityManager().getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
    }

    private static ConnectivityManager connectivityManager() {
        try {
            // Uses reflection on a hidden platform class; any failure on the way returns null.
            Context context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
