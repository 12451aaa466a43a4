/*
 * Passes debug and error lines unchanged to Android's Log under the caller's tag.
 */
package com.lanvatia.aiengine.tun;

import android.util.Log;

class XLog {
    static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
