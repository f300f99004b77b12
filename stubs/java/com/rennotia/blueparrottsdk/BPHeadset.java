/*
 * Stand-in for the BlueParrott headset. No device is reached: connecting reports connected, SDK mode
 * reports a mode update; button presses come from the device, which this host has none of.
 */
package com.rennotia.blueparrottsdk;

import java.util.ArrayList;
import java.util.List;

public class BPHeadset {
    private final List<IBPHeadsetListener> listeners = new ArrayList<>();

    public void addListener(IBPHeadsetListener listener) {
        listeners.add(listener);
    }

    public void connect(int apiKey) {
        for (IBPHeadsetListener l : listeners) l.onConnect();
    }

    public void disconnect() {
        for (IBPHeadsetListener l : listeners) l.onDisconnect();
    }

    public void enableSDKMode() {
        for (IBPHeadsetListener l : listeners) l.onModeUpdate();
    }

    public void disableSDKMode() {
        for (IBPHeadsetListener l : listeners) l.onModeUpdate();
    }
}
