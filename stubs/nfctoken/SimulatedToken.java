/*
 * process() splits each command APDU into its first two bytes, which pick the handler, then P1,
 * P2, an optional P3 and the body. A pair it doesn't know answers 6D00, and an exception in a
 * handler answers 6A86. The PIN, tries left and files survive a reselect of the applet. Commands
 * rely on earlier ones: a PIN verify reads the cardRandom set by the 0x0084 command, and a verify
 * with P1 88 sets the session key that putPin and key storage can use. initializeCrypto arms a
 * single following PERFORM CRYPTO, which resets performSlot to 0 before it runs. putPin, key
 * generation, key storage and slot-key PERFORM CRYPTO answer 6982 until the PIN is verified.
 */
package nfctoken;

import android.nfc.tech.IsoDep;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowIsoDep;

import mtkcrypto.ShadowHSMCrypt;
import mtkcrypto.SymmetricCipher;

/**
 * Stand-in for the security token, a device: the token with its applet and its store, answering
 * command APDUs as the real one does over NFC. tap() hands out the IsoDep that Android gives an
 * app when the token is held to the phone; ShadowTokenIsoDep carries the APDUs to process().
 */
public class SimulatedToken {

    static final byte[] APPLET_ID = {(byte) 0xd4, 0x10, 0x65, 0x09, (byte) 0x90, 0x00, (byte) 0x80};
    static final int SLOTS = 3;
    static final int MAX_TRIES = 5;

    private static final SecureRandom RANDOM = new SecureRandom();

    /** what the token tells of itself */
    private final byte authType;
    private final byte cryptoAlgorithm;
    public final byte specVersion = 0x03;
    public final byte keyFeature = 0x01;
    public final byte[] issuerCode = {0x00, 0x41, 0x56};
    public final byte[] label = text("SIMULATED SECURITY TOKEN", 32);
    public final byte[] manufacturerId = text("ALVIVIK", 32);
    public final byte[] model = text("SIM-TOKEN", 16);
    public final byte[] serialNumber = new byte[8];
    public final byte maxPinLength = 16;
    public final byte minPinLength = 6;
    public final byte[] hwVersion = {0x01, 0x02};
    public final byte[] fwVersion = {0x02, 0x05};
    public final byte[] fci = new byte[27];

    /** the store: files by the low byte of F8 xx, and the data objects */
    private final Map<Integer, byte[]> files = new HashMap<>();
    private final byte[] certificateList = new byte[8];
    private final byte[][] certificateR = new byte[SLOTS][20];
    private final byte[][] certificateSize = new byte[SLOTS][2];
    private final KeyPair encryptionKey;
    private byte[] pin;
    private int triesLeft = MAX_TRIES;

    /** the security state, cleared by SELECT of the applet */
    private boolean pinVerified;
    private byte[] sessionKey;
    private byte[] cardRandom;
    private byte[] loadedKey;
    private byte[] selectedFile;
    /** the next PERFORM CRYPTO: 0 none, 1..3 a slot's private key, -1 load a wrapped key */
    private int performSlot;
    /** the next STORE PRIVATE KEY: algorithm, key, IV and slot */
    private byte storeAlgorithm;
    private byte[] storeKey;
    private byte[] storeIv;
    private int storeSlot;

    public SimulatedToken(byte authType, byte cryptoAlgorithm, byte[] pin) {
        this.authType = authType;
        this.cryptoAlgorithm = cryptoAlgorithm;
        this.pin = pin.clone();
        RANDOM.nextBytes(serialNumber);
        byte[] fciHead = {0x6f, 0x19, (byte) 0x84, 0x07};
        System.arraycopy(fciHead, 0, fci, 0, 4);
        System.arraycopy(APPLET_ID, 0, fci, 4, 7);
        fci[11] = (byte) 0xa5;
        fci[12] = 0x0e;
        System.arraycopy(issuerCode, 0, fci, 13, 3);
        fci[16] = specVersion;
        fci[17] = SLOTS;
        fci[18] = keyFeature;
        System.arraycopy(serialNumber, 0, fci, 19, 8);
        files.put(0x1e, fci.clone());
        for (int n = 0; n < SLOTS; n++) {
            files.put(4 * n + 1, new byte[365]);
            files.put(4 * n + 2, new byte[642]);
            files.put(4 * n + 3, new byte[4096]);
            files.put(4 * n + 4, new byte[262]);
        }
        encryptionKey = generateKeyPair(1024);
    }

    /** The IsoDep on which this token answers. */
    public IsoDep tap() {
        IsoDep isoDep = ShadowIsoDep.newInstance();
        ShadowTokenIsoDep link = Shadow.extract(isoDep);
        link.token = this;
        return isoDep;
    }

    /** Answers one command APDU: data, then SW1 SW2. */
    byte[] process(byte[] apdu) {
        if (apdu.length < 4) {
            return status(0x6a86);
        }
        int p1 = apdu[2] & 0xff;
        int p2 = apdu[3] & 0xff;
        int p3 = apdu.length > 4 ? apdu[4] & 0xff : 0;
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, apdu.length) : new byte[0];
        try {
            switch (((apdu[0] & 0xff) << 8) | (apdu[1] & 0xff)) {
            case 0x00a4:
                return p1 == 0x04 ? selectApplet(data) : selectFile(data);
            case 0x00b0:
                return readBinary(p1 * 256 + p2, p3 == 0 ? 256 : p3);
            case 0x00d6:
                return updateBinary(p1 * 256 + p2, data);
            case 0x900c:
                return clear(p1);
            case 0x00ca:
                return getData(p2);
            case 0x00da:
                return putData(p2, data);
            case 0x0084:
                cardRandom = new byte[p3 == 0 ? 256 : p3];
                RANDOM.nextBytes(cardRandom);
                return ok(cardRandom);
            case 0x0082:
                if (data.length != 0x20) {
                    return status(0x6a86);
                }
                return ok(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(data), 4));
            case 0x0020:
                return verifyPin(p1, data);
            case 0x9024:
                return putPin(p1, data);
            case 0x902a:
                return initializeCrypto(p1, p2, data);
            case 0x902e:
                return performCrypto(p1 == 0x01 ? ShadowHSMCrypt.concat(new byte[] {(byte) p2}, data) : data);
            case 0x9046:
                return generateKeyPair(p1, p2);
            case 0x903c:
                return storePrivateKey(p1 * 256 + p2, data);
            default:
                return status(0x6d00);
            }
        } catch (Exception e) {
            return status(0x6a86);
        }
    }

    private byte[] selectApplet(byte[] aid) {
        if (!Arrays.equals(aid, APPLET_ID)) {
            return status(0x6a82);
        }
        pinVerified = false;
        sessionKey = null;
        cardRandom = null;
        loadedKey = null;
        selectedFile = null;
        performSlot = 0;
        storeKey = null;
        byte[] answer = new byte[24];
        System.arraycopy(issuerCode, 0, answer, 16, 3);
        answer[19] = specVersion;
        answer[20] = SLOTS;
        answer[21] = keyFeature;
        answer[22] = authType;
        answer[23] = cryptoAlgorithm;
        return ok(answer);
    }

    private byte[] selectFile(byte[] fileId) {
        byte[] file = fileId.length == 2 && fileId[0] == (byte) 0xf8 ? files.get(fileId[1] & 0xff) : null;
        if (file == null) {
            return status(0x6a82);
        }
        selectedFile = file;
        return ok(new byte[0]);
    }

    private byte[] readBinary(int offset, int length) {
        if (selectedFile == null || offset > selectedFile.length) {
            return status(0x6b00);
        }
        return ok(Arrays.copyOfRange(selectedFile, offset, Math.min(offset + length, selectedFile.length)));
    }

    private byte[] updateBinary(int offset, byte[] data) {
        if (selectedFile == null || offset + data.length > selectedFile.length) {
            return status(0x6b00);
        }
        System.arraycopy(data, 0, selectedFile, offset, data.length);
        return ok(new byte[0]);
    }

    private byte[] clear(int fileId) {
        byte[] file = files.get(fileId);
        if (file == null) {
            return status(0x6a82);
        }
        Arrays.fill(file, (byte) 0);
        return ok(new byte[0]);
    }

    private byte[] getData(int tag) {
        if (tag == 0x11) {
            byte[] info = new byte[94];
            System.arraycopy(label, 0, info, 0, 32);
            System.arraycopy(manufacturerId, 0, info, 32, 32);
            System.arraycopy(model, 0, info, 64, 16);
            System.arraycopy(serialNumber, 0, info, 80, 8);
            info[88] = maxPinLength;
            info[89] = minPinLength;
            System.arraycopy(hwVersion, 0, info, 90, 2);
            System.arraycopy(fwVersion, 0, info, 92, 2);
            return ok(info);
        }
        if (tag == 0x91) {
            return ok(certificateList.clone());
        }
        if (tag == 0x92) {
            return ok(new byte[] {(byte) (0x80 | 0x10 | (pinVerified ? 0x01 : 0x00))});
        }
        if (tag == 0xf0) {
            return ok(publicKeyFile((RSAPublicKey) encryptionKey.getPublic()));
        }
        return ok(dataObject(tag).clone());
    }

    private byte[] putData(int tag, byte[] data) {
        byte[] object = tag == 0x91 ? certificateList : dataObject(tag);
        if (data.length != object.length) {
            return status(0x6a86);
        }
        System.arraycopy(data, 0, object, 0, data.length);
        return ok(new byte[0]);
    }

    /** 41+n certificate R, 51+n certificate size */
    private byte[] dataObject(int tag) {
        int n = (tag & 0x0f) - 1;
        if ((tag & 0xf0) == 0x40) {
            return certificateR[n];
        }
        if ((tag & 0xf0) == 0x50) {
            return certificateSize[n];
        }
        throw new IllegalArgumentException("no such data object");
    }

    private byte[] verifyPin(int p1, byte[] data) throws Exception {
        if (triesLeft == 0) {
            return status(0x6984);
        }
        byte[] candidate = null;
        byte[] key = null;
        if (p1 == 0x88) {
            key = ShadowHSMCrypt.sessionKey(cardRandom, Arrays.copyOf(data, 16));
            candidate = decryptOrNull(key, Arrays.copyOfRange(data, 16, data.length));
        } else if (p1 == 0x82) {
            candidate = pinAfterCardRandom(data);
        } else {
            return status(0x6a86);
        }
        if (!Arrays.equals(candidate, pin)) {
            pinVerified = false;
            triesLeft--;
            return status(triesLeft == 0 ? 0x6984 : 0x63c0 | triesLeft);
        }
        triesLeft = MAX_TRIES;
        pinVerified = true;
        sessionKey = key;
        return ok(new byte[0]);
    }

    private byte[] putPin(int p1, byte[] data) throws Exception {
        if (!pinVerified) {
            return status(0x6982);
        }
        byte[] newPin;
        if (p1 == 0x88 && sessionKey != null) {
            newPin = SymmetricCipher.decrypt(cryptoAlgorithm, true, sessionKey, null, data);
        } else if (p1 == 0x82) {
            newPin = pinAfterCardRandom(data);
        } else {
            return status(0x6a86);
        }
        if (newPin == null) {
            return status(0x6a86);
        }
        pin = newPin;
        return ok(new byte[0]);
    }

    /** RSA decryption with the encryption key: card random ‖ PIN, or null if it isn't that */
    private byte[] pinAfterCardRandom(byte[] data) {
        byte[] plain = rsaDecryptOrNull(data);
        if (plain == null || cardRandom == null || plain.length < cardRandom.length
                || !Arrays.equals(Arrays.copyOf(plain, cardRandom.length), cardRandom)) {
            return null;
        }
        return Arrays.copyOfRange(plain, cardRandom.length, plain.length);
    }

    private byte[] initializeCrypto(int p1, int p2, byte[] iv) {
        int slot = p2 & 0x0f;
        if (p1 == 0x08 && p2 == 0x88) {
            performSlot = -1;
        } else if (p1 == 0x08 && slot == 0 && (p2 >> 4) >= 1 && (p2 >> 4) <= SLOTS) {
            performSlot = p2 >> 4;
        } else if ((p1 == 0x19 || p1 == 0x29 || p1 == 0x49) && slot >= 1 && slot <= SLOTS
                && ((p2 & 0xf0) == 0x80 || (p2 & 0xf0) == 0x90)) {
            storeAlgorithm = (byte) (p1 & 0xf0);
            storeKey = (p2 & 0xf0) == 0x80 ? loadedKey : sessionKey;
            storeIv = iv;
            storeSlot = slot;
        } else {
            return status(0x6a86);
        }
        return ok(new byte[0]);
    }

    private byte[] performCrypto(byte[] input) {
        int slot = performSlot;
        performSlot = 0;
        if (slot == -1) {
            loadedKey = rsaDecryptOrNull(input);
            return loadedKey == null ? status(0x6a86) : ok(new byte[0]);
        }
        if (slot == 0) {
            return status(0x6a86);
        }
        if (!pinVerified) {
            return status(0x6982);
        }
        byte[] key = files.get(4 * (slot - 1) + 2);
        int c = key[1] & 0xff;
        BigInteger value = new BigInteger(1, input);
        BigInteger result;
        if (key[0] == 2) {
            BigInteger modulus = part(key, 2, 4 * c);
            result = value.modPow(part(key, 2 + 4 * c, 4 * c), modulus);
        } else if (key[0] == 3) {
            BigInteger p = part(key, 2, 2 * c);
            BigInteger q = part(key, 2 + 2 * c, 2 * c);
            BigInteger m1 = value.modPow(part(key, 2 + 4 * c, 2 * c), p);
            BigInteger m2 = value.modPow(part(key, 2 + 6 * c, 2 * c), q);
            BigInteger h = part(key, 2 + 8 * c, 2 * c).multiply(m1.subtract(m2)).mod(p);
            result = m2.add(h.multiply(q));
        } else {
            return status(0x6a86);
        }
        return ok(unsigned(result, 4 * c));
    }

    private byte[] generateKeyPair(int slot, int type) {
        if (!pinVerified) {
            return status(0x6982);
        }
        int bits = (type & 0x0f) * 1024;
        boolean crt = (type & 0xf0) == 0x10;
        if (slot < 1 || slot > SLOTS || (bits != 1024 && bits != 2048) || (type & 0xe0) != 0) {
            return status(0x6a86);
        }
        KeyPair pair = generateKeyPair(bits);
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) pair.getPrivate();
        int c = bits / 32;
        byte[] privateKey = files.get(4 * (slot - 1) + 2);
        Arrays.fill(privateKey, (byte) 0);
        privateKey[0] = (byte) (crt ? 3 : 2);
        privateKey[1] = (byte) c;
        BigInteger[] parts = crt
                ? new BigInteger[] {key.getPrimeP(), key.getPrimeQ(), key.getPrimeExponentP(), key.getPrimeExponentQ(), key.getCrtCoefficient()}
                : new BigInteger[] {key.getModulus(), key.getPrivateExponent()};
        int partLength = crt ? 2 * c : 4 * c;
        for (int i = 0; i < parts.length; i++) {
            System.arraycopy(unsigned(parts[i], partLength), 0, privateKey, 2 + i * partLength, partLength);
        }
        byte[] publicKey = publicKeyFile((RSAPublicKey) pair.getPublic());
        byte[] publicKeyFile = files.get(4 * (slot - 1) + 4);
        Arrays.fill(publicKeyFile, (byte) 0);
        System.arraycopy(publicKey, 0, publicKeyFile, 0, publicKey.length);
        return ok(publicKey);
    }

    private byte[] storePrivateKey(int offset, byte[] data) throws Exception {
        if (!pinVerified) {
            return status(0x6982);
        }
        if (storeKey == null) {
            return status(0x6a86);
        }
        byte[] plain = SymmetricCipher.decrypt(storeAlgorithm, true, storeKey, storeIv, data);
        byte[] file = files.get(4 * (storeSlot - 1) + 2);
        if (offset + plain.length > file.length) {
            return status(0x6b00);
        }
        System.arraycopy(plain, 0, file, offset, plain.length);
        return ok(new byte[0]);
    }

    private byte[] decryptOrNull(byte[] key, byte[] data) {
        try {
            return SymmetricCipher.decrypt(cryptoAlgorithm, true, key, null, data);
        } catch (Exception e) {
            return null;
        }
    }

    private byte[] rsaDecryptOrNull(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, encryptionKey.getPrivate());
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    /** public key file form: 01, c, modulus (4c bytes), exponent (4 bytes) */
    private static byte[] publicKeyFile(RSAPublicKey key) {
        int length = (key.getModulus().bitLength() + 7) / 8;
        byte[] file = new byte[2 + length + 4];
        file[0] = 0x01;
        file[1] = (byte) (length / 4);
        System.arraycopy(unsigned(key.getModulus(), length), 0, file, 2, length);
        System.arraycopy(unsigned(key.getPublicExponent(), 4), 0, file, 2 + length, 4);
        return file;
    }

    private static KeyPair generateKeyPair(int bits) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(bits, RANDOM);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static BigInteger part(byte[] source, int offset, int length) {
        return new BigInteger(1, Arrays.copyOfRange(source, offset, offset + length));
    }

    /** big-endian, left-padded with zeros to length bytes */
    private static byte[] unsigned(BigInteger value, int length) {
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[length];
        int copy = Math.min(bytes.length, length);
        System.arraycopy(bytes, bytes.length - copy, out, length - copy, copy);
        return out;
    }

    private static byte[] text(String value, int length) {
        byte[] out = new byte[length];
        Arrays.fill(out, (byte) ' ');
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, out, 0, bytes.length);
        return out;
    }

    private static byte[] ok(byte[] data) {
        return ShadowHSMCrypt.concat(data, new byte[] {(byte) 0x90, 0x00});
    }

    private static byte[] status(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }
}
