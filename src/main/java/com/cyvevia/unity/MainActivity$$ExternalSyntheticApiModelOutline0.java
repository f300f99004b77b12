package com.cyvevia.unity;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;

/**
 * Static wrappers that each forward to one platform constructor or registerReceiver overload. The
 * int passed to registerReceiver is its flags argument.
 */
public final class MainActivity$$ExternalSyntheticApiModelOutline0 {
    public static NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static Intent m(MainActivity mainActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return mainActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static Intent m(UnityService unityService, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return unityService.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static AudioFocusRequest.Builder m(int i) {
        return new AudioFocusRequest.Builder(i);
    }
}
