/*
 * Checks how PTTReceiver turns button broadcasts from handsets into the app's PTT and ALT actions.
 * Fixed action names map one to one, and two actions carry a KeyEvent whose direction picks down
 * or up. Any other action, or a missing key event, sends nothing. sentFor calls onReceive directly
 * and reads every broadcast the application has recorded, so the recorded list is cleared between
 * cases.
 */
package com.cyvevia.unity;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PTTReceiverTest {
    /**
     * Returns every broadcast recorded so far, not only those from this call; callers that check
     * several intents clear the list first.
     */
    private List<String> sentFor(Intent vendorIntent) {
        Application app = RuntimeEnvironment.getApplication();
        new PTTReceiver().onReceive(app, vendorIntent);
        List<String> actions = new ArrayList<>();
        for (Intent i : Shadows.shadowOf(app).getBroadcastIntents()) actions.add(i.getAction());
        return actions;
    }

    @Test
    public void vendorActionsMapToTheAppsButtons() {
        String[][] map = {
                {"android.intent.action.PTT.down", "com.cyvevia.unity.PTT_DOWN"},
                {"android.intent.action.PTT.up", "com.cyvevia.unity.PTT_UP"},
                {"android.intent.zrk.button1.down", "com.cyvevia.unity.ALT_DOWN"},
                {"android.intent.zrk.button1.up", "com.cyvevia.unity.ALT_UP"},
                {"com.sonim.intent.action.YELLOW_KEY_DOWN", "com.cyvevia.unity.ALT_DOWN"},
                {"com.sonim.intent.action.YELLOW_KEY_UP", "com.cyvevia.unity.ALT_UP"},
        };
        for (String[] m : map) {
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
            // Each vendor action must produce exactly one broadcast with its mapped action; the
            // vendor action serves as the failure message.
            assertEquals(m[0], List.of(m[1]), sentFor(new Intent(m[0])));
        }
    }

    @Test
    public void keyEventActionsFollowTheKeysDirection() {
        // Only the KeyEvent's action decides the result: down gives PTT_DOWN and up gives PTT_UP,
        // whichever of the two action names carries it.
        Intent down = new Intent("com.kyocera.android.intent.action.PTT_BUTTON")
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, 0));
        assertEquals(List.of("com.cyvevia.unity.PTT_DOWN"), sentFor(down));
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        Intent up = new Intent("com.kodiak.intent.action.PTT_BUTTON")
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, 0));
        assertEquals(List.of("com.cyvevia.unity.PTT_UP"), sentFor(up));
    }

    @Test
    public void otherActionsAndMissingKeyEventsSendNothing() {
        assertEquals(List.of(), sentFor(new Intent("com.example.OTHER")));
        // A key-event action with no KeyEvent extra sends nothing rather than failing.
        assertEquals(List.of(), sentFor(new Intent("com.kodiak.intent.action.PTT_BUTTON")));
    }
}
