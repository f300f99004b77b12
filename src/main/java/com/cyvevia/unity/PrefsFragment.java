/*
 * Shows the settings screen from R.xml.prefs, keeps the summaries of the audio buffer and PTT list
 * preferences in step with their stored values, and tells UnityService about changes. It binds to
 * the service and sends MSG_NEW_PREFERENCES through a Messenger when a shared preference changes
 * after setup. onCreate clears afterCreate. onCreatePreferences fills the first summaries while
 * that flag is still false, so they send nothing, and then sets it and starts binding. The binding
 * completes later in onServiceConnected, and sendServiceMessage drops messages until then.
 */
package com.cyvevia.unity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.ArrayList;

public class PrefsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set as replyTo on each outgoing message, so any reply from the service reaches
     * IncomingHandler.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler());
    private Messenger unityService = null;
    private ArrayList<ListPreference> mPreferences = new ArrayList<ListPreference>();
    /**
     * Each key is looked up as a ListPreference in onCreatePreferences. onSharedPreferenceChanged
     * formats summaries only for these two keys.
     */
    private String[] mPreferenceKeys = {"audioBufferSize", "pttDefinition"};
    private String[] offFeed = {"Off"};


    /**
     * Stays false while the first summaries are built, so those direct listener calls do not
     * message the service.
     */
    private boolean afterCreate = false;
    private SeekBarPreference directTalkDucking;
    private SeekBarPreference programFeedDucking;
    private SeekBarPreference audioBoost;
    private SeekBarPreference splitProgramFeedPosition;
    private boolean isBound = false;
    private boolean immediateUpdate = false;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        setPreferencesFromResource(R.xml.prefs, rootKey);

        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        prefs.registerOnSharedPreferenceChangeListener(this);

        Preference versionPref = this.getPreferenceManager().findPreference("softwareVersion");
        if (versionPref != null) {
            String summary = String.format(getResources().getString(R.string.software_version_summary), "3.0.43", 99);
            versionPref.setSummary(summary);

        }
        for (String key : mPreferenceKeys) {
            ListPreference pref = this.getPreferenceManager().findPreference(key);
            mPreferences.add(pref);
            // Calling the listener directly puts the current stored value into the summary before
            // the user changes anything.
            onSharedPreferenceChanged(prefs, key);
        }

        afterCreate = true;

        doBindService();
        if (immediateUpdate == true) {
            sendServiceMessage(UnityService.MSG_NEW_PREFERENCES, 0, 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        afterCreate = false;
        immediateUpdate = false;
        super.onCreate(savedInstanceState);
    }


    public void doBindService() {
        Intent intent = new Intent(getActivity(), UnityService.class);
        // bindService returns at once; isBound and unityService are set only when
        // onServiceConnected runs.
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void doUnbindService() {
        // Unbinds only after onServiceConnected has set isBound, and then clears the flag so a
        // second call does nothing.
        if (isBound) {
            getActivity().unbindService(serviceConnection);
            isBound = false;

        }
    }

    @Override
    public void onDestroy() {
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
        try {
            doUnbindService();
        } catch (Throwable t) { }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        String newValue;
        String summary;

        if (key.compareTo("audioBufferSize") == 0) {
            newValue = sharedPreferences.getString(key, "7");
            // The stored value is a count multiplied by 20 to give the millisecond figure shown.
            // The default "7", or any unparseable value, shows 140.
            int bufferMs = parseWithDefault(newValue, 7) * 20;
            summary = String.format(getResources().getString(R.string.audio_buffer_size_summary), bufferMs);
            for (ListPreference pref: mPreferences) {
                if (pref.getKey().equals(key)) {
                    pref.setSummary(summary);
                    break;
                }
            }
        } else if (key.compareTo("pttDefinition") == 0) {
            String[] pttOptions = getResources().getStringArray(R.array.pttDefinitionOptions);
            // A missing or unparseable value counts as index 0, the first entry of
            // R.array.pttDefinitionOptions.
            int pttIndex = parseWithDefault(sharedPreferences.getString(key, "0"), 0);
            // An index outside the options array, such as "5" with three options, is reset to 0
            // and written back. The commit notifies registered listeners, this one included, which
            // then find 0 valid.
            if (pttIndex < 0 || pttIndex >= pttOptions.length) {
                pttIndex = 0;
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(key, Integer.toString(pttIndex));
                editor.commit();
            }
            summary = String.format(getResources().getString(R.string.ptt_definition_summary), pttOptions[pttIndex]);

            for (ListPreference pref: mPreferences) {
                if (pref.getKey().equals(key)) {
                    pref.setSummary(summary);
                    break;
                }
            }
        }
        // Sent for any changed key, not only the two that have summaries.
        if (afterCreate == true)
            sendServiceMessage(UnityService.MSG_NEW_PREFERENCES, 0, 0);
    }

    /**
     * value1 and value2 become the message's arg1 and arg2. Nothing is sent before the service
     * connects. A RemoteException from a dead service is printed and the message is lost.
     */
    public void sendServiceMessage(int commandValue, int value1, int value2) {
        if (isBound == false) return;

        Message msg = Message.obtain(null, commandValue, value1, value2);
        msg.replyTo = mMessenger;
        try {
            unityService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder iService) {
            unityService = new Messenger(iService);
            isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            unityService = null;
            isBound = false;
        }
    };

    /**
     * Passes each reply on to the default Handler behaviour, which does nothing with it.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

    /**
     * Returns defaultValue for null, empty or non-numeric text, since Integer.parseInt throws
     * NumberFormatException for all three; "abc" with default 7 gives 7.
     */
    public static int parseWithDefault(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }
}
