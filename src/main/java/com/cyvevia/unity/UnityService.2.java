package com.cyvevia.unity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;
import com.cyvevia.sodium.SODIUM;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Foreground service that holds the network, headset, Bluetooth and key state for the life of the
 * service. Receivers and timers change its fields from several threads.
 */
public class UnityService extends Service {

    /**
     * Set only from short-lived Timer threads and read from other threads, so it is atomic rather
     * than a plain boolean. The receivers only check whether it is already set before scheduling
     * another timer.
     */
    static AtomicBoolean doAudioReset = new AtomicBoolean();        // signals that a Bluetooth audio reset needs to occur

    byte[] additionalAuthenticatedData;
    IntentFilter receiverFilter;
    netStates netState = netStates.STATE_AUTO_MANUAL_LOGIN;
    private int[][] groupAndChannelToVirtual = new int[64][6];

    boolean forceNoiseGate = false;                                 // DEBUG, force the noise gate setting
    boolean hasUnityProtect = false;                                // indicates whether UMC Server will use/support security encryption
    boolean serverConnectionIsEncrypted = false;                    // whether the connection to the server is encrypted
    boolean forceConnectionLostTest = false;                        // for debugging only, kicks the tires on the ConnectionLost process
    boolean needNewPreferences=true;                                // a new preferences set has been retrieved and should be loaded when ready

    boolean lockChannels = false;                                   // saves screen and popup screen rotation
    boolean noiseGateOpenFast = false;
    boolean noiseGateOpen = false;
    boolean splitPF = false;
    boolean echoCancel = true;
    boolean privateBeep = false;
    boolean userDisabled = false;
    boolean needsActivityStatus = false;
    boolean interrupted=false;                                      // there has been an interruption to our listening and we may have missed some audio

    boolean beingCalled = false;                                    // the PIT was pressed and we are mirroring its light
    boolean beingPrivateMessaged = false;                           // we are actively receiving a Private Message
    boolean forcePrivateMessagedResend = false;
    boolean isLatched = false;                                      // indicates that the audio is latched on, though it may also need to be tempMute-ed for Private Messaging
    boolean activeDucking = false;                                  // indicates that a non-Unity Unit has taken over the push-to-talk button AND "interrupt" is set to "Duck"
    boolean requestingUnlatch =false;                               // remembers whether we pressed latch last and so should unlatch on next press of the PTT button
    boolean forceKeepalive =false;                                  // option to force keep-alives to stay open when on battery power
    boolean isPlaying = false;
    boolean isConnected = true;                                     // device is on a network, not necessarily WiFi connected to our server
    boolean isWiFi = true;                                          // true if the active network is Wi-Fi
    boolean headsetOn = false;                                      // indicates presence of a headset
    boolean bluetoothHeadsetOn = false;                             // indicates presence of a Bluetooth headset
    boolean headsetHasMic = false;                                  // indicates presence of a microphone in the headset
    boolean directIPAddressIsValid = false;                         // set to true if results from a Direct IP attempt are looking good
    boolean tryBothDirect = false;
    boolean networkChanged = false;                                 // set when the "connected" or "wifi" status has changed
    boolean isTalking = false;                                      // true if talking, either latched or not
    boolean bluetoothPTT = false;                                   // use PTT input to Bluetooth headset to do stuff
    boolean receiverRegistered = false;
    boolean continuousRetry = false;                                // Set when the allowAutoLogin has been set but the user hasn't specifically logged out.  This ensures that re-logins are attempted after an audio connection-lost on server
    boolean forceOpenSL_ES = false;
    boolean inConnectionLost = false;                               // we have lost the server for some reason

    boolean connectionLostMute = false;                             // We have temp muted our microphone due to a missing server, this allows connectionLost "reset"
    boolean forceToLoginDueToConnectionLost = false;                // We have been forced to re-login because the server was missing

    boolean hasLoggedInThisSession = false;                         // we've logged in at least once this session
    byte activityMask = 0;                                          // keeps track of whether this user has any local activity
    byte userChange = 0;                                            // if true then notify and erase at next "my" tally notification
    discoveryTypes discoveryType = discoveryTypes.discoveryBonjour;
    long lastUnlatchTime = 0;                                       // last time we unlatched in order to throw away latches that failed to unlatch
    long lastTallyTime = 0;                                         // last time we received tally from server, sanity check type thing
    long lastCalledTime = 0;                                        // the last time we received a "called" notification so we can "time out" periodically
    long baseLoginTime = 0;                                         // the length of time it took us to "login"
    long beepTime = 0;                                              // this is used to determine timeout in the case of a lost "called" message
    long lastNetworkChangeTime = 0;                                 // time of the last connectivity change
    long lastPLAudioTime = 0;                                       // time of when the last PL audio input was received
    long lastPrivateAudioTime = 0;
    long lastForceConnectionLostTest = 0;
    long lastMaskChange;
    long helloTime = 0;                                             // last time we received a HELOBODY message which means that other user has status
    long lastUserListUDPData = 0;                                   // used so we don't get duplicate UDPUserlist segments
    long userListUDPSegmentExpected = -1;                           // used so we don't get duplicate UDPUserlist segments

    /**
     * The key pair is written into these arrays in place by SODIUM.CryptoKxKeypair during
     * onCreate, so they must already be allocated at 32 bytes before that call.
     */
    byte[] clientPublicKey = new byte [32];
    byte[] clientSecretKey = new byte [32];
    byte[] serverPublicKey = new byte [32];
    byte[] clientReceiveKey = new byte [32];
    byte[] clientTransmitKey = new byte [32];

    int activePort = 20101;                                         // port in use while connected, starts with 20101
    int directPort = 20101;
    int directPortLocal = 20101;
    int directPortResolved = 20101;
    int currentSuggestedLatencyIncrement = 1;

    String serverName = "";                                         // user-set server name
    String directIPAddress = "";                                    // IP address as set by user for direct mode
    String directIPAddressLocal = "";                               // if we are "actively" trying a Direct IP address, this is it
    String companyName = "";
    String registrationId = "";                                     // registration ID from the database, a string
    String receivingPrivateUser = "";                               // Who this user is talking to currently
    String pfList = "";                                             // pfList from settings

	AudioManager audioManager;

    MediaSessionCompat mediaSessionCompat = null;

    BluetoothAdapter mBluetoothAdapter;

    UnitySettings unitySettings = null;        // our settings for this user for the life of the service

    final Messenger serviceMessenger = new Messenger(new IncomingHandler());

    AudioAttributes mPlaybackAttributes = null;
    AudioFocusRequest mFocusRequest = null;
    /**
     * These are volatile so that a write made on one thread is seen by the others without taking a
     * lock.
     */
    volatile boolean shutDown = false;
    volatile boolean receivingPrivateAudio = false;
    volatile boolean privateAudio = false;
    volatile requestStates requestState = requestStates.stopTalking;
    Object privateAudioLock = new Object();

    // watches Bluetooth adapter and device events and asks for an audio reset when a device connects
    private final BroadcastReceiver BTReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    int state = extras.getInt(BluetoothAdapter.EXTRA_STATE);
                    if (state == BluetoothAdapter.STATE_ON) {
                        Log.d("UBT", "Bluetooth has been turned ON");
                    } else if (state == BluetoothAdapter.STATE_OFF) {
                        Log.d("UBT", "Bluetooth has been turned OFF");
                    }
                }
            } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    int connectionState = extras.getInt(BluetoothAdapter.EXTRA_CONNECTION_STATE);
                    BluetoothDevice device = (BluetoothDevice) extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
                    if (connectionState == BluetoothAdapter.STATE_CONNECTED) {
                        Log.d("UBT", "ACTION_CONNECTION_STATE_CHANGED to condition " + connectionState);
                        // Skipped while a Bluetooth SCO headset is already on, because
                        // headsetReceiver requests its own reset when the SCO state changes.
                        if (!doAudioReset.get() && connectionState == BluetoothAdapter.STATE_CONNECTED && !bluetoothHeadsetOn) {
                            // give the connection a second to settle before resetting audio
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // Each timer thread is named so that its log lines can be
                                    // traced back to the event that started it.
                                    Thread.currentThread().setName("Svc ACTION_CONNECTION_STATE_CHANGED Thread");
                                    Log.d("UBT",
                                            "ACTION_CONNECTION_STATE_CHANGED threa id is "
                                            + Thread.currentThread().getId() + " - " + Thread.currentThread());
                                    // The flag is set from the timer's thread, one second after
                                    // the event, not from the receiver itself.
                                    doAudioReset.set(true);
                                }
                            }, 1000L);
                        }
                    }
                }
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                Log.d("UBT", "ACTION_ACL_CONNECTED");
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                Log.d("UBT", "ACTION_ACL_DISCONNECTED");
            } else if (BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT.equals(action)) {
                Log.d("UBT", "Vendor Specific");
            }
        }
    };

    // turns the headset play/pause key into a "remote_playpause" broadcast
    private MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            super.onPlay();
            Log.d("MediaSessionCompat", "Got onPlay!");
        }

        @Override
        public boolean onMediaButtonEvent(Intent intent) {
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                KeyEvent keyEvent = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only the key-down half of a play/pause press is consumed, so one press of the
                // button toggles exactly once. Other keys return false, and key-up or a missing
                // key event falls through to the base class.
                if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyEvent.getKeyCode() != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                        return false;
                    }
                    Intent playPauseIntent = new Intent();
                    // This action must match the one remoteButtonReceiver checks and the one
                    // listed in receiverFilter, or the press goes nowhere.
                    playPauseIntent.setAction("com.unity.remote_playpause");
                    getApplicationContext().sendBroadcast(playPauseIntent);
                    return true;
                }
            }
            return super.onMediaButtonEvent(intent);
        }
    };

    // tracks wired headset and Bluetooth SCO state and asks for an audio reset on changes
    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // A missing extra defaults to -1, so an intent without a state or microphone flag
                // reads as no headset and no microphone.
                headsetOn = intent.getIntExtra("state", -1) == 1;
                headsetHasMic = intent.getIntExtra("microphone", -1) == 1;
                Log.d("UBT", "headset: " + headsetOn);
                Log.d("UBT", "microphone: " + headsetHasMic);
            } else {
                if (!AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                    return;
                }
                // A missing extra reads as 0, which is SCO_AUDIO_STATE_DISCONNECTED, so an intent
                // without a state goes down the disconnect path.
                int scoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, 0);
                switch (scoState) {
                    case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                        Log.d("UBT", "SCO_AUDIO_STATE_DISCONNECTED");
                        // SCO is stopped and unrouted on every disconnect broadcast, even a
                        // repeated one, but a reset is requested only when bluetoothHeadsetOn
                        // actually flips from true to false.
                        audioManager.stopBluetoothSco();
                        audioManager.setBluetoothScoOn(false);
                        if (!bluetoothHeadsetOn) {
                            return;
                        }
                        Log.d("UBT", "Audio resetting due to SCO DISCONNECTED");
                        bluetoothHeadsetOn = false;
                        break;
                    case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                        Log.d("UBT", "SCO_AUDIO_STATE_CONNECTED");
                        // Repeated CONNECTED broadcasts return here, so only the first one
                        // requests an audio reset.
                        if (bluetoothHeadsetOn) {
                            return;
                        }
                        Log.d("UBT", "Audio resetting due to SCO CONNECTED");
                        bluetoothHeadsetOn = true;
                        break;
                    // CONNECTING is a passing state, so no reset is asked for until it settles as
                    // CONNECTED or DISCONNECTED.
                    case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                        Log.d("UBT", "SCO_AUDIO_STATE_CONNECTING");
                        return;
                    // Error and unknown SCO states change nothing and request no reset.
                    default:
                        return;
                }
            }
            // Plug events always reach this point, so every wired plug or unplug broadcast
            // requests a reset. Two events within the same second both schedule a timer, but both
            // set the one flag, so only a single reset is pending.
            if (!doAudioReset.get()) {
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Thread.currentThread().setName("Svc Reset After Delay Thread");
                        Thread.currentThread().getId();
                        doAudioReset.set(true);
                    }
                }, 1000L);
            }
        }
    };

    // watches network changes and flags when the connected or Wi-Fi state changes
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                return;
            }
            // The timestamp is updated on every broadcast, even when neither state turns out to
            // change.
            lastNetworkChangeTime = SystemClock.elapsedRealtime();
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo();
            boolean connected = false;
            boolean wifi;
            if (activeNetworkInfo != null) {
                activeNetworkInfo.isConnected();
                // A network that is still connecting already counts as connected.
                connected = activeNetworkInfo.isConnectedOrConnecting();
                wifi = activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
            } else {
                Log.w("Unity Svc", "No active network found");
                wifi = false;
            }
            // networkChanged is set only on a real change of either value. This receiver only ever
            // sets it, so whatever acts on it has to clear it.
            if (connected != isConnected || wifi != isWiFi) {
                isConnected = connected;
                isWiFi = wifi;
                networkChanged = true;
            }
        }
    };

    // the remote play/pause button toggles talking, or the connection-lost mute while the server is missing
    private final BroadcastReceiver remoteButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // unplug, audio state, next and previous actions are not handled
            if (action.equals("com.unity.remote_playpause")) {
                // Presses are ignored unless the service is in STATE_RUNNING.
                if (netState == netStates.STATE_RUNNING) {
                    // While the server is missing, the button toggles the connection-lost mute
                    // instead of talking, so the user can unmute without a server.
                    if (inConnectionLost) {
                        connectionLostMute = !connectionLostMute;
                    } else {
                        Intent talkIntent = new Intent();
                        // The current talking state picks UP or DOWN, which makes the single
                        // button act as a toggle.
                        if (isTalking) {
                            talkIntent.setAction("com.cyvevia.unity.ALT_UP");
                        } else {
                            talkIntent.setAction("com.cyvevia.unity.ALT_DOWN");
                        }
                        getApplicationContext().sendBroadcast(talkIntent);
                    }
                }
            }
        }
    };

	@Override
	public void onCreate(){
		super.onCreate();
		// Adding the MediaSession Callback to get the Headset Key Events
	    mediaSessionCompat = new MediaSessionCompat(this, "MEDIA");
        mediaSessionCompat.setCallback(mediaSessionCallback);
        // The play/pause action has to be in this list, or the play/pause key is not delivered to
        // the session.
        PlaybackStateCompat.Builder playBackState = new PlaybackStateCompat.Builder()
                                           .setActions(PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_PLAY);
        mediaSessionCompat.setPlaybackState(playBackState.build());
        // The session only receives media buttons while it is active.
        mediaSessionCompat.setActive(true);
		// get our system settings
        getSystemSettings();
        // one type of wifi state check, also gets checked by the connectivity receiver
        determineWifiState();
        // initialize the sodium library
        SODIUM.SodiumInit();
        // create a local public/private client key pair for our use
        SODIUM.CryptoKxKeypair(clientPublicKey, clientSecretKey);
        // additional authenticated data has to be exactly the same on each side
        additionalAuthenticatedData = Base64.decode("LXALGVc3BkunrSCD2uP48g==", android.util.Base64.DEFAULT);

        // set up the Connectivity Receiver to watch for network change events
        IntentFilter connectivityIntentFilter = new IntentFilter();
        connectivityIntentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        if(Build.VERSION.SDK_INT >= 26){
            registerReceiver(connectivityReceiver, connectivityIntentFilter, Context.RECEIVER_EXPORTED);
        }else{
            registerReceiver(connectivityReceiver, connectivityIntentFilter);
        }
        // set up the headset receiver so that we can see when the headset is added/removed
        Intent intent;
        IntentFilter headsetIntentFilter = new IntentFilter();
        headsetIntentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        headsetIntentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);

        if(Build.VERSION.SDK_INT >= 26){
            intent = registerReceiver(headsetReceiver, headsetIntentFilter, Context.RECEIVER_EXPORTED);
        }else{
            intent=registerReceiver(headsetReceiver, headsetIntentFilter);
        }

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // registerReceiver returns the last sticky broadcast that matches the filter, and the SCO
        // state update is sticky, so this seeds bluetoothHeadsetOn with the SCO state at startup
        // instead of waiting for the next change.
        if(intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, 0) == AudioManager.SCO_AUDIO_STATE_CONNECTED){
            bluetoothHeadsetOn = true;
        }else{
            bluetoothHeadsetOn = false;
        }

        // The filter is only built here and kept in a field. Of its actions, remoteButtonReceiver
        // acts only on remote_playpause.
        receiverFilter = new IntentFilter();
        receiverFilter.addAction("com.unity.earphone_unplugged");
        receiverFilter.addAction("com.unity.remote_playpause");
        receiverFilter.addAction("com.unity.remote_next");
        receiverFilter.addAction("com.unity.remote_previous");

        // register for Bluetooth adapter, device and headset events
        if(Build.VERSION.SDK_INT >= 26){
            // BTReceiver is registered once per action, each with its own filter, and onReceive
            // tells the events apart by action.
            registerReceiver(BTReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), Context.RECEIVER_EXPORTED);
            registerReceiver(BTReceiver, new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED), Context.RECEIVER_EXPORTED);
            registerReceiver(BTReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED), Context.RECEIVER_EXPORTED);
            registerReceiver(BTReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED), Context.RECEIVER_EXPORTED);
            registerReceiver(BTReceiver, new IntentFilter(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT), Context.RECEIVER_EXPORTED);
        }else{
            registerReceiver(BTReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            registerReceiver(BTReceiver, new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED));
            registerReceiver(BTReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
            registerReceiver(BTReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
            registerReceiver(BTReceiver, new IntentFilter(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT));
        }

        // Initialize the AudioManager
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Audio is not routed to SCO at startup; routing is handled by the SCO state broadcasts.
		audioManager.setBluetoothScoOn(false);

        // Create an Android Service Notification, needed to establish the Service
        // Here is where we link to the main activity if the user taps on the notification button
        if(Build.VERSION.SDK_INT >= 26){
            // The channel id must match the one passed to Notification.Builder below, or the
            // notification has no channel.
            NotificationChannel notificationChannel = new NotificationChannel("com.cyvevia.unity.N1",
                                                        "Channel One", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);

            Intent notificationIntent = new Intent(this, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);

            // The notification id passed to startForeground must be non-zero. Tapping the
            // notification opens MainActivity.
            startForeground(1,
                    new Notification.Builder(this, "com.cyvevia.unity.N1")
                            .setContentTitle(getText(R.string.notification_title))
                            .setSmallIcon(R.drawable.unity_notification_icon)
                            .setContentIntent(pendingIntent)
                            .build()
            );
        }else {
            // Before API 26 there are no notification channels, so the builder is created without
            // a channel id.
            Intent notificationIntent = new Intent(this, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);
            startForeground(1,
                    new Notification.Builder(this)
                            .setContentTitle(getText(R.string.notification_title))
                            .setSmallIcon(R.drawable.unity_notification_icon)
                            .setContentIntent(pendingIntent)
                            .build()
            );
        }
	}

    /**
     * Seeds both flags directly. Unlike the connectivity receiver, it sets no networkChanged flag
     * and no change time.
     */
    public void determineWifiState(){
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        try {
            networkInfo = connManager.getActiveNetworkInfo();
        } catch (NullPointerException e) {
        }
        // A lookup that throws leaves networkInfo null, which is treated the same as having no
        // network: both false.
        if(networkInfo != null){
            isConnected = networkInfo.isConnectedOrConnecting();
            isWiFi = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        }else{
            isConnected = false;
            isWiFi = false;
        }
    }

    /**
     * Media button intents sent to the service are handed to the session, which passes them to
     * mediaSessionCallback. The base class's default start mode is returned unchanged.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // hand media button intents to the media session
        MediaButtonReceiver.handleIntent(mediaSessionCompat, intent);
        return super.onStartCommand(intent, flags, startId);
    }
}
