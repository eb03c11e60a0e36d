/*
 * Unchecked exception that pairs a message with a short reason code, so callers can use getReason
 * to tell bad parameters, an unsupported algorithm, unpadding failures and internal errors apart
 * without parsing text.
 */
package kr.or.alvivik.crypto;

public class HSMCryptException extends RuntimeException {

	private static final long serialVersionUID = 4358246773876430435L;

	/** bad parameters */
	public static final short HSMCRYPT_BAD_PARAMS = 0x0FD1;
	/** alg not supported */
	public static final short HSMCRYPT_ALG_NOT_SUPPORTED = 0x0FD2;
	/** session key not found */
	public static final short HSMCRYPT_SKEY_NOT_FOUND = 0x0FD3;
	/** unpadding error: RSAUnpaddingForDecrypt for HSMCRYPT_ALG_RSA  */
	public static final short HSMCRYPT_UNPADDING_ERROR = 0x0FD4;
	/** internal(or/unknown) error */	
	public static final short HSMCRYPT_INTERNAL_ERROR = 0x0FDF;
	
	/**
	 * Constructors given no code set 0x0F00, which matches none of the constants above.
	 */
	private short reason;
	
	public HSMCryptException() {
		super();
		this.reason = 0x0F00;
	}

	public HSMCryptException(String msg) {
		super(msg);
		this.reason = 0x0F00;
	}

	/**
	 * Any short is stored as given; nothing checks it against the listed codes.
	 */
	public HSMCryptException(String msg, short reason) {
		super(msg);
		this.reason = reason;
	}

	public short getReason() {
		return this.reason;
	}

	public String getMessage() {
		return super.getMessage();
	}

	public String toString() {
		return super.toString();
	}
}
