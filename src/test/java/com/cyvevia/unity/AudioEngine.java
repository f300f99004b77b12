package com.cyvevia.unity;

/** What the audio engine stand-in (stubs/native/lowlatency.c) was asked for; loaded with the app's engine. */
final class AudioEngine {
    static native int connectionLostCues();
}
