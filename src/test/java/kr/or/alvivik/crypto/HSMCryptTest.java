/*
 * Exercises HSMCrypt in its symmetric modes and its RSA mode. Results are checked by decrypting
 * with SymmetricCipher or the JCE RSA cipher, and every refusal is checked by its
 * HSMCryptException reason. State carries over between calls: EncryptPINVerify sets the session
 * key that getSessionKey and EncryptPINPutpin rely on, and calling EncryptPINPutpin first is
 * expected to fail. The RSA padding helpers are compared with TokenApp.signingBlock or
 * round-tripped through unpadding, including limits at the PKCS#1 maximum message length.
 */
package kr.or.alvivik.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.or.alvivik.TokenApp;
import mtkcrypto.SymmetricCipher;

@RunWith(RobolectricTestRunner.class)
public class HSMCryptTest {

    /**
     * The three algorithms that take the symmetric overloads; RSA is tested separately.
     */
    private static final byte[] SYMMETRIC = {HSMCrypt.HSMCRYPT_ALG_TDES, HSMCrypt.HSMCRYPT_ALG_SEED, HSMCrypt.HSMCRYPT_ALG_AES128};
    /**
     * The two randoms use different fill bytes, so a swap of card and app random would show in the
     * comparisons.
     */
    private static final byte[] CARD_RANDOM = filled(16, 0x11);
    private static final byte[] APP_RANDOM = filled(16, 0x22);

    private static byte[] filled(int length, int value) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }

    /**
     * Passes only if the call throws HSMCryptException with this exact reason; no exception, or a
     * different exception type, fails the test.
     */
    private static void assertReason(short reason, ThrowingRunnable call) {
        assertEquals(reason, assertThrows(HSMCryptException.class, call).getReason());
    }

    private static KeyPair rsaKeyPair(int bits) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(bits);
        return generator.generateKeyPair();
    }

    /**
     * Builds the layout RSAPublicKey parses: first byte 0x01, then modulus bytes / 4, then the
     * modulus big-endian, then a 4-byte exponent. A 1024-bit key gives length 128, code 0x20 and
     * 134 bytes in total.
     */
    private static kr.or.alvivik.crypto.RSAPublicKey publicKey(KeyPair pair) {
        RSAPublicKey key = (RSAPublicKey) pair.getPublic();
        // Rounds the bit length up to whole bytes.
        int length = (key.getModulus().bitLength() + 7) / 8;
        byte[] data = new byte[2 + length + 4];
        data[0] = 0x01;
        data[1] = (byte) (length / 4);
        System.arraycopy(TokenApp.unsigned(key.getModulus(), length), 0, data, 2, length);
        System.arraycopy(TokenApp.unsigned(key.getPublicExponent(), 4), 0, data, 2 + length, 4);
        return new kr.or.alvivik.crypto.RSAPublicKey(data);
    }

    /**
     * PKCS1Padding decryption succeeds only if HSMCrypt used PKCS#1 v1.5 type 2 padding under the
     * matching public key.
     */
    private static byte[] rsaDecrypt(KeyPair pair, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        return cipher.doFinal(data);
    }

    @Test
    public void symmetricPinAndPrivateKeyEncryption() throws Exception {
        for (byte alg : SYMMETRIC) {
            HSMCrypt crypt = new HSMCrypt(alg);
            byte[] verify = crypt.EncryptPINVerify(CARD_RANDOM, APP_RANDOM, TokenApp.PIN);
            // The verify block starts with the 16-byte app random, and the encrypted PIN follows
            // from offset 16.
            assertArrayEquals(APP_RANDOM, Arrays.copyOf(verify, 16));
            byte[] sessionKey = crypt.getSessionKey();
            assertEquals(16, sessionKey.length);
            // The true flag pairs with HSMCRYPT_MODE_CBC below and false with ECB; here the PIN is
            // opened with the session key.
            assertArrayEquals(TokenApp.PIN, SymmetricCipher.decrypt(alg, true, sessionKey, null,
                    Arrays.copyOfRange(verify, 16, verify.length)));

            byte[] newPin = "654321".getBytes();
            // EncryptPINPutpin reuses the session key that EncryptPINVerify left in this instance.
            assertArrayEquals(newPin, SymmetricCipher.decrypt(alg, true, sessionKey, null, crypt.EncryptPINPutpin(newPin)));

            byte[] key = filled(16, 0x33);
            // 230 bytes is not a multiple of 8 or 16, so the exact round trip shows that padding
            // is added and removed consistently.
            byte[] privateKey = filled(230, 0x44);
            assertArrayEquals(privateKey, SymmetricCipher.decrypt(alg, true, key, null,
                    crypt.EncryptPrivateKey(HSMCrypt.HSMCRYPT_MODE_CBC, key, privateKey)));
            assertArrayEquals(privateKey, SymmetricCipher.decrypt(alg, false, key, null,
                    crypt.EncryptPrivateKey(HSMCrypt.HSMCRYPT_MODE_ECB, key, privateKey)));
            // A mode value of 2 is expected to be refused.
            assertReason(HSMCryptException.HSMCRYPT_INTERNAL_ERROR, () -> crypt.EncryptPrivateKey(2, key, privateKey));
        }
    }

    @Test
    public void debugConstructorWorksAsTheOther() {
        HSMCrypt crypt = new HSMCrypt(HSMCrypt.HSMCRYPT_ALG_AES128, "MTKCrypto");
        // 32 is the 16-byte app random plus the 6-byte PIN padded to one 16-byte AES block.
        assertEquals(32, crypt.EncryptPINVerify(CARD_RANDOM, APP_RANDOM, TokenApp.PIN).length);
    }

    @Test
    public void symmetricErrors() {
        HSMCrypt crypt = new HSMCrypt(HSMCrypt.HSMCRYPT_ALG_SEED);
        // no session key before EncryptPINVerify
        assertReason(HSMCryptException.HSMCRYPT_INTERNAL_ERROR, () -> crypt.EncryptPINPutpin(TokenApp.PIN));
        // The card random must be 16 bytes; 15 is refused.
        assertReason(HSMCryptException.HSMCRYPT_INTERNAL_ERROR, () -> crypt.EncryptPINVerify(new byte[15], APP_RANDOM, TokenApp.PIN));
        assertReason(HSMCryptException.HSMCRYPT_INTERNAL_ERROR, () -> crypt.EncryptPINVerify(CARD_RANDOM, null, TokenApp.PIN));
        // A null key for EncryptPrivateKey is refused.
        assertReason(HSMCryptException.HSMCRYPT_INTERNAL_ERROR, () -> crypt.EncryptPrivateKey(1, null, new byte[8]));

        HSMCrypt rsa = new HSMCrypt(HSMCrypt.HSMCRYPT_ALG_RSA);
        // An RSA instance refuses the symmetric overloads.
        assertReason(HSMCryptException.HSMCRYPT_INTERNAL_ERROR, () -> rsa.EncryptPINVerify(CARD_RANDOM, APP_RANDOM, TokenApp.PIN));
        assertReason(HSMCryptException.HSMCRYPT_INTERNAL_ERROR, () -> rsa.EncryptPrivateKey(1, new byte[16], new byte[8]));
    }

    @Test
    public void constructorRefusesAnUnknownAlgorithmAndANullDebugName() {
        assertReason(HSMCryptException.HSMCRYPT_ALG_NOT_SUPPORTED, () -> new HSMCrypt((byte) 0x30));
        assertReason(HSMCryptException.HSMCRYPT_ALG_NOT_SUPPORTED, () -> new HSMCrypt((byte) 0x30, "MTKCrypto"));
        // A null debug name gives BAD_PARAMS, a different reason from an unknown algorithm.
        assertReason(HSMCryptException.HSMCRYPT_BAD_PARAMS, () -> new HSMCrypt(HSMCrypt.HSMCRYPT_ALG_TDES, null));
    }

    @Test
    public void rsaPinAndSymmetricKeyEncryption() throws Exception {
        KeyPair pair = rsaKeyPair(1024);
        kr.or.alvivik.crypto.RSAPublicKey key = publicKey(pair);
        HSMCrypt crypt = new HSMCrypt(HSMCrypt.HSMCRYPT_ALG_RSA);

        // The expected RSA plaintext is the card random followed by the PIN: 16 + 6 = 22 bytes,
        // with copyOf zero-extending before the PIN is copied in.
        byte[] expected = Arrays.copyOf(CARD_RANDOM, 16 + TokenApp.PIN.length);
        System.arraycopy(TokenApp.PIN, 0, expected, 16, TokenApp.PIN.length);
        assertArrayEquals(expected, rsaDecrypt(pair, crypt.EncryptPINVerify(CARD_RANDOM, TokenApp.PIN, key)));
        // The PIN-change overload produces the same plaintext layout as the verify overload.
        assertArrayEquals(expected, rsaDecrypt(pair, crypt.EncryptPINPutpin(CARD_RANDOM, TokenApp.PIN, key)));

        byte[] symmetricKey = filled(16, 0x55);
        assertArrayEquals(symmetricKey, rsaDecrypt(pair, crypt.EncryptSymmKey(symmetricKey, key)));
    }

    @Test
    public void rsaErrors() throws Exception {
        kr.or.alvivik.crypto.RSAPublicKey key = publicKey(rsaKeyPair(1024));
        kr.or.alvivik.crypto.RSAPublicKey key2048 = publicKey(rsaKeyPair(2048));
        HSMCrypt crypt = new HSMCrypt(HSMCrypt.HSMCRYPT_ALG_RSA);
        // a PIN goes only under a 1024-bit key, a symmetric key under either
        assertReason(HSMCryptException.HSMCRYPT_INTERNAL_ERROR, () -> crypt.EncryptPINVerify(CARD_RANDOM, TokenApp.PIN, key2048));
        assertReason(HSMCryptException.HSMCRYPT_INTERNAL_ERROR, () -> crypt.EncryptPINPutpin(CARD_RANDOM, TokenApp.PIN, key2048));
        // Under a 2048-bit key the ciphertext is the 256-byte modulus length.
        assertEquals(256, crypt.EncryptSymmKey(new byte[16], key2048).length);
        // A 24-byte symmetric key is refused.
        assertReason(HSMCryptException.HSMCRYPT_INTERNAL_ERROR, () -> crypt.EncryptSymmKey(new byte[24], key));
        // The card random must be 16 bytes here as well.
        assertReason(HSMCryptException.HSMCRYPT_INTERNAL_ERROR, () -> crypt.EncryptPINVerify(new byte[8], TokenApp.PIN, key));

        HSMCrypt symmetric = new HSMCrypt(HSMCrypt.HSMCRYPT_ALG_TDES);
        // A symmetric instance refuses the RSA overloads.
        assertReason(HSMCryptException.HSMCRYPT_INTERNAL_ERROR, () -> symmetric.EncryptPINVerify(CARD_RANDOM, TokenApp.PIN, key));
        assertReason(HSMCryptException.HSMCRYPT_INTERNAL_ERROR, () -> symmetric.EncryptSymmKey(new byte[16], key));
    }

    @Test
    public void paddingForSign() {
        HSMCrypt crypt = new HSMCrypt(HSMCrypt.HSMCRYPT_ALG_RSA);
        // 51 bytes is the length of a SHA-256 DigestInfo: a 19-byte prefix plus a 32-byte hash.
        byte[] digestInfo = filled(51, 0x66);
        assertArrayEquals(TokenApp.signingBlock(digestInfo, 128), crypt.RSAPaddingForSign(HSMCrypt.CKM_RSA_PKCS, 128, digestInfo));
        // 256 - 11 = 245 is the maximum: 3 fixed bytes plus at least 8 FF bytes.
        byte[] longest = filled(256 - 11, 0x66);
        assertArrayEquals(TokenApp.signingBlock(longest, 256), crypt.RSAPaddingForSign(HSMCrypt.CKM_RSA_PKCS, 256, longest));

        // 246 bytes is one over that limit.
        assertReason(HSMCryptException.HSMCRYPT_INTERNAL_ERROR, () -> crypt.RSAPaddingForSign(HSMCrypt.CKM_RSA_PKCS, 256, filled(246, 1)));
        assertReason(HSMCryptException.HSMCRYPT_INTERNAL_ERROR, () -> crypt.RSAPaddingForSign(HSMCrypt.CKM_RSA_PKCS_PSS, 128, digestInfo));
        // Only key lengths of 128 and 256 bytes are shown working; 192 is refused.
        assertReason(HSMCryptException.HSMCRYPT_INTERNAL_ERROR, () -> crypt.RSAPaddingForSign(HSMCrypt.CKM_RSA_PKCS, 192, digestInfo));
    }

    @Test
    public void paddingForEncryptUnpadsBack() {
        HSMCrypt crypt = new HSMCrypt(HSMCrypt.HSMCRYPT_ALG_RSA);
        for (int keyLength : new int[] {128, 256}) {
            // At k - 11 bytes the padding string is exactly the minimum 8 bytes (indexes 2..9),
            // and the separator sits at 10.
            byte[] message = filled(keyLength - 11, 0x77);
            byte[] block = crypt.RSAPaddingForEncrypt(HSMCrypt.CKM_RSA_PKCS, keyLength, message);
            assertEquals(keyLength, block.length);
            assertEquals(0x00, block[0]);
            assertEquals(0x02, block[1]);
            for (int i = 2; i < 10; i++) {
                assertTrue(block[i] != 0);
            }
            assertEquals(0x00, block[10]);
            assertArrayEquals(message, crypt.RSAUnpaddingForDecrypt(HSMCrypt.CKM_RSA_PKCS, keyLength, block));
        }
        // An empty message round-trips to an empty array.
        byte[] empty = crypt.RSAPaddingForEncrypt(HSMCrypt.CKM_RSA_PKCS, 128, new byte[0]);
        assertEquals(0, crypt.RSAUnpaddingForDecrypt(HSMCrypt.CKM_RSA_PKCS, 128, empty).length);
        // 118 is one over the 117-byte limit for a 128-byte key.
        assertReason(HSMCryptException.HSMCRYPT_INTERNAL_ERROR, () -> crypt.RSAPaddingForEncrypt(HSMCrypt.CKM_RSA_PKCS, 128, new byte[118]));
        assertReason(HSMCryptException.HSMCRYPT_INTERNAL_ERROR, () -> crypt.RSAPaddingForEncrypt(HSMCrypt.CKM_RSA_PKCS_OAEP, 128, new byte[8]));
    }

    @Test
    public void unpaddingErrors() {
        HSMCrypt crypt = new HSMCrypt(HSMCrypt.HSMCRYPT_ALG_RSA);
        // A 16-byte message in a 128-byte block leaves 109 random nonzero bytes at indexes 2..110.
        byte[] block = crypt.RSAPaddingForEncrypt(HSMCrypt.CKM_RSA_PKCS, 128, new byte[16]);

        byte[] badHeader = block.clone();
        // Type 0x01 in the second byte is the signing format, which the decrypt unpadder refuses.
        badHeader[1] = 0x01;
        assertReason(HSMCryptException.HSMCRYPT_INTERNAL_ERROR, () -> crypt.RSAUnpaddingForDecrypt(HSMCrypt.CKM_RSA_PKCS, 128, badHeader));
        byte[] shortPs = block.clone();
        // A zero at index 9 ends the padding string after 7 bytes, fewer than 8. That gives
        // INTERNAL_ERROR, whereas a missing separator gives UNPADDING_ERROR.
        shortPs[9] = 0x00;
        assertReason(HSMCryptException.HSMCRYPT_INTERNAL_ERROR, () -> crypt.RSAUnpaddingForDecrypt(HSMCrypt.CKM_RSA_PKCS, 128, shortPs));
        // After the 00 02 header every byte is 0x01, so no zero separator is ever found.
        byte[] noSeparator = filled(128, 0x01);
        noSeparator[0] = 0x00;
        noSeparator[1] = 0x02;
        assertReason(HSMCryptException.HSMCRYPT_UNPADDING_ERROR, () -> crypt.RSAUnpaddingForDecrypt(HSMCrypt.CKM_RSA_PKCS, 128, noSeparator));
        // A 128-byte block with key length 256 is refused.
        assertReason(HSMCryptException.HSMCRYPT_INTERNAL_ERROR, () -> crypt.RSAUnpaddingForDecrypt(HSMCrypt.CKM_RSA_PKCS, 256, block));
        assertReason(HSMCryptException.HSMCRYPT_INTERNAL_ERROR, () -> crypt.RSAUnpaddingForDecrypt(HSMCrypt.CKM_RSA_PKCS_OAEP, 128, block));
    }

    @Test
    public void generateRandom() {
        HSMCrypt crypt = new HSMCrypt(HSMCrypt.HSMCRYPT_ALG_RSA);
        byte[] target = new byte[40];
        // Fills 32 bytes starting at offset 8; the first 8 bytes must stay untouched, and every
        // generated byte is nonzero.
        crypt.generateRandom(target, 8, 32);
        assertArrayEquals(new byte[8], Arrays.copyOf(target, 8));
        for (int i = 8; i < 40; i++) {
            assertTrue(target[i] != 0);
        }
        // An offset of 4 plus a length of 8 overruns an 8-byte array.
        assertReason(HSMCryptException.HSMCRYPT_INTERNAL_ERROR, () -> crypt.generateRandom(new byte[8], 4, 8));
    }
}
