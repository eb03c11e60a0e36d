package nfctoken;

import android.nfc.tech.IsoDep;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

/**
 * Stand-in for the NFC link to the security token: a Robolectric shadow of IsoDep that hands each
 * command APDU to the SimulatedToken that was tapped and returns its answer. An IsoDep with no
 * token keeps ShadowIsoDep's own behaviour, so its answers can be scripted.
 */
@Implements(IsoDep.class)
public class ShadowTokenIsoDep extends ShadowIsoDep {

    SimulatedToken token;

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException {
        return token == null ? super.transceive(data) : token.process(data);
    }
}
