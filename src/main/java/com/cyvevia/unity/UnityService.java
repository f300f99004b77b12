/*
 * Runs a foreground service that finds an audio server, logs in over UDP and carries compressed
 * audio both ways. Bound screens send requests through Messengers to IncomingHandler, which mostly
 * sets fields that the HandleNetwork loop reads on its next pass and acts on through the netState
 * machine: discovery, hello, optional key exchange, login, running. After login the loop enables
 * capture. The mic thread then starts the LOWLATENCY engine and sends audio and keepalives, while
 * the socket thread queues datagrams in a ring buffer that the loop drains. Receivers for network,
 * headset, Bluetooth and media keys update shared fields and raise doAudioReset.
 */
package com.cyvevia.unity;

import android.app.ActivityManager;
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
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import androidx.media.session.MediaButtonReceiver;

import com.cyvevia.lowlatency.LOWLATENCY;
import com.cyvevia.sodium.SODIUM;
import com.un4seen.bass.BASS;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/*
 * UnityService
 *   This class provides background processing for the Unity app.
 *   The HandleNetwork class manages the UDP sockets and starts the
 *   mic and socket threads.
 *   The Service interacts with the MainActivity class by passing messages or
 *   string messages via a service/activity messenger.
 *   The current connection state is held in netState.
 *
 * The static atomic flags and the volatile shutDown are the fields meant for use across threads.
 * The network loop reads the other fields on each pass.
 *
 * Foreground service that holds the network, headset, Bluetooth and key state for the life of the
 * service. Receivers and timers change its fields from several threads.
 */
public class UnityService extends Service {
    // Logging identifier
    private static final String TAG = "Unity Svc";

    private static final int MIN_NETWORK_LOSS_TIME = 950;
    private static final int MAX_NETWORK_LOSS_TIME = 5000;

    /**
     * Destination of every packet sent on the UDP socket. openSocket sets it from the result of
     * discovery, and the hello wait can switch it to the public direct address when the local one
     * does not answer.
     */
    InetAddress activeIPAddress;

    private static final double MAX_SKEW_WINDOW = 0.004;

    // Timeouts in milliseconds
    private static final int MAX_SERVER_SEARCH_TIME = 3000;
    /**
     * Same value as the 45-second silence after which the network loop turns capture off while it
     * waits on the login screen.
     */
    private static final int MAX_KEEPALIVE_TIME = 45000;
    /**
     * Fallback UDP port used whenever a stored or resolved direct port is 0, or a stored port
     * string does not parse.
     */
    public static final int DEFAULT_PORT = 20101;

    /**
     * onCreate adds the first four action strings to receiverFilter as literals. Of these,
     * remoteButtonReceiver only acts on the play/pause one.
     */
    private static final String EARPHONE_UNPLUGGED = "com.unity.earphone_unplugged";
    private static final String REMOTE_PLAYPAUSE = "com.unity.remote_playpause";
    private static final String REMOTE_NEXT = "com.unity.remote_next";
    private static final String REMOTE_PREVIOUS = "com.unity.remote_previous";
    private static final String AUDIO_BECOMING_NOISY = "android.media.AUDIO_BECOMING_NOISY";
    private static final String MEDIA_BUTTON = "android.intent.action.MEDIA_BUTTON";

    /**
     * Set by startAudio only when LOWLATENCY reports that its audio is up, and cleared by
     * stopAudio. The mic thread compares it with LOWLATENCY.IsAudioInitialized() to notice an
     * engine that has dropped out on its own.
     */
    static AtomicBoolean audioInitialized = new AtomicBoolean();

    AudioManager audioManager;

    BluetoothAdapter mBluetoothAdapter;

    /**
     * Preference key read in loadPreferences. A stored version that differs from the installed
     * versionCode clears registrationId.
     */
    public static final String PROPERTY_APP_VERSION = "appVersion";

    private static final double ADJUSTMENT_AMOUNT = 0.00025;
    private static final int ADJUSTMENT_DIVISOR = 80;

    /**
     * Equals the marker byte that sendPublicKey writes at the front of its packet.
     */
    private static final int PUBLIC_KEY  = 0x81;

    /**
     * Matches the 32-byte key arrays below, which SODIUM fills.
     */
    public static final int SECRET_KEY_BYTES =  32;

    public static final int PUBLIC_KEY_BYTES =  32;
    /**
     * Length of the GCM IV, which travels in bytes 1 to 12 of each encrypted packet.
     */
    public static final int NONCE_BYTES =  12;

    public static final int SESSION_KEY_BYTES = 32;

    /**
     * Same value as the first byte, 130, that makes getDataFromServer send the public key again.
     */
    private static final int PUBLIC_KEY_REQUEST =  0x82;

    private static final int RTP_HEADER_SIZE = 12;
    private static final int SAMPLES_PER_20MS = 960; // 48000 * .02
    private static final int SAMPLES_PER_16K = 320;  // 16000 * .02

    private static final int INDEX_RTP_CHANNEL1_VOLUME = RTP_HEADER_SIZE + 10;
    private static final int INDEX_RTP_CHANNEL2_VOLUME = RTP_HEADER_SIZE + 11;
    private static final int INDEX_RTP_CHANNEL3_VOLUME = RTP_HEADER_SIZE + 12;
    private static final int INDEX_RTP_CHANNEL4_VOLUME = RTP_HEADER_SIZE + 13;
    private static final int INDEX_RTP_CHANNEL5_VOLUME = RTP_HEADER_SIZE + 14;
    private static final int INDEX_RTP_CHANNEL6_VOLUME = RTP_HEADER_SIZE + 15;
    private static final int INDEX_RTP_CHANNEL7_VOLUME = RTP_HEADER_SIZE + 16;
    private static final int INDEX_RTP_CHANNEL8_VOLUME = RTP_HEADER_SIZE + 17;

    private static final int INDEX_RTP_LATENCY_CHANGE = 8;

    // Android Service Bindings
	// This is the messenger to the activity.
    Messenger activityMessenger = null;

    public static final int SIDETONE_OFF_DB = -20;
    /**
     * Starts equal to SIDETONE_OFF_DB, written as a separate literal.
     *
     * This default is passed to LOWLATENCY on every save.
     */
    int sidetoneLeveldB = -20;

    /**
     * These bit values match the literals that testServerMasks tests in byte 16 of a received
     * packet: 2 admin, 64 called, 8 tally, 1 pre-tally, 4 talent tally, 32 unlatch and 128 first
     * data. The keepalive and audio senders set 16 and 64 for ducking and 32 for unlatch in the
     * same byte.
     */
    private static final int ADMIN_MASK = 2;
    private static final int CALL_MASK = 64;
    private static final int DUCK_MASK = 16;
    /**
     * 131 (0x83) is the first byte of every encrypted packet, both when getDataFromServer decrypts
     * one and when the send methods build one.
     */
    private static final int ENCRYPTED_DATA = 131;
    /**
     * Sent as arg1 of MSG_ENCRYPTION_STATUS. UNKNOWN is reported for cloud logins whose hello
     * carries no key, and when the login screen is shown.
     */
    public static final int ENCRYPTION_STATUS_ENCRYPTED = 1;
    public static final int ENCRYPTION_STATUS_UNENCRYPTED = 2;
    public static final int ENCRYPTION_STATUS_UNKNOWN = 0;
    private static final int FIRST_DATA_MASK = 128;
    /**
     * Offsets in this group index a packet buffer. The code mostly writes them as literals, for
     * example byte 13 for the packet type, byte 16 for the mask flags and bytes 19 to 20 for the
     * payload size.
     */
    private static final int INDEX_RTP_ACTIVITY = 10;
    private static final int INDEX_RTP_DUCK_LEVEL = 10;
    private static final int INDEX_RTP_FIRST = 0;
    private static final int INDEX_RTP_GROUP_NUMBER = 21;
    private static final int INDEX_RTP_HIGH_SEQUENCE = 2;
    private static final int INDEX_RTP_KEEPALIVE_PRO_OFFSET = 32;
    private static final int INDEX_RTP_LAST_USERID_HIGH = 22;
    private static final int INDEX_RTP_LAST_USERID_LOW = 21;
    private static final int INDEX_RTP_LOW_SEQUENCE = 3;
    private static final int INDEX_RTP_MASK_FLAGS = 16;
    private static final int INDEX_RTP_OTHER_FLAGS = 11;
    private static final int INDEX_RTP_PACKET_TYPE = 1;
    private static final int INDEX_RTP_PAYLOAD_HEADER_SIZE = 12;
    private static final int INDEX_RTP_PAYLOAD_PACKET_TYPE = 13;
    private static final int INDEX_RTP_PAYLOAD_SIZE_HIGH = 20;
    private static final int INDEX_RTP_PAYLOAD_SIZE_LOW = 19;
    private static final int INDEX_RTP_PRIORITY_DUCK = 30;
    private static final int INDEX_RTP_PRIORITY_MASK = 31;
    private static final int INDEX_RTP_PROGRAM_VOLUME = 15;
    private static final int INDEX_RTP_RECEIVE_CHANNELS = 17;
    private static final int INDEX_RTP_SESSION_FLAGS = 9;
    private static final int INDEX_RTP_STATUS = 14;
    private static final int INDEX_RTP_THIS_SEGMENT_HIGH = 15;
    private static final int INDEX_RTP_THIS_SEGMENT_LOW = 14;
    private static final int INDEX_RTP_TIMESTAMP_1 = 4;
    private static final int INDEX_RTP_TIMESTAMP_2 = 5;
    private static final int INDEX_RTP_TIMESTAMP_3 = 6;
    private static final int INDEX_RTP_TIMESTAMP_4 = 7;
    private static final int INDEX_RTP_TOTAL_SEGMENTS_HIGH = 17;
    private static final int INDEX_RTP_TOTAL_SEGMENTS_LOW = 16;
    private static final int INDEX_RTP_TRANSMIT_CHANNELS = 18;
    private static final int INDEX_RTP_USER_NAME = 21;
    public static final int INITIAL_CONNECTION_LOST_VOLUME = 32;
    /**
     * INITIAL_PF_POSITION and the three duck values equal the defaults of pfPosition, pfDuck,
     * privateDuck and priorityDuck below.
     */
    public static final int INITIAL_PF_DUCK = 10;
    public static final int INITIAL_PF_POSITION = 14;
    public static final int INITIAL_PRIORITY_DUCK = 10;
    public static final int INITIAL_PRIVATE_DUCK = 10;
    static final int INVALID_DB_LEVEL = -100000;
    private static final int MAGIC_NUMBER = 17;
    private static final int MAX_ALLOWED_LATENCY = 4;
    private static final int MAX_AUDIO_BUFFER = 1920;
    /**
     * MAX_GROUPS and MAX_CHANNELS equal the 64 by 6 shape of groupAndChannelToVirtual, and
     * MAX_VIRTUAL_CHANNELS equals the 128 bits held by each 16-byte virtual mask array.
     */
    static final int MAX_CHANNELS = 6;
    private static final int MAX_DUCK_VALUES = 11;
    static final int MAX_GROUPS = 64;
    private static final int MAX_LOCATION_NAME_SIZE = 64;
    private static final int MAX_LOCATION_URL_SIZE = 64;
    static final int MAX_POSSIBLE_PROGRAM_FEEDS = 64;
    private static final int MAX_RUNNING_INDEX = 250;
    static final int MAX_VIRTUAL_CHANNELS = 128;

    // Message codes exchanged with bound clients
    public static final int MSG_ACTIVITY = 48;
    /**
     * The rest of the file often sends these codes as bare numbers, for example 24
     * (MSG_PERFORM_LOGIN) in sendLoginStrings, 14 (MSG_REPORT_STATE) in sendActivityStatus, and 36
     * (MSG_TALLY), 43 (MSG_BEING_PRIVATE_MESSAGED) and 59 (MSG_CONNECTION_LOST) elsewhere. When a
     * code changes, search for both the name and the number.
     */
    public static final int MSG_BEING_PRIVATE_MESSAGED = 43;
    public static final int MSG_CALL = 37;
    public static final int MSG_CHANNEL_ADD = 10;
    public static final int MSG_CHANNEL_DIRECT = 20;
    public static final int MSG_CHANNEL_INFO = 21;
    public static final int MSG_CONNECTION_LOST = 59;
    public static final int MSG_CONNECTION_TYPE = 16;
    public static final int MSG_ENCRYPTION_STATUS = 63;
    public static final int MSG_FAST_GATE = 50;
    public static final int MSG_FORCE_TO_LOGIN_FROM_CONNECTION_LOST = 61;
    public static final int MSG_FOUND_SERVER = 9;
    public static final int MSG_INTERRUPTED = 39;
    public static final int MSG_IN_BACKGROUND = 17;
    public static final int MSG_LAST_USER_TALKING = 62;
    public static final int MSG_LOCK_CHANNELS = 57;
    public static final int MSG_LOGIN_SUCCESSFUL = 28;
    public static final int MSG_LOGOUT = 41;
    public static final int MSG_NEW_BANNERS_AVAILABLE = 22;
    public static final int MSG_NEW_GATE_THRESHOLD = 49;
    public static final int MSG_NEW_LABELS_AVAILABLE = 23;
    public static final int MSG_NEW_PL_VOLUME_ARRAY = 66;
    public static final int MSG_NEW_PREFERENCES = 38;
    public static final int MSG_NEW_STICKY_MASK_ARRAYS = 65;
    public static final int MSG_NEW_VIRTUAL_MASK_ARRAYS = 64;
    public static final int MSG_NEW_VOLUMES = 34;
    public static final int MSG_NEW_VOLUMES_2 = 58;
    public static final int MSG_PERFORM_LOGIN = 24;
    public static final int MSG_PLAYSTOP = 5;
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_REGISTER_LOGIN_CLIENT = 25;
    public static final int MSG_REGISTER_USER_CLIENT = 44;
    public static final int MSG_REGISTER_VOLUME_CLIENT = 55;
    public static final int MSG_REPORT_STATE = 14;
    public static final int MSG_RESUMING = 40;
    public static final int MSG_RETRY_LOGIN_REQUEST = 47;
    public static final int MSG_SEARCHING_FOR_SERVER = 8;
    public static final int MSG_SEND_PUSH_NOTIFICATION = 46;
    public static final int MSG_SET_ALBUM_ARTWORK = 19;
    public static final int MSG_SET_CHANNEL_TEXT = 11;
    public static final int MSG_SET_CHECKIN_INFO = 12;
    public static final int MSG_SET_GROUP = 53;
    public static final int MSG_SET_INT_VALUE = 3;
    public static final int MSG_SET_LATENCY = 13;
    public static final int MSG_SET_MASKS = 29;
    public static final int MSG_SET_PLAY_TEXT = 6;
    public static final int MSG_SET_PRIORITY_MASK = 54;
    public static final int MSG_SET_STOP_TEXT = 7;
    public static final int MSG_SET_STRING_VALUE = 4;
    public static final int MSG_SET_TALKBUTTON = 52;
    public static final int MSG_SLOW_GATE = 51;
    public static final int MSG_START_TALK = 30;
    public static final int MSG_START_VOX = 31;
    public static final int MSG_STOP_TALK_VOX = 32;
    public static final int MSG_TALK_STOPPED = 33;
    public static final int MSG_TALLY = 36;
    public static final int MSG_TOGGLE_CONNECTION_LOST_MUTE = 60;
    public static final int MSG_TOO_MANY_CONNECTIONS = 15;
    public static final int MSG_TRY_LOGIN = 27;
    public static final int MSG_UNLATCH = 35;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_UNREGISTER_LOGIN_CLIENT = 26;
    public static final int MSG_UNREGISTER_USER_CLIENT = 45;
    public static final int MSG_UNREGISTER_VOLUME_CLIENT = 56;
    public static final int MSG_USERINFO = 42;
    public static final int MSG_WIFI_DISCONNECTED = 18;

    /**
     * 64 is the value that buildRTPHeader writes in byte 9 when a program feed option is set but
     * no feed number has been chosen.
     */
    private static final int NO_PROGRAM_FEED = 64;

    // Packet status codes
    public static final int PACKET_STATUS_ALREADY = 4;
    /**
     * loginResult takes these values. The loop sets 6 (TIMEOUT) when discovery, hello or login
     * replies time out, 7 (CANT_RESOLVE) when no direct address resolves, 8 (NO_NETWORK) without a
     * connection and 9 (NO_ENCRYPTION) when an encrypting server meets an API below 26.
     * cloudLoginResult sets 1 (FAIL), and a login reply supplies its own code from byte 14.
     */
    public static final int PACKET_STATUS_CANT_RESOLVE = 7;
    public static final int PACKET_STATUS_FAIL = 1;
    public static final int PACKET_STATUS_NOT_ENABLED = 5;
    public static final int PACKET_STATUS_NO_ENCRYPTION = 9;
    public static final int PACKET_STATUS_NO_NETWORK = 8;
    public static final int PACKET_STATUS_OK = 0;
    public static final int PACKET_STATUS_TIMEOUT = 6;
    public static final int PACKET_STATUS_TOO_MANY = 2;
    public static final int PACKET_STATUS_UNKNOWN = 3;

    // Packet types
    private static final int PACKET_TYPE_AUDIO = 2;
    /**
     * Byte 13 carries these types. The client sends 1 for login, 3 or 8 for keepalives, 6 for user
     * list requests and 2, 5 or 9 for audio. ProcessPacket handles received types 1, 2, 3, 4, 5, 7
     * and 9.
     */
    private static final int PACKET_TYPE_KEEPALIVE = 3;
    private static final int PACKET_TYPE_KEEPALIVE_PRO = 8;
    private static final int PACKET_TYPE_LOGIN = 1;
    private static final int PACKET_TYPE_NONACTIVE_USER = 4;
    private static final int PACKET_TYPE_PRIVATE_AUDIO = 5;
    private static final int PACKET_TYPE_PRO_AUDIO = 9;
    private static final int PACKET_TYPE_USER_LIST_REQUEST = 6;
    private static final int PACKET_TYPE_USER_LIST_SEGMENT = 7;

    /**
     * Equals the value that buildRTPHeader writes into byte 12 of every outgoing header.
     */
    private static final int PAYLOAD_HEADER_SIZE = 9;
    private static final int PRE_TALLY_MASK = 1;
    private static final int PRIVATE_DUCK_ENABLED = 16;
    private static final int PRIVATE_DUCK_MASK = 15;
    private static final int PROGRAM_FEED_DUCK_MASK = 15;
    private static final int PROGRAM_FEED_MASK = 47;
    private static final int PROGRAM_FEED_SPECIFIED = 16;
    /**
     * Same key as the literal that loadPreferences reads for registrationId.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final int SPLIT_PROGRAM_FEED = 128;
    private static final int STANDARD_NON_ENCRYPTED_RTP_BYTE = 128;
    private static final int TALENT_TALLY_MASK = 4;
    private static final int TALLY_MASK = 8;
    private static final int UNLATCH_MASK = 32;
    /**
     * Same 5 seconds after which STATE_RUNNING asks again for an unfinished UDP user list.
     */
    private static final int USER_LIST_TIMEOUT_IN_MILLISECONDS = 5000;

    /**
     * Static like audioInitialized: a set flag stays set across service instances until cleared.
     *
     * These flags are static, so every instance and thread shares them.
     */
    static AtomicBoolean captureThreadEnabled = new AtomicBoolean();
    /**
     * Set by MSG_LOGOUT on the handler thread. The network loop performs the logout on its next
     * pass and then clears it.
     */
    static AtomicBoolean doLogout = new AtomicBoolean();

    /**
     * Fed to every GCM encryption and decryption as AAD. Its length in bits also serves as the GCM
     * tag length when decrypting, so a value of another size would change the tag length that
     * decryption expects.
     */
    byte[] additionalAuthenticatedData;
    /**
     * Reason code given to the login screen through sendLoginStrings. A value of 0 lets
     * STATE_AUTO_MANUAL_LOGIN try an automatic login. Any other value sends the user to the login
     * screen, except on the continuous-retry path.
     */
    int loginResult;
    /**
     * Jitter buffer bounds in seconds, set by calculateNewLatency. lowerLatency is audioBufferSize
     * times 20 ms and upperLatency is 60 ms more, so the default of 7 gives 0.14 s and 0.20 s.
     */
    double lowerLatency;
    WifiManager.MulticastLock multicastLock;
    /**
     * UTF-8 name of the private-message target. The handler thread writes it and the mic thread
     * reads it, so both do so under privateAudioLock. It is null until the first talk request and
     * an empty array when no target is set.
     */
    byte[] privateUser;
    /**
     * Filter for remoteButtonReceiver, built in onCreate. loadPreferences and initializeAudio
     * register that receiver against it, or drop it, depending on bluetoothPTT.
     */
    IntentFilter receiverFilter;
    double upperLatency;
    /**
     * Created in initializeVariables as reference counted. Every acquire is guarded by isHeld(),
     * so the count stays at one and a single release frees the lock.
     */
    WifiManager.WifiLock wifiLock;
    /**
     * Each is the replyTo of its screen's register message and null once that screen unregisters.
     * The send helpers choose among them, so a null here only drops the messages meant for that
     * screen.
     */
    Messenger loginMessenger = null;
    Messenger userMessenger = null;
    Messenger volumeMessenger = null;
    /**
     * Created on the first MSG_REGISTER_CLIENT only. Later registrations reuse it.
     */
    HandleNetwork networkHandler = null;
    /**
     * State of the connection machine that HandleNetwork.run steps through. The handler thread and
     * cloudLoginResult also write it, for example when MSG_TRY_LOGIN sets STATE_INIT.
     */
    netStates netState = netStates.STATE_AUTO_MANUAL_LOGIN;
    netStates oldNetState = netStates.STATE_INVALID;
    /**
     * Channel bits taken from arg2 of a talk request. While non-zero they replace
     * unitySettings.transmitMask in outgoing packets and gate reports. MSG_STOP_TALK_VOX resets
     * the field to 0.
     */
    int tempTransmitMask = 0;
    /**
     * 48000 or 44100. ProcessPacket switches it from byte 15 of received packets and asks for an
     * audio reset when it changes, so the engine restarts at the new rate.
     */
    int systemSampleRate = 48000;
    /**
     * 0 for none, 1 for tally bit 8 and 2 for pre-tally bit 1, as computed in testServerMasks. The
     * mic thread clears it after 2 seconds without a tally.
     */
    int receivingTally = 0;
    /**
     * One-based program feed number. buildRTPHeader sends pfNumber - 1, or 64 when pfNumber is 0
     * or less.
     */
    int pfNumber = 0;
    /**
     * 0 means no program feed. Any other value makes buildRTPHeader fill bytes 9 and 10 with the
     * feed number and duck level.
     */
    int pfOption = 0;
    /**
     * loadPreferences remaps stored values below 32. Values of 4 or less are scaled by 24 and
     * shifted by 32, so 2 becomes 80, and values from 5 to 31 become 32.
     */
    int audioBoost = 32;
    int pfPosition = 14;
    int pfDuck = 10;
    int privateDuck = 10;
    int priorityDuck = 10;
    /**
     * -1 when nobody is talking, which the server signals as 65535. Each change is reported with
     * code 62.
     */
    int lastTalkerID = -1;
	// Number of HandleNetwork instances created.
    int networkHandlerCount = 0;
    /**
     * Each array is 16 bytes, 128 bits, one bit for each of MAX_VIRTUAL_CHANNELS.
     *
     * Bit masks over 128 virtual channels, eight channels per byte.
     *
     * 16 bytes give 128 virtual channel bits.
     */
    byte[] virtualTransmitMaskArray = new byte[16];
    byte[] virtualReceiveMaskArray = new byte[16];
    byte[] virtualPriorityMaskArray = new byte[16];
    byte[] tempTransmitMaskArray = new byte[16];
    /**
     * Time at which the server first reported masks that differ from the stored ones, with 0
     * meaning no change is pending. testServerMasks applies the new masks only once more than 2
     * seconds have passed, and MSG_SET_GROUP resets this field.
     */
    long lastMaskChange;

    static AtomicBoolean doAudioReset = new AtomicBoolean();        // signals that a Bluetooth audio reset needs to occur
    /**
     * Indexed as [group 0..63][channel 0..5]; a negative entry means that channel has no virtual
     * number.
     *
     * Rows are groups 0 to 63 and columns are channels 0 to 5. A negative entry means no virtual
     * channel.
     */
    private int[][] groupAndChannelToVirtual = new int[64][6];

    boolean forceNoiseGate = false;                                 // DEBUG, force the noise gate setting
    boolean hasUnityProtect = false;                                // indicates whether UMC Server will use/support security encryption
    boolean serverConnectionIsEncrypted = false;                    // whether the connection to the server is encrypted
    boolean forceConnectionLostTest = false;                        // for debugging only, kicks the tires on the ConnectionLost process
    boolean needNewPreferences=true;                                // a new preferences set has been retrieved and should be loaded when ready

    boolean lockChannels = false;                                   // saves screen and popup screen rotation
    // noise gate information
    boolean noiseGateOpenFast = false;
    /**
     * Last fast and slow gate states read from bits 0x01 and 0x02 of LOWLATENCY.GetNoiseGates. The
     * mic thread reports a change of the fast gate to the volume screen (code 50) and a change of
     * the slow gate to the activity (code 51).
     */
    boolean noiseGateOpen = false;
    /**
     * When set along with a non-zero pfOption, buildRTPHeader sets the top bit of byte 9 and
     * ProcessAudio is told to split the program feed.
     */
    boolean splitPF = false;
    /**
     * Both echoCancel and forceOpenSL_ES are passed to LOWLATENCY.InitializeAudio. Changing either
     * one after the first preference load requests an audio reset so that it takes effect.
     */
    boolean echoCancel = true;
    /**
     * When set, private audio that follows 5 seconds without any starts LOWLATENCY.StartPrivate.
     */
    boolean privateBeep = false;
    /**
     * Set when a packet of type 4 arrives. STATE_RUNNING then closes the socket, clears the flag
     * and goes back to the login decision.
     */
    boolean userDisabled = false;
    /**
     * Set by MSG_REPORT_STATE so that the status Bundle is built on the network loop's next pass
     * instead of in the handler.
     */
    boolean needsActivityStatus = false;
    boolean interrupted=false;                                      // there has been an interruption to our listening and we may have missed some audio

    boolean beingCalled = false;                                    // the PIT was pressed and we are mirroring its light
    boolean beingPrivateMessaged = false;                           // we are actively receiving a Private Message
    /**
     * Set when the user screen registers or unregisters. The loop then sends the current
     * private-message state to both the activity and the user screen.
     */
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
    /**
     * True when the direct target came from the local address. If no hello reply arrives within
     * 1.8 s, the loop switches to the public address.
     */
    boolean tryBothDirect = false;
    boolean networkChanged = false;                                 // set when the "connected" or "wifi" status has changed
    boolean isTalking = false;                                      // true if talking, either latched or not
    boolean bluetoothPTT = false;                                   // use PTT input to Bluetooth headset to do stuff
    /**
     * Tracks remoteButtonReceiver so it is registered at most once and so onDestroy unregisters it
     * only when it is registered.
     */
    boolean receiverRegistered = false;
    boolean continuousRetry = false;                                // Set when the allowAutoLogin has been set but the user hasn't specifically logged out.  This ensures that re-logins are attempted after an audio connection-lost on server
    boolean forceOpenSL_ES = false;
    boolean inConnectionLost = false;                               // we have lost the server for some reason

    boolean connectionLostMute = false;                             // We have temp muted our microphone due to a missing server, this allows connectionLost "reset"
    boolean forceToLoginDueToConnectionLost = false;                // We have been forced to re-login because the server was missing

    boolean hasLoggedInThisSession = false;                         // we've logged in at least once this session
    byte activityMask = 0;                                          // keeps track of whether this user has any local activity
    byte userChange = 0;                                            // if true then notify and erase at next "my" tally notification
    // ******************************************************************
    // Unity Audio Server discovery
    // ******************************************************************
    discoveryTypes discoveryType = discoveryTypes.discoveryBonjour;
    long lastUnlatchTime = 0;                                       // last time we unlatched in order to throw away latches that failed to unlatch
    long lastTallyTime = 0;                                         // last time we received tally from server, sanity check type thing
    long lastCalledTime = 0;                                        // the last time we received a "called" notification so we can "time out" periodically
    long baseLoginTime = 0;                                         // the length of time it took us to "login"
    long beepTime = 0;                                              // this is used to determine timeout in the case of a lost "called" message
    long lastNetworkChangeTime = 0;                                 // time of the last connectivity change
    long lastPLAudioTime = 0;                                       // time of when the last PL audio input was received
    long lastPrivateAudioTime = 0;
    /**
     * Limits the connection-lost preview that MSG_NEW_VOLUMES_2 triggers to one every 410 ms.
     */
    long lastForceConnectionLostTest = 0;
    long helloTime = 0;                                             // last time we received a HELOBODY message which means that other user has status
    long lastUserListUDPData = 0;                                   // used so we don't get duplicate UDPUserlist segments
    long userListUDPSegmentExpected = -1;                           // used so we don't get duplicate UDPUserlist segments

    /**
     * The client pair is generated once per service in onCreate. The session keys are derived when
     * a hello supplies the server key: clientReceiveKey decrypts incoming packets and
     * clientTransmitKey encrypts outgoing ones, both as AES-256 keys.
     */
    byte[] clientPublicKey = new byte [32];
    byte[] clientSecretKey = new byte [32];
    byte[] serverPublicKey = new byte [32];
    byte[] clientReceiveKey = new byte [32];
    byte[] clientTransmitKey = new byte [32];

    int activePort = 20101;                                         // port in use while connected, starts with 20101
    /**
     * directPort and directPortLocal come from preferences or the login screen. STATE_INIT picks
     * one of them into directPortResolved, and openSocket copies that, or the cloud or bonjour
     * port, into activePort.
     */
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

    /**
     * Receives headset media keys. It is created and activated in onCreate and released in
     * onDestroy.
     */
    MediaSessionCompat mediaSessionCompat = null;

	// Settings saved in NV RAM
    UnitySettings unitySettings = null;        // our settings for this user for the life of the service

    /**
     * Binder given to every client in onBind, and set as replyTo on every outgoing message so
     * clients can answer.
     */
    final Messenger serviceMessenger = new Messenger(new IncomingHandler());

    /**
     * Kept from startAudio so that stopAudio can give up the same focus request on API 26 and
     * later.
     */
    AudioAttributes mPlaybackAttributes = null;
    AudioFocusRequest mFocusRequest = null;
    /**
     * These are volatile so that a write made on one thread is seen by the others without taking a
     * lock.
     *
     * Volatile so that a clear made on another thread is seen by the wait loop in onDestroy.
     */
    volatile boolean shutDown = false;
    /**
     * Volatile makes writes visible across threads, but a read followed by a write is not atomic.
     *
     * Volatile, so a change made on the network thread is seen by other threads without locking.
     */
    volatile boolean receivingPrivateAudio = false;
    /**
     * True when the current talk targets one user. The mic thread then sends packet type 5 with
     * the target name in the extension.
     */
    volatile boolean privateAudio = false;
    /**
     * Written by the handler and consumed by the mic thread, which resets it to noRequest once it
     * has acted on it.
     */
    volatile requestStates requestState = requestStates.stopTalking;
    /**
     * Guards privateUser between the handler and mic threads, so a name and its length are always
     * read together.
     */
    Object privateAudioLock = new Object();

    // watches Bluetooth adapter and device events and asks for an audio reset when a device connects
    private final BroadcastReceiver BTReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // A missing state extra reads as 0, which matches neither branch and is
                    // ignored.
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
                    BluetoothDevice device = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
                    if (connectionState == BluetoothAdapter.STATE_CONNECTED) {
                        Log.d("UBT", "ACTION_CONNECTION_STATE_CHANGED to condition " + connectionState);
                        // No reset is queued while one is already pending or while SCO audio is
                        // marked on.
                        if (!doAudioReset.get() && connectionState == BluetoothAdapter.STATE_CONNECTED && !bluetoothHeadsetOn) {
                            // give the connection a second to settle before resetting audio
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    Thread.currentThread().setName("Svc ACTION_CONNECTION_STATE_CHANGED Thread");
                                    Log.d("UBT",
                                            "ACTION_CONNECTION_STATE_CHANGED threa id is "
                                            + Thread.currentThread().getId() + " - " + Thread.currentThread());
                                    // The mic thread sees this flag and stops the audio. A later
                                    // pass starts it again and picks devices from the list as it
                                    // then stands.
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
                if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    // On key down, only play/pause is turned into a broadcast. Other keys return
                    // false, so they are not consumed.
                    if (keyEvent.getKeyCode() != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                        return false;
                    }
                    // remoteButtonReceiver picks this broadcast up while it is registered, which
                    // is only while bluetoothPTT is off.
                    Intent playPauseIntent = new Intent();
                    playPauseIntent.setAction("com.unity.remote_playpause");
                    getApplicationContext().sendBroadcast(playPauseIntent);
                    return true;
                }
            }
            // Key-up events and other intents go to the default handling.
            return super.onMediaButtonEvent(intent);
        }
    };

    // tracks wired headset and Bluetooth SCO state and asks for an audio reset on changes
    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // A state of 1 means plugged in. A missing extra reads as -1 and counts as
                // unplugged, and the same holds for the microphone extra.
                headsetOn = intent.getIntExtra("state", -1) == 1;
                headsetHasMic = intent.getIntExtra("microphone", -1) == 1;
                Log.d("UBT", "headset: " + headsetOn);
                Log.d("UBT", "microphone: " + headsetHasMic);
            } else {
                // Any action other than a SCO update returns without queuing a reset.
                if (!AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                    return;
                }
                int scoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, 0);
                switch (scoState) {
                    case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                        Log.d("UBT", "SCO_AUDIO_STATE_DISCONNECTED");
                        // Bluetooth SCO is stopped and switched off on every disconnect, including
                        // when it was not marked on.
                        audioManager.stopBluetoothSco();
                        audioManager.setBluetoothScoOn(false);
                        // A reset is queued only when the SCO state actually flips
                        // bluetoothHeadsetOn. A repeat of the current state returns early.
                        if (!bluetoothHeadsetOn) {
                            return;
                        }
                        Log.d("UBT", "Audio resetting due to SCO DISCONNECTED");
                        bluetoothHeadsetOn = false;
                        break;
                    case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                        Log.d("UBT", "SCO_AUDIO_STATE_CONNECTED");
                        if (bluetoothHeadsetOn) {
                            return;
                        }
                        Log.d("UBT", "Audio resetting due to SCO CONNECTED");
                        bluetoothHeadsetOn = true;
                        break;
                    case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                        Log.d("UBT", "SCO_AUDIO_STATE_CONNECTING");
                        return;
                    default:
                        return;
                }
            }
            // Wired plug events always reach this point. Both paths wait one second before asking
            // the mic thread for a reset, unless a reset is already pending.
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
            // The action equals ConnectivityManager.CONNECTIVITY_ACTION.
            if (!intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                return;
            }
            // This time is recorded on every broadcast, so the loop's 3-second settling wait
            // restarts with each event even when the state does not change.
            lastNetworkChangeTime = SystemClock.elapsedRealtime();
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo();
            boolean connected = false;
            boolean wifi;
            if (activeNetworkInfo != null) {
                activeNetworkInfo.isConnected();
                // Connecting counts as connected, as it does in determineWifiState.
                connected = activeNetworkInfo.isConnectedOrConnecting();
                wifi = activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
            } else {
                Log.w("Unity Svc", "No active network found");
                wifi = false;
            }
            // Only a real change of either flag sets networkChanged. Once the network has settled,
            // the loop then drops the socket and logs in again.
            if (connected != isConnected || wifi != isWiFi) {
                isConnected = connected;
                isWiFi = wifi;
                networkChanged = true;
            }
        }
    };

    // the remote play/pause button toggles talking, or the connection-lost mute while the server is missing
	// Remote button receiver registration management.
    private final BroadcastReceiver remoteButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // unplug, audio state, next and previous actions are not handled
            if (action.equals("com.unity.remote_playpause")) {
                // The key is ignored unless the connection is running. During connection lost it
                // only toggles the mute of the connection-lost tone. Otherwise it broadcasts
                // ALT_UP while talking and ALT_DOWN when not talking.
                if (netState == netStates.STATE_RUNNING) {
                    if (inConnectionLost) {
                        connectionLostMute = !connectionLostMute;
                    } else {
                        Intent talkIntent = new Intent();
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

	/**
	 * Sets up everything that lives for the whole service: media session, settings, key pair,
	 * receivers, audio manager and the foreground notification. The network thread is not started
	 * here; the first MSG_REGISTER_CLIENT starts it. Settings are read before anything else
	 * touches unitySettings.
	 */
	@Override
	public void onCreate(){
		super.onCreate();
		// Adding the MediaSession Callback to get the Headset Key Events
	    mediaSessionCompat = new MediaSessionCompat(this, "MEDIA");
        mediaSessionCompat.setCallback(mediaSessionCallback);
        PlaybackStateCompat.Builder playBackState = new PlaybackStateCompat.Builder()
                                           .setActions(PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_PLAY);
        mediaSessionCompat.setPlaybackState(playBackState.build());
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
        // instead of waiting for the next change. With no sticky broadcast it returns null, and
        // the SCO audio counts as off.
        if(intent != null && intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, 0) == AudioManager.SCO_AUDIO_STATE_CONNECTED){
            bluetoothHeadsetOn = true;
        }else{
            bluetoothHeadsetOn = false;
        }

        // This filter is not registered here. loadPreferences and initializeAudio register it with
        // remoteButtonReceiver when bluetoothPTT is off.
        receiverFilter = new IntentFilter();
        receiverFilter.addAction("com.unity.earphone_unplugged");
        receiverFilter.addAction("com.unity.remote_playpause");
        receiverFilter.addAction("com.unity.remote_next");
        receiverFilter.addAction("com.unity.remote_previous");

        // register for Bluetooth adapter, device and headset events
        if(Build.VERSION.SDK_INT >= 26){
            // The same receiver is registered once per action, so the single unregisterReceiver
            // call in onDestroy removes all five registrations.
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
		// SCO starts off. initializeAudio switches it on when the audio engine starts.
		audioManager.setBluetoothScoOn(false);

        // Create an Android Service Notification, needed to establish the Service
        // Here is where we link to the main activity if the user taps on the notification button
        if(Build.VERSION.SDK_INT >= 26){
            // On API 26 and later the channel must exist before startForeground can post a
            // notification on it.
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

            startForeground(1,
                    new Notification.Builder(this, "com.cyvevia.unity.N1")
                            .setContentTitle(getText(R.string.notification_title))
                            .setSmallIcon(R.drawable.unity_notification_icon)
                            .setContentIntent(pendingIntent)
                            .build()
            );
        }else {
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
     * Seeds isConnected and isWiFi at startup. The connectivity receiver keeps them current
     * afterwards, and only that receiver sets networkChanged.
     */
    public void determineWifiState(){
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        // A null pointer from the connectivity service is swallowed and treated like no network.
        try {
            networkInfo = connManager.getActiveNetworkInfo();
        } catch (NullPointerException e) {
        }
        // Connecting counts as connected. Without an active network both flags are cleared.
        if(networkInfo != null){
            isConnected = networkInfo.isConnectedOrConnecting();
            isWiFi = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        }else{
            isConnected = false;
            isWiFi = false;
        }
    }

    /**
     * Returns Service's default start mode after the media session has seen the intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // hand media button intents to the media session
        MediaButtonReceiver.handleIntent(mediaSessionCompat, intent);
        return super.onStartCommand(intent, flags, startId);
    }

	/*
	 * HandleNetwork class: manages the UDP sockets and the mic and socket threads
	 */
    class HandleNetwork implements Runnable
    {
        private static final int BUF_SIZE = 4000;
        /**
         * A ring of 200 slots shared by the socket thread, which writes and advances ringHead, and
         * the network loop, which reads and advances ringTail. One slot always stays empty so that
         * head equal to tail means empty, which leaves 199 usable slots.
         */
        private static final int MAX_RING_BUFS = 200;
        /**
         * Port of the discovery multicast socket used in bonjour mode.
         */
        private static final int MULTICAST_PORT = 20118;

		private static final int PORT = 10101;					// Default initial UDP port
		long lastReceiveTime;									// Time at which last packet was received
		long lastNonSilence;
		long lastKeepAlive;
		/**
		 * Time of the last processed audio packet. A gap of 700 ms or more resets the decoders,
		 * and the mic thread ends the private-message display 500 ms after this time.
		 */
		long lastAudioTime;
		long lastReceiveAudio;
		long lastTestTalkTime;
		/**
		 * Spaces the can't-connect tone at least 6 seconds apart while the login screen is up.
		 */
		long lastCantConnectTime;

		/**
		 * Client UDP socket bound to a port the system chooses. The socket thread receives on it,
		 * and the loop and the mic thread send on it.
		 */
		DatagramSocket socket;
		/**
		 * Exists only between STATE_INIT and the end of the bonjour wait.
		 */
		MulticastSocket multicastSocket;
		long lastJoin;
		/**
		 * Updated by every send. While running, the mic thread sends a keepalive once a second has
		 * passed without any send.
		 */
		long lastSendTime;
		/**
		 * Spaces the connection-lost tone at least 4 seconds apart.
		 */
		long lastConnectionLostTime;
		/**
		 * Resolved from the cloud login result, or from the stored cloud address when that login
		 * fails.
		 */
		InetAddress cloudIPAddress;
		InetAddress directIPAddressResolved;
		InetAddress multicastAddress;
		/**
		 * Address and port of the sender of the first multicast datagram seen during bonjour
		 * discovery.
		 */
		InetAddress hostIPAddress;
		int hostPort;
		int connectAttempt;
		WifiManager wifiManager;
		int reverseWifiIP;
		int savedServerID;
		int savedFrameSize;
		int currentBannerID;
		boolean singleTalkMode;
		boolean muteHeadset;
		boolean noiseGate;
		boolean beepWhileTalking;
		/**
		 * Set once a server address is known, from a multicast reply, a direct resolve or cloud
		 * mode. It is also passed to LOWLATENCY.SetStateFlags.
		 */
		boolean serverFound;
		/**
		 * Gates the socket thread, which calls receive only while this is true. openSocket and
		 * STATE_OPEN_SOCKET set it, and closeSocket clears it.
		 */
		boolean socketOpen;
		/**
		 * In constant talk mode a stop request does not end talking; the mic thread only clears
		 * the private target.
		 */
		boolean constantTalkMode;
		/**
		 * Set by any failed send or receive. Only STATE_RUNNING checks it, and there it forces a
		 * reconnect. A successful openSocket clears it.
		 */
		boolean socketError;

		int savedFrameSize2;
		double lastBufferTime;
		double maxBufferTime;
		CloudLogin cloudLogin;
		UserInfo userInfo;
		long encoderState;
		long decoderState;
		long decoderState2;
		long lastTime;

		/**
		 * Receive packet backed by datagramBuffer. The socket thread receives into it while a
		 * socket is open, and the bonjour wait uses it before any socket opens.
		 */
		DatagramPacket packet;
		/**
		 * Control packets use this packet and audio uses sendAudioPacket. Each send sets its data,
		 * address and port first.
		 */
		DatagramPacket sendPacket;
		DatagramPacket sendAudioPacket;
		int lastTimeStamp;
		long thisTime;
		/**
		 * True until the first audio packet after a reset has been handled, and a true value
		 * forces a decoder reset. Server flag 128, stopAudio, startAudio and openSocket set it
		 * again.
		 */
		boolean firstData;
		/**
		 * Marks the first encoded packet of a talk burst. GetAndCompressMicAudio is told about it,
		 * and that packet gets bit 0x80 in byte 16.
		 */
		boolean firstTransmitData;
		int encodeSampleOffset;
		byte[] datagramSendBuffer;
		byte[] datagramAudioSendBuffer;
		byte[] sendBuffer;
		byte[][] ringBuffer;
		byte[] loginBuffer;
		byte[] keepaliveBuffer;
		/**
		 * 16-bit sequence number of outgoing audio, which wraps from 65535 to 0.
		 */
		int outputSequence;
		long loginTime;
		int directBufferOffset;
		/**
		 * Start of the 3-second window for a multicast reply.
		 */
		long bonjourTime;
		long latencyReference;
		long latencyLastBeep;
		int latencyCount;

		/**
		 * Only the socket thread writes ringHead and only the loop writes ringTail. Each side
		 * reads the other's index without a lock.
		 */
		int ringHead;
		int ringTail;
		/**
		 * Sequence number last seen or expected for received audio. It is used to drop duplicates
		 * and to count lost packets.
		 */
		int savedPacketID;
		/**
		 * Hold the marker, IV and ciphertext of an outgoing encrypted packet. Audio is encrypted
		 * into its own buffer on the mic thread.
		 */
		byte[] encryptedBuffer;
		byte[] encryptedAudioBuffer;
		/**
		 * Length of the datagram held in each ring slot.
		 */
		int[] ringBufferSize = new int[MAX_RING_BUFS];

		/**
		 * Size of every packet buffer. DatagramPacket truncates a received datagram that is longer
		 * than this.
		 */
		private static final int OUTPUT_SIZE = 4000;
		private static final int RING_BUF_SIZE = 1024;
		/**
		 * The packet being handled. getDataFromServer copies a ring slot into it and may overwrite
		 * it with the decrypted plaintext.
		 */
		byte receiveBuffer[];
		/**
		 * Exactly the 21 bytes of header that buildRTPHeader fills.
		 */
		byte userRequestBuffer[];
		/**
		 * Collects user list fragments in order until the last segment arrives.
		 * sendUserListRequest resets it.
		 */
		ByteArrayOutputStream userListUDPData;
		/**
		 * Valid length of receiveBuffer, or of the last multicast datagram during discovery.
		 */
		int bytesRead;
		byte datagramBuffer [] = new byte [4000];
		/**
		 * Four bytes of the multicast group joined during bonjour discovery, filled in
		 * initializeVariables.
		 */
		byte calculatedAddress[];
		/**
		 * Jitter buffer depth in 20 ms steps, 7 by default. It is sent to the server in byte 8 of
		 * every header and sets the latency bounds.
		 */
		int audioBufferSize;


		Thread socketThread;
		Thread micThread;
		MicRunnable micRunnable;
		SocketRunnable socketRunnable;
		AudioManager.OnAudioFocusChangeListener afChangeListener;
		AudioRecord.OnRecordPositionUpdateListener posUpdate;

		// Constructor: allocates the buffers and packets and sets up the audio listeners
		public HandleNetwork()
		{
			datagramBuffer = new byte[OUTPUT_SIZE];
			// 200 slots of 1024 bytes each.
			ringBuffer = new byte[MAX_RING_BUFS][RING_BUF_SIZE];
			sendBuffer = new byte[OUTPUT_SIZE];
			receiveBuffer = new byte[OUTPUT_SIZE];
			datagramSendBuffer = new byte[OUTPUT_SIZE];
			datagramAudioSendBuffer = new byte[OUTPUT_SIZE];
			loginBuffer = new byte[OUTPUT_SIZE];
			keepaliveBuffer = new byte[OUTPUT_SIZE];
			encryptedBuffer = new byte[OUTPUT_SIZE];
			encryptedAudioBuffer = new byte[OUTPUT_SIZE];
			// Holds the 21-byte header and nothing more, because a user list request has no
			// payload.
			userRequestBuffer = new byte[21];

			userListUDPData = new ByteArrayOutputStream();

			calculatedAddress = new byte[4];
			singleTalkMode = false;
			muteHeadset = false;
			noiseGate = false;
			beepWhileTalking = false;
			socketOpen = false;
			constantTalkMode = false;

			socketError = false;

			// With 7 steps, calculateNewLatency gives 140 ms as the lower bound.
			audioBufferSize = 7;

			cloudLogin = new CloudLogin(this);
			userInfo = new UserInfo(this);

			// All three packets start as full 4000-byte views. The send methods narrow them with
			// setData before each send.
			packet = new DatagramPacket(datagramBuffer, OUTPUT_SIZE);
			sendPacket = new DatagramPacket(datagramSendBuffer, OUTPUT_SIZE);
			sendAudioPacket = new DatagramPacket(datagramAudioSendBuffer, OUTPUT_SIZE);

			socketRunnable = null;
			micRunnable = null;
			socketThread = null;
			micThread = null;

			// Audio focus changes stop talking on loss and request an audio reset on regain
			afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
				@Override
				public void onAudioFocusChange(int focusChange) {
					// Focus changes are ignored while the audio engine is down.
					if (LOWLATENCY.IsAudioInitialized()) {
						// On a loss the service marks itself interrupted, which makes startAudio
						// refuse until a later gain or MSG_RESUMING clears the mark. Any talk in
						// progress is dropped, and code 39 (MSG_INTERRUPTED) tells the activity.
						if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
							Log.d("Unity Svc", "AUDIO FOCUS Loss transient");
							interrupted = true;
							if (isTalking) {
								isTalking = false;
								sendActivityMessage(true, 39, 0, 0);
							}
						} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
							// A gain only restarts audio when an interruption came first. The
							// reset and the clearing of interrupted happen one second later on a
							// timer thread.
							if (interrupted) {
								Log.d("Unity Svc", "AUDIO FOCUS Gain, audio re-initializing");
								new Timer().schedule(new TimerTask() {
									@Override
									public void run() {
										Thread.currentThread().setName("Svc AUDIO FOCUS GAIN Thread");
										Log.d("UBT", "AUDIO FOCUS GAIN thread id is " + Thread.currentThread().getId()
												+ " - " + Thread.currentThread());
										doAudioReset.set(true);
										interrupted = false;
									}
								}, 1000);
							} else {
								Log.d("Unity Svc", "AUDIO FOCUS Gain, ignored");
							}
						} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
							Log.d("Unity Svc", "AUDIO FOCUS Loss forever");
							interrupted = true;
							if (isTalking) {
								isTalking = false;
								sendActivityMessage(true, 39, 0, 0);
							}
						} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
							Log.e("Unity Svc", "AUDIO FOCUS LOSS Transient can duck, doing nothing");
						} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
							Log.e("Unity Svc", "AUDIO FOCUS LOSS transient, doing nothing");
						} else {
							Log.e("Unity Svc", "AUDIO FOCUS LOSS Unknown " + focusChange);
						}
					}
				}
			};

			posUpdate = new AudioRecord.OnRecordPositionUpdateListener() {
				@Override
				public void onMarkerReached(AudioRecord recorder) {}

				@Override
				public void onPeriodicNotification(AudioRecord recorder) {}
			};

			// Counts handlers for the names of the mic and socket threads.
			networkHandlerCount++;
		}

		// initializeVariables() resets all the state machine state variables
		// and starts up the mic and socket threads.
		private void initializeVariables()
		{
			// Java bytes are signed, so group bytes above 127 are written as negative literals.
			calculatedAddress[0] = -17;
			calculatedAddress[1] = -64;
			calculatedAddress[2] = 0;
			calculatedAddress[3] = 9;
			ringHead = 0;
			ringTail = 0;
			hostPort = PORT;
			loginResult = 0;
			socket = null;
			multicastSocket = null;
			isTalking = false;
			serverFound = false;
			isPlaying = false;
			firstData = true;
			firstTransmitData = true;
			outputSequence = 0;
			directBufferOffset = 0;
			connectAttempt = 0;
			currentBannerID = 0;
			reverseWifiIP = 0;
			savedServerID = 0;
			savedFrameSize = 0;
			savedFrameSize2 = 0;

			decoderState = 0;
			decoderState2 = 0;
			encoderState = 0;

			lastBufferTime = 0;
			maxBufferTime = 0;
			latencyCount = 0;

			// Starting both at now makes the silence timers count from startup instead of from
			// boot.
			lastReceiveTime = lastSendTime = SystemClock.elapsedRealtime();
			lastCantConnectTime = 0;

			lastTimeStamp = 0;
			lastTime = 0;
			lastAudioTime = 0;
			lastJoin = 0;
			lastNonSilence = 0;

			latencyReference = 0;
			latencyLastBeep = 0;
			thisTime = 0;
			// Init receives the latency bounds held at this point. calculateNewLatency then
			// recomputes them from audioBufferSize and passes them again through NewSampleRate.
			LOWLATENCY.Init(systemSampleRate, lowerLatency, upperLatency);
			calculateNewLatency();

			currentSuggestedLatencyIncrement = 1;

			// The locks are created here, before either helper thread starts, because openSocket,
			// closeSocket and the multicast methods all use them.
			wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "unityWifiLock");
			multicastLock = wifiManager.createMulticastLock("avMulticastLock");
			wifiLock.setReferenceCounted(true);
			multicastLock.setReferenceCounted(true);

			socketRunnable = new SocketRunnable();
			micRunnable = new MicRunnable();
			socketThread = new Thread(socketRunnable);
			micThread = new Thread(micRunnable);

			// The threads start before any preferences are loaded; the loop loads them on its
			// first pass.
			socketThread.start();
			micThread.start();
		}

		/*
		 * userResult() result of cloudUserRequest
		 */
		public void userResult(boolean result, String response)
		{
			// Sends code 42 (MSG_USERINFO) to the activity only, with the JSON, company and user
			// name. A failed request sends nothing.
			if (result) {
				sendActivityStringsToActivity(activityMessenger, 42, 0, 0,
						"userJSON", response, "companyName", companyName, "userName", unitySettings.userName);
			}
		}

		/*
		 * cloudLoginResult() result of cloudLogin
		 */
		public void cloudLoginResult(boolean success, String newIPAddress, int newPort)
		{
			// On success the returned address and port become the cloud target, and they are saved
			// only when they differ from the stored ones. On failure the stored address is tried
			// instead, and only an unusable stored value sends the user to the login screen with
			// result 1.
			boolean settingsChanged = false;

			if (success) {
				// Login was successful but make sure address is usable.
				try {
					// An address that does not resolve leaves cloudIPAddress and the stored
					// address unchanged. The port check and the state change below still run.
					cloudIPAddress = InetAddress.getByName(newIPAddress);

					if (newIPAddress.compareTo(unitySettings.cloudIPAddress) != 0) {
						// IP has changed, record it in NV variable
						settingsChanged = true;
						unitySettings.cloudIPAddress = newIPAddress;
					}

				} catch (UnknownHostException e) {
				}
				if (newPort != unitySettings.cloudPort) {
					// Port has changed, record it in NV variable
					settingsChanged = true;
					unitySettings.cloudPort = newPort;
				}
				if (settingsChanged) {
					saveSystemSettings();
				}
				netState = netStates.STATE_OPEN_SOCKET;
			} else {
				// There was a problem connecting to the cloud server

				if (unitySettings.cloudIPAddress == null ||
						unitySettings.cloudIPAddress.length() <= 0 ||
						unitySettings.cloudPort <= 0 || unitySettings.cloudPort >= 65536) {
					// Stored settings are invalid, force manual login
					loginResult = 1;
					// Reached when the stored address is null or empty, or the stored port lies
					// outside 1 to 65535.
					netState = netStates.STATE_AUTO_MANUAL_LOGIN;
					return;
				}

				// Check stored settings in NV for validity
				try {
					// The stored address is only tried when it resolves; otherwise the login
					// screen is shown.
					cloudIPAddress = InetAddress.getByName(unitySettings.cloudIPAddress);
					netState = netStates.STATE_OPEN_SOCKET;
				} catch (UnknownHostException e) {
					// Stored settings are invalid, force manual login
					loginResult = 1;
					netState = netStates.STATE_AUTO_MANUAL_LOGIN;
					return;
				}
			}
		}


		// calculateNewLatency() recalculates values used for the jitter/latency buffer.
		private void calculateNewLatency() {
			// Example: audioBufferSize 7 gives 7 × 0.020 = 0.14 s and 0.14 + 0.060 = 0.20 s. Each
			// extra step adds 20 ms to both bounds.
			lowerLatency = audioBufferSize * .020;
			upperLatency = lowerLatency + .060;
			LOWLATENCY.NewSampleRate(systemSampleRate, lowerLatency, upperLatency);
		}

		// closeSocket() closes the UDP socket when no longer needed.
		private boolean closeSocket()
		{
			// socketOpen is cleared first so the socket thread stops calling receive. Closing the
			// socket makes a receive already waiting there throw, which sets socketError until the
			// next socket opens.
			socketOpen = false;
			if (socket != null) {
				socket.close();
				socket = null;
				// The Wi-Fi lock is released only when a socket was open. The multicast path
				// releases its own locks in closeMulticastSocket.
				if (wifiLock.isHeld()) {
					wifiLock.release();
				}
			}
			return (true);
		}

		// needsManualLogin() determines if the login screen should be shown or auto-connect should be attempted.
		private boolean needsManualLogin()
		{
			// Check for no login date saved, manual login required
			if (unitySettings.lastLogin == null) {
				return (true);
			}

			// Get now and last login times
			GregorianCalendar now = new GregorianCalendar();
			long lastLoginTime = unitySettings.lastLogin.getTimeInMillis();
			long nowTime = now.getTimeInMillis();

			// Check for now time earlier than login time, manual login required
			if (nowTime < lastLoginTime) {
				return (true);
			}

			// If elapsed time since login is 8 hours or more, manual login is required
			if ((nowTime - lastLoginTime) >= (8 * 60 * 60 * 1000)) {
				return (true);
			}

			// Auto login mode
			return (false);
		}

		// isAppIsInBackground() determines if the app has no foreground process.
		private boolean isAppIsInBackground(Context context) {
			boolean isInBackground = true;
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningAppProcessInfo processInfo : am.getRunningAppProcesses()) {
				if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					for (String activeProcess : processInfo.pkgList) {
						if (activeProcess.equals(context.getPackageName())) {
							isInBackground = false;
						}
					}
				}
			}

			return isInBackground;
		}

		/*
		 * loadPreferences(boolean firstTime) reads the system settings from permanent NV RAM
		 */
		private void loadPreferences(boolean firstTime)
		{
			// Load preference data, saving the current state of variables that will be checked to see if they changed
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

			// Get and check for presence of a stored reg ID
			registrationId = prefs.getString("registration_id", "");
			if (registrationId.isEmpty()) {
				registrationId = "";
				Log.d("Unity Svc", "No registration ID");
			}

			// Integer.MIN_VALUE stands for no stored version, so a missing version also differs
			// from the installed one and clears the ID.
			int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
			try {
				PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				int currentVersion = packageInfo.versionCode;
				if (registeredVersion != currentVersion) {
					// Clear the reg ID when the app version has changed
					registrationId = "";
					Log.d("Unity Svc", "App version changed.");
				}
			} catch (PackageManager.NameNotFoundException e) {}

			muteHeadset = prefs.getBoolean("muteHeadset", false);
			singleTalkMode = prefs.getBoolean("singleTalkMode", false);
			constantTalkMode = prefs.getBoolean("constantTalkMode", false);
			noiseGate = prefs.getBoolean("noiseGate", false);
			beepWhileTalking = prefs.getBoolean("beepWhileTalking", false);

			// Read, parse, and save the configuration data from permanent NV storage
			audioBufferSize = parseIntWithDefault(prefs.getString("audioBufferSize", "7"), 7);
			directPort = parseIntWithDefault(prefs.getString("directPort", "20101"), DEFAULT_PORT);
			directPortLocal = parseIntWithDefault(prefs.getString("directPortLocal", "20101"), DEFAULT_PORT);
			pfOption = parseIntWithDefault(prefs.getString("pfOption", "0"), 0);
			pfList = prefs.getString("pfList", "");
			pfNumber = parseIntWithDefault(prefs.getString("pfNumber", "0"), 0);
			// These four are stored as ints, unlike the string-backed values above.
			pfDuck = prefs.getInt("programFeedDucking", 10);
			pfPosition = prefs.getInt("programFeedPosition", 14);
			privateDuck = prefs.getInt("directTalkDucking", 10);
			priorityDuck = prefs.getInt("priorityDucking", 10);
			splitPF = prefs.getBoolean("splitProgramFeed", false);
			privateBeep = prefs.getBoolean("privateMessageBeep", false);
			sidetoneLeveldB = prefs.getInt("sidetoneLeveldB", -20);
			audioBoost = prefs.getInt("audioBoost", 32);
			continuousRetry = prefs.getBoolean("continuousRetry", false);

			// Handle application of bluetoothPTT preference
			boolean newBTSetting = prefs.getBoolean("bluetoothPTT", false);
			if (bluetoothPTT != newBTSetting) {
				if (!newBTSetting) {
					SharedPreferences.Editor editor = prefs.edit();
				}
				bluetoothPTT = newBTSetting;
			}

			// Handle echo cancel and force OpenSL ES preferences
			boolean oldEchoCancel = echoCancel;
			boolean oldForceOpenSL_ES = forceOpenSL_ES;

			echoCancel = prefs.getBoolean("echoCancel", true);
			forceOpenSL_ES = prefs.getBoolean("forceOpenSL_ES", false);
			// The first load happens before audio has ever started with the old values, so no
			// reset is requested then.
			if (!firstTime && (echoCancel != oldEchoCancel || forceOpenSL_ES != oldForceOpenSL_ES)) {
				doAudioReset.set(true);
			}

			// Values of 4 or less map linearly: 0 becomes 32, 1 becomes 56 and 4 becomes 128.
			// Values from 5 to 31 fall back to 32, and values of 32 or more are kept.
			if (audioBoost < 32) {
				if (audioBoost <= 4) {
					audioBoost = audioBoost * 96/4 + 32;
				} else {
					// Out of range, set to safe value
					audioBoost = 32;
				}
			}

			// Ignore bluetooth button presses if we're using PTT.
			// If we're not, listen for button presses.
			if (bluetoothPTT) {
				// Stop listening if registered.
				if (receiverRegistered) {
					unregisterReceiver(remoteButtonReceiver);
					receiverRegistered = false;
				}
			} else {
				if (!receiverRegistered) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						registerReceiver(remoteButtonReceiver, receiverFilter,
								Context.RECEIVER_EXPORTED);
					} else {
						registerReceiver(remoteButtonReceiver, receiverFilter);
					}
					receiverRegistered = true;
				}
			}

			// Preference numbering: 3 is cloud, 2 is direct, and anything else, including a value
			// that does not parse, is bonjour.
			int disType = parseIntWithDefault(prefs.getString("discoveryType", "1"), 1);
			if (disType == 3) {
				// Cloud connection.
				discoveryType = discoveryTypes.discoveryCloud;
			} else if (disType == 2) {
				// Direct IP connection
				discoveryType = discoveryTypes.discoveryDirect;
			} else {
				// Bonjour discovery
				discoveryType = discoveryTypes.discoveryBonjour;
			}

			// Range-check UDP port and set back to default if needed
			if (directPort == 0) {
				// Only 0 is replaced here. STATE_INIT also falls back to DEFAULT_PORT when the
				// chosen port is 0.
				directPort = DEFAULT_PORT;
			}

			// Make sure this is a valid IP address before using it
			String tempStr = prefs.getString("ipAddress", "").trim();
			// Fewer than 7 characters counts as invalid; 7 is the length of the shortest dotted
			// IPv4 form, such as 1.1.1.1. Host names shorter than that are also rejected.
			if (tempStr == null || tempStr.length() < 7) {
				directIPAddress = "";   // invalid, set string to empty
			} else {
				directIPAddress = tempStr;
			}

			tempStr = prefs.getString("ipAddressLocal", "").trim();
			if (tempStr == null || tempStr.length() < 7) {
				directIPAddressLocal = "";   // invalid, set string to empty
			} else {
				directIPAddressLocal = tempStr;
			}

			tempStr = prefs.getString("companyName", "").trim();
			if (tempStr == null || tempStr.length() < 1) {
				companyName = "";   // invalid, set string to empty
			} else {
				companyName = tempStr;
			}

			// Update latency and other status settings
			calculateNewLatency();
			// Every load recomputes the latency and pushes the program feed, mic volume and
			// sidetone into the engine.
			LOWLATENCY.SetPFAndVolumes(pfOption, splitPF, unitySettings.micVolumedB, sidetoneLeveldB);
		}

        /**
         * Starts the LOWLATENCY engine on input and output devices chosen from the headset state,
         * switches the phone to communication mode with Bluetooth SCO on, and brings the
         * remote-button receiver in line with bluetoothPTT. If the engine is already running it is
         * left alone and true is returned. False comes back only when the engine still reports
         * itself down afterwards, after stopAudio has undone the setup.
         */
        private boolean initializeAudio() {
            if( !LOWLATENCY.IsAudioInitialized() ) {
                LOWLATENCY.ResetDecoders();
                LOWLATENCY.ResetAllValues();
                calculateNewLatency();
                AudioDeviceInfo[] audioDeviceList = audioManager.getDevices( AudioManager.GET_DEVICES_INPUTS );
                int inputDevice = -1;
                int outputDevice = -1;

                int result;
                // pick the input device that matches the active headset route
                for( AudioDeviceInfo item : audioDeviceList ) {
                    result = -1;
                    int type = item.getType();
                    int id = item.getId();
                    // Input choice: with SCO up, take the SCO microphone. With a wired or USB
                    // headset, take a USB headset, or a wired one only when nothing has matched
                    // yet. With neither, take a USB device. Later matches overwrite earlier ones,
                    // and -1 is passed on when nothing matches.
                    if( bluetoothHeadsetOn && type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO )
                        result = id;
                    else if( !bluetoothHeadsetOn && headsetOn && ( type == AudioDeviceInfo.TYPE_USB_HEADSET || ( ( type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ) && inputDevice == -1 ) ) )
                        result = id;
                    else if( !bluetoothHeadsetOn && !headsetOn && ( type == AudioDeviceInfo.TYPE_USB_DEVICE ) )
                        result = id;

                    if( result != -1 ) inputDevice = result;
                    Log.d( "UBT", "Input device ID " + id + " type is " + type );
                }
                Log.d( "UBT", "Using Input device ID " + inputDevice );
                audioDeviceList = audioManager.getDevices( AudioManager.GET_DEVICES_OUTPUTS );
                int outputDeviceTypeFound = -1;

                // pick the output device that matches the active headset route
                for( AudioDeviceInfo item : audioDeviceList ) {
                    result = -1;
                    int type = item.getType();
                    int id = item.getId();
                    // Output choice follows the same rules, except that without any headset a USB
                    // device or an A2DP output overrides earlier matches, while the built-in
                    // speaker is taken only when nothing has matched before it.
                    if( bluetoothHeadsetOn && type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO )
                        result = id;
                    else if( !bluetoothHeadsetOn && headsetOn && ( type == AudioDeviceInfo.TYPE_USB_HEADSET || ( type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ) && outputDevice == -1 ) )
                        result = id;
                    else if( !bluetoothHeadsetOn && !headsetOn && ( type == AudioDeviceInfo.TYPE_USB_DEVICE || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || ( type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER && outputDevice == -1 ) ) )
                        result = id;

                    if( result != -1 ) {
                        // The type of the chosen output is kept to decide on speakerphone below.
                        outputDeviceTypeFound = type;
                        outputDevice = result;
                    }
                    Log.d( "UBT", "Output device ID " + id + " type is " + type );
                }

                Log.d( "UBT", "Using Output device ID " + outputDevice );

                if( !audioManager.isBluetoothScoOn() ) {
                    Log.d( "UBT", "Starting Bluetooth SCO" );
                    audioManager.setBluetoothScoOn(true);
                    audioManager.startBluetoothSco();
                } else
                    Log.d( "UBT", "Bluetooth SCO Already ON" );
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                // Speakerphone is turned on only when the built-in speaker won. Nothing here turns
                // it off for other routes.
                if( outputDeviceTypeFound == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER )
                    audioManager.setSpeakerphoneOn(true);

                LOWLATENCY.SetStreamValues( getApplicationContext() );
                LOWLATENCY.InitializeAudio( echoCancel, inputDevice, outputDevice, systemSampleRate, forceOpenSL_ES );

                // Same receiver rule as in loadPreferences: remoteButtonReceiver is registered
                // only while bluetoothPTT is off.
                if( bluetoothPTT ) {
                    if( receiverRegistered ) {
                        unregisterReceiver(remoteButtonReceiver);
                        receiverRegistered = false;
                    }
                } else {
                    if (!receiverRegistered) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            registerReceiver(remoteButtonReceiver, receiverFilter, Context.RECEIVER_EXPORTED);
                        else
                            registerReceiver(remoteButtonReceiver, receiverFilter);
                        receiverRegistered = true;
                    }
                }
                // A second check catches an engine that failed to come up. stopAudio then restores
                // normal mode and gives up audio focus.
                if( !LOWLATENCY.IsAudioInitialized() ) {
                    Log.d("UBT", "LOWLATENCY did not initialize");
                    stopAudio();
                    return false;
                }
            }
            else
                Log.d( "UBT", "LowLatency was already initialized, hmmm" );
            return true;
        }

        /**
         * Closes the engine and waits up to about one second, 100 naps of 10 ms, for it to report
         * itself closed. Then it returns the phone to normal mode and gives up audio focus through
         * whichever API startAudio used. It clears audioInitialized and sets firstData so the next
         * start resets the decoders, and it returns true whether or not the engine closed in time.
         */
        private boolean stopAudio() {
            Log.d( "UBT", "stopAudio called in UnityService" );
            LOWLATENCY.CloseAudio();
            for( int stall = 0; stall < 100 && LOWLATENCY.IsAudioInitialized(); stall++ )
                nap( 10 );
            audioManager.setMode(AudioManager.MODE_NORMAL);
            int result = 0;
            // On API 26 and later focus was requested through mFocusRequest. A null request means
            // startAudio has not run, so nothing is given up and 0 is logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                if (mFocusRequest != null) {
                    result  = audioManager.abandonAudioFocusRequest(mFocusRequest);
                }
            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.O )
                result = audioManager.abandonAudioFocus(afChangeListener);

            Log.d( "Unity Svc", "Abandon focus result is " + result );
            firstData = true;
            audioInitialized.set( false );
            return true;
        }

        /**
         * Requests voice-call audio focus and starts the engine. It refuses, returning false,
         * while interrupted or when focus is denied. A running engine is stopped first so devices
         * are chosen afresh. It returns true once focus is granted even if the engine failed; the
         * mic thread then still sees audioInitialized false and calls it again on a later pass.
         */
        private boolean startAudio() {
            if( interrupted ) {
                Log.d( "UBT", "Can't start audio since we were interrupted" );
                return false;
            }
            if( audioInitialized.get() || LOWLATENCY.IsAudioInitialized() ) {
                stopAudio();
            }
            int result;
            Log.d( "UBT", "startAudio called in UnityService" );
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mPlaybackAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION ).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
                // Delayed focus gain is refused, so the request is either granted or failed at
                // once.
                mFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(mPlaybackAttributes).setAcceptsDelayedFocusGain(false).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(afChangeListener).build();
                result = audioManager.requestAudioFocus(mFocusRequest);
            } else
                result = audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);

            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.d( "UBT", "Can't start due to not getting audio focus" );
                return false;
            }

            initializeAudio();
            if( LOWLATENCY.IsAudioInitialized() ) {
                Log.d("UBT", "Yep, we initialized");
                audioInitialized.set(true);
                firstData = true;
            }

            return true;
        }

        /**
         * Picks the target address and port for the discovery mode, then opens a fresh UDP socket
         * while holding the Wi-Fi lock. It returns false without a socket when the device has no
         * network or socket setup throws; the target fields are set even then. A successful open
         * clears any error left by the previous socket.
         */
        private boolean openSocket() {
            if( discoveryType == discoveryTypes.discoveryDirect ) {
                activePort = directPortResolved;
                activeIPAddress = directIPAddressResolved;
            }
            else if( discoveryType == discoveryTypes.discoveryCloud) {
                activePort = unitySettings.cloudPort;
                activeIPAddress = cloudIPAddress;
            }
            else {
                activePort = hostPort;
                activeIPAddress = hostIPAddress;
            }
            if( !isConnected )
                return false;
            firstData = true;
            boolean result = false;
            try {
                if( !wifiLock.isHeld() )
                    wifiLock.acquire();
                socket = new DatagramSocket();
                socket.setReuseAddress(true);
                socket.setTrafficClass(184);
                // A timeout of 0 means receive has no timeout, so the socket thread waits until a
                // datagram arrives or the socket is closed.
                socket.setSoTimeout(0);
                socket.setReceiveBufferSize(40000);
                socket.setSendBufferSize(40000);

                socketOpen = true;
                result = true;
            } catch( Exception ignored ) {
            }
            if( result )
                socketError = false;
            return result;
        }

        /**
         * Joins the discovery multicast group on MULTICAST_PORT with a 100 ms receive timeout, so
         * each pass of the bonjour wait blocks for at most that long. Lock failures are ignored
         * and setup failures return false. The caller enters the wait state either way, and that
         * state gives up after 3 seconds.
         */
        private boolean openMulticastSocket() {
            if( !isConnected )
                return false;

            boolean result = false;

            try {
                if( !wifiLock.isHeld() )
                    wifiLock.acquire();
            } catch( Exception ignored ) {
            }

            try {
                if( !multicastLock.isHeld() )
                    multicastLock.acquire();
            } catch( Exception ignored ) {
            }

            try {
                multicastAddress = InetAddress.getByAddress( calculatedAddress );
                multicastSocket = new MulticastSocket( MULTICAST_PORT );
                multicastSocket.setReuseAddress( true );
                multicastSocket.joinGroup( multicastAddress );
                multicastSocket.setSoTimeout( 100 );
                result = true;

            } catch( Exception ignored ) {
            }
            return result;
        }

        /**
         * Leaves the group, closes the socket and releases both locks. Because the releases sit in
         * the finally block, they also run when leaving fails; in that case multicastSocket stays
         * set and false is returned. With no socket, nothing is released and true is returned.
         */
        private boolean closeMulticastSocket() {
            if( multicastSocket != null ) {
                try {
                    multicastSocket.leaveGroup(multicastAddress);
                    multicastSocket.close();
                    multicastSocket = null;
                } catch (IOException e) {
                    return false;
                } finally {
                    try {
                        if (multicastLock.isHeld())
                            multicastLock.release();
                    } catch (Exception ignored) {
                    }
                    try {
                        if (wifiLock.isHeld())
                            wifiLock.release();
                    } catch (Exception ignored) {
                    }
                }
            }

            return true;
        }

        /**
         * Takes the sender of the first datagram on the discovery socket as the server; the
         * datagram's content is not examined. It does nothing off Wi-Fi or without a socket, and a
         * 100 ms timeout just returns.
         */
        private void getMulticastData() {
            if( !isWiFi ) return;
            if( multicastSocket == null ) return;
            try {
                multicastSocket.receive(packet);
                bytesRead = packet.getLength();
                if (bytesRead <= 0)
                    return;
            } catch (Exception receiveException) {
                return;
            }
            hostIPAddress = packet.getAddress();
            hostPort = packet.getPort();

            serverFound = true;
        }

        /**
         * Reads the server's view of this user from a received packet: allowed masks in bytes 18
         * (transmit) and 17 (receive), flag bits in byte 16 and activity in byte 10. A mask change
         * is adopted only after it has differed for more than 2 seconds. The flags update tally,
         * call and unlatch state and notify the screens. sendNotifications is false right after
         * login, so the activity byte is not reported then.
         */
        private void testServerMasks( boolean sendNotifications ) {
            long currentTime = SystemClock.elapsedRealtime();
            int tallyDetected = 0;
            int reverseTallyDetected = 0;
            // Bit 2 of byte 16 is the admin flag, and a mismatch in either direction counts as a
            // change.
            if( receiveBuffer[18] != unitySettings.allowedTransmitMask || receiveBuffer[17] != unitySettings.allowedReceiveMask ||
                    ( ( receiveBuffer[16] & 2 ) != 0 && unitySettings.isAdmin != true ) || ( ( receiveBuffer[16] & 2 ) == 0 && unitySettings.isAdmin == true ) ) {
                // The first mismatch starts the timer. A later mismatching packet applies the
                // masks once more than 2000 ms have passed since then.
                if( lastMaskChange == 0 ) lastMaskChange = SystemClock.elapsedRealtime();
                else if( SystemClock.elapsedRealtime() - lastMaskChange > 2000 ) { // wait 2 seconds before applying the new masks
                    lastMaskChange = 0;
                    unitySettings.allowedTransmitMask = receiveBuffer[18];
                    unitySettings.allowedReceiveMask = receiveBuffer[17];
                    unitySettings.isAdmin = ( receiveBuffer[16] & 2 ) != 0;
                    // Current masks are cut down to what is now allowed; for example, transmit
                    // 0x0F with an allowed mask of 0x05 becomes 0x05.
                    unitySettings.transmitMask &= unitySettings.allowedTransmitMask;
                    unitySettings.receiveMask &= unitySettings.allowedReceiveMask;
                    unitySettings.priorityMask &= unitySettings.allowedReceiveMask;
                    saveSystemSettings();
                    sendActivityStatus();
                }
            }
            if( sendNotifications ) {
                if( activityMask != receiveBuffer[10] ) {
                    activityMask = receiveBuffer[10];
                    sendActivityMessage(true, 48, activityMask, 0 );
                }
            }
            // Bit 128 makes the next audio packet reset the decoders.
            if( ( receiveBuffer[16] & 128 ) != 0 )
                firstData = true;

            // Bit 32 sends code 35 (MSG_UNLATCH) to one screen: the login screen if registered,
            // else the user screen, else the activity.
            if( ( receiveBuffer[16] & 32 ) != 0 )
                sendActivityMessage( false, 35, 0, 0);

            // Bit 64 refreshes the call timer. The mic thread ends the call display 500 ms after
            // the last refresh.
            if( ( receiveBuffer[16] & 64 ) != 0 )
                lastCalledTime = currentTime;

            // Bit 8 gives tally 1 and bit 1 gives tally 2. When both are set the later check wins,
            // so the result is 2. Bit 4 adds the reverse tally, reported as arg2.
            if( ( receiveBuffer[16] & 8 ) != 0 ) {
                lastTallyTime = currentTime;
                tallyDetected = 1;
            }

            if( ( receiveBuffer[16] & 1 ) > 0 ) {
                lastTallyTime = currentTime;
                tallyDetected = 2;
            }
            if( ( receiveBuffer[16] & 4 ) > 0 ) {
                lastTallyTime = currentTime;
                reverseTallyDetected = 1;
            }

            if( !beingCalled && ( receiveBuffer[16] & 64 ) > 0 ) {
                beingCalled = true;
                sendActivityMessage( true, 37, 1, 0 );
            }
            else if( beingCalled && ( receiveBuffer[16] & 64 ) == 0 ) {
                beingCalled = false;
                sendActivityMessage( true, 37, 0, 0 );
            }

            // Only a change is sent, as code 36 with the reverse tally in arg2. The mic thread
            // separately drops a stale tally after 2 seconds.
            if( tallyDetected != receivingTally ) {
                receivingTally = tallyDetected;
                sendActivityMessage( true, 36, receivingTally, reverseTallyDetected );
            }
            else if( receivingTally > 0 && tallyDetected == 0 ) {
                receivingTally = 0;
                sendActivityMessage( true, 36, receivingTally, 0 );
            }
        }

        /**
         * A new non-zero value in byte 8 triggers a fresh user list. Over an encrypted connection
         * this happens by back-dating lastUserListUDPData 6 s, so the 5-second check in
         * STATE_RUNNING sends a UDP request on its next pass. Otherwise userInfo is asked for the
         * list at the active address and port.
         */
        private void checkUserChange() {
            if( receiveBuffer[8] != 0 && receiveBuffer[8] != userChange && activeIPAddress != null ) {
                if( serverConnectionIsEncrypted ) {
                    lastUserListUDPData = SystemClock.elapsedRealtime() - 6000;
                    userChange = receiveBuffer[8];
                }
                else {
                    userInfo.getUserInfo( activeIPAddress, activePort );
                    userChange = receiveBuffer[8];
                }
            }
        }

        /**
         * Takes the oldest datagram from the ring and routes it by its first byte. 128 followed by
         * 105 is a plain packet, the same 0x80 and 0x69 that buildRTPHeader writes. '{' or 'U'
         * during a hello wait is the hello answer. 131 is an encrypted packet, decrypted in place
         * and then handled. 130 asks for the public key again. Returns false only when the ring is
         * empty, which makes the loop nap 1 ms.
         */
        private boolean getDataFromServer() {
            if (ringTail == ringHead) return false;
            // bytesRead is set before any routing, so every handler below sees this datagram's
            // length.
            final int length = bytesRead = ringBufferSize[ringTail];
            System.arraycopy(ringBuffer[ringTail], 0, receiveBuffer, 0, length);
            // The copy is finished before the tail moves, so the socket thread cannot reuse the
            // slot while it is still being read.
            ringTail = (ringTail + 1) % MAX_RING_BUFS;
            // Any datagram counts as contact, even one that is then ignored. It holds off the
            // connection-lost handling and the 15-second drop.
            lastReceiveTime = SystemClock.elapsedRealtime();

            if ((receiveBuffer[0] & 0xff) == 128 && receiveBuffer[1] == 105) {
                ProcessPacket();
            } else if (netState == netStates.STATE_WAIT_FOR_HELLO || netState == netStates.STATE_WAIT_FOR_HELLO_2) {

                // A JSON hello carries the server's public key in pk. An empty pk means the
                // connection stays unencrypted and the login goes out in plain form.
                if (receiveBuffer[0] == '{') {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(receiveBuffer, 0, bytesRead, StandardCharsets.UTF_8));
                        // A JSON hello without pk throws here. The state stays in the wait, so the
                        // hello is sent again after 500 ms.
                        String peerPublicKey = jsonObject.getString("pk");
                        if (peerPublicKey != null) {
                            if (peerPublicKey.length() > 0) {
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { // encrypted connections need API 26
                                    loginResult = 9;
                                    netState = netStates.STATE_AUTO_MANUAL_LOGIN;
                                } else {
                                    serverConnectionIsEncrypted = true;
                                    sendActivityMessage(true, MSG_ENCRYPTION_STATUS, ENCRYPTION_STATUS_ENCRYPTED, 0);
                                    // Key bytes beyond 32 are dropped, and a shorter key leaves
                                    // the rest of serverPublicKey as it was.
                                    byte[] peerPublicKeyBytes = Base64.decode(peerPublicKey, Base64.DEFAULT);
                                    System.arraycopy(peerPublicKeyBytes, 0, serverPublicKey, 0, Math.min(peerPublicKeyBytes.length, serverPublicKey.length));
                                    // Derives the receive and transmit session keys from this
                                    // client's pair and the server key. The public key is sent
                                    // next, before the login.
                                    SODIUM.CryptoKxClientSessionKeys(clientReceiveKey, clientTransmitKey, clientPublicKey, clientSecretKey, serverPublicKey);
                                    netState = netStates.STATE_SEND_PUBLIC_KEY;
                                }
                            } else {
                                serverConnectionIsEncrypted = false;
                                if (discoveryType == discoveryTypes.discoveryCloud)
                                    sendActivityMessage(true, MSG_ENCRYPTION_STATUS, ENCRYPTION_STATUS_UNKNOWN, 0);
                                else
                                    sendActivityMessage(true, MSG_ENCRYPTION_STATUS, ENCRYPTION_STATUS_UNENCRYPTED, 0);
                                netState = netStates.STATE_SEND_LOGIN;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (receiveBuffer[0] == 'U') {
                    // A hello answer that starts with 'U' is treated as unencrypted.
                    serverConnectionIsEncrypted = false;
                    if (discoveryType == discoveryTypes.discoveryCloud)
                        sendActivityMessage(true, MSG_ENCRYPTION_STATUS, ENCRYPTION_STATUS_UNKNOWN, 0);
                    else
                        sendActivityMessage(true, MSG_ENCRYPTION_STATUS, ENCRYPTION_STATUS_UNENCRYPTED, 0);
                    if (netState == netStates.STATE_WAIT_FOR_HELLO || netState == netStates.STATE_WAIT_FOR_HELLO_2)
                        netState = netStates.STATE_SEND_LOGIN;
                }
            } else if ((receiveBuffer[0] & 0xff) == 131) {

                // Layout: byte 0 is the marker, bytes 1 to 12 the GCM nonce, then the ciphertext
                // with its tag. A wrong key or altered data makes doFinal throw a
                // BadPaddingException subtype, and such packets are dropped after a stack trace.
                SecretKeySpec key = new SecretKeySpec(clientReceiveKey, 0, 32, "AES");
                try {

                    byte[] nonce = Arrays.copyOfRange(receiveBuffer, 1, 13);
                    Cipher cipher = Cipher.getInstance("AES_256/GCM/NoPadding");
                    final GCMParameterSpec spec = new GCMParameterSpec(additionalAuthenticatedData.length * 8, nonce);
                    cipher.init(Cipher.DECRYPT_MODE, key, spec);
                    cipher.updateAAD(additionalAuthenticatedData);
                    final byte[] decrypted = cipher.doFinal(receiveBuffer, 13, bytesRead - 13);
                    // The plaintext overwrites receiveBuffer from index 0 and bytesRead shrinks to
                    // its length, so ProcessPacket sees it exactly like a plain packet.
                    System.arraycopy(decrypted, 0, receiveBuffer, 0, decrypted.length);
                    bytesRead = decrypted.length;
                    ProcessPacket();

                } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException ignored) {
                } catch (BadPaddingException e) {
                    e.printStackTrace();
                } catch (IllegalBlockSizeException e) {
                    e.printStackTrace();
                } catch (InvalidAlgorithmParameterException e) {
                    e.printStackTrace();
                }

            } else if ((receiveBuffer[0] & 0xff) == 130 && (netState == netStates.STATE_SEND_LOGIN || netState == netStates.STATE_LOGIN_WAIT || netState == netStates.STATE_RUNNING)) {
                // The client sends its key and then logs in again, but only once a hello has been
                // answered.
                netState = netStates.STATE_SEND_PUBLIC_KEY;
            }

            // Datagrams that match no branch are consumed and dropped.
            return true;
        }

        /**
         * Dispatches the plain packet in receiveBuffer on the type in byte 13: 7 user list
         * segment, 1 login reply, 3 keepalive reply, 2, 5 and 9 audio, 4 user disabled. Other
         * types are ignored.
         */
        private void ProcessPacket() {

            // Type 7 is left out because its byte 15 holds the segment index. For the other types
            // byte 15 gives the server's rate, 0 for 44100 and 1 for 48000, and a change forces an
            // audio reset.
            if (receiveBuffer[13] != 7) { // not a user list segment
                if (receiveBuffer[15] == 0) {
                    if (systemSampleRate != 44100) {
                        systemSampleRate = 44100;
                        doAudioReset.set(true);
                    }
                } else if (receiveBuffer[15] == 1) {
                    if (systemSampleRate != 48000) {
                        systemSampleRate = 48000;
                        doAudioReset.set(true);
                    }
                }
            }

            switch (receiveBuffer[13]) {

                case 7:
                    // Little-endian 16-bit fields: fragment size in bytes 19 to 20, segment index
                    // in 14 to 15 and index of the last segment in 16 to 17. Segments count from
                    // 1, so with a last index of 3 the list is complete after segments 1, 2 and 3.
                    final int fragmentSize = ((receiveBuffer[20] & 0xff) << 8)
                            + (receiveBuffer[19] & 0xff);

                    final int segmentIndex = ((receiveBuffer[15] & 0xff) << 8)
                            + (receiveBuffer[14] & 0xff);

                    final int destinationSize = ((receiveBuffer[17] & 0xff) << 8)
                            + (receiveBuffer[16] & 0xff);

                    if (userListUDPSegmentExpected == -1) { // no user list is expected
                        break;
                    }

                    // A gap or a repeat abandons the whole list. On an encrypted connection
                    // STATE_RUNNING asks again 5 s after lastUserListUDPData, which keeps the time
                    // of the last good segment or request.
                    if (segmentIndex != userListUDPSegmentExpected) {
                        if (userListUDPSegmentExpected != -1) {
                            Log.d("Unity Svc", "Lost a segment of our UDP user list, will need to retry");
                            userListUDPSegmentExpected = -1; // bail if we miss something
                        }
                    } else {

                        // The fragment must fit within the bytes received after the 21-byte
                        // header.
                        if (21 + fragmentSize > bytesRead) {
                            Log.d("Unity Svc", "UDP user list data size is too large!");
                            userListUDPSegmentExpected = -1;
                            break;
                        }

                        userListUDPData.write(receiveBuffer, 21, fragmentSize);

                        if (segmentIndex == destinationSize) {

                            Log.d("Unity Svc", "Got a complete UDP user list");
                            // After the last segment the whole buffer is decoded as UTF-8 and
                            // given to userResult. Setting lastUserListUDPData to 0 stops the
                            // retry timer.
                            userResult(true, new String(userListUDPData.toByteArray(), StandardCharsets.UTF_8));
                            userListUDPSegmentExpected = -1;
                            lastUserListUDPData = 0;

                        } else {
                            lastUserListUDPData = SystemClock.elapsedRealtime();
                            userListUDPSegmentExpected += 1;
                        }
                    }

                    break;

                case 1:

                    checkUserChange();

                    // Byte 14 holds the login result code, and 0 means success.
                    loginResult = receiveBuffer[14];

                    if (loginResult == 0) { // successful login

                        // A successful reply stamps lastLogin, which lets needsManualLogin allow
                        // automatic logins for the next 8 hours.
                        unitySettings.lastLogin = new GregorianCalendar();
                        saveSystemSettings();

                        // Combines bytes 19 (low) and 20 (high) into the XML length, the same
                        // order sendLoginMessage uses. The XML must fit within the received bytes
                        // after the 21-byte header.
                        final int listLength = BASS.Utils.MAKEWORD(receiveBuffer[19], receiveBuffer[20]);
                        if (listLength >= 0 && 21 + listLength <= bytesRead && 21 + listLength <= receiveBuffer.length) {
                            final byte[] listBytes = new byte[listLength];
                            System.arraycopy(receiveBuffer, 21, listBytes, 0, listLength);
                            try {
                                parseXMLResponse(new String(listBytes, "UTF-8"));
                            } catch (UnsupportedEncodingException ignored) {
                            }
                        } else {
                            Log.d("Unity Svc", "Login response data size is too large!");
                        }
                        // Only a success that arrives while waiting moves the state to running.
                        // Replies to the logins resent every 500 ms only refresh lastLogin and the
                        // labels.
                        if (netState == netStates.STATE_LOGIN_WAIT) {

                            Log.d("Unity Svc", "Login SUCCESSFUL at " + activeIPAddress.toString());
                            SaveLastLoginInfo();
                            hasLoggedInThisSession = true;
                            // Code 28 goes to the login screen if one is registered, else to the
                            // user screen or the activity.
                            sendActivityMessage(false, 28, 0, 0);
                            // Masks are checked right away, without the activity report.
                            testServerMasks(false);
                            netState = netStates.STATE_RUNNING;
                            // Enabling capture lets the mic thread start the audio engine on its
                            // next pass.
                            captureThreadEnabled.set(true);
                            Log.d("Unity Svc", "CThread ENABLED, value is " + captureThreadEnabled.get());

                            sendActivityMessage(true, 9, 0, 0);

                        }
                    } else { // hard login failure
                        // A non-zero code stays in loginResult, so the loop shows the login screen
                        // with that reason instead of retrying on its own, unless continuous retry
                        // applies.
                        Log.d("Unity Svc", "Login FAILED at " + activeIPAddress.toString());
                        netState = netStates.STATE_AUTO_MANUAL_LOGIN;
                    }

                    break;

                case 3:
                case 5:
                case 2:
                case 9:

                    // Types 2, 5 and 9 are audio and are handled only while the engine is running.
                    // Type 3 goes on to the keepalive handling below.
                    if (receiveBuffer[13] == 2 || receiveBuffer[13] == 5 || receiveBuffer[13] == 9) {

                        if (LOWLATENCY.IsAudioInitialized()) {
                            checkUserChange();
                            processAudioData();
                        }
                        break;
                    }

                    checkUserChange();
                    testServerMasks(true);

                    // Bytes 21 to 22 name the last talker, and 65535 means nobody. A packet too
                    // short to hold them resets the talker to nobody.
                    if (bytesRead >= 23) {
                        int talkerID = BASS.Utils.MAKEWORD(receiveBuffer[21], receiveBuffer[22]);
                        if (talkerID == 65535) talkerID = -1; // no one is talking

                        if (talkerID != lastTalkerID) {
                            lastTalkerID = talkerID;
                            sendActivityMessage(true, 62, lastTalkerID, 0);
                        }
                    } else if (lastTalkerID != -1) {
                        lastTalkerID = -1;
                        sendActivityMessage(true, 62, lastTalkerID, 0);
                    }

                    if (receiveBuffer[23] != 0x0) {
                        break;
                    }
                    break;

                case 4:
                    // STATE_RUNNING acts on this flag on its next pass.
                    userDisabled = true;
                    break;

            }
        }

        /**
         * Reads the userinfo element of a login reply: server name, feature flag, user and channel
         * labels, abbreviations and program feed options. Label changes are saved and pushed to
         * the activity once per reply, and feed changes go to shared preferences. A missing label
         * becomes an empty string, and a missing abbreviation becomes its channel number.
         */
        private void parseXMLResponse(String xmlString) {
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(false);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new StringReader(xmlString));
                int eventType = xpp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_DOCUMENT) {
                        // do nothing
                    } else if (eventType == XmlPullParser.START_TAG) {

                        if (xpp.getName().equals("userinfo")) {

                            serverName = xpp.getAttributeValue(null, "servername");
                            if (serverName == null) serverName = "";

                            String features = xpp.getAttributeValue(null, "features");
                            // Any non-zero number in features turns on protected mode, which adds
                            // virtual masks to keepalives and uses packet types 8 and 9. A value
                            // that does not parse counts as 0.
                            if (features != null && parseIntWithDefault(features, 0) != 0)
                                hasUnityProtect = true;
                            else
                                hasUnityProtect = false;

                            boolean assetsUpdate = false;

                            // equals(null) is false, so a missing attribute always counts as a
                            // change and is stored as its default.
                            if (!unitySettings.userLabel.equals(xpp.getAttributeValue(null, "label"))) {
                                unitySettings.userLabel = xpp.getAttributeValue(null, "label");
                                if (unitySettings.userLabel == null)
                                    unitySettings.userLabel = "";
                                assetsUpdate = true;
                            }

                            if (!unitySettings.channel1Label.equals(xpp.getAttributeValue(null, "channel1"))) {
                                unitySettings.channel1Label = xpp.getAttributeValue(null, "channel1");
                                if (unitySettings.channel1Label == null)
                                    unitySettings.channel1Label = "";
                                assetsUpdate = true;
                            }

                            if (!unitySettings.channel2Label.equals(xpp.getAttributeValue(null, "channel2"))) {
                                unitySettings.channel2Label = xpp.getAttributeValue(null, "channel2");
                                if (unitySettings.channel2Label == null)
                                    unitySettings.channel2Label = "";
                                assetsUpdate = true;
                            }

                            if (!unitySettings.channel3Label.equals(xpp.getAttributeValue(null, "channel3"))) {
                                unitySettings.channel3Label = xpp.getAttributeValue(null, "channel3");
                                if (unitySettings.channel3Label == null)
                                    unitySettings.channel3Label = "";
                                assetsUpdate = true;
                            }

                            if (!unitySettings.channel4Label.equals(xpp.getAttributeValue(null, "channel4"))) {
                                unitySettings.channel4Label = xpp.getAttributeValue(null, "channel4");
                                if (unitySettings.channel4Label == null)
                                    unitySettings.channel4Label = "";
                                assetsUpdate = true;
                            }

                            if (!unitySettings.channel5Label.equals(xpp.getAttributeValue(null, "channel5"))) {
                                unitySettings.channel5Label = xpp.getAttributeValue(null, "channel5");
                                if (unitySettings.channel5Label == null)
                                    unitySettings.channel5Label = "";
                                assetsUpdate = true;
                            }

                            if (!unitySettings.channel6Label.equals(xpp.getAttributeValue(null, "channel6"))) {
                                unitySettings.channel6Label = xpp.getAttributeValue(null, "channel6");
                                if (unitySettings.channel6Label == null)
                                    unitySettings.channel6Label = "";
                                assetsUpdate = true;
                            }

                            if (!unitySettings.channel1Abbreviation.equals(xpp.getAttributeValue(null, "abbrev1"))) {
                                unitySettings.channel1Abbreviation = xpp.getAttributeValue(null, "abbrev1");
                                if (unitySettings.channel1Abbreviation == null)
                                    unitySettings.channel1Abbreviation = "1";
                                assetsUpdate = true;
                            }

                            if (!unitySettings.channel2Abbreviation.equals(xpp.getAttributeValue(null, "abbrev2"))) {
                                unitySettings.channel2Abbreviation = xpp.getAttributeValue(null, "abbrev2");
                                if (unitySettings.channel2Abbreviation == null)
                                    unitySettings.channel2Abbreviation = "2";
                                assetsUpdate = true;
                            }

                            if (!unitySettings.channel3Abbreviation.equals(xpp.getAttributeValue(null, "abbrev3"))) {
                                unitySettings.channel3Abbreviation = xpp.getAttributeValue(null, "abbrev3");
                                if (unitySettings.channel3Abbreviation == null)
                                    unitySettings.channel3Abbreviation = "3";
                                assetsUpdate = true;
                            }

                            if (!unitySettings.channel4Abbreviation.equals(xpp.getAttributeValue(null, "abbrev4"))) {
                                unitySettings.channel4Abbreviation = xpp.getAttributeValue(null, "abbrev4");
                                if (unitySettings.channel4Abbreviation == null)
                                    unitySettings.channel4Abbreviation = "4";
                                assetsUpdate = true;
                            }

                            if (!unitySettings.channel5Abbreviation.equals(xpp.getAttributeValue(null, "abbrev5"))) {
                                unitySettings.channel5Abbreviation = xpp.getAttributeValue(null, "abbrev5");
                                if (unitySettings.channel5Abbreviation == null)
                                    unitySettings.channel5Abbreviation = "5";
                                assetsUpdate = true;
                            }

                            if (!unitySettings.channel6Abbreviation.equals(xpp.getAttributeValue(null, "abbrev6"))) {
                                unitySettings.channel6Abbreviation = xpp.getAttributeValue(null, "abbrev6");
                                if (unitySettings.channel6Abbreviation == null)
                                    unitySettings.channel6Abbreviation = "6";
                                assetsUpdate = true;
                            }

                            String tempOption = xpp.getAttributeValue(null, "pfOption");
                            String tempList = xpp.getAttributeValue(null, "pfList");

                            boolean pfUpdate = false;

                            // A missing pfOption turns the feed option off.
                            if (tempOption != null) {
                                pfOption = parseIntWithDefault(tempOption, 0);
                                pfUpdate = true;
                            } else if (pfOption != 0) {
                                pfOption = 0;
                                pfUpdate = true;
                            }

                            // The list is comma separated. The current feed number is kept while
                            // it is still listed; otherwise the first entry is chosen. For
                            // example, pfNumber 3 with the list 1,2 becomes 1.
                            if (tempList != null) {
                                String[] tempArray = tempList.split(",");
                                if (tempArray != null && tempArray.length > 0) {
                                    if (pfNumber != 0) {
                                        // keep the current number if it is still offered
                                        boolean foundIt = false;
                                        for (String samplePF : tempArray) {
                                            if (pfNumber == parseIntWithDefault(samplePF, 0)) {
                                                foundIt = true;
                                                break;
                                            }
                                        }
                                        if (!foundIt) {
                                            pfNumber = parseIntWithDefault(tempArray[0], 0);
                                            pfUpdate = true;
                                        }
                                    } else {
                                        pfNumber = parseIntWithDefault(tempArray[0], 0);
                                        pfUpdate = true;
                                    }
                                } else if (pfNumber > 0) {
                                    pfNumber = 0;
                                    pfUpdate = true;
                                }
                                if (!tempList.equals(pfList)) {
                                    pfList = tempList;
                                    // Preferences are written once whenever the list or any feed
                                    // value has changed.
                                    saveSubsetOfPreferences();
                                } else if (pfUpdate) {
                                    saveSubsetOfPreferences();
                                }
                            } else if (pfList.length() > 0) {
                                pfNumber = 0;
                                pfList = "";
                                saveSubsetOfPreferences();
                            } else if (pfUpdate) {
                                saveSubsetOfPreferences();
                            }

                            if (assetsUpdate) {
                                sendActivityStatus();
                                saveSystemSettings();
                            }
                        }
                    }
                    eventType = xpp.next();
                }
            } catch (final XmlPullParserException e) {
                Log.d("PULLParser", "XML Pull Parser Exception", e);
            } catch (final IOException e) {
                Log.d("PULLParser", "IO Exception", e);
            }
        }

        /**
         * Checks the 16-bit sequence in bytes 2 to 3 of an audio packet for duplicates and loss,
         * handles the private-message state for types 5 and 9, and passes the packet to
         * LOWLATENCY.ProcessAudio. With it go the lost count and privateOffset, the number of
         * extension bytes between the header and the audio. A first packet, or a gap of 700 ms or
         * more, resets the decoders, and the gap also resets all engine values.
         */
        private void processAudioData() {
            int privateOffset;
            int lostPackets = 0;
            int timeStamp = byteArrayToInt(receiveBuffer, 4);
            // Audio packets carry the same mask flags as keepalives, so they are checked and
            // reported here as well.
            testServerMasks(true);

            thisTime = SystemClock.elapsedRealtime();

            int ID = BASS.Utils.MAKEWORD(receiveBuffer[3], receiveBuffer[2]);
            // A packet with the same ID as the last one is a duplicate; only the timing fields are
            // updated.
            if (savedPacketID == ID) {
                // duplicate packet
                lastTime = thisTime;
                lastTimeStamp = timeStamp;
                return;
            }
            // On a reset, savedPacketID is set to this packet's ID, so loss counting starts again
            // from here.
            if (firstData || (thisTime - lastAudioTime >= 700)) { // if there's a long gap in the stream, re-initialize
                LOWLATENCY.ResetDecoders();
                savedPacketID = BASS.Utils.MAKEWORD(receiveBuffer[3], receiveBuffer[2]);
                firstData = false;
                if (thisTime - lastAudioTime >= 700) {
                    LOWLATENCY.ResetAllValues();
                }
            } else {
                // Example: after ID 65535 the expected ID wraps to 0, and an arriving ID 3 gives
                // lost = 3, meaning 0, 1 and 2 are missing. An old packet such as 99 after 100
                // gives 99 - 101 + 65536 = 65534, above 64000, so it is dropped and the counter
                // follows it.
                savedPacketID++;
                savedPacketID &= 0xffff;
                if (savedPacketID != ID) {
                    lostPackets = ID - savedPacketID;
                    if (lostPackets < 0) lostPackets += 65536;
                    Log.d("Unity Svc", "Packet loss, got " + ID + ", expected " + savedPacketID + ", last was " + ((savedPacketID - 1) & 0xffff) + ", lost " + lostPackets + ", time " + (thisTime - lastTime));
                    if (lostPackets > 64000) { // out of order packet from the past
                        savedPacketID = ID;
                        return;
                    }
                    savedPacketID = ID;
                }
            }
            switch (receiveBuffer[13]) {
                case 5: // special PL audio with peer name
                    // Byte 21 is the length of the sender name, with the name from byte 22. The
                    // byte is signed, so a value above 127 reads as negative and counts as no
                    // sender. Without a sender, any private-message state ends and the packet is
                    // not played.
                    int nameLength = receiveBuffer[21];
                    if (nameLength <= 0) { // no private sender: clear private state and drop the packet
                        receivingPrivateAudio = false;
                        if (beingPrivateMessaged) {
                            beingPrivateMessaged = false;
                            sendActivityStringsToActivity(activityMessenger, 43, 0, 0, "", "", "", "", "", "");
                            sendActivityStringsToActivity(userMessenger, 43, 0, 0, "", "", "", "", "", "");
                        }
                        return;
                    }
                    if (22 + nameLength > bytesRead) { // name runs past the end of the packet
                        return;
                    }
                    // Decoded with the default charset, which on Android is UTF-8.
                    String privateUser = new String(receiveBuffer, 22, nameLength);
                    boolean newPrivateUser = false;
                    if (!receivingPrivateUser.equals(privateUser)) {
                        receivingPrivateUser = privateUser;
                        newPrivateUser = true;
                    }
                    // privateOffset skips the length byte and the name, for example 5 for a
                    // four-byte name.
                    privateOffset = nameLength + 1;
                    // The private beep sounds only when private audio resumes after at least 5
                    // seconds without any.
                    if (thisTime - lastPrivateAudioTime >= 5000 && privateBeep)
                        LOWLATENCY.StartPrivate();
                    lastPrivateAudioTime = thisTime;
                    receivingPrivateAudio = true;
                    // update private message display
                    if (!beingPrivateMessaged || newPrivateUser) {
                        if (!beingPrivateMessaged && !newPrivateUser) {
                            beingPrivateMessaged = true;
                        }
                        sendActivityStringsToActivity(activityMessenger, 43, 1, 0, "user", receivingPrivateUser, "", "", "", "");
                        sendActivityStringsToActivity(userMessenger, 43, 1, 0, "user", receivingPrivateUser, "", "", "", "");
                    }
                    break;
                case 9: // audio carrying an offset byte at position 21
                    int offsetByte = receiveBuffer[21];
                    // privateOffset skips the length byte and the bytes it counts, for example 17
                    // when byte 21 is 16, the layout this client writes for its own type 9
                    // packets.
                    if (offsetByte < 0 || 22 + offsetByte > bytesRead) { // offset runs past the end of the packet
                        return;
                    }
                    privateOffset = offsetByte + 1;
                    if (receivingPrivateAudio)
                        receivingPrivateUser = "";
                    if (beingPrivateMessaged) { // send message to close live private messaging
                        beingPrivateMessaged = false;
                        sendActivityStringsToActivity(activityMessenger, 43, 0, 0, "", "", "", "", "", "");
                        sendActivityStringsToActivity(userMessenger, 43, 0, 0, "", "", "", "", "", "");
                    }
                    receivingPrivateAudio = false;
                    break;
                default:
                    // Plain audio has no extension. Its arrival ends any private-message display.
                    privateOffset = 0;
                    if (receivingPrivateAudio)
                        receivingPrivateUser = "";
                    if (beingPrivateMessaged) { // send message to close live private messaging
                        beingPrivateMessaged = false;
                        sendActivityStringsToActivity(activityMessenger, 43, 0, 0, "", "", "", "", "", "");
                        sendActivityStringsToActivity(userMessenger, 43, 0, 0, "", "", "", "", "", "");
                    }
                    receivingPrivateAudio = false;
                    break;
            }
            // Every mixing setting is passed with each packet, so a preference change applies from
            // the next packet on.
            LOWLATENCY.ProcessAudio(receiveBuffer, bytesRead, lostPackets, privateOffset, isTalking, muteHeadset, (pfOption > 0) && splitPF, pfPosition, audioBoost, pfDuck, privateDuck, unitySettings.programVolume, beingPrivateMessaged);
            lastAudioTime = thisTime;
            lastPLAudioTime = thisTime;

            lastTimeStamp = timeStamp;
            lastTime = thisTime;
        }

        /**
         * Fills bytes 0 to 20 of an outgoing packet: 0x80 and 0x69, the big-endian sequence and
         * 32-bit timestamp, the jitter buffer size, program feed selection and ducking, the
         * private duck level, the value 9 in byte 12 and the packet type in byte 13. Bytes 15 to
         * 20 are cleared for the caller to fill.
         */
        public void buildRTPHeader(int sequence, long txTime, long rxTime, int packetType, int audioCount, byte[] sendBuffer) {
            int timeStamp;

            sendBuffer[0] = (byte) 0x80;
            sendBuffer[1] = (byte) 0x69;
            sendBuffer[2] = (byte) BASS.Utils.HIBYTE(sequence);
            sendBuffer[3] = (byte) BASS.Utils.LOBYTE(sequence);
            // Only the low 32 bits of txTime are sent. Audio passes elapsedRealtime in
            // milliseconds, and control packets pass 0.
            timeStamp = (int) txTime;
            sendBuffer[4] = (byte) BASS.Utils.HIBYTE(BASS.Utils.HIWORD(timeStamp));
            sendBuffer[5] = (byte) BASS.Utils.LOBYTE(BASS.Utils.HIWORD(timeStamp));
            sendBuffer[6] = (byte) BASS.Utils.HIBYTE(BASS.Utils.LOWORD(timeStamp));
            sendBuffer[7] = (byte) BASS.Utils.LOBYTE(BASS.Utils.LOWORD(timeStamp));
            sendBuffer[8] = (byte) audioBufferSize;  // tell the server the audio buffer size
            sendBuffer[12] = 9;
            sendBuffer[13] = (byte) packetType;
            sendBuffer[14] = (byte) audioCount;
            sendBuffer[15] = 0;
            sendBuffer[16] = 0;
            sendBuffer[17] = 0;
            sendBuffer[18] = 0;
            sendBuffer[19] = 0;
            sendBuffer[20] = 0;
            // With no program feed both bytes are 0. Otherwise byte 10 carries the feed duck level
            // with flag 0x10, and byte 9 carries the 0-based feed number (64 for none) with 0x80
            // for a split feed. Example: pfNumber 3, pfDuck 10 and splitPF give byte 9 = 0x82 and
            // byte 10 = 0x1A.
            if (pfOption == 0) { // PL stream number
                sendBuffer[10] = 0;
                sendBuffer[9] = 0;
            } else {
                sendBuffer[10] = (byte) (pfDuck | 0x10); // flag PF duck
                if (pfNumber <= 0) {
                    sendBuffer[9] = 64;
                } else {
                    sendBuffer[9] = (byte) (pfNumber - 1);
                }
                if (splitPF)
                    sendBuffer[9] |= 0x80;
            }
            sendBuffer[11] = (byte) (0x10 | privateDuck); // private duck level with flag
        }

        /**
         * Returns the uppercase hex MD5 of the string's bytes in the default charset, 32
         * characters long, or an empty string if MD5 is unavailable. Login sends the user name,
         * password and company this way, each uppercased before hashing, so their case does not
         * matter.
         */
        public String md5(String string) {

            try {
                java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
                md.update(string.getBytes());

                byte[] byteData = md.digest();

                //convert the byte to hex format method
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < byteData.length; i++) {
                    String hex = Integer.toHexString(0xff & byteData[i]);
                    while (hex.length() < 2) hex = "0" + hex;
                    sb.append(hex);
                }
                return sb.toString().toUpperCase();
            } catch (java.security.NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            return "";
        }

        /**
         * Builds a keepalive with this user's volume and masks. It is 32 bytes normally. In
         * protected mode it is type 8 and carries, from byte 33, 16-byte virtual transmit, receive
         * and priority masks followed by 128 channel volumes: 33 + 48 + 128 = 209 bytes in all.
         */
        public void sendKeepalive() {
            int keepaliveSize = 32;
            int packetType = hasUnityProtect ? 8 : 3;
            buildRTPHeader(0, 0, 0, packetType, 0, keepaliveBuffer);
            keepaliveBuffer[15] = unitySettings.programVolume;
            keepaliveBuffer[17] = unitySettings.receiveMask;
            // A non-zero temporary transmit mask replaces the stored one for the length of a talk.
            keepaliveBuffer[18] = (tempTransmitMask > 0) ? (byte) tempTransmitMask : unitySettings.transmitMask;
            keepaliveBuffer[21] = (byte) unitySettings.activeGroup;
            keepaliveBuffer[22] = ' ';
            keepaliveBuffer[23] = ' ';
            keepaliveBuffer[24] = ' ';
            keepaliveBuffer[25] = ' ';
            keepaliveBuffer[26] = ' ';
            keepaliveBuffer[27] = ' ';
            keepaliveBuffer[28] = ' ';
            keepaliveBuffer[29] = ' ';
            keepaliveBuffer[30] = (byte) priorityDuck;
            keepaliveBuffer[31] = unitySettings.priorityMask;


            if (hasUnityProtect) {
                // 16 equals the length of each virtual mask array that follows.
                keepaliveBuffer[32] = 16;
                if (tempTransmitMask != 0) { //convert temp transmit mask to virtual
                    for (int x = 0; x < tempTransmitMaskArray.length; x++)
                        tempTransmitMaskArray[x] = 0;

                    // Only the first channel set in tempTransmitMask is mapped, to a single
                    // virtual bit. For example, mask 0b0110 with channel 1 mapped to virtual 10
                    // sets bit 2 of byte 1. An unmapped channel or a group out of range leaves all
                    // 16 bytes zero.
                    for (int ch = 0, msk = 1; ch < 6; ch++, msk = msk << 1) {
                        if (unitySettings.activeGroup < 0 || unitySettings.activeGroup >= 64)
                            continue;
                        if ((tempTransmitMask & msk) > 0) {
                            if (groupAndChannelToVirtual[unitySettings.activeGroup][ch] >= 0) {
                                byte tmp = (byte) (1 << groupAndChannelToVirtual[unitySettings.activeGroup][ch] % 8);
                                tempTransmitMaskArray[groupAndChannelToVirtual[unitySettings.activeGroup][ch] / 8] = tmp;
                            }
                            break; // only the first selected channel is used
                        }
                    }
                    System.arraycopy(tempTransmitMaskArray, 0, keepaliveBuffer, 33, tempTransmitMaskArray.length);
                } else {
                    System.arraycopy(virtualTransmitMaskArray, 0, keepaliveBuffer, 33, tempTransmitMaskArray.length);
                }
                System.arraycopy(virtualReceiveMaskArray, 0, keepaliveBuffer, 49, virtualReceiveMaskArray.length);
                System.arraycopy(virtualPriorityMaskArray, 0, keepaliveBuffer, 65, virtualPriorityMaskArray.length);
                // Volumes start right after the priority mask at byte 81, and each one is shifted
                // by 32 to fit a byte.
                int tmpIndex = 49 + 32;
                for (int i = 0; i < 128; i++) {
                    keepaliveBuffer[tmpIndex++] = (byte) (unitySettings.plVolumeArray[i] + 32);
                }
                keepaliveSize = tmpIndex;
            }
            // Ducking sets flags 0x10 and 0x40 in byte 16, and a pending unlatch sets 0x20.
            // buildRTPHeader has already cleared that byte.
            if (activeDucking) {
                keepaliveBuffer[16] |= 0x10; // duck flag
                keepaliveBuffer[16] |= 0x40;
            }
            if (requestingUnlatch)
                keepaliveBuffer[16] |= 0x20; // unlatch flag
            SendDataToServer(keepaliveBuffer, keepaliveSize);
        }

        /**
         * Asks for the user list with a bare 21-byte header of type 6 and prepares the segment
         * receiver: the buffer is cleared, segment 1 is expected next and the retry timer starts.
         */
        public void sendUserListRequest() {
            buildRTPHeader(0, 0, 0, 6, 0, userRequestBuffer);
            userListUDPData.reset();
            lastUserListUDPData = SystemClock.elapsedRealtime();
            userListUDPSegmentExpected = 1;
            // Header only, packet type 6, no payload.
            SendDataToServer(userRequestBuffer, 21);
        }

        private String HexString(byte[] b, int len) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < Math.min(b.length, len); i++) {
                byte b1 = b[i];
                if (i > 0) {
                    builder.append(String.format(" %02x", b1 & 0xFF));
                } else {
                    builder.append(String.format("%02x", b1 & 0xFF));
                }
            }
            return builder.toString();
        }

        /**
         * Sends a type 1 packet whose payload after the 21-byte header is a userinfo XML element.
         * It holds MD5 hashes of the uppercased user name, password and, in cloud mode, company,
         * together with device type 2, the push registration ID and the locale. The payload length
         * goes in bytes 19 to 20, low byte first, the order in which login replies are read.
         */
        public void sendLoginMessage() {
            String loginString = "";
            // Locale.toString() can be empty, for example for the root locale, and en_US is used
            // then.
            String localeName = Locale.getDefault().toString();
            if (localeName == null || localeName.length() == 0)
                localeName = "en_US";
            loginString += "<?xml version=\"1.0\" encoding=\"UTF-8\"?><userinfo ";
            loginString += String.format("name=\"%s\"", md5(unitySettings.userName.toUpperCase()));
            loginString += String.format(" password=\"%s\"", md5(unitySettings.password.toUpperCase()));
            if (discoveryType == discoveryTypes.discoveryCloud) {
                loginString += String.format(" company=\"%s\"", md5(companyName.toUpperCase()));
            }
            loginString += " devicetype=\"2\"";
            loginString += String.format(" devicetoken=\"%s\"", registrationId);
            loginString += String.format(" locale=\"%s\"", localeName);
            loginString += "/>";

            byte[] data;
            try {
                data = loginString.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                return;
            }
            buildRTPHeader(0, 0, 0, 1, 0, loginBuffer);
            System.arraycopy(data, 0, loginBuffer, 21, data.length);
            loginBuffer[19] = (byte) BASS.Utils.LOBYTE(data.length);
            loginBuffer[20] = (byte) BASS.Utils.HIBYTE(data.length);
            SendDataToServer(loginBuffer, 21 + data.length);
        }

        /**
         * Used for all control packets; size is the plaintext length whatever the packet.
         */
        private void SendDataToServer(byte[] buffer, int size) {
            // Encrypted layout: marker 0x83, then in bytes 1 to 12 the IV the cipher generated,
            // then ciphertext and tag from byte 13. Initializing the cipher for encryption without
            // parameters makes it pick a fresh random IV for each packet.
            if (serverConnectionIsEncrypted) {
                encryptedBuffer[0] = (byte) 0x83; // encrypted packet marker
                // marker + 12 byte IV + ciphertext with 16 byte auth tag
                SecretKeySpec keySpec = new SecretKeySpec(clientTransmitKey, 0, 32, "AES");
                try {
                    Cipher GCMcipher = Cipher.getInstance("AES_256/GCM/NoPadding");
                    GCMcipher.init(Cipher.ENCRYPT_MODE, keySpec);
                    GCMcipher.updateAAD(additionalAuthenticatedData);
                    byte[] iv = GCMcipher.getIV().clone();
                    // len covers the ciphertext and the default 16-byte tag, so a 32-byte
                    // keepalive goes out as 32 + 16 + 13 = 61 bytes.
                    int len = GCMcipher.doFinal(buffer, 0, size, encryptedBuffer, 13);
                    System.arraycopy(iv, 0, encryptedBuffer, 1, 12);
                    sendPacket.setData(encryptedBuffer, 0, len + 13);
                } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException ignored) {
                } catch (BadPaddingException e) {
                    e.printStackTrace();
                } catch (IllegalBlockSizeException e) {
                    e.printStackTrace();
                } catch (ShortBufferException e) {
                    e.printStackTrace();
                }
            } else {
                sendPacket.setData(buffer, 0, size);
            }
            // The address and port are set on every send, because the target can change between
            // sends.
            sendPacket.setAddress(activeIPAddress);
            sendPacket.setPort(activePort);
            try {
                socket.send(sendPacket);
            } catch (IOException ex) {
                // Errors are recorded rather than thrown; STATE_RUNNING reconnects when it sees
                // them.
                socketError = true;
            } catch (Exception e) {
                socketError = true;
            }
            // Each send restarts the one-second keepalive interval.
            lastSendTime = SystemClock.elapsedRealtime();
        }

        /**
         * Same framing as SendDataToServer, but with its own buffer and packet, so audio from the
         * mic thread uses neither of the ones used for control packets.
         */
        private void SendAudioDataToServer(byte[] buffer, int size) {
            if (serverConnectionIsEncrypted) {
                encryptedAudioBuffer[0] = (byte) 0x83; // encrypted packet marker
                // marker + 12 byte IV + ciphertext with 16 byte auth tag
                SecretKeySpec keySpec = new SecretKeySpec(clientTransmitKey, 0, 32, "AES");
                try {
                    Cipher GCMcipher = Cipher.getInstance("AES_256/GCM/NoPadding");
                    GCMcipher.init(Cipher.ENCRYPT_MODE, keySpec);
                    GCMcipher.updateAAD(additionalAuthenticatedData);
                    byte[] iv = GCMcipher.getIV().clone();
                    int len = GCMcipher.doFinal(buffer, 0, size, encryptedAudioBuffer, 13);
                    System.arraycopy(iv, 0, encryptedAudioBuffer, 1, 12);
                    sendAudioPacket.setData(encryptedAudioBuffer, 0, len + 13);
                } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException ignored) {
                } catch (BadPaddingException e) {
                    e.printStackTrace();
                } catch (IllegalBlockSizeException e) {
                    e.printStackTrace();
                } catch (ShortBufferException e) {
                    e.printStackTrace();
                }
            } else {
                sendAudioPacket.setData(buffer, 0, size);
            }
            sendAudioPacket.setAddress(activeIPAddress);
            sendAudioPacket.setPort(activePort);
            try {
                socket.send(sendAudioPacket);
            } catch (IOException ex) {
                socketError = true;
            } catch (Exception e) {
                socketError = true;
            }
            lastSendTime = SystemClock.elapsedRealtime();
        }

        /**
         * Sends the five ASCII bytes of hello unencrypted. getDataFromServer handles the answer
         * during the hello wait.
         */
        public void sendHello() {
            byte buf[] = "hello".getBytes(StandardCharsets.UTF_8);

            sendPacket.setData(buf, 0, buf.length);
            sendPacket.setAddress(activeIPAddress);
            sendPacket.setPort(activePort);
            try {
                socket.send(sendPacket);
            } catch (IOException ex) {
                socketError = true;
            } catch (Exception e) {
                socketError = true;
                Log.d("Unity Svc", "Can't send hello packet code " + e.toString());
            }
            lastSendTime = SystemClock.elapsedRealtime();
        }

        /**
         * Sends this client's 32-byte public key unencrypted, behind marker 0x81 and a 2-byte
         * big-endian length of 0 and 32, 35 bytes in all.
         */
        public void sendPublicKey() {
            byte[] buffer = new byte[35];

            buffer[0] = (byte) 0x81; // public key packet marker
            buffer[1] = 0; // key length, first byte
            buffer[2] = 32; // key length, second byte
            System.arraycopy(clientPublicKey, 0, buffer, 3, 32);
            sendPacket.setData(buffer, 0, 35);
            sendPacket.setAddress(activeIPAddress);
            sendPacket.setPort(activePort);
            try {
                socket.send(sendPacket);
            } catch (IOException ex) {
                socketError = true;
            } catch (Exception e) {
                socketError = true;
                Log.d("Unity Svc", "Can't send public key code " + e.toString());
            }
            lastSendTime = SystemClock.elapsedRealtime();
        }

        /**
         * Sleeps without passing on an interrupt. An interrupt cuts the sleep short, and the
         * exception clears the thread's interrupt flag.
         */
        public void nap(long delay) {
            try {
                Thread.sleep(delay);
            } catch (IllegalArgumentException | InterruptedException ignored_) {
            }
        }

        /**
         * Runs the connection state machine. After waiting for the activity it starts the mic and
         * socket threads, then loops until shutDown: each pass handles flags set by other threads,
         * takes one received datagram, tracks connection loss and steps netState. Most states move
         * on with continue and are reached again on the next pass; the login screen wait naps 100
         * ms and the bonjour wait 50 ms.
         */
        @Override
        public void run() {
            Log.d("UBT", "*************************************************************************************");
            long id = Thread.currentThread().getId();
            Thread.currentThread().setName("SBHT-" + id);
            Log.d("UBT", "Main honkin' thread id is " + id + " - " + Thread.currentThread());
            // -19 is the value of Process.THREAD_PRIORITY_URGENT_AUDIO, the priority the mic and
            // socket threads also set.
            android.os.Process.setThreadPriority(-19);
            // wait up to about two seconds for an activity to attach, bailing out on shutdown
            for (int i = 0; i < 200; i++) {
                nap(10L);
                if (UnityService.this.shutDown) {
                    SocketRunnable socketRunnable = this.socketRunnable;
                    if (socketRunnable != null) {
                        socketRunnable.running = false;
                    }
                    MicRunnable micRunnable = this.micRunnable;
                    if (micRunnable != null) {
                        micRunnable.running = false;
                    }
                    nap(100L);
                    // Clearing shutDown tells the wait loop in onDestroy that this handler has
                    // exited.
                    UnityService.this.shutDown = false;
                    Log.d("UBT", "Network Handler Exiting");
                    return;
                }
                // The first 100 naps, about 1 s, always run. After that the wait ends as soon as
                // an activity is registered, and after about 2 s the loop starts regardless.
                if (UnityService.this.activityMessenger != null && i > 100) {
                    break;
                }
            }
            initializeVariables();
            Log.d("UBT", "We just executed initializeVariables");
            Looper.prepare();
            // The first preference load must not request an audio reset; see loadPreferences.
            boolean firstPreferencesLoad = true;
            while (true) {
                long elapsedRealtime = SystemClock.elapsedRealtime();
                // Shutdown closes the socket, turns capture off and stops both helper threads; the
                // mic thread stops the audio as it exits. A 100 ms nap follows before exit is
                // reported.
                if (UnityService.this.shutDown) {
                    closeSocket();
                    Log.d("Unity Svc", "CThread DISABLED in SHUTDOWN");
                    UnityService.captureThreadEnabled.set(false);
                    SocketRunnable socketRunnable = this.socketRunnable;
                    if (socketRunnable != null) {
                        socketRunnable.running = false;
                    }
                    MicRunnable micRunnable = this.micRunnable;
                    if (micRunnable != null) {
                        micRunnable.running = false;
                    }
                    nap(100L);
                    UnityService.this.shutDown = false;
                    Log.d("UBT", "Network Handler Exiting");
                    return;
                }
                // needNewPreferences starts out true, so the first pass always loads preferences.
                if (UnityService.this.needNewPreferences) {
                    UnityService.this.needNewPreferences = false;
                    loadPreferences(firstPreferencesLoad);
                    firstPreferencesLoad = false;
                }
                if (UnityService.this.forcePrivateMessagedResend) {
                    UnityService.this.forcePrivateMessagedResend = false;
                    if (UnityService.this.beingPrivateMessaged) {
                        UnityService.this.sendActivityStringsToActivity(UnityService.this.activityMessenger, 43, 1, 0, "user",
                                UnityService.this.receivingPrivateUser, "", "", "", "");
                        UnityService.this.sendActivityStringsToActivity(UnityService.this.userMessenger, 43, 1, 0, "user",
                                UnityService.this.receivingPrivateUser, "", "", "", "");
                    } else {
                        UnityService.this.sendActivityStringsToActivity(UnityService.this.activityMessenger, 43, 0, 0, "", "", "", "", "",
                                "");
                        UnityService.this.sendActivityStringsToActivity(UnityService.this.userMessenger, 43, 0, 0, "", "", "", "", "", "");
                    }
                }
                if (UnityService.this.needsActivityStatus) {
                    UnityService.this.needsActivityStatus = false;
                    UnityService.this.sendActivityStatus();
                }
                // Logout turns capture off, drops the socket, sends code 35 to one screen, calls
                // invalidateLogin on the settings and saves them, then returns to the login
                // decision with no error and no record of a login in this session.
                if (UnityService.doLogout.get()) {
                    UnityService.captureThreadEnabled.set(false);
                    Log.d("Unity Svc", "CThread DISABLED in DOLOGOUT");
                    if (socket != null) {
                        closeSocket();
                    }
                    UnityService.this.sendActivityMessage(false, 35, 0, 0);
                    UnityService.this.unitySettings.invalidateLogin();
                    UnityService.this.saveSystemSettings();
                    UnityService.this.netState = netStates.STATE_AUTO_MANUAL_LOGIN;
                    UnityService.this.hasLoggedInThisSession = false;
                    UnityService.this.loginResult = 0;
                    UnityService.doLogout.set(false);
                }
                // One datagram is taken per pass. With none waiting the loop naps 1 ms instead of
                // spinning.
                if (!getDataFromServer()) {
                    nap(1L);
                }
                // The activity shown for this user is cleared after 5 s without any datagram.
                if (elapsedRealtime - lastReceiveTime > 5000L && UnityService.this.activityMask != 0) {
                    UnityService.this.activityMask = 0;
                    UnityService.this.sendActivityMessage(true, 48, UnityService.this.activityMask, 0);
                }
                // after the network settles, drop the socket and log in again
                if (UnityService.this.networkChanged
                        && elapsedRealtime - UnityService.this.lastNetworkChangeTime > 3000L
                        && (UnityService.this.isConnected || UnityService.this.isWiFi)) {
                    // A pending network change does not interrupt the login screen, and the flag
                    // is cleared either way. The change is acted on only once some network is
                    // back.
                    if (UnityService.this.netState != netStates.STATE_LOGIN_UI_WAIT) {
                        if (socket != null) {
                            closeSocket();
                        }
                        UnityService.this.netState = netStates.STATE_AUTO_MANUAL_LOGIN;
                    }
                    UnityService.this.networkChanged = false;
                }
                // Anything received in the last 2.5 s ends connection lost. A keepalive is forced,
                // and code 59 with arg1 0 tells the activity.
                if (elapsedRealtime - lastReceiveTime < 2500L && !UnityService.this.forceConnectionLostTest) {
                    if (UnityService.this.inConnectionLost) {
                        UnityService.this.forceKeepalive = true;
                        UnityService.this.sendActivityMessage(true, 59, 0, 0);
                    }
                    UnityService.this.connectionLostMute = false;
                    UnityService.this.inConnectionLost = false;
                } else if (LOWLATENCY.IsAudioInitialized()) {
                    if (UnityService.this.netState == netStates.STATE_LOGIN_UI_WAIT) {
                        if (elapsedRealtime - lastCantConnectTime >= 6000L || UnityService.this.forceConnectionLostTest) {
                            UnityService.this.forceConnectionLostTest = false;
                            if (elapsedRealtime - lastReceiveTime >= 45000L) {
                                UnityService.captureThreadEnabled.set(false);
                                Log.d("Unity Svc", "CThread DISABLED in TIMEOUT");
                            } else {
                                LOWLATENCY.StartCantConnect(UnityService.this.unitySettings.connectionLostVolume);
                                lastCantConnectTime = elapsedRealtime;
                            }
                        }
                    } else if (elapsedRealtime - lastConnectionLostTime >= 4000L
                            || UnityService.this.forceConnectionLostTest) {
                        // Entering connection lost is reported once, as code 59 with arg1 1.
                        if (elapsedRealtime - lastConnectionLostTime >= 4000L && !UnityService.this.inConnectionLost) {
                            UnityService.this.inConnectionLost = true;
                            UnityService.this.sendActivityMessage(true, 59, UnityService.this.inConnectionLost ? 1 : 0, 0);
                        }
                        if (!UnityService.this.connectionLostMute || UnityService.this.forceConnectionLostTest) {
                            UnityService.this.forceConnectionLostTest = false;
                            LOWLATENCY.StartConnectionLost(UnityService.this.unitySettings.connectionLostVolume);
                            lastConnectionLostTime = elapsedRealtime;
                        }
                    }
                }
                switch (UnityService.this.netState) {
                    case STATE_AUTO_MANUAL_LOGIN:
                        {
                            // With continuous retry, once a login has succeeded this session, any
                            // drop goes straight back to discovery without the login screen.
                            if (UnityService.this.continuousRetry && UnityService.this.hasLoggedInThisSession) {
                                UnityService.this.netState = netStates.STATE_INIT;
                                continue;
                            }
                            // An automatic login needs no previous error, a login within 8 hours,
                            // a user name and password, a direct address and a port in range for
                            // direct mode, and a company name for cloud mode.
                            if (UnityService.this.loginResult == 0 && !needsManualLogin()
                                    && UnityService.this.unitySettings.userName != null
                                    && UnityService.this.unitySettings.userName.length() != 0
                                    && UnityService.this.unitySettings.password != null
                                    && UnityService.this.unitySettings.password.length() != 0
                                    && (UnityService.this.discoveryType != discoveryTypes.discoveryDirect
                                    || UnityService.this.directIPAddress != null
                                    && UnityService.this.directIPAddress.length() != 0
                                    && UnityService.this.directPort != 0 && UnityService.this.directPort < 65536)
                                    && (UnityService.this.discoveryType != discoveryTypes.discoveryCloud
                                    || UnityService.this.companyName != null
                                    && UnityService.this.companyName.length() != 0)) {
                                UnityService.this.netState = netStates.STATE_INIT;
                                continue;
                            }
                            // Otherwise the login screen is requested through sendLoginStrings
                            // (code 24), with loginResult as the reason.
                            UnityService.this.sendActivityMessage(true, MSG_ENCRYPTION_STATUS, ENCRYPTION_STATUS_UNKNOWN, 0);
                            UnityService.this.netState = netStates.STATE_LOGIN_UI_WAIT;
                            UnityService.this.sendLoginStrings(UnityService.this.loginResult, UnityService.this.companyName,
                                    UnityService.this.discoveryType);
                            continue;
                        }
                    case STATE_LOGIN_UI_WAIT:
                        nap(100L);
                        // baseLoginTime is kept at now while waiting here, so the 5-second login
                        // timeouts count from when the wait ends.
                        UnityService.this.baseLoginTime = elapsedRealtime;
                        continue;
                    case STATE_INIT:
                        {
                            // Each attempt starts from scratch: server unknown, searching reported
                            // with code 8, and any old socket closed.
                            serverFound = false;
                            UnityService.this.sendActivityMessage(true, 8, 0, 0);
                            if (socket != null) {
                                closeSocket();
                            }
                            // Cloud mode skips address discovery and goes straight to the cloud
                            // login.
                            if (UnityService.this.discoveryType == discoveryTypes.discoveryCloud) {
                                serverFound = true;
                                UnityService.this.netState = netStates.STATE_CLOUD_SEND_LOGIN;
                                continue;
                            }
                            if (UnityService.this.discoveryType == discoveryTypes.discoveryBonjour) {
                                openMulticastSocket();
                                UnityService.this.netState = netStates.STATE_BONJOUR_WAIT;
                                bonjourTime = elapsedRealtime;
                                continue;
                            }
                            UnityService.this.directIPAddressIsValid = false;
                            UnityService.this.tryBothDirect = false;
                            if (UnityService.this.isWiFi) {
                                // on WiFi prefer the local address, keeping the public one as a fallback
                                if (UnityService.this.directIPAddressLocal != null
                                        && UnityService.this.directIPAddressLocal.length() > 0) {
                                    try {
                                        directIPAddressResolved = InetAddress.getByName(InetAddress.getByName(UnityService.this.directIPAddressLocal)
                                                .getHostAddress());
                                        UnityService.this.directPortResolved = UnityService.this.directPortLocal;
                                        UnityService.this.directIPAddressIsValid = true;
                                        UnityService.this.tryBothDirect = true;
                                    } catch (UnknownHostException e1) {
                                        try {
                                            directIPAddressResolved = InetAddress.getByName(InetAddress.getByName(UnityService.this.directIPAddress)
                                                    .getHostAddress());
                                            UnityService.this.directPortResolved = UnityService.this.directPort;
                                            UnityService.this.directIPAddressIsValid = true;
                                        } catch (UnknownHostException e2) {
                                            try {
                                                directIPAddressResolved = InetAddress.getByName("0.0.0.0");
                                            } catch (UnknownHostException e3) {
                                            }
                                        }
                                    }
                                } else {
                                    try {
                                        directIPAddressResolved = InetAddress.getByName(InetAddress.getByName(UnityService.this.directIPAddress)
                                                .getHostAddress());
                                        UnityService.this.directPortResolved = UnityService.this.directPort;
                                        UnityService.this.directIPAddressIsValid = true;
                                    } catch (UnknownHostException e1) {
                                        try {
                                            directIPAddressResolved = InetAddress.getByName("0.0.0.0");
                                        } catch (UnknownHostException e2) {
                                        }
                                    }
                                }
                            } else {
                                // Off Wi-Fi and without any network, the attempt ends at once with
                                // result 8.
                                if (!UnityService.this.isConnected) {
                                    UnityService.this.loginResult = 8;
                                    UnityService.this.netState = netStates.STATE_AUTO_MANUAL_LOGIN;
                                    continue;
                                }
                                try {
                                    directIPAddressResolved = InetAddress.getByName(InetAddress.getByName(UnityService.this.directIPAddress)
                                            .getHostAddress());
                                    UnityService.this.directPortResolved = UnityService.this.directPort;
                                    UnityService.this.directIPAddressIsValid = true;
                                } catch (UnknownHostException e1) {
                                    try {
                                        directIPAddressResolved = InetAddress.getByName("0.0.0.0");
                                    } catch (UnknownHostException e2) {
                                    }
                                }
                            }
                            if (!UnityService.this.directIPAddressIsValid) {
                                UnityService.this.loginResult = 7;
                                UnityService.this.netState = netStates.STATE_AUTO_MANUAL_LOGIN;
                                continue;
                            }
                            // A stored port of 0 is replaced by the default here.
                            if (UnityService.this.directPortResolved == 0) {
                                UnityService.this.directPortResolved = DEFAULT_PORT;
                            }
                            serverFound = true;
                            UnityService.this.netState = netStates.STATE_OPEN_SOCKET;
                            continue;
                        }
                    case STATE_CLOUD_SEND_LOGIN:
                        if (UnityService.this.discoveryType != discoveryTypes.discoveryCloud) {
                            UnityService.this.netState = netStates.STATE_AUTO_MANUAL_LOGIN;
                            continue;
                        }
                        // STATE_CLOUD_WAIT has no case of its own, so the loop idles there until
                        // something else, such as cloudLoginResult, changes netState.
                        cloudLogin.loginToCloud(UnityService.this.unitySettings.userName,
                                UnityService.this.unitySettings.password, UnityService.this.companyName);
                        UnityService.this.netState = netStates.STATE_CLOUD_WAIT;
                        continue;
                    case STATE_BONJOUR_WAIT:
                        // Each pass waits up to 100 ms on the multicast socket and then naps 50
                        // ms. After 3 s without a reply the attempt fails with result 6.
                        getMulticastData();
                        if (serverFound) {
                            closeMulticastSocket();
                            UnityService.this.netState = netStates.STATE_OPEN_SOCKET;
                            continue;
                        }
                        if (elapsedRealtime - bonjourTime > 3000L) {
                            UnityService.this.loginResult = 6;
                            closeMulticastSocket();
                            UnityService.this.netState = netStates.STATE_AUTO_MANUAL_LOGIN;
                            continue;
                        }
                        nap(50L);
                        continue;
                    case STATE_OPEN_SOCKET:
                        {
                            // Starts the 5-second budget that the hello waits and the login wait
                            // share.
                            UnityService.this.baseLoginTime = elapsedRealtime;
                            if (openSocket()) {
                                UnityService.this.netState = netStates.STATE_SEND_HELLO;
                                socketOpen = true;
                                continue;
                            }
                            // Result 6 covers both a missing network and a socket that fails to
                            // open.
                            UnityService.this.loginResult = 6;
                            closeSocket();
                            UnityService.this.netState = netStates.STATE_AUTO_MANUAL_LOGIN;
                            nap(100L);
                            continue;
                        }
                    case STATE_SEND_HELLO:
                        // helloTime spaces the hello resends 500 ms apart.
                        UnityService.this.helloTime = elapsedRealtime;
                        sendHello();
                        UnityService.this.netState = netStates.STATE_WAIT_FOR_HELLO;
                        continue;
                    case STATE_WAIT_FOR_HELLO:
                        // The hello is sent again every 500 ms until a reply arrives or 5 s have
                        // passed since the socket opened.
                        if (elapsedRealtime - UnityService.this.baseLoginTime >= 5000L) {
                            UnityService.this.loginResult = 6;
                            closeSocket();
                            UnityService.this.netState = netStates.STATE_AUTO_MANUAL_LOGIN;
                            continue;
                        }
                        // After 1.8 s on the local address, direct mode with both addresses
                        // switches to the public one without restarting the 5-second budget. If
                        // the public address does not resolve, tryBothDirect is dropped and the
                        // local attempt simply continues.
                        if (elapsedRealtime - UnityService.this.baseLoginTime >= 1800L) {
                            // the local address did not answer in time, switch to the public one
                            if (UnityService.this.discoveryType == discoveryTypes.discoveryDirect
                                    && UnityService.this.tryBothDirect) {
                                if (!UnityService.this.isWiFi && !UnityService.this.isConnected) {
                                    UnityService.this.loginResult = 8;
                                    UnityService.this.netState = netStates.STATE_AUTO_MANUAL_LOGIN;
                                    continue;
                                }
                                try {
                                    UnityService.this.activeIPAddress = InetAddress.getByName(InetAddress.getByName(UnityService.this.directIPAddress)
                                            .getHostAddress());
                                    UnityService.this.activePort = UnityService.this.directPort;
                                    if (UnityService.this.activePort == 0) {
                                        UnityService.this.activePort = DEFAULT_PORT;
                                    }
                                    UnityService.this.directIPAddressIsValid = true;
                                    UnityService.this.netState = netStates.STATE_SEND_HELLO_2;
                                    continue;
                                } catch (UnknownHostException e) {
                                    UnityService.this.tryBothDirect = false;
                                    continue;
                                }
                            }
                            if (elapsedRealtime - UnityService.this.helloTime >= 500L) {
                                UnityService.this.netState = netStates.STATE_SEND_HELLO;
                            }
                            continue;
                        }
                        if (elapsedRealtime - UnityService.this.helloTime >= 500L) {
                            UnityService.this.netState = netStates.STATE_SEND_HELLO;
                        }
                        continue;
                    // Second hello phase, against the public address, with the same 500 ms resend
                    // and the same overall 5 s limit.
                    case STATE_SEND_HELLO_2:
                        UnityService.this.helloTime = elapsedRealtime;
                        sendHello();
                        UnityService.this.netState = netStates.STATE_WAIT_FOR_HELLO_2;
                        continue;
                    case STATE_WAIT_FOR_HELLO_2:
                        if (elapsedRealtime - UnityService.this.baseLoginTime >= 5000L) {
                            UnityService.this.loginResult = 6;
                            closeSocket();
                            UnityService.this.netState = netStates.STATE_AUTO_MANUAL_LOGIN;
                            continue;
                        }
                        if (elapsedRealtime - UnityService.this.helloTime >= 500L) {
                            UnityService.this.netState = netStates.STATE_SEND_HELLO_2;
                        }
                        continue;
                    // The key goes out unencrypted and the login follows at once. SendDataToServer
                    // already encrypts that login, because serverConnectionIsEncrypted was set
                    // when the key was received.
                    case STATE_SEND_PUBLIC_KEY:
                        sendPublicKey();
                        UnityService.this.netState = netStates.STATE_SEND_LOGIN;
                        continue;
                    case STATE_SEND_LOGIN:
                        loginTime = elapsedRealtime;
                        sendLoginMessage();
                        UnityService.this.netState = netStates.STATE_LOGIN_WAIT;
                        continue;
                    case STATE_LOGIN_WAIT:
                        // The login is sent again every 500 ms while waiting, within the same 5 s
                        // budget.
                        if (elapsedRealtime - UnityService.this.baseLoginTime >= 5000L) {
                            UnityService.this.loginResult = 6;
                            closeSocket();
                            UnityService.this.netState = netStates.STATE_AUTO_MANUAL_LOGIN;
                            continue;
                        }
                        if (elapsedRealtime - loginTime >= 500L) {
                            UnityService.this.netState = netStates.STATE_SEND_LOGIN;
                        }
                        continue;
                    case STATE_RUNNING:
                        // Encrypted connections fetch the user list over UDP, and an unfinished
                        // list is requested again 5 s after its last segment or request.
                        if (UnityService.this.serverConnectionIsEncrypted && UnityService.this.lastUserListUDPData != 0L
                                && elapsedRealtime - UnityService.this.lastUserListUDPData >= 5000L) {
                            sendUserListRequest();
                        }
                        // Any error in a socket send or receive triggers a reconnect.
                        if (socketError) {
                            closeSocket();
                            socketError = false;
                            UnityService.this.netState = netStates.STATE_AUTO_MANUAL_LOGIN;
                            continue;
                        }
                        if (UnityService.this.userDisabled) {
                            UnityService.this.userDisabled = false;
                            closeSocket();
                            UnityService.this.netState = netStates.STATE_AUTO_MANUAL_LOGIN;
                            continue;
                        }
                        // Without continuous retry, 15 s of silence drops back to the login
                        // decision; with it, silence alone does not leave this state. A forced
                        // re-login also ends connection lost, resets audio and clears
                        // hasLoggedInThisSession, so the login decision applies its normal checks.
                        if (!UnityService.this.continuousRetry && elapsedRealtime - lastReceiveTime >= 15000L
                                || UnityService.this.forceToLoginDueToConnectionLost) {
                            if (UnityService.this.forceToLoginDueToConnectionLost) {
                                UnityService.this.inConnectionLost = false;
                                UnityService.this.connectionLostMute = false;
                                UnityService.this.sendActivityMessage(true, 59, 0, 0);
                                UnityService.doAudioReset.set(true);
                                UnityService.this.forceToLoginDueToConnectionLost = false;
                                UnityService.this.hasLoggedInThisSession = false;
                            }
                            closeSocket();
                            UnityService.this.netState = netStates.STATE_AUTO_MANUAL_LOGIN;
                        }
                        continue;
                    default:
                        continue;
                }
            }
        }

        /**
         * Audio thread. It starts and stops the engine to follow captureThreadEnabled and
         * doAudioReset, turns talk requests into isTalking, sends keepalives, times out the tally,
         * call and private-message displays, reports gate changes, and encodes and sends
         * microphone packets. It runs until running is cleared and then stops the audio.
         */
        class MicRunnable implements Runnable {
            public volatile boolean running = true;

            @Override
            public void run() {
                long tid = Thread.currentThread().getId();
                Thread.currentThread().setName("SMT-" + tid + "-"+ networkHandlerCount);
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                Log.d("UBT", "Started mic thread successfully");

                long threadIdCheck = -1;

                while (running) {
                    long newTid = Thread.currentThread().getId();

                    if (threadIdCheck == -1) {
                        Log.e("UBT", "Setting Mic thread to " + newTid +
                                " - " + Thread.currentThread());
                        threadIdCheck = newTid;
                    } else if (threadIdCheck != newTid) {
                        Log.e("UBT", "Mic thread ID is " + threadIdCheck +
                                " but we got thread ID " + newTid + " - " + Thread.currentThread());
                        nap(10);
                        continue;
                    }

                    long now = SystemClock.elapsedRealtime();

                    // Engine control, one step per pass. With capture off the engine is stopped.
                    // With capture on it is started if not started, restarted if it dropped out on
                    // its own, and on a reset request stopped, with code 35 sent and the flag
                    // cleared, so a later pass starts it again.
                    if (captureThreadEnabled.get() == false) {
                        if (audioInitialized.get() || LOWLATENCY.IsAudioInitialized()) {
                            stopAudio();
                        }
                    } else if (audioInitialized.get() == false) {
                        startAudio();
                    } else if (LOWLATENCY.IsAudioInitialized() == false) {
                        stopAudio();
                        startAudio();
                    } else if (doAudioReset.get()) {
                        stopAudio();

                        sendActivityMessage(false, 35, 0, 0);
                        doAudioReset.set(false);
                        nap(10);
                        continue;
                    }

                    // In constant talk mode a stop request only clears private targeting; talking
                    // itself goes on.
                    if (constantTalkMode == true) {
                        if (requestState == requestStates.startTalking ||
                                requestState == requestStates.startTalkingRemote) {
                            if (isTalking == false) {
                                requestState = requestStates.noRequest;
                                encodeSampleOffset = 0;
                                beepTime = 0;
                                lastNonSilence = now;
                                firstTransmitData = true;
                                isTalking = true;
                            }
                        } else if (requestState == requestStates.stopTalking) {
                            requestState = requestStates.noRequest;
                            if (privateAudio == true) {
                                privateAudio = false;
                                synchronized (privateAudioLock) {
                                    try {
                                        privateUser = "".getBytes("UTF-8");
                                    } catch (UnsupportedEncodingException uee) {
                                    }
                                }
                            }
                        }
                    } else {
                        // Start requests are consumed only when not already talking, and stop
                        // requests only when talking. Otherwise they stay pending.
                        if (requestState == requestStates.startTalking ||
                                requestState == requestStates.startTalkingRemote) {
                            if (isTalking == false) {
                                requestState = requestStates.noRequest;
                                encodeSampleOffset = 0;
                                beepTime = 0;
                                lastNonSilence = now;
                                firstTransmitData = true;
                                isTalking = true;
                            }
                        } else if (requestState == requestStates.stopTalking
                                || requestState == requestStates.stopTalkingRemote) {
                            if (isTalking == true) {
                                requestState = requestStates.noRequest;
                                // A boop marks the end of a talk when beeps are enabled and a
                                // headset is present.
                                if (beepWhileTalking == true &&
                                        (headsetOn == true || bluetoothHeadsetOn == true)) {
                                    LOWLATENCY.StartBoop();
                                }
                                activeDucking = false;
                                isTalking = false;
                                lastNonSilence = 0;
                            }
                        }
                    }

                    // A keepalive goes out after one second without any send while running, at
                    // once when forced, and on every pass while an unlatch is pending. That
                    // pending state lasts at most 1 s.
                    if ((socket != null && now - lastSendTime >= 1000 &&
                            netState == netStates.STATE_RUNNING) ||
                            forceKeepalive || requestingUnlatch) {
                        forceKeepalive = false;
                        sendKeepalive();
                    }

                    if (requestingUnlatch) {
                        if (now - lastUnlatchTime >= 1000) {
                            requestingUnlatch = false;
                        }
                    }

                    // The tally, call and private-message displays time out after 2 s, 500 ms and
                    // 500 ms without a refresh.
                    if (receivingTally > 0) {
                        if (now - lastTallyTime >= 2000) {
                            receivingTally = 0;
                            sendActivityMessage(true, 36,
                                    receivingTally, 0);
                        }
                    }

                    if (beingCalled) {
                        if (now - lastCalledTime >= 500) {
                            beingCalled = false;
                            sendActivityMessage(true, 37, 0, 0);
                        }
                    }

                    if (beingPrivateMessaged) {
                        if (now - lastAudioTime >= 500) {
                            beingPrivateMessaged = false;
                            sendActivityStringsToActivity(activityMessenger,
                                    43, 0, 0,
                                    "", "", "", "", "", "");
                            sendActivityStringsToActivity(userMessenger,
                                    43, 0, 0,
                                    "", "", "", "", "", "");
                        }
                    }

                    // State flags are pushed on every pass, even while the engine is down.
                    LOWLATENCY.SetStateFlags(isLatched, isTalking, muteHeadset, serverFound,
                        constantTalkMode, unitySettings.noiseGateThreshold);

                    // Nothing is captured until the engine is up; such a pass naps 50 ms.
                    if (audioInitialized.get() == false || LOWLATENCY.IsAudioInitialized() == false) {
                        nap(50);
                        continue;
                    }

                    // A beep sounds every 15 s while talking. The first one comes at talk start,
                    // because beepTime was reset to 0.
                    if (isTalking) {
                        if (now - beepTime > 15000) {
                            beepTime = now;
                            if (beepWhileTalking == true &&
                                    (headsetOn == true || bluetoothHeadsetOn == true)) {
                                LOWLATENCY.StartBeep();
                            }
                        }
                    } else {
                        // Idle passes nap 1 ms. Passes while talking run without a nap.
                        nap(1);
                    }

                    boolean fastGate, slowGate;
                    // Bit 0x01 is the fast gate and bit 0x02 the slow gate.
                    int gates = LOWLATENCY.GetNoiseGates();
                    fastGate = (gates & 0x01) > 0?true:false;
                    slowGate = (gates & 0x02) > 0?true:false;

                    if (noiseGateOpenFast != fastGate) {
                        noiseGateOpenFast = fastGate;

                        if (noiseGateOpenFast == true) {
                            // Fast gate changes go only to the volume screen, with the transmit
                            // mask in use when the gate opens.
                            int entireTxMask = tempTransmitMask > 0 ? tempTransmitMask : unitySettings.transmitMask;
                            sendVolumeActivityMessage(50, entireTxMask, 0);
                        } else {
                            sendVolumeActivityMessage(50, 0, 0);
                        }
                    }

                    // forceNoiseGate resends the slow gate state after mask or group changes even
                    // when the gate itself did not change.
                    if ((noiseGateOpen != slowGate) || (forceNoiseGate)) {
                        forceNoiseGate = false;
                        noiseGateOpen = slowGate;

                        if (noiseGateOpen == true) {
                            // An open slow gate reports the channels being talked to: 0 for
                            // private talk, the temporary mask if set, otherwise the stored mask.
                            if (privateAudio) {
                                sendActivityMessage(true, 51, 0x00, 0);
                            } else if (tempTransmitMask > 0) {
                                sendActivityMessage(true, 51, tempTransmitMask, 0);
                            } else {
                                int entireTxMask = unitySettings.transmitMask;
                                if (unitySettings.activeGroup >= 0 && unitySettings.activeGroup < 64) {
                                    // Virtual channels outside the active group's six are found by
                                    // clearing those six from a copy of the transmit array. For
                                    // example, group channel 0 mapped to virtual 3 clears bit 3 of
                                    // byte 0.
                                    byte []complementArray = new byte[16];
                                    System.arraycopy(virtualTransmitMaskArray, 0, complementArray, 0, 16);

                                    for (int ch = 0; ch < 6; ch++) {
                                        int virt = groupAndChannelToVirtual[unitySettings.activeGroup][ch];
                                        if (virt >= 0) {
                                            byte posByte = (byte) (1 << (virt % 8));
                                            complementArray[virt / 8] &= ~posByte;
                                        }
                                    }

                                    // 0x40 is added to the mask reported to the activity when a
                                    // byte of that remainder still has a bit set.
                                    for (int i = 0; i < 16; i++) {
                                        if (complementArray[i] != 0) {
                                            entireTxMask |= 0x40;
                                            break;
                                        }
                                    }
                                }
                                sendActivityMessage(true, 51, entireTxMask, 0);
                            }
                        } else {
                            sendActivityMessage(true, 51, 0, 0);
                        }
                    }

                    // Outgoing audio is a 21-byte header, then an extension, then the encoded
                    // audio. The extension is a length byte plus the name for private talk, or 17
                    // bytes of virtual mask in protected mode. The extension length is passed to
                    // the engine, and the send size is sent + 21 + extensionLength.
                    int rtpOffset = 21, extensionLength = 0;
                    if (privateAudio == true) {
                        synchronized (privateAudioLock) {
                            extensionLength = privateUser.length + 1;
                        }
                    } else if (hasUnityProtect == true) {
                        extensionLength = 17;
                    }

                    int sent = LOWLATENCY.GetAndCompressMicAudio(sendBuffer, firstTransmitData, extensionLength);

                    if (sent > 0) {
                        // Packet type is 5 for private talk, 9 in protected mode and 2 otherwise.
                        int payloadType = 2;

                        if (privateAudio == true) {
                            payloadType = 5;
                        } else if (hasUnityProtect == true) {
                            payloadType = 9;
                        }

                        // The header clears bytes 15 to 20, so the volume and masks are written
                        // after it.
                        buildRTPHeader(outputSequence, SystemClock.elapsedRealtime(), 0, payloadType, 0, sendBuffer);
                        sendBuffer[15] = unitySettings.programVolume;
                        sendBuffer[18] = (byte)(tempTransmitMask > 0?tempTransmitMask: unitySettings.transmitMask);
                        sendBuffer[17] = unitySettings.receiveMask;

                        // The first packet of a talk burst carries 0x80 in byte 16.
                        if (firstTransmitData == true) {
                            sendBuffer[16] |= 0x80;
                            firstTransmitData = false;
                        }

                        if (activeDucking == true) {
                            sendBuffer[16] |= 0x10;
                            sendBuffer[16] |= 0x40;
                        }

                        if (requestingUnlatch == true) {
                            sendBuffer[16] |= 0x20;
                        }

                        if (privateAudio == true) {
                            // The name and its length are read under the lock, so they match even
                            // if the handler replaces the name at the same time.
                            synchronized (privateAudioLock) {
                                sendBuffer[21] = (byte) privateUser.length;
                                System.arraycopy(privateUser, 0, sendBuffer, 22, privateUser.length);
                            }
                        } else if (hasUnityProtect == true) {
                            // 0x10 is 16, the length of the virtual transmit mask that follows.
                            // With the length byte this makes the 17-byte extension.
                            sendBuffer[21] = 0x10;

                            if (tempTransmitMask != 0) {
                                // Unity protect is active on this user and we're only transmitting to one panel
                                // Translate the bit mask to the virtual channel number instead of transmit all

                                // Clear the previous virtual mask
                                for (int i = 0; i < tempTransmitMaskArray.length; i++)
                                    tempTransmitMaskArray[i] = 0;

                                // Same single-channel mapping as in sendKeepalive: only the first
                                // selected channel is sent, as one virtual bit.
                                int checkBit = 0x01;
                                for (int ch = 0; ch < 6; ch++, checkBit <<= 1) {
                                    if (unitySettings.activeGroup < 0 || unitySettings.activeGroup >= 64)
                                        break;

                                    if ((tempTransmitMask & checkBit) == 0)
                                        continue;

                                    int virt = groupAndChannelToVirtual[unitySettings.activeGroup][ch];
                                    if (virt >= 0) {
                                        byte posByte = (byte) (1 << (virt % 8));
                                        tempTransmitMaskArray[virt / 8] = posByte;
                                    }
                                    break;
                                }

                                System.arraycopy(tempTransmitMaskArray, 0, sendBuffer, 22,
                                        tempTransmitMaskArray.length);
                            } else {
                                System.arraycopy(virtualTransmitMaskArray, 0, sendBuffer, 22,
                                        virtualTransmitMaskArray.length);
                            }
                        }

                        // Bytes 19 to 20 carry the encoded audio length, low byte first. The
                        // extension is not counted.
                        sendBuffer[19] = (byte) BASS.Utils.LOBYTE(BASS.Utils.LOWORD(sent));
                        sendBuffer[20] = (byte) BASS.Utils.HIBYTE(BASS.Utils.LOWORD(sent));

                        SendAudioDataToServer(sendBuffer, sent + rtpOffset + extensionLength);

                        // The sequence wraps after 65535, matching its 16-bit field.
                        if (++outputSequence > 0xffff) {
                            outputSequence = 0;
                        }
                    }
                }

                // Leaving the loop stops the audio, whatever state it was in.
                stopAudio();
                Log.d("UBT", "Exiting mic thread");
            }
        };

        /**
         * Receives datagrams while socketOpen is set and queues each one in the next ring slot for
         * the network loop. When the ring is full the datagram is dropped with a log line. Without
         * an open socket it naps 5 ms between checks.
         */
        class SocketRunnable implements Runnable {
            boolean gotData;
            int thisRead;
            public volatile boolean running = true;

            @Override
            public void run() {
                long tid = Thread.currentThread().getId();
                Thread.currentThread().setName("SST-" + tid + "-"+ networkHandlerCount);
                Log.d("UBT", "Socket thread id is " + tid +
                        " - " + Thread.currentThread());
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

                while (running) {
                    if (socketOpen == true) {
                        try {
                            gotData = true;
                            // With timeout 0 this waits until a datagram arrives or the socket is
                            // closed. A close makes it throw, which marks socketError.
                            socket.receive(packet);
                            thisRead = packet.getLength();
                        } catch (SocketTimeoutException ste) {
                            gotData = false;
                        } catch (PortUnreachableException pue) {
                            socketError = true;
                            gotData = false;
                        } catch (IOException ioe) {
                            socketError = true;
                            gotData = false;
                        } catch (Exception e) {
                            socketError = true;
                            gotData = false;
                        }

                        if (gotData == true && thisRead > 0) {
                            // ringHead is advanced only after the data and length are stored in
                            // the slot.
                            int localHead = ringHead;
                            int localTail = ringTail;
                            int newHead = (localHead + 1) % MAX_RING_BUFS;

                            // The ring is full when the next head would equal the tail, so at most
                            // 199 datagrams wait.
                            if (newHead != localTail) {
                                System.arraycopy(
                                        datagramBuffer,
                                        0,
                                        ringBuffer[localHead],
                                        0,
                                        thisRead);

                                ringBufferSize[localHead] = thisRead;
                                ringHead = newHead;
                            } else {
                                Log.d("Unity Svc", "Ran out of room in ring buffer!");
                            }
                        } else {
                            nap(1);
                        }
                    } else {
                        nap(5);
                    }
                }

                Log.d("UBT", "Exiting socket thread");
            }
        };
    }

    /**
     * Tells the network loop to stop and waits up to about one second, 10 × 100 ms, for it to
     * clear shutDown. Then it releases the media session and receivers and leaves the foreground.
     * If the loop never started, shutDown stays set and the full second is spent.
     */
    @Override
    public void onDestroy() {
        Log.d("Unity Svc", "Service onDestroy");
        shutDown = true;
        for (int i = 0; i < 10; i++) {
            if (shutDown) SystemClock.sleep(100);
        }

        super.onDestroy();

        if (mediaSessionCompat != null) mediaSessionCompat.release();

        if (receiverRegistered) unregisterReceiver(remoteButtonReceiver);

        // unregisterReceiver throws for a receiver that is not registered; those errors are
        // ignored.
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(headsetReceiver);
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(BTReceiver);
        } catch (Exception e) {
        }

        stopForeground(true);
    }

    /**
     * Every client binds to the same messenger and identifies itself by the register message it
     * sends.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return serviceMessenger.getBinder();
    }

    /**
     * Builds one Bundle with the user's masks, volumes, labels, group and mask arrays and sends it
     * as code 14 (MSG_REPORT_STATE) to the activity and to the volume screen, whichever are
     * registered. Both receive the same Bundle.
     */
    public void sendActivityStatus() {
        if (activityMessenger == null && volumeMessenger == null) return; // nobody home

        Bundle data = new Bundle();
        data.putByte("transmitMask", unitySettings.transmitMask);
        data.putByte("receiveMask", unitySettings.receiveMask);
        data.putByte("allowedTransmitMask", unitySettings.allowedTransmitMask);
        data.putByte("allowedReceiveMask", unitySettings.allowedReceiveMask);
        data.putByte("programVolume", unitySettings.programVolume);
        data.putInt("micVolumedB", unitySettings.micVolumedB);
        data.putInt("noiseGateThreshold", unitySettings.noiseGateThreshold);
        data.putInt("connectionLostVolume", unitySettings.connectionLostVolume);
        data.putBoolean("isAdmin", unitySettings.isAdmin);
        data.putString("userName", unitySettings.userName);
        data.putString("password", unitySettings.password);
        data.putString("userLabel", unitySettings.userLabel);
        data.putString("channel1Label", unitySettings.channel1Label);
        data.putString("channel2Label", unitySettings.channel2Label);
        data.putString("channel3Label", unitySettings.channel3Label);
        data.putString("channel4Label", unitySettings.channel4Label);
        data.putString("channel5Label", unitySettings.channel5Label);
        data.putString("channel6Label", unitySettings.channel6Label);
        data.putString("channel1Abbreviation", unitySettings.channel1Abbreviation);
        data.putString("channel2Abbreviation", unitySettings.channel2Abbreviation);
        data.putString("channel3Abbreviation", unitySettings.channel3Abbreviation);
        data.putString("channel4Abbreviation", unitySettings.channel4Abbreviation);
        data.putString("channel5Abbreviation", unitySettings.channel5Abbreviation);
        data.putString("channel6Abbreviation", unitySettings.channel6Abbreviation);
        data.putInt("activeGroup", unitySettings.activeGroup);
        data.putByte("priorityMask", unitySettings.priorityMask);
        data.putBoolean("isTalking", isTalking);
        data.putBoolean("noiseGate", noiseGateOpenFast);
        // The enum ordinal is sent here. MSG_TRY_LOGIN reads connectionType back as 0 bonjour, 1
        // direct and 2 cloud.
        data.putInt("discoveryType", discoveryType.ordinal());
        data.putBoolean("hasUnityProtect", hasUnityProtect);

        data.putByteArray("transmitMaskArray", unitySettings.transmitMaskArray);
        data.putByteArray("receiveMaskArray", unitySettings.receiveMaskArray);
        data.putByteArray("priorityMaskArray", unitySettings.priorityMaskArray);
        data.putByteArray("stickyTransmitArray", unitySettings.stickyTransmitArray);
        data.putByteArray("stickyReceiveArray", unitySettings.stickyReceiveArray);
        data.putIntArray("plVolumeArray", unitySettings.plVolumeArray);

        if (activityMessenger != null) {
            Message msg = Message.obtain(null, 14, 0, 0);
            msg.replyTo = serviceMessenger;
            msg.setData(data);
            try {
                activityMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // always send to volume messenger
        if (volumeMessenger != null) {
            Message msg = Message.obtain(null, 14, 0, 0);
            msg.replyTo = serviceMessenger;
            msg.setData(data);
            try {
                volumeMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends code 24 (MSG_PERFORM_LOGIN) with the reason code in arg1 and the current credentials
     * and addresses to one screen only: the login screen if registered, else the user screen, else
     * the activity.
     */
    public void sendLoginStrings(int loginResult, String companyName, discoveryTypes connType) {
        if (activityMessenger != null || loginMessenger != null || userMessenger != null) {
            Message msg = Message.obtain(null, 24, loginResult, 0);
            msg.replyTo = serviceMessenger;
            Bundle data = new Bundle();
            data.putString("userName", unitySettings.userName);
            data.putString("userPassword", unitySettings.password);
            data.putString("companyName", companyName);
            data.putString("directIPAddress", directIPAddress);
            data.putString("directIPAddressLocal", directIPAddressLocal);
            data.putInt("directPort", directPort);
            data.putInt("directPortLocal", directPortLocal);
            data.putInt("connectionType", connType.ordinal());

            msg.setData(data);
            try {
                if (loginMessenger != null) loginMessenger.send(msg);
                else if (userMessenger != null) userMessenger.send(msg);
                else activityMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends one message with up to three string extras to the given messenger, and drops it when
     * the messenger is null. Callers pass empty keys when only the arguments matter.
     */
    public void sendActivityStringsToActivity(Messenger messenger, int what, int arg1, int arg2,
                                              String key1, String data1,
                                              String key2, String data2,
                                              String key3, String data3) {
        if (messenger == null) return;

        Message msg = Message.obtain(null, what, arg1, arg2);
        msg.replyTo = serviceMessenger;
        Bundle data = new Bundle();

        data.putString(key1, data1);
        data.putString(key2, data2);
        data.putString(key3, data3);

        msg.setData(data);
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void sendActivityStrings(boolean toActivityOnly, int what, int arg1, int arg2,
                                    String key1, String data1,
                                    String key2, String data2,
                                    String key3, String data3) {
        if (toActivityOnly && activityMessenger == null) return;

        if (activityMessenger != null || loginMessenger != null || userMessenger != null) {

            Message msg = Message.obtain(null, what, arg1, arg2);
            msg.replyTo = serviceMessenger;
            Bundle data = new Bundle();

            data.putString(key1, data1);
            data.putString(key2, data2);
            data.putString(key3, data3);

            msg.setData(data);
            try {
                if (!toActivityOnly && loginMessenger != null) loginMessenger.send(msg);
                else if (userMessenger != null) userMessenger.send(msg);
                else activityMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Routes one message to a single screen. With toActivityOnly an activity must be registered,
     * but a registered user screen still takes precedence. Otherwise the login screen comes first,
     * then the user screen, then the activity. Nothing is sent when no screen is registered.
     */
    public void sendActivityMessage(boolean toActivityOnly, int what, int arg1, int arg2) {
        if (toActivityOnly && activityMessenger == null) return;

        if (activityMessenger != null || loginMessenger != null || userMessenger != null) {
            Message m = Message.obtain(null, what, arg1, arg2);
            m.replyTo = serviceMessenger;
            try {
                if (!toActivityOnly && loginMessenger != null) loginMessenger.send(m);
                else if (userMessenger != null) userMessenger.send(m);
                else activityMessenger.send(m);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Goes to the volume screen only; used for fast gate changes.
     */
    public void sendVolumeActivityMessage(int what, int arg1, int arg2) {
        if (volumeMessenger == null) return;

        Message m = Message.obtain(null, what, arg1, arg2);
        m.replyTo = serviceMessenger;
        try {
            volumeMessenger.send(m);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes connection and program feed values back into shared preferences as strings, in the
     * numbering loadPreferences reads: 1 bonjour, 2 direct, 3 cloud.
     */
    private void saveSubsetOfPreferences() {
        SharedPreferences mPrefs = PreferenceManager.
                getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor prefsPrivateEditor = mPrefs.edit();

        if (discoveryType == discoveryTypes.discoveryDirect) {
            prefsPrivateEditor.putString("discoveryType", "2");
        } else if (discoveryType == discoveryTypes.discoveryCloud) {
            prefsPrivateEditor.putString("discoveryType", "3");
        } else {
            prefsPrivateEditor.putString("discoveryType", "1");
        }
        prefsPrivateEditor.putString("companyName", companyName);
        prefsPrivateEditor.putString("ipAddress", directIPAddress);
        prefsPrivateEditor.putString("directPort", Integer.toString(directPort));
        prefsPrivateEditor.putString("ipAddressLocal", directIPAddressLocal);
        prefsPrivateEditor.putString("directPortLocal", Integer.toString(directPortLocal));
        prefsPrivateEditor.putString("pfOption", Integer.toString(pfOption));
        prefsPrivateEditor.putString("pfList", pfList);
        prefsPrivateEditor.putString("pfNumber", Integer.toString(pfNumber));

        // commit() writes synchronously on the calling thread.
        prefsPrivateEditor.commit();
    }

    /**
     * Pushes program feed and volume values into the engine, then serializes the whole
     * UnitySettings object to the private file unitysettings, replacing its contents. Write errors
     * are ignored.
     */
    public void saveSystemSettings() {
        if (unitySettings == null)
            return;

        LOWLATENCY.SetPFAndVolumes(pfOption, splitPF, unitySettings.micVolumedB, sidetoneLeveldB);

        FileOutputStream fos = null;
        ObjectOutputStream out = null;
        try {
            fos = getApplicationContext().openFileOutput("unitysettings", Context.MODE_PRIVATE);
            out = new ObjectOutputStream(fos);
            out.writeObject(unitySettings);
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            try {
                if (out != null) out.close();
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Loads UnitySettings from the private file. A missing, unreadable or undeserializable file
     * leaves a fresh UnitySettings instead, so unitySettings is non-null afterwards.
     */
    public void getSystemSettings() {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = getApplicationContext().openFileInput("unitysettings");
            ois = new ObjectInputStream(fis);
            unitySettings = (UnitySettings) ois.readObject();
        } catch (FileNotFoundException e) {
            // a non-existent file is okay, we'll create on first save.
        } catch (IOException e) {
            // non-fatal: settings not read here are lost until the next save,
            // but the service can still function.
        } catch (ClassNotFoundException e) {
        }
        finally {
            try {
                if (ois != null) ois.close();
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
            }
            // make sure this is set to something in case the file was corrupt or missing
            if (null == unitySettings)
                unitySettings = new UnitySettings();
        }
    }

    /**
     * Records the server just logged in to through LastLoginHelper. The entry is named by the
     * server name from the login reply or, failing that, by discovery mode: the bonjour label,
     * host:port for direct (for example host:20101), or the cloud label with the company. Direct
     * mode without an address and cloud mode without a company record nothing.
     */
    private void SaveLastLoginInfo() {
        String serverStr;
        if ((serverName != null) && (serverName.length() != 0)) serverStr = serverName;
        else {
            if (discoveryType == discoveryTypes.discoveryBonjour) {
                serverStr = getResources().getString(R.string.Bonjour);
            } else if (discoveryType == discoveryTypes.discoveryDirect) {
                if ((directIPAddress == null) || (directIPAddress.length() == 0)) return;
                serverStr = String.format("%s:%d", directIPAddress, directPort);
            } else { // cloud
                if ((companyName == null) || (companyName.length() == 0)) return;
                serverStr = String.format("%s - %s",
                        getResources().getString(R.string.Cloud), companyName);
            }
        }
        LastLoginHelper lastLoginHelper = new LastLoginHelper(getApplicationContext());
        lastLoginHelper.NewPossibleServerEntry(serverStr, unitySettings.userName,
                unitySettings.password, companyName,
                directIPAddress, directIPAddressLocal, directPort, directPortLocal,
                discoveryType, unitySettings, pfNumber);
    }

    /**
     * Example: bytes 0x00 0x00 0x01 0x2C at pos give 300. A null array also gives -1.
     */
    public static final int byteArrayToInt(byte[] bytes, int pos) {
        // big-endian read of four bytes; -1 when they are not all there
        if (bytes == null) return 0xFFFFFFFF;
        if ((bytes.length - pos) >= 4) {
            return ((bytes[pos] & 0xff) << 24) + ((bytes[pos + 1] & 0xff) << 16)
                    + ((bytes[pos + 2] & 0xff) << 8) + (bytes[pos + 3] & 0xff);
        }
        return 0xFFFFFFFF;
    }

    /**
     * Null text also returns the default, because Integer.parseInt throws NumberFormatException
     * for null. Surrounding spaces make the text fail to parse.
     */
    public static int parseIntWithDefault(String text, int defaultValue) {
        try {
            return Integer.parseInt(text);
        } catch (java.lang.NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Runs on the thread that created serviceMessenger, which is the main thread because that
     * field is set up with the service. Most messages only update settings or set flags for the
     * network loop and mic thread instead of acting on the network themselves.
     */
    class IncomingHandler extends Handler {
        /**
         * Sends an HTTP GET to the server's notify path on a new thread, with 10 s connect and
         * read timeouts. It waits only for the status code and ignores the response and any I/O
         * error.
         */
        public void notifyRemoteUser(InetAddress inetAddr, final int port, final String tellUser,
                                     final String fromUser, final String toCompany) {
            // InetAddress.toString() gives the host name, a slash, then the address. With no host
            // name held it begins with the slash, which completes the http:/ prefix below.
            final String serverAddress = inetAddr.toString();

            Thread thr = new Thread() {
                @Override
                public void run() {
                    Thread.currentThread().setName("Svc Background Thread");
                    Log.d("UBT", "Background thread id is " + Thread.currentThread().getId() +
                            " - " + Thread.currentThread());

                    try {
                        URL notifyUrl;
                        if (toCompany != null && toCompany.length() > 0) {
                            notifyUrl = new URL(String.format("http:/%s:%d/notify?user=%s&from=%s&company=%s",
                                    serverAddress, port, tellUser, fromUser, Uri.encode(toCompany)));
                        } else {
                            notifyUrl = new URL(String.format("http:/%s:%d/notify?user=%s&from=%s",
                                    serverAddress, port, tellUser, fromUser));
                        }
                        HttpURLConnection conn = (HttpURLConnection) notifyUrl.openConnection();
                        conn.setConnectTimeout(10000);
                        conn.setReadTimeout(10000);
                        // Only the request matters; the response is not read
                        conn.getResponseCode();
                    } catch (IOException e) {
                    }
                }
            };
            thr.start();
        }

		/**
		 * Handles one client message at a time on the handler's thread.
		 */
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// activity registers and starts the network thread
			case MSG_REGISTER_CLIENT:
				// replyTo becomes the activity messenger. The network handler and its thread are
				// created only once; later registrations only replace the messenger.
				activityMessenger = msg.replyTo;
				if (networkHandler == null) {
					networkHandler = new HandleNetwork();
					Thread thread = new Thread(networkHandler);
					thread.start();
				}
				else {
					Log.d("Unity Svc","NOT Creating network handler");
				}
				break;
				
			case MSG_UNREGISTER_CLIENT:
				activityMessenger = null;
				break;
				
			// The status Bundle is built by the loop on its next pass.
			case MSG_REPORT_STATE:
				needsActivityStatus = true;
				break;
				
			case MSG_NEW_PREFERENCES:
				needNewPreferences = true;
				break;
				
			// login request: credentials and connection settings
			case MSG_TRY_LOGIN:
				// Credentials go to the serialized settings (save) and connection values to shared
				// preferences (saveSubset). Each is written only if something changed.
				boolean save = false;
				boolean saveSubset = false;
				String uname = msg.getData().getString("userName");
				if (uname != null && unitySettings.userName.equals(uname) == false) {
					unitySettings.userName = msg.getData().getString("userName");
					save = true;
				}
				String uPass = msg.getData().getString("userPassword");
				if (uPass != null && unitySettings.password.equals(uPass) == false) {
					unitySettings.password = msg.getData().getString("userPassword");
					save = true;
				}
				String comp = msg.getData().getString("companyName");
				if (comp != null && companyName.equals(comp) == false) {
					companyName = comp;
					saveSubset = true;
				}
				String pDirectIPAddress = msg.getData().getString("directIPAddress");
				if (pDirectIPAddress != null && directIPAddress.equals(pDirectIPAddress) == false) {
					directIPAddress = pDirectIPAddress;
					saveSubset = true;
				}
				// getInt returns 0 for a missing port, which the > 0 test ignores.
				int pDirectPort = msg.getData().getInt("directPort");
				if (pDirectPort > 0 && pDirectPort != directPort) {
					directPort = pDirectPort;
					saveSubset = true;
				}
				String pDirectIPAddressLocal = msg.getData().getString("directIPAddressLocal");
				if (pDirectIPAddressLocal != null && directIPAddressLocal.equals(pDirectIPAddressLocal) == false) {
					directIPAddressLocal = pDirectIPAddressLocal;
					saveSubset = true;
				}
				int pDirectPortLocal = msg.getData().getInt("directPortLocal");
				if (pDirectPortLocal > 0 && pDirectPortLocal != directPortLocal) {
					directPortLocal = pDirectPortLocal;
					saveSubset = true;
				}
				
				// connectionType numbering is 0 bonjour, 1 direct and 2 cloud. A missing key reads
				// as 0, bonjour.
				int pDiscoveryType = msg.getData().getInt("connectionType");
				if ((pDiscoveryType == 0 && discoveryType != discoveryTypes.discoveryBonjour) ||
					(pDiscoveryType == 1 && discoveryType != discoveryTypes.discoveryDirect) ||
					(pDiscoveryType == 2 && discoveryType != discoveryTypes.discoveryCloud)) {
					if (pDiscoveryType == 0)
						discoveryType = discoveryTypes.discoveryBonjour;
					else if (pDiscoveryType == 1)
						discoveryType = discoveryTypes.discoveryDirect;
					else
						discoveryType = discoveryTypes.discoveryCloud;
					
					saveSubset = true;
				}
				// A login picked from the saved list also restores that entry's masks, volume,
				// feed, group, cloud target and arrays. Each array copies only as many entries as
				// both sides have.
				boolean previousLogin = msg.getData().getBoolean("fromPreviousLogin");
				if (previousLogin) {
					unitySettings.allowedTransmitMask = msg.getData().getByte("allowedTransmitMask");
					unitySettings.allowedReceiveMask = msg.getData().getByte("allowedReceiveMask");
					unitySettings.transmitMask = msg.getData().getByte("transmitMask");
					unitySettings.receiveMask = msg.getData().getByte("receiveMask");
					unitySettings.priorityMask = msg.getData().getByte("priorityMask");
					unitySettings.programVolume = msg.getData().getByte("programVolume");
					pfNumber = msg.getData().getInt("pfNumber");
					unitySettings.activeGroup = msg.getData().getInt("activeGroup");
					unitySettings.cloudPort = msg.getData().getInt("cloudPort");
					unitySettings.cloudIPAddress = msg.getData().getString("cloudIPAddress");
					
					byte[] tmp = msg.getData().getByteArray("transmitMaskArray");
					if (tmp != null) {
						if (tmp.length > 0) {
							System.arraycopy( tmp, 0, unitySettings.transmitMaskArray, 0, Math.min(tmp.length, unitySettings.transmitMaskArray.length));
						}
                    }
					tmp = msg.getData().getByteArray("stickyTransmitArray");
					if (tmp != null) {
						if (tmp.length > 0) {
							System.arraycopy( tmp, 0, unitySettings.stickyTransmitArray, 0, Math.min(tmp.length, unitySettings.stickyTransmitArray.length));
						}
                    }
					tmp = msg.getData().getByteArray("receiveMaskArray");
					if (tmp != null) {
						if (tmp.length > 0) {
							System.arraycopy( tmp, 0, unitySettings.receiveMaskArray, 0, Math.min(tmp.length, unitySettings.receiveMaskArray.length));
						}
					}
					tmp = msg.getData().getByteArray("stickyReceiveArray");
					if (tmp != null) {
						if (tmp.length > 0) {
							System.arraycopy( tmp, 0, unitySettings.stickyReceiveArray, 0, Math.min(tmp.length, unitySettings.stickyReceiveArray.length));
						}
					}
					tmp = msg.getData().getByteArray("priorityMaskArray");
					if (tmp != null) {
						if (tmp.length > 0) {
							System.arraycopy( tmp, 0, unitySettings.priorityMaskArray, 0, Math.min(tmp.length, unitySettings.priorityMaskArray.length));
						}
					}
					int[] tmp2 = msg.getData().getIntArray("plVolumeArray");
					if (tmp2 != null) {
						if (tmp2.length > 0) {
							System.arraycopy( tmp2, 0, unitySettings.plVolumeArray, 0, Math.min(tmp2.length, unitySettings.plVolumeArray.length));
						}
					}
					
					save = true;
					saveSubset = true;
				}
				
				if (save) {
					saveSystemSettings();
				}
				if (saveSubset) {
					saveSubsetOfPreferences();
				}
				// The sender becomes the login messenger, errors and the stored user-list value
				// are reset, and discovery starts on the loop's next pass, even from the login
				// screen wait.
				loginMessenger = msg.replyTo;
				loginResult = 0;
				userChange = 0;
				netState = netStates.STATE_INIT;
				break;
				
			case MSG_LOGOUT:
				UnityService.doLogout.set(true);
				break;
				
			// start talking; 31 is the latched variant
			case MSG_START_TALK:
			case MSG_START_VOX:
				String recUser;
				// A non-empty privateUser extra targets one user; otherwise private talk is
				// cleared.
				Bundle dataBundle = msg.getData();
				recUser = dataBundle.getString("privateUser");
				try {
					if (recUser != null && recUser.length() > 0) {
						privateAudio = true;
						synchronized (privateAudioLock) {
							privateUser = recUser.getBytes("UTF-8");
						}
					}
					else {
						privateAudio = false;
						synchronized (privateAudioLock) {
							privateUser = "".getBytes("UTF-8");
						}
					}
				} catch (UnsupportedEncodingException e) {}	
				// Both gate states are reset, so the next gate reading is reported as a change.
				noiseGateOpenFast = false;
				noiseGateOpen = false;
				// arg2 is a temporary transmit mask, and a non-zero arg1 turns ducking on.
				tempTransmitMask = msg.arg2;
				activeDucking = msg.arg1 == 0 ? false : true;
				// During connection lost, a talk press toggles the mute of the lost tone and a VOX
				// press forces a re-login. Otherwise the mic thread is asked to start talking,
				// latched for VOX. None of this happens unless the connection is running.
				if (netState == netStates.STATE_RUNNING){
					if (inConnectionLost == true) {
						if (msg.what == MSG_START_TALK)
							connectionLostMute = connectionLostMute == true ? false : true;
						else
							forceToLoginDueToConnectionLost = true;
					}
					else {
						isLatched = msg.what == MSG_START_VOX ? true : false;
						requestState = requestStates.startTalking;
					}
				}

				break;
			case MSG_STOP_TALK_VOX:
				// The temporary mask clears even when not running; the stop request is made only
				// while running.
				tempTransmitMask = 0;
				if (netState == netStates.STATE_RUNNING)
					requestState = requestStates.stopTalking;
				break;
				
			case MSG_UNLATCH:
				// The mic thread sends keepalives with the unlatch flag on every pass for one
				// second from now.
				lastUnlatchTime = SystemClock.elapsedRealtime();
				requestingUnlatch = true;
				break;
				
			case MSG_SET_MASKS:
				// forceNoiseGate makes the mic thread resend the gate state with the new mask.
				// Settings are saved only if a mask changed.
				boolean masksChanged = false;
				if (unitySettings.transmitMask != (byte)msg.arg1 ||
					unitySettings.receiveMask != (byte)msg.arg2)
					masksChanged = true;
				unitySettings.transmitMask = (byte)msg.arg1;
				unitySettings.receiveMask = (byte)msg.arg2;
                forceNoiseGate = true;
				if (masksChanged)
					saveSystemSettings();
				break;
				
			case MSG_NEW_VOLUMES:
				// A new program volume forces a keepalive so the server gets it at once. Nothing
				// is saved when neither volume changed.
				boolean volumesUnchanged = false;
				if (unitySettings.programVolume != (byte)msg.arg1)
					forceKeepalive = true;
				else if (unitySettings.micVolumedB == msg.arg2)
					volumesUnchanged = true;
				unitySettings.programVolume = (byte)msg.arg1;
				unitySettings.micVolumedB = msg.arg2;
				if (volumesUnchanged != true)
					saveSystemSettings();
				break;
				
			case MSG_NEW_VOLUMES_2:
				// A changed connection-lost volume is saved and plays a preview tone while audio
				// is running, at most once every 410 ms.
				if (unitySettings.connectionLostVolume != msg.arg1 ) {
					unitySettings.connectionLostVolume = msg.arg1;
					long ctime = SystemClock.elapsedRealtime();
					if ((ctime - lastForceConnectionLostTest) > 410) {
						lastForceConnectionLostTest = ctime;
						forceConnectionLostTest = true;
					}
					saveSystemSettings();
				}
				break;
				
			case MSG_NEW_GATE_THRESHOLD:
				if (unitySettings.noiseGateThreshold != msg.arg1) {
					unitySettings.noiseGateThreshold = msg.arg1;
					saveSystemSettings();
				}
				break;
				
			case MSG_TOGGLE_CONNECTION_LOST_MUTE:
				// The mute toggles only during connection lost; at any other time it is cleared.
				if (inConnectionLost) {
					if (connectionLostMute == true)
						connectionLostMute = false;
					else
						connectionLostMute = true;
				}
				else
					connectionLostMute = false;
				break;
				
			case MSG_FORCE_TO_LOGIN_FROM_CONNECTION_LOST:
				forceToLoginDueToConnectionLost = true;
				break;
				
			case MSG_RESUMING:
				// Clears interrupted so that startAudio may run again.
				interrupted = false;
				break;
				
			case MSG_REGISTER_VOLUME_CLIENT:
				volumeMessenger = msg.replyTo;
				break;
			case MSG_UNREGISTER_VOLUME_CLIENT:
				volumeMessenger = null;
				break;
			// forward UI volume data to the registered volume and user screens
			case MSG_USERINFO:
				if (volumeMessenger != null || userMessenger != null)
					{
					// The incoming Bundle is copied once, and that copy goes to both screens as
					// code 42.
					Bundle data = new Bundle(msg.getData());
					if (volumeMessenger != null) {
						Message msg2 = Message.obtain(null, 42, 0, 0);
						msg2.replyTo = serviceMessenger;
						msg2.setData(data);
						try {
							volumeMessenger.send(msg2);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					if (userMessenger != null) {
						Message msg2 = Message.obtain(null, 42, 0, 0);
						msg2.replyTo = serviceMessenger;
						msg2.setData(data);
						try {
							userMessenger.send(msg2);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					}
				break;
				
			case MSG_REGISTER_USER_CLIENT:
				// Registering or unregistering the user screen makes the loop resend the
				// private-message state.
				userMessenger = msg.replyTo;
				forcePrivateMessagedResend = true;
				break;
			case MSG_UNREGISTER_USER_CLIENT:
				userMessenger = null;
				forcePrivateMessagedResend = true;
				break;
				
			case MSG_SET_PRIORITY_MASK:
				if (unitySettings.priorityMask != (byte)msg.arg1) {
					unitySettings.priorityMask = (byte)msg.arg1;
					saveSystemSettings();
				}
				break;
				
			case MSG_LOCK_CHANNELS:
				// Locking sets both masks to everything allowed, and unlocking leaves them as they
				// are. Nothing is saved here.
				lockChannels = msg.arg1 > 0;
				if (lockChannels) {
					unitySettings.transmitMask = unitySettings.allowedTransmitMask;
					unitySettings.receiveMask = unitySettings.allowedReceiveMask;
				}
				break;
				
			// active group changed
			case MSG_SET_GROUP:
				// On a real group change, any pending server mask change is dropped,
				// getMasksForActiveGroup runs, the allowed masks come from the message and the
				// current masks are limited to them. For example, transmit 0x3F with allowed 0x03
				// becomes 0x03.
				int newActiveGroup = msg.getData().getInt("activeGroup");
				int allowedTransmit = msg.getData().getInt("allowedTransmit");
				int allowedReceive = msg.getData().getInt("allowedReceive");
				if (unitySettings.activeGroup != newActiveGroup) {
					lastMaskChange = 0;
					unitySettings.activeGroup = newActiveGroup;
					unitySettings.getMasksForActiveGroup();
					unitySettings.allowedReceiveMask = (byte)allowedReceive;
					unitySettings.allowedTransmitMask = (byte)allowedTransmit;
					unitySettings.transmitMask &= unitySettings.allowedTransmitMask;
					unitySettings.receiveMask &= unitySettings.allowedReceiveMask;

					forceNoiseGate = true;
					sendActivityStatus();
					saveSystemSettings();
				}
				break;
				
			case MSG_SEND_PUSH_NOTIFICATION:
				// The request goes to the server now in use, from this user and company.
				String toUser = msg.getData().getString("toUser");
				notifyRemoteUser(activeIPAddress, activePort, toUser, unitySettings.userName,companyName);
				break;
				
			// virtual group tables
			case MSG_NEW_VIRTUAL_MASK_ARRAYS:
				{
				// Each array copies only as many bytes as both sides have. Missing or empty arrays
				// leave the current ones unchanged.
				Bundle data = new Bundle(msg.getData());
				byte[] otherSettings = data.getByteArray("virtualTransmitMaskArray");
				if (otherSettings != null && otherSettings.length > 0)
					System.arraycopy( otherSettings, 0, virtualTransmitMaskArray, 0, Math.min(otherSettings.length, virtualTransmitMaskArray.length));
				otherSettings = data.getByteArray("virtualReceiveMaskArray");
				if (otherSettings != null && otherSettings.length > 0)
					System.arraycopy( otherSettings, 0, virtualReceiveMaskArray, 0, Math.min(otherSettings.length, virtualReceiveMaskArray.length));
				otherSettings = data.getByteArray("virtualPriorityMaskArray");
				if (otherSettings != null && otherSettings.length > 0)
					System.arraycopy( otherSettings, 0, virtualPriorityMaskArray, 0, Math.min(otherSettings.length, virtualPriorityMaskArray.length));
					
				// The mapping replaces only entries inside 64 groups by 6 channels. Entries
				// outside that range and null rows are skipped.
				Object mappingObject = data.getSerializable("groupAndChannelToVirtual");
				if (mappingObject instanceof int[][]) {
					int[][] newMapping = (int[][])mappingObject;
					for (int g = 0; g < 64 && g < newMapping.length && g < groupAndChannelToVirtual.length; g++){
						if (newMapping[g] == null || groupAndChannelToVirtual[g] == null)
							continue;
						for (int c = 0; c < 6 && c < newMapping[g].length && c < groupAndChannelToVirtual[g].length; c ++){
							groupAndChannelToVirtual[g][c] = newMapping[g][c];
						}
					}
				}
				// The new values are saved and, while running, also written to the saved-login
				// entry.
				saveSystemSettings();
				if (netState == netStates.STATE_RUNNING)
					SaveLastLoginInfo();
				}
				break;
			case MSG_NEW_STICKY_MASK_ARRAYS:
				{
				Bundle data = new Bundle(msg.getData());
				byte[] otherSettings = data.getByteArray("transmitMaskArray");
				if (otherSettings != null && otherSettings.length > 0)
					System.arraycopy( otherSettings, 0, unitySettings.transmitMaskArray, 0, Math.min(otherSettings.length, unitySettings.transmitMaskArray.length));
				otherSettings = data.getByteArray("stickyTransmitArray");
				if (otherSettings != null && otherSettings.length > 0)
					System.arraycopy( otherSettings, 0, unitySettings.stickyTransmitArray, 0, Math.min(otherSettings.length, unitySettings.stickyTransmitArray.length));
				otherSettings = data.getByteArray("receiveMaskArray");
				if (otherSettings != null && otherSettings.length > 0)
					System.arraycopy( otherSettings, 0, unitySettings.receiveMaskArray, 0, Math.min(otherSettings.length, unitySettings.receiveMaskArray.length));
				otherSettings = data.getByteArray("stickyReceiveArray");
				if (otherSettings != null && otherSettings.length > 0)
					System.arraycopy( otherSettings, 0, unitySettings.stickyReceiveArray, 0, Math.min(otherSettings.length, unitySettings.stickyReceiveArray.length));
				otherSettings = data.getByteArray("priorityMaskArray");
				if (otherSettings != null && otherSettings.length > 0)
					System.arraycopy( otherSettings, 0, unitySettings.priorityMaskArray, 0, Math.min(otherSettings.length, unitySettings.priorityMaskArray.length));
				
				saveSystemSettings();
				if (netState == netStates.STATE_RUNNING)
					SaveLastLoginInfo();
				}
				break;
			case MSG_NEW_PL_VOLUME_ARRAY:
				{
				Bundle data = new Bundle(msg.getData());
				int[] otherSettings = data.getIntArray("plVolumeArray");
				if (otherSettings != null && otherSettings.length > 0)
					System.arraycopy( otherSettings, 0, unitySettings.plVolumeArray, 0, Math.min(otherSettings.length, unitySettings.plVolumeArray.length));
				
				saveSystemSettings();
				if (netState == netStates.STATE_RUNNING)
					SaveLastLoginInfo();
				}
				break;
				
			case MSG_REGISTER_LOGIN_CLIENT:
				loginMessenger = msg.replyTo;
				break;
			case MSG_UNREGISTER_LOGIN_CLIENT:
				// A non-zero arg1 reloads preferences. Otherwise, if the loop is waiting on the
				// login screen, this handler blocks for one second and then sends the loop back to
				// the login decision.
				loginMessenger = null;
				if (msg.arg1 != 0)
					needNewPreferences = true;
				else {
					if (netState == netStates.STATE_LOGIN_UI_WAIT) {
						SystemClock.sleep(1000);
						netState = netStates.STATE_AUTO_MANUAL_LOGIN;
					}
				}
				break;
			case MSG_RETRY_LOGIN_REQUEST:
				// A retry from the login screen runs the automatic or manual decision again with
				// the current loginResult.
				if (netState == netStates.STATE_LOGIN_UI_WAIT)
					netState = netStates.STATE_AUTO_MANUAL_LOGIN;
				break;
			default:
				super.handleMessage(msg);
			}
		}
    }
}
