/*
 * Stand-in for liblowlatency, the native audio engine (sound device, codec, mixer), which is not
 * rebuilt here. It makes no sound: audio is open between InitializeAudio and CloseAudio, the
 * microphone yields one 20 ms frame of silence every 20 ms while SetStateFlags says talking, and
 * incoming audio only drives the noise-gate bits. It counts the connection-lost cues it is asked
 * for (read by the tests' AudioEngine). Every other call returns 0.
 */
#include <jni.h>
#include <string.h>
#include <time.h>

#define FRAME_BYTES 40
#define FRAME_MS 20

static volatile int audioOpen, talking, lostCues;
static long long nextFrameMs;
static long long lastAudioMs = -1000000;

static long long nowMs(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

#define ZERO(name, ...) JNIEXPORT jint JNICALL Java_com_cyvevia_lowlatency_LOWLATENCY_##name(JNIEnv *env, jclass c, ##__VA_ARGS__) { return 0; }

ZERO(Init, jint a, jdouble b, jdouble d)
ZERO(SetDefaultStreamValues, jint a, jint b)
ZERO(ResetDecoders)
ZERO(ResetAllValues)
ZERO(StartBeep)
ZERO(StartBoop)
ZERO(StartCantConnect, jint a)
ZERO(StartPrivate)
ZERO(NewSampleRate, jint a, jdouble b, jdouble d)
ZERO(SetPFAndVolumes, jint a, jboolean b, jint d, jint e)

JNIEXPORT jint JNICALL Java_com_cyvevia_lowlatency_LOWLATENCY_SetStateFlags(JNIEnv *env, jclass c,
        jboolean latched, jboolean isTalking, jboolean d, jboolean e, jboolean f, jint g) {
    talking = isTalking;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_cyvevia_lowlatency_LOWLATENCY_StartConnectionLost(JNIEnv *env, jclass c, jint volume) {
    lostCues++;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_cyvevia_unity_AudioEngine_connectionLostCues(JNIEnv *env, jclass c) {
    return lostCues;
}

JNIEXPORT jint JNICALL Java_com_cyvevia_lowlatency_LOWLATENCY_InitializeAudio(JNIEnv *env, jclass c,
        jboolean echoCancel, jint inputDeviceId, jint outputDeviceId, jint sampleRate, jboolean forceOpenSL_ES) {
    audioOpen = 1;
    nextFrameMs = nowMs();
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_cyvevia_lowlatency_LOWLATENCY_IsAudioInitialized(JNIEnv *env, jclass c) {
    return audioOpen ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_cyvevia_lowlatency_LOWLATENCY_CloseAudio(JNIEnv *env, jclass c) {
    audioOpen = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_cyvevia_lowlatency_LOWLATENCY_GetNoiseGates(JNIEnv *env, jclass c) {
    long long age = nowMs() - lastAudioMs;
    return (age < 100 ? 0x01 : 0) | (age < 1000 ? 0x02 : 0);
}

JNIEXPORT jint JNICALL Java_com_cyvevia_lowlatency_LOWLATENCY_ProcessAudio(JNIEnv *env, jclass c,
        jbyteArray data, jint size, jint a, jint b, jboolean d, jboolean e, jboolean f, jint g, jint h,
        jint i, jint j, jint k, jboolean l) {
    if (size > 0) lastAudioMs = nowMs();
    return 0;
}

/* Writes a frame of silence after the 21-byte header and the extension; returns its length. */
JNIEXPORT jint JNICALL Java_com_cyvevia_lowlatency_LOWLATENCY_GetAndCompressMicAudio(JNIEnv *env, jclass c,
        jbyteArray buf, jboolean firstPacket, jint extension) {
    long long now = nowMs();
    int offset = 21 + extension;
    if (!audioOpen || !talking || now < nextFrameMs || (*env)->GetArrayLength(env, buf) < offset + FRAME_BYTES) return 0;
    nextFrameMs = (now - nextFrameMs > 5 * FRAME_MS ? now : nextFrameMs) + FRAME_MS;
    jbyte silence[FRAME_BYTES];
    memset(silence, 0, sizeof silence);
    (*env)->SetByteArrayRegion(env, buf, offset, FRAME_BYTES, silence);
    return FRAME_BYTES;
}
