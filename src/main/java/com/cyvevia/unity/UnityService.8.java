package com.cyvevia.unity;

import android.app.Service;
import android.os.Looper;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;

import com.cyvevia.lowlatency.LOWLATENCY;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The static atomic flags and the volatile shutDown are the fields meant for use across threads.
 * The network loop reads the other fields on each pass.
 */
public class UnityService extends Service {
    static AtomicBoolean captureThreadEnabled = new AtomicBoolean();
    static AtomicBoolean doLogout = new AtomicBoolean();
    static AtomicBoolean doAudioReset = new AtomicBoolean();
    InetAddress activeIPAddress;
    int loginResult;
    Messenger activityMessenger = null;
    Messenger userMessenger = null;
    netStates netState = netStates.STATE_AUTO_MANUAL_LOGIN;
    boolean serverConnectionIsEncrypted;
    boolean forceConnectionLostTest;
    boolean userDisabled;
    boolean needsActivityStatus;
    boolean needNewPreferences;
    boolean beingPrivateMessaged;
    boolean forcePrivateMessagedResend;
    boolean forceKeepalive;
    boolean isConnected;
    boolean isWiFi;
    boolean directIPAddressIsValid;
    boolean tryBothDirect;
    boolean networkChanged;
    boolean continuousRetry;
    boolean inConnectionLost;
    boolean connectionLostMute;
    boolean forceToLoginDueToConnectionLost;
    boolean hasLoggedInThisSession;
    byte activityMask;
    discoveryTypes discoveryType;
    long baseLoginTime;
    long lastNetworkChangeTime;
    long helloTime;
    long lastUserListUDPData;
    int activePort;
    int directPort;
    int directPortLocal;
    int directPortResolved;
    String directIPAddress;
    String directIPAddressLocal;
    String companyName;
    String receivingPrivateUser;
    UnitySettings unitySettings;
    volatile boolean shutDown;

    /**
     * Each pass handles shutdown and pending requests, reads server data, and updates
     * connection-lost cues. It then runs one step of the netState machine.
     */
    class HandleNetwork implements Runnable {
        long bonjourTime;
        InetAddress directIPAddressResolved;
        long lastCantConnectTime;
        long lastConnectionLostTime;
        long lastReceiveTime;
        long loginTime;
        boolean serverFound;
        DatagramSocket so;
        boolean socketOpen;
        boolean socketError;
        CloudLogin cloudLogin;
        SocketRunnable socketRunnable;
        MicRunnable micRunnable;

        @Override
        public void run() {
            Log.d("UBT", "*************************************************************************************");
            long id = Thread.currentThread().getId();
            Thread.currentThread().setName("SBHT-" + id);
            Log.d("UBT", "Main honkin' thread id is " + id + " - " + Thread.currentThread());
            // -19 is Android's urgent-audio priority level.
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
                    // Gives the socket and mic runnables a chance to see running set to false
                    // before this thread exits.
                    nap(100L);
                    // The flag is cleared before returning, so a later start of this loop does not
                    // exit at once.
                    UnityService.this.shutDown = false;
                    Log.d("UBT", "Network Handler Exiting");
                    return;
                }
                // Even with an activity already attached, the loop waits until i passes 100, about
                // one second. Without one it proceeds anyway after all 200 naps.
                if (UnityService.this.activityMessenger != null && i > 100) {
                    break;
                }
            }
            initializeVariables();
            Log.d("UBT", "We just executed initializeVariables");
            // Gives this thread a Looper so Handlers can be created on it. Looper.prepare throws
            // if called twice on one thread, so run must not be re-entered on the same thread.
            Looper.prepare();
            boolean firstPreferencesLoad = true;
            while (true) {
                long elapsedRealtime = SystemClock.elapsedRealtime();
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
                if (UnityService.this.needNewPreferences) {
                    // Cleared before loading, so a request raised during the load is not lost and
                    // triggers another load on the next pass.
                    UnityService.this.needNewPreferences = false;
                    loadPreferences(firstPreferencesLoad);
                    firstPreferencesLoad = false;
                }
                if (UnityService.this.forcePrivateMessagedResend) {
                    UnityService.this.forcePrivateMessagedResend = false;
                    if (UnityService.this.beingPrivateMessaged) {
                        UnityService service = UnityService.this;
                        service.sendActivityStringsToActivity(service.activityMessenger, 43, 1, 0, "user",
                                UnityService.this.receivingPrivateUser, "", "", "", "");
                        UnityService service1 = UnityService.this;
                        service1.sendActivityStringsToActivity(service1.userMessenger, 43, 1, 0, "user",
                                UnityService.this.receivingPrivateUser, "", "", "", "");
                    } else {
                        UnityService service = UnityService.this;
                        service.sendActivityStringsToActivity(service.activityMessenger, 43, 0, 0, "", "", "", "", "",
                                "");
                        UnityService service1 = UnityService.this;
                        service1.sendActivityStringsToActivity(service1.userMessenger, 43, 0, 0, "", "", "", "", "", "");
                    }
                }
                if (UnityService.this.needsActivityStatus) {
                    UnityService.this.needsActivityStatus = false;
                    UnityService.this.sendActivityStatus();
                }
                // doLogout is cleared only after the state reset, so other threads see it set
                // until the logout is complete.
                if (UnityService.doLogout.get()) {
                    UnityService.captureThreadEnabled.set(false);
                    Log.d("Unity Svc", "CThread DISABLED in DOLOGOUT");
                    if (so != null) {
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
                // Sleeps 1 ms only when nothing arrived, so bursts of data are drained without
                // delay and an idle loop does not spin.
                if (!getDataFromServer()) {
                    nap(1L);
                }
                // After 5 s without data the activity mask is zeroed. The message goes out only on
                // the change from non-zero.
                if (elapsedRealtime - lastReceiveTime > 5000L && UnityService.this.activityMask != 0) {
                    UnityService.this.activityMask = 0;
                    UnityService service = UnityService.this;
                    service.sendActivityMessage(true, 48, service.activityMask, 0);
                }
                // after the network settles, drop the socket and log in again
                if (UnityService.this.networkChanged
                        && elapsedRealtime - UnityService.this.lastNetworkChangeTime > 3000L
                        && (UnityService.this.isConnected || UnityService.this.isWiFi)) {
                    // During the login UI wait the socket and state are kept, but the change flag
                    // is still consumed.
                    if (UnityService.this.netState != netStates.STATE_LOGIN_UI_WAIT) {
                        if (so != null) {
                            closeSocket();
                        }
                        UnityService.this.netState = netStates.STATE_AUTO_MANUAL_LOGIN;
                    }
                    UnityService.this.networkChanged = false;
                }
                // Data within the last 2.5 s ends any connection-lost episode. Leaving one forces
                // a keepalive and reports the recovery.
                if (elapsedRealtime - lastReceiveTime < 2500L && !UnityService.this.forceConnectionLostTest) {
                    if (UnityService.this.inConnectionLost) {
                        UnityService.this.forceKeepalive = true;
                        UnityService.this.sendActivityMessage(true, 59, 0, 0);
                    }
                    UnityService.this.connectionLostMute = false;
                    UnityService.this.inConnectionLost = false;
                } else if (LOWLATENCY.IsAudioInitialized()) {
                    if (UnityService.this.netState == netStates.STATE_LOGIN_UI_WAIT) {
                        // While the login UI is up, the can't-connect cue repeats at most every 6
                        // s. After 45 s without data the capture thread is disabled instead.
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
                        // Only a real 4 s gap enters the connection-lost episode; a forced test
                        // plays the cue without changing the state.
                        if (elapsedRealtime - lastConnectionLostTime >= 4000L && !UnityService.this.inConnectionLost) {
                            UnityService.this.inConnectionLost = true;
                            UnityService service = UnityService.this;
                            // inConnectionLost was just set, so this always sends 1.
                            service.sendActivityMessage(true, 59, service.inConnectionLost ? 1 : 0, 0);
                        }
                        // connectionLostMute silences the repeating cue, but a forced test still
                        // plays it once.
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
                            // After a successful login in this session, continuous retry skips the
                            // credential checks and reconnects directly.
                            if (UnityService.this.continuousRetry && UnityService.this.hasLoggedInThisSession) {
                                UnityService.this.netState = netStates.STATE_INIT;
                                continue;
                            }
                            // Automatic login needs no earlier failure result, a non-empty user
                            // name and password, and a settings check by discovery type. Direct
                            // needs an address and a non-zero port below 65536, and cloud needs a
                            // company name. Otherwise the login UI is shown.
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
                            UnityService.this.sendActivityMessage(true, 63, 0, 0);
                            // Within this loop only the logout step moves the state out of
                            // STATE_LOGIN_UI_WAIT.
                            UnityService.this.netState = netStates.STATE_LOGIN_UI_WAIT;
                            UnityService service = UnityService.this;
                            service.sendLoginStrings(service.loginResult, UnityService.this.companyName,
                                    UnityService.this.discoveryType);
                            continue;
                        }
                    case STATE_LOGIN_UI_WAIT:
                        nap(100L);
                        // Keeps baseLoginTime current, so no timeout measured from it fires at
                        // once after the wait ends.
                        UnityService.this.baseLoginTime = elapsedRealtime;
                        continue;
                    case STATE_INIT:
                        {
                            // Every discovery attempt starts with no server and no open socket.
                            serverFound = false;
                            UnityService.this.sendActivityMessage(true, 8, 0, 0);
                            if (so != null) {
                                closeSocket();
                            }
                            // STATE_CLOUD_WAIT falls to the default case, so this loop only idles
                            // there until netState is changed outside the switch.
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
                            UnknownHostException e;
                            if (UnityService.this.isWiFi) {
                                // on WiFi prefer the local address, keeping the public one as a fallback
                                if (UnityService.this.directIPAddressLocal != null
                                        && UnityService.this.directIPAddressLocal.length() > 0) {
                                    try {
                                        // Resolves the name, then parses the numeric address text
                                        // again, which does no further lookup. A slow lookup
                                        // stalls the whole loop, including the shutdown check.
                                        directIPAddressResolved = InetAddress.getByName(InetAddress.getByName(UnityService.this.directIPAddressLocal)
                                                .getHostAddress());
                                        UnityService service = UnityService.this;
                                        service.directPortResolved = service.directPortLocal;
                                        UnityService.this.directIPAddressIsValid = true;
                                        // tryBothDirect is set only when the local address
                                        // resolves. It enables the switch to the public address in
                                        // STATE_WAIT_FOR_HELLO after 1.8 s.
                                        UnityService.this.tryBothDirect = true;
                                    } catch (UnknownHostException e1) {
                                        try {
                                            directIPAddressResolved = InetAddress.getByName(InetAddress.getByName(UnityService.this.directIPAddress)
                                                    .getHostAddress());
                                            UnityService service = UnityService.this;
                                            service.directPortResolved = service.directPort;
                                            UnityService.this.directIPAddressIsValid = true;
                                        } catch (UnknownHostException e2) {
                                            try {
                                                // Failure leaves directIPAddressIsValid false, so
                                                // the attempt ends with loginResult 7 whatever the
                                                // placeholder address is.
                                                directIPAddressResolved = InetAddress.getByName("0.0.0.0");
                                            } catch (UnknownHostException e3) {
                                                e = e3;
                                            }
                                        }
                                    }
                                } else {
                                    try {
                                        directIPAddressResolved = InetAddress.getByName(InetAddress.getByName(UnityService.this.directIPAddress)
                                                .getHostAddress());
                                        UnityService service = UnityService.this;
                                        service.directPortResolved = service.directPort;
                                        UnityService.this.directIPAddressIsValid = true;
                                    } catch (UnknownHostException e1) {
                                        try {
                                            directIPAddressResolved = InetAddress.getByName("0.0.0.0");
                                        } catch (UnknownHostException e2) {
                                            e = e2;
                                        }
                                    }
                                }
                            } else {
                                // On mobile data without a connection the attempt fails with
                                // loginResult 8 before any lookup.
                                if (!UnityService.this.isConnected) {
                                    UnityService.this.loginResult = 8;
                                    UnityService.this.netState = netStates.STATE_AUTO_MANUAL_LOGIN;
                                    continue;
                                }
                                try {
                                    directIPAddressResolved = InetAddress.getByName(InetAddress.getByName(UnityService.this.directIPAddress)
                                            .getHostAddress());
                                    UnityService service = UnityService.this;
                                    service.directPortResolved = service.directPort;
                                    UnityService.this.directIPAddressIsValid = true;
                                } catch (UnknownHostException e1) {
                                    try {
                                        directIPAddressResolved = InetAddress.getByName("0.0.0.0");
                                    } catch (UnknownHostException e2) {
                                        e = e2;
                                    }
                                }
                            }
                            if (!UnityService.this.directIPAddressIsValid) {
                                UnityService.this.loginResult = 7;
                                UnityService.this.netState = netStates.STATE_AUTO_MANUAL_LOGIN;
                                continue;
                            }
                            // A port of 0, from either the local or the public setting, falls back
                            // to 20101.
                            if (UnityService.this.directPortResolved == 0) {
                                UnityService.this.directPortResolved = 20101;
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
                        cloudLogin.loginToCloud(UnityService.this.unitySettings.userName,
                                UnityService.this.unitySettings.password, UnityService.this.companyName);
                        UnityService.this.netState = netStates.STATE_CLOUD_WAIT;
                        continue;
                    case STATE_BONJOUR_WAIT:
                        getMulticastData();
                        if (serverFound) {
                            closeMulticastSocket();
                            UnityService.this.netState = netStates.STATE_OPEN_SOCKET;
                            continue;
                        }
                        // Bonjour discovery polls every 50 ms and gives up with loginResult 6
                        // after 3 s.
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
                            // This is the start of the 5 s budget shared by the hello and login
                            // waits.
                            UnityService.this.baseLoginTime = elapsedRealtime;
                            if (openSocket()) {
                                UnityService.this.netState = netStates.STATE_SEND_HELLO;
                                socketOpen = true;
                                continue;
                            }
                            UnityService.this.loginResult = 6;
                            // The socket is closed even when opening failed, and the 100 ms pause
                            // spaces out repeated failures.
                            closeSocket();
                            UnityService.this.netState = netStates.STATE_AUTO_MANUAL_LOGIN;
                            nap(100L);
                            continue;
                        }
                    case STATE_SEND_HELLO:
                        UnityService.this.helloTime = elapsedRealtime;
                        sendHello();
                        UnityService.this.netState = netStates.STATE_WAIT_FOR_HELLO;
                        continue;
                    // No case in this switch leaves the hello wait on success. Here only timeouts
                    // and resends change the state: the hello is resent every 500 ms, and the
                    // attempt fails 5 s after baseLoginTime.
                    case STATE_WAIT_FOR_HELLO:
                        if (elapsedRealtime - UnityService.this.baseLoginTime >= 5000L) {
                            UnityService.this.loginResult = 6;
                            closeSocket();
                            UnityService.this.netState = netStates.STATE_AUTO_MANUAL_LOGIN;
                            continue;
                        }
                        if (elapsedRealtime - UnityService.this.baseLoginTime >= 1800L) {
                            // the local address did not answer in time, switch to the public one
                            if (UnityService.this.discoveryType == discoveryTypes.discoveryDirect
                                    && UnityService.this.tryBothDirect) {
                                // The network went away during the attempt, so it fails with
                                // loginResult 8 instead of trying the public address.
                                if (!UnityService.this.isWiFi && !UnityService.this.isConnected) {
                                    UnityService.this.loginResult = 8;
                                    UnityService.this.netState = netStates.STATE_AUTO_MANUAL_LOGIN;
                                    continue;
                                }
                                // Only the address and port to talk to change here; baseLoginTime
                                // is not reset, so the public address gets what is left of the 5 s
                                // budget. For example, a switch at 1.8 s leaves about 3.2 s.
                                try {
                                    UnityService service = UnityService.this;
                                    service.activeIPAddress = InetAddress.getByName(InetAddress.getByName(service.directIPAddress)
                                            .getHostAddress());
                                    UnityService service1 = UnityService.this;
                                    service1.activePort = service1.directPort;
                                    if (UnityService.this.activePort == 0) {
                                        UnityService.this.activePort = 20101;
                                    }
                                    UnityService.this.directIPAddressIsValid = true;
                                    // STATE_WAIT_FOR_HELLO_2 has no fallback of its own, so the
                                    // public address is tried at most once per attempt.
                                    UnityService.this.netState = netStates.STATE_SEND_HELLO_2;
                                    continue;
                                } catch (UnknownHostException e) {
                                    // On a lookup failure the switch is dropped. The next pass
                                    // falls through to resending the hello to the local address.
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
                    // No case in this switch moves into STATE_SEND_PUBLIC_KEY or STATE_RUNNING.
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
                        // baseLoginTime is not reset after the hello, so hello and login share one
                        // 5 s budget that counts from the socket being opened.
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
                        // lastUserListUDPData of 0 means no user list has arrived yet, so no
                        // re-request is made before the first one.
                        if (UnityService.this.serverConnectionIsEncrypted && UnityService.this.lastUserListUDPData != 0L
                                && elapsedRealtime - UnityService.this.lastUserListUDPData >= 5000L) {
                            sendUserListRequest();
                        }
                        // The error flag is cleared after closing, so one error causes only one
                        // reconnect.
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
                        // This reads as (no continuous retry and 15 s of silence) or a forced
                        // re-login. With continuousRetry set, silence alone never drops a running
                        // connection.
                        if (!UnityService.this.continuousRetry && elapsedRealtime - lastReceiveTime >= 15000L
                                || UnityService.this.forceToLoginDueToConnectionLost) {
                            if (UnityService.this.forceToLoginDueToConnectionLost) {
                                UnityService.this.inConnectionLost = false;
                                UnityService.this.connectionLostMute = false;
                                UnityService.this.sendActivityMessage(true, 59, 0, 0);
                                UnityService.doAudioReset.set(true);
                                UnityService.this.forceToLoginDueToConnectionLost = false;
                                // Clearing this makes the continuousRetry shortcut in
                                // STATE_AUTO_MANUAL_LOGIN skip, so the stored credentials are
                                // checked again.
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
    }
}
