/*
 * Stand-in for the BlueParrott headset SDK's entry point. There is no headset on this host, so it
 * hands out one plain headset object per context that reports through its listeners.
 */
package com.rennotia.blueparrottsdk;

import android.content.Context;

public class BPSdk {
    private static BPHeadset headset;

    public static synchronized BPHeadset getBPHeadset(Context context) {
        if (headset == null) {
            headset = new BPHeadset();
        }
        return headset;
    }

    public static String version() {
        return "stand-in";
    }
}
