package com.cyvevia.unity;
import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.rennotia.blueparrottsdk.IBPHeadsetListener;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.MessageClient;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity implements DataClient.OnDataChangedListener,
        MessageClient.OnMessageReceivedListener,
        CapabilityClient.OnCapabilityChangedListener, SensorEventListener,
        IBPHeadsetListener {
    private boolean infoShowing = false;
    private boolean plVolumeShowing = false;
    private boolean talkButtonIsDown = false;
    private boolean talkTimerFired = false;
    private boolean constantTalkMode = false;
    public byte allowedReceiveMask=0;
    public byte allowedTransmitMask=0;
    private GestureDetector gestureDetector;
    public byte priorityMask=0;
    public byte transmitMask=0;
    private Bitmap talkOnBitmap;
    /**
     * Area codes used by the gesture listeners: -1 means no area, 100 is the talk button, 0 to 5
     * are talk wedges and 6 to 11 are listen wedges. Talk wedge n tests bit n of
     * allowedTransmitMask, and listen wedge 6+n tests bit n of allowedReceiveMask. For example,
     * area 8 tests receive bit 2, which is 0x04.
     */
    private int buttonAreaPressed = -1;
    public talkButtonStates talkButtonState = talkButtonStates.disabled;
    public talkButtonStates lastTalkButtonState = talkButtonStates.disabled;
    public int activeGroup=0;
    /**
     * One priority byte per group, with bit n for channel n. The live priorityMask is copied into
     * the active group's slot.
     */
    public byte [] priorityMaskArray = new byte[64];
    /**
     * The three 16-byte arrays hold 128 bits, one per virtual channel. Virtual channel v is byte
     * v/8, bit v%8, so channel 21 is byte 2, bit 5.
     */
    public byte[] stickyTransmitArray = new byte[16];
    public byte[] stickyReceiveArray = new byte[16];
    public byte[] virtualTransmitMaskArray = new byte[16];
    public int [] talkPressedImages =
    {
        R.drawable.unity_radial_pressedtalk01,
        R.drawable.unity_radial_pressedtalk02,
        R.drawable.unity_radial_pressedtalk03,
        R.drawable.unity_radial_pressedtalk04,
        R.drawable.unity_radial_pressedtalk05,
        R.drawable.unity_radial_pressedtalk06
    };
    public int [] listenPressedImages =
            {
                    R.drawable.unity_radial_pressedlisten01,
                    R.drawable.unity_radial_pressedlisten02,
                    R.drawable.unity_radial_pressedlisten03,
                    R.drawable.unity_radial_pressedlisten04,
                    R.drawable.unity_radial_pressedlisten05,
                    R.drawable.unity_radial_pressedlisten06
            };
    public Timer wedgeTimer = null;
    enum talkButtonStates {disabled, normal, talking, voxing, paging, solo, connectionLost, direct};
    private boolean inConnectionLost = false;
    /**
     * Indexed as [group][channel] for 64 groups and 6 channels. Entries outside 0 to 127 are
     * treated as having no virtual channel and are skipped.
     */
    private int[][] groupAndChannelToVirtual;

    /**
     * Maps swipes on the main view to panels: left opens users, right opens settings, up opens
     * volume.
     */
    public class OnSwipeTouchListener implements View.OnTouchListener {
        private final GestureDetector gestureDetector;

        public OnSwipeTouchListener(Context ctx) {
            gestureDetector = new GestureDetector(ctx, new GestureListener());
        }

        public void onSwipeLeft() {
            popUsers(null);
        }

        public void onSwipeRight() {
            popSettings(null);
        }

        public void onSwipeUp() {
            popVolume(null);
        }
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                // While the info or PL volume overlay is showing, a touch goes to showInfo or
                // showPLVolume and the down is consumed. It never reaches the gesture detector, so
                // it cannot also start a swipe.
                if (infoShowing) {
                    showInfo(400);
                    return true;
                } else if (plVolumeShowing) {
                    showPLVolume(400);
                    return true;
                }
            }
            if(gestureDetector != null) {
                return gestureDetector.onTouchEvent(event);
            }
            return false;
        }

        private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
            /**
             * Fallback start point for onFling when it is handed a null first event.
             */
            private MotionEvent mLastDown = null;
            /**
             * Distance is in pixels and velocity in pixels per second, as GestureDetector reports
             * them.
             */
            private static final int SWIPE_DISTANCE_THRESHOLD = 300;
            private static final int SWIPE_VELOCITY_THRESHOLD = 300;

            @Override
            public boolean onDown(MotionEvent e) {
                // Remember last down Event unless we have distinct e1/e2

                if (e != null && e.getAction() == MotionEvent.ACTION_DOWN) {
                    mLastDown = e;
                } else {
                    mLastDown = null;
                }

                return true;
            }
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float distanceX,distanceY;

                // If our event has invalid e2
                if (e2 == null) {
                    super.onFling(e1, e2, velocityX, velocityY);
                    return false;
                }

                // If e1 is missing, fall back to the remembered down event
                if (e1 == null) {
                    // Check we have remembered a down event
                    // If not, cleanly ignore this fling
                    if (mLastDown != null) {
                        distanceX = e2.getX() - mLastDown.getX();
                        distanceY = e2.getY() - mLastDown.getY();
                    } else {
                        super.onFling(e1, e2, velocityX, velocityY);
                        return false;
                    }
                } else {
                    // We have valid e1 and e2
                    distanceX = e2.getX() - e1.getX();
                    distanceY = e2.getY() - e1.getY();
                }

                // A horizontal swipe must move farther in X than in Y. The vertical branch has no
                // such check and accepts only upward motion, because screen Y grows downward. For
                // example, dx -350, dy 100 and vx -500 give a left swipe.
                if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (distanceX > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                    return true;
                }
                else if (Math.abs(distanceY) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD && distanceY < 0) {
                    // Only an upward swipe is handled
                    onSwipeUp();
                    return true;
                }

                super.onFling(e1, e2, velocityX, velocityY);
                return false;
            }
        }
    }

    /**
     * Handles presses on the talk button and the radial wedges. It relies on buttonAreaPressed
     * already holding the area under the finger when onDown runs.
     */
    class MyTalkButtonGestureListener implements GestureDetector.OnGestureListener {
        private long tappedTime=0;
        @Override
        public boolean onDown(final MotionEvent event) {
            // React to a press on the talk button or on a talk/listen wedge
            if (buttonAreaPressed == 100) {
               // While the connection is lost, a press on the talk button sends 60 instead of
               // showing the talk graphic.
               if(inConnectionLost) {
                   sendServiceMessage(60,0, 0);
               }
               else {
                   // Shows the pressed image at once. The state change waits for onShowPress.
                   if(talkButtonState != talkButtonStates.disabled && !constantTalkMode) {
                       ImageView resultImage = (ImageView) findViewById(R.id.radial_talkbutton);
                       resultImage.setImageBitmap(talkOnBitmap);
                   }
               }
            } else if (buttonAreaPressed >= 0 && buttonAreaPressed < 6 && (allowedTransmitMask & 1 << buttonAreaPressed) > 0) {
                //show not-yet-selected talk highlight
                ImageView resultImage = (ImageView) findViewById(R.id.radial_wedgepressed);
                resultImage.setImageResource(talkPressedImages[buttonAreaPressed]);
                resultImage.setVisibility(View.VISIBLE);

                //Set timer to start a solo talk on this channel if the finger is still down after 300ms
                wedgeTimer = new Timer();
                // TimerTask runs on a Timer thread, so the work is posted to the UI thread. There
                // it re-checks that the finger is still down and the wedge is still allowed,
                // because either may have changed during the 300 ms.
                wedgeTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    wedgeTimer = null;
                                    if(talkButtonIsDown && buttonAreaPressed != -1 && (allowedTransmitMask & 1<<buttonAreaPressed) > 0 ) {
                                        //finger has been down for 300ms - do solo talk
                                        talkTimerFired = true;
                                        if (!inConnectionLost) {
                                            if (talkButtonState != talkButtonStates.disabled) {
                                                if(talkButtonState == talkButtonStates.normal ||
                                                        talkButtonState == talkButtonStates.voxing
                                                        || talkButtonState == talkButtonStates.solo) {
                                                   //we need to solo talk here once and then (on tap up event) return to our previous talk button state)
                                                    if (talkButtonState != talkButtonStates.solo) {
                                                        lastTalkButtonState = talkButtonState;
                                                    }
                                                    talkButtonState = talkButtonStates.solo;
                                                   // Sends a one-bit channel mask for the held wedge.
                                                   // Wedge 3, for example, sends 8.
                                                   sendServiceMessage(30, 0, 1 << buttonAreaPressed);
                                                   sendTalkButtonState();
                                                    setTalkButtonGraphic(talkButtonState, buttonAreaPressed, "");
                                               }
                                            }
                                        }
                                    }
                                }
                            });
                        } catch (Exception ignored) {
                        }
                    }
                }, 300L);
            } else if (buttonAreaPressed >= 6 && buttonAreaPressed < 12 && (allowedReceiveMask & 1 << (buttonAreaPressed-6)) > 0) {
                //show not-yet-selected listen highlight
                ImageView resultImage = (ImageView) findViewById(R.id.radial_wedgepressed);
                resultImage.setImageResource(listenPressedImages[buttonAreaPressed-6]);
                resultImage.setVisibility(View.VISIBLE);

                //Set timer to toggle priority on this channel if the finger is still down after 600ms
                wedgeTimer = new Timer();
                // Same pattern with a 600 ms hold. This branch re-checks only talkButtonIsDown
                // before toggling priority.
                wedgeTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    wedgeTimer = null;

                                    if(talkButtonIsDown) {
                                        // Records that the hold action fired for this press.
                                        talkTimerFired=true;
                                        int priorityButtonMask = 1 << (buttonAreaPressed-6);
                                        // This is computed before the XOR below flips the bit, so
                                        // it reflects the direction of the change. For example,
                                        // with priorityMask 0x05 and area 8 (bit 0x04), the value
                                        // is 0, meaning priority is being turned off, and the mask
                                        // becomes 0x01.
                                        int turningOnPriority = (priorityMask & priorityButtonMask) == 0 ? 1 : 0;
                                        priorityMask ^= (byte)priorityButtonMask;
                                        // Handle priority based on sticky receive channels
                                        // If not a sticky receive, we won't need to do anything

                                        if(activeGroup>=0 && activeGroup < 64) {
                                            priorityMaskArray[activeGroup] = priorityMask;
                                        }

                                        if(activeGroup>=0 && activeGroup < 64) {
                                            // buttonAreaPressed-6 is 0 to 5 here, since only
                                            // listen wedges schedule this timer.
                                            int virtualForThisChannelInThisGroup = groupAndChannelToVirtual[activeGroup][buttonAreaPressed-6];
                                            if(virtualForThisChannelInThisGroup >= 0 && virtualForThisChannelInThisGroup < 128) {
                                                // Is it a sticky receive channel somewhere?
                                                if( (stickyReceiveArray[virtualForThisChannelInThisGroup/8] & (1<<(virtualForThisChannelInThisGroup%8))) > 0) {
                                                    // Sticky receive channel: apply the priority change
                                                    // in every other group that holds the same virtual channel
                                                    for(int groupIterator=0;groupIterator<64;groupIterator++) {
                                                        if(groupIterator == activeGroup) continue;
                                                        for(int channelIterator=0;channelIterator<6;channelIterator++) {
                                                            int virtualNumberIterator = groupAndChannelToVirtual[groupIterator][channelIterator];
                                                            if(virtualNumberIterator >= 0 && virtualNumberIterator < 128) {
                                                                if (virtualNumberIterator == virtualForThisChannelInThisGroup) {
                                                                    if (turningOnPriority == 1) {
                                                                        priorityMaskArray[groupIterator] |= (byte) (1 << channelIterator);
                                                                    } else {
                                                                        priorityMaskArray[groupIterator] &= (byte) (~(1 << channelIterator));
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // Tells the service the new priority mask, then rebuilds
                                        // and resends the masks and the virtual arrays that
                                        // include the other groups' changes.
                                        sendServiceMessage(54,priorityMask,0);
                                        setMasks();
                                        buildServerVirtualStrings();
                                        sendArraysToService();
                                        sendVirtualArraysToService();
                                    }
                                }
                            });
                        } catch (Exception ignored) {
                        }
                    }
                }, 600L);
            }
            return true;
        }
        /**
         * True if any virtual channel in the transmit array is also marked sticky transmit. This
         * is a bytewise AND over all 128 bits.
         */
        private boolean hasStickyTalkChannels() {
            for (int i = 0;i < 16;i++) {
                if ((virtualTransmitMaskArray[i] & stickyTransmitArray[i]) != 0) return true;
            }
            return false;
        }

        @Override
        public void onShowPress(MotionEvent event) {
            if(buttonAreaPressed == 100) {
                // Without RECORD_AUDIO the press never starts talking. The dialog's OK button
                // opens this app's system settings page, and the button is reset to normal.
                if (ContextCompat.checkSelfPermission(MainActivity.this,
                        Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getWindow().getDecorView().findViewById(android.R.id.content).getContext());
                    TextView mtextview = new TextView(getWindow().getDecorView().findViewById(android.R.id.content).getContext());
                    builder.setTitle(R.string.unity_needs_microphone_title);
                    mtextview.setTextSize(22);
                    mtextview.setText(R.string.microphone_currently_disabled);
                    mtextview.setGravity(Gravity.CENTER_HORIZONTAL);
                    builder.setView(mtextview);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            getWindow().getDecorView().findViewById(android.R.id.content).getContext().startActivity(intent);
                        }
                    });
                    builder.show();
                    talkButtonState = talkButtonStates.normal;
                    setTalkButtonGraphic(talkButtonState,0, "");
                    return;
                }
                if (!inConnectionLost) {
                    // With no transmit channel selected and no sticky talk channel, there is
                    // nothing to talk on. The user is warned and the button stays normal.
                    if(transmitMask == 0 && !hasStickyTalkChannels()) {
                        selectTalkWarning();
                        talkButtonState = talkButtonStates.normal;
                        setTalkButtonGraphic(talkButtonState,0, "");
                        return;
                    }
                    if(talkButtonState != talkButtonStates.disabled && !constantTalkMode) {
                        // Both normal and voxing become talking, but message 30 is sent only when
                        // starting from normal. Coming from voxing changes only the state.
                        if (talkButtonState == talkButtonStates.normal || talkButtonState == talkButtonStates.voxing) {
                            if (talkButtonState == talkButtonStates.normal)
                            {
                                talkButtonState = talkButtonStates.talking;
                                sendServiceMessage(30,0, 0);
                            }
                            else
                            {
                                talkButtonState = talkButtonStates.talking;
                            }
                            sendTalkButtonState();
                            setTalkButtonGraphic(talkButtonState,0, "");
                        }
                        Log.i("Unity View", "Show Press");
                    }
                }
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            Log.i("Unity View", "Gesture ST Up");
            if (buttonAreaPressed == 100) {
                    if(talkButtonState != talkButtonStates.disabled) {
                        long currentTappedTime = SystemClock.elapsedRealtime();
                        // Double tap on the talk button: a second tap-up within 300 ms of the
                        // first. elapsedRealtime is monotonic, so wall-clock changes cannot fake
                        // or break the interval. For example, taps at 1000 and 1250 differ by 250,
                        // which counts as a double tap. Resetting tappedTime to 0 makes a third
                        // tap start a new pair.
                        if( tappedTime != 0 && currentTappedTime - tappedTime <= 300) {
                            long differenceTime = currentTappedTime - tappedTime;
                            Log.i("Unity View", "Second tap up time is " + currentTappedTime + " difference is " + differenceTime);
                            tappedTime = 0;
                            if(transmitMask == 0 && !hasStickyTalkChannels()) {
                                selectTalkWarning();
                                talkButtonState = talkButtonStates.normal;
                                setTalkButtonGraphic(talkButtonState,0, "");
                                return false;
                            }
                            if (inConnectionLost) {
                                // While the connection is lost, a double tap sends 61, in the same
                                // way a press in onDown sends 60.
                                sendServiceMessage(61,0, 0);
                            }
                             else if(!constantTalkMode){
                                // A double tap only enters voxing. It sends 31 only when vox was
                                // not already on, but always resends the button state.
                                if (talkButtonState != talkButtonStates.voxing) {
                                    talkButtonState = talkButtonStates.voxing;
                                    sendServiceMessage(31,0, 0);
                                    setTalkButtonGraphic(talkButtonState,0, "");
                                }
                                sendTalkButtonState();
                            }
                        }
                        else
                        {
                            long differenceTime = currentTappedTime - tappedTime;
                            if(tappedTime != 0) {
                                Log.i("Unity View", "TOO LONG Tapped time is " + currentTappedTime + " difference is " + differenceTime);
                            } else {
                                Log.i("Unity View", "First tap up time is " + currentTappedTime);
                            }
                            // A single tap, or a tap too late to pair, arms the next double tap.
                            // It drops vox back to normal with message 32.
                            tappedTime = currentTappedTime;
                            if(!inConnectionLost && !constantTalkMode) {
                                if(talkButtonState == talkButtonStates.voxing)
                                {
                                    talkButtonState = talkButtonStates.normal;
                                    sendServiceMessage(32,0, 0);
                                }
                                setTalkButtonGraphic(talkButtonState,0, "");
                                sendTalkButtonState();
                            }
                        }
                    }

            }
            return false;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX,float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent event) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

    }

    /**
     * Handles the page button. A held press starts paging, and the state before paging is kept in
     * lastTalkButtonState.
     */
    class MyPageButtonGestureListener implements GestureDetector.OnGestureListener {
        private boolean hasStickyTalkChannels() {
            for (int i = 0;i < 16;i++) {
                if ((virtualTransmitMaskArray[i] & stickyTransmitArray[i]) != 0) return true;
            }
            return false;
        }
        @Override
        public boolean onDown(MotionEvent event) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent event) {
            // Paging needs an enabled button, a live connection and at least one transmit or
            // sticky talk channel. Message 30 is sent with 1 as its second argument to mark a
            // page.
            if(talkButtonState != talkButtonStates.disabled && !inConnectionLost) {
               if(transmitMask == 0 && !hasStickyTalkChannels()) {
                   selectTalkWarning();
                   return;
               }
               lastTalkButtonState = talkButtonState;
               talkButtonState = talkButtonStates.paging;
               setTalkButtonGraphic(talkButtonState,0, "");
               sendTalkButtonState();
               sendServiceMessage(30,1, 0);
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX,float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent event) {

        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return true;
        }
    }
    /**
     * For the last-talker view, this listener takes the down so later events arrive, and it acts
     * on none of them.
     */
    class MyLastTalkerGestureListener implements GestureDetector.OnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent event) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX,float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent event) {

        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return true;
        }
    }
}
