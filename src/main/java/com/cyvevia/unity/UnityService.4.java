package com.cyvevia.unity;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Messenger;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cyvevia.lowlatency.LOWLATENCY;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/*
 * UnityService
 *   This class provides background processing for the Unity app.
 *   The HandleNetwork class manages the UDP sockets and starts the
 *   mic and socket threads.
 *   The Service interacts with the MainActivity class by passing messages or
 *   string messages via a service/activity messenger.
 *   The current connection state is held in netState.
 */



public class UnityService extends Service {
	boolean interrupted;

	boolean isPlaying;
	boolean isTalking;
	boolean bluetoothPTT;
	static AtomicBoolean doAudioReset = new AtomicBoolean();
	boolean forceOpenSL_ES;
	boolean echoCancel;

	int loginResult;
	netStates netState = netStates.STATE_AUTO_MANUAL_LOGIN;
	int systemSampleRate = 48000;
	int pfNumber = 0;
	int pfOption = 0;
	int audioBoost = 32;
	int sidetoneLeveldB = -20;
	int pfPosition = 14;
	int pfDuck = 10;
	int privateDuck = 10;
	int priorityDuck = 10;
	boolean splitPF;
	boolean privateBeep;
	double lowerLatency;
	double upperLatency;
	String pfList;
	int directPort;
	int directPortLocal;
	discoveryTypes discoveryType;
	String directIPAddress;
	String directIPAddressLocal;
	String companyName;
	boolean continuousRetry;
	String registrationId;

	WifiManager.WifiLock wifiLock;
	WifiManager.MulticastLock multicastLock;
	int currentSuggestedLatencyIncrement;

	// This is the messenger to the activity.
	Messenger activityMessenger = null;

	// Settings saved in NV RAM
	UnitySettings unitySettings;

	// Number of HandleNetwork instances created.
	int nhtimes = 0;
	// Remote button receiver registration management.
	private final BroadcastReceiver remoteButtonReceiver;
	IntentFilter receiverFilter;
	boolean receiverRegistered;

	/*
	 * HandleNetwork class: manages the UDP sockets and the mic and socket threads
	 */
	class HandleNetwork implements Runnable {
		private static final int PORT = 10101;					// Default initial UDP port
		long lastReceiveTime;									// Time at which last packet was received
		long lastNonSilence;
		long lastKeepAlive;
		long lastAudioTime;
		long lastReceiveAudio;
		long lastTestTalkTime;
		long lastCantConnectTime;

		DatagramSocket so;
		MulticastSocket ms;
		long lastJoin;
		long lastSendTime;
		long lastConnectionLostTime;
		InetAddress cloudIPAddress;
		InetAddress directIPAddressResolved;
		InetAddress multicastAddress;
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
		boolean serverFound;
		boolean socketOpen;
		boolean constantTalkMode;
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

		DatagramPacket packet;
		DatagramPacket sendPacket;
		DatagramPacket sendAudioPacket;
		int lastTimeStamp;
		long thisTime;
		boolean firstData;
		boolean firstTransmitData;
		int encodeSampleOffset;
		byte[] datagramSendBuffer;
		byte[] datagramAudioSendBuffer;
		byte[] sendBuffer;
		byte[][] ringBuffer;
		byte[] loginBuffer;
		byte[] keepaliveBuffer;
		int outputSequence;
		long loginTime;
		int directBufferOffset;
		long bonjourTime;
		long latencyReference;
		long latencyLastBeep;
		int latencyCount;

		int ringHead;
		int ringTail;
		int savedPacketID;
		byte[] encryptedBuffer;
		byte[] encryptedAudioBuffer;
		/**
		 * There is one stored length per ring slot, so this size must match the 200 rows of
		 * ringBuffer.
		 */
		int[] ringBufferSize = new int[200];

		private static final int OUTPUT_SIZE = 4000;
		private static final int RING_BUF_SIZE = 1024;
		byte receiveBuffer[];
		byte userRequestBuffer[];
		ByteArrayOutputStream userListUDPData;
		int bytesRead;
		byte datagramBuffer[];
		byte calculatedAddress[];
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
			ringBuffer = new byte[200][RING_BUF_SIZE];
			sendBuffer = new byte[OUTPUT_SIZE];
			receiveBuffer = new byte[OUTPUT_SIZE];
			datagramSendBuffer = new byte[OUTPUT_SIZE];
			datagramAudioSendBuffer = new byte[OUTPUT_SIZE];
			loginBuffer = new byte[OUTPUT_SIZE];
			keepaliveBuffer = new byte[OUTPUT_SIZE];
			encryptedBuffer = new byte[OUTPUT_SIZE];
			encryptedAudioBuffer = new byte[OUTPUT_SIZE];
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

			audioBufferSize = 7;

			cloudLogin = new CloudLogin(this);
			userInfo = new UserInfo(this);

			// The packets wrap the fixed buffers above, so the same buffers are reused on every
			// send and receive.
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
					// All focus changes are ignored until the native audio layer reports that it
					// is initialized.
					if (LOWLATENCY.IsAudioInitialized()) {
						if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
							Log.d("Unity Svc", "AUDIO FOCUS Loss transient");
							interrupted = true;
							if (isTalking) {
								isTalking = false;
								// The activity is notified only if talking was actually active, so
								// it gets no message when nothing changed.
								sendActivityMessage(true, 39, 0, 0);
							}
						} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
							if (interrupted) {
								Log.d("Unity Svc", "AUDIO FOCUS Gain, audio re-initializing");
								// The reset request and the clearing of interrupted happen one
								// second later on a Timer thread. Until then, interrupted stays
								// true.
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

			// The count goes up once per construction and never goes down here.
			nhtimes++;
		}

		// initializeVariables() resets all the state machine state variables
		// and starts up the mic and socket threads.
		private void initializeVariables()
		{
			calculatedAddress[0] = -17;
			calculatedAddress[1] = -64;
			calculatedAddress[2] = (byte)0;
			calculatedAddress[3] = 9;
			ringHead = 0;
			ringTail = 0;
			hostPort = PORT;
			loginResult = 0;
			so = null;
			ms = null;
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

			// Both timestamps start at the current time, so receive and send timeouts count from
			// this reset rather than from boot.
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
			// Init receives the latency fields as they stand. calculateNewLatency then recomputes
			// them from audioBufferSize and passes them on through NewSampleRate, so Init must
			// come first.
			LOWLATENCY.Init(systemSampleRate, lowerLatency, upperLatency);
			calculateNewLatency();

			currentSuggestedLatencyIncrement = 1;

			wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "unityWifiLock");
			multicastLock = wifiManager.createMulticastLock("avMulticastLock");
			// With reference counting, every acquire needs its own release; the lock stays held
			// until the counts match.
			wifiLock.setReferenceCounted(true);
			multicastLock.setReferenceCounted(true);

			socketRunnable = new SocketRunnable();
			micRunnable = new MicRunnable();
			socketThread = new Thread(socketRunnable);
			micThread = new Thread(micRunnable);

			// The threads start only after every field above is reset. Thread.start makes those
			// writes visible to the new threads, so any reset moved below this point may not be
			// seen by them.
			socketThread.start();
			micThread.start();
		}

		/*
		 * userResult() result of cloudUserRequest
		 */
		public void userResult(boolean result, String response)
		{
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
			boolean settingsChanged = false;

			if (success) {
				// Login was successful but make sure address is usable.
				try {
					cloudIPAddress = InetAddress.getByName(newIPAddress);

					// The address is saved to settings only when it differs from the stored one,
					// to avoid needless writes.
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
				// A successful login always moves the state machine on, even when the address did
				// not resolve.
				netState = netStates.STATE_OPEN_SOCKET;
			} else {
				// There was a problem connecting to the cloud server

				if (unitySettings.cloudIPAddress == null ||
						unitySettings.cloudIPAddress.length() <= 0 ||
						unitySettings.cloudPort <= 0 || unitySettings.cloudPort >= 65536) {
					// Stored settings are invalid, force manual login
					loginResult = 1;
					netState = netStates.STATE_AUTO_MANUAL_LOGIN;
					return;
				}

				// Check stored settings in NV for validity
				try {
					// This fallback is reached only with a non-empty stored address and a port
					// from 1 to 65535. It proceeds only if that address still resolves.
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
			// Each buffer unit adds .020 to the lower bound, and the upper bound is always .060
			// above it. The default of 7 gives 0.14 and 0.20. audioBufferSize must already hold
			// its final value before this runs.
			lowerLatency = (double)audioBufferSize * .020;
			upperLatency = lowerLatency + .060;
			LOWLATENCY.NewSampleRate(systemSampleRate, lowerLatency, upperLatency);
		}

		// closeSocket() closes the UDP socket when no longer needed.
		private boolean closeSocket()
		{
			// The flag is cleared even when no socket exists, so repeated calls change nothing
			// further.
			socketOpen = false;
			if (so != null) {
				so.close();
				so = null;
				// The lock is released only when a socket was actually closed. The isHeld check
				// avoids calling release on a reference-counted lock that is not held, which
				// throws.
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
				// A clock set back before the last login also forces a manual login.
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
				// The app counts as foreground if any foreground process lists this package.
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

			// Integer.MIN_VALUE is the default so that a missing entry never equals a real
			// versionCode, which clears the ID.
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
			directPort = parseIntWithDefault(prefs.getString("directPort", "20101"), 20101);
			directPortLocal = parseIntWithDefault(prefs.getString("directPortLocal", "20101"), 20101);
			pfOption = parseIntWithDefault(prefs.getString("pfOption", "0"), 0);
			pfList = prefs.getString("pfList", "");
			pfNumber = parseIntWithDefault(prefs.getString("pfNumber", "0"), 0);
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
			boolean oldEC = echoCancel;
			boolean oldFOSLES = forceOpenSL_ES;

			// Echo cancel defaults to on, unlike the other boolean preferences here.
			echoCancel = prefs.getBoolean("echoCancel", true);
			forceOpenSL_ES = prefs.getBoolean("forceOpenSL_ES", false);
			// On the first load the values are only recorded. A later reload requests an audio
			// reset only when echo cancel or forced OpenSL ES actually changed.
			if (!firstTime && (echoCancel != oldEC || forceOpenSL_ES != oldFOSLES)) {
				doAudioReset.set(true);
			}

			if (audioBoost < 32) {
				if (audioBoost <= 4) {
					// Values of 4 and below are scaled in steps of 24 and offset by 32. The
					// multiply comes before the integer divide, so 1 gives 56, 2 gives 80 and 4
					// gives 128. Values from 5 to 31 fall back to 32, and 32 or more pass
					// unchanged.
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
					// receiverRegistered keeps registration and unregistration paired.
					// Unregistering a receiver that is not registered throws.
					unregisterReceiver(remoteButtonReceiver);
					receiverRegistered = false;
				}
			} else {
				if (!receiverRegistered) {
					// The three-argument registerReceiver with an export flag exists only from
					// Android O onward.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						registerReceiver(remoteButtonReceiver, receiverFilter,
								Context.RECEIVER_EXPORTED);
					} else {
						registerReceiver(remoteButtonReceiver, receiverFilter);
					}
					receiverRegistered = true;
				}
			}

			// Any value other than 2 or 3, including the fallback 1, selects Bonjour discovery.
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
				directPort = 20101;
			}

			// Make sure this is a valid IP address before using it
			String tempStr = prefs.getString("ipAddress", "").trim();
			// Seven characters is the length of the shortest dotted IPv4 address, so shorter
			// entries are cleared.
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
			// This runs last so the native layer gets the pfOption, splitPF and sidetone level
			// loaded above.
			LOWLATENCY.SetPFAndVolumes(pfOption, splitPF, unitySettings.micVolumedB, sidetoneLeveldB);
		}
	}
}
