/*
 * Plain JUnit tests, with no Robolectric runner, of DataConverter's big-endian integer reads and
 * hex formatting over a fixed four-byte array, including reads past its end.
 */
package kr.or.alvivik.mobiletoken_lib.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DataConverterTest {

    private final DataConverter converter = new DataConverter();
    private final byte[] bytes = {0x01, 0x02, (byte) 0xab, 0x0c};

    @Test
    public void bytesToIntIsBigEndian() {
        assertEquals(0x0102, converter.BytesToInt(bytes, 0, 2));
        assertEquals(0x0102ab0c, converter.BytesToInt(bytes, 0, 4));
        assertEquals(0xab0c, converter.BytesToIntByBidEndian(bytes, 2, 2));
        assertEquals(0x0102ab0c, converter.BytesToIntByBidEndian(bytes, 0, 4));
        // reading past the end gives 0
        assertEquals(0, converter.BytesToInt(bytes, 2, 4));
        assertEquals(0, converter.BytesToIntByBidEndian(bytes, 2, 4));
    }

    @Test
    public void hexToString() {
        byte[] longer = new byte[20];
        longer[19] = (byte) 0xfe;
        // A length of 0 formats the whole array, while a range past the end or a null array gives
        // an empty string.
        assertEquals("0102AB0C", converter.HexToString(bytes, 0, 0));
        assertEquals("0102", converter.HexToString(bytes, 0, 2));
        assertEquals("00000000000000000000000000000000000000FE", converter.HexToString(longer, 0, 20));
        assertEquals("", converter.HexToString(bytes, 0, 5));
        assertEquals("", converter.HexToString(null, 0, 0));
    }

    @Test
    public void hexToStringForDisplay() {
        // The display form is a Len line, then two-byte hex groups split by a space and padded
        // with spaces before the newline.
        assertEquals("Len:4\n0102 AB0C        \n", converter.HexToStringForDisplay(bytes, 0, 4));
        assertEquals("", converter.HexToStringForDisplay(bytes, 0, 5));
    }
}
