/*
 * Stand-in for the BlueParrott headset SDK's listener interface: the callbacks MainActivity
 * implements. The headset device itself is not rebuilt.
 */
package com.rennotia.blueparrottsdk;

public interface IBPHeadsetListener {
    void onConnect();

    void onDisconnect();

    void onConnectFailure(int reasonCode);

    void onConnectProgress(int progressCode);

    void onButtonDown(int buttonId);

    void onButtonUp(int buttonId);

    void onTap(int buttonId);

    void onDoubleTap(int buttonId);

    void onLongPress(int buttonId);

    void onModeUpdate();

    void onModeUpdateFailure(int reasonCode);

    void onProximityChange(int status);

    void onValuesRead();

    void onEnterpriseValuesRead();
}
