/*
 * Tests the certificate slot requests through TokenApp on a TDES-kind token. Slots are numbered 1
 * to 3. Index 0 or 4 gives 0F04, a missing index or bad field gives 0F02, and an empty slot gives
 * 0FC5. No test verifies the PIN first, so these requests are expected to work on a token that is
 * only connected. The list reports CERTn_TYPE and CERTn_LENGTH per slot, with type 0 and length 0
 * for an empty slot, while CERT_COUNT counts only filled slots.
 */
package kr.or.alvivik.mobiletoken_lib.device_control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.or.alvivik.TokenApp;

@RunWith(RobolectricTestRunner.class)
public class CertificateTest {

    /**
     * JUnit creates a new instance for each test method, so each test starts with a freshly
     * connected token whose slots are empty.
     */
    private final TokenApp app = new TokenApp(0x80, 0x10);
    /**
     * The fixed seed makes the certificate and R bytes the same on every run.
     */
    private final Random random = new Random(7);

    private byte[] bytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    /**
     * CERTIFICATE_LENGTH is taken from the array, so the two agree unless a test builds the
     * request by hand.
     */
    private String push(int index, byte type, byte[] r, byte[] certificate) {
        return app.result("PUSH_CERTIFICATE", "CERTIFICATE_INDEX", index, "CERTIFICATE_TYPE", type,
                "CERTIFICATE_R", r, "CERTIFICATE_LENGTH", certificate.length, "CERTIFICATE", certificate);
    }

    @Test
    public void pushedCertificateComesBackWhole() {
        byte[] certificate = bytes(1234);
        byte[] r = bytes(20);
        assertEquals("0000", push(2, (byte) 0x05, r, certificate));

        Bundle list = app.transmit("GET_CERTIFICATE_LIST");
        assertEquals("0000", list.getString("RESULT_CODE"));
        // Only slot 2 holds a certificate; the empty slot 1 still appears, with type 0 and length
        // 0.
        assertEquals(1, list.getInt("CERT_COUNT"));
        assertEquals(0, list.getByte("CERT1_TYPE"));
        assertEquals(0x05, list.getByte("CERT2_TYPE"));
        assertEquals(0, list.getInt("CERT1_LENGTH"));
        assertEquals(1234, list.getInt("CERT2_LENGTH"));

        Bundle read = app.transmit("GET_CERTIFICATE", "CERTIFICATE_INDEX", 2);
        assertEquals("0000", read.getString("RESULT_CODE"));
        assertArrayEquals(certificate, read.getByteArray("CERTIFICATE"));
        // The 20-byte R pushed with the certificate is returned unchanged.
        assertArrayEquals(r, app.transmit("GET_CERTIFICATE_R", "CERTIFICATE_INDEX", 2).getByteArray("CERTIFICATE_R"));
    }

    @Test
    public void certificateOfWholeChunksComesBackWhole() {
        byte[] certificate = bytes(400);
        assertEquals("0000", push(1, (byte) 0x01, bytes(20), certificate));
        // A second length and slot that must also come back byte for byte.
        assertArrayEquals(certificate, app.transmit("GET_CERTIFICATE", "CERTIFICATE_INDEX", 1).getByteArray("CERTIFICATE"));
    }

    @Test
    public void emptySlotAndSlotOutOfRange() {
        Bundle empty = app.transmit("GET_CERTIFICATE", "CERTIFICATE_INDEX", 3);
        // Slot 3 was never written, and no CERTIFICATE key is put in the response.
        assertEquals("0FC5", empty.getString("RESULT_CODE"));
        assertNull(empty.getByteArray("CERTIFICATE"));

        // These four requests share the same index checks.
        for (String action : new String[] {"GET_CERTIFICATE", "GET_CERTIFICATE_R", "DELETE_CERTIFICATE", "GET_KEY_LENGTH"}) {
            assertEquals(action, "0F04", app.result(action, "CERTIFICATE_INDEX", 0));
            assertEquals(action, "0F04", app.result(action, "CERTIFICATE_INDEX", 4));
            // A missing index gives 0F02, not the out-of-range 0F04.
            assertEquals(action, "0F02", app.result(action));
        }
        // PUSH_CERTIFICATE applies the same upper bound.
        assertEquals("0F04", push(4, (byte) 0x01, bytes(20), bytes(300)));
    }

    @Test
    public void pushCertificateRefusesBadFields() {
        // Type 0 is refused; it is also the type an empty slot reports.
        assertEquals("0F02", push(1, (byte) 0x00, bytes(20), bytes(300)));
        // R must be exactly 20 bytes.
        assertEquals("0F02", push(1, (byte) 0x01, bytes(19), bytes(300)));
        assertEquals("0F02", push(1, (byte) 0x01, bytes(20), new byte[0]));
        // No CERTIFICATE_R, and a declared length of 0 against 300 bytes of data.
        assertEquals("0F02", app.result("PUSH_CERTIFICATE", "CERTIFICATE_INDEX", 1, "CERTIFICATE_TYPE", (byte) 1,
                "CERTIFICATE_LENGTH", 0, "CERTIFICATE", bytes(300)));
        // None of the refused pushes stored anything.
        assertEquals(0, app.transmit("GET_CERTIFICATE_LIST").getInt("CERT_COUNT"));
    }

    @Test
    public void putCertificateR() {
        assertEquals("0000", push(1, (byte) 0x01, bytes(20), bytes(300)));
        byte[] r = bytes(20);
        // PUT_CERTIFICATE_R replaces the R of a filled slot.
        assertEquals("0000", app.result("PUT_CERTIFICATE_R", "CERTIFICATE_INDEX", 1, "CERTIFICATE_R", r));
        assertArrayEquals(r, app.transmit("GET_CERTIFICATE_R", "CERTIFICATE_INDEX", 1).getByteArray("CERTIFICATE_R"));

        // 21 bytes, or no R at all, is refused.
        assertEquals("0F02", app.result("PUT_CERTIFICATE_R", "CERTIFICATE_INDEX", 1, "CERTIFICATE_R", bytes(21)));
        assertEquals("0F02", app.result("PUT_CERTIFICATE_R", "CERTIFICATE_INDEX", 1));
    }

    @Test
    public void deleteCertificateEmptiesTheSlot() {
        assertEquals("0000", push(1, (byte) 0x01, bytes(20), bytes(300)));
        assertEquals("0000", push(3, (byte) 0x02, bytes(20), bytes(500)));
        // Deleting slot 1 leaves slot 3 untouched.
        assertEquals("0000", app.result("DELETE_CERTIFICATE", "CERTIFICATE_INDEX", 1));

        Bundle list = app.transmit("GET_CERTIFICATE_LIST");
        assertEquals(1, list.getInt("CERT_COUNT"));
        assertEquals(0, list.getByte("CERT1_TYPE"));
        assertEquals(0, list.getInt("CERT1_LENGTH"));
        assertEquals(500, list.getInt("CERT3_LENGTH"));
        assertEquals("0FC5", app.result("GET_CERTIFICATE", "CERTIFICATE_INDEX", 1));
        // After deletion, GET_CERTIFICATE_R still succeeds and reads back 20 zero bytes, unlike
        // GET_CERTIFICATE.
        assertArrayEquals(new byte[20], app.transmit("GET_CERTIFICATE_R", "CERTIFICATE_INDEX", 1).getByteArray("CERTIFICATE_R"));

        // Deleting an already empty slot gives 0FC5.
        assertEquals("0FC5", app.result("DELETE_CERTIFICATE", "CERTIFICATE_INDEX", 1));
    }
}
