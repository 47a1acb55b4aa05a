/*
 * Reports whether a Wi-Fi or mobile network is connected by scanning every NetworkInfo by type
 * name; other types are ignored, and the last entry of each type sets its flag.
 */
package com.velmetix.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    public static boolean haveNetworkConnection(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        boolean wifi = false;
        boolean mobile = false;
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                wifi = ni.isConnected();
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                mobile = ni.isConnected();
        }
        return wifi || mobile;
    }
}
