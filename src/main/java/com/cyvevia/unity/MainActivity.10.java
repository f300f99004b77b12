package com.cyvevia.unity;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.rennotia.blueparrottsdk.BPHeadset;
import com.rennotia.blueparrottsdk.IBPHeadsetListener;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.MessageClient;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Main screen that also receives wearable data, messages and capability changes, sensor events and
 * headset button events. Callbacks with empty bodies exist only because the listener interfaces
 * require them.
 */
public class MainActivity extends AppCompatActivity implements DataClient.OnDataChangedListener,
        MessageClient.OnMessageReceivedListener, CapabilityClient.OnCapabilityChangedListener, SensorEventListener,
        IBPHeadsetListener {
    public byte allowedReceiveMask;
    public byte allowedTransmitMask;
    public String channel1Abbreviation;
    public String channel1Label;
    public String channel2Abbreviation;
    public String channel2Label;
    public String channel3Abbreviation;
    public String channel3Label;
    public String channel4Abbreviation;
    public String channel4Label;
    public String channel5Abbreviation;
    public String channel5Label;
    public String channel6Abbreviation;
    public String channel6Label;
    private Spinner groupSpinner;
    public boolean isAdmin;
    private String lastCaller;
    public byte micVolume;
    private Bitmap noiseGateIndicatorOffBitmap;
    private Bitmap noiseGateIndicatorOnBitmap;
    public int noiseGateThreshold;
    private BPHeadset parrotHeadset;
    ListView plListView;
    public byte priorityMask;
    public byte programVolume;
    public byte receiveMask;
    private RemoteUser thisUser;
    public byte transmitMask;
    public String userCompany;
    public int userConnectionType;
    public String userDirectAddress;
    public String userDirectAddressLocal;
    public String userLabel;
    public String userName;
    public String userPassword;
    public int userPort;
    public int userPortLocal;
    private CameraManager cameraManager = null;
    ArrayList<RemoteUser> returnedArray = new ArrayList<>();
    ArrayList<VirtualChannel> virtualChannelArray = new ArrayList<>();
    ArrayList<PFLabel> pfArray = new ArrayList<>();
    ArrayList<AVMLastTalker> lastTalkerArray = new ArrayList<>();
    private boolean hasUnityProtect = false;
    private boolean channelArrayHasBeenReceived = false;
    private boolean parrotHeadsetIsConnected = false;
    private boolean privateMessageVibrate = false;
    private boolean inConnectionLost = false;
    private boolean foundServer = false;
    private boolean hasTorch = false;
    private boolean useTorch = false;
    private boolean beingCalled = false;
    private boolean beingPrivateMessaged = false;
    private boolean torchIsOn = false;
    private discoveryTypes discoveryType = discoveryTypes.discoveryBonjour;
    private long foundServerTime = 0L;
    private int receivingTally = 0;
    private int encryptionStatus = 0;
    public talkButtonStates talkButtonState = talkButtonStates.disabled;
    public int activeGroup = 0;
    /**
     * Fixed sizes: the incoming arrays in message 14 are copied in from index 0, so they must not
     * be longer than these arrays. A shorter array overwrites only its leading entries and leaves
     * the rest as they were.
     */
    public int[] plVolumeArray = new int[128];
    public byte[] transmitMaskArray = new byte[64];
    public byte[] receiveMaskArray = new byte[64];
    public byte[] priorityMaskArray = new byte[64];
    public byte[] stickyTransmitArray = new byte[16];
    public byte[] stickyReceiveArray = new byte[16];
    public String userJSON = "";
    private String cameraID = "";
    ActivityResultLauncher<Intent> startLoginActivityIntent;

    /**
     * Kind of entry in the last-talker list. Message 62 picks the kind from the range its code
     * falls in.
     */
    enum lastTalkerTypes {
        talkerTypeRegularPL,
        talkerTypeAudioIO,
        talkerTypePrivateTalk
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * SDK mode is switched on as soon as the headset connects, and the connected flag is set
     * afterwards.
     */
    @Override
    public void onConnect() {
        Log.d("BTT LE", "Blue Parrot Connected");
        parrotHeadset.enableSDKMode();
        parrotHeadsetIsConnected = true;
    }

    @Override
    public void onDisconnect() {
        Log.d("BTT LE", "Blue Parrot Disconnected");
        // SDK mode is disabled only if a connect was seen first, so a disconnect with no prior
        // connect makes no headset call.
        if (parrotHeadsetIsConnected) {
            parrotHeadset.disableSDKMode();
        }
        parrotHeadsetIsConnected = false;
    }

    /**
     * The headset button is passed on as an app-wide broadcast, so any receiver for ALT_DOWN and
     * ALT_UP handles it like the other talk inputs. Down and up must stay paired.
     */
    @Override
    public void onButtonDown(int buttonId) {
        Log.d("BTT LE", "Blue Parrot Button Pressed");
        Intent intent = new Intent();
        intent.setAction("com.cyvevia.unity.ALT_DOWN");
        getApplicationContext().sendBroadcast(intent);
    }

    @Override
    public void onButtonUp(int buttonId) {
        Log.d("BTT LE", "Blue Parrot Button Released");
        Intent intent = new Intent();
        intent.setAction("com.cyvevia.unity.ALT_UP");
        getApplicationContext().sendBroadcast(intent);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onCapabilityChanged(CapabilityInfo info) {}

    @Override
    public void onConnectFailure(int reason) {}

    @Override
    public void onConnectProgress(int progress) {}

    @Override
    public void onDoubleTap(int buttonId) {}

    @Override
    public void onEnterpriseValuesRead() {}

    @Override
    public void onLongPress(int buttonId) {}

    @Override
    public void onModeUpdate() {}

    @Override
    public void onModeUpdateFailure(int reason) {}

    @Override
    public void onProximityChange(int status) {}

    @Override
    public void onTap(int buttonId) {}

    @Override
    public void onValuesRead() {}

    /**
     * Talk button states. connectionLost is drawn by message 59 but never stored in
     * talkButtonState, so the state from before the loss can be restored afterwards.
     */
    enum talkButtonStates {
        disabled,
        normal,
        talking,
        voxing,
        paging,
        solo,
        connectionLost,
        direct
    }

    /**
     * Dispatches messages by msg.what. View changes are mostly posted with runOnUiThread, but some
     * fields are written directly on the handler's thread before the posted work runs.
     */
    class IncomingHandler extends Handler {
        boolean hasCameraPermission;

        @Override
        public void handleMessage(Message msg) {
            lastTalkerTypes lastTalkerType;
            int channelIndex;

            switch (msg.what) {
                // Code 6 is accepted and ignored on purpose, so it never reaches
                // super.handleMessage.
                case 6:
                    break;
                case 14:
                    transmitMask = msg.getData().getByte("transmitMask");
                    receiveMask = msg.getData().getByte("receiveMask");
                    allowedTransmitMask = msg.getData().getByte("allowedTransmitMask");
                    allowedReceiveMask = msg.getData().getByte("allowedReceiveMask");
                    priorityMask = msg.getData().getByte("priorityMask");
                    programVolume = msg.getData().getByte("programVolume");
                    micVolume = msg.getData().getByte("micVolume");
                    noiseGateThreshold = msg.getData().getInt("noiseGateThreshold");
                    isAdmin = msg.getData().getBoolean("isAdmin");
                    userLabel = msg.getData().getString("userLabel");
                    channel1Label = msg.getData().getString("channel1Label");
                    channel2Label = msg.getData().getString("channel2Label");
                    channel3Label = msg.getData().getString("channel3Label");
                    channel4Label = msg.getData().getString("channel4Label");
                    channel5Label = msg.getData().getString("channel5Label");
                    channel6Label = msg.getData().getString("channel6Label");
                    channel1Abbreviation = msg.getData().getString("channel1Abbreviation");
                    channel2Abbreviation = msg.getData().getString("channel2Abbreviation");
                    channel3Abbreviation = msg.getData().getString("channel3Abbreviation");
                    channel4Abbreviation = msg.getData().getString("channel4Abbreviation");
                    channel5Abbreviation = msg.getData().getString("channel5Abbreviation");
                    channel6Abbreviation = msg.getData().getString("channel6Abbreviation");
                    // The stored int is used as an ordinal, so it must lie between 0 and the
                    // number of discoveryTypes values minus one, or this throws.
                    discoveryType = discoveryTypes.values()[msg.getData().getInt("discoveryType")];
                    hasUnityProtect = msg.getData().getBoolean("hasUnityProtect");
                    activeGroup = msg.getData().getInt("activeGroup");
                    byte[] byteArray = msg.getData().getByteArray("transmitMaskArray");
                    // A missing or empty array keeps the previous contents. Only data that is
                    // present replaces entries.
                    if (byteArray != null && byteArray.length > 0) {
                        System.arraycopy(byteArray, 0, transmitMaskArray, 0, byteArray.length);
                    }
                    byteArray = msg.getData().getByteArray("receiveMaskArray");
                    if (byteArray != null && byteArray.length > 0) {
                        System.arraycopy(byteArray, 0, receiveMaskArray, 0, byteArray.length);
                    }
                    byteArray = msg.getData().getByteArray("priorityMaskArray");
                    if (byteArray != null && byteArray.length > 0) {
                        System.arraycopy(byteArray, 0, priorityMaskArray, 0, byteArray.length);
                    }
                    byteArray = msg.getData().getByteArray("stickyTransmitArray");
                    if (byteArray != null && byteArray.length > 0) {
                        System.arraycopy(byteArray, 0, stickyTransmitArray, 0, byteArray.length);
                    }
                    byteArray = msg.getData().getByteArray("stickyReceiveArray");
                    if (byteArray != null && byteArray.length > 0) {
                        System.arraycopy(byteArray, 0, stickyReceiveArray, 0, byteArray.length);
                    }
                    int[] intArray = msg.getData().getIntArray("plVolumeArray");
                    if (intArray != null && intArray.length > 0) {
                        System.arraycopy(intArray, 0, plVolumeArray, 0, intArray.length);
                    }
                    // This runs after the masks are read, so locked users always end up with the
                    // allowed masks and the received transmit and receive masks are discarded.
                    // Moving it above the reads would undo the lock.
                    if (thisUser != null && thisUser.lockChannels) {
                        transmitMask = allowedTransmitMask;
                        receiveMask = allowedReceiveMask;
                    } // if (thisUser != null && thisUser.lockChannels)

                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final TextView textv = findViewById(R.id.userLabel);
                                textv.setText(userLabel);
                                // Admin-only controls are disabled as well as hidden, so they
                                // cannot be triggered while invisible.
                                if (isAdmin) {
                                    findViewById(R.id.allPage).setVisibility(View.VISIBLE);
                                    findViewById(R.id.unlatch).setVisibility(View.VISIBLE);
                                    findViewById(R.id.allPage).setEnabled(true);
                                    findViewById(R.id.unlatch).setEnabled(true);
                                } // if (isAdmin)
                                else {
                                    findViewById(R.id.allPage).setVisibility(View.INVISIBLE);
                                    findViewById(R.id.unlatch).setVisibility(View.INVISIBLE);
                                    findViewById(R.id.allPage).setEnabled(false);
                                    findViewById(R.id.unlatch).setEnabled(false);
                                } // else
                                setMasks();

                                if (hasUnityProtect) {
                                    findViewById(R.id.plVolumeButton).setVisibility(View.VISIBLE);
                                } // if (hasUnityProtect)
                                else {
                                    findViewById(R.id.plVolumeButton).setVisibility(View.INVISIBLE);
                                } // else
                            }
                        });
                    } catch (Exception e) {
                    }
                    break;
                case 24:
                    // The service is told to stop transmitting only if the mic was open, and this
                    // happens before the button is disabled for the login screen.
                    if (talkButtonState == talkButtonStates.voxing || talkButtonState == talkButtonStates.talking) {
                        sendServiceMessage(32, 0, 0);
                    }
                    talkButtonState = talkButtonStates.disabled;
                    setTalkButtonGraphic(talkButtonState, 0, "");
                    sendTalkButtonState();

                    // Clears any last-call, private-message and call indicators so none are left
                    // running behind the login screen. Each flash is stopped only if its flag was
                    // set.
                    turnOffLastCall();
                    if (beingPrivateMessaged) {
                        beingPrivateMessaged = false;
                        stopPrivateFlash();
                    }
                    if (beingCalled) {
                        beingCalled = false;
                        stopCallFlash();
                    }

                    userName = msg.getData().getString("userName");
                    userPassword = msg.getData().getString("userPassword");
                    userCompany = msg.getData().getString("companyName");
                    userDirectAddress = msg.getData().getString("directIPAddress");
                    userDirectAddressLocal = msg.getData().getString("directIPAddressLocal");
                    userPort = msg.getData().getInt("directPort");
                    userPortLocal = msg.getData().getInt("directPortLocal");
                    userConnectionType = msg.getData().getInt("connectionType");
                    // Launch login screen
                    Intent myIntent = new Intent(MainActivity.this, LoginActivity.class);
                    myIntent.putExtra("userName", userName);
                    myIntent.putExtra("userPassword", userPassword);
                    myIntent.putExtra("companyName", userCompany);
                    myIntent.putExtra("directIPAddress", userDirectAddress);
                    myIntent.putExtra("directIPAddressLocal", userDirectAddressLocal);
                    myIntent.putExtra("directPort", userPort);
                    myIntent.putExtra("directPortLocal", userPortLocal);
                    myIntent.putExtra("connectionType", userConnectionType);
                    // arg1 holds the result of the failed or required login, passed through for
                    // the login screen to show.
                    myIntent.putExtra("loginResult", msg.arg1);
                    startLoginActivityIntent.launch(myIntent);
                    break;
                case 48: {
                    // arg1 is a bit field, one bit per channel. Bits 1 to 32 map to channels 1 to
                    // 6, and 64 maps to all other activity. For example, 5 (1 + 4) shows activity
                    // on channels 1 and 3 only.
                    final int activityFlags = msg.arg1;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.activity1).setVisibility((activityFlags & 1) > 0?View.VISIBLE:View.INVISIBLE);
                            findViewById(R.id.activity2).setVisibility((activityFlags & 2) > 0?View.VISIBLE:View.INVISIBLE);
                            findViewById(R.id.activity3).setVisibility((activityFlags & 4) > 0?View.VISIBLE:View.INVISIBLE);
                            findViewById(R.id.activity4).setVisibility((activityFlags & 8) > 0?View.VISIBLE:View.INVISIBLE);
                            findViewById(R.id.activity5).setVisibility((activityFlags & 16) > 0?View.VISIBLE:View.INVISIBLE);
                            findViewById(R.id.activity6).setVisibility((activityFlags & 32) > 0?View.VISIBLE:View.INVISIBLE);
                            findViewById(R.id.otheractivity).setVisibility((activityFlags & 64) > 0?View.VISIBLE:View.INVISIBLE);
                        } // public void run()
                    });
                    break;
                }
                case 52:
                    try {
                        // Any positive arg1 means talking. Zero or a negative value returns the
                        // button to normal.
                        if (msg.arg1 > 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    talkButtonState = talkButtonStates.talking;
                                    setTalkButtonGraphic(talkButtonState, 0, "");
                                    sendTalkButtonState();
                                }
                            });
                        } // if (msg.arg1 > 0)
                        else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    talkButtonState = talkButtonStates.normal;
                                    setTalkButtonGraphic(talkButtonState, 0, "");
                                    sendTalkButtonState();
                                }
                            });
                        } // else
                    } catch (Exception e) {
                    }
                    break;
                case 42:
                    userJSON = msg.getData().getString("userJSON");
                    userName = msg.getData().getString("userName");
                    userCompany = msg.getData().getString("companyName");
                    parseUserJSON();
                    // The derived maps, strings and masks are rebuilt only when the parsed JSON
                    // holds channels. Once set, channelArrayHasBeenReceived is never cleared here,
                    // so a later payload with no channels keeps the earlier maps.
                    if (virtualChannelArray.size() > 0) {
                        channelArrayHasBeenReceived = true;
                        createGroupToVirtualChannelMaps();
                        buildServerVirtualStrings();
                        newMasks();
                        plListView.invalidateViews();
                        sendVirtualArraysToService();
                    } // if (virtualChannelArray.size() > 0)

                    // The group selector is only shown when the user belongs to more than one group
                    if (thisUser != null && thisUser.userGroupArray != null && thisUser.userGroupArray.size() >= 2) {
                        findViewById(R.id.groupSpinner).setVisibility(View.VISIBLE);
                    }
                    else {
                        findViewById(R.id.groupSpinner).setVisibility(View.INVISIBLE);
                    } // else

                    setChannelText();
                    setGroupLabelText();

                    // The parsed user and label lists go back to the service under the same code,
                    // 42.
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("userArray", returnedArray);
                    bundle.putSerializable("pfArray", pfArray);

                    sendServiceBundle(42, bundle);
                    break;
                case 9:
                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                talkButtonState = talkButtonStates.normal;
                                setTalkButtonGraphic(talkButtonState, 0, "");
                                findViewById(R.id.searchingForServer).setVisibility(View.INVISIBLE);
                                sendTalkButtonState();
                                // foundServerTime records only the first time the server is found
                                // after a loss. A repeated 9 does not reset it until an 8 clears
                                // foundServer.
                                if (foundServer == false) {
                                    foundServer = true;
                                    foundServerTime = SystemClock.elapsedRealtime();
                                }
                            }
                        });
                    } catch (Exception e) {
                    }
                    break;
                case 8:
                    // This is cleared at once on the handler's thread. The view changes follow
                    // later on the UI thread.
                    foundServer = false;
                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                talkButtonState = talkButtonStates.disabled;
                                setTalkButtonGraphic(talkButtonState, 0, "");
                                findViewById(R.id.searchingForServer).setVisibility(View.VISIBLE);
                                sendTalkButtonState();
                            }
                        });
                    } catch (Exception e) {
                    }
                    break;
                case 62:
                    // -1 clears the last-talker list. Any other value is a talker code, decoded
                    // below.
                    if (msg.arg1 == -1) {
                        lastTalkerArray.clear();
                    }
                    else {
                        lastTalkerType = lastTalkerTypes.talkerTypeRegularPL;
                        // 10000..19999 are virtual channels, 20000 and up are private talkers
                        if (msg.arg1 >= 10000 && msg.arg1 < 20000) {
                            channelIndex = (msg.arg1 - 10000);
                            // Virtual channel talkers are recorded only after a channel array has
                            // arrived. Before that, these codes are dropped.
                            if (channelArrayHasBeenReceived) {
                                // See if this is a virtual channel
                                for (VirtualChannel theVirtualChannel : virtualChannelArray) {
                                    if (theVirtualChannel.channelIndex == channelIndex) {
                                        AVMLastTalker thisTalker = new AVMLastTalker(lastTalkerTypes.talkerTypeAudioIO, theVirtualChannel.channelLabel, theVirtualChannel.channelLabel);
                                        // The list is newest-first and holds at most 20 entries.
                                        // When full, the oldest entry, at the end, is removed
                                        // before the new one goes in at index 0.
                                        if (lastTalkerArray.size() >= 20) {
                                            lastTalkerArray.remove(lastTalkerArray.size() - 1);
                                        }
                                        lastTalkerArray.add(0, thisTalker);
                                        FillLastTalkers();
                                        Log.i("Unity View", "Added last channel " + thisTalker.lastTalkerDisplayName);
                                        // Only the first channel with a matching index is added.
                                        break;
                                    } // if (theVirtualChannel.channelIndex == channelIndex)
                                } // for (VirtualChannel theVirtualChannel : virtualChannelArray)
                            } // if (channelArrayHasBeenReceived)
                        } // if (msg.arg1 >= 10000 && msg.arg1 < 20000)
                        else {
                            channelIndex = msg.arg1;
                            if (msg.arg1 >= 20000) {
                                lastTalkerType = lastTalkerTypes.talkerTypePrivateTalk;
                                channelIndex = (msg.arg1 - 20000);
                            }
                            // A code whose user ID is not in returnedArray adds nothing.
                            for (RemoteUser theUser : returnedArray) {
                                if (theUser.userID == channelIndex) {
                                    AVMLastTalker thisTalker;
                                    // An empty title falls back to the user name, so both display
                                    // fields hold the name.
                                    if (theUser.userTitle.length() > 0) {
                                        thisTalker = new AVMLastTalker(lastTalkerType, theUser.userName, theUser.userTitle);
                                    }
                                    else {
                                        thisTalker = new AVMLastTalker(lastTalkerType, theUser.userName, theUser.userName);
                                    }
                                    if (lastTalkerArray.size() >= 20) {
                                        lastTalkerArray.remove(lastTalkerArray.size() - 1);
                                    }
                                    lastTalkerArray.add(0, thisTalker);
                                    FillLastTalkers();
                                    if (lastTalkerType == lastTalkerTypes.talkerTypePrivateTalk) {
                                        Log.i("Unity View", "Added last private " + thisTalker.lastTalkerDisplayName);
                                    } // if (lastTalkerType == lastTalkerTypes.talkerTypePrivateTalk)
                                    else {
                                        Log.i("Unity View", "Added last user " + thisTalker.lastTalkerDisplayName);
                                    } // else
                                    break;
                                } // if (theUser.userID == channelIndex)
                            } // for (RemoteUser theUser : returnedArray)
                        } // else
                    }
                    break;
                case 43:
                    if (msg.arg1 > 0) {
                        // A repeated "on" while a private message is already showing is ignored.
                        // The caller, flash and vibration are not triggered again until an "off"
                        // arrives.
                        if (beingPrivateMessaged == false) {
                            final String userGroups = msg.getData().getString("user");
                            if (userGroups != null && userGroups.length() > 0) {
                                // The caller is the first comma-separated entry. For "A,B",
                                // lastCaller becomes "A". A null or empty string leaves lastCaller
                                // unchanged.
                                List<String> list = Arrays.asList(userGroups.split(","));
                                if (list.size() > 0) {
                                    lastCaller = list.get(0);
                                }
                            } // if (userGroups != null && userGroups.length() > 0)
                            beingPrivateMessaged = true;
                            startPrivateFlash();
                            findViewById(R.id.callWaiting).setVisibility(View.VISIBLE);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    TextView textv = findViewById(R.id.userLabel);
                                    // The user label shows the sender text in a highlight colour.
                                    // The "off" branch below restores white and userLabel.
                                    textv.setTextColor(Color.argb(255, 79, 176, 245));
                                    textv.setText(userGroups);
                                    // Vibrate the phone if enabled
                                    if (privateMessageVibrate) {
                                        // Timings in milliseconds: on for 250, off for 250, then
                                        // on for 250. The zero amplitude makes the middle step
                                        // silent. Repeat index -1 plays the pattern once.
                                        long[] pattern = {250, 250, 250};
                                        int[] amplitudes = {VibrationEffect.DEFAULT_AMPLITUDE, 0, VibrationEffect.DEFAULT_AMPLITUDE};
                                        Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                                        // VibrationEffect exists only from API 26. Older devices
                                        // get a single 250 ms pulse.
                                        if (Build.VERSION.SDK_INT >= 26) {
                                            VibrationEffect ve = VibrationEffect.createWaveform(pattern,  amplitudes, -1);
                                            v.vibrate(ve);
                                        }
                                        else {
                                            v.vibrate(250);
                                        }
                                        // The watch is asked to vibrate only when phone vibration
                                        // is enabled.
                                        sendWatchMessage("/watch_vibrate", "");
                                    } // if (privateMessageVibrate)
                                }
                            });
                        } // if (beingPrivateMessaged == false)
                    } // if (msg.arg1 > 0)
                    else {
                        // Restoring happens only if a private message was showing, so a stray
                        // "off" does not overwrite the label.
                        if (beingPrivateMessaged) {
                            beingPrivateMessaged = false;
                            stopPrivateFlash();
                            // Set it back to original state
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    TextView textv = findViewById(R.id.userLabel);
                                    textv.setTextColor(Color.rgb(255, 255, 255));
                                    textv.setText(userLabel);
                                }
                            });
                        } // if (beingPrivateMessaged)
                    } // else
                    break;
                case 37:
                    if (msg.arg1 > 0) {
                        // Flashing is edge-triggered. Start and stop calls happen only when
                        // beingCalled actually changes, so repeated values make no extra calls.
                        if (beingCalled == false) {
                            beingCalled = true;
                            startCallFlash();
                        }
                    } // if (msg.arg1 > 0)
                    else {
                        if (beingCalled) {
                            beingCalled = false;
                            stopCallFlash();
                        }
                    } // else
                    break;
                case 63:
                    // The stored status is read by SetEncryptionButton, so it must be set first.
                    encryptionStatus = msg.arg1;
                    SetEncryptionButton();
                    break;
                case 50: {
                    final int activityFlags = msg.arg1;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any positive arg1 shows the gate as open. Zero or a negative value
                            // shows it as closed.
                            if (activityFlags > 0) {
                                ((ImageView)findViewById(R.id.gateIndicator)).setImageBitmap(noiseGateIndicatorOnBitmap);
                            } // if (activityFlags > 0 )
                            else {
                                ((ImageView)findViewById(R.id.gateIndicator)).setImageBitmap(noiseGateIndicatorOffBitmap);
                            } // else
                        } // public void run()
                    });
                    break;
                }
                case 51: {
                    // Same bit layout as message 48, applied to the noise gate indicators: bits 1
                    // to 32 are gates 1 to 6, and 64 covers the others.
                    final int activityFlags = msg.arg1;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.gate1).setVisibility((activityFlags & 1) > 0?View.VISIBLE:View.INVISIBLE);
                            findViewById(R.id.gate2).setVisibility((activityFlags & 2) > 0?View.VISIBLE:View.INVISIBLE);
                            findViewById(R.id.gate3).setVisibility((activityFlags & 4) > 0?View.VISIBLE:View.INVISIBLE);
                            findViewById(R.id.gate4).setVisibility((activityFlags & 8) > 0?View.VISIBLE:View.INVISIBLE);
                            findViewById(R.id.gate5).setVisibility((activityFlags & 16) > 0?View.VISIBLE:View.INVISIBLE);
                            findViewById(R.id.gate6).setVisibility((activityFlags & 32) > 0?View.VISIBLE:View.INVISIBLE);
                            findViewById(R.id.othergate).setVisibility((activityFlags & 64) > 0?View.VISIBLE:View.INVISIBLE);
                        } // public void run()
                    });
                    break;
                }
                case 59:
                    // Only 1 means the connection was lost. Any other value restores the graphic
                    // for the stored talkButtonState.
                    if (msg.arg1 == 1) {
                        inConnectionLost = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only the graphic changes. talkButtonState is kept, so the button
                                // returns to its previous state when the connection recovers.
                                setTalkButtonGraphic(talkButtonStates.connectionLost, 0, "");
                            }
                        });
                    }
                    else {
                        inConnectionLost = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setTalkButtonGraphic(talkButtonState, 0, "");
                            }
                        });
                    }
                    break;
                case 39:
                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                talkButtonState = talkButtonStates.normal;
                                setTalkButtonGraphic(talkButtonState, 0, "");
                                sendTalkButtonState();
                            }
                        });
                    } catch (Exception e) {
                    }
                    break;
                case 35:
                    // Turn off the mic
                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only an open VOX mic is closed. A button held in talking or any
                                // other state is left alone.
                                if (talkButtonState == talkButtonStates.voxing) {
                                    talkButtonState = talkButtonStates.normal;
                                    sendServiceMessage(32, 0, 0);
                                    setTalkButtonGraphic(talkButtonState, 0, "");
                                    sendTalkButtonState();
                                } // if (talkButtonState == talkButtonStates.voxing)
                            } // public void run()
                        });
                    } catch (Exception e) {
                    }
                    break;
                case 36:
                    // Permission is checked again on every tally message, since it can be granted
                    // or revoked while the app is running.
                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        hasCameraPermission = true;
                        // The first camera ID is looked up once and cached. An empty ID means it
                        // was never fetched or the lookup failed, so the torch stays untouched.
                        if (cameraManager != null && cameraID.length() == 0) {
                            try {
                                cameraID = cameraManager.getCameraIdList()[0];
                            } catch (CameraAccessException e) {
                            }

                        } // if (cameraManager != null && cameraID.length() == 0)
                    } // if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                    else {
                        hasCameraPermission = false;
                    }
                    // arg1 is the tally state: 1 for program, 2 for preview, anything else for
                    // none. arg2 > 0 asks for the torch on program.
                    receivingTally = msg.arg1;
                    useTorch = (msg.arg2 > 0);
                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (receivingTally == 1) {
                                    findViewById(R.id.tallyProgram).setVisibility(View.VISIBLE);
                                    findViewById(R.id.tallyPreview).setVisibility(View.INVISIBLE);
                                    // The torch is switched on only for program, with permission,
                                    // a torch available, the torch requested and a camera ID
                                    // known.
                                    if (cameraManager != null && hasCameraPermission && hasTorch && useTorch && cameraID.length() > 0) {
                                        try {
                                            cameraManager.setTorchMode(cameraID, true);
                                            torchIsOn = true;
                                        } catch (CameraAccessException e) {
                                        }
                                    } // if (cameraManager != null && hasCameraPermission && hasTorch && useTorch && cameraID.length() > 0)
                                } // if (receivingTally == 1)
                                else if (receivingTally == 2) {
                                    findViewById(R.id.tallyProgram).setVisibility(View.INVISIBLE);
                                    findViewById(R.id.tallyPreview).setVisibility(View.VISIBLE);
                                    // Turning the torch off depends on torchIsOn, not useTorch. A
                                    // torch lit earlier is still turned off even if the latest
                                    // message no longer asks for it.
                                    if (cameraManager != null && hasCameraPermission && hasTorch && torchIsOn && cameraID.length() > 0) {
                                        try {
                                            cameraManager.setTorchMode(cameraID, false);
                                            torchIsOn = false;
                                        } catch (CameraAccessException e) {
                                        }
                                    } // if (cameraManager != null && hasCameraPermission && hasTorch && torchIsOn && cameraID.length() > 0)
                                } // else if (receivingTally == 2)
                                else  {
                                    findViewById(R.id.tallyProgram).setVisibility(View.INVISIBLE);
                                    findViewById(R.id.tallyPreview).setVisibility(View.INVISIBLE);
                                    if (cameraManager != null && hasCameraPermission && hasTorch && torchIsOn && cameraID.length() > 0) {
                                        try {
                                            cameraManager.setTorchMode(cameraID, false);
                                            torchIsOn = false;
                                        } catch (CameraAccessException e) {
                                        }
                                    } // if (cameraManager != null && hasCameraPermission && hasTorch && torchIsOn && cameraID.length() > 0)
                                } // else
                            } // public void run()
                        });
                    } catch (Exception e) {
                    }
                    break;
                default:
                    // Codes not handled above go to the base Handler.
                    super.handleMessage(msg);
            } // switch (msg.what)
        }
    }
}
