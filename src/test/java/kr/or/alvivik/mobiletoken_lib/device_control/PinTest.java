/*
 * Robolectric tests of PIN verify, retry counting, blocking and PUT_PIN through TokenApp's
 * transmit and result helpers; the loops repeat the checks for every kind in TokenApp.KINDS.
 */
package kr.or.alvivik.mobiletoken_lib.device_control;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.or.alvivik.TokenApp;

@RunWith(RobolectricTestRunner.class)
public class PinTest {

    private static final byte[] WRONG_PIN = "654321".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] NEW_PIN = "new-pin-2026".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void verifyPinWithEachKindOfToken() {
        for (byte[] kind : TokenApp.KINDS) {
            TokenApp app = new TokenApp(kind[0], kind[1]);
            app.verifyPin(TokenApp.PIN);

            // After a good verify, one wrong PIN is expected to give 0F03 with 4 tries left, so
            // the count stood at 5 just before it.
            Bundle wrong = app.transmit("VERIFY_PIN", "PIN", WRONG_PIN);
            assertEquals("0F03", wrong.getString("RESULT_CODE"));
            assertEquals(4, wrong.getInt("RETRY_COUNT"));
        }
    }

    @Test
    public void pinOfALengthOutOfRangeUsesNoTry() {
        TokenApp app = new TokenApp(0x80, 0x10);
        // A 5-byte PIN, a 17-byte PIN and no PIN all give 0F02; the count of 4 after the next
        // wrong PIN shows that none of them used a try.
        assertEquals("0F02", app.result("VERIFY_PIN", "PIN", new byte[5]));
        assertEquals("0F02", app.result("VERIFY_PIN", "PIN", new byte[17]));
        assertEquals("0F02", app.result("VERIFY_PIN"));
        assertEquals(4, app.transmit("VERIFY_PIN", "PIN", WRONG_PIN).getInt("RETRY_COUNT"));
    }

    @Test
    public void rightPinGivesTheTriesBackAndNoneLeftBlocks() {
        TokenApp app = new TokenApp(0x20, 0x20);
        app.transmit("VERIFY_PIN", "PIN", WRONG_PIN);
        // The right PIN after one wrong one restores the full count, so four wrong PINs then leave
        // 4, 3, 2 and 1.
        app.verifyPin(TokenApp.PIN);
        for (int left = 4; left > 0; left--) {
            assertEquals(left, app.transmit("VERIFY_PIN", "PIN", WRONG_PIN).getInt("RETRY_COUNT"));
        }
        // The fifth wrong PIN blocks it with 0F05, and after that even the right PIN gets 0F05.
        assertEquals("0F05", app.result("VERIFY_PIN", "PIN", WRONG_PIN));
        assertEquals("0F05", app.result("VERIFY_PIN", "PIN", TokenApp.PIN));
    }

    @Test
    public void putPinReplacesThePinWithEachKindOfToken() {
        for (byte[] kind : TokenApp.KINDS) {
            TokenApp app = new TokenApp(kind[0], kind[1]);
            app.verifyPin(TokenApp.PIN);
            assertEquals("0000", app.result("PUT_PIN", "PIN", NEW_PIN));

            app.connect();
            app.verifyPin(NEW_PIN);
            assertEquals("0F03", app.result("VERIFY_PIN", "PIN", TokenApp.PIN));
        }
    }

    @Test
    public void putPinWithoutAVerifiedPin() {
        // RSA: the token refuses
        assertEquals("0F06", new TokenApp(0x20, 0x20).result("PUT_PIN", "PIN", NEW_PIN));

        // symmetric: no session key yet, then a session key but a wrong PIN
        TokenApp app = new TokenApp(0x80, 0x20);
        assertEquals("0F00", app.result("PUT_PIN", "PIN", NEW_PIN));
        app.transmit("VERIFY_PIN", "PIN", WRONG_PIN);
        assertEquals("0F06", app.result("PUT_PIN", "PIN", NEW_PIN));
        // A 20-byte PIN gives 0F02 although no PIN is verified, so the length check answers ahead
        // of the 0F06 refusal.
        assertEquals("0F02", app.result("PUT_PIN", "PIN", new byte[20]));
    }
}
