package com.cyvevia.unity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import com.cyvevia.lowlatency.LOWLATENCY;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class UnityService extends Service {
    int pfOption = 0;
    int pfNumber = 0;
    String pfList;
    boolean splitPF;
    Messenger activityMessenger = null;
    Messenger loginMessenger = null;
    Messenger userMessenger = null;
    final Messenger serviceMessenger;
    Messenger volumeMessenger = null;

    String serverName;
    String companyName;

    discoveryTypes discoveryType;
    String directIPAddress;
    int directPort;
    String directIPAddressLocal;
    int directPortLocal;

    UnitySettings unitySettings;

    /**
     * This default is passed to LOWLATENCY on every save.
     */
    int sidetoneLeveldB = -20;

    MediaSessionCompat mediaSessionCompat;
    boolean receiverRegistered;
    boolean hasUnityProtect;
    boolean isTalking;

    // noise gate information
    boolean noiseGateOpenFast;

    /**
     * Volatile so that a clear made on another thread is seen by the wait loop in onDestroy.
     */
    volatile boolean shutDown;

    private final BroadcastReceiver BTReceiver;
    private final BroadcastReceiver headsetReceiver;
    private final BroadcastReceiver connectivityReceiver;
    private final BroadcastReceiver remoteButtonReceiver;

    class HandleNetwork implements Runnable
    {
        private static final int BUF_SIZE = 4000;
        private static final int MAX_RING_BUFS = 200;
        private static final int MULTICAST_PORT = 20118;

    }

    @Override
    public void onDestroy() {
        Log.d("Unity Svc", "Service onDestroy");
        shutDown = true;
        // Waits at most 10 × 100 ms, about one second, and stops early only once another thread
        // clears shutDown. Receivers and the media session are released only after this wait.
        for (int i = 0; i < 10; i++) {
            if (shutDown) SystemClock.sleep(100);
        }

        super.onDestroy();

        if (mediaSessionCompat != null) mediaSessionCompat.release();

        if (receiverRegistered) unregisterReceiver(remoteButtonReceiver);

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. Each call has its own try so that one failure does not skip the rest.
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

    @Override
    public IBinder onBind(Intent intent) {
        // Every client binds to the same Messenger. Replies reach clients through the replyTo set
        // on each message.
        return serviceMessenger.getBinder();
    }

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
        // Sent as an ordinal, so the receiver's decoding depends on the order of discoveryTypes
        // entries. Reordering the enum changes the meaning of the values already sent.
        // discoveryType and unitySettings must be set before this is called.
        data.putInt("discoveryType", discoveryType.ordinal());
        data.putBoolean("hasUnityProtect", hasUnityProtect);

        data.putByteArray("transmitMaskArray", unitySettings.transmitMaskArray);
        data.putByteArray("receiveMaskArray", unitySettings.receiveMaskArray);
        data.putByteArray("priorityMaskArray", unitySettings.priorityMaskArray);
        data.putByteArray("stickyTransmitArray", unitySettings.stickyTransmitArray);
        data.putByteArray("stickyReceiveArray", unitySettings.stickyReceiveArray);
        data.putIntArray("plVolumeArray", unitySettings.plVolumeArray);

        // Each messenger gets its own Message because a Message that has been sent cannot be sent
        // again. The Bundle is shared between them.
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

    public void sendLoginStrings(int cmd, String companyName, discoveryTypes connType) {
        if (activityMessenger != null || loginMessenger != null || userMessenger != null) {
            Message msg = Message.obtain(null, 24, cmd, 0);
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
            // Only one receiver gets the message, chosen in the order login, user, activity. The
            // guard above ensures activityMessenger is non-null by the last branch.
            try {
                if (loginMessenger != null) loginMessenger.send(msg);
                else if (userMessenger != null) userMessenger.send(msg);
                else activityMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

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
        // toActivityOnly only bypasses loginMessenger and returns early when there is no activity.
        // userMessenger still takes precedence over activityMessenger.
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

    public void sendActivityMessage(boolean toActivityOnly, int msg, int arg1, int arg2) {
        if (toActivityOnly && activityMessenger == null) return;

        if (activityMessenger != null || loginMessenger != null || userMessenger != null) {
            Message m = Message.obtain(null, msg, arg1, arg2);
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

    public void sendVolumeActivityMessage(int msg, int arg1, int arg2) {
        if (volumeMessenger == null) return;

        Message m = Message.obtain(null, msg, arg1, arg2);
        m.replyTo = serviceMessenger;
        try {
            volumeMessenger.send(m);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void saveSubsetOfPreferences() {
        SharedPreferences mPrefs = PreferenceManager.
                getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor prefsPrivateEditor = mPrefs.edit();

        // Maps direct to "2" and cloud to "3". Every other type, including Bonjour, becomes "1".
        if (discoveryType == discoveryTypes.discoveryDirect) {
            prefsPrivateEditor.putString("discoveryType", "2");
        } else if (discoveryType == discoveryTypes.discoveryCloud) {
            prefsPrivateEditor.putString("discoveryType", "3");
        } else {
            prefsPrivateEditor.putString("discoveryType", "1");
        }
        prefsPrivateEditor.putString("companyName", companyName);
        prefsPrivateEditor.putString("ipAddress", directIPAddress);
        // Numbers are stored as strings, so a port of 5060 is stored as "5060".
        prefsPrivateEditor.putString("directPort", Integer.toString(directPort));
        prefsPrivateEditor.putString("ipAddressLocal", directIPAddressLocal);
        prefsPrivateEditor.putString("directPortLocal", Integer.toString(directPortLocal));
        prefsPrivateEditor.putString("pfOption", Integer.toString(pfOption));
        prefsPrivateEditor.putString("pfList", pfList);
        prefsPrivateEditor.putString("pfNumber", Integer.toString(pfNumber));

        // commit() writes synchronously and blocks the calling thread until the write is done.
        prefsPrivateEditor.commit();
    }

    public void saveSystemSettings() {
        if (unitySettings == null)
            return;

        // Pushes the values to LOWLATENCY before the file write, so this happens even if saving
        // fails.
        LOWLATENCY.SetPFAndVolumes(pfOption, splitPF, unitySettings.micVolumedB, sidetoneLeveldB);

        FileOutputStream fos = null;
        ObjectOutputStream out = null;
        try {
            // MODE_PRIVATE replaces any existing file with the new contents.
            fos = getApplicationContext().openFileOutput("unitysettings", Context.MODE_PRIVATE);
            out = new ObjectOutputStream(fos);
            out.writeObject(unitySettings);
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            try {
                // The object stream is closed first so that its buffered bytes reach fos before
                // fos itself is flushed and closed.
                if (out != null) out.close();
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
            } catch (IOException e) {
            }
        }
    }

    public void getSystemSettings() {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = getApplicationContext().openFileInput("unitysettings");
            ois = new ObjectInputStream(fis);
            // UnitySettings must stay serialization-compatible. An incompatible class change makes
            // readObject throw, which falls through to fresh defaults below.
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

    private void SaveLastLoginInfo() {
        String serverStr;
        // A non-empty serverName is preferred. Otherwise the label is built from the discovery
        // type.
        if ((serverName != null) && (serverName.length() != 0)) serverStr = serverName;
        else {
            if (discoveryType == discoveryTypes.discoveryBonjour) {
                serverStr = getResources().getString(R.string.Bonjour);
            } else if (discoveryType == discoveryTypes.discoveryDirect) {
                if ((directIPAddress == null) || (directIPAddress.length() == 0)) return;
                serverStr = String.format("%s:%d", directIPAddress, directPort);
            } else { // cloud
                // Any type other than Bonjour or direct is treated as cloud, and an empty company
                // name records nothing.
                if ((companyName == null) || (companyName.length() == 0)) return;
                serverStr = String.format("%s - %s",
                        getResources().getString(R.string.Cloud), companyName);
            }
        }
        LastLoginHelper lastLoginHelper = new LastLoginHelper(getApplicationContext());
        // Requires unitySettings to be non-null.
        lastLoginHelper.NewPossibleServerEntry(serverStr, unitySettings.userName,
                unitySettings.password, companyName,
                directIPAddress, directIPAddressLocal, directPort, directPortLocal,
                discoveryType, unitySettings, pfNumber);
    }

    public static final int byteArrayToInt(byte[] bytes, int pos) {
        // big-endian read of four bytes; -1 when they are not all there
        if (bytes == null) return 0xFFFFFFFF;
        // The length check only guards the upper end, so pos must be non-negative.
        if ((bytes.length - pos) >= 4) {
            // The & 0xff masks keep bytes of 0x80 and above from sign-extending into the sum. For
            // example, {0x00, 0x00, 0x01, 0x02} at pos 0 gives 258. A stored 0xFFFFFFFF reads the
            // same as a short array.
            return ((bytes[pos] & 0xff) << 24) + ((bytes[pos + 1] & 0xff) << 16)
                    + ((bytes[pos + 2] & 0xff) << 8) + (bytes[pos + 3] & 0xff);
        }
        return 0xFFFFFFFF;
    }

    public static int parseIntWithDefault(String integer, int i) {
        try {
            // A null, empty or padded string such as "12 " throws NumberFormatException and
            // returns the default.
            return Integer.parseInt(integer);
        } catch (java.lang.NumberFormatException e) {
            return i;
        }
    }
}
