/*
 * Drives a smart-card security token over an Android IsoDep (NFC) link by building ISO 7816
 * command APDUs and mapping the card's status words to short result codes. Every command goes
 * through tokenTransmit, which sets the timeout and calls nfcTransceive. nfcTransceive collects
 * chained responses and leaves the data in RAPDU_DATA and the two status bytes in RAPDU_SW12; the
 * calling method reads both right away, because the next command overwrites them. Callers are
 * expected to call SetCard, then ConnectCard, then SelectApplet. SelectApplet fills part of
 * tokenInfo and creates the HSMCrypt object that VerifyPIN, PutPIN and getSessionKey use;
 * GetTokenInfo fills the rest of tokenInfo, which GetPublicKeyLength reads. Most public methods
 * return TOKEN_S_SUCCESS or a TOKEN_E_ code, and turn exceptions into a log line and
 * TOKEN_E_UNKNOWN instead of throwing.
 */
package kr.or.alvivik.smartcard;

import android.nfc.tech.IsoDep;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;

import kr.or.alvivik.crypto.HSMCrypt;
import kr.or.alvivik.crypto.HSMCryptException;
import kr.or.alvivik.crypto.RSAPublicKey;
import kr.or.alvivik.mobiletoken_lib.util.DataConverter;
import kr.or.alvivik.mobiletoken_lib.util.LibLog;

/**
 * SecurityToken
 */
public class SecurityToken
{
	/** 리소스 TAG명 */
   static final String TAG = SecurityToken.class.getSimpleName();
   
   /** Token 통신연결방식 정의 */
   public enum TokenDeviceType {
	   /**
	    * Only NFC has a transport here: for any other value ConnectCard returns true without
	    * connecting, and tokenTransmit sends nothing and returns TOKEN_E_UNKNOWN.
	    */
	   NFC, MSD, BLE, ESE
   }
   
   /** KFTC SDK **/
   private HSMCrypt mCryptoKFTC;
   
   /** 보안토큰 정보 **/
   public class KFTCTokenInfo
   {
	   /** ISO 7816 발행처 코드 */
	   public byte[] issuerCode = new byte[3];
	      
	   /** 표준화 버전 */
	   public byte tokenSpecVersion;
	      
	   /** 최대저장가능인증서개수 */
	   public int maxCertificates;
	      
	   /** 토큰 특징 */
	   public byte tokenKeyFeature;
	      
	   /** 사용자인증 유형 */
	   public byte authType;
	      
	   /** 사용자인증 암호 알고리즘 알고리즘 */
	   public byte cryptoAlgorithm;
	      
	   /** 보안토큰 라벨 */
	   public byte[] tokenLabel = new byte[32];
	      
	   /** 보안토큰 종류 */
	   public byte[] manufacturerID = new byte[32];
	      
	   /** 보안토큰 모델 */
	   public byte[] tokenModel = new byte[16];
	      
	   /** 제조번호 */
	   public byte[] tokenSerialNumber = new byte[8];
	      
	   /** 인증번호 최대길이 */
	   public int maxPinLen;
	      
	   /** 인증번호 최소길이 */
	   public int minPinLen;
	      
	   /** 하드웨어 버전 */
	   public byte[] hwVersion = new byte[2];
	      
	   /** 소프트웨어 버전 */
	   public byte[] fwVersion = new byte[2];
	      
	   /** 현재 생성 키 인덱스 */
	   public byte[] createdKeyIndex = new byte[8];
	   
	   /** RSA 사용자인증 시 PIN 암호화에 필요한 공개키 */
	   public RSAPublicKey pubKeyForEnc;
	   
	   /**
	    *  보안토큰 정보 객체 초기화
	    * @see KFTCTokenInfo#KFTCTokenInfo()
	    */
	   public KFTCTokenInfo() 
	   { InitTokenInfo(); }
	   
	   /**
	    * 보안토큰 정보 초기화
	    * @see KFTCTokenInfo
	    */
	   public void InitTokenInfo()
	   {
		  // Sets the defaults a fresh token info object starts with. SelectApplet and GetTokenInfo
		  // overwrite these fields later with values read from the card.
		  try
		  {
	          Arrays.fill(issuerCode,(byte)0);               
	          tokenSpecVersion = (byte)0;
	          // Placeholder limits until the card reports its own: two certificates and a PIN
	          // length from 6 to 16. SelectApplet replaces maxCertificates and GetTokenInfo
	          // replaces both PIN lengths.
	          maxCertificates = 2;
	          tokenKeyFeature =(byte)0;
	          authType= (byte)0;
	          cryptoAlgorithm = (byte)0;
	          Arrays.fill(tokenLabel,(byte)0);
	          Arrays.fill(manufacturerID,(byte)0);
	          Arrays.fill(tokenModel,(byte)0);
	          Arrays.fill(tokenSerialNumber,(byte)0);
	          maxPinLen = 16;
	          minPinLen = 6;
	          Arrays.fill(hwVersion,(byte)0);
	          Arrays.fill(fwVersion,(byte)0);
	          Arrays.fill(createdKeyIndex,(byte)0);               
	          // Clearing the cached key makes the next GetPublicKeyForEncrypt fetch it from the
	          // card again instead of returning at once.
	          pubKeyForEnc = null;
		  }
	      catch ( Exception e )
	      {
	    	  LibLog.e(TAG, "!!!! KFTCTokenInfo.InitTokenInfo Exception.");
	     	  e.printStackTrace();
	      }
	   }
   }
   
   /** 보안토큰 정보 객체 선언 */
   public KFTCTokenInfo tokenInfo = new KFTCTokenInfo();
   
   /** 데이터 변환 유틸리티 */
   private DataConverter mConverter = new DataConverter();
   
   
   /** NFC 통신 타임아웃 ( 5000ms ) */
   public static final int ISODEP_TIMEOUT = 5000;
   
   /** 토큰 검색관련 상수값들 */
   public static final byte LENGTH_TOKENINFO = 94;
   /**
    * Used as Le in GetFCI, so the READ BINARY there asks for 27 bytes of the selected file.
    */
   public static final byte LENGTH_FCI = 27;
   /**
    * Body length of the PUT DATA sent by PutCertificateR; it matches the Le 0x14 (20) in
    * capduGetCertificateR, so both directions move 20 bytes.
    */
   public static final byte LENGTH_CERTIFICATE_R =	20;
   
   /** 공개키 암호시 초기값 정의 */
   public static final byte INIT_RSA_DECRYPT =              (byte)0x08;
   
   public static final byte INIT_TDES_CBC_DECRYPT =         (byte)0x19;
   
   public static final byte INIT_SEED_CBC_DECRYPT =         (byte)0x29;
   
   public static final byte INIT_AES128_CBC_DECRYPT =       (byte)0x49;
   
   /** 보안토큰 ACL */
   public static final short TOKEN_S_SUCCESS =              (short)(0x0000);
   
   /**
    * Outcomes decoded from the card's reply. The 0x0f00 block covers logical failures; for
    * example, SW1 0x69 usually maps to TOKEN_E_SECURITY_NOT_SATISFY and SW 63 xx in VerifyPIN maps
    * to TOKEN_E_VERIFY_PIN_FAIL.
    */
   public static final short TOKEN_E_UNKNOWN =              (short)(0x0f00);
   public static final short TOKEN_E_UNSUPPORTED_TOKEN =    (short)(0x0f01);
   public static final short TOKEN_E_INVALID_PARAMETER =    (short)(0x0f02);
   public static final short TOKEN_E_VERIFY_PIN_FAIL =      (short)(0x0f03);
   public static final short TOKEN_E_INVALID_CERTKEY_IDX =  (short)(0x0f04);
   public static final short TOKEN_E_PIN_BLOCK =            (short)(0x0f05);
   public static final short TOKEN_E_SECURITY_NOT_SATISFY = (short)(0x0f06);
   public static final short TOKEN_E_EXCEED_MAXCOUNT =      (short)(0x0f07);
   
   /**
    * Transport and lookup failures. An NFC IOException becomes TOKEN_E_TOKEN_LOST, a null or
    * too-short reply becomes TOKEN_E_SCARD_COMM_ERROR, SW1 other than 0x90 becomes
    * TOKEN_E_SCARD_CMD_FAIL, and a failed applet select becomes TOKEN_E_NO_TOKEN_AVAILABLE.
    */
   public static final short TOKEN_E_NO_TOKEN_AVAILABLE =   (short)(0x0fc1);
   public static final short TOKEN_E_TOKEN_LOST =           (short)(0x0fc2);
   public static final short TOKEN_E_SCARD_COMM_ERROR =     (short)(0x0fc3);
   public static final short TOKEN_E_SCARD_CMD_FAIL =       (short)(0x0fc4);
   public static final short TOKEN_E_NO_CERT =              (short)(0x0fc5);
      
   /** 보안토큰 APDU 명령어 */
   static final byte[] CAPDU_SELECT_APPLET =                {0x00, (byte)0xa4, 0x04, 0x00, 0x07, (byte)0xd4, 0x10, 0x65, 0x09, (byte)0x90, 0x00, (byte)0x80};
   /**
    * Fixed GET DATA commands (INS 0xCA, P1 0x01). P2 picks the data object and the last byte is
    * Le: 0x91 is the certificate list (8 bytes), 0xF0 the encryption public key (0x86 = 134
    * bytes), 0x92 the key/PIN status (1 byte), and 0x11 the token info (0x5E = 94 bytes, equal to
    * LENGTH_TOKENINFO).
    */
   static final byte[] CAPDU_GET_CERTIFICATE_LIST =         {0x00, (byte)0xca, 0x01, (byte)0x91, 0x08 };
   static final byte[] CAPDU_GET_PUBLICKEY_FOR_ENC =        {0x00, (byte)0xca, 0x01, (byte)0xf0, (byte)0x86 };
   static final byte[] CAPDU_GET_KEY_PIN_STATUS =           {0x00, (byte)0xca, 0x01, (byte)0x92, 0x01 };
   static final byte[] CAPDU_CHECK_PIN_VERIFICATION =       {0x00, 0x20, 0x00, 0x01, 0x00};
   static final byte[] CAPDU_GET_TOKEN_INFO =               {0x00, (byte)0xca, 0x01, 0x11, (byte)0x5e};
   /**
    * GET CHALLENGE asking for 16 bytes. VerifyPIN and PutPIN copy the reply into a 16-byte
    * cardRand buffer, so a longer reply would throw there.
    */
   static final byte[] CAPDU_GET_CHALLENGE_FOR_INTERNAL =   {0x00, (byte)0x84, 0x01, 0x00, 0x10};
   /**
    * Header only, with Lc 0. PutCertificateR, PutCertificateSize and UpdateCertificateList copy
    * these five bytes into a larger array, then set P2, Lc and the body.
    */
   static final byte[] CAPDU_PUT_DATA =                     {(byte)0x00, (byte)0xda, 0x01, 0x00, 0x00};
   /**
    * Lc 0x20 announces a 32-byte body, which is why MutualAuthenticate allocates header length
    * plus 0x20.
    */
   static final byte[] CAPDU_MUTUAL_AUTH =               	{0x00, (byte)0x82, 0x00, 0x00, 0x20};
   /**
    * Lc 0xC8 = 200, the chunk size used by PutPublicKey, PutCertificate and ClearKeyInfo; each of
    * them rewrites Lc for a shorter last chunk.
    */
   static final byte[] CAPDU_UPDATE_BINARY =              	{(byte)0x00, (byte)0xd6, 0x00, 0x00, (byte)0xc8};
   
   /**
    * These instance templates are rewritten in place before each send, and every method sets the
    * bytes it relies on. Two calls on one instance must not run at the same time.
    */
   private byte[] capduGetChallenge = {0x00, (byte)0x84, (byte)0xff, 0x00, 0x00};
   /** 지정한 Index의 인증서 Size를 구하기 위한 명령어 */
   private byte[] capduGetCertificateSize = {0x00, (byte)0xca, 0x01, 0x00, 0x02};		
   /** File을 지정하기 위한 명령어*/
   private byte[] capduSelectFile = {0x00, (byte)0xa4, 0x00, 0x00, 0x02, 0x00, 0x00};		
   /** File의 내용을 읽기 위한 명령어*/
   private byte[] capduReadBinary = {0x00, (byte)0xb0, 0x00, 0x00, 0x00};				
   /** File의 내용을 지우기 위한 명령어*/
   private byte[] capduClear	= {(byte)0x90, 0x0c, 0x00, 0x00, 0x00};									
   /** Certificate R을 구하기 위한 명령어*/
   private byte[] capduGetCertificateR ={0x00, (byte)0xca, 0x01, 0x00, 0x14};		
   /** PIN 값을 확인하기 위한 명령어 */
   private byte[] capduVerifyPIN = {0x00, 0x20, 0x00, 0x01, 0x00};							
   /** PIN 값을 입력하기 위한 명령어 */
   private byte[] capduPutPIN = {(byte)0x90, 0x24, 0x00, 0x01, 0x00};						
   /** Crypto API를 사용하여 H/W 모듈에 Service 정보를 전달하기 위한 명령어*/
   private byte[] capduInitializeCrypto = {(byte)0x90, 0x2a, 0x00, 0x00, 0x00};
   /** Crypto API를 사용하여 H/W 모듈에 Service를 요청하기 위한 명령어*/
   private byte[] capduPerformCrypto  = {(byte)0x90, 0x2e, 0x00, 0x00, 0x00};	
   /** KeyPair를 생성하기 위한 명령어*/
   private byte[] capduGenerateKeyPair = {(byte)0x90, 0x46, 0x00, 0x00, 0x00 };
   /** 개인키를 저장하기 위한 명령어*/	
   private byte[] capduStorePrivateKey = { (byte)0x90, 0x3C, 0x00, 0x00, 0x00 };
    
   
   /** APDU의 P1, P2, Lc, Le, DATA 위치 */
   static final short APDU_P1 = 2;
   static final short APDU_P2 = 3;
   /**
    * APDU_Lc and APDU_Le are both 4 because the fifth byte of a short APDU header holds Lc when a
    * body follows and Le when one does not.
    */
   static final short APDU_Lc = 4;
   static final short APDU_Le = 4;
   /**
    * First body byte. capduSelectFile puts its two-byte file ID at indexes 5 and 6.
    */
   static final short APDU_DATA=5;
   
   /** 응답값 DATA 부분 */
   public byte[] RAPDU_DATA;
   
   /** 응답값 SW12 데이터 */
   public byte[] RAPDU_SW12;
   
   /** 장치별 변수선언 */
   private TokenDeviceType tokenDeviceType;
   /**
    * Set only through SetCard. If it is still null, isConnectedCard and ConnectCard return false
    * and every command returns TOKEN_E_UNKNOWN, through the caught NullPointerException.
    */
   private IsoDep cardNFC;
  
   /**
    * NFC 보안토큰 SecurityToken 초기화 함수
    * @param targetDevice 초기화 대상 디바이스 종류
    * @see SecurityToken#SecurityToken(TokenDeviceType)
    */
   public SecurityToken(TokenDeviceType targetDevice)
   {
      // Allocated once here. nfcTransceive writes into this array in place and never replaces it,
      // so after construction RAPDU_SW12 is never null.
      RAPDU_SW12 = new byte[2];
      try
      {
    	 // No connection is made here. The device type only decides later whether ConnectCard,
    	 // DisconnectCard and tokenTransmit do anything.
    	 tokenDeviceType = targetDevice;
      }
      catch ( Exception e )
      {
         LibLog.e(TAG, "!!!! SecurityToken Constructor Exception.");
         e.printStackTrace();
      }
   }
   
   /**
    * 보안토큰 통신 핸들러 설정
    * @param isoDep ISODEP 객체
    */
   public void SetCard(IsoDep isoDep)
   {
	   try
	   { 
		   // Only stores the handle. ConnectCard opens the link.
		   cardNFC = isoDep; 
	   }
	   catch ( Exception e )
	   {
		   LibLog.e(TAG, "!!!! SecurityToken.SetCard Exception.");
		   e.printStackTrace();
	   }
   }         

   /**
    * 보안토큰 연결상태 확인
    * @return 보안토큰 연결 상태
    * <li><b>연결 시:</b> true </li>
    * <li><b>연결안됨:</b> false </li>
	* @see SecurityToken#isConnectedCard()
    */
   public boolean isConnectedCard()
   {
	   boolean bIsConn = false;

	   try
	   {
		   // A null handle throws here, and the catch leaves the result at false.
		   bIsConn = cardNFC.isConnected();
	   }
	   catch ( Exception e )
	   {
		   LibLog.e(TAG, "!!!! SecurityToken.isConnectedCard Exception.");
		   e.printStackTrace();
	   }

	   return bIsConn;
   }
   
   /**
    * 보안토큰 연결시작
    * <li><b>NFC:</b>ISODEP 연결 (ISODEP_TIMEOUT=5000ms) </li>
    * <li><b>그 외:</b> 연결 처리 없음 </li>
    * @return 토큰 연결 성공 여부 (true/false)
	* @see SecurityToken#ConnectCard()
    */
   public boolean ConnectCard()
   {
	   if(tokenDeviceType == TokenDeviceType.NFC )
	   {
		   try
		   {
			   // An already open link is reported as success without touching its timeout. The
			   // timeout does not need resetting, because tokenTransmit sets it before every
			   // command anyway.
			   if(!cardNFC.isConnected())
			   {
				   cardNFC.connect();
				   cardNFC.setTimeout(SecurityToken.ISODEP_TIMEOUT);
			   }
			   return true;
		   }
		   catch ( Exception e )
		   {
			   // Any exception ends up here, not only IOException, and the caller sees false.
			   LibLog.e(TAG, "!!!! NFC 보안토큰 연결중 IOException 오류 발생");
			   e.printStackTrace();
			   return false;
		   }
	   }
	   // Non-NFC device types need no connection step, so they report success.
	   return true;
   }
   
   /**
    * 보안토큰 연결해제
    * <li><b>NFC:</b>ISODEP 연결해제 </li>
    * <li><b>그 외:</b> 연결해제 처리 없음 </li>
	* @see SecurityToken#DisconnectCard()
    */
   public void DisconnectCard()
   {
      if( tokenDeviceType == TokenDeviceType.NFC )
      {
    	  try
    	  {
    		  // close is skipped when the link is not open, so calling this twice does nothing the
    		  // second time.
    		  if(cardNFC.isConnected())
    		  { cardNFC.close(); }
    	  }
    	  catch ( Exception e )
    	  {
    		  LibLog.e(TAG, "!!!! NFC 보안토큰 연결해제중 IOException 오류 발생");
    		  e.printStackTrace();
    	  }
      }
   }
    
   /**
    * 보안토큰 애플릿 Select
    * @return 보안토큰 ACL
	* @see SecurityToken#SelectApplet()
    */
   public short SelectApplet()
   {
      // Selects the applet, reads the auth fields from the select reply, and builds the matching
      // HSMCrypt. A non-success code from here means mCryptoKFTC may not be ready for VerifyPIN or
      // PutPIN.
      short iRet = TOKEN_E_UNKNOWN;
      
      try
      {
         LibLog.i(TAG, "## TOKEN CONTROL: Select Applet");
         // A SELECT by name (INS 0xA4, P1 0x04). The reply's bytes 16 to 23 carry the fields
         // copied below, so a shorter reply throws and is turned into TOKEN_E_UNKNOWN.
         iRet = tokenTransmit(CAPDU_SELECT_APPLET);
         if( iRet != 0 )
         { return iRet; }
         // Any SW1 other than 0x90 is read as "applet not present" and reported as
         // TOKEN_E_NO_TOKEN_AVAILABLE, not as a command failure.
         if( RAPDU_SW12[0] != (byte)0x90 )
         { return TOKEN_E_NO_TOKEN_AVAILABLE; }
            
         // 응답 16~18: 발행처 코드, 19: 표준화 버전, 20: 최대 인증서 개수, 21: 특징, 22: 인증방식, 23: 암호 알고리즘
         System.arraycopy(RAPDU_DATA , 16, tokenInfo.issuerCode, 0, 3);
         tokenInfo.tokenSpecVersion = RAPDU_DATA[19];
         // The byte is sign-extended into the int: 0x02 gives 2.
         tokenInfo.maxCertificates = RAPDU_DATA[20];
         tokenInfo.tokenKeyFeature = RAPDU_DATA[21];
         tokenInfo.authType = RAPDU_DATA[22];
         tokenInfo.cryptoAlgorithm = RAPDU_DATA[23];
         
         LibLog.d(TAG, "## 토큰 표준화 버전 : " + String.format("%02x", tokenInfo.tokenSpecVersion));
         // Only the high nibble of authType picks the user-auth family. For example, 0x21 and 0x2F
         // both give 0x20 (RSA), and 0x80 means a symmetric cipher chosen by cryptoAlgorithm.
         LibLog.d(TAG, "## 사용자 인증 알고리즘 : " + String.format("%02x", (byte)(tokenInfo.authType & 0xf0) ));
         
         //여기서 HSM 모듈설정
         if( (byte)(tokenInfo.authType & 0xf0) == (byte)0x20 )
         {
        	 //RSA
        	 LibLog.d(TAG, "## 사용자 인증 알고리즘 : RSA");
        	 // In debug mode the two-argument HSMCrypt constructor is used, otherwise the
        	 // one-argument form. The same choice repeats in each branch below.
        	 if(LibLog.isDebugMode())
		     { mCryptoKFTC = new HSMCrypt(HSMCrypt.HSMCRYPT_ALG_RSA,"MTKCrypto"); }
		     else
		     { mCryptoKFTC = new HSMCrypt(HSMCrypt.HSMCRYPT_ALG_RSA); }
         }
         else if( (byte)(tokenInfo.authType & 0xf0) == (byte)0x80 )
         {
        	//TDES, SEED, AES128
            if( tokenInfo.cryptoAlgorithm == (byte)0x10 )
            { 
            	//TDES
            	LibLog.d(TAG, "## 사용자 인증 알고리즘 : 3DES");
            	// cryptoAlgorithm 0x10 selects TDES, 0x20 SEED and 0x40 AES128. Any other value
            	// with auth family 0x80 is rejected below.
            	if(LibLog.isDebugMode())
   		        { mCryptoKFTC = new HSMCrypt(HSMCrypt.HSMCRYPT_ALG_TDES,"MTKCrypto"); }
   		        else
   		        { mCryptoKFTC = new HSMCrypt(HSMCrypt.HSMCRYPT_ALG_TDES); }
            }
            else if( tokenInfo.cryptoAlgorithm == (byte)0x20 )
            { 
            	//SEED
            	LibLog.d(TAG, "## 사용자 인증 알고리즘 : SEED");
            	if(LibLog.isDebugMode())
  		        { mCryptoKFTC = new HSMCrypt(HSMCrypt.HSMCRYPT_ALG_SEED,"MTKCrypto"); }
  		        else
  		        { mCryptoKFTC = new HSMCrypt(HSMCrypt.HSMCRYPT_ALG_SEED); }
            }
            else if( tokenInfo.cryptoAlgorithm == (byte)0x40 )
            { 
            	//AES128
            	LibLog.d(TAG, "## 사용자 인증 알고리즘 : AES128");
            	if(LibLog.isDebugMode())
            	{ mCryptoKFTC = new HSMCrypt(HSMCrypt.HSMCRYPT_ALG_AES128,"MTKCrypto"); }
            	else
            	{ mCryptoKFTC = new HSMCrypt(HSMCrypt.HSMCRYPT_ALG_AES128); }
            }
            else
            {
            	// mCryptoKFTC keeps whatever it held before, so an earlier token's crypto object
            	// can still be in place after this failure.
            	LibLog.e(TAG, "!!!! 지원하지 않는 사용자 인증 알고리즘 사용: " + String.format("%02x", tokenInfo.cryptoAlgorithm ) );
                return TOKEN_E_UNSUPPORTED_TOKEN;
            }
         }
         else
         {
        	 // Neither the 0x20 nor the 0x80 family matched, for example authType 0x40.
        	 LibLog.e(TAG, "!!!! 지원하지 않는 사용자 인증 방법 사용");
        	 return TOKEN_E_UNSUPPORTED_TOKEN;
         }
            
         // 토큰 표준화 버전 3 미만은 비지원처리
         if( tokenInfo.tokenSpecVersion < (byte)0x03 )
         {
        	 // This check runs after mCryptoKFTC has already been replaced, so a token rejected
        	 // for its version still leaves the new crypto object set. Versions 0x00 to 0x02 are
        	 // refused.
        	 return TOKEN_E_UNSUPPORTED_TOKEN;
         }
      }
      catch ( HSMCryptException he )
      {
    	  // An HSMCrypt constructor failure is reported as TOKEN_E_UNKNOWN. A null message is
    	  // replaced with an empty string so the log concatenation stays readable.
    	  String emsg = he.getMessage();
    	  if(emsg==null) emsg="";
      	  LibLog.e(TAG, "!!!! SelectApplet Exception: " + emsg );
      	  return TOKEN_E_UNKNOWN;
      }
      catch ( Exception e )
      {
    	 LibLog.e(TAG, "!!!! SelectApplet Exception");
     	 e.printStackTrace();
     	 return TOKEN_E_UNKNOWN;
      }
      
      // Success means a spec version of at least 3 and a created crypto object.
      return TOKEN_S_SUCCESS;
   }
   
   /**
    * 보안토큰 정보 추출
    * @return 보안토큰 ACL
	* @see SecurityToken#GetTokenInfo()
    */
   public short GetTokenInfo()
   {
      // Reads the 94-byte info object and splits it into the tokenInfo fields named in the layout
      // comment below.
      short iRet = TOKEN_E_UNKNOWN;
      
      try
      {
         LibLog.i(TAG, "## TOKEN CONTROL: Get Token Info");
         iRet = tokenTransmit(CAPDU_GET_TOKEN_INFO);
         if( iRet != 0 )
         { return iRet; }
         
         // SW1 other than 0x90 leaves tokenInfo exactly as it was before the call.
         if( RAPDU_SW12[0] != (byte)0x90 )
         { return TOKEN_E_SCARD_CMD_FAIL; }
         
         /**
          * 토큰 Label + 토큰제조사 + 토큰모델명 + 토큰제조번호 + 인증번호 최대길이 및 최소길이 + 하드웨어 버전 + 소프트웨어 버전
          * 0x00~0x20 0x20~0x40, 0x40~0x50, 0x50~0x58, 0x58, 0x59, 0x5A:0x5C, 0x5C:0x5E
          */
         
         tokenInfo.tokenLabel = Arrays.copyOfRange(RAPDU_DATA, 0, 32);
         
         // Each copyOfRange creates a new array and replaces the one allocated in KFTCTokenInfo. A
         // reply shorter than 90 bytes throws at the PIN-length reads, which ends in
         // TOKEN_E_UNKNOWN with some fields already replaced.
         tokenInfo.manufacturerID = Arrays.copyOfRange(RAPDU_DATA, 32, 64);
         
         tokenInfo.tokenModel = Arrays.copyOfRange(RAPDU_DATA, 64, 80);
         
         tokenInfo.tokenSerialNumber = Arrays.copyOfRange(RAPDU_DATA, 80, 88);
         
         // Signed byte to int, as with maxCertificates: 0x10 gives 16.
         tokenInfo.maxPinLen = RAPDU_DATA[88];
         tokenInfo.minPinLen = RAPDU_DATA[89];
         
         tokenInfo.hwVersion = Arrays.copyOfRange(RAPDU_DATA, 90, 92);
         
         tokenInfo.fwVersion = Arrays.copyOfRange(RAPDU_DATA, 92, 94);
      }
	   catch ( Exception e )
	   {
	      LibLog.e(TAG, "!!!! GetTokenInfo Exception");
	      e.printStackTrace();
	      return TOKEN_E_UNKNOWN;
	   }
      return TOKEN_S_SUCCESS;
   }
   
   /**
    * FCI(File Control Information) 추출
    * @param outFCI File Control Information
    * @return 보안토큰 ACL
	* @see SecurityToken#GetFCI(byte[])
    */
   public short GetFCI(byte[] outFCI)
   {
      // Selects file F8 1E, then reads LENGTH_FCI bytes from offset 0 into outFCI.
      short iRet = TOKEN_E_UNKNOWN;
      
      try
      {
         LibLog.i(TAG, "## TOKEN CONTROL: Get FCI");
         // Writes the two-byte file ID F8 1E into the shared SELECT template.
         capduSelectFile[APDU_DATA] = (byte)0xf8; //-8
         capduSelectFile[APDU_DATA + 1] = (byte)0x1e; //30
         iRet = tokenTransmit(capduSelectFile);
         if( iRet != 0 )
         { return iRet; }
         
         if( RAPDU_SW12[0] != (byte)0x90 )
         { return TOKEN_E_SCARD_CMD_FAIL; }
         
         // P1/P2 hold the read offset, here 0. Earlier calls may have left other values in the
         // shared template, so they are set explicitly.
         capduReadBinary[APDU_P1] = (byte)0x00;
         capduReadBinary[APDU_P2] = (byte)0x00;
         capduReadBinary[APDU_Le] = LENGTH_FCI; // 27;
         iRet = tokenTransmit(capduReadBinary);
         if( iRet != 0 )
         { return iRet; }
         
         if( RAPDU_SW12[0] != (byte)0x90 )
         { return TOKEN_E_SCARD_CMD_FAIL; }
         
         // outFCI must hold every returned byte (up to 27), or the copy throws and the result is
         // TOKEN_E_UNKNOWN.
         System.arraycopy(RAPDU_DATA, 0, outFCI, 0, RAPDU_DATA.length);
      }
      catch ( Exception e )
      {
    	 LibLog.e(TAG, "!!!! GetFCI Exception");
     	 e.printStackTrace();
     	 return TOKEN_E_UNKNOWN;
      }
      
      return TOKEN_S_SUCCESS;
   }
   
   /**
    * 상호인증
    * @param issuerEncData 상호인증(EncData)-발급기관 데이터
    * @param tokenEncData 상호인증(EncData)-보안토큰 데이터
    * @return 보안토큰 ACL
	* @see SecurityToken#MutualAuthenticate(byte[], byte[])
    */
   public short MutualAuthenticate(byte[] issuerEncData, byte[] tokenEncData)
   {
      // Sends the issuer's 32-byte block and returns the token's answer block in tokenEncData.
      short iRet = TOKEN_E_UNKNOWN;
      
      try
      {
    	  // Room for the 5-byte header plus the 32-byte body declared by Lc 0x20.
    	  byte[] capduMutualAuth = new byte[CAPDU_MUTUAL_AUTH.length + 0x20];
    	  
    	  System.arraycopy(CAPDU_MUTUAL_AUTH, 0, capduMutualAuth, 0, CAPDU_MUTUAL_AUTH.length);
    	  // issuerEncData longer than 32 bytes throws, giving TOKEN_E_UNKNOWN. A shorter one
    	  // leaves the rest of the body as zeros.
    	  System.arraycopy(issuerEncData, 0, capduMutualAuth, CAPDU_MUTUAL_AUTH.length, issuerEncData.length);
    	  
    	  iRet = tokenTransmit(capduMutualAuth);
    	  if( iRet != 0 )
    	  { return iRet; }
    	  
    	  // On success the whole reply body is copied, so tokenEncData must be at least that long.
    	  if( RAPDU_SW12[0] == (byte)0x90 )
          {
    		  System.arraycopy(RAPDU_DATA, 0, tokenEncData, 0, RAPDU_DATA.length);
          }
          else if( RAPDU_SW12[0] == (byte)0x69 )
          { return TOKEN_E_SECURITY_NOT_SATISFY; }
          else
          { return TOKEN_E_SCARD_CMD_FAIL; }
      }
      catch ( Exception e )
      {
    	 LibLog.e(TAG, "!!!! MutualAuthenticate Exception");
     	 e.printStackTrace();
     	 return TOKEN_E_UNKNOWN;
      }

	  return TOKEN_S_SUCCESS;
   }
   
   
   /**
    * 발급키 및 PIN 상태값 추출
    * @param outKeyPinStatus 발급키 및 PIN 상태값
    * @return 보안토큰 ACL
	* @see SecurityToken#GetIssueKeyAndPinStatus(byte[])
    */
   public short GetIssueKeyAndPinStatus(byte[] outKeyPinStatus)
   {
      // Reads the one-byte key/PIN status object (P2 0x92).
      short iRet = TOKEN_E_UNKNOWN;
      
      try
      {
         iRet = tokenTransmit(CAPDU_GET_KEY_PIN_STATUS);
         if( iRet != 0 )
         { return iRet; }
         
         if( RAPDU_SW12[0] != (byte)0x90 )
         { return TOKEN_E_SCARD_CMD_FAIL; }
         
         // Only the first reply byte is returned. A status-only reply leaves RAPDU_DATA null, and
         // the NullPointerException becomes TOKEN_E_UNKNOWN.
         outKeyPinStatus[0] = RAPDU_DATA[0];
      }
      catch ( Exception e )
      {
    	 LibLog.e(TAG, "!!!! GetIssueKeyAndPinStatus Exception");
     	 e.printStackTrace();
     	 return TOKEN_E_UNKNOWN;
      }
      
      return TOKEN_S_SUCCESS;
   }
   
   
   /**
    * 인증서 유형 및 상태값 추출
    * @param outCertificateList 인증서 유형 및 상태값
    * @return 보안토큰 ACL
	* @see SecurityToken#GetCertificateList(byte[])
    */
   public short GetCertificateList(byte[] outCertificateList)
   {
      // Reads the 8-byte certificate list object (P2 0x91), the same object UpdateCertificateList
      // writes.
      short iRet = TOKEN_E_UNKNOWN;
      
      try
      {
         LibLog.i(TAG, "## TOKEN CONTROL: Get Certificate List");
         iRet = tokenTransmit(CAPDU_GET_CERTIFICATE_LIST);
         if( iRet != 0 )
         { return iRet; }
         
         // Logs the raw data and status before the status check, so failed reads also show up in
         // the debug log.
         LibLog.d(TAG, "#Get Certificate List:"+mConverter.HexToStringForDisplay(RAPDU_DATA, 0, RAPDU_DATA.length)+":"+ mConverter.HexToStringForDisplay(RAPDU_SW12, 0, RAPDU_SW12.length));
         
         if( RAPDU_SW12[0] != (byte)0x90 )
         { return TOKEN_E_SCARD_CMD_FAIL; }
         
         // outCertificateList must hold the full reply, normally 8 bytes.
         System.arraycopy(RAPDU_DATA, 0, outCertificateList, 0, RAPDU_DATA.length);
         
      }
      catch ( Exception e )
      {
    	  LibLog.e(TAG, "!!!! GetCertificateList Exception");
     	  e.printStackTrace();
     	  return TOKEN_E_UNKNOWN;
      }
      
      return TOKEN_S_SUCCESS;
   }
   
   /**
    * 지정한 Index의 인증서 Size 추출
    * @param certificateIndex 인증서 인덱스 요청
    * @param outCertificateSize 인증서 Size 반환
    * @return 보안토큰 ACL
	* @see SecurityToken#GetCertificateSize(int, int[])
    */
   public short GetCertificateSize(int certificateIndex, int[] outCertificateSize)
   {
      // Asks the token for the stored length of certificate certificateIndex.
      short iRet = TOKEN_E_UNKNOWN;
      
      try
      {
         LibLog.i(TAG, "## TOKEN CONTROL: Get Certificate Size");
         
         // Cleared first, so every failure path returns 0 here.
         outCertificateSize[0] = 0x00;
         
         //Get Certificate Size
         capduGetCertificateSize[APDU_P2] = (byte)( 0x50 + ( certificateIndex + 1 ) );
         
         // The P2 set above is 0x50 + index + 1: index 0 asks for object 0x51 and index 1 for
         // 0x52. PutCertificateSize writes to the same P2.
         iRet = tokenTransmit(capduGetCertificateSize);
         if( iRet != 0 )
         { return iRet; }
         
         if( RAPDU_SW12[0] != (byte)0x90 )
         { return TOKEN_E_SCARD_CMD_FAIL; }
         
         // A status-only reply leaves RAPDU_DATA null, and there is no size to convert.
         if(RAPDU_DATA==null)
         { return TOKEN_E_UNKNOWN; }
         
         // Converts all returned bytes (Le asks for 2) with DataConverter.BytesToInt.
         // PutCertificateSize stores the value high byte first.
         outCertificateSize[0] = mConverter.BytesToInt(RAPDU_DATA,0,RAPDU_DATA.length);
      }
      catch ( Exception e )
      {
    	  LibLog.e(TAG, "!!!! GetCertificateSize Exception");
     	  e.printStackTrace();
     	  return TOKEN_E_UNKNOWN;
      }
      
      return TOKEN_S_SUCCESS;
   }
   
   /**
    * 지정한 Index의 인증서파일 오픈
    * @param certificateIndex 읽기 인덱스 요청
    * @return 보안토큰 ACL
	* @see SecurityToken#SelectCertificateFile(int)
    */
   public short SelectCertificateFile(int certificateIndex)
   {
      // Makes the certificate file of this index the current file. PutCertificate depends on this
      // before its UPDATE BINARY calls, and GetCertificateData before its reads.
      short iRet = TOKEN_E_UNKNOWN;
      
      try
      {
         LibLog.i(TAG, "## TOKEN CONTROL: Select Certificate File");
         //Select Certificate File
         capduSelectFile[APDU_DATA] = (byte)0xf8; //-8
         // The low ID byte is 4n+3: index 0 selects F8 03 and index 1 selects F8 07. The key info
         // file (4n+1) and public key file (4n+4) of the same index sit on either side.
         capduSelectFile[APDU_DATA + 1] = (byte)(0x03 + (4 * certificateIndex)); // 4*n+3
         iRet = tokenTransmit(capduSelectFile);
         if( iRet != 0 )
         { return iRet; }
         
         // Selecting only changes the token's current file; no data is returned.
         if( RAPDU_SW12[0] != (byte)0x90 )
         { return TOKEN_E_SCARD_CMD_FAIL; }
      }
      catch ( Exception e )
      {
    	 LibLog.e(TAG, "!!!! SelectCertificateFile Exception");
     	 e.printStackTrace();
     	 return TOKEN_E_UNKNOWN;
      }
      
      return TOKEN_S_SUCCESS;
   }
   
   /**
    * 지정한 Index의 키파일 오픈
    * @param certificateIndex 읽기 인덱스 요청
    * @return 보안토큰 ACL
	* @see SecurityToken#SelectKeyFile(int)
    */
   public short SelectKeyFile(int certificateIndex)
   {
      // Selects the key info file of this index. ClearKeyInfo calls this first, and
      // UpdateKeyLengthToKeyInfoFile and GetKeyLengthFromKeyInfoFile select the same ID
      // themselves.
      short iRet = TOKEN_E_UNKNOWN;
      
      try
      {
         LibLog.i(TAG, "## TOKEN CONTROL: Select Key File");
         //Select Key File
         
         capduSelectFile[APDU_DATA] = (byte)0xf8; //-8
         // Index 0 gives F8 01 and index 1 gives F8 05.
         capduSelectFile[APDU_DATA + 1] = (byte)(0x01 + (4 * certificateIndex)); // 4*n+1
         iRet = tokenTransmit(capduSelectFile);
         if( iRet != 0 )
         { return iRet; }
         
         if( RAPDU_SW12[0] != (byte)0x90 )
         { return TOKEN_E_SCARD_CMD_FAIL; }
      }
      catch ( Exception e )
      {
    	  LibLog.e(TAG, "!!!! SelectKeyFile Exception");
     	  e.printStackTrace();
     	  return TOKEN_E_UNKNOWN;
      }
      
      return TOKEN_S_SUCCESS;
   }
   
   /**
    * 지정한 Index의 공개키 파일 읽어와 길이정보값 추출
    * @param certificateIndex 읽기 인덱스 요청
    * @param outKeyLength 키 길이값 반환
    * @return 보안토큰 ACL
	* @see SecurityToken#GetPublicKeyLength(int, byte[])
    */
   public short GetPublicKeyLength(int certificateIndex, byte[] outKeyLength)
   {
      // Reads the key length from the public key file. For one model/firmware combination it falls
      // back to the byte stored in the key info file.
      short iRet = TOKEN_E_UNKNOWN;
      
      try
      {
         LibLog.i(TAG, "## TOKEN CONTROL: Get PublicKey Length");
         //Select PublicKey File
         
         capduSelectFile[APDU_DATA] = (byte)0xf8; //-8
         // Same 4n+4 file that PutPublicKey writes: index 0 gives F8 04.
         capduSelectFile[APDU_DATA + 1] = (byte)(0x04 + (4 * certificateIndex)); // 4*n+4
         iRet = tokenTransmit(capduSelectFile);
         if( iRet != 0 )
         { return iRet; }
         
         if( RAPDU_SW12[0] != (byte)0x90 )
         { return TOKEN_E_SCARD_CMD_FAIL; }
         
         //READ Data 2 bytes
         capduReadBinary[APDU_P1] = (byte)0x00;
         capduReadBinary[APDU_P2] = (byte)0x00;
         // Reads the first two bytes of the file.
         capduReadBinary[APDU_Le] = (byte)0x02;
         iRet = tokenTransmit(capduReadBinary);
         if( iRet != 0 )
         { return iRet; }
         
         if( RAPDU_SW12[0] != (byte)0x90 )
         { return TOKEN_E_SCARD_CMD_FAIL; }
         
         // Only the second byte is kept as the length. A reply with fewer than two bytes throws
         // and gives TOKEN_E_UNKNOWN.
         outKeyLength[0] = RAPDU_DATA[1];
         
         //0100 토큰은 길이 바이트에 키정보가 없음, 길이 0x00 일 경우 키정보 파일에서 읽어 옴.
         if(outKeyLength[0]==0x00)
         {
        	 // The fallback relies on tokenInfo.tokenModel and fwVersion from an earlier
        	 // GetTokenInfo. If that call was skipped, tokenModel is all zeros, the model becomes
        	 // "00", and the length stays 0.
        	 String tmpModel="";
        	 if(tokenInfo.tokenModel[0] != 0x00)
        	 { tmpModel = mConverter.HexToString(tokenInfo.tokenModel, 0, tokenInfo.tokenModel.length).toUpperCase(); }
        	 else
        	 { tmpModel = "00"; }
         
	         // Compares the model's hex text with one fixed value and requires firmware bytes 01
	         // 00 or 00 01. Other tokens keep the 0 read above.
	         if( (tmpModel.equals("544D4E34303732202020202020202020") 
	        		 && tokenInfo.fwVersion[0] == (byte)0x01 
	        		 && tokenInfo.fwVersion[1] == (byte)0x00 )
	        		 || ( tmpModel.equals("544D4E34303732202020202020202020") 
	            			&& tokenInfo.fwVersion[0] == (byte)0x00 
	            			&& tokenInfo.fwVersion[1] == (byte)0x01 ) )
	         {
	        	//0100
	        	LibLog.i(TAG, "** 0100");
	        	// The method's result becomes the key info file read's result, and outKeyLength[0]
	        	// is overwritten with the stored byte.
	        	iRet = GetKeyLengthFromKeyInfoFile(certificateIndex, outKeyLength);
	         }
         }
      }
      catch ( Exception e )
      {
    	  LibLog.e(TAG, "!!!! SelectPublicKeyFile Exception");
     	  e.printStackTrace();
     	 return TOKEN_E_UNKNOWN;
      }
      
      // On the normal path iRet holds the last transmit result, which is 0 when control gets here.
      return iRet;
   }
   
   /**
    * 인증서 File에서 인증서데이터 읽기
    * @param certificateLength 읽고자 하는 인증서 크기값
    * @param outCertificate 인증서 데이터
    * @return 보안토큰 ACL
	* @see SecurityToken#GetCertificateData(int, byte[])
    */
   public short GetCertificateData(int certificateLength, byte[] outCertificate)
   {
	   // Reads certificateLength bytes from the currently selected file (see
	   // SelectCertificateFile) in chunks of at most 200 bytes.
	   short iRet = TOKEN_S_SUCCESS;
	   
	   int l_nOffset =0;
	   
      try
      {
         LibLog.i(TAG, "## TOKEN CONTROL: Get Certificate Data (len:"+certificateLength+")");
         
         // Zero-fills first. outCertificate must be at least certificateLength long, or the copy
         // throws.
         Arrays.fill(outCertificate, (byte)0x00);
         
         //한 번에 최대 200byte씩 읽음
         //Read Data
         if(certificateLength> 200)
         { capduReadBinary[APDU_Le] = (byte)0xc8; }
         else
         { capduReadBinary[APDU_Le] = (byte)certificateLength; }
         
         // Worked trace for 450 bytes: Le 200 at offset 0, Le 200 at offset 200, then Le 50 at
         // offset 400, after which the remaining count reaches 0.
         do
         {
        	 // The offset is split high/low into P1/P2: offset 400 gives P1 0x01, P2 0x90.
        	 capduReadBinary[APDU_P1] = (byte)(l_nOffset/256);
        	 capduReadBinary[APDU_P2] = (byte)(l_nOffset%256);
        	 
        	 iRet = tokenTransmit(capduReadBinary);
             if( iRet != 0 )
             { return iRet; }
             
             if( RAPDU_SW12[0] != (byte)0x90 )
             { return TOKEN_E_SCARD_CMD_FAIL; }
             
             // The next offset advances by the bytes actually returned, not by the Le that was
             // asked for.
             System.arraycopy(RAPDU_DATA, 0, outCertificate, l_nOffset, RAPDU_DATA.length);
        	 l_nOffset = l_nOffset + RAPDU_DATA.length;
        	 
        	 //남은 길이값 계산
        	 if(certificateLength-RAPDU_DATA.length >0)
        	 {
        		 // The next Le is based on what is left after this chunk; if more than 200 remain,
        		 // it is capped again at 0xC8.
        		 certificateLength = certificateLength - RAPDU_DATA.length;
        		 if(certificateLength> 200)
        		 { capduReadBinary[APDU_Le] = (byte)0xc8; }
        		 else
        		 { capduReadBinary[APDU_Le] = (byte)certificateLength; }  
        	 }
        	 else
        	 { certificateLength = 0; }
         }
         while(certificateLength>0);
      }
      catch ( Exception e )
      {
    	  LibLog.e(TAG, "!!!! GetCertificate Exception");
     	  e.printStackTrace();
     	  return TOKEN_E_UNKNOWN;
      }
      
      return TOKEN_S_SUCCESS;
   }
   
   /**
    * 지정한 Index의 인증서 R값 추출
    * @param certificateIndex 인증서 인덱스 요청
    * @param outCertificateR 인증서별 R값
    * @return 보안토큰 ACL
	* @see SecurityToken#GetCertificateR(int, byte[])
    */
   public short GetCertificateR(int certificateIndex, byte[] outCertificateR)
   {
      // Reads the 20-byte R value of a certificate.
      short iRet = TOKEN_E_UNKNOWN;
      
      try
      {
         LibLog.i(TAG, "## TOKEN CONTROL: Get Certificate R");
         // P2 is 0x40 + index + 1, so index 0 reads object 0x41. PutCertificateR writes the same
         // object.
         capduGetCertificateR[APDU_P2] = (byte) (0x40 + (certificateIndex + 1));
         
         iRet = tokenTransmit(capduGetCertificateR);
         if( iRet != 0 )
         { return iRet; }
         
         if( RAPDU_SW12[0] == (byte)0x90 )
         {
            // outCertificateR must hold the whole reply, normally 20 bytes.
            System.arraycopy(RAPDU_DATA, 0, outCertificateR, 0, RAPDU_DATA.length);
         }
         else if( RAPDU_SW12[0] == (byte)0x69 )
         { return TOKEN_E_SECURITY_NOT_SATISFY; }
         else
         { return TOKEN_E_SCARD_CMD_FAIL; }
      }
	  catch ( Exception e )
	  {
	     LibLog.e(TAG, "!!!! GetCertificateR Exception");
	     e.printStackTrace();
	     return TOKEN_E_UNKNOWN;
	  }
      
      return TOKEN_S_SUCCESS;
   }
   
   /**
    * 데이터 서명생성(내부에서 PerformCrypto 호출)
    * @param dataToBeSigned 서명 원본데이터
    * @param outSignature 서명생성된 데이터
    * @param keyLength 서명에 사용할 키의 크기(바이트값) 2048bit=256bytes
    * @return 보안토큰 ACL
	* @see SecurityToken#GenerateSignature(byte[], byte[], int)
    */
   public short GenerateSignature(byte[] dataToBeSigned, byte[] outSignature, int keyLength)
   {
      // Sends the same PERFORM command as Decrypt; nothing here distinguishes signing from
      // decryption. Any failure is reported through PerformCrypto's return code.
      short iRet = TOKEN_E_UNKNOWN;
      
      try
      {
         LibLog.i(TAG, "## TOKEN CONTROL: Generate Signature");
         
         // PerformCrypto catches its own exceptions, so the catch below is rarely reached, and if
         // it is, iRet stays TOKEN_E_UNKNOWN.
         iRet = PerformCrypto(dataToBeSigned, outSignature, keyLength);
      }
      catch ( Exception e )
      {
    	  LibLog.e(TAG, "!!!! GenerateSignature Exception");
     	  e.printStackTrace();
      }
      
      return iRet;
   }
   
   
   /**
    * 데이터 복호(내부에서 PerformCrypto 호출)
    * @param dataToBeDecrypted 복호할 원본데이터
    * @param outDecryptedData 복호화된 데이터
    * @param keyLength 복호에 사용할 키의 크기(바이트값) 2048bit=256bytes
    * @return 보안토큰 ACL
	* @see SecurityToken#Decrypt(byte[], byte[], int)
    */
   public short Decrypt(byte[] dataToBeDecrypted, byte[] outDecryptedData, int keyLength)
   {
      // The same call path as GenerateSignature, with different log text.
      short iRet = TOKEN_E_UNKNOWN;
      
      try
      {
         LibLog.i(TAG, "## TOKEN CONTROL: Decrypt");
         
         // outDecryptedData receives the card's whole reply body.
         iRet = PerformCrypto(dataToBeDecrypted, outDecryptedData, keyLength);
      }
      catch ( Exception e )
      {
    	  LibLog.e(TAG, "!!!! Decrypt Exception");
     	  e.printStackTrace();
      }
      
      return iRet;
   }
   
   /**
    * InitializeCrypto
    * 서명 또는 복호 함수 호출을 위한 사전 초기화
    * @param P1 P1값
    * @param P2 P2값
    * @return 보안토큰 ACL
    * @see SecurityToken#InitializeCrypto(byte, byte)
    */
   public short InitializeCrypto(byte P1, byte P2)
   {
      // Sends a header-only PERFORM-setup command with the caller's P1/P2. This overload changes
      // the shared capduInitializeCrypto template itself.
      short iRet = TOKEN_E_UNKNOWN;
      
      try
      {
         LibLog.i(TAG, "## TOKEN CONTROL: Initialize Crypto");
         
         capduInitializeCrypto[APDU_P1] = P1;
         capduInitializeCrypto[APDU_P2] = P2;
         
         // Uses a 10-second timeout in place of the 5-second default.
         iRet = tokenTransmit(capduInitializeCrypto, 10*1000);
         if( iRet != 0 )
         { 
        	return iRet; 
         }
         
         // The empty branch means success and falls through to TOKEN_S_SUCCESS.
         if( RAPDU_SW12[0] == (byte)0x90 )
         {
         }
         else if( RAPDU_SW12[0] == (byte)0x69 )
         { 
        	return TOKEN_E_SECURITY_NOT_SATISFY; 
         }
         else
         { 
        	return TOKEN_E_SCARD_CMD_FAIL; 
         }
      }
      catch ( Exception e )
      {
    	  LibLog.e(TAG, "!!!! InitializeCrypto Exception");
     	  e.printStackTrace();
     	  return TOKEN_E_UNKNOWN;
      }
      
      return TOKEN_S_SUCCESS;
   }
   
   /**
    * InitializeCrypto
    * 서명 또는 복호 함수 호출을 위한 사전 초기화
    * @param P1 P1값
    * @param P2 P2값
    * @param Lc Lc값 (뒤따르는 데이터 길이)
    * @return 보안토큰 ACL
    * @see SecurityToken#InitializeCrypto(byte, byte, byte)
    */
   public short InitializeCrypto(byte P1, byte P2, byte Lc)
   {
      // Like the two-argument form, but it adds an Lc and a body of Lc bytes, and it works on a
      // fresh copy, so the shared template is left unchanged.
      short iRet = TOKEN_E_UNKNOWN;
     
      try
      {
         LibLog.i(TAG, "## TOKEN CONTROL: Initialize Crypto");
        
         // Lc is a signed byte: values 0x80 to 0xFF make the size negative, and the
         // NegativeArraySizeException becomes TOKEN_E_UNKNOWN. Lc 0x10 gives a 21-byte command.
         byte[] capduInitializeCryptoSymm = new byte[5 + Lc];
         Arrays.fill(capduInitializeCryptoSymm, (byte)0x00);
         
         // Copies the five header bytes. P1, P2 and Lc are then overwritten in the copy.
         System.arraycopy(capduInitializeCrypto, 0, capduInitializeCryptoSymm, 0, capduInitializeCrypto.length);
         
         capduInitializeCryptoSymm[APDU_P1] = P1;
         capduInitializeCryptoSymm[APDU_P2] = P2;
         capduInitializeCryptoSymm[APDU_Lc] = Lc;
         
         iRet = tokenTransmit(capduInitializeCryptoSymm, 10*1000);
         if( iRet != 0 )
         { return iRet; }
        
         if( RAPDU_SW12[0] == (byte)0x90 )
         {
         }
         else if( RAPDU_SW12[0] == (byte)0x69 )
         { return TOKEN_E_SECURITY_NOT_SATISFY; }
         else
         { return TOKEN_E_SCARD_CMD_FAIL; }
      }
      catch ( Exception e )
      {
    	  LibLog.e(TAG, "!!!! InitializeCrypto Exception");
     	  e.printStackTrace();
     	  return TOKEN_E_UNKNOWN;
      }
     
      return TOKEN_S_SUCCESS;
   }

   /**
    * 서명, 복호, 암호화 요청
    * @param inData 입력데이터
    * @param outData 처리된 출력데이터
    * @param keyLength 요청에 사용할 키의 크기(바이트값) 2048bit=256bytes
    * @return 보안토큰 ACL
	* @see SecurityToken#PerformCrypto(byte[], byte[], int)
    */
   public short PerformCrypto(byte[] inData, byte[] outData, int keyLength)
   {
      short iRet = TOKEN_E_UNKNOWN;
      
      try
      {
         LibLog.i(TAG, "## TOKEN CONTROL: Perform Crypto");
         // Below 256 bytes the input fits one APDU body. keyLength 128 (a 1024-bit key) gives Lc
         // 0x80 and sends inData[0..127].
         if(keyLength<256)
         {
        	 capduPerformCrypto[APDU_P1] = (byte)0x00;
             capduPerformCrypto[APDU_P2] = (byte)0x00;
             capduPerformCrypto[APDU_Lc] = (byte)keyLength;
             
             byte[] genApduPerformCrypto;

             // inData must hold at least keyLength bytes for the copy below, or it throws and the
             // result is TOKEN_E_UNKNOWN.
             genApduPerformCrypto = new byte[capduPerformCrypto.length+keyLength];
             
             System.arraycopy(capduPerformCrypto, 0, genApduPerformCrypto, 0, capduPerformCrypto.length);
             System.arraycopy(inData, 0, genApduPerformCrypto, capduPerformCrypto.length, keyLength);

             // 120 seconds, because private-key operations on the token can be slow.
             iRet = tokenTransmit(genApduPerformCrypto, 120*1000);
             if( iRet != 0 )
             { return iRet; }
             
             if( RAPDU_SW12[0] == (byte)0x90 )
             {
            	// A null outData is allowed: then only the status is checked.
            	if(outData!=null)
            	{ System.arraycopy(RAPDU_DATA, 0, outData, 0, RAPDU_DATA.length); }
             }
             else if( RAPDU_SW12[0] == (byte)0x69 )
             { return TOKEN_E_SECURITY_NOT_SATISFY; }
             else
             { return TOKEN_E_SCARD_CMD_FAIL; }
             
         }
         else
         {
        	 // 256바이트 이상: 첫 바이트는 P2로, 나머지 255바이트는 데이터로 전송
        	 capduPerformCrypto[APDU_P1] = (byte)0x01;
             // For keyLength 256 (2048 bits): P1 0x01, P2 = inData[0], and inData[1..255] as the
             // 255-byte body, so all 256 bytes reach the card.
             capduPerformCrypto[APDU_P2] = inData[0];
             capduPerformCrypto[APDU_Lc] = (byte)0xff;
             byte[] genApduPerformCrypto = new byte[capduPerformCrypto.length+255];
             
             System.arraycopy(capduPerformCrypto, 0, genApduPerformCrypto, 0, capduPerformCrypto.length);
             System.arraycopy(inData, 1, genApduPerformCrypto, capduPerformCrypto.length, 255);
             
             iRet = tokenTransmit(genApduPerformCrypto, 120*1000);
             if( iRet != 0 )
             { return iRet; }
             
             if( RAPDU_SW12[0] == (byte)0x90 )
             {
            	 if(outData!=null)
            	 { System.arraycopy(RAPDU_DATA, 0, outData, 0, RAPDU_DATA.length); }
             }
             else if( RAPDU_SW12[0] == (byte)0x69 )
             { return TOKEN_E_SECURITY_NOT_SATISFY; }
             else
             { return TOKEN_E_SCARD_CMD_FAIL; }
         }
      }
      catch ( Exception e )
      {
    	  LibLog.e(TAG, "!!!! PerformCrypto Exception");
     	  e.printStackTrace();
     	  return TOKEN_E_UNKNOWN;
      }
      
      return TOKEN_S_SUCCESS;
   }
   
   /**
    * 키쌍 생성
    * @param keyIndex 지정할 키 인덱스
    * @param keyTypeLength  지정할 키의 크기
    * @param outModulus 공개키 모듈러스
    * @param outExponent 공개키 지수
    * @return 보안토큰 ACL
	* @see SecurityToken#GenerateKeyPair(int, byte, byte[], byte[])
    */
   public short GenerateKeyPair(int keyIndex, byte keyTypeLength, byte[] outModulus, byte[] outExponent)
   {
      // Asks the token to generate a key pair and returns the parsed public modulus and exponent.
      short iRet = TOKEN_E_UNKNOWN;
      RSAPublicKey publicKey;
      
      try
      {
         LibLog.i(TAG, "## TOKEN CONTROL: Generate Key Pair");
         
         // keyIndex is cut to its low byte for P1, and keyTypeLength goes as-is into P2.
         capduGenerateKeyPair[APDU_P1] = (byte)keyIndex;
         capduGenerateKeyPair[APDU_P2] = keyTypeLength;
         
         // 180 seconds, the longest timeout in this class, because on-card key generation can take
         // a long time.
         iRet = tokenTransmit(capduGenerateKeyPair, 180*1000);
         if( iRet != 0 )
         { return iRet; }
         
         if( RAPDU_SW12[0] == (byte)0x90 )
         {
            try
            {
               // Parses the reply body as a public key. A malformed body throws HSMCryptException,
               // which the inner catch turns into TOKEN_E_UNKNOWN.
               publicKey = new RSAPublicKey(RAPDU_DATA);
               
               // outModulus must hold getKeyLength() bytes and outExponent at least 4, or the copy
               // throws and the outer catch returns TOKEN_E_UNKNOWN.
               System.arraycopy(publicKey.getModulus(), 0, outModulus, 0, publicKey.getKeyLength());               
               System.arraycopy(publicKey.getExponent(), 0, outExponent, 0, 4);
               
            }
            catch ( HSMCryptException he )
            {
               LibLog.e(TAG, "!!!! 공개키 처리 오류(new RSAPublicKey)");
               return TOKEN_E_UNKNOWN;
            }
         }
         else if( RAPDU_SW12[0] == (byte)0x69 )
         { return TOKEN_E_SECURITY_NOT_SATISFY; }
         else
         { return TOKEN_E_SCARD_CMD_FAIL; }
      }
      catch ( Exception e )
      {
    	  LibLog.e(TAG, "!!!! GenerateKeyPair Exception");
     	  e.printStackTrace();
     	  return TOKEN_E_UNKNOWN;
      }

      return TOKEN_S_SUCCESS;
   }

   /**
    * 개인키 적재
    * @param offset 적재할 범위의 시작 오프셋값
    * @param privateKey 개인키데이터
    * @param privateKeyLength 개인키데이터의 길이
    * @return 보안토큰 ACL
	* @see SecurityToken#StorePrivateKey(int, byte[], int)
    */
   public short StorePrivateKey(int offset, byte[] privateKey, int privateKeyLength)
   {
      // Writes one block of private key bytes at a given offset, with a 10-second timeout.
      short iRet = TOKEN_E_UNKNOWN;
      
      try
      {
         LibLog.i(TAG, "## TOKEN CONTROL: Store Private Key");
         
         // The header plus the key bytes, assembled in a fresh array so the shared template keeps
         // its zero P1/P2/Lc.
         byte[] tmpCapduStorePrivateKey = new byte[5 + privateKeyLength];
         
         System.arraycopy(capduStorePrivateKey, 0, tmpCapduStorePrivateKey, 0, capduStorePrivateKey.length);
         // The offset is split high/low: offset 300 gives P1 0x01, P2 0x2C.
         tmpCapduStorePrivateKey[APDU_P1] = (byte)(offset/256);
         tmpCapduStorePrivateKey[APDU_P2] = (byte)(offset%256);
         // Lc is one byte, so only lengths up to 255 are described correctly; the body still
         // carries privateKeyLength bytes.
         tmpCapduStorePrivateKey[APDU_Lc] = (byte)privateKeyLength;
         // privateKey must hold at least privateKeyLength bytes.
         System.arraycopy(privateKey, 0, tmpCapduStorePrivateKey, 5, privateKeyLength);
         
         iRet = tokenTransmit(tmpCapduStorePrivateKey, 10*1000);
         if( iRet != 0 )
         { 
        	return iRet; 
         }
         
         if( RAPDU_SW12[0] == (byte)0x90 )
         {
         }
         else if( RAPDU_SW12[0] == (byte)0x69 )
         { 
        	return TOKEN_E_SECURITY_NOT_SATISFY; 
         }
         else
         { 
        	return TOKEN_E_SCARD_CMD_FAIL; 
         }
      }
      catch ( Exception e )
      {
    	  LibLog.e(TAG, "!!!! StorePrivateKey Exception");
     	  e.printStackTrace();
     	  return TOKEN_E_UNKNOWN;
      }
      
      return TOKEN_S_SUCCESS;
   }

   /**
    * 공개키 적재
    * @param keyIndex 적재할 키 인덱스
    * @param publicKey 공개키 데이터
    * @return 보안토큰 ACL
	* @see SecurityToken#PutPublicKey(int, byte[])
    */
   public short PutPublicKey(int keyIndex, byte[] publicKey)
   {
      // Selects the public key file of this index and writes publicKey into it in 200-byte chunks.
      short iRet = TOKEN_E_UNKNOWN;
      int iOffset = 0x00;
      
      try
      {
         LibLog.i(TAG, "## TOKEN CONTROL: Select PublicKey File");
         
         capduSelectFile[APDU_DATA] = (byte)0xf8; //-8
         // Same 4n+4 file that GetPublicKeyLength reads: index 1 gives F8 08.
         capduSelectFile[APDU_DATA + 1] = (byte)( 0x04 + (4*keyIndex)); // 4*n+4
         iRet = tokenTransmit(capduSelectFile);
         if( iRet != 0 )
         { return iRet; }
         
         if( RAPDU_SW12[0] != (byte)0x90 )
         { return TOKEN_E_SCARD_CMD_FAIL; }
         
         byte[] capduUpdateBinary=null;
         int publicKeyLength = publicKey.length;
         
         //200바이트씩 전송하고 마지막 패킷은 남은 크기만큼 전송
         if(publicKeyLength<200)
         { capduUpdateBinary = new byte[5+publicKeyLength]; }
         else
         { capduUpdateBinary = new byte[205]; }
         
         // Header copied once. P1, P2 and Lc are rewritten on every pass.
         System.arraycopy(CAPDU_UPDATE_BINARY, 0, capduUpdateBinary, 0, CAPDU_UPDATE_BINARY.length);
          
         do
         {
        	 // Worked trace for 450 bytes: offset 0 and 200 send full 200-byte chunks, offset 400
        	 // sends the last 50, and the offset then reaches 600 and the loop ends.
        	 if((iOffset +200) > publicKeyLength)
        	 {
        		 // The last, shorter chunk gets an exact-size array, so no padding bytes are sent.
        		 capduUpdateBinary = new byte[(publicKeyLength-iOffset)+5];
                 
                 System.arraycopy(CAPDU_UPDATE_BINARY, 0, capduUpdateBinary, 0, CAPDU_UPDATE_BINARY.length);
                 capduUpdateBinary[APDU_Lc] =(byte)(publicKeyLength-iOffset);
                 // The copy length is read back from Lc masked with 0xff, so chunks of 128 to 199
                 // bytes are not read as negative.
                 System.arraycopy(publicKey, iOffset, capduUpdateBinary, 5, (capduUpdateBinary[4]&0xff));
        	 }
        	 else
        	 {
        		 capduUpdateBinary[APDU_Lc] = (byte)0xc8;
        		 System.arraycopy(publicKey, iOffset, capduUpdateBinary, 5, 200);
        	 }
        	 
             // The write offset goes high byte to P1 and low byte to P2, as in GetCertificateData.
             capduUpdateBinary[APDU_P1] = (byte) ( iOffset / 256 );
             capduUpdateBinary[APDU_P2] = (byte) ( iOffset % 256 );

             iRet = tokenTransmit(capduUpdateBinary);
             if( iRet != 0 )
             { return iRet; }
             
             // Only an exact 90 00 advances the offset. A 0x69 status or any other status stops
             // the upload, leaving the chunks already written in place.
             if( (RAPDU_SW12[0] == (byte)0x90) && (RAPDU_SW12[1] == (byte)0x00) )
             { iOffset = iOffset +200; }
             else if( RAPDU_SW12[0] == (byte)0x69 )
             { return TOKEN_E_SECURITY_NOT_SATISFY; }
             else
             { return TOKEN_E_SCARD_CMD_FAIL; }
         }
         while(iOffset <= publicKeyLength);
      }
      catch ( Exception e )
      {
    	  LibLog.e(TAG, "!!!! PutPublicKey Exception");
     	  e.printStackTrace();
     	  return TOKEN_E_UNKNOWN;
      }
      
      return TOKEN_S_SUCCESS;
   }

   /**
    * 인증서 적재
    * @param certificateIndex 적재할 인증서 인덱스
    * @param certificate 인증서 데이터
    * @param certificateLength 인증서 길이
    * @return 보안토큰 ACL
	* @see SecurityToken#PutCertificate(int, byte[], int)
    */
   public short PutCertificate(int certificateIndex, byte[] certificate, int certificateLength)
   {
      // Writes a certificate into its file using the same chunking as PutPublicKey.
      short iRet = TOKEN_E_UNKNOWN;
      int iOffset = 0x00;
      
      try
      {
         LibLog.i(TAG, "## TOKEN CONTROL: Put Certificate");
         // Selects file 4n+3 first; a select failure returns before anything is written.
         iRet = SelectCertificateFile(certificateIndex);
         if( iRet != 0 )
         { return iRet; }
         
         byte[] capduUpdateBinary = null;
         // The first buffer is sized for either one short write or a full 200-byte chunk.
         if(certificateLength<200)
         { capduUpdateBinary = new byte[5+certificateLength]; }
         else
         { capduUpdateBinary = new byte[205]; }
         
         System.arraycopy(CAPDU_UPDATE_BINARY, 0, capduUpdateBinary, 0, CAPDU_UPDATE_BINARY.length);
         
         do
         {
        	 if((iOffset +200) > certificateLength)
        	 {
        		 capduUpdateBinary = new byte[(certificateLength-iOffset)+5];
                 
                 System.arraycopy(CAPDU_UPDATE_BINARY, 0, capduUpdateBinary, 0, CAPDU_UPDATE_BINARY.length);
                 capduUpdateBinary[APDU_Lc] = (byte)((certificateLength-iOffset));
                 
                 // The copy length comes from the masked Lc, equal to certificateLength minus the
                 // offset for this last chunk.
                 System.arraycopy(certificate, iOffset, capduUpdateBinary, 5, (capduUpdateBinary[4]&0xff));
        	 }
        	 else
        	 {
        		 capduUpdateBinary[APDU_Lc] = (byte)0xc8;
        		 System.arraycopy(certificate, iOffset, capduUpdateBinary, 5, 200);
        	 }
        	 
             capduUpdateBinary[APDU_P1] = (byte) ( iOffset / 256 );
             capduUpdateBinary[APDU_P2] = (byte) ( iOffset % 256 );

             iRet = tokenTransmit(capduUpdateBinary);
             if( iRet != 0 )
             { return iRet; }
             
             // Success requires both SW1 0x90 and SW2 0x00.
             if( (RAPDU_SW12[0] == (byte)0x90) && (RAPDU_SW12[1] == (byte)0x00) )
             { iOffset = iOffset +200; }
             else if( RAPDU_SW12[0] == (byte)0x69 )
             { return TOKEN_E_SECURITY_NOT_SATISFY; }
             else
             { return TOKEN_E_SCARD_CMD_FAIL; }
         }
         while(iOffset <= certificateLength);
      }
      catch ( Exception e )
      {
    	  LibLog.e(TAG, "!!!! PutCertificate Exception");
     	  e.printStackTrace();
     	  return TOKEN_E_UNKNOWN;
      }
      
      return TOKEN_S_SUCCESS;
   }

   /**
    * 인증서 R값 적재
    * @param certificateIndex 적재할 인증서 인덱스
    * @param certificateR 인증서 R값 데이터
    * @return 보안토큰 ACL
	* @see SecurityToken#PutCertificateR(int, byte[])
    */
   public short PutCertificateR(int certificateIndex, byte[] certificateR)
   {
      // Stores the 20-byte R value that GetCertificateR reads back.
      short iRet = TOKEN_E_UNKNOWN;
      
      try
      {
         LibLog.i(TAG, "## TOKEN CONTROL: Put Certificate R");

      
         // A 25-byte command: the 5-byte header and LENGTH_CERTIFICATE_R data bytes.
         byte[] capduPutData = new byte[LENGTH_CERTIFICATE_R + 5];
         System.arraycopy(CAPDU_PUT_DATA, 0, capduPutData, 0, 5);
         // P2 0x41 for index 0, the same mapping GetCertificateR uses.
         capduPutData[APDU_P2] = (byte) (0x40 + (certificateIndex + 1));
         capduPutData[APDU_Lc] = LENGTH_CERTIFICATE_R;
         
         // certificateR must hold at least 20 bytes; only the first 20 are sent.
         System.arraycopy(certificateR, 0, capduPutData, 5, LENGTH_CERTIFICATE_R);
         
         iRet = tokenTransmit(capduPutData);
         if( iRet != 0 )
         { return iRet; }
         
         if( RAPDU_SW12[0] == (byte)0x90 )
         {
         }
         else if( RAPDU_SW12[0] == (byte)0x69 )
         { return TOKEN_E_SECURITY_NOT_SATISFY; }
         else
         { return TOKEN_E_SCARD_CMD_FAIL; }
      }
      catch ( Exception e )
      {
    	  LibLog.e(TAG, "!!!! PutCertificateR Exception");
     	  e.printStackTrace();
     	  return TOKEN_E_UNKNOWN;
      }
      
      return TOKEN_S_SUCCESS;
   }

   /**
    * 인증서 길이값 적재
    * @param certificateIndex 적재할 인증서 인덱스
    * @param certificateLength 인증서 길이값
    * @return 보안토큰 ACL
	* @see SecurityToken#PutCertificateSize(int, int)
    */
   public short PutCertificateSize(int certificateIndex, int certificateLength)
   {
      // Stores a certificate length as two bytes in object 0x50 + index + 1, the object
      // GetCertificateSize reads.
      short iRet = TOKEN_E_UNKNOWN;
      
      try
      {
         LibLog.i(TAG, "## TOKEN CONTROL: Put Certificate Size");
         byte[] capduPutData = new byte[7];
     	 System.arraycopy(CAPDU_PUT_DATA, 0, capduPutData, 0, 5);
         capduPutData[APDU_P2] = (byte) (0x50 + (certificateIndex + 1));
         capduPutData[APDU_Lc] = 0x02;
         // High byte first: 1234 becomes 0x04 0xD2. Lengths of 65536 or more do not fit the two
         // bytes.
         capduPutData[APDU_DATA] = (byte) (certificateLength / 256);
       	 capduPutData[APDU_DATA + 1] = (byte) (certificateLength % 256); 
         
         iRet = tokenTransmit(capduPutData);
         if( iRet != 0 )
         { return iRet; }
         
         if( RAPDU_SW12[0] == (byte)0x90 )
         {
         }
         else if( RAPDU_SW12[0] == (byte)0x69 )
         { return TOKEN_E_SECURITY_NOT_SATISFY; }
         else
         { return TOKEN_E_SCARD_CMD_FAIL; }
      }
      catch ( Exception e )
      {
    	  LibLog.e(TAG, "!!!! PutCertificateSize Exception");
     	  e.printStackTrace();
     	  return TOKEN_E_UNKNOWN;
      }
      
      return TOKEN_S_SUCCESS;
   }

   /**
    * 인증서 유형 및 상태 적재
    * @param certificateList 인증서 적재
    * @return 보안토큰 ACL
	* @see SecurityToken#UpdateCertificateList(byte[])
    */
   public short UpdateCertificateList(byte[] certificateList)
   {
      // Replaces the certificate list object.
      short iRet = TOKEN_E_UNKNOWN;
      
      try
      {
         LibLog.i(TAG, "## TOKEN CONTROL: Update Certificate List");
         
         byte[] capduPutData = new byte[5+certificateList.length];
     	 System.arraycopy(CAPDU_PUT_DATA, 0, capduPutData, 0, 5);
         // P2 0x91 is the same object CAPDU_GET_CERTIFICATE_LIST reads, so a following
         // GetCertificateList returns these bytes.
         capduPutData[APDU_P2] = (byte) 0x91;
         // Lc is one byte, so only lists up to 255 bytes are described correctly.
         capduPutData[APDU_Lc] = (byte)certificateList.length;
         System.arraycopy(certificateList, 0, capduPutData, 5, certificateList.length);
         
         iRet = tokenTransmit(capduPutData);
         if( iRet != 0 )
         { return iRet; }
         
         if( RAPDU_SW12[0] == (byte)0x90 )
         {
         }
         else if( RAPDU_SW12[0] == (byte)0x69 )
         { return TOKEN_E_SECURITY_NOT_SATISFY; }
         else
         { return TOKEN_E_SCARD_CMD_FAIL; }
      }
      catch ( Exception e )
      {
    	  LibLog.e(TAG, "!!!! PutCertificateList Exception");
     	  e.printStackTrace();
     	  return TOKEN_E_UNKNOWN;
      }
      
      return TOKEN_S_SUCCESS;
   }

   /**
    * 지정한 인덱스 키, 인증서, 키정보 영역 초기화
    * @param certificateIndex 초기화할 인덱스 키,인증서,키정보 인덱스
    * @return 보안토큰 ACL
	* @see SecurityToken#ClearKeyAndCertificate(int)
    */
   public short ClearKeyAndCertificate(int certificateIndex)
   {
      // Sends a clear command for files 4n+2, 4n+3 and 4n+4 of one index. The key info file (4n+1)
      // is handled separately by ClearKeyInfo.
      short iRet = TOKEN_E_UNKNOWN;
      // Starts at 2 and is raised by one after each successful clear.
      int fileidx = 0x02;
      
      try
      {
         LibLog.i(TAG, "## TOKEN CONTROL: Clear Key and Certificate File");
         while( true )
         {
            //파일 인덱스 2~4 초기화
            capduClear[APDU_P1] = (byte) ( (certificateIndex * 4) + fileidx );
            // The file number goes in P1 as index*4 + fileidx: index 1 clears 6, 7, then 8. The
            // shared template's P1 keeps the last value.
            iRet = tokenTransmit(capduClear);
            if( iRet != 0 )
            { return iRet; }
            
            if( RAPDU_SW12[0] == (byte)0x90 )
            { ++fileidx; }
            else if( RAPDU_SW12[0] == (byte)0x69 )
            { return TOKEN_E_SECURITY_NOT_SATISFY; }
            else
            return TOKEN_E_SCARD_CMD_FAIL;

            // The loop stops after file 4n+4. A failure earlier returns at once and leaves the
            // files already cleared empty.
            if( fileidx == 5 )
            { break; }
         }
      }
      catch ( Exception e )
      {
    	  LibLog.e(TAG, "!!!! ClearKeyAndCertificate Exception");
     	  e.printStackTrace();
     	  return TOKEN_E_UNKNOWN;
      }
      
      return TOKEN_S_SUCCESS;
   }

   /**
    * 지정한 Index의 키정보 파일 초기화
    * @param certificateIndex 키 인덱스
    * @return 보안토큰 ACL
	* @see SecurityToken#ClearKeyInfo(int)
    */
   public short ClearKeyInfo(int certificateIndex)
   {
      // Overwrites the first 365 bytes of the key info file with zeros.
      short iRet = TOKEN_E_UNKNOWN;
      int iOffset = 00;
      // 365 bytes covers offset 361 (0x0169), where UpdateKeyLengthToKeyInfoFile stores the key
      // length, so this also resets that byte.
      int keyinfoLength = 365;
      byte[] nulldata= new byte[200];
      
      try
      {
         LibLog.i(TAG, "## TOKEN CONTROL: Clear Key Info File");
         // The file select has to succeed before any UPDATE BINARY, because the writes go to
         // whatever file is current.
         iRet = SelectKeyFile(certificateIndex);
         if( iRet != 0 )
         { return iRet; }
         
         Arrays.fill(nulldata, (byte) 0x00); //초기화
         
         byte[] capduUpdateBinary = new byte[205];
         System.arraycopy(CAPDU_UPDATE_BINARY, 0, capduUpdateBinary, 0, CAPDU_UPDATE_BINARY.length);
         
         do
         {
        	 // Worked trace for 365: 200 zero bytes at offset 0, then 165 at offset 200; the
        	 // offset becomes 400 and the loop ends.
        	 if((iOffset +200) > keyinfoLength)
        	 {
        		 capduUpdateBinary = new byte[(keyinfoLength-iOffset)+5];
                 System.arraycopy(CAPDU_UPDATE_BINARY, 0, capduUpdateBinary, 0, CAPDU_UPDATE_BINARY.length);
             	 capduUpdateBinary[APDU_Lc] = (byte)(keyinfoLength-iOffset);
                 System.arraycopy(nulldata, 0, capduUpdateBinary, 5, (capduUpdateBinary[4]&0xff));
        	 }
        	 else
        	 {
        		 capduUpdateBinary[APDU_Lc] = (byte)0xc8;
                 System.arraycopy(nulldata, 0, capduUpdateBinary, 5, 200);
        	 }
        	 
             capduUpdateBinary[APDU_P1] = (byte) ( iOffset / 256 );
             capduUpdateBinary[APDU_P2] = (byte) ( iOffset % 256 );
             iRet = tokenTransmit(capduUpdateBinary);

             if( iRet != 0 )
             { return iRet; }
             
             if( (RAPDU_SW12[0] == (byte)0x90) && (RAPDU_SW12[1] == (byte)0x00) )
             { iOffset = iOffset +200; }
             else if( RAPDU_SW12[0] == (byte)0x69 )
             { return TOKEN_E_SECURITY_NOT_SATISFY; }
             else
             { return TOKEN_E_SCARD_CMD_FAIL; }
         }
         while(iOffset <= keyinfoLength);
      }
      catch ( Exception e )
      {
    	  LibLog.e(TAG, "!!!! ClearKeyInfo Exception");
     	  e.printStackTrace();
     	  return TOKEN_E_UNKNOWN;
      }
      
      return TOKEN_S_SUCCESS;
   }

   /**
    * PIN 유효성 확인
    * @param Pin 검증할 PIN
    * @param outRetryCount 틀린횟수 반환
    * @return 보안토큰 ACL
	* @see SecurityToken#VerifyPIN(byte[], byte[])
    */
   public short VerifyPIN(byte[] Pin, byte[] outRetryCount)
   {
      // Fetches a card challenge, encrypts the PIN with mCryptoKFTC according to the auth family
      // SelectApplet found, and sends it in a VERIFY command.
      short iRet = TOKEN_E_UNKNOWN;
      
      try
      {      
         LibLog.i(TAG, "## TOKEN CONTROL: Verify PIN");
         //VERIFY Pin
         outRetryCount[0] = 0x00;
         byte[] outEncPin= new byte[16];
         int outEncPinLength=0;     
         
         byte[] appRand= new byte[16];
         byte[] cardRand= new byte[16];      
         
         //카드 난수
         iRet = tokenTransmit(CAPDU_GET_CHALLENGE_FOR_INTERNAL);
         // A challenge failure returns before any PIN material is built.
         if( iRet != 0 )
         { return iRet; }
         
         if( RAPDU_SW12[0] != (byte)0x90 )
         { return TOKEN_E_SCARD_CMD_FAIL; }
         
         // Copies the challenge into the 16-byte cardRand. A longer reply throws and gives
         // TOKEN_E_UNKNOWN.
         System.arraycopy(RAPDU_DATA, 0, cardRand, 0, RAPDU_DATA.length);
         
         //여기서 암호화
         
         if((byte)(tokenInfo.authType & 0xf0) == (byte)0x20)
         {
        	 //RSA로 암호화
        	 //먼저 공개키를 받아 둠 (이미 받은 경우 재사용)
        	 iRet = GetPublicKeyForEncrypt();
        	 // In the RSA family the card's encryption public key is needed;
        	 // GetPublicKeyForEncrypt fetches it once and caches it in tokenInfo.
        	 if( iRet != 0 )
        	 { return iRet; }
        	   
        	 // If SelectApplet never ran, mCryptoKFTC is null; the resulting NullPointerException
        	 // is caught by the outer handler and gives TOKEN_E_UNKNOWN.
        	 try
        	 { outEncPin = mCryptoKFTC.EncryptPINVerify(cardRand, Pin, tokenInfo.pubKeyForEnc); }
        	 catch ( HSMCryptException he )
    	     {
        		 String emsg = he.getMessage();
        		 if(emsg==null) emsg="";
    			 LibLog.e(TAG, "!!!! EncryptPINVerify Exception: " + emsg );
    			 return TOKEN_E_UNKNOWN;
    	     }
        	 
        	 //P1=0x82 세팅
        	 capduVerifyPIN[APDU_P1] = (byte)0x82;
         }
         else if((byte)(tokenInfo.authType & 0xf0) == (byte)0x80)
         {
        	 //MTK랜덤 생성
        	 SecureRandom rnd = new SecureRandom();
             
             //Enc하게 보낼 16바이트값 만들기
             for(int idx=0;idx<16;idx++)
             { appRand[idx] = (byte)rnd.nextInt(0xFE); }
              
             // The symmetric path mixes in 16 app-side random bytes along with the card challenge,
             // and P1 becomes 0x88 instead of 0x82.
             try
             { outEncPin = mCryptoKFTC.EncryptPINVerify(cardRand, appRand, Pin); }
             catch ( HSMCryptException he )
        	 {
        		String emsg = he.getMessage();
        		if(emsg==null) emsg="";
        		LibLog.e(TAG, "!!!! EncryptPINVerify Exception: " + emsg );
        		return TOKEN_E_UNKNOWN;
        	 }
        	 
             //P1=0x88 세팅
        	 capduVerifyPIN[APDU_P1] = (byte)0x88;
         }
         
         outEncPinLength = outEncPin.length;    
         // An encrypted block shorter than the plain PIN is rejected before anything is sent.
         if(outEncPinLength < Pin.length)
         { return TOKEN_E_UNKNOWN; }      	
         
         byte[] capduVerifyEncPIN = new byte[capduVerifyPIN.length + outEncPinLength];
         // Lc is one byte, so the encrypted PIN must be at most 255 bytes. capduVerifyPIN is
         // shared and keeps this Lc and P1 until the next call.
         capduVerifyPIN[APDU_Lc] = (byte)(outEncPinLength);
         
         // Copied only after Lc was set above, so the header in the new array carries this call's
         // length and P1.
         System.arraycopy(capduVerifyPIN, 0, capduVerifyEncPIN, 0, capduVerifyPIN.length);
         System.arraycopy(outEncPin, 0, capduVerifyEncPIN, capduVerifyPIN.length, outEncPinLength);      
         
         // 10-second timeout for the PIN check.
         iRet = tokenTransmit(capduVerifyEncPIN, 10*1000);
         if( iRet != 0 )
         { return iRet; }
         
         // 90 xx is success; 63 xx is a wrong PIN with the remaining tries in SW2; 69 84 is a
         // blocked PIN; any other status, including other 69 xx values, is a command failure.
         if( RAPDU_SW12[0] == (byte)0x90 )
         {      
         }
         else if(RAPDU_SW12[0] == (byte)0x63 )
         {
        	 //재시도 가능 횟수 반환
        	 outRetryCount[0] = (byte) (RAPDU_SW12[1]&0x0f);
        	 // Only the low nibble of SW2 is kept: 63 C2 gives 2. On every other path
        	 // outRetryCount[0] stays 0.
        	 return TOKEN_E_VERIFY_PIN_FAIL; 
         }
         else if( RAPDU_SW12[0] == (byte)0x69 && RAPDU_SW12[1] == (byte)0x84 )
         { return TOKEN_E_PIN_BLOCK; }
         else
         { return TOKEN_E_SCARD_CMD_FAIL; }
      }
      catch ( Exception e )
      {
    	  LibLog.e(TAG, "!!!! VerifyPIN Exception");
     	  e.printStackTrace();
     	  return TOKEN_E_UNKNOWN;
      }
      
      return TOKEN_S_SUCCESS;
   }
   
   /**
    * 암호 모듈의 세션키 반환
    * @return 세션키 데이터
	* @see SecurityToken#getSessionKey()
    */
   public byte[] getSessionKey()
   {
	   // Returns null if mCryptoKFTC was never created or getSessionKey throws.
	   byte[] sessionKey = null;
	   
	   try
	   { sessionKey = mCryptoKFTC.getSessionKey(); }
	   catch ( Exception e )
	   {
		   LibLog.e(TAG, "!!!! getSessionKey Exception");
		   e.printStackTrace();
	   }
	   
	   return sessionKey;
   }

   /**
    * 사용자 PIN 적재
    * @param Pin 적재할 PIN
    * @return 보안토큰 ACL
    * @see SecurityToken#PutPIN(byte[])
    */
   public short PutPIN(byte[] Pin)
   {
      // Sets a new PIN through the same challenge and encryption steps as VerifyPIN, but uses
      // EncryptPINPutpin and the PUT PIN template.
      short iRet = TOKEN_E_UNKNOWN;
      
      try
      {
         LibLog.i(TAG, "## TOKEN CONTROL: Put PIN");
         
         byte[] outEncPin= new byte[16];
         int outEncPinLength=0;
                     
         byte[] appRand= new byte[16];
         byte[] cardRand= new byte[16];
         
         //카드 난수
         iRet = tokenTransmit(CAPDU_GET_CHALLENGE_FOR_INTERNAL);
         if( iRet != 0 )
         { return iRet; }
         
         if( RAPDU_SW12[0] != (byte)0x90 )
         { return TOKEN_E_SCARD_CMD_FAIL; }
         
         // The challenge goes into cardRand; as in VerifyPIN, more than 16 bytes throws.
         System.arraycopy(RAPDU_DATA, 0, cardRand, 0, RAPDU_DATA.length);
         
         //여기서 암호화
         
         if((byte)(tokenInfo.authType & 0xf0) == (byte)0x20)
         {
        	 //RSA로 암호화
        	 //먼저 공개키를 받아 둠 (이미 받은 경우 재사용)
        	 iRet = GetPublicKeyForEncrypt();
        	 if( iRet != 0 )
        	 { return iRet; }
        	   
        	 // The RSA path encrypts the challenge and PIN with the cached public key and uses P1
        	 // 0x82.
        	 try
        	 { outEncPin = mCryptoKFTC.EncryptPINPutpin(cardRand, Pin, tokenInfo.pubKeyForEnc); }
        	 catch ( HSMCryptException he )
    	     {
        		 String emsg = he.getMessage();
        		 if(emsg==null) emsg="";
    			 LibLog.e(TAG, "!!!! EncryptPINPutpin Exception: " + emsg );
    			 return TOKEN_E_UNKNOWN;
    	     }
        	 
        	 //P1=0x82 세팅
        	 capduPutPIN[APDU_P1] = (byte)0x82;
         }
         else if((byte)(tokenInfo.authType & 0xf0) == (byte)0x80)
         {
        	 //MTK랜덤 생성
        	 SecureRandom rnd = new SecureRandom();
             
             //8바이트값 만들기
             for(int idx=0;idx<8;idx++)
             { appRand[idx] = (byte)rnd.nextInt(0xFE); }
             
             // The symmetric path passes only the PIN to EncryptPINPutpin and uses P1 0x88.
             try
             { outEncPin = mCryptoKFTC.EncryptPINPutpin(Pin); }
             catch ( HSMCryptException he )
        	 {
        		String emsg = he.getMessage();
        		if(emsg==null) emsg="";
        		LibLog.e(TAG, "!!!! EncryptPINPutpin Exception: " + emsg );
        		return TOKEN_E_UNKNOWN;
        	 }
             
        	 capduPutPIN[APDU_P1] = (byte)0x88;
         }
         
         outEncPinLength = outEncPin.length;
         if(outEncPinLength < Pin.length)
         { return TOKEN_E_UNKNOWN; }
              
         byte[] capduPutEncPIN = new byte[capduPutPIN.length + outEncPinLength];
         // Lc is set in the shared template before the copy below, so the header sent carries this
         // call's length.
         capduPutPIN[APDU_Lc] = (byte)(outEncPinLength);
         
         System.arraycopy(capduPutPIN, 0, capduPutEncPIN, 0, capduPutPIN.length);
         System.arraycopy(outEncPin, 0, capduPutEncPIN, capduPutPIN.length, outEncPinLength); 
        
         iRet = tokenTransmit(capduPutEncPIN, 10*1000);
         if( iRet != 0 )
         { return iRet; }
         
         // Here any SW1 0x69 reply maps to TOKEN_E_SECURITY_NOT_SATISFY, unlike VerifyPIN's
         // special case for a blocked PIN.
         if( RAPDU_SW12[0] == (byte)0x90 )
         { }
         else if( RAPDU_SW12[0] == (byte)0x69 )
         { return TOKEN_E_SECURITY_NOT_SATISFY; }
         else
         { return TOKEN_E_SCARD_CMD_FAIL; }
      }
      catch ( Exception e )
      {
    	  LibLog.e(TAG, "!!!! PutPIN Exception");
     	  e.printStackTrace();
     	  return TOKEN_E_UNKNOWN;
      }
      
      return TOKEN_S_SUCCESS;
   }
   
   
   /**
    * 보안토큰 CSN 추출
    * @param includeReverseCSN CSN 반전값 가져오기 요청 여부 <li><b>요청 시:</b> true </li><li><b>요청안함:</b> false </li>
    * @param outCSN 보안토큰 CSN반환
    * @return 보안토큰 ACL
    * @see SecurityToken#GetCSN(boolean, byte[])
    */
   public short GetCSN(boolean includeReverseCSN, byte[] outCSN)
   {
      // Returns the token's 8 serial bytes, optionally followed by their bitwise complement.
      short iRet = TOKEN_E_UNKNOWN;
      
      try
      {
         LibLog.i(TAG, "## TOKEN CONTROL: Get Token Info(for CSN)");
         iRet = tokenTransmit(CAPDU_GET_TOKEN_INFO);
         if( iRet != 0 )
         { return iRet; }
         
         if( RAPDU_SW12[0] != (byte)0x90 )
         { return TOKEN_E_SCARD_CMD_FAIL; }
                     
         // Offset 80 holds the same 8 bytes GetTokenInfo stores as tokenSerialNumber.
         int offset=80;
         // outCSN needs 8 bytes, or 16 when includeReverseCSN is true.
         System.arraycopy(RAPDU_DATA, offset, outCSN, 0, 8);
         
         if(includeReverseCSN==true)
         {
        	 //반전
        	 for(int idx=0;idx<8;idx++)
             { outCSN[idx+8] = (byte)~RAPDU_DATA[offset + idx]; }
        	 
        	 // Bytes 8 to 15 are the complements of bytes 0 to 7: 0x12 becomes 0xED. Returning
        	 // here gives the same result as falling through.
        	 return TOKEN_S_SUCCESS;
         }
      }
      catch ( Exception e )
      {
    	  LibLog.e(TAG, "!!!! GetCSN Exception");
     	  e.printStackTrace();
     	  return TOKEN_E_UNKNOWN;
      }
      
      return TOKEN_S_SUCCESS;
   }
   
   /**
    * 보안토큰 Challenge 추출
    * @param inPurpose Challenge 추출 목적값 (P1)
    * @param inRandomLength Challenge 난수 요청 크기
    * @param outCardRandom random값 추출
    * @return 보안토큰 ACL
	* @see SecurityToken#GetChallenge(byte, int, byte[])
    */
   public short GetChallenge(byte inPurpose, int inRandomLength, byte[] outCardRandom)
   {

      // Requests inRandomLength random bytes from the token for the given purpose.
      short iRet = TOKEN_E_UNKNOWN;
      
      try
      {         
         LibLog.i(TAG, "## TOKEN CONTROL: Get Challenge");
               
         // The purpose byte replaces the template's default P1 0xFF and stays in the template for
         // later calls.
         capduGetChallenge[APDU_P1] = inPurpose;
         // Le is one byte: a length of 256 is sent as 0x00.
         capduGetChallenge[APDU_Le] = ((byte)inRandomLength);
               
         iRet = tokenTransmit(capduGetChallenge);
         if( iRet != 0 )
         { return iRet; }
            
         if( RAPDU_SW12[0] != (byte)0x90 )
         { return TOKEN_E_SCARD_CMD_FAIL; }
            
         // Copies exactly inRandomLength bytes, so a shorter reply throws and gives
         // TOKEN_E_UNKNOWN.
         System.arraycopy(RAPDU_DATA, 0, outCardRandom, 0, inRandomLength);
      }
      catch ( Exception e )
      {
    	  LibLog.e(TAG, "!!!! GetChallenge Exception");
     	  e.printStackTrace();
     	  return TOKEN_E_UNKNOWN;
      }
      
      return TOKEN_S_SUCCESS;
   }
      
   /**
    * 공개키 추출
    * @return 보안토큰 ACL
	* @see SecurityToken#GetPublicKeyForEncrypt()
    */
   public short GetPublicKeyForEncrypt()
   {
      // Fetches the card's RSA key used to encrypt the PIN, at most once per tokenInfo reset.
      short iRet = TOKEN_E_UNKNOWN;
      
      try
      {
         //이미 받아둔 공개키가 있으면 재사용 (tokenInfo에 저장)
         if(tokenInfo.pubKeyForEnc!=null)
         { return TOKEN_S_SUCCESS; }
         
         // Le 0x86 asks for 134 bytes, which are handed whole to the RSAPublicKey parser.
         iRet = tokenTransmit(CAPDU_GET_PUBLICKEY_FOR_ENC);
         if( iRet != 0 )
         { return iRet; }
         
         if( RAPDU_SW12[0] != (byte)0x90 )
         { return TOKEN_E_SCARD_CMD_FAIL; }
         
         // Cached for VerifyPIN and PutPIN. InitTokenInfo sets it back to null.
         tokenInfo.pubKeyForEnc = new RSAPublicKey(RAPDU_DATA);
      }
      catch ( HSMCryptException he )
      {
         LibLog.e(TAG, "!!!! 공개키 처리 오류(new RSAPublicKey)");
         return TOKEN_E_UNKNOWN;
      }
      catch ( Exception e )
      {
    	  LibLog.e(TAG, "!!!! GetPublicKeyForEncrypt Exception");
     	  e.printStackTrace();
     	  return TOKEN_E_UNKNOWN;
      }
      
      return TOKEN_S_SUCCESS;
   }
   
   /**
    * KeyInfoFile의 1byte에 생성한 RSA Size를 저장
    * @param inKeyIndex 제조토큰 키인덱스
    * @param inKeyLength 사용한 RSA 키크기
    * @return 보안토큰 ACL
	* @see SecurityToken#UpdateKeyLengthToKeyInfoFile(int, byte)
    */
   public short UpdateKeyLengthToKeyInfoFile(int inKeyIndex, byte inKeyLength)
   {
      // Writes the RSA key size byte into the key info file at offset 361.
      short iRet = TOKEN_E_UNKNOWN;
      int keyinfoLength = 1;	//키정보는 1Bytes
      
      try
      {
         capduSelectFile[APDU_DATA] = (byte)0xf8; //-8
         // Same 4n+1 key info file that SelectKeyFile opens.
         capduSelectFile[APDU_DATA + 1] = (byte)( 0x01 + (4*inKeyIndex)); // 4*n+1
         iRet = tokenTransmit(capduSelectFile);
         if( iRet != 0 )
         { return iRet; }
            
         if( RAPDU_SW12[0] != (byte)0x90 )
         { return TOKEN_E_SCARD_CMD_FAIL; }
            
         // A fresh array, so the CLA byte stays 0x00; only INS, P1, P2, Lc and the one data byte
         // are set below.
         byte[] capduUpdateBinary = new byte[5+keyinfoLength];
         
         //UPDATE_BINARY Command
         capduUpdateBinary[1] = (byte) 0xd6;
         // Offset 0x0169 = 1*256 + 0x69 = 361, inside the 365 bytes that ClearKeyInfo zeroes.
         capduUpdateBinary[APDU_P1] = (byte) 0x01;//File Offset H
         capduUpdateBinary[APDU_P2] = (byte) 0x69;//File Offset L
         capduUpdateBinary[APDU_Lc] = (byte) keyinfoLength;
         capduUpdateBinary[APDU_DATA] = inKeyLength;
               
         iRet = tokenTransmit(capduUpdateBinary);
         if( iRet != 0 )
         { return iRet; }
               
         if( RAPDU_SW12[0] == (byte)0x90 )
         { }
         else if( RAPDU_SW12[0] == (byte)0x69 )
         { return TOKEN_E_SECURITY_NOT_SATISFY; }
         else
         { return TOKEN_E_SCARD_CMD_FAIL; }
      }
      catch ( Exception e )
      {
    	  LibLog.e(TAG, "!!!! UpdateKeyLengthToKeyInfoFile Exception");
     	  e.printStackTrace();
     	  return TOKEN_E_UNKNOWN;
      }
      
	  return TOKEN_S_SUCCESS;
   }
   
   /**
    * KeyInfoFile의 1byte에 저장된 RSA Size를 읽어옴
    * @param inKeyIndex 제조토큰 키인덱스
    * @param outKeyLength 저장된 RSA 키크기
    * @return 보안토큰 ACL
	* @see SecurityToken#GetKeyLengthFromKeyInfoFile(int, byte[])
    */
   public short GetKeyLengthFromKeyInfoFile(int inKeyIndex, byte[] outKeyLength)
   {
      // Reads back the one byte UpdateKeyLengthToKeyInfoFile stores at offset 361 of the key info
      // file.
      short iRet = TOKEN_E_UNKNOWN;
      
      try
      {
         capduSelectFile[APDU_DATA] = (byte)0xf8; //-8
         capduSelectFile[APDU_DATA + 1] = (byte)( 0x01 + (4*inKeyIndex)); // 4*n+1
         iRet = tokenTransmit(capduSelectFile);
         if( iRet != 0 )
         { return iRet; }
         
         if( RAPDU_SW12[0] != (byte)0x90 )
         { return TOKEN_E_SCARD_CMD_FAIL; }
         
         //READ_BINARY Command
         capduReadBinary[APDU_P1] = (byte)0x01;
         // 0x01/0x69 is offset 361, the same byte UpdateKeyLengthToKeyInfoFile writes.
         capduReadBinary[APDU_P2] = (byte)0x69;
         capduReadBinary[APDU_Le] = (byte)0x01;//LENGTH 1byte만 가져옴
         
         iRet = tokenTransmit(capduReadBinary);
         if( iRet != 0 )
         { return iRet; }
         
         if( RAPDU_SW12[0] != (byte)0x90 )
         { return TOKEN_E_SCARD_CMD_FAIL; }
         
         //Key info file 에서 읽어온 Size값
         if(RAPDU_DATA.length>0)
         { outKeyLength[0] = RAPDU_DATA[0]; }
         else
         {
        	 // An empty but non-null body, which only a chained reply with no data can produce,
        	 // falls back to 32. A status-only reply leaves RAPDU_DATA null, which throws above.
        	 outKeyLength[0] = 32;
         }
      }
      catch ( Exception e )
      {
    	  LibLog.e(TAG, "!!!! GetKeyLengthFromKeyInfoFile Exception");
     	  e.printStackTrace();
     	  return TOKEN_E_UNKNOWN;
      }
      
      // iRet is 0 here, from the last successful transmit.
      return iRet;
   }
   
   /**
    * SW12, Response Data 임의의 APDU값 전송후 상태값 추출
    * @param inApdu APDU(명령값+길이+데이터값 조합데이터)
    * @param outResponseData 응답데이터
    * @param outDataLength 응답데이터 길이
    * @param sw12 응답값 SW1~SW2
    * @param timeout 타임아웃 (ms)
    * @return 보안토큰 ACL
	* @see SecurityToken#SendApdu(byte[], byte[], int[], byte[], int)
    */
   public short SendApdu(byte[] inApdu, byte[] outResponseData, int[] outDataLength, byte[] sw12, int timeout)
   {
	   // Passes any caller-built APDU through and hands back the raw body and status words.
	   short iRet = TOKEN_E_UNKNOWN;

	   try
	   {
		   // Outputs are cleared first, so a transport failure leaves zero status and zero length.
		   sw12[0] = 0;
		   sw12[1] = 0;
		   outDataLength[0] = 0;

		   // Uses the caller's timeout rather than the 5-second default.
		   iRet = tokenTransmit(inApdu, timeout);
		   if( iRet != 0 )
		   { return iRet; }
		   
		   // A status-only reply leaves RAPDU_DATA null; outResponseData must be large enough for
		   // the longest expected body.
		   if( RAPDU_DATA!=null && RAPDU_DATA.length>0 )
		   {
			   System.arraycopy(RAPDU_DATA, 0, outResponseData, 0, RAPDU_DATA.length);
			   outDataLength[0] = RAPDU_DATA.length;
		   }

          sw12[0] = RAPDU_SW12[0];
          sw12[1] = RAPDU_SW12[1];
	   }
	   catch ( Exception e )
       {
    	  LibLog.e(TAG, "!!!! SendApdu Exception");
     	  e.printStackTrace();
     	  return TOKEN_E_UNKNOWN;
       }
	   
	   // Success here only means the exchange completed. The caller has to read sw12 to learn
	   // whether the card accepted the command.
	   return iRet;
   }
   
   /**
    * 통신데이터 처리(기본 Timeout 5000ms)
    * @param apdu 보안토큰 APDU
    * @return 보안토큰 ACL
	* @see SecurityToken#tokenTransmit(byte[])
    */
   private short tokenTransmit(byte[] apdu)
   {
	  // Sends one APDU with the default 5-second timeout.
	  short iRet = TOKEN_E_UNKNOWN;
	   
	  try
	  {
		  // For any type other than NFC nothing is sent, and the initial TOKEN_E_UNKNOWN is
		  // returned.
		  if( tokenDeviceType.equals(TokenDeviceType.NFC) )
	      {
			  // The timeout is reset on every call, so a longer timeout set by an earlier command
			  // does not carry over.
			  cardNFC.setTimeout(SecurityToken.ISODEP_TIMEOUT);
	          iRet = nfcTransceive(apdu);
	      }
	      //Exception에서 모든 처리 후 오류값만 리턴
	  }
	  catch ( Exception e )
      {
    	  LibLog.e(TAG, "!! tokenTransmit Exception");
     	  e.printStackTrace();
     	  return TOKEN_E_UNKNOWN;
      }
      
      // Returns nfcTransceive's code unchanged.
      return iRet;
   }
   
   /**
    * 통신데이터 처리(외부 Timeout값)
    * @param apdu 보안토큰 APDU
    * @param timeout 타임아웃 (ms)
    * @return 보안토큰 ACL
	* @see SecurityToken#tokenTransmit(byte[], int)
    */
   private short tokenTransmit(byte[] apdu, int timeout)
   {
	   // Same as the one-argument form, but with a caller-chosen timeout in milliseconds.
	   short iRet = TOKEN_E_UNKNOWN;
	   
       try
       {
		   if(tokenDeviceType.equals(TokenDeviceType.NFC))
		   {
			   // This timeout stays on the link until the next tokenTransmit sets its own.
			   cardNFC.setTimeout(timeout);
		       iRet = nfcTransceive(apdu);
		   }
		   //Exception에서 모든 처리 후 오류값만 리턴
	   }
       catch ( Exception e )
       {
    	  LibLog.e(TAG, "!! tokenTransmit(with timeout) Exception");
    	  e.printStackTrace();
    	  return TOKEN_E_UNKNOWN;
       }
      
       return iRet;
   }
   
   /**
    * NFC 토큰과의 데이터 송수신
    * @param apdu 토큰APDU
    * @return 보안토큰 ACL
	* @see SecurityToken#nfcTransceive(byte[])
    */
   private short nfcTransceive(byte[] apdu)
   {
	   // Sends one APDU, fetches chained data with GET RESPONSE, and leaves the body in RAPDU_DATA
	   // and the status in RAPDU_SW12.
	   short iRet = TOKEN_E_UNKNOWN;
	   byte[] responseData = null;
	   // The scratch buffer for chained replies is larger than the 8192-byte cap checked below, so
	   // one more chunk past the cap still fits.
	   byte[] tmpLongResponseData = new byte[9216];

	   try
	   {               
		   LibLog.d(TAG, ">> CAPDU: " + mConverter.HexToStringForDisplay(apdu, 0, apdu.length));

		   // The previous reply is dropped first, so a failing exchange never leaves old data for
		   // the caller to read.
		   if (RAPDU_DATA != null)
		   { RAPDU_DATA = null; }

		   // Reset status bytes let getSW12 return an empty string when nothing was received.
		   RAPDU_SW12[0]=0;
		   RAPDU_SW12[1]=0;
          
		   responseData = cardNFC.transceive(apdu);
          
		   if( responseData == null )
		   { return TOKEN_E_SCARD_COMM_ERROR; }
          
		   if(responseData.length<1)
		   { return TOKEN_E_SCARD_COMM_ERROR; }
		   else if(responseData.length==1)
		   {
			   //최소 SW1, SW2 2바이트가 있어야 함.. SW1 예외처리
			   RAPDU_SW12[0] = responseData[0];
			   // A one-byte reply has SW1 but no SW2; SW1 is kept for getSW12 and the exchange
			   // counts as a communication error.
			   return TOKEN_E_SCARD_COMM_ERROR;
		   }
           
		   LibLog.d(TAG, "<< RAPDU: "+mConverter.HexToStringForDisplay(responseData,0, responseData.length));
           
		   // The last two bytes are always the status; everything before them is body data.
		   RAPDU_SW12[0] = responseData[responseData.length-2];
		   RAPDU_SW12[1] = responseData[responseData.length-1];
             
		   // SW1 0x61 means more data is waiting and SW2 gives how much. For example, 61 20 with
		   // no body leads to GET RESPONSE with Le 0x20, whose 32 bytes plus 90 00 become
		   // RAPDU_DATA.
		   if(RAPDU_SW12[0] == (byte)0x61 )
		   {             
			   // 남은 응답 데이터를 GET RESPONSE로 이어서 수신
			   if(responseData.length > 2)
			   {
			       // Any body that came with the first 61 xx reply is kept at the front of the
			       // buffer.
			       System.arraycopy(responseData, 0, tmpLongResponseData, 0, (responseData.length-2));
			   }
			   int lastResponseDataLength = (responseData.length-2);
			   RAPDU_DATA = null;
			   do
			   {
				   // GET RESPONSE (INS 0xC0), with Le taken from the previous reply's SW2.
				   apdu = new byte[]{(byte)0x00, (byte)0xc0, (byte)0x00, (byte)0x00, RAPDU_SW12[1] }; 
				   LibLog.d(TAG, ">> CAPDU: "+mConverter.HexToStringForDisplay(apdu, 0, apdu.length));
                   
				   responseData = cardNFC.transceive(apdu);
				   if( responseData == null )
				   {
					   iRet = TOKEN_E_SCARD_COMM_ERROR;
					   break;
				   }

				   if(responseData.length<1)
				   {
					   iRet = TOKEN_E_SCARD_COMM_ERROR;
					   break;
				   }
				   else if(responseData.length==1)
				   {
					   RAPDU_SW12[0] = responseData[0];
					   iRet = TOKEN_E_SCARD_COMM_ERROR;
					   break;
				   }
				   else
				   {
					   iRet = TOKEN_S_SUCCESS;
				   }
                   
				   LibLog.d(TAG, "<< RAPDU: "+mConverter.HexToStringForDisplay(responseData,0, responseData.length));
				   RAPDU_SW12[0] = responseData[responseData.length-2];
				   RAPDU_SW12[1] = responseData[responseData.length-1];
				      
				   // Each chunk's body is appended after the bytes collected so far.
				   System.arraycopy(responseData, 0, tmpLongResponseData, lastResponseDataLength, (responseData.length - 2) );
				      
				   lastResponseDataLength = lastResponseDataLength+(responseData.length - 2);
				      
				   // Stops once more than 8192 bytes have been collected and reports a
				   // communication error instead of growing further.
				   if(lastResponseDataLength > 8192)
				   {
					   iRet = TOKEN_E_SCARD_COMM_ERROR;
					   break;
				   }
			   }
			   while(RAPDU_SW12[0] == (byte)0x61 );
			      
			   // Only a chain that ends without error publishes its data; on error RAPDU_DATA
			   // stays null and the error code is returned.
			   if(iRet == TOKEN_S_SUCCESS )
			   {
				   RAPDU_DATA = new byte[lastResponseDataLength];
				   System.arraycopy(tmpLongResponseData, 0, RAPDU_DATA, 0, lastResponseDataLength);
			   }
			   else
			   { RAPDU_DATA = null; return iRet; }
		   }
		   else
		   {
			   // A single reply is copied without its two status bytes. A status-only reply leaves
			   // RAPDU_DATA null rather than an empty array.
			   if(responseData.length > 2)
			   {
			       RAPDU_DATA = new byte[responseData.length-2];
			       System.arraycopy(responseData , 0, RAPDU_DATA, 0, (responseData.length - 2));
			   }
			   else
			   { RAPDU_DATA = null; }
		   }
		   if(RAPDU_DATA==null)
		   { LibLog.d(TAG, "## DATA: none"); }
		   else
		   { LibLog.d(TAG, "## DATA:"+ mConverter.HexToStringForDisplay(RAPDU_DATA, 0, RAPDU_DATA.length)); }
		   LibLog.d(TAG, "## SW12: "+ mConverter.HexToString(RAPDU_SW12, 0, RAPDU_SW12.length));

		   responseData =null;
		   tmpLongResponseData=null;
      }
      catch ( IOException ioe )
      {
         // An IOException from transceive, for example when the tag leaves the field, is reported
         // as TOKEN_E_TOKEN_LOST.
         LibLog.e(TAG, "!!!! NFC 통신중 오류(IOException) 발생");
         ioe.printStackTrace();
         responseData =null;
         tmpLongResponseData=null;
         return TOKEN_E_TOKEN_LOST;
      }
      catch ( Exception e )
      {
    	  LibLog.e(TAG, "!!!! NFC 통신중 오류(Exception) 발생");
    	  e.printStackTrace();
    	  responseData = null;
    	  tmpLongResponseData=null;
    	  return TOKEN_E_UNKNOWN;
      }
      // Success means a complete exchange; the status words still have to be checked by the
      // caller.
      return TOKEN_S_SUCCESS;
   }
   
   /**
    * SW12값 추출
    * @return 보안토큰 SW12응답값
	* @see SecurityToken#getSW12()
    */
   public String getSW12()
   {
	   // Builds a display string of the last status for error messages.
	   try
	   {
		   if(RAPDU_SW12==null)
		   { return ""; }
          
		   // SW1 0x00 (nothing received) and 0x90 (success) both give an empty string, so only
		   // failures are shown.
		   if(RAPDU_SW12[0] == (byte)0x00 || RAPDU_SW12[0] == (byte)0x90 )
		   { return ""; }
          
		   // Wraps the upper-case hex text of both status bytes in "[SW12:...]".
		   return "[SW12:"+mConverter.HexToString(RAPDU_SW12,0,RAPDU_SW12.length).toUpperCase()+"]";
		      
	   }
	   catch ( Exception e )
	   { }
	   
	   return "";
   }
}
