/*
 * The PIN-verify calls share encryptPINVerify, and the PIN-put and key calls share encrypt; both
 * cut the PIN or key to the given length before SymmetricCipher. The two RSA calls go through
 * rsaEncrypt with PKCS#1 padding. SimulatedToken uses sessionKey and concat to derive the same key
 * from the two randoms and to build its answers.
 */
package mtkcrypto;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import kr.or.alvivik.crypto.HSMCrypt;

/**
 * Stand-in for the native library MTKCrypto, which HSMCrypt loads and calls through 13 native
 * methods. A Robolectric shadow of HSMCrypt: each native method is answered here in Java, with
 * javax.crypto, java.security and SymmetricCipher. A null argument or a failing cipher gives null,
 * as the library does.
 */
@Implements(HSMCrypt.class)
public class ShadowHSMCrypt {

    private static final SecureRandom RANDOM = new SecureRandom();

    @Implementation
    protected int JNISetLibraryParam(int mode, byte[] path, int path_len) {
        return 0;
    }

    /** n random bytes, none of them 0x00 */
    @Implementation
    protected byte[] JNIGenerateRandom(int req_len) {
        byte[] random = new byte[req_len];
        for (int i = 0; i < req_len; i++) {
            while (random[i] == 0) {
                random[i] = (byte) RANDOM.nextInt(256);
            }
        }
        return random;
    }

    @Implementation
    protected byte[] JNITDESEncryptPINVerify(byte[] card_rand, byte[] app_rand, byte[] PIN, int pin_len, byte[] skey_key) {
        return encryptPINVerify(HSMCrypt.HSMCRYPT_ALG_TDES, card_rand, app_rand, PIN, pin_len, skey_key);
    }

    @Implementation
    protected byte[] JNISEEDEncryptPINVerify(byte[] card_rand, byte[] app_rand, byte[] PIN, int pin_len, byte[] skey_key) {
        return encryptPINVerify(HSMCrypt.HSMCRYPT_ALG_SEED, card_rand, app_rand, PIN, pin_len, skey_key);
    }

    @Implementation
    protected byte[] JNIAES128EncryptPINVerify(byte[] card_rand, byte[] app_rand, byte[] PIN, int pin_len, byte[] skey_key) {
        return encryptPINVerify(HSMCrypt.HSMCRYPT_ALG_AES128, card_rand, app_rand, PIN, pin_len, skey_key);
    }

    @Implementation
    protected byte[] JNITDESEncryptPINPutpin(byte[] PIN, int pin_len, byte[] send_key) {
        return encrypt(HSMCrypt.HSMCRYPT_ALG_TDES, 1, send_key, PIN, pin_len);
    }

    @Implementation
    protected byte[] JNISEEDEncryptPINPutpin(byte[] PIN, int pin_len, byte[] send_key) {
        return encrypt(HSMCrypt.HSMCRYPT_ALG_SEED, 1, send_key, PIN, pin_len);
    }

    @Implementation
    protected byte[] JNIAES128EncryptPINPutpin(byte[] PIN, int pin_len, byte[] send_key) {
        return encrypt(HSMCrypt.HSMCRYPT_ALG_AES128, 1, send_key, PIN, pin_len);
    }

    @Implementation
    protected byte[] JNITDESEncryptPrivateKey(int mode, byte[] key, byte[] kek, int kek_len) {
        return encrypt(HSMCrypt.HSMCRYPT_ALG_TDES, mode, key, kek, kek_len);
    }

    @Implementation
    protected byte[] JNISEEDEncryptPrivateKey(int mode, byte[] key, byte[] kek, int kek_len) {
        return encrypt(HSMCrypt.HSMCRYPT_ALG_SEED, mode, key, kek, kek_len);
    }

    @Implementation
    protected byte[] JNIAES128EncryptPrivateKey(int mode, byte[] key, byte[] kek, int kek_len) {
        return encrypt(HSMCrypt.HSMCRYPT_ALG_AES128, mode, key, kek, kek_len);
    }

    @Implementation
    protected byte[] JNIRSAPubEncryptPIN(byte[] modulus, byte[] exponent, byte[] card_rand, byte[] PIN, int pin_len) {
        try {
            return rsaEncrypt(modulus, exponent, concat(card_rand, Arrays.copyOf(PIN, pin_len)));
        } catch (Exception e) {
            return null;
        }
    }

    @Implementation
    protected byte[] JNIRSAPubEncryptSymmKey(byte[] modulus, byte[] exponent, byte[] SymmKey, int symmKey_len) {
        try {
            return rsaEncrypt(modulus, exponent, Arrays.copyOf(SymmKey, symmKey_len));
        } catch (Exception e) {
            return null;
        }
    }

    /** session key K = first 16 bytes of SHA-256(card_rand ‖ app_rand); returns app_rand ‖ enc(K, PIN) */
    private static byte[] encryptPINVerify(byte alg, byte[] card_rand, byte[] app_rand, byte[] PIN, int pin_len, byte[] skey_key) {
        try {
            byte[] sessionKey = sessionKey(card_rand, app_rand);
            byte[] encPin = SymmetricCipher.encrypt(alg, true, sessionKey, Arrays.copyOf(PIN, pin_len));
            System.arraycopy(sessionKey, 0, skey_key, 0, sessionKey.length);
            return concat(app_rand, encPin);
        } catch (Exception e) {
            return null;
        }
    }

    /** mode 1: CBC, 0: ECB, another mode: null */
    private static byte[] encrypt(byte alg, int mode, byte[] key, byte[] data, int length) {
        if (mode != HSMCrypt.HSMCRYPT_MODE_CBC && mode != HSMCrypt.HSMCRYPT_MODE_ECB) {
            return null;
        }
        try {
            return SymmetricCipher.encrypt(alg, mode == HSMCrypt.HSMCRYPT_MODE_CBC, key, Arrays.copyOf(data, length));
        } catch (Exception e) {
            return null;
        }
    }

    /** the session key that both sides derive from the two randoms */
    public static byte[] sessionKey(byte[] cardRandom, byte[] appRandom) throws Exception {
        return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(concat(cardRandom, appRandom)), 16);
    }

    private static byte[] rsaEncrypt(byte[] modulus, byte[] exponent, byte[] data) throws Exception {
        RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, exponent));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(spec));
        return cipher.doFinal(data);
    }

    public static byte[] concat(byte[] first, byte[] second) {
        byte[] joined = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }
}
