/*
 * Static wrappers that each perform a single Android API call: creating a notification channel,
 * registering a broadcast receiver with flags on the activity or on the service, and starting an
 * AudioFocusRequest builder. The overloads of m differ only in parameter types. Each one forwards
 * its arguments and returns the platform's result unchanged.
 */
package com.cyvevia.unity;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;

public final class MainActivity$$ExternalSyntheticApiModelOutline0 {
    public static NotificationChannel m(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static Intent m(MainActivity mainActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        return mainActivity.registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    public static Intent m(UnityService unityService, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        return unityService.registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    public static AudioFocusRequest.Builder m(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }
}
