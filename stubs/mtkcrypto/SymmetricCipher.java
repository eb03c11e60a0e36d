/*
 * encrypt and decrypt both run through run(); encrypt takes no IV, so its CBC output decrypts with
 * a null IV, as SimulatedToken does.
 */
package mtkcrypto;

import java.util.Arrays;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import kr.or.alvivik.crypto.HSMCrypt;

/**
 * Part of the stand-in for the native library MTKCrypto: the symmetric ciphers that it and the
 * stand-in token share. TDES (16-byte key, K1 K2 K1), SEED or AES-128 by the HSMCrypt algorithm
 * byte, in CBC (IV all zeros unless given) or ECB mode, with PKCS#7 padding.
 */
public final class SymmetricCipher {

    private SymmetricCipher() {
    }

    public static byte[] encrypt(byte alg, boolean cbc, byte[] key, byte[] data) throws InvalidCipherTextException {
        return run(true, alg, cbc, key, null, data);
    }

    public static byte[] decrypt(byte alg, boolean cbc, byte[] key, byte[] iv, byte[] data) throws InvalidCipherTextException {
        return run(false, alg, cbc, key, iv, data);
    }

    private static byte[] run(boolean encrypt, byte alg, boolean cbc, byte[] key, byte[] iv, byte[] data)
            throws InvalidCipherTextException {
        BlockCipher engine;
        switch (alg) {
        case HSMCrypt.HSMCRYPT_ALG_TDES:
            engine = new DESedeEngine();
            break;
        case HSMCrypt.HSMCRYPT_ALG_SEED:
            engine = new SEEDEngine();
            break;
        case HSMCrypt.HSMCRYPT_ALG_AES128:
            engine = AESEngine.newInstance();
            break;
        default:
            throw new IllegalArgumentException("Unsupported Algorithm");
        }
        CipherParameters params = new KeyParameter(key);
        if (cbc) {
            params = new ParametersWithIV(params, iv != null ? iv : new byte[engine.getBlockSize()]);
            engine = CBCBlockCipher.newInstance(engine);
        }
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(engine, new PKCS7Padding());
        cipher.init(encrypt, params);
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int length = cipher.processBytes(data, 0, data.length, out, 0);
        length += cipher.doFinal(out, length);
        return Arrays.copyOf(out, length);
    }
}
