package intercom.stub;

import org.bouncycastle.crypto.digests.Blake2bDigest;
import org.bouncycastle.math.ec.rfc7748.X25519;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The server side of the client's encryption: an X25519 key pair, libsodium's crypto_kx server
 * session keys, and the 0x83 + IV + AES-256-GCM ciphertext + tag wrapper with the client's fixed AAD.
 */
public final class Crypto {
    /** The 16 bytes the client passes as additional authenticated data (its base64 constant). */
    public static final byte[] AAD = Base64.getDecoder().decode("LXALGVc3BkunrSCD2uP48g==");
    public static final int ENCRYPTED = 0x83;

    private static final SecureRandom RANDOM = new SecureRandom();

    public final byte[] secretKey = new byte[32];
    public final byte[] publicKey = new byte[32];

    /** A fresh key pair, or the one behind {@code secretKeyBase64} when given. */
    public Crypto(String secretKeyBase64) {
        if (secretKeyBase64 != null && !secretKeyBase64.isEmpty()) {
            byte[] sk = Base64.getDecoder().decode(secretKeyBase64);
            System.arraycopy(sk, 0, secretKey, 0, 32);
        } else {
            X25519.generatePrivateKey(RANDOM, secretKey);
        }
        X25519.generatePublicKey(secretKey, 0, publicKey, 0);
    }

    public String publicKeyBase64() {
        return Base64.getEncoder().encodeToString(publicKey);
    }

    /** Session keys {rx, tx} as crypto_kx_server_session_keys gives them, or null for a bad key. */
    public byte[][] serverSessionKeys(byte[] clientPublicKey) {
        byte[] q = new byte[32];
        if (!X25519.calculateAgreement(secretKey, 0, clientPublicKey, 0, q, 0)) return null;
        Blake2bDigest h = new Blake2bDigest(512);
        h.update(q, 0, 32);
        h.update(clientPublicKey, 0, 32);
        h.update(publicKey, 0, 32);
        byte[] keys = new byte[64];
        h.doFinal(keys, 0);
        // libsodium: server tx = first half, server rx = second half (the client's are the other way round)
        return new byte[][] {Arrays.copyOfRange(keys, 32, 64), Arrays.copyOfRange(keys, 0, 32)};
    }

    /** 0x83 + 12-byte IV + ciphertext + 16-byte tag. */
    public static byte[] wrap(byte[] key, byte[] plain, int len) {
        try {
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            c.updateAAD(AAD);
            byte[] ct = c.doFinal(plain, 0, len);
            byte[] out = new byte[13 + ct.length];
            out[0] = (byte) ENCRYPTED;
            System.arraycopy(iv, 0, out, 1, 12);
            System.arraycopy(ct, 0, out, 13, ct.length);
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plaintext of a 0x83 packet, or null when it does not decrypt. */
    public static byte[] unwrap(byte[] key, byte[] data, int len) {
        if (len < 13 + 16 || (data[0] & 0xff) != ENCRYPTED) return null;
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, Arrays.copyOfRange(data, 1, 13)));
            c.updateAAD(AAD);
            return c.doFinal(data, 13, len - 13);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
