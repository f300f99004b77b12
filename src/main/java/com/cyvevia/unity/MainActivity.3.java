package com.cyvevia.unity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.rennotia.blueparrottsdk.BPHeadset;
import com.rennotia.blueparrottsdk.BPSdk;
import com.rennotia.blueparrottsdk.IBPHeadsetListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.Wearable;
import com.google.firebase.messaging.FirebaseMessaging;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity implements DataClient.OnDataChangedListener,
                                                               MessageClient.OnMessageReceivedListener,
                                                               CapabilityClient.OnCapabilityChangedListener,
                                                               SensorEventListener, IBPHeadsetListener {

    enum lastTalkerTypes{talkerTypeRegularPL, talkerTypeAudioIO, talkerTypePrivateTalk}
    enum talkButtonStates {disabled, normal, talking, voxing, paging, solo, connectionLost, direct}

    class MyLastTalkerGestureListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    }

    private CameraManager cameraManager = null;
    private SensorManager mSensorManager;
    private Sensor mSensor;
    public DateFormat df;
    public String oldTimeDate;
    public String timeDate;

    ArrayList<AVMLastTalker> lastTalkerArray = new ArrayList<AVMLastTalker>();

    private boolean onCreateCalled = true;
    private boolean inConnectionLost = false;
    private boolean talkButtonIsDown = false;
    private boolean initialPopup = false;
    private boolean hasTorch = false;
    private boolean infoShowing = false;
    private boolean plVolumeShowing = false;
    private boolean singleTalkMode = false;
    private boolean talkTimerFired = false;
    private long foundServerTime = 0;
    private int buttonAreaPressed = -1;
    private GestureDetector       gestureDetector, pageGestureDetector, lastTalkerGestureDetector;
    private MyTalkButtonGestureListener myTalkButtonGestureListener;
    private Timer monitorTimer;
    public  talkButtonStates talkButtonState = talkButtonStates.disabled, lastTalkButtonState = talkButtonStates.disabled;
    private BluetoothButton pttButton;
    public  Timer wedgeTimer = null;
    private Spinner groupSpinner;
    private List<String> textGroupLabels;
    public  int activeGroup = 0;
    public byte transmitMask, receiveMask, allowedTransmitMask, allowedReceiveMask;
    public  byte[] transmitMaskArray = new byte[64];
    public  byte[] receiveMaskArray = new byte[64];
    public  byte[] stickyTransmitArray = new byte[16];
    public  byte[] stickyReceiveArray = new byte[16];
    private  int[][] groupAndChannelToVirtual;
    private ArrayAdapter<String> groupDataAdapter;
    private RemoteUser thisUser;

    private BPHeadset parrotHeadset;

    public  String  regid;

    private final BroadcastReceiver prymeReceiver;
    private final BroadcastReceiver sideButtonReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        onCreateCalled = true;

        super.onCreate(savedInstanceState);

        Log.i("Unity View", "Unity is starting up");

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();

        setContentView(R.layout.activity_main);

        df = android.text.format.DateFormat.getTimeFormat(getBaseContext());

        pttButton = new BluetoothButton(this);

        // Initialize Blue Parrot SDK, Add us as a listener for active connections to the BBP

        parrotHeadset = BPSdk.getBPHeadset(this);
        if ( parrotHeadset != null) {
            Log.i("Unity View", "Blue Parrot SDK version " + BPSdk.version());
            parrotHeadset.addListener(this);
        }

        loadPreferences();
        SetEncryptionButton();

        // Get the torch handle, if we have one

        hasTorch = getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);

        setTypefaces();

        // Proximity sensor
        mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        if (checkPlayServices()) {
            // If this check succeeds, proceed with normal processing.
            regid = getRegistrationId(getApplicationContext());
            if (regid.isEmpty()) {

                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            try {
                                Log.i("Unity View", "Fetching FCM registration token failed " + task.getException().toString());
                            }
                            catch ( Exception ee) {

                            }
                            return;
                        }

                        // Get new FCM registration token
                        regid = task.getResult();

                        // Store the new token
                        storeRegistrationId(getApplicationContext(), regid);
                    }
                });
            }
        }
        else {
            Log.i("Unity View", "No valid Google Play Services APK found.");
        }

        // Set the main layout as the touch target for swiping

        RelativeLayout rl = (RelativeLayout) findViewById(R.id.mainLayout);
        rl.setOnTouchListener(new OnSwipeTouchListener(getApplicationContext()));

        // Touching anywhere in the info window gets rid of it

        RelativeLayout info = (RelativeLayout) findViewById(R.id.infoWindow);
        info.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if ( event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (infoShowing)
                        showInfo(400);
                    if (plVolumeShowing)
                        showPLVolume(400);                }
                return true;
                }
            });

        // This is the PTT button itself

        myTalkButtonGestureListener = new MyTalkButtonGestureListener();
        gestureDetector = new GestureDetector(this, myTalkButtonGestureListener);

        Button talkButton = (Button) findViewById(R.id.buttonTalk);
        talkButton.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                if ( ! infoShowing && ! plVolumeShowing ) {

                    if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
                        talkTimerFired = false;
                        talkButtonIsDown = true;
                        // Where's the button press?
                        Button b = findViewById(R.id.buttonTalk);
                        int radius = b.getLayoutParams().width/2;
                        float distance = (float)Math.sqrt(
                        (event.getY() - radius)*(event.getY() - radius) +
                                (event.getX() - radius)*(event.getX() - radius));
                       float ratio = distance/b.getLayoutParams().width;
                       buttonAreaPressed = -1;
                       if ( ratio < 0.278 ) {
                               buttonAreaPressed = 100;          // hub
                       }
                       else if ( (ratio >= 0.278) && (ratio <= 0.454) && (event.getX() != (float)radius) ) {
                           float slope = (event.getY() - (float)radius)/(event.getX() - (float)radius);
                           if ((slope <= -0.41) && (slope >= -0.92)) {
                              if (event.getY() >= radius) {
                                  buttonAreaPressed = 6;
                              } else {
                                  buttonAreaPressed = 5;
                              }
                          } else if ((slope <= -1.01) && (slope >= -2.23)) {
                               if ( event.getY() >= radius ) {
                                  buttonAreaPressed = 7;
                               }
                               else {
                                  buttonAreaPressed = 4;
                               }
                           } else if ((slope <= -2.55) && (slope >= -70.0f) ) {
                               if ( event.getY() >= radius ) {
                                   buttonAreaPressed = 8;
                               }
                               else {
                                   buttonAreaPressed = 3;
                               }
                           } else if ( (slope >= 0.41) && (slope <= 0.92)) {
                              if (event.getY() >= radius ) {
                                  buttonAreaPressed = 11;
                              }
                              else {
                                  buttonAreaPressed = 0;
                              }
                          } else if ( (slope >= 1.01) && (slope <= 2.23)) {
                              if (event.getY() >= radius) {
                                  buttonAreaPressed = 10;
                              } else {
                                  buttonAreaPressed = 1;
                              }
                          } else if ( (slope >= 2.55) && (slope <= 70.0f) ) {
                              if ( event.getY() >= radius ) {
                                  buttonAreaPressed = 9;
                              }
                              else {
                                  buttonAreaPressed = 2;
                              }
                          }
                      }

                        }
                    else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if ( wedgeTimer != null && ! talkTimerFired) {
                            try {
                                wedgeTimer.cancel();
                            }
                            catch ( IllegalStateException e) {

                            }
                            wedgeTimer = null;
                        }

                        talkButtonIsDown = false;

                        // A tap on the hub ends talking; in any other enabled state it just redraws the button
                        if ( buttonAreaPressed == 100) {
                            if ( talkButtonState != talkButtonStates.disabled) {
                                if ( talkButtonState == talkButtonStates.talking) {
                                    talkButtonState = talkButtonStates.normal;
                                    setTalkButtonGraphic(talkButtonState,0,"");
                                    sendTalkButtonState();
                                    sendServiceMessage(32,0,0);
                                }
                                else {
                                    setTalkButtonGraphic(talkButtonState,0,"");
                                }
                            }

                        }

                        // If we release a wedge, turn off its graphic display
                        else if ( buttonAreaPressed >= 0 && buttonAreaPressed < 12) {
                            // We should no longer see the wedge active graphic
                            ImageView iv = findViewById(R.id.radial_wedgepressed);
                            iv.setVisibility(View.INVISIBLE);

                            // A click toggles the wedge; releasing a held talk wedge in solo mode restores the last talk state
                            if ( ! talkTimerFired) {
                                if ( buttonAreaPressed < 6 ) {
                                    int channelMask = 1 << buttonAreaPressed;
                                    if ((allowedTransmitMask & channelMask) != 0) {
                                        if ( thisUser != null && thisUser.lockChannels) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(getWindow().getDecorView().findViewById(android.R.id.content).getContext());
                                            TextView message = new TextView(getWindow().getDecorView().findViewById(android.R.id.content).getContext());
                                            builder.setTitle(R.string.permission_required);
                                            message.setTextSize(22);
                                            message.setText(R.string.channel_selection_removed);
                                            message.setGravity(Gravity.CENTER_HORIZONTAL);
                                            builder.setView(message);
                                            builder.setCancelable(false);
                                            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                }
                                            });
                                            builder.show();

                                        }
                                        else {
                                            boolean turnOn;

                                            // Toggle the bit for this wedge, show or don't show wedge if talking for this user/group

                                            if ((transmitMask & channelMask) == 0) {
                                                // if we're in single talk mode, set that as mask; otherwise, add it
                                                if (singleTalkMode) {
                                                    transmitMask = (byte) channelMask;
                                                } else {
                                                    transmitMask |= channelMask;
                                                }

                                                // If we're allowed to receive on that channel, turn on; if not, leave status quo

                                                if ((allowedReceiveMask & channelMask) != 0) {
                                                    receiveMask |= channelMask;
                                                }

                                                iv = (ImageView) findViewById(R.id.radial_talkwedges);
                                                iv.setImageResource(talkNormalImages[transmitMask]);
                                                iv.setVisibility(View.VISIBLE);

                                                iv = (ImageView) findViewById(R.id.radial_listenwedges);
                                                iv.setImageResource(listenNormalImages[receiveMask]);
                                                iv.setVisibility(View.VISIBLE);
                                                turnOn = true;
                                            } else {
                                                transmitMask &= ~channelMask;

                                                // Set or hide wedges according to whether or not we're talking on at least one channel
                                                if (transmitMask != 0) {
                                                    iv = (ImageView) findViewById(R.id.radial_talkwedges);
                                                    iv.setImageResource(talkNormalImages[transmitMask]);
                                                    iv.setVisibility(View.VISIBLE);
                                                } else {
                                                    iv = (ImageView) findViewById(R.id.radial_talkwedges);
                                                    iv.setVisibility(View.INVISIBLE);
                                                }

                                                turnOn = false;
                                            }

                                            // Set the masks for this group to the current transmit and receive masks

                                            if (activeGroup >= 0 && activeGroup < 64) {
                                                transmitMaskArray[activeGroup] = transmitMask;
                                                receiveMaskArray[activeGroup] = receiveMask;
                                            }

                                            // If the channel is sticky, apply the change to the same virtual channel in the other groups

                                            if (activeGroup >= 0 && activeGroup < 64) {
                                                int virtualID = groupAndChannelToVirtual[activeGroup][buttonAreaPressed];
                                                if (virtualID >= 0 && virtualID < 128) {
                                                    // is the virtual sticky for transmit?

                                                    if ((stickyTransmitArray[virtualID / 8] & (1 << (virtualID % 8))) > 0) {
                                                        // Loop through all groups except the active group

                                                        for (int i = 0; i < 64; i++) {
                                                            if (i != activeGroup) {
                                                                // if this group has a channel with the same virtual, set or clear it
                                                                for (int j = 0; j < 6; j++) {
                                                                    int virtualChannel = groupAndChannelToVirtual[i][j];
                                                                    if (virtualChannel >= 0 && virtualChannel < 128) {
                                                                        if (virtualChannel == virtualID) {
                                                                            if (turnOn) {
                                                                                transmitMaskArray[i] |= 1 << j;
                                                                            } else {
                                                                                transmitMaskArray[i] &= ~(1 << j);
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }

                                                    // if was just turned on for transmit, were any also turned on for receive?

                                                    if (turnOn && ((stickyReceiveArray[virtualID / 8] & (1 << (virtualID % 8))) > 0)) {

                                                        // Loop through all groups except the active group

                                                        for (int i = 0; i < 64; i++) {
                                                            if (i != activeGroup) {
                                                                // if this group has a channel with the same virtual, turn it on
                                                                for (int j = 0; j < 6; j++) {
                                                                    int virtualChannel = groupAndChannelToVirtual[i][j];
                                                                    if (virtualChannel >= 0 && virtualChannel < 128) {
                                                                        if (virtualChannel == virtualID) {

                                                                            receiveMaskArray[i] |= 1 << j;
                                                                        }
                                                                    }

                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            buildServerVirtualStrings();
                                            sendArraysToService();
                                            sendVirtualArraysToService();

                                            sendServiceMessage(29, transmitMask, receiveMask);
                                            sendWatchButtonState(false);
                                        }
                                    }
                                }

                                // User clicked a receive wedge
                                else {
                                    int channelMask = 1 << (buttonAreaPressed - 6);
                                    if ((allowedReceiveMask & channelMask) != 0) {
                                        if ( thisUser != null && thisUser.lockChannels) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(getWindow().getDecorView().findViewById(android.R.id.content).getContext());
                                                TextView message = new TextView(getWindow().getDecorView().findViewById(android.R.id.content).getContext());
                                                builder.setTitle(R.string.permission_required);
                                                message.setTextSize(22);
                                                message.setText(R.string.channel_selection_removed);
                                                message.setGravity(Gravity.CENTER_HORIZONTAL);
                                                builder.setView(message);
                                                builder.setCancelable(false);
                                                builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                    }
                                                });
                                                builder.show();
                                        }
                                        else {
                                            boolean turnOn;

                                            if ((receiveMask & channelMask) == 0) {
                                                turnOn = true;
                                                receiveMask |= channelMask;
                                            } else {
                                                turnOn = false;
                                                receiveMask &= ~channelMask;
                                            }

                                            // Update the graphics on or off

                                            if (receiveMask != 0) {
                                                iv = (ImageView) findViewById(R.id.radial_listenwedges);
                                                iv.setImageResource(listenNormalImages[receiveMask]);
                                                iv.setVisibility(View.VISIBLE);
                                            } else {
                                                iv = (ImageView) findViewById(R.id.radial_listenwedges);
                                                iv.setVisibility(View.INVISIBLE);
                                            }

                                            // Set the mask for this group to the current receive mask

                                            if (activeGroup >= 0 && activeGroup < 64) {
                                                receiveMaskArray[activeGroup] = receiveMask;
                                            }

                                            // Is our channel sticky for receive?

                                            if (activeGroup >= 0 && activeGroup < 64) {
                                                int virtualID = groupAndChannelToVirtual[activeGroup][buttonAreaPressed - 6];
                                                if (virtualID >= 0 && virtualID < 128) {
                                                    if ((stickyReceiveArray[virtualID / 8] & (1 << (virtualID % 8))) > 0) {
                                                        // Loop through all groups except the active group

                                                        for (int i = 0; i < 64; i++) {
                                                            if (i != activeGroup) {
                                                                // if this group has a channel with the same virtual, set or clear it
                                                                for (int j = 0; j < 6; j++) {
                                                                    int virtualChannel = groupAndChannelToVirtual[i][j];
                                                                    if ( virtualChannel >= 0  && virtualChannel < 128 && virtualChannel == virtualID ) {
                                                                            if (turnOn) {
                                                                                receiveMaskArray[i] |= 1 << j;
                                                                            } else {
                                                                                receiveMaskArray[i] &= ~(1 << j);
                                                                            }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            buildServerVirtualStrings();
                                            sendArraysToService();
                                            sendVirtualArraysToService();
                                            sendServiceMessage(29, transmitMask, receiveMask);
                                            sendWatchButtonState(false);
                                        }
                                    }
                                }
                            }
                            else {
                                if ( buttonAreaPressed < 6) {
                                    if (talkButtonState == talkButtonStates.solo) {
                                        RestoreLastTalkState();
                                    }
                                }
                            }
                        }
                    }
                    return gestureDetector.onTouchEvent(event);
                }
                return false;
            }
        });

        // This is a separate listener for the page button
        pageGestureDetector = new GestureDetector(this, new MyPageButtonGestureListener());

        ImageButton allPage = (ImageButton) findViewById(R.id.allPage);

        allPage.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                if ( event.getAction() == MotionEvent.ACTION_DOWN ) {


                }
                else if ( event.getAction() == MotionEvent.ACTION_UP) {

                    // If we release the all page button while paging, go back to last state
                    if ( talkButtonState != talkButtonStates.disabled ) {
                        if ( talkButtonState == talkButtonStates.paging ) {
                            RestoreLastTalkState();
                        }
                    }
                }
                return pageGestureDetector.onTouchEvent(event);
            }
        });

        // Pressing the last talkers view starts a direct talk to the first private talker in the list;
        // releasing it returns to the previous talk state

        lastTalkerGestureDetector = new GestureDetector(this, new MyLastTalkerGestureListener());

        final TextView t = (TextView) findViewById(R.id.lastTalkers);
        t.setOnTouchListener(new View.OnTouchListener() {

          public boolean onTouch(View v, MotionEvent event) {
             if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
                 if (plVolumeShowing) {
                     showPLVolume(400);
                     return true;
                 }

                 // If we've got a viable anchor, find the PM
                 if ( inConnectionLost == false ) {
                     if (talkButtonState != talkButtonStates.disabled) {
                         if (talkButtonState == talkButtonStates.normal ||
                             talkButtonState == talkButtonStates.voxing) {

                             for (AVMLastTalker lt : lastTalkerArray) {
                                 if (lt.lastTalkerType == lastTalkerTypes.talkerTypePrivateTalk) {
                                     if (talkButtonState != talkButtonStates.solo) {
                                         lastTalkButtonState = talkButtonState;
                                     }

                                     talkButtonState = talkButtonStates.direct;
                                     sendServiceStrings(30, "privateUser", lt.lastTalkerName, "", "");
                                     sendTalkButtonState();
                                     setTalkButtonGraphic(talkButtonState,0,lt.lastTalkerName);
                                     break;

                                 }
                             }
                         }
                     }
                 }
                 Log.i("Unity View", "Last talkers down");
             }
             else if ( event.getAction() == MotionEvent.ACTION_UP ) {
                 if ( talkButtonState == talkButtonStates.direct) {
                     if ( lastTalkButtonState == talkButtonStates.voxing ) {
                         talkButtonState = lastTalkButtonState;
                         sendTalkButtonState();
                         setTalkButtonGraphic(talkButtonState,0,"");
                         sendServiceMessage(31,0,0);
                     }
                     else {
                         talkButtonState = talkButtonStates.normal;
                         sendTalkButtonState();
                         setTalkButtonGraphic(talkButtonState,0,"");
                         sendServiceMessage(32,0,0);
                     }
                 }
                 Log.i("Unity View", "Last talkers up");
             }
             return lastTalkerGestureDetector.onTouchEvent(event);
        }
        });

        // Group selection spinner

        textGroupLabels = new ArrayList<>();

        groupSpinner = (Spinner) findViewById(R.id.groupSpinner);

        groupSpinner.setVisibility(View.INVISIBLE);

        // Creating adapter for spinner
        groupDataAdapter = new ArrayAdapter<>(this, R.layout.my_simple_spinner_item, textGroupLabels);

        // Drop down layout style
        groupDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        groupSpinner.setAdapter(groupDataAdapter);

        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // On selecting a spinner item
                String label = textGroupLabels.get(position);

                if ( thisUser != null && thisUser.userGroupArray != null && thisUser.userGroupArray.size() > 1) {
                    // Search the group listing for the one whose name matches the selected label

                    for (UserGroup searchGroup : thisUser.userGroupArray) {
                        if (label.compareToIgnoreCase(searchGroup.groupName) == 0) {
                            if (activeGroup != searchGroup.groupNumber) {
                                activeGroup = searchGroup.groupNumber;
                                // Need to switch from anything but regular talk to regular talk


                                if (talkButtonState == talkButtonStates.voxing ||
                                        talkButtonState == talkButtonStates.talking
                                        || talkButtonState == talkButtonStates.solo) {

                                    lastTalkButtonState = talkButtonStates.normal;
                                    talkButtonState = talkButtonStates.normal;
                                    setTalkButtonGraphic(talkButtonState, 0, "");
                                    sendServiceMessage(32, 0, 0);

                                    sendTalkButtonState();
                                }


                                setNewGroup(searchGroup.allowedTransmit, searchGroup.allowedReceive);
                            }
                            setGroupLabelText();
                            setChannelText();
                            break;
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Load the bitmaps

        loadBitmaps();

        ((ImageView) findViewById(R.id.call)).setAlpha(0.0f);

        CheckPermissions(0);

        // Listen for PTT side button events

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.cyvevia.unity.PTT_DOWN");
        filter.addAction("com.cyvevia.unity.PTT_UP");
        filter.addAction("com.cyvevia.unity.ALT_DOWN");
        filter.addAction("com.cyvevia.unity.ALT_UP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.registerReceiver(sideButtonReceiver, filter, Context.RECEIVER_EXPORTED);
        }
        else {
            registerReceiver(sideButtonReceiver, filter);
        }

        // Listen for vendor specific headset events

        IntentFilter filter2 = new IntentFilter();
        filter2.addCategory(BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY + "." + 85);
        filter2.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.registerReceiver(prymeReceiver, filter2, Context.RECEIVER_EXPORTED);
        }
        else {
            registerReceiver(prymeReceiver, filter2);
        }

        /* Register for data packets from Wear */

        Wearable.getDataClient(this).addListener(this);

        /* Register for messages from Wear */

        Wearable.getMessageClient(this).addListener(this);

        // Register for capability changes of reachable Wear nodes

        Wearable.getCapabilityClient(this).addListener(this, Uri.parse("wear://"), CapabilityClient.FILTER_REACHABLE);
        setupPLListView();

        if (onCreateCalled) {
            onCreateCalled = false;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    sendWatchMessage( "/start_activity", "");
                }
            }, 200);
        }

        // Once a second, update the time label and show the listen warning once the server has been found

        monitorTimer = new Timer();

        monitorTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            timeDate = df.format(GregorianCalendar.getInstance().getTime());

                            // Since we get time and date from Java, strip off the am/pm if it's there
                            int position = timeDate.indexOf(' ');
                            if (position >= 0) {
                                timeDate = timeDate.substring(0, position);
                            }

                            // If the time has changed to the minute, change the label
                            if ((oldTimeDate == null) || (timeDate.equals(oldTimeDate) == false)) {
                                TextView time = (TextView) findViewById(R.id.timeLabel);
                                time.setText(timeDate);
                                oldTimeDate = timeDate;
                            }

                            // Two seconds after the server was found, warn once if nothing is being listened to

                            if (!initialPopup && foundServerTime > 0 && (SystemClock.elapsedRealtime() - foundServerTime) >= 2000) {
                                initialPopup = true;
                                if ( receiveMask == 0) {
                                    findViewById(android.R.id.content).post(new Runnable() {
                                        public void run() {
                                            // Show groups and channels
                                            selectListenWarning();
                                        }
                                    });

                                }

                            }
                        }
                    });

                } catch (Exception e) {
                }
            }
        }, 0, 1000);
    }

}
