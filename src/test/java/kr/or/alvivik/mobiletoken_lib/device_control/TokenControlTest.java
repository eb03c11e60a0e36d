/*
 * Robolectric tests of TokenControl's Bundle protocol: a request names its operation in
 * REQUEST_ACTION, and the answer carries RESULT_CODE (ERROR_CODE from Connect) plus that
 * operation's fields. Most tests go through the TokenApp field, built for kind bytes 0x80 and 0x40
 * and made anew for every test under JUnit, and use its transmit and result helpers. The rest
 * build a TokenControl directly on an IsoDep from tap() or on null. Debug logging is switched off
 * after every test.
 */
package kr.or.alvivik.mobiletoken_lib.device_control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import kr.or.alvivik.TokenApp;
import nfctoken.SimulatedToken;

@RunWith(RobolectricTestRunner.class)
public class TokenControlTest {

    private final TokenApp app = new TokenApp(0x80, 0x40);

    @After
    public void debugOff() {
        app.control.SetDebug(false);
    }

    @Test
    public void getVersion() {
        assertEquals("1.8", app.control.GetVersion());
    }

    @Test
    public void connectReadsTheTokenAndRefusesUnsupportedKinds() {
        assertArrayEquals(app.token.serialNumber, app.transmit("GET_TOKEN_INFO").getByteArray("CSN"));

        // These are two kinds that Connect is expected to refuse, each with false and ERROR_CODE
        // 0F01 rather than RESULT_CODE.
        for (byte[] kind : new byte[][] {{0x40, 0x40}, {(byte) 0x80, 0x30}}) {
            TokenControl control = new TokenControl(new SimulatedToken(kind[0], kind[1], TokenApp.PIN).tap());
            Bundle response = new Bundle();
            assertFalse(control.Connect(response));
            assertEquals("0F01", response.getString("ERROR_CODE"));
        }

        // IsoDep.get gives null for a tag that isn't ISO-DEP, so there is no card to connect.
        TokenControl noCard = new TokenControl(null);
        Bundle response = new Bundle();
        assertFalse(noCard.Connect(response));
        // 0FC3 marks the missing card, apart from 0F01 for an unsupported kind; the Connect
        // without a Bundle reports the same failure only through its false return.
        assertEquals("0FC3", response.getString("ERROR_CODE"));
        assertFalse(noCard.Connect());
    }

    @Test
    public void connectWithoutBundle() {
        TokenControl control = new TokenControl(app.token.tap());
        // The no-argument Connect alone prepares the control for Transmit, as the CSN read through
        // it shows.
        assertTrue(control.Connect());
        assertArrayEquals(app.token.serialNumber, readCsn(control));
    }

    @Test
    public void disconnectEndsTheSession() {
        assertTrue(app.control.Disconnect());
        // After Disconnect, a request gets 0FC1 and no token data in the answer.
        Bundle response = app.transmit("GET_TOKEN_INFO");
        assertEquals("0FC1", response.getString("RESULT_CODE"));
        assertNull(response.getByteArray("LABEL"));
    }

    @Test
    public void getTokenInfo() {
        Bundle info = app.transmit("GET_TOKEN_INFO");
        assertEquals("0000", info.getString("RESULT_CODE"));
        assertArrayEquals(app.token.label, info.getByteArray("LABEL"));
        assertArrayEquals(app.token.manufacturerId, info.getByteArray("MANUFACTURER_ID"));
        assertArrayEquals(app.token.model, info.getByteArray("MODEL"));
        assertArrayEquals(app.token.serialNumber, info.getByteArray("CSN"));
        assertEquals(app.token.maxPinLength, info.getInt("MAX_PIN_LENGTH"));
        assertEquals(app.token.minPinLength, info.getInt("MIN_PIN_LENGTH"));
        assertArrayEquals(app.token.hwVersion, info.getByteArray("HW_VER"));
        assertArrayEquals(app.token.fwVersion, info.getByteArray("FW_VER"));
    }

    @Test
    public void getAppletControlInfo() {
        Bundle info = app.transmit("GET_APPLET_CONTROL_INFO");
        assertEquals("0000", info.getString("RESULT_CODE"));
        assertArrayEquals(app.token.issuerCode, info.getByteArray("ISSUER_CODE"));
        assertEquals(app.token.specVersion, info.getByte("VERSION"));
        // CERT_MAX_COUNT is 3, and USER_AUTH_MODE and CRYPTO_ALG are expected to echo the kind
        // bytes 0x80 and 0x40 that the TokenApp was built with.
        assertEquals(3, info.getInt("CERT_MAX_COUNT"));
        assertEquals(app.token.keyFeature, info.getByte("SUPPORT_FUNCTION"));
        assertEquals((byte) 0x80, info.getByte("USER_AUTH_MODE"));
        assertEquals((byte) 0x40, info.getByte("CRYPTO_ALG"));
    }

    @Test
    public void getKeyPinStatusFollowsVerifyPin() {
        Bundle status = app.transmit("GET_KEY_PIN_STATUS");
        assertEquals("0000", status.getString("RESULT_CODE"));
        // Issuer key and PIN init already read 1 before any verify, while PIN_VERIFY_STATUS turns
        // from 0 to 1 after the verify.
        assertEquals(1, status.getInt("ISSUER_KEY_STATUS"));
        assertEquals(1, status.getInt("PIN_INIT_STATUS"));
        assertEquals(0, status.getInt("PIN_VERIFY_STATUS"));

        app.verifyPin(TokenApp.PIN);
        assertEquals(1, app.transmit("GET_KEY_PIN_STATUS").getInt("PIN_VERIFY_STATUS"));
    }

    @Test
    public void getChallenge() {
        Bundle response = app.transmit("GET_CHALLENGE", "RANDOM_LENGTH", 256, "RANDOM_PURPOSE", (byte) 0);
        assertEquals("0000", response.getString("RESULT_CODE"));
        assertEquals(256, response.getByteArray("RANDOM").length);
        // Lengths of 256 for purpose 0 and 32 for purpose 1 are the upper edges that still
        // succeed, as the refusals in the next test bound them.
        assertEquals(32, app.transmit("GET_CHALLENGE", "RANDOM_LENGTH", 32, "RANDOM_PURPOSE", (byte) 1)
                .getByteArray("RANDOM").length);
    }

    @Test
    public void getChallengeRefusesLengthsOutsideThePurposesRange() {
        // Each pair is RANDOM_LENGTH then RANDOM_PURPOSE: 0 and 257 for purpose 0, 0 and 33 for
        // purpose 1, and purpose 2 at length 16; each must give 0F02 and no RANDOM.
        Object[][] refused = {{0, (byte) 0}, {257, (byte) 0}, {0, (byte) 1}, {33, (byte) 1}, {16, (byte) 2}};
        for (Object[] request : refused) {
            Bundle response = app.transmit("GET_CHALLENGE", "RANDOM_LENGTH", request[0], "RANDOM_PURPOSE", request[1]);
            assertEquals("0F02", response.getString("RESULT_CODE"));
            assertNull(response.getByteArray("RANDOM"));
        }
        // A request without RANDOM_PURPOSE is refused as well.
        assertEquals("0F02", app.result("GET_CHALLENGE", "RANDOM_LENGTH", 16));
    }

    @Test
    public void mutualAuthenticate() {
        // ISSUER_ENC_DATA must be 32 bytes: 32 gives a 4-byte TOKEN_ENC_DATA, while 31 bytes or
        // none give 0F02.
        Bundle response = app.transmit("MUTUAL_AUTHENTICATE", "ISSUER_ENC_DATA", new byte[32]);
        assertEquals("0000", response.getString("RESULT_CODE"));
        assertEquals(4, response.getByteArray("TOKEN_ENC_DATA").length);

        assertEquals("0F02", app.result("MUTUAL_AUTHENTICATE", "ISSUER_ENC_DATA", new byte[31]));
        assertEquals("0F02", app.result("MUTUAL_AUTHENTICATE"));
    }

    @Test
    public void sendApduCompletesAHeaderWithLe() {
        // GET CHALLENGE's header alone: Le 00 asks for 256 bytes
        Bundle response = app.transmit("SEND_APDU", "APDU", new byte[] {0x00, (byte) 0x84, 0x00, 0x00});
        assertEquals("0000", response.getString("RESULT_CODE"));
        assertEquals(256, response.getByteArray("RESPONSE_DATA").length);
        // SW12 comes back apart from RESPONSE_DATA, whose 256 bytes hold no status.
        assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, response.getByteArray("SW12"));
    }

    @Test
    public void sendApduPassesTheTokensRefusalAndRefusesShortApdus() {
        // An instruction the token doesn't know still gives RESULT_CODE 0000; the token's own
        // status 6D00 is passed on in SW12 with empty RESPONSE_DATA.
        Bundle response = app.transmit("SEND_APDU", "APDU", new byte[] {0x00, 0x70, 0x00, 0x00, 0x00});
        assertEquals("0000", response.getString("RESULT_CODE"));
        assertEquals(0, response.getByteArray("RESPONSE_DATA").length);
        assertArrayEquals(new byte[] {0x6d, 0x00}, response.getByteArray("SW12"));

        // Three bytes, short of a full header, or no APDU at all give 0F02.
        assertEquals("0F02", app.result("SEND_APDU", "APDU", new byte[] {0x00, (byte) 0x84, 0x00}));
        assertEquals("0F02", app.result("SEND_APDU"));
    }

    @Test
    public void unknownOrMissingAction() {
        // An unknown action and a request Bundle with no REQUEST_ACTION both give 0E02.
        assertEquals("0E02", app.result("FORMAT_TOKEN"));
        Bundle response = new Bundle();
        app.control.Transmit(new Bundle(), response);
        assertEquals("0E02", response.getString("RESULT_CODE"));
    }

    @Test
    public void actionIsReadWithoutRegardToCase() {
        assertEquals("0000", app.result("get_token_info"));
    }

    @Test
    public void setDebugTurnsTheLibraryLogOnAndOff() {
        app.control.SetDebug(true);
        app.connect();
        app.verifyPin(TokenApp.PIN);
        assertTrue(libraryLogs().contains("## TOKEN CONTROL: Verify PIN"));
        // Logging does not change results: the challenge request still gives 0000 with debug on.
        assertEquals("0000", app.result("GET_CHALLENGE", "RANDOM_LENGTH", 8, "RANDOM_PURPOSE", (byte) 1));

        app.control.SetDebug(false);
        ShadowLog.clear();
        app.connect();
        app.verifyPin(TokenApp.PIN);
        // Comparing with an empty list checks that none of the three library tags logged anything
        // once debug is off.
        assertEquals(new ArrayList<String>(), libraryLogs());
    }

    /**
     * Collects the messages logged under the tags TokenControl, SecurityToken and HSMCrypt and
     * leaves out every other tag.
     */
    private static List<String> libraryLogs() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("TokenControl") || item.tag.equals("SecurityToken") || item.tag.equals("HSMCrypt")) {
                messages.add(item.msg);
            }
        }
        return messages;
    }

    /**
     * Sends GET_TOKEN_INFO straight through Transmit, without TokenApp, and gives the CSN, or null
     * when the answer lacks it.
     */
    private static byte[] readCsn(TokenControl control) {
        Bundle request = new Bundle();
        request.putString("REQUEST_ACTION", "GET_TOKEN_INFO");
        Bundle response = new Bundle();
        control.Transmit(request, response);
        return response.getByteArray("CSN");
    }
}
