/*
 * Tests RSA key generation, signing, decryption and key import through TokenApp on a SEED-kind
 * token. Raw results are checked with BigInteger.modPow and the JCE. Generation and signing need
 * VERIFY_PIN since the last Connect, or they give 0F06. KEY_TYPE_LENGTH takes 1024 bits from a low
 * nibble of 1 and 2048 from 2, with 0x10 set for the CRT form. KEY_LENGTH codes are bits / 32, and
 * keys occupy slots 1 to 3.
 */
package kr.or.alvivik.mobiletoken_lib.device_control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.or.alvivik.TokenApp;

@RunWith(RobolectricTestRunner.class)
public class KeyTest {

    /**
     * Input for SHA-256 signing and for encryption before DECRYPT.
     */
    private static final byte[] MESSAGE = "the text to be signed".getBytes(StandardCharsets.US_ASCII);
    /** DigestInfo of SHA-256 up to the hash */
    private static final byte[] SHA256_PREFIX = {0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01,
            0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20};

    /**
     * Each test method gets its own connected SEED-kind token.
     */
    private final TokenApp app = new TokenApp(0x80, 0x20);

    private Bundle generateKeyPair(int keyTypeLength, int purpose) {
        return app.transmit("GENERATE_KEY_PAIR", "KEY_TYPE_LENGTH", (byte) keyTypeLength, "PURPOSE", (byte) purpose);
    }

    /**
     * Takes the TokenApp explicitly because storedKeysSignWithEachKindOfToken signs on other
     * tokens; MECHANISM 1 is the only mechanism accepted.
     */
    private Bundle sign(TokenApp app, int index, int keyLength, byte[] data) {
        return app.transmit("GENERATE_SIGNATURE", "CERTIFICATE_INDEX", index, "TO_BE_SIGNED_DATA", data,
                "KEY_LENGTH", (byte) keyLength, "MECHANISM", (byte) 1);
    }

    @Test
    public void generatedKeyPairsSign() {
        app.verifyPin(TokenApp.PIN);
        // Each row gives KEY_TYPE_LENGTH, the expected KEY_LENGTH code and the modulus bytes: 0x01
        // gives 1024 bits, code 0x20 and 128 bytes; 0x12 gives 2048 bits, code 0x40 and 256 bytes.
        int[][] keys = {{0x01, 0x20, 128}, {0x12, 0x40, 256}};
        for (int[] key : keys) {
            Bundle pair = generateKeyPair(key[0], 2);
            assertEquals("0000", pair.getString("RESULT_CODE"));
            byte[] modulus = pair.getByteArray("MODULUS");
            assertEquals(key[2], modulus.length);
            int index = pair.getInt("KEY_INDEX");
            Bundle keyLength = app.transmit("GET_KEY_LENGTH", "CERTIFICATE_INDEX", index);
            assertEquals("0000", keyLength.getString("RESULT_CODE"));
            assertEquals((byte) key[1], keyLength.getByte("KEY_LENGTH"));

            // k - 11 bytes is the largest data that fits a type 1 signing block.
            byte[] data = new byte[key[2] - 11];
            Arrays.fill(data, (byte) 0x5a);
            Bundle signed = sign(app, index, key[1], data);
            assertEquals("0000", signed.getString("RESULT_CODE"));
            // Raising the signature to the public exponent mod n recovers the block the token
            // signed. Matching signingBlock shows the token padded the data as given, with PKCS#1
            // v1.5 type 1 and no hashing of its own.
            BigInteger opened = new BigInteger(1, signed.getByteArray("SIGNATURE"))
                    .modPow(new BigInteger(1, pair.getByteArray("EXPONENT")), new BigInteger(1, modulus));
            assertArrayEquals(TokenApp.signingBlock(data, key[2]), TokenApp.unsigned(opened, key[2]));
        }
    }

    @Test
    public void signingNeedsAPinVerifiedSinceConnect() {
        app.verifyPin(TokenApp.PIN);
        int index = generateKeyPair(0x01, 2).getInt("KEY_INDEX");
        // Reconnecting discards the earlier PIN verification.
        app.connect();
        Bundle signed = sign(app, index, 0x20, MESSAGE);
        assertEquals("0F06", signed.getString("RESULT_CODE"));
        // A refused signing request returns no SIGNATURE.
        assertNull(signed.getByteArray("SIGNATURE"));

        assertEquals("0F06", generateKeyPair(0x01, 2).getString("RESULT_CODE"));
    }

    @Test
    public void generateSignatureRefusesBadFields() {
        app.verifyPin(TokenApp.PIN);
        int index = generateKeyPair(0x01, 2).getInt("KEY_INDEX");
        assertEquals("0F02", sign(app, index, 0x30, MESSAGE).getString("RESULT_CODE"));
        assertEquals("0F02", sign(app, index, 0x20, new byte[0]).getString("RESULT_CODE"));
        // 118 bytes is over the 117-byte limit for a 1024-bit key; this is answered 0F00, not the
        // 0F02 of field checks.
        assertEquals("0F00", sign(app, index, 0x20, new byte[128 - 10]).getString("RESULT_CODE"));
        assertEquals("0F02", app.result("GENERATE_SIGNATURE", "CERTIFICATE_INDEX", index, "TO_BE_SIGNED_DATA", MESSAGE,
                "KEY_LENGTH", (byte) 0x20, "MECHANISM", (byte) 2));
    }

    @Test
    public void keySlotsRunOut() {
        app.verifyPin(TokenApp.PIN);
        assertEquals(1, generateKeyPair(0x11, 2).getInt("KEY_INDEX"));
        assertEquals(2, generateKeyPair(0x01, 1).getInt("KEY_INDEX"));
        // purpose 1 needs two free slots
        assertEquals("0F07", generateKeyPair(0x01, 1).getString("RESULT_CODE"));
        // A purpose-2 pair still fits into the single free slot.
        assertEquals(3, generateKeyPair(0x01, 2).getInt("KEY_INDEX"));
        assertEquals("0F07", generateKeyPair(0x01, 2).getString("RESULT_CODE"));

        // Key type 0x03 and purpose 3 are both refused.
        assertEquals("0F02", generateKeyPair(0x03, 2).getString("RESULT_CODE"));
        assertEquals("0F02", generateKeyPair(0x01, 3).getString("RESULT_CODE"));
    }

    @Test
    public void decrypt() throws Exception {
        app.verifyPin(TokenApp.PIN);
        Bundle pair = generateKeyPair(0x11, 2);
        // Builds a JCE public key from the returned MODULUS and EXPONENT and encrypts with PKCS#1
        // v1.5, so DECRYPT must undo that padding.
        RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(1, pair.getByteArray("MODULUS")),
                new BigInteger(1, pair.getByteArray("EXPONENT")));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(spec));

        Bundle decrypted = app.transmit("DECRYPT", "CERTIFICATE_INDEX", pair.getInt("KEY_INDEX"),
                "ENC_DATA", cipher.doFinal(MESSAGE), "MECHANISM", (byte) 1);
        assertEquals("0000", decrypted.getString("RESULT_CODE"));
        assertArrayEquals(MESSAGE, decrypted.getByteArray("DEC_DATA"));

        // 100 bytes of ciphertext, not the 128-byte length of a 1024-bit modulus, is refused.
        assertEquals("0F02", app.result("DECRYPT", "CERTIFICATE_INDEX", 1, "ENC_DATA", new byte[100], "MECHANISM", (byte) 1));
    }

    @Test
    public void storedKeysSignWithEachKindOfToken() throws Exception {
        // Covers the TDES, SEED and AES128 kinds and the RSA-auth kind 0x20.
        for (byte[] kind : TokenApp.KINDS) {
            TokenApp app = new TokenApp(kind[0], kind[1]);
            app.verifyPin(TokenApp.PIN);
            // 1024 bits goes in the modulus and private-exponent form, and 2048 bits in the CRT
            // form.
            storeAndSign(app, 1024, false);
            storeAndSign(app, 2048, true);
        }
    }

    private void storeAndSign(TokenApp app, int bits, boolean crt) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(bits);
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
        // For 1024 bits the length is 128 bytes and the code 0x20; for 2048 bits they are 256
        // bytes and 0x40.
        int length = bits / 8;
        int code = bits / 32;

        Bundle stored;
        if (crt) {
            // 0x10 | 2048 / 1024 = 0x12. Each of the five CRT parts is half the modulus length, so
            // 128 bytes for 2048 bits.
            stored = app.transmit("STORE_PRIVATE_KEY", "KEY_TYPE_LENGTH", (byte) (0x10 | bits / 1024),
                    "CRT_PRIME1", TokenApp.unsigned(key.getPrimeP(), length / 2),
                    "CRT_PRIME2", TokenApp.unsigned(key.getPrimeQ(), length / 2),
                    "CRT_EXPONENT1", TokenApp.unsigned(key.getPrimeExponentP(), length / 2),
                    "CRT_EXPONENT2", TokenApp.unsigned(key.getPrimeExponentQ(), length / 2),
                    "CRT_COEFFICIENT", TokenApp.unsigned(key.getCrtCoefficient(), length / 2));
        } else {
            stored = app.transmit("STORE_PRIVATE_KEY", "KEY_TYPE_LENGTH", (byte) (bits / 1024),
                    "MODULUS", TokenApp.unsigned(key.getModulus(), length),
                    "PRIVATE_EXPONENT", TokenApp.unsigned(key.getPrivateExponent(), length));
        }
        assertEquals("0000", stored.getString("RESULT_CODE"));
        int index = stored.getInt("KEY_INDEX");
        // The public key goes into the slot the private key was stored in, with the exponent
        // padded to 4 bytes.
        assertEquals("0000", app.result("STORE_PUBLIC_KEY", "KEY_INDEX", index, "KEY_LENGTH", (byte) code,
                "MODULUS", TokenApp.unsigned(key.getModulus(), length),
                "PUBLIC_EXPONENT", TokenApp.unsigned(key.getPublicExponent(), 4)));
        assertEquals((byte) code, app.transmit("GET_KEY_LENGTH", "CERTIFICATE_INDEX", index).getByte("KEY_LENGTH"));

        byte[] hash = MessageDigest.getInstance("SHA-256").digest(MESSAGE);
        // 19-byte prefix plus 32-byte hash; with the token's type 1 padding, the result is a
        // standard SHA256withRSA signature.
        byte[] digestInfo = Arrays.copyOf(SHA256_PREFIX, SHA256_PREFIX.length + hash.length);
        System.arraycopy(hash, 0, digestInfo, SHA256_PREFIX.length, hash.length);
        Bundle signed = sign(app, index, code, digestInfo);
        assertEquals("0000", signed.getString("RESULT_CODE"));

        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent())));
        verifier.update(MESSAGE);
        assertTrue(verifier.verify(signed.getByteArray("SIGNATURE")));
    }

    @Test
    public void storePrivateKeyWithoutASessionKey() {
        // Without a prior VERIFY_PIN, storing gives 0F00, not the 0F06 that generation and signing
        // give.
        Bundle stored = app.transmit("STORE_PRIVATE_KEY", "KEY_TYPE_LENGTH", (byte) 0x01,
                "MODULUS", new byte[128], "PRIVATE_EXPONENT", new byte[128]);
        assertEquals("0F00", stored.getString("RESULT_CODE"));
    }

    @Test
    public void storeKeysRefuseBadFields() {
        app.verifyPin(TokenApp.PIN);
        // Key type 0x03 is refused even with no key fields present.
        assertEquals("0F02", app.result("STORE_PRIVATE_KEY", "KEY_TYPE_LENGTH", (byte) 0x03));
        // A 1024-bit key needs a 128-byte modulus; 100 bytes is refused.
        assertEquals("0F02", app.result("STORE_PRIVATE_KEY", "KEY_TYPE_LENGTH", (byte) 0x01,
                "MODULUS", new byte[100], "PRIVATE_EXPONENT", new byte[128]));
        // The private exponent is missing.
        assertEquals("0F02", app.result("STORE_PRIVATE_KEY", "KEY_TYPE_LENGTH", (byte) 0x01, "MODULUS", new byte[128]));
        // The CRT primes differ in length and the other three parts are missing.
        assertEquals("0F02", app.result("STORE_PRIVATE_KEY", "KEY_TYPE_LENGTH", (byte) 0x11,
                "CRT_PRIME1", new byte[64], "CRT_PRIME2", new byte[63]));
        byte[] part = new byte[128];
        // Under 0x11 each CRT part must be 64 bytes, so 128-byte parts are refused.
        assertEquals("0F02", app.result("STORE_PRIVATE_KEY", "KEY_TYPE_LENGTH", (byte) 0x11, "CRT_PRIME1", part,
                "CRT_PRIME2", part, "CRT_EXPONENT1", part, "CRT_EXPONENT2", part, "CRT_COEFFICIENT", part));
        // 256-byte values do not match type 0x01.
        assertEquals("0F02", app.result("STORE_PRIVATE_KEY", "KEY_TYPE_LENGTH", (byte) 0x01,
                "MODULUS", new byte[256], "PRIVATE_EXPONENT", new byte[256]));

        // Index 4 is past the last slot.
        assertEquals("0F04", app.result("STORE_PUBLIC_KEY", "KEY_INDEX", 4, "KEY_LENGTH", (byte) 0x20,
                "MODULUS", new byte[128], "PUBLIC_EXPONENT", new byte[4]));
        assertEquals("0F02", app.result("STORE_PUBLIC_KEY", "KEY_INDEX", 1, "KEY_LENGTH", (byte) 0x30,
                "MODULUS", new byte[128], "PUBLIC_EXPONENT", new byte[4]));
        // A 256-byte modulus does not match code 0x20.
        assertEquals("0F02", app.result("STORE_PUBLIC_KEY", "KEY_INDEX", 1, "KEY_LENGTH", (byte) 0x20,
                "MODULUS", new byte[256], "PUBLIC_EXPONENT", new byte[4]));
        // The public exponent must be exactly 4 bytes.
        assertEquals("0F02", app.result("STORE_PUBLIC_KEY", "KEY_INDEX", 1, "KEY_LENGTH", (byte) 0x20,
                "MODULUS", new byte[128], "PUBLIC_EXPONENT", new byte[3]));
    }
}
