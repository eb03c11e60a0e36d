package kr.or.alvivik.crypto;

import kr.or.alvivik.mobiletoken_lib.util.LibLog;

/**
 * RSAPublicKey(struct) for RSA encoding/decoding
 *
 */
public class RSAPublicKey {
	static final String TAG = RSAPublicKey.class.getSimpleName();

	private int keyLength;
	private byte[] modulus;
	private byte[] exponent;
	
	/** Constructor for passing the external public key in byte array */
	public RSAPublicKey(byte[] pubKeyData) throws HSMCryptException {
		// Expected layout is byte 0 type 0x01, byte 1 size field, then the modulus, then a 4-byte
		// exponent. Bytes past the exponent are ignored.
		this.keyLength = 0;
		this.modulus = null;
		this.exponent = null;

		// Only HSMCryptException is caught and rewrapped as HSMCRYPT_INTERNAL_ERROR; other
		// exceptions pass through unchanged.
		try {
			if (pubKeyData == null)	// 2. invalid parameter
				throw new HSMCryptException("'pubKeyData' can't be null", HSMCryptException.HSMCRYPT_BAD_PARAMS);
				
			// check key type
			if (pubKeyData[0] != 0x01)	// 3. 잘못된 키 포맷
				throw new HSMCryptException("Invalid key type field", HSMCryptException.HSMCRYPT_BAD_PARAMS);
			
			switch (pubKeyData[1]) {
			case 0x20:	// 4. 1024bits key
			case 0x40:	// 5. 2048bits key
				// 0x20 * 4 gives 128 bytes (1024 bits) and 0x40 * 4 gives 256 bytes (2048 bits).
				this.keyLength = (pubKeyData[1] * 4);
				
				// Example: a 1024-bit key needs at least 2 + 128 + 4 = 134 bytes.
				if (pubKeyData.length < 2 + keyLength + 4)	// 6. 길이 정보 오류
					throw new HSMCryptException("Invalid key length", HSMCryptException.HSMCRYPT_BAD_PARAMS);
				else {
					this.modulus = new byte[keyLength];
					System.arraycopy(pubKeyData, 2, this.modulus, 0, this.keyLength);
					this.exponent = new byte[4];
					System.arraycopy(pubKeyData, 2 + keyLength, this.exponent, 0, 4);	
				}					
				break;
			default:
				throw new HSMCryptException("Invalid key length field", HSMCryptException.HSMCRYPT_BAD_PARAMS);		
			}
		}
		catch (HSMCryptException e) {
			// internal error
			LibLog.e(TAG, "!! RSAPublicKey Constructor Exception");
			e.printStackTrace();
			throw new HSMCryptException("Internal error", HSMCryptException.HSMCRYPT_INTERNAL_ERROR);
		}
	}
	
	/* returns key length */
	public int getKeyLength() {
		return this.keyLength;
	}
	
	/* returns modulus */
	public byte[] getModulus() {
		// Returns the stored array, not a copy; getExponent does the same.
		return this.modulus;
	}
	
	/* returns exponent */
	public byte[] getExponent() {
		return this.exponent;
	}
}
