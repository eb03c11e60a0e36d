/*
 * Checks how RSAPublicKey parses its byte layout: first byte 0x01, a length code, a modulus of
 * code × 4 bytes, and a 4-byte exponent. Codes 0x20 and 0x40 are accepted. A wrong first byte, an
 * unsupported code, data shorter than the code demands, and null all give INTERNAL_ERROR.
 */
package kr.or.alvivik.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RSAPublicKeyTest {

    /**
     * The modulus bytes count up from 1, so getModulus returning the wrong offset would fail the
     * comparison.
     */
    private static byte[] keyData(int lengthCode, int modulusLength) {
        byte[] data = new byte[2 + modulusLength + 4];
        data[0] = 0x01;
        data[1] = (byte) lengthCode;
        for (int i = 0; i < modulusLength; i++) {
            data[2 + i] = (byte) (i + 1);
        }
        // Only the last exponent byte is set, giving 00 00 00 03.
        data[2 + modulusLength + 3] = 0x03;
        return data;
    }

    @Test
    public void parsesBothKeyLengths() {
        for (int code : new int[] {0x20, 0x40}) {
            // Code 0x20 means a 128-byte modulus and 0x40 a 256-byte one.
            byte[] data = keyData(code, code * 4);
            RSAPublicKey key = new RSAPublicKey(data);
            assertEquals(code * 4, key.getKeyLength());
            assertArrayEquals(Arrays.copyOfRange(data, 2, 2 + code * 4), key.getModulus());
            assertArrayEquals(new byte[] {0, 0, 0, 3}, key.getExponent());
        }
    }

    @Test
    public void refusesBadTypeLengthFieldOrShortData() {
        byte[] badType = keyData(0x20, 128);
        badType[0] = 0x02;
        // The refused cases are first byte 0x02, code 0x30 (192 bytes), code 0x40 with only 128
        // modulus bytes, and null.
        byte[][] refused = {badType, keyData(0x30, 192), keyData(0x40, 128), null};
        for (byte[] data : refused) {
            assertEquals(HSMCryptException.HSMCRYPT_INTERNAL_ERROR,
                    assertThrows(HSMCryptException.class, () -> new RSAPublicKey(data)).getReason());
        }
    }
}
