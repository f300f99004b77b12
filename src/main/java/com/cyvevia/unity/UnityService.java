package com.cyvevia.unity;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Messenger;
import android.support.v4.media.session.MediaSessionCompat;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicBoolean;

public class UnityService extends Service {
    // Logging identifier
    private static final String TAG = "Unity Svc";

    private static final int MIN_NETWORK_LOSS_TIME = 950;
    private static final int MAX_NETWORK_LOSS_TIME = 5000;

    InetAddress activeIPAddress;
    int activePort;

    // ******************************************************************
    // Unity Audio Server discovery
    // ******************************************************************
    discoveryTypes discoveryType;
    int directPortResolved;
    boolean tryBothDirect;

    /**
     * With ADJUSTMENT_AMOUNT of 0.00025, the 0.004 window is 16 adjustment steps wide.
     */
    private static final double MAX_SKEW_WINDOW = 0.004;

    // Timeouts in milliseconds
    private static final int MAX_SERVER_SEARCH_TIME = 3000;
    /**
     * 45000 ms is 45 seconds.
     */
    private static final int MAX_KEEPALIVE_TIME = 45000;
    public static final int DEFAULT_PORT = 20101;

    int directPort;

    int directPortLocal;
    String directIPAddress;

    String directIPAddressLocal;
    String serverName;

    private static final String EARPHONE_UNPLUGGED = "com.unity.earphone_unplugged";
    private static final String REMOTE_PLAYPAUSE = "com.unity.remote_playpause";
    private static final String REMOTE_NEXT = "com.unity.remote_next";
    private static final String REMOTE_PREVIOUS = "com.unity.remote_previous";
    /**
     * Must equal the platform action strings exactly or the intent filter will not match.
     */
    private static final String AUDIO_BECOMING_NOISY = "android.media.AUDIO_BECOMING_NOISY";
    private static final String MEDIA_BUTTON = "android.intent.action.MEDIA_BUTTON";

    private final BroadcastReceiver headsetReceiver;

    private final BroadcastReceiver BTReceiver;

    private final BroadcastReceiver remoteButtonReceiver;

    /**
     * Static, so the flag is shared by every instance in the process and outlives a destroyed and
     * recreated service.
     */
    static AtomicBoolean audioInitialized = new AtomicBoolean();
    /**
     * Volatile makes writes visible across threads, but a read followed by a write is not atomic.
     */
    volatile boolean receivingPrivateAudio;
    volatile boolean privateAudio;

    volatile requestStates requestState;

    AudioManager audioManager;

    BluetoothAdapter mBluetoothAdapter;

    public static final String PROPERTY_APP_VERSION = "appVersion";

    AudioFocusRequest mFocusRequest;
    AudioAttributes mPlaybackAttributes;

    private static final double ADJUSTMENT_AMOUNT = 0.00025;
    private static final int ADJUSTMENT_DIVISOR = 80;

    private static final int PUBLIC_KEY  = 0x81;

    public static final int SECRET_KEY_BYTES =  32;

    public static final int PUBLIC_KEY_BYTES =  32;
    public static final int NONCE_BYTES =  12;

    public static final int SESSION_KEY_BYTES = 32;

    private static final int PUBLIC_KEY_REQUEST =  0x82;

    private static final int RTP_HEADER_SIZE = 12;
    private static final int SAMPLES_PER_20MS = 960; // 48000 * .02
    /**
     * 960 / 320 = 3, the ratio of the 48 kHz to the 16 kHz sample rate for the same 20 ms frame.
     */
    private static final int SAMPLES_PER_16K = 320;  // 16000 * .02

    /**
     * Eight channel volumes fill bytes 22 to 29 (12 + 10 up to 12 + 17), right before
     * INDEX_RTP_PRIORITY_DUCK at 30 and INDEX_RTP_PRIORITY_MASK at 31.
     */
    private static final int INDEX_RTP_CHANNEL1_VOLUME = RTP_HEADER_SIZE + 10;
    private static final int INDEX_RTP_CHANNEL2_VOLUME = RTP_HEADER_SIZE + 11;
    private static final int INDEX_RTP_CHANNEL3_VOLUME = RTP_HEADER_SIZE + 12;
    private static final int INDEX_RTP_CHANNEL4_VOLUME = RTP_HEADER_SIZE + 13;
    private static final int INDEX_RTP_CHANNEL5_VOLUME = RTP_HEADER_SIZE + 14;
    private static final int INDEX_RTP_CHANNEL6_VOLUME = RTP_HEADER_SIZE + 15;
    private static final int INDEX_RTP_CHANNEL7_VOLUME = RTP_HEADER_SIZE + 16;
    private static final int INDEX_RTP_CHANNEL8_VOLUME = RTP_HEADER_SIZE + 17;

    /**
     * Offsets 8 to 11 (latency change, session flags, activity, other flags) sit where a standard
     * RTP header carries its SSRC.
     */
    private static final int INDEX_RTP_LATENCY_CHANGE = 8;

    boolean userDisabled;
    boolean headsetOn;
    boolean bluetoothHeadsetOn;
    boolean headsetHasMic;
    boolean bluetoothPTT;

    // Android Service Bindings
    Messenger activityMessenger = null;
    boolean receiverRegistered;

    long lastPrivateAudioTime;

    byte activityMask;
    boolean directIPAddressIsValid;

    public static final int SIDETONE_OFF_DB = -20;

    UnitySettings unitySettings;
    String pfList;
    int currentSuggestedLatencyIncrement;
    /**
     * Starts equal to SIDETONE_OFF_DB, written as a separate literal.
     */
    int sidetoneLeveldB = -20;

    /**
     * ADMIN, CALL, DUCK, PRE_TALLY, TALENT_TALLY, TALLY, UNLATCH and FIRST_DATA masks are the
     * distinct single bits 1 through 128, so all of them can be combined in one byte.
     */
    private static final int ADMIN_MASK = 2;
    private static final int CALL_MASK = 64;
    private static final int DUCK_MASK = 16;
    private static final int ENCRYPTED_DATA = 131;
    public static final int ENCRYPTION_STATUS_ENCRYPTED = 1;
    public static final int ENCRYPTION_STATUS_UNENCRYPTED = 2;
    public static final int ENCRYPTION_STATUS_UNKNOWN = 0;
    private static final int FIRST_DATA_MASK = 128;
    private static final int INDEX_RTP_ACTIVITY = 10;
    /**
     * Shares offset 10 with INDEX_RTP_ACTIVITY, as 21 is shared by group number, last user ID low
     * and user name, 14 to 17 by segment, status, volume and mask fields; moving one of these
     * offsets does not move its twin.
     */
    private static final int INDEX_RTP_DUCK_LEVEL = 10;
    private static final int INDEX_RTP_FIRST = 0;
    private static final int INDEX_RTP_GROUP_NUMBER = 21;
    /**
     * Sequence number is big-endian at bytes 2 and 3 and the timestamp fills bytes 4 to 7, as in
     * the standard 12-byte RTP header.
     */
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
    /**
     * Payload size is stored low byte first at 19 and high byte at 20, the reverse of the sequence
     * number at 2 and 3; bytes 0x40, 0x01 give 0x0140 = 320.
     */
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
    public static final int INITIAL_PF_DUCK = 10;
    public static final int INITIAL_PF_POSITION = 14;
    public static final int INITIAL_PRIORITY_DUCK = 10;
    public static final int INITIAL_PRIVATE_DUCK = 10;
    static final int INVALID_DB_LEVEL = -100000;
    private static final int MAGIC_NUMBER = 17;
    private static final int MAX_ALLOWED_LATENCY = 4;
    /**
     * 1920 is twice SAMPLES_PER_20MS.
     */
    private static final int MAX_AUDIO_BUFFER = 1920;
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
     * Equal to MAX_POSSIBLE_PROGRAM_FEEDS, so it lies outside the numbers 0 to 63.
     */
    private static final int NO_PROGRAM_FEED = 64;

    // Packet status codes
    public static final int PACKET_STATUS_ALREADY = 4;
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
    private static final int PACKET_TYPE_KEEPALIVE = 3;
    private static final int PACKET_TYPE_KEEPALIVE_PRO = 8;
    private static final int PACKET_TYPE_LOGIN = 1;
    private static final int PACKET_TYPE_NONACTIVE_USER = 4;
    private static final int PACKET_TYPE_PRIVATE_AUDIO = 5;
    private static final int PACKET_TYPE_PRO_AUDIO = 9;
    private static final int PACKET_TYPE_USER_LIST_REQUEST = 6;
    private static final int PACKET_TYPE_USER_LIST_SEGMENT = 7;

    private static final int PAYLOAD_HEADER_SIZE = 9;
    private static final int PRE_TALLY_MASK = 1;
    private static final int PRIVATE_DUCK_ENABLED = 16;
    /**
     * The low four bits hold a duck level; MAX_DUCK_VALUES of 11 allows levels 0 to 10, and the
     * INITIAL_*_DUCK defaults of 10 are the top of that range.
     */
    private static final int PRIVATE_DUCK_MASK = 15;
    private static final int PROGRAM_FEED_DUCK_MASK = 15;
    /**
     * 47 is binary 101111: bits 0 to 3 and bit 5.
     */
    private static final int PROGRAM_FEED_MASK = 47;
    private static final int PROGRAM_FEED_SPECIFIED = 16;
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final int SPLIT_PROGRAM_FEED = 128;
    /**
     * 0x80 is the first byte of a standard RTP header: version 2, no padding, no extension, no
     * CSRCs.
     */
    private static final int STANDARD_NON_ENCRYPTED_RTP_BYTE = 128;
    private static final int TALENT_TALLY_MASK = 4;
    private static final int TALLY_MASK = 8;
    private static final int UNLATCH_MASK = 32;
    private static final int USER_LIST_TIMEOUT_IN_MILLISECONDS = 5000;

    /**
     * Static like audioInitialized: a set flag stays set across service instances until cleared.
     */
    static AtomicBoolean captureThreadEnabled = new AtomicBoolean();
    static AtomicBoolean doLogout = new AtomicBoolean();
    static AtomicBoolean doAudioReset = new AtomicBoolean();

    byte[] additionalAuthenticatedData;
    int loginResult;
    double lowerLatency;
    WifiManager.MulticastLock multicastLock;
    byte[] privateUser;
    IntentFilter receiverFilter;
    double upperLatency;
    WifiManager.WifiLock wifiLock;
    Messenger loginMessenger = null;
    Messenger userMessenger = null;
    Messenger volumeMessenger = null;
    HandleNetwork networkHandler = null;
    netStates netState = netStates.STATE_AUTO_MANUAL_LOGIN;
    netStates oldNetState = netStates.STATE_INVALID;
    int tempTransmitMask = 0;
    /**
     * Matches the 48000 rate that SAMPLES_PER_20MS is computed from.
     */
    int systemSampleRate = 48000;
    int receivingTally = 0;
    int pfNumber = 0;
    int pfOption = 0;
    int audioBoost = 32;
    /**
     * These defaults repeat INITIAL_PF_POSITION, INITIAL_PF_DUCK, INITIAL_PRIVATE_DUCK and
     * INITIAL_PRIORITY_DUCK as literals; changing a constant does not change the starting value
     * here.
     */
    int pfPosition = 14;
    int pfDuck = 10;
    int privateDuck = 10;
    int priorityDuck = 10;
    int lastTalkerID = -1;
    int nhtimes = 0;
    /**
     * Each array is 16 bytes, 128 bits, one bit for each of MAX_VIRTUAL_CHANNELS.
     */
    byte[] virtualTransmitMaskArray = new byte[16];
    byte[] virtualReceiveMaskArray = new byte[16];
    byte[] virtualPriorityMaskArray = new byte[16];
    byte[] tempTransmitMaskArray = new byte[16];
    private int[][] groupAndChannelToVirtual;
    boolean forceNoiseGate;
    boolean hasUnityProtect;
    boolean serverConnectionIsEncrypted;
    boolean forceConnectionLostTest;
    boolean lockChannels;
    boolean noiseGateOpenFast;
    boolean noiseGateOpen;
    boolean splitPF;
    boolean echoCancel;
    boolean privateBeep;
    boolean needsActivityStatus;
    boolean interrupted;
    boolean needNewPreferences;
    boolean beingCalled;
    boolean beingPrivateMessaged;
    boolean forcePrivateMessagedResend;
    boolean isLatched;
    boolean activeDucking;
    boolean requestingUnlatch;
    boolean forceKeepalive;
    boolean isPlaying;
    boolean isConnected;
    boolean isWiFi;
    boolean networkChanged;
    boolean isTalking;
    boolean continuousRetry;
    boolean forceOpenSL_ES;
    boolean inConnectionLost;
    boolean connectionLostMute;
    boolean forceToLoginDueToConnectionLost;
    boolean hasLoggedInThisSession;
    byte userChange;
    long lastUnlatchTime;
    long lastTallyTime;
    long lastCalledTime;
    long baseLoginTime;
    long beepTime;
    long lastNetworkChangeTime;
    long lastPLAudioTime;
    long lastForceConnectionLostTest;
    long lastMaskChange;
    long helloTime;
    long lastUserListUDPData;
    long userListUDPSegmentExpected;
    byte[] clientPublicKey;
    byte[] clientSecretKey;
    byte[] serverPublicKey;
    byte[] clientReceiveKey;
    byte[] clientTransmitKey;
    String companyName;
    String registrationId;
    String receivingPrivateUser;
    MediaSessionCompat mediaSessionCompat;
    final Messenger serviceMessenger;
    volatile boolean shutDown;
    Object privateAudioLock;
    private MediaSessionCompat.Callback mediaSessionCallback;
    private final BroadcastReceiver connectivityReceiver;
}
