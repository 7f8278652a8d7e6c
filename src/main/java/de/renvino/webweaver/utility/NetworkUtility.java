/*
 * Tells whether the device has an active network that is connected, using the ConnectivityManager
 * system service.
 */
package de.renvino.webweaver.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtility {

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Without an active network, info is null, which reads as offline.
        return info != null && info.isConnected();
    }

    /**
     * Same as isConnected; callers show their own message when offline.
     */
    public static boolean checkNetwork(Context context) {
        return isConnected(context);
    }
}
