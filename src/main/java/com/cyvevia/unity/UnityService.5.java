package com.cyvevia.unity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.cyvevia.lowlatency.LOWLATENCY;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.concurrent.atomic.AtomicBoolean;

public class UnityService extends Service {

    static AtomicBoolean audioInitialized = new AtomicBoolean();

    int systemSampleRate = 48000;
    boolean echoCancel;

    IntentFilter receiverFilter;
    byte userChange;
    AudioAttributes mPlaybackAttributes;
    AudioFocusRequest mFocusRequest;
    WifiManager.WifiLock wifiLock;
    WifiManager.MulticastLock multicastLock;
    boolean serverConnectionIsEncrypted;
    boolean isConnected;
    long lastCalledTime;
    int receivingTally = 0;
    long lastTallyTime;
    boolean beingCalled;
    long lastMaskChange;
    UnitySettings unitySettings;
    byte activityMask;
    boolean interrupted;
    boolean forceOpenSL_ES;
    boolean bluetoothPTT;
    boolean isWiFi;
    discoveryTypes discoveryType;
    boolean headsetOn;
    boolean bluetoothHeadsetOn;
    AudioManager audioManager;
    long lastUserListUDPData;
    InetAddress activeIPAddress;
    int activePort;
    int directPort;
    boolean receiverRegistered;
    private final BroadcastReceiver remoteButtonReceiver;


    class HandleNetwork implements Runnable {

        InetAddress hostIPAddress;
        InetAddress directIPAddressResolved;
        int hostPort;
        InetAddress cloudIPAddress;
        InetAddress multicastAddress;
        DatagramPacket packet;
        MulticastSocket ms;
        boolean serverFound;
        DatagramSocket so;
        boolean socketOpen;
        boolean socketError;
        byte[] receiveBuffer;
        int bytesRead;
        byte[] calculatedAddress;
        boolean firstData;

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
                    if( bluetoothHeadsetOn && type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO )
                        result = id;
                    else if( !bluetoothHeadsetOn && headsetOn && ( type == AudioDeviceInfo.TYPE_USB_HEADSET || ( type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ) && outputDevice == -1 ) )
                        result = id;
                    else if( !bluetoothHeadsetOn && !headsetOn && ( type == AudioDeviceInfo.TYPE_USB_DEVICE || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || ( type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER && outputDevice == -1 ) ) )
                        result = id;

                    if( result != -1 ) {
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
                if( outputDeviceTypeFound == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER )
                    audioManager.setSpeakerphoneOn(true);

                LOWLATENCY.SetStreamValues( getApplicationContext() );
                LOWLATENCY.InitializeAudio( echoCancel, inputDevice, outputDevice, systemSampleRate, forceOpenSL_ES );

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

        private boolean stopAudio() {
            Log.d( "UBT", "stopAudio called in UnityService" );
            LOWLATENCY.CloseAudio();
            for( int stall = 0; stall < 100 && LOWLATENCY.IsAudioInitialized(); stall++ )
                nap( 10 );
            audioManager.setMode(AudioManager.MODE_NORMAL);
            int result = 0;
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

        private boolean openSocket() {
            if( discoveryType == discoveryTypes.discoveryDirect ) {
                activePort = directPort;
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
                so = new DatagramSocket();
                so.setReuseAddress(true);
                so.setTrafficClass(184);
                so.setSoTimeout(0);
                so.setReceiveBufferSize(40000);
                so.setSendBufferSize(40000);

                socketOpen = true;
                result = true;
            } catch( Exception ignored ) {
            }
            if( result )
                socketError = false;
            return result;
        }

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
                ms = new MulticastSocket( 20118 );
                ms.setReuseAddress( true );
                ms.joinGroup( multicastAddress );
                ms.setSoTimeout( 100 );
                result = true;

            } catch( Exception ignored ) {
            }
            return result;
        }

        private boolean closeMulticastSocket() {
            if( ms != null ) {
                try {
                    ms.leaveGroup(multicastAddress);
                    ms.close();
                    ms = null;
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

        private void getMulticastData() {
            if( !isWiFi ) return;
            if( ms == null ) return;
            try {
                ms.receive(packet);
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

        private void testServerMasks( boolean sendNotifications ) {
            long currentTime = SystemClock.elapsedRealtime();
            int tallyDetected = 0;
            int reverseTallyDetected = 0;
            if( receiveBuffer[18] != unitySettings.allowedTransmitMask || receiveBuffer[17] != unitySettings.allowedReceiveMask ||
                    ( ( receiveBuffer[16] & 2 ) != 0 && unitySettings.isAdmin != true ) || ( ( receiveBuffer[16] & 2 ) == 0 && unitySettings.isAdmin == true ) ) {
                if( lastMaskChange == 0 ) lastMaskChange = SystemClock.elapsedRealtime();
                else if( SystemClock.elapsedRealtime() - lastMaskChange > 2000 ) { // wait 2 seconds before applying the new masks
                    lastMaskChange = 0;
                    unitySettings.allowedTransmitMask = receiveBuffer[18];
                    unitySettings.allowedReceiveMask = receiveBuffer[17];
                    unitySettings.isAdmin = ( receiveBuffer[16] & 2 ) != 0;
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
            if( ( receiveBuffer[16] & (byte) 128 ) != 0 )
                firstData = true;

            if( ( receiveBuffer[16] & (byte)32 ) != 0 )
                sendActivityMessage( false, 35, 0, 0);

            if( ( receiveBuffer[16] & (byte)64 ) != 0 )
                lastCalledTime = currentTime;

            if( ( receiveBuffer[16] & (byte)8 ) != 0 ) {
                lastTallyTime = currentTime;
                tallyDetected = 1;
            }

            if( ( receiveBuffer[16] & (byte)1 ) > 0 ) {
                lastTallyTime = currentTime;
                tallyDetected = 2;
            }
            if( ( receiveBuffer[16] & (byte)4 ) > 0 ) {
                lastTallyTime = currentTime;
                reverseTallyDetected = 1;
            }

            if( !beingCalled && ( receiveBuffer[16] & (byte)64 ) > 0 ) {
                beingCalled = true;
                sendActivityMessage( true, 37, 1, 0 );
            }
            else if( beingCalled && ( receiveBuffer[16] & (byte)64 ) == 0 ) {
                beingCalled = false;
                sendActivityMessage( true, 37, 0, 0 );
            }

            if( tallyDetected != receivingTally ) {
                receivingTally = tallyDetected;
                sendActivityMessage( true, 36, receivingTally, reverseTallyDetected );
            }
            else if( receivingTally > 0 && tallyDetected == 0 ) {
                receivingTally = 0;
                sendActivityMessage( true, 36, receivingTally, 0 );
            }
        }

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

        UserInfo userInfo;

        AudioManager.OnAudioFocusChangeListener afChangeListener;

    }
}
