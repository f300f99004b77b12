/*
 * Declares static native methods that fill caller-supplied byte arrays (key pair, session keys,
 * nonce), with the bundled native library loaded once by the static initializer before any call.
 */
package com.cyvevia.sodium;

import android.util.Log;

public class SODIUM {
    public static native int SodiumInit();
    public static native int CryptoKxKeypair(byte[] publicKey, byte[] secretKey);
    public static native void CryptoKxClientSessionKeys(byte[] rx, byte[] tx, byte[] client_pk, byte[] client_sk, byte[] server_pk);
    public static native void SodiumIncrement(byte[] nonce, int num);

    static
    {
        Log.i("SodiumLib", "About to load");

        System.loadLibrary("cyvevia_sodium");

        Log.i("SodiumLib", "Loaded");

    }
}
