/*
 * Drives TokenControl from the test side. Each instance creates a SimulatedToken with a fixed PIN,
 * taps it, and connects at once. So every TokenApp starts out connected, with the Connect result
 * already asserted. transmit packs a varargs list into a request Bundle and returns the response,
 * and result picks out RESULT_CODE from that. unsigned and signingBlock build the byte layouts
 * that tests compare against what the token returns.
 */
package kr.or.alvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import kr.or.alvivik.mobiletoken_lib.device_control.TokenControl;
import nfctoken.SimulatedToken;

/** The app's side in the tests: a stand-in token tapped, TokenControl connected, requests sent. */
public class TokenApp {

    /**
     * Every token here is created with this PIN, so verifyPin(PIN) succeeds on a fresh connection.
     */
    public static final byte[] PIN = "123456".getBytes(StandardCharsets.US_ASCII);
    /** authType and cryptoAlgorithm of each kind of token: TDES, SEED, AES128, RSA */
    public static final byte[][] KINDS = {{(byte) 0x80, 0x10}, {(byte) 0x80, 0x20}, {(byte) 0x80, 0x40}, {0x20, 0x20}};

    public final SimulatedToken token;
    public final TokenControl control;

    public TokenApp(int authType, int cryptoAlgorithm) {
        token = new SimulatedToken((byte) authType, (byte) cryptoAlgorithm, PIN);
        control = new TokenControl(token.tap());
        // Connecting in the constructor means tests can send requests straight away; KeyTest calls
        // connect again to reset the session.
        connect();
    }

    public void connect() {
        Bundle response = new Bundle();
        assertTrue(control.Connect(response));
        // The Connect response carries ERROR_CODE, while Transmit responses are read through
        // RESULT_CODE.
        assertEquals("0000", response.getString("ERROR_CODE"));
    }

    /** REQUEST_ACTION and then name, value pairs: byte[], Integer, Byte or String */
    public Bundle transmit(String action, Object... fields) {
        Bundle request = new Bundle();
        request.putString("REQUEST_ACTION", action);
        // Fields come in key, value pairs. An odd count throws ArrayIndexOutOfBoundsException at
        // fields[i + 1], and a key that is not a String throws ClassCastException.
        for (int i = 0; i < fields.length; i += 2) {
            String key = (String) fields[i];
            Object value = fields[i + 1];
            if (value instanceof byte[]) {
                request.putByteArray(key, (byte[]) value);
            } else if (value instanceof Integer) {
                request.putInt(key, (Integer) value);
            } else if (value instanceof Byte) {
                request.putByte(key, (Byte) value);
            } else {
                // Any other value, null included, is stored with putString; a null value passes
                // the String cast unchanged.
                request.putString(key, (String) value);
            }
        }
        Bundle response = new Bundle();
        control.Transmit(request, response);
        return response;
    }

    public String result(String action, Object... fields) {
        // Returns null if the response holds no RESULT_CODE.
        return transmit(action, fields).getString("RESULT_CODE");
    }

    public void verifyPin(byte[] pin) {
        assertEquals("0000", result("VERIFY_PIN", "PIN", pin));
    }

    /** big-endian, left-padded with zeros to length bytes */
    public static byte[] unsigned(BigInteger value, int length) {
        byte[] bytes = value.toByteArray();
        // toByteArray may add a leading 0x00 sign byte. For example, a 1024-bit modulus gives 129
        // bytes, and only the last 128 are copied, so that byte is dropped. A shorter value, such
        // as exponent 65537 as {01,00,01}, lands right-aligned as {00,01,00,01}; bytes above
        // length are lost.
        int copy = Math.min(bytes.length, length);
        byte[] out = new byte[length];
        System.arraycopy(bytes, bytes.length - copy, out, length - copy, copy);
        return out;
    }

    /** PKCS#1 v1.5 signing block: 00 01 FF .. FF 00 data */
    public static byte[] signingBlock(byte[] data, int length) {
        byte[] block = new byte[length];
        // The array starts zeroed, so block[0] and the separator at length - data.length - 1 stay
        // 0x00. For length 128 and 51 data bytes, indexes 2..75 are FF, 76 is 00 and data fills
        // 77..127. Data longer than length - 2 makes the fill range invalid and throws.
        Arrays.fill(block, 2, length - data.length - 1, (byte) 0xff);
        block[1] = 0x01;
        System.arraycopy(data, 0, block, length - data.length, data.length);
        return block;
    }
}
