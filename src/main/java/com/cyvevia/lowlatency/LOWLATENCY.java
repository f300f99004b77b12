/*
 * Declares the static entry points into the native lowlatency library and loads that library when
 * the class is first initialised. The native methods cover setup (Init, SetDefaultStreamValues,
 * InitializeAudio, NewSampleRate, CloseAudio), settings and state flags, the Start* calls, and two
 * per-packet calls that pass caller-owned byte arrays: ProcessAudio and GetAndCompressMicAudio.
 * SetStreamValues is the only method with a Java body and feeds device output properties into
 * SetDefaultStreamValues.
 */
package com.cyvevia.lowlatency;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

public class LOWLATENCY {

    public static native int Init(int inSamplingRate, double lowerLatency, double upperLatency);
    public static native int SetDefaultStreamValues(int defaultSampleRate, int defaultFramesPerBuffer);
    public static native int ResetDecoders();
    public static native int GetNoiseGates();
    public static native int ResetAllValues();
    public static native int StartBeep();
    public static native int StartBoop();
    public static native int StartConnectionLost(int volume);
    public static native int StartCantConnect(int volume);
    public static native int StartPrivate();
    public static native int InitializeAudio(boolean echoCancel, int inputDeviceId, int outputDeviceId, int sampleRate, boolean forceOpenSL_ES);
    public static native boolean IsAudioInitialized();
    public static native int NewSampleRate(int newSampleRate, double lowerLatency, double upperLatency);
    public static native int CloseAudio();
    public static native int SetPFAndVolumes(int newPF, boolean splitPF, int micVolumedB, int sidetoneLeveldB);
    public static native int SetStateFlags(boolean latched,  boolean talking, boolean muteHeadset, boolean serverFound, boolean constantTalkMode, int noiseGateThreshold);
    public static native int ProcessAudio(byte[] data, int PacketSize, int lostPackets, int privateOffset, boolean talking, boolean muteHeadset, boolean splitPF, int pfPosition, int audioBoost, int pfDuck, int privateDuck, int programVolume, boolean privateMessaged);
    public static native int GetAndCompressMicAudio(byte[] micDataCompressedAndEncoded, boolean firstPacket, int extensionLength);

    /**
     * Runs once at class initialisation, before any native method can be called; if the library is
     * not found, System.loadLibrary throws UnsatisfiedLinkError and the class fails to initialise.
     */
    static
    {
        Log.i("LowLatency", "About to load");

        System.loadLibrary("lowlatency");

        Log.i("LowLatency", "Loaded");

    }

    // callback to test C++ code calling Java function
    @SuppressWarnings("unused")
    public void TestCallback(int data)
    {

    }

    /**
     * Below API 28 it reads the device's output sample rate and frames per buffer from
     * AudioManager as strings and passes them on as ints; from API 28 it does nothing.
     * Integer.parseInt throws NumberFormatException if either property comes back null or
     * non-numeric.
     */
    public static void SetStreamValues(Context context) {
        // Before Android 9 the native output sample rate and buffer size are passed on explicitly
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            AudioManager myAudioMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            String nativeSampleRateStr = myAudioMgr.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            int defaultSampleRate = Integer.parseInt(nativeSampleRateStr);
            String nativeSampleBufferSize = myAudioMgr.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            int defaultFramesPerBuffer = Integer.parseInt(nativeSampleBufferSize);

            SetDefaultStreamValues(defaultSampleRate, defaultFramesPerBuffer);
        }
    }
}
