/*
 * Relays the system's audio-becoming-noisy broadcast, which Android sends when output is about to
 * move from headphones to the speaker. It is rebroadcast under the app's own action
 * "com.unity.earphone_unplugged" so that other app components can react.
 */
package com.cyvevia.unity;

import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MusicIntentReceiver extends BroadcastReceiver {


    private static final String EARPHONE_UNPLUGGED = "com.unity.earphone_unplugged";

    private static final String REMOTE_PLAYPAUSE = "com.unity.remote_playpause";
    private static final String REMOTE_PREVIOUS = "com.unity.remote_previous";
    private static final String REMOTE_NEXT = "com.unity.remote_next";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Does nothing when either argument is null.
        if (intent != null && context != null) {
            if (intent.getAction().equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent myIntent = new Intent();
                // The relayed Intent carries only the new action and none of the original's
                // extras.
                myIntent.setAction(EARPHONE_UNPLUGGED);
                context.sendBroadcast(myIntent);
            } else if (intent.getAction().equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {

            } else if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {

            }
        }
    }
}
