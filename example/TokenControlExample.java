/*
 * Runs one complete session against a SimulatedToken through TokenControl and prints each response
 * Bundle. The calls go in this order: version, connect, token info, PIN check, key pair
 * generation, signing with the new key, and disconnect. The order matters because signing reads
 * KEY_INDEX from the GENERATE_KEY_PAIR response. KeyTest also expects both key generation and
 * signing to fail with 0F06 unless a PIN was verified since the last Connect.
 */
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.or.alvivik.mobiletoken_lib.device_control.TokenControl;
import kr.or.alvivik.mobiletoken_lib.util.DataConverter;
import nfctoken.SimulatedToken;

/**
 * An app's part: it takes the IsoDep that Android hands it when a token is held to the phone,
 * makes a TokenControl and sends its requests. The token here is the stand-in from stubs/.
 * Run with: mvn -B -q test -Dtest=TokenControlExample
 */
@RunWith(RobolectricTestRunner.class)
public class TokenControlExample {

    /**
     * Used only by print, to render byte-array values as hex.
     */
    private final DataConverter converter = new DataConverter();

    @Test
    public void run() {
        byte[] pin = "123456".getBytes(StandardCharsets.US_ASCII);
        // Per TokenApp.KINDS, authType 0x80 with cryptoAlgorithm 0x40 is the AES128 kind of token;
        // the same PIN bytes are verified below, so VERIFY_PIN can succeed.
        SimulatedToken token = new SimulatedToken((byte) 0x80, (byte) 0x40, pin);
        IsoDep isoDep = token.tap();

        TokenControl tokenControl = new TokenControl(isoDep);
        System.out.println("GetVersion: " + tokenControl.GetVersion());

        Bundle response = new Bundle();
        // Connect returns a boolean and also writes its codes into the Bundle passed in.
        System.out.println("Connect: " + tokenControl.Connect(response));
        print(response);

        print(transmit(tokenControl, request("GET_TOKEN_INFO")));

        Bundle verifyPin = request("VERIFY_PIN");
        verifyPin.putByteArray("PIN", pin);
        print(transmit(tokenControl, verifyPin));

        Bundle generateKeyPair = request("GENERATE_KEY_PAIR");
        // KEY_TYPE_LENGTH 0x01 gives a 1024-bit pair with a 128-byte modulus, as KeyTest checks,
        // and PURPOSE 2 uses one key slot.
        generateKeyPair.putByte("KEY_TYPE_LENGTH", (byte) 0x01);
        generateKeyPair.putByte("PURPOSE", (byte) 2);
        Bundle keyPair = transmit(tokenControl, generateKeyPair);
        print(keyPair);

        Bundle generateSignature = request("GENERATE_SIGNATURE");
        // If generation failed, Bundle.getInt returns 0, and CertificateTest expects index 0 to be
        // refused with 0F04.
        generateSignature.putInt("CERTIFICATE_INDEX", keyPair.getInt("KEY_INDEX"));
        generateSignature.putByteArray("TO_BE_SIGNED_DATA", "a few bytes".getBytes(StandardCharsets.US_ASCII));
        // 0x20 is the length code of a 1024-bit key: bits / 32, or modulus bytes / 4.
        generateSignature.putByte("KEY_LENGTH", (byte) 0x20);
        // MECHANISM 1 is the only value the tests accept; KeyTest expects 2 to give 0F02.
        generateSignature.putByte("MECHANISM", (byte) 1);
        print(transmit(tokenControl, generateSignature));

        System.out.println("Disconnect: " + tokenControl.Disconnect());
    }

    private static Bundle request(String action) {
        Bundle request = new Bundle();
        request.putString("REQUEST_ACTION", action);
        return request;
    }

    private static Bundle transmit(TokenControl tokenControl, Bundle request) {
        Bundle response = new Bundle();
        tokenControl.Transmit(request, response);
        return response;
    }

    private void print(Bundle response) {
        // Sorting the keys through a TreeSet makes the printed order the same on every run.
        for (String key : new TreeSet<>(response.keySet())) {
            Object value = response.get(key);
            if (value instanceof byte[]) {
                byte[] bytes = (byte[]) value;
                value = converter.HexToString(bytes, 0, bytes.length);
            }
            System.out.println("  " + key + ": " + value);
        }
    }
}
