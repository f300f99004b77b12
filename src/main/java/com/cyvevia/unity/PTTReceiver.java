/*
 * Translates push-to-talk button broadcasts from several device vendors into four app actions:
 * PTT_DOWN, PTT_UP, ALT_DOWN and ALT_UP, all under com.cyvevia.unity. Most vendors signal press
 * and release with separate action names. Two send a single action whose KeyEvent extra says
 * whether the button was pressed or released. Actions that match nothing produce no broadcast.
 */
package com.cyvevia.unity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.Iterator;

public class PTTReceiver extends BroadcastReceiver {

    //First Mechanism , In this case for now we have PTT up and down

    /* Names for the first PTT mechanism */
    private static final String inricoPTT_Down = "android.intent.action.PTT.down";
    private static final String inricoPTT_Up = "android.intent.action.PTT.up";

    private static final String inricoPTT_AltDown = "android.intent.zrk.button1.down";
    private static final String inricoPTT_AltUp = "android.intent.zrk.button1.up";

    private static final String sonimYellowKeyDown = "com.sonim.intent.action.YELLOW_KEY_DOWN";
    private static final String sonimYellowKeyUp = "com.sonim.intent.action.YELLOW_KEY_UP";

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // One Intent is built up front, and at most one branch sets its action and sends it.
        Intent myIntent = new Intent();

        // A compareTo result of zero is an exact, case-sensitive match. The yellow key and the
        // alternate button both map to the ALT actions, kept separate from the main PTT button.
        if (action.compareTo(sonimYellowKeyDown) == 0 || action.compareTo(inricoPTT_AltDown) == 0) {
            myIntent.setAction("com.cyvevia.unity.ALT_DOWN");
            context.sendBroadcast(myIntent);
        } else if (action.compareTo(sonimYellowKeyUp) == 0 || action.compareTo(inricoPTT_AltUp) == 0) {
            myIntent.setAction("com.cyvevia.unity.ALT_UP");
            context.sendBroadcast(myIntent);
        } else if (action.compareTo(inricoPTT_Down) == 0) {
            myIntent.setAction("com.cyvevia.unity.PTT_DOWN");
            context.sendBroadcast(myIntent);
        } else if (action.compareTo(inricoPTT_Up) == 0) {
            myIntent.setAction("com.cyvevia.unity.PTT_UP");
            context.sendBroadcast(myIntent);
        }
        /* Second Mechanism , here the PTT state comes as a KeyEvent in the extra data */

        else if (action.compareTo("com.kyocera.android.intent.action.PTT_BUTTON") == 0 || action.compareTo("com.kodiak.intent.action.PTT_BUTTON") == 0) {
            KeyEvent keyEvent;
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Scans the extras for the KEY_EVENT key. A missing bundle, a missing key or a
                // null event sends nothing.
                Iterator<String> iterator = extras.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (key.equals("android.intent.extra.KEY_EVENT")) {
                        keyEvent = (KeyEvent) extras.get(key);
                        if (keyEvent != null) {
                            // Only ACTION_DOWN and ACTION_UP are relayed; any other KeyEvent
                            // action, such as ACTION_MULTIPLE, is ignored.
                            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                                myIntent.setAction("com.cyvevia.unity.PTT_DOWN");
                                context.sendBroadcast(myIntent);
                            } else if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                                myIntent.setAction("com.cyvevia.unity.PTT_UP");
                                context.sendBroadcast(myIntent);
                            }

                        }
                    }

                }

            }
        }

    }
}
