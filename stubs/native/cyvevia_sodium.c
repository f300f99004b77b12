/*
 * libcyvevia_sodium: the JNI functions of com.cyvevia.sodium.SODIUM, handing on to libsodium.
 */
#include <jni.h>
#include <sodium.h>

JNIEXPORT jint JNICALL Java_com_cyvevia_sodium_SODIUM_SodiumInit(JNIEnv *env, jclass c) {
    return sodium_init();
}

JNIEXPORT jint JNICALL Java_com_cyvevia_sodium_SODIUM_CryptoKxKeypair(JNIEnv *env, jclass c, jbyteArray pk, jbyteArray sk) {
    unsigned char p[crypto_kx_PUBLICKEYBYTES], s[crypto_kx_SECRETKEYBYTES];
    int r = crypto_kx_keypair(p, s);
    (*env)->SetByteArrayRegion(env, pk, 0, sizeof p, (jbyte *) p);
    (*env)->SetByteArrayRegion(env, sk, 0, sizeof s, (jbyte *) s);
    sodium_memzero(s, sizeof s);
    return r;
}

JNIEXPORT void JNICALL Java_com_cyvevia_sodium_SODIUM_CryptoKxClientSessionKeys(JNIEnv *env, jclass c,
        jbyteArray rx, jbyteArray tx, jbyteArray cpk, jbyteArray csk, jbyteArray spk) {
    unsigned char r[crypto_kx_SESSIONKEYBYTES], t[crypto_kx_SESSIONKEYBYTES];
    unsigned char p[crypto_kx_PUBLICKEYBYTES], s[crypto_kx_SECRETKEYBYTES], q[crypto_kx_PUBLICKEYBYTES];
    (*env)->GetByteArrayRegion(env, cpk, 0, sizeof p, (jbyte *) p);
    (*env)->GetByteArrayRegion(env, csk, 0, sizeof s, (jbyte *) s);
    (*env)->GetByteArrayRegion(env, spk, 0, sizeof q, (jbyte *) q);
    if (crypto_kx_client_session_keys(r, t, p, s, q) == 0) {
        (*env)->SetByteArrayRegion(env, rx, 0, sizeof r, (jbyte *) r);
        (*env)->SetByteArrayRegion(env, tx, 0, sizeof t, (jbyte *) t);
    }
    sodium_memzero(s, sizeof s);
}

JNIEXPORT void JNICALL Java_com_cyvevia_sodium_SODIUM_SodiumIncrement(JNIEnv *env, jclass c, jbyteArray nonce, jint num) {
    jsize n = (*env)->GetArrayLength(env, nonce);
    jbyte *b = (*env)->GetByteArrayElements(env, nonce, NULL);
    for (jint i = 0; i < num; i++) sodium_increment((unsigned char *) b, (size_t) n);
    (*env)->ReleaseByteArrayElements(env, nonce, b, 0);
}
