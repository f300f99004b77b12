/*
 * Listens for Wear messages and, for the path "/start_activity" in any letter case, opens
 * MainActivity. Every message, whether matched or not, is then passed to the superclass.
 */
package com.cyvevia.unity;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class WearMessageListenerService extends WearableListenerService {

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {

        if (messageEvent.getPath().equalsIgnoreCase( "/start_activity" ) ) {
            Log.e("Unity Main View", "Got message listener service");
            Intent intent = new Intent( this, MainActivity.class );
            // A service has no task of its own, so starting an activity from it needs NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            super.onMessageReceived(messageEvent);
        } else {
            super.onMessageReceived(messageEvent);
        }
    }
}
