package kr.or.alvivik.crypto;

import java.util.Arrays;

import kr.or.alvivik.mobiletoken_lib.util.LibLog;

/**
 * Wraps a native library for PIN, key and padding operations. The algorithm is fixed per object,
 * and the symmetric PIN methods keep a session key in the object between EncryptPINVerify and
 * EncryptPINPutpin. Failures are rethrown as HSMCryptException, mostly as HSMCRYPT_INTERNAL_ERROR,
 * even when a parameter check caused them.
 */
public class HSMCrypt {
	static final String TAG = HSMCrypt.class.getSimpleName();

	// our library name
	private static final String LIB_NAME = "MTKCrypto";

	private static final byte DEBUG_MODE_OFF = (byte)0x00;		/** no debug msg */
	private static final byte DEBUG_MODE_ON = (byte)0x01;		/** debug msg on */

	/** Algorithm for Encryption or Decryption */
	public static final byte HSMCRYPT_ALG_TDES = 	(byte)0x10;
	public static final byte HSMCRYPT_ALG_SEED = 	(byte)0x20;
	public static final byte HSMCRYPT_ALG_AES128= 	(byte)0x40;
	/**
	 * (byte)0x80 is -128 as a byte; the switches still match because alg and algorithm are bytes
	 * too.
	 */
	public static final byte HSMCRYPT_ALG_RSA=		(byte)0x80;

	/** Padding Scheme */
	public static final long CKM_RSA_PKCS = 		1;
	public static final long CKM_RSA_PKCS_OAEP = 	9;
	public static final long CKM_RSA_PKCS_PSS = 	13;
	
	/** Mode of operation for (T)DES and SEED and AES(128-bit) */
	public static final int HSMCRYPT_MODE_ECB = 0;				/** Electronic CodeBook mode */
	public static final int HSMCRYPT_MODE_CBC = 1;				/** Cipher Block Chaining mode */
	
	/** native method for using our library */
	private native int JNISetLibraryParam(int mode, byte[] path, int path_len);
	private native byte[] JNIRSAPubEncryptPIN(byte[] modulus, byte[] exponent, byte[] card_rand, byte[] PIN, int pin_len);
	private native byte[] JNIRSAPubEncryptSymmKey(byte[] modulus, byte[] exponent, byte[] SymmKey, int symmKey_len);
	private native byte[] JNIAES128EncryptPINVerify(byte[] card_rand, byte[] app_rand, byte[] PIN, int pin_len, byte[] skey_key);
	private native byte[] JNIAES128EncryptPINPutpin(byte[] PIN, int pin_len, byte[] send_key);
	private native byte[] JNIAES128EncryptPrivateKey(int mode, byte[] key, byte[] kek, int kek_len);
	private native byte[] JNITDESEncryptPINVerify(byte[] card_rand, byte[] app_rand, byte[] PIN, int pin_len, byte[] skey_key);
	private native byte[] JNITDESEncryptPINPutpin(byte[] PIN, int pin_len, byte[] send_key);
	private native byte[] JNITDESEncryptPrivateKey(int mode, byte[] key, byte[] kek, int kek_len);
	private native byte[] JNISEEDEncryptPINVerify(byte[] card_rand, byte[] app_rand, byte[] PIN, int pin_len, byte[] skey_key); 
	private native byte[] JNISEEDEncryptPINPutpin(byte[] PIN, int pin_len, byte[] send_key);
	private native byte[] JNISEEDEncryptPrivateKey(int mode, byte[] key, byte[] kek, int kek_len);
	private native byte[] JNIGenerateRandom(int req_len);

	/** Algorithm to use */
	private byte algorithm;	
	/** Session Key */
	private byte[] sKey;
	
	static {
		/** Loading library ... */
		System.loadLibrary(LIB_NAME);
	}

	/** Constructor with debug output off */
	public HSMCrypt(byte alg) throws HSMCryptException {
		// The four accepted algorithms share one body. Any other byte goes to default and fails
		// with HSMCRYPT_ALG_NOT_SUPPORTED before the native library is touched.
		switch(alg) {
		case HSMCRYPT_ALG_TDES:		// break is missing on purpose 
		case HSMCRYPT_ALG_SEED:
		case HSMCRYPT_ALG_AES128:
		case HSMCRYPT_ALG_RSA:
			algorithm = alg;
			sKey = null;
			try {
				// Construction fails only if this call throws; its int result is not examined.
				// With debug off, no path is passed (null, length 0).
				JNISetLibraryParam(DEBUG_MODE_OFF, null, 0);
			}
			catch (Exception e) {					
				LibLog.e(TAG, "!! HSMCrypt Constructor Exception");
				e.printStackTrace();
				throw new HSMCryptException("Internal error", HSMCryptException.HSMCRYPT_INTERNAL_ERROR);
			}
			break;				
			default:
				throw new HSMCryptException("Unsupported Algorithm", HSMCryptException.HSMCRYPT_ALG_NOT_SUPPORTED);
		}
	}
		
	/** Constructor with debug output on; 'debug' is passed to the native library */
	public HSMCrypt(byte alg, String debug) throws HSMCryptException {
		switch(alg) {
		case HSMCRYPT_ALG_TDES:		// break is missing on purpose
		case HSMCRYPT_ALG_SEED:
		case HSMCRYPT_ALG_AES128:
		case HSMCRYPT_ALG_RSA:
			algorithm = alg;
			sKey = null;
			// This check is outside the try, so a null 'debug' reaches the caller as
			// HSMCRYPT_BAD_PARAMS. A native failure is reported as HSMCRYPT_INTERNAL_ERROR.
			if(debug == null) 
				throw new HSMCryptException("'debug' can't be null", HSMCryptException.HSMCRYPT_BAD_PARAMS);
			try {
				JNISetLibraryParam(DEBUG_MODE_ON, debug.getBytes(), debug.length());
			}		
			catch (Exception e) {					
				LibLog.e(TAG, "!! HSMCrypt Constructor Exception");
				e.printStackTrace();
				throw new HSMCryptException("Internal error", HSMCryptException.HSMCRYPT_INTERNAL_ERROR);
			}
			break;				
			default:
				throw new HSMCryptException("Unsupported Algorithm", HSMCryptException.HSMCRYPT_ALG_NOT_SUPPORTED);
		}
	}
	
	/** 
	 * To encrypt PIN for verification.\n
	 * The symmetric algorithm used for encryption is specified when the Crypt object is created.\n
	 * The session key produced here is kept and used by EncryptPINPutpin(byte[]).
	 * 
	 * @param cardRand card random, 16 bytes.
	 * @param appRand application random, 16 bytes.
	 * @param PIN the PIN to encrypt.
	 * @return the encrypted data returned by the native library.
	 * @exception HSMCryptException is thrown when error occurs.
	 */	
	public byte[] EncryptPINVerify(byte[] cardRand, byte[] appRand, byte[] PIN) throws HSMCryptException {
		byte[] temp = null;

		// The catch below also takes the parameter checks, so a bad argument reaches callers as
		// HSMCRYPT_INTERNAL_ERROR.
		try {
			// Parameter check
			if (cardRand == null)
				throw new HSMCryptException("Card Random can't be null", HSMCryptException.HSMCRYPT_BAD_PARAMS);
			if (appRand == null)
				throw new HSMCryptException("Application Random can't be null", HSMCryptException.HSMCRYPT_BAD_PARAMS);
			// PIN length is not checked; a zero-length PIN goes to the native call with pin_len 0.
			if (PIN == null)
				throw new HSMCryptException("PIN can't be null", HSMCryptException.HSMCRYPT_BAD_PARAMS);
			if (cardRand.length != 16)
				throw new HSMCryptException("Invalid card random length", HSMCryptException.HSMCRYPT_BAD_PARAMS);
			if (appRand.length != 16)
				throw new HSMCryptException("Invalid application random length", HSMCryptException.HSMCRYPT_BAD_PARAMS);
			
			// This buffer goes to the native call as skey_key. It becomes the session key only
			// after the call returns non-null.
			byte[] tmpSKey = new byte[16];
			
			// An RSA object reaches default here; RSA callers use the overload that takes an
			// RSAPublicKey.
			switch(algorithm) {
			case HSMCRYPT_ALG_TDES:
				temp = JNITDESEncryptPINVerify(cardRand, appRand, PIN, PIN.length, tmpSKey);
				if (temp == null)	// 메소드 실행오류
					throw new HSMCryptException("JNITDESEncryptPINVerify() returns null", HSMCryptException.HSMCRYPT_INTERNAL_ERROR);
				break;

			case HSMCRYPT_ALG_SEED:
				temp = JNISEEDEncryptPINVerify(cardRand, appRand, PIN, PIN.length, tmpSKey);
				if (temp == null)	// 메소드 실행오류
					throw new HSMCryptException("JNISEEDEncryptPINVerify() returns null", HSMCryptException.HSMCRYPT_INTERNAL_ERROR);
				break;

			case HSMCRYPT_ALG_AES128:
				temp = JNIAES128EncryptPINVerify(cardRand, appRand, PIN, PIN.length, tmpSKey);
				if (temp == null)	// 메소드 실행오류
					throw new HSMCryptException("JNIAES128EncryptPINVerify() returns null", HSMCryptException.HSMCRYPT_INTERNAL_ERROR);
				break;

			default:
				// 지원하지 않는 키/알고리즘
				throw new HSMCryptException( "Unsupported Algorithm", HSMCryptException.HSMCRYPT_ALG_NOT_SUPPORTED);
			}
			
			// The copy happens only after a successful call, so a failed attempt leaves any
			// earlier session key in place. A later success replaces it.
			sKey = new byte[tmpSKey.length];
			System.arraycopy(tmpSKey, 0, sKey, 0, tmpSKey.length);
		}
		catch (Exception e) {
			// internal error
			LibLog.e(TAG, "!! EncryptPINVerify Exception");
			e.printStackTrace();
			throw new HSMCryptException("Internal error", HSMCryptException.HSMCRYPT_INTERNAL_ERROR);
		}
	
		return temp;
	}
	
	/**	
	 * To encrypt PIN for verification with an RSA public key.\n
	 * Only available when the Crypt object was created with HSMCRYPT_ALG_RSA.\n
	 * 
	 * @param cardRand card random, 16 bytes
	 * @param PIN the PIN to encrypt
	 * @param pubKey RSA public key for encryption (128-byte modulus)
	 * @return the encrypted data returned by the native library
	 * @exception HSMCryptException is thrown when error occurs
	 */
	public byte[] EncryptPINVerify(byte[] cardRand, byte[] PIN, RSAPublicKey pubKey) throws HSMCryptException {
		byte[] temp = null;

		// This overload neither reads nor sets sKey, so it does not prepare
		// EncryptPINPutpin(byte[]).
		try {
			// Algorithm check
			if (algorithm != HSMCRYPT_ALG_RSA)
				throw new HSMCryptException("Unsupported Algorithm", HSMCryptException.HSMCRYPT_ALG_NOT_SUPPORTED);

			// Parameter check
			if (cardRand == null)
				throw new HSMCryptException("Card Random can't be null", HSMCryptException.HSMCRYPT_BAD_PARAMS);
			if (PIN == null)
				throw new HSMCryptException("PIN can't be null", HSMCryptException.HSMCRYPT_BAD_PARAMS);
			// A null pubKey throws NullPointerException here, which the catch reports as
			// HSMCRYPT_INTERNAL_ERROR. Only a 128-byte (1024-bit) modulus is accepted, so a
			// 2048-bit key is rejected.
			if (pubKey.getKeyLength() != 128)
				throw new HSMCryptException("Invalid key length", HSMCryptException.HSMCRYPT_BAD_PARAMS);
			if (cardRand.length != 16)
				throw new HSMCryptException("Invalid card random length", HSMCryptException.HSMCRYPT_BAD_PARAMS);
		
			// RSA Public key encryption
			temp = JNIRSAPubEncryptPIN(pubKey.getModulus(), pubKey.getExponent(), cardRand, PIN, PIN.length);
			if (temp == null)	// 메소드 실행오류
				throw new HSMCryptException("JNIRSAPubEncryptPIN() returns null", HSMCryptException.HSMCRYPT_INTERNAL_ERROR);
		}
		catch (Exception e) {
			// internal error
			LibLog.e(TAG, "!! EncryptPINVerify for RSA Exception");
			e.printStackTrace();
			throw new HSMCryptException("Internal error", HSMCryptException.HSMCRYPT_INTERNAL_ERROR);			
		}
		
		return temp;
	}

	/**
	 * Encrypt a symmetric key using a RSAPublicKey object to do encryption
	 * @param SymmKey : 16 byte long symmetric key
	 * @param pubKey : RSA public key (128 or 256-byte modulus)
	 * @return encrypted symmetric key
	 * @exception HSMCryptException is thrown when error occurs
	 */
	public byte[] EncryptSymmKey(byte[] SymmKey, RSAPublicKey pubKey) throws HSMCryptException {
		byte[] temp = null;

		try {
			// Algorithm check
			if (algorithm != HSMCRYPT_ALG_RSA)
				throw new HSMCryptException("Unsupported Algorithm", HSMCryptException.HSMCRYPT_ALG_NOT_SUPPORTED);
			
			// Parameter check
			if (SymmKey == null)
				throw new HSMCryptException("Symmetric Key can't be null", HSMCryptException.HSMCRYPT_BAD_PARAMS);
			// RSAPublicKey can only hold a 128- or 256-byte modulus, so any constructed key passes
			// this check.
			if (pubKey.getKeyLength() != 128 && pubKey.getKeyLength() != 256)
				throw new HSMCryptException("Invalid key length", HSMCryptException.HSMCRYPT_BAD_PARAMS);
			if (SymmKey.length != 16)
				throw new HSMCryptException("Invalid Symmetric Key length", HSMCryptException.HSMCRYPT_BAD_PARAMS);

			temp = JNIRSAPubEncryptSymmKey(pubKey.getModulus(), pubKey.getExponent(), SymmKey, SymmKey.length);
			if (temp == null)	// 메소드 실행오류
				throw new HSMCryptException("JNIRSAPubEncryptSymmKey() returns null", HSMCryptException.HSMCRYPT_INTERNAL_ERROR);
		}
		catch (Exception e) {
			// internal error
			LibLog.e(TAG, "!! EncryptSymmKey Exception");
			e.printStackTrace();
			throw new HSMCryptException("Internal error", HSMCryptException.HSMCRYPT_INTERNAL_ERROR);			
		}
		
		return temp;
	}
	
	/**
	 * To encrypt PIN with the session key produced by EncryptPINVerify.\n
	 * The symmetric algorithm used for encryption is specified when the Crypt object is created.\n
	 * 
	 * @param PIN the PIN to encrypt
	 * @return the encrypted data returned by the native library
	 * @exception HSMCryptException is thrown when error occurs
	 */
	public byte[] EncryptPINPutpin(byte[] PIN) throws HSMCryptException {
		byte[] temp = null;
		
		// This needs a session key from an earlier successful symmetric EncryptPINVerify on this
		// same object. Without one, the sKey check fails and the catch reports it as
		// HSMCRYPT_INTERNAL_ERROR.
		try {
			// Parameter check
			if (PIN == null)
				throw new HSMCryptException("PIN can't be null", HSMCryptException.HSMCRYPT_BAD_PARAMS);
			
			// Session key check
			if (sKey == null)
				throw new HSMCryptException("Session key not found", HSMCryptException.HSMCRYPT_BAD_PARAMS);			

			// The algorithm is fixed at construction, so sKey is always used with the algorithm
			// that produced it.
			switch(algorithm) {
			case HSMCRYPT_ALG_TDES:
				temp = JNITDESEncryptPINPutpin(PIN, PIN.length, sKey);
				if (temp == null)
					throw new HSMCryptException("JNITDESEncryptPINPutpin() returns null", HSMCryptException.HSMCRYPT_INTERNAL_ERROR);			
				break;

			case HSMCRYPT_ALG_SEED:
				temp = JNISEEDEncryptPINPutpin(PIN, PIN.length, sKey);
				if (temp == null)
					throw new HSMCryptException("JNISEEDEncryptPINPutpin() returns null", HSMCryptException.HSMCRYPT_INTERNAL_ERROR);			
				break;

			case HSMCRYPT_ALG_AES128:	
				temp = JNIAES128EncryptPINPutpin(PIN, PIN.length, sKey);
				if (temp == null)
					throw new HSMCryptException("JNIAES128EncryptPINPutpin() returns null", HSMCryptException.HSMCRYPT_INTERNAL_ERROR);			
				break;
				
			default:
				// 지원하지 않는 키/알고리즘
				throw new HSMCryptException( "Unsupported Algorithm", HSMCryptException.HSMCRYPT_ALG_NOT_SUPPORTED);
			}
		}
		catch (Exception e) {
			// internal error
			LibLog.e(TAG, "!! EncryptPINPutpin Exception");
			e.printStackTrace();
			throw new HSMCryptException("Internal error", HSMCryptException.HSMCRYPT_INTERNAL_ERROR);
		}
		return temp;
	}
	
	/**
	 * To encrypt a private key.\n
	 * The symmetric algorithm used for encryption is specified when the Crypt object is created.
	 * 
	 * @param mode mode value passed to the native library
	 * @param key the key used for encryption
	 * @param priKey the private key to encrypt
	 * @return the encrypted data returned by the native library
	 * @exception HSMCryptException is thrown when error occurs
	 */
	public byte[] EncryptPrivateKey(int mode, byte[] key, byte[] priKey) throws HSMCryptException {
		byte[] temp = null;
		
		// mode is passed to the native call unchecked; priKey goes as the native kek argument
		// together with its length.
		try {
			// Parameter check
			if (key == null)
				throw new HSMCryptException("key can't be null", HSMCryptException.HSMCRYPT_BAD_PARAMS);			
			if (priKey == null)
				throw new HSMCryptException("priKey can't be null", HSMCryptException.HSMCRYPT_BAD_PARAMS);			
			
			// An RSA object falls to default, which the catch reports as HSMCRYPT_INTERNAL_ERROR.
			switch(algorithm) {
			case HSMCRYPT_ALG_TDES:
				temp = JNITDESEncryptPrivateKey(mode, key, priKey, priKey.length);
				if (temp == null)
					throw new HSMCryptException("JNITDESEncryptPrivateKey() returns null", HSMCryptException.HSMCRYPT_INTERNAL_ERROR);			
				break;

			case HSMCRYPT_ALG_SEED:
				temp = JNISEEDEncryptPrivateKey(mode, key, priKey, priKey.length);
				if (temp == null)
					throw new HSMCryptException("JNISEEDEncryptPrivateKey() returns null", HSMCryptException.HSMCRYPT_INTERNAL_ERROR);			
				break;

			case HSMCRYPT_ALG_AES128:	
				temp = JNIAES128EncryptPrivateKey(mode, key, priKey, priKey.length);
				if (temp == null)
					throw new HSMCryptException("JNIAES128EncryptPrivateKey() returns null", HSMCryptException.HSMCRYPT_INTERNAL_ERROR);			
				break;

			default:
				// 지원하지 않는 키/알고리즘
				throw new HSMCryptException( "Unsupported Algorithm", HSMCryptException.HSMCRYPT_ALG_NOT_SUPPORTED);
			}	
		}
		catch (Exception e) {
			// internal error
			LibLog.e(TAG, "!! EncryptPrivateKey Exception");
			e.printStackTrace();
			throw new HSMCryptException("Internal error", HSMCryptException.HSMCRYPT_INTERNAL_ERROR);
		}

		return temp;
	}

	/** To encrypt PIN with an RSA public key; only available with HSMCRYPT_ALG_RSA */
	public byte[] EncryptPINPutpin(byte[] cardRand, byte[] PIN, RSAPublicKey pubKey) throws HSMCryptException {
		// Same checks and the same native call as the RSA EncryptPINVerify; only the log text
		// differs, and sKey is not used.
		byte[] temp = null;

		try {
			// Algorithm check
			if (algorithm != HSMCRYPT_ALG_RSA)
				throw new HSMCryptException("Unsupported Algorithm", HSMCryptException.HSMCRYPT_ALG_NOT_SUPPORTED);

			// Parameter check
			if (cardRand == null)
				throw new HSMCryptException("Card Random can't be null", HSMCryptException.HSMCRYPT_BAD_PARAMS);
			if (PIN == null)
				throw new HSMCryptException("PIN can't be null", HSMCryptException.HSMCRYPT_BAD_PARAMS);
			if (pubKey.getKeyLength() != 128)
				throw new HSMCryptException("Invalid key length", HSMCryptException.HSMCRYPT_BAD_PARAMS);
			if (cardRand.length != 16)
				throw new HSMCryptException("Invalid card random length", HSMCryptException.HSMCRYPT_BAD_PARAMS);
		
			// RSA Public key encryption
			temp = JNIRSAPubEncryptPIN(pubKey.getModulus(), pubKey.getExponent(), cardRand, PIN, PIN.length);
			if (temp == null)	// 메소드 실행오류
				throw new HSMCryptException("JNIRSAPubEncryptPIN() returns null", HSMCryptException.HSMCRYPT_INTERNAL_ERROR);
		}
		catch (Exception e) {
			// internal error
			LibLog.e(TAG, "!! EncryptPINPutpin Exception");
			e.printStackTrace();
			throw new HSMCryptException("Internal error", HSMCryptException.HSMCRYPT_INTERNAL_ERROR);			
		}
		
		return temp;
	}

	
	/**
	 * <PKCS#1 v1.5>
	 * 서명용 패딩: 00 | 01 | FF..FF | 00 | DigestInfo
	 * 
	 * @param mechanism padding scheme: CKM_RSA_PKCS
	 * @param key_len RSA key length in bytes: 128 or 256
	 * @param digestInfo A DigestInfo for padding
	 * @return padded message
	 * @exception HSMCryptException is thrown when error occurs
	 */
	public byte[] RSAPaddingForSign(long mechanism, int key_len, byte[] digestInfo) throws HSMCryptException {
		byte[] temp = null;

		try {
			if(mechanism != CKM_RSA_PKCS)		// CKM_RSA_PKCS만 지원
				throw new HSMCryptException("Not supported mechanism", HSMCryptException.HSMCRYPT_BAD_PARAMS);

			if(key_len != 128 && key_len != 256)
				throw new HSMCryptException("key_len must be 128 or 256", HSMCryptException.HSMCRYPT_BAD_PARAMS);
			// The 11 bytes are the 00 01 header, at least 8 FF bytes and the 00 separator; a
			// digestInfo of key_len - 11 bytes leaves exactly 8 FF bytes. A null digestInfo fails
			// here as HSMCRYPT_INTERNAL_ERROR.
			if(digestInfo.length + 11 > key_len)
				throw new HSMCryptException("key_len too short", HSMCryptException.HSMCRYPT_BAD_PARAMS);
				
			temp = new byte[key_len];
			// Filling with FF first leaves only the header and the separator to overwrite.
			Arrays.fill(temp, (byte)0xFF);
			temp[0] = 0x00;
			temp[1] = 0x01;
			// Example: key_len 128 and a 51-byte digestInfo put the separator at 128 - 51 - 1 =
			// 76, FF at indices 2..75 (74 bytes) and digestInfo at 77..127.
			temp[key_len - digestInfo.length - 1] = 0x00;
			System.arraycopy(digestInfo, 0, temp, key_len - digestInfo.length, digestInfo.length);
		}
		catch (Exception e) {
			// internal error
			LibLog.e(TAG, "!! RSAPaddingForSign Exception");
			e.printStackTrace();
			throw new HSMCryptException("Internal error", HSMCryptException.HSMCRYPT_INTERNAL_ERROR);
		}
		
		return temp;
	}
	
	/**
	 * <PKCS#1 v1.5>
	 * 암호화용 패딩: 00 | 02 | PS | 00 | message (PS는 generateRandom으로 채움)
	 * 
	 * @param mechanism padding scheme: CKM_RSA_PKCS
	 * @param key_len RSA key length in bytes: 128 or 256
	 * @param message A message for padding
	 * @return padded message
	 * @exception HSMCryptException is thrown when error occurs
	 */
	public byte[] RSAPaddingForEncrypt(long mechanism, int key_len, byte[] message) throws HSMCryptException {
		byte[] temp = null;

		try {
			if(mechanism != CKM_RSA_PKCS)		// CKM_RSA_PKCS만 지원
				throw new HSMCryptException("Not supported mechanism", HSMCryptException.HSMCRYPT_BAD_PARAMS);

			if(key_len != 128 && key_len != 256)
				throw new HSMCryptException("key_len must be 128 or 256", HSMCryptException.HSMCRYPT_BAD_PARAMS);
			// This keeps PS at least 8 bytes; an empty message gives a PS of key_len - 3 bytes.
			if(message.length > (key_len - 11))			// 패딩에 최소 11바이트는 필요
				throw new HSMCryptException("message too long", HSMCryptException.HSMCRYPT_BAD_PARAMS);

			temp = new byte[key_len];
			temp[0] = 0x00;
			temp[1] = 0x02;
			// PS starts at index 2 and runs for key_len - message.length - 3 bytes, ending just
			// before the separator. Example: key_len 128 and a 16-byte message give 109 random
			// bytes at 2..110, the separator at 111 and the message at 112..127.
			generateRandom(temp, 2, key_len - (message.length + 3));
			for(int i = 2; i < key_len - message.length - 1; i++)		// PS에는 0x00이 올 수 없음
				while(temp[i] == 0x00) generateRandom(temp, i, 1);
			temp[key_len - message.length - 1] = 0x00;
			System.arraycopy(message, 0, temp, key_len - message.length, message.length);
		}
		catch (Exception e) {
			// internal error
			LibLog.e(TAG, "!! RSAPaddingForEncrypt Exception");
			e.printStackTrace();
			throw new HSMCryptException("Internal error", HSMCryptException.HSMCRYPT_INTERNAL_ERROR);
		}

		return temp;
	}
	
	/**
	 * <PKCS#1 v1.5> Only support the format : 00 | 02 | PS | 00 | message
	 * 
	 * @param mechanism padding scheme: CKM_RSA_PKCS
	 * @param key_len RSA key length in bytes: 128 or 256
	 * @param message A message for unpadding
	 * @return unpadded message
	 * @exception HSMCryptException is thrown when error occurs
	 */
	public byte[] RSAUnpaddingForDecrypt(long mechanism, int key_len, byte[] message) throws HSMCryptException {
		// Errors thrown inside this try, including a bad header or a short PS, are rewrapped as
		// HSMCRYPT_INTERNAL_ERROR. Only the missing-separator case at the end keeps
		// HSMCRYPT_UNPADDING_ERROR.
		try {
			if(mechanism != CKM_RSA_PKCS)		// CKM_RSA_PKCS만 지원
				throw new HSMCryptException("지원되지 않는 메커니즘 사용", HSMCryptException.HSMCRYPT_BAD_PARAMS);

			if(key_len != 128 && key_len != 256)
				throw new HSMCryptException("키 길이 오류(키 길이는 128 또는 256 사용)", HSMCryptException.HSMCRYPT_BAD_PARAMS);	
			// Input must be the full key_len block with its leading 00, which also guarantees that
			// index 1 exists. A null message fails here as HSMCRYPT_INTERNAL_ERROR.
			if(message.length != key_len)
				throw new HSMCryptException("복호화된 데이터의 길이와 키의 길이가 상이", HSMCryptException.HSMCRYPT_BAD_PARAMS);

			if (message[0] != 0x00 || message[1] != 0x02)
				throw new HSMCryptException("복호화된 데이타 유효성 확인 실패(암복호에 사용된 키나 전달된 암호문 확인 필요)", HSMCryptException.HSMCRYPT_UNPADDING_ERROR);

			int ps_len = 0;
			// The first 0x00 after the header ends PS, and ps_len counts the non-zero bytes before
			// it.
			for (int i = 2; i < message.length; i++) {
				if (message[i] == 0) {
					// i now points past the separator. Example: key_len 128 with the separator at
					// 111 gives ps_len 109 and returns 128 - 112 = 16 bytes. A separator in the
					// last byte returns an empty array.
					i++;
					
					if(ps_len < 8) {
						throw new HSMCryptException("복호화된 데이타 유효성 확인 실패(the length of PS is less than 8 octets)", HSMCryptException.HSMCRYPT_UNPADDING_ERROR);
					}
					else {
						byte[] temp = new byte[message.length - i];
						System.arraycopy(message, i, temp, 0, temp.length);						
						return temp;
					}
																			
				}
				else {
					// 구분자(0x00) 이전의 PS 길이 계산
					ps_len++;
				}
			}
		}
		catch (Exception e) {
			// internal error
			LibLog.e(TAG, "!! RSAUnpaddingForDecrypt Exception");
			e.printStackTrace();
			throw new HSMCryptException("Internal error", HSMCryptException.HSMCRYPT_INTERNAL_ERROR);
		}
		
		// This is reached only when no 0x00 follows the header.
		throw new HSMCryptException("복호화된 데이타 유효성 확인 실패(암복호에 사용된 키나 전달된 암호문 확인 필요)", HSMCryptException.HSMCRYPT_UNPADDING_ERROR);
	}

	/**
	 * generate a random number. its length is defined by 'length' parameter.
	 * @param target array to write the random bytes into
	 * @param offset start position in target
	 * @param length number of random bytes
	 */
	public void generateRandom(byte[] target, int offset, int length) {
		// target needs room for offset + length bytes, or the copy throws. That failure, like a
		// null native result, becomes HSMCRYPT_INTERNAL_ERROR. No throws clause is needed because
		// HSMCryptException is unchecked.
		try {
			byte[] temp = JNIGenerateRandom( length);
			System.arraycopy(temp, 0, target, offset, length);			
		}
		catch (Exception e) {
			// internal error
			LibLog.e(TAG, "!! generateRandom Exception");
			e.printStackTrace();
			throw new HSMCryptException("Internal error", HSMCryptException.HSMCRYPT_INTERNAL_ERROR);
		}
	}
	
	/**
	 * Returns the stored array, not a copy, so writes to it change what EncryptPINPutpin uses. It
	 * is null until a symmetric EncryptPINVerify succeeds on this object.
	 */
	public byte[] getSessionKey() {
		return sKey;
	}
}
