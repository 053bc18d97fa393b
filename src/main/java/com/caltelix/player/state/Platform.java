/*
 * Static helpers for wall-clock time, random UUID strings and the network operator name;
 * getInstance returns one shared instance, though every helper is static.
 */
package com.caltelix.player.state;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.UUID;

final public class Platform {

    static Platform instance = new Platform();

    public static Platform getInstance() {
        return instance;
    }

    /**
     * Return systemdate time as milliseconds since
     * January 1, 1970
     */
    public static long getTimeMillis(){
       // Wall-clock milliseconds since the epoch, so differences between readings shift if the
       // system clock is changed.
       return System.currentTimeMillis();
    }

    /**
     * Get a universally unique identifier.
     */
    public static String newUuid() {
        return UUID.randomUUID().toString();
    }

    static Context context;

    public static void setContext(Context context) {
        Platform.context = context;
    }
    
    /**
     * Get device's network operator information.
     */
    public static String getNetworkOperator() {
        // setContext must be called before this, because the operator name comes from the
        // telephony service of that static context.
        final TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String result = telephonyManager.getNetworkOperatorName();
        return result;
    }
}
