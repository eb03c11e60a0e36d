/*
 * Robolectric tests of SecurityToken's APDU layer: connecting over IsoDep, selecting the applet,
 * reading FCI and CSN, and SendApdu on chained and broken answers. Some tests run against a
 * SimulatedToken through its tapped IsoDep. Others run against raw answers queued on a plain
 * ShadowIsoDep and handed out one per transceive, in order.
 */
package kr.or.alvivik.smartcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.nfc.tech.IsoDep;

import java.util.ArrayDeque;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowIsoDep;

import kr.or.alvivik.TokenApp;
import nfctoken.SimulatedToken;

@RunWith(RobolectricTestRunner.class)
public class SecurityTokenTest {

    /**
     * Sets the card and connects without selecting the applet; tests that read data call
     * SelectApplet themselves.
     */
    private static SecurityToken connected(IsoDep isoDep) {
        SecurityToken token = new SecurityToken(SecurityToken.TokenDeviceType.NFC);
        token.SetCard(isoDep);
        token.ConnectCard();
        return token;
    }

    @Test
    public void getFci() {
        SimulatedToken card = new SimulatedToken((byte) 0x80, (byte) 0x10, TokenApp.PIN);
        SecurityToken token = connected(card.tap());
        // SelectApplet and GetFCI return 0 on success, and the FCI buffer is sized by LENGTH_FCI.
        assertEquals(0, token.SelectApplet());
        byte[] fci = new byte[SecurityToken.LENGTH_FCI];
        assertEquals(0, token.GetFCI(fci));
        assertArrayEquals(card.fci, fci);
    }

    @Test
    public void getCsnAndItsInversion() {
        SimulatedToken card = new SimulatedToken((byte) 0x20, (byte) 0x20, TokenApp.PIN);
        SecurityToken token = connected(card.tap());
        assertEquals(0, token.SelectApplet());

        byte[] csn = new byte[8];
        assertEquals(0, token.GetCSN(false, csn));
        assertArrayEquals(card.serialNumber, csn);

        byte[] both = new byte[16];
        // With inversion asked for, the 16-byte buffer holds the CSN and then its bitwise
        // complement, as built in the loop below.
        assertEquals(0, token.GetCSN(true, both));
        byte[] inverted = new byte[8];
        for (int i = 0; i < 8; i++) {
            inverted[i] = (byte) ~card.serialNumber[i];
        }
        assertArrayEquals(card.serialNumber, Arrays.copyOf(both, 8));
        assertArrayEquals(inverted, Arrays.copyOfRange(both, 8, 16));
    }

    private static SecurityToken scripted(byte[]... answers) {
        IsoDep isoDep = ShadowIsoDep.newInstance();
        ShadowIsoDep link = Shadow.extract(isoDep);
        link.setTransceiveResponseQueue(new ArrayDeque<>(Arrays.asList(answers)));
        return connected(isoDep);
    }

    private static short send(SecurityToken token, byte[] outData, int[] outLength, byte[] sw12) {
        // Every scripted test sends this same 5-byte command; the queued answers don't depend on
        // it.
        return token.SendApdu(new byte[] {0x00, (byte) 0xca, 0x01, 0x11, 0x00}, outData, outLength, sw12, 5000);
    }

    @Test
    public void answerEnding61xxIsCompletedWithGetResponse() {
        // The answers are 11 22 with 61 03, then 33 44 55 with 61 01, then 66 with 90 00, where
        // each 61 xx announces xx more bytes. SendApdu must join the data into six bytes and
        // report the last status, 9000.
        SecurityToken token = scripted(
                new byte[] {0x11, 0x22, 0x61, 0x03},
                new byte[] {0x33, 0x44, 0x55, 0x61, 0x01},
                new byte[] {0x66, (byte) 0x90, 0x00});
        byte[] data = new byte[16];
        int[] length = new int[1];
        byte[] sw12 = new byte[2];
        assertEquals(0, send(token, data, length, sw12));
        assertEquals(6, length[0]);
        assertArrayEquals(new byte[] {0x11, 0x22, 0x33, 0x44, 0x55, 0x66}, Arrays.copyOf(data, 6));
        assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, sw12);
    }

    @Test
    public void brokenAnswers() {
        byte[] data = new byte[16];
        int[] length = new int[1];
        byte[] sw12 = new byte[2];
        // no answer at all: the token is gone
        assertEquals(SecurityToken.TOKEN_E_TOKEN_LOST, send(scripted(), data, length, sw12));
        // an answer without its status word
        assertEquals(SecurityToken.TOKEN_E_SCARD_COMM_ERROR, send(scripted(new byte[] {(byte) 0x90}), data, length, sw12));
        // The short answer leaves no data counted in the output length.
        assertEquals(0, length[0]);
        // a chained answer whose GET RESPONSE comes back without its status word
        assertEquals(SecurityToken.TOKEN_E_SCARD_COMM_ERROR, send(scripted(
                new byte[] {0x11, 0x22, 0x61, 0x03}, new byte[] {(byte) 0x90}), data, length, sw12));
    }
}
