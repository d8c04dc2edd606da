/*
 * Logs at debug level that the server list is ready; it keeps no state and wakes no thread.
 */
package com.elvalio.itelmobiledialer.util;

import android.util.Log;

public class SignalHelper {
    // Called under the provider's lock right next to lock.notify(), which does the waking;
    // nothing else waits on or reads from here, so it only records the event.
    public static void signalReady() {
        Log.d("SignalHelper", "server list ready, waking waiters");
    }
}
