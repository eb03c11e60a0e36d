/*
 * Connects an app to an NFC security token and runs token commands for it. A TokenControl wraps
 * one SecurityToken bound to an IsoDep tag. Connect selects the applet and loads token
 * information. Transmit sends each request Bundle, by its upper-cased REQUEST_ACTION string, to a
 * private handler that checks the inputs, issues the token commands and writes RESULT_CODE,
 * ERROR_MESSAGE and result fields into the response Bundle. Result codes are SecurityToken short
 * codes printed as four upper-case hex digits, with "0000" for success. Handlers share
 * mToken.tokenInfo: they read limits such as PIN lengths and the slot count from it, and the key
 * and certificate handlers also update its createdKeyIndex reservation table, which GetNewKeyIndex
 * reads.
 */
package kr.or.alvivik.mobiletoken_lib.device_control;

import android.nfc.tech.IsoDep;
import android.os.Bundle;

import java.util.Arrays;

import kr.or.alvivik.crypto.HSMCrypt;
import kr.or.alvivik.crypto.HSMCryptException;
import kr.or.alvivik.mobiletoken_lib.util.DataConverter;
import kr.or.alvivik.mobiletoken_lib.util.LibLog;
import kr.or.alvivik.smartcard.SecurityToken;

/**
 * No synchronisation is done here. All calls share one mToken and its tokenInfo, and several
 * handlers issue a sequence of token commands (a file selection or crypto initialisation first,
 * then the data command). Calls from two threads could therefore interleave those sequences, so
 * each request should finish before the next one starts.
 */
public class TokenControl
{
    /**
     * Log tag taken from the simple class name, so every LibLog line written by this class carries
     * the same label.
     */
    private final String TAG = TokenControl.class.getSimpleName();

    //////////////////////////////////////////////////////////////////////////////////////
    // Token Control Version
    //////////////////////////////////////////////////////////////////////////////////////
    private static final String API_VERSION = "1.8";


    //////////////////////////////////////////////////////////////////////////////////////
    // Security Token Class
    private SecurityToken mToken;

    //////////////////////////////////////////////////////////////////////////////////////
    // Utility Class
    private DataConverter       mConverter = new DataConverter();

    ///////////////////////////////////////////////////////////////////////////
    // KEY size
    public static final int     PRIVATEKEY_SIZE = 642;
    /**
     * Fixed buffer sizes for assembled keys. 642 is a 2-byte header plus five 128-byte CRT parts
     * (2 + 5 × 128 = 642), the largest layout storePrivateKey builds. 262 is a 2-byte header, a
     * 256-byte modulus and a 4-byte exponent (2 + 256 + 4), the largest layout storePublicKey
     * builds. Smaller keys leave the tail of the buffer as zeros.
     */
    public static final int     PUBLICKEY_SIZE = 262;

    ///////////////////////////////////////////////////////////////////////////
    // NFC public constructor
    public TokenControl(IsoDep isoDep)
    {
        LibLog.i(TAG, "##### NFC 보안토큰 제어 객체 생성 및 초기화 #####");

        // The token object is created for the NFC device type and bound to the given IsoDep.
        // Applet selection and reading token information are left to Connect.
        mToken = new SecurityToken(SecurityToken.TokenDeviceType.NFC);
        mToken.SetCard(isoDep);
    } // end TokenControl();

    ///////////////////////////////////////////////////////////////////////////
    // TokenControl Version 확인
    public String GetVersion()
    {
        // Returns the wrapper's own fixed version string; it does not depend on the connected
        // token.
        return API_VERSION;
    } // end GetVersion()

    ///////////////////////////////////////////////////////////////////////////
    // NFC가 연결된 후 앱에서 연결(Connect) 호출시 처리
    public boolean Connect()
    {
        // Runs the sequence reset info → ConnectCard → SelectApplet → GetTokenInfo and stops at
        // the first step that fails. Only when every step succeeds does it return true. Any
        // exception, including one thrown by the reset, is logged and turned into false, so
        // callers see only the boolean and never the token's error code.
        LibLog.i(TAG, "##### 보안토큰 연결(Connect) #####");
        try
        {
            // IssuerCode, 최대 인증서 사용가능 개수, 각종 설정값 정보 초기화
            mToken.tokenInfo.InitTokenInfo();

            // A failed card connection returns false at once, without the error log the two later
            // steps write. Applet selection and info reading are not tried.
            if(mToken.ConnectCard() == false)
            {
                return false;
            } // end if(mToken.ConnectCard() == false)

            // Seeded with the unknown-error code, but SelectApplet's result replaces it right
            // away.
            short                       iRet = SecurityToken.TOKEN_E_UNKNOWN;

            // 보안토큰 애플릿 선택
            iRet = mToken.SelectApplet();
            // Token calls report success as 0 and any other short as an error code. This overload
            // only logs the failure; the code itself is dropped.
            if( iRet != 0)
            {
                LibLog.e(TAG, "!!!! NFC 보안토큰 연결후 보안토큰 애플릿 선택시 오류 발생");
                return false;
            } // end if(iRet != 0)

            // 보안토큰 기본정보 조회
            iRet = mToken.GetTokenInfo();

            // The info-reading result alone decides the return value. A non-zero code is logged as
            // a failure and not passed on.
            if(iRet == 0)
            {
                return true;
            } // end if(iRet == 0)

            LibLog.e(TAG, "!!!! NFC 보안토큰 연결후 보안토큰 기본정보 조회시 오류 발생");
            return false;
        } // end try
        catch (Exception e2)
        {
            LibLog.e(TAG, "!!!! 보안토큰 연결 처리중 오류 발생");
            // The stack trace goes to standard error and the caller gets false.
            e2.printStackTrace();
            return false;
        } // end catch(Exception e2)
    } // Connect()

    ///////////////////////////////////////////////////////////////////////////
    // NFC가 연결된 후 앱에서 연결(Connect) 호출시 처리
    public boolean Connect(Bundle responseBundle)
    {
        // Same sequence as Connect(), but the outcome goes into responseBundle under ERROR_CODE
        // and ERROR_MESSAGE (not the RESULT_CODE key Transmit uses), so the app can see why the
        // connection failed. The success pair is written first and later failures overwrite it, so
        // a true return leaves "0000" and the success text in place.
        LibLog.i(TAG, "##### 보안토큰 연결(Connect) #####");
        try
        {
            // The success code and message are written first. Each failure path below overwrites
            // them.
            responseBundle.putString("ERROR_CODE", "0000");
            responseBundle.putString("ERROR_MESSAGE", "연결성공" );

            // IssuerCode, 최대 인증서 사용가능 개수, 각종 설정값 정보 초기화
            mToken.tokenInfo.InitTokenInfo();

            // A card that can't be connected is reported as 0FC3, as the catch below does.
            if(mToken.ConnectCard() == false)
            {
                // %04x zero-pads the short code to four hex digits and toUpperCase makes the
                // letters capital; for example a code of 255 becomes "00FF". For a negative short,
                // Java's formatter prints the value plus 2^16, so -1 becomes "FFFF".
                responseBundle.putString("ERROR_CODE", String.format("%04x", SecurityToken.TOKEN_E_SCARD_COMM_ERROR).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "보안토큰 연결중 통신오류 발생");
                return false;
            } // end if(mToken.ConnectCard() == false)

            short                       iRet = SecurityToken.TOKEN_E_UNKNOWN;

            // 보안토큰 애플릿 선택
            iRet = mToken.SelectApplet();
            if( iRet != 0)
            {
                LibLog.e(TAG, "!!!! NFC 보안토큰 연결후 보안토큰 애플릿 선택시 오류 발생");
                // The applet selection code is reported unchanged. getDetailErrorMessage may then
                // replace this generic text with one specific to the code, followed by the token's
                // SW12 text.
                responseBundle.putString("ERROR_CODE", String.format("%04x", iRet).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "NFC 보안토큰 연결후 보안토큰 애플릿 선택시 오류 발생");
                getDetailErrorMessage(iRet, responseBundle);
                return false;
            } // end if(iRet != 0)

            // 보안토큰 기본정보 조회
            iRet = mToken.GetTokenInfo();

            if(iRet == 0)
            {
                return true;
            } // end if(iRet == 0)

            LibLog.e(TAG, "!!!! NFC 보안토큰 연결후 보안토큰 기본정보 조회시 오류 발생");
            // This failure keeps the generic message; getDetailErrorMessage is not called on this
            // path, so no SW12 text is added.
            responseBundle.putString("ERROR_CODE", String.format("%04x", iRet).toUpperCase());
            responseBundle.putString("ERROR_MESSAGE", "NFC 보안토큰 연결후 보안토큰 기본정보 조회시 오류 발생");
            return false;
        } // end try
        catch (Exception e2)
        {
            LibLog.e(TAG, "!!!! 보안토큰 연결 처리중 오류 발생");
            // An exception is reported with the same communication-error code and text as a failed
            // ConnectCard, so the app cannot tell the two apart from the Bundle alone.
            responseBundle.putString("ERROR_CODE", String.format("%04x", SecurityToken.TOKEN_E_SCARD_COMM_ERROR).toUpperCase());
            responseBundle.putString("ERROR_MESSAGE", "보안토큰 연결중 통신오류 발생");
            e2.printStackTrace();
            return false;
        } // end catch(Exception e2)
    } // Connect()

    ///////////////////////////////////////////////////////////////////////////
    // NFC가 분리되고 앱에서 연결해제(Disconnect) 호출시 처리
    public boolean Disconnect()
    {
        LibLog.i(TAG, "##### 보안토큰 연결해제(Disconnect) #####");
        try
        {
            // Disconnects first and then resets the cached token information. An exception in
            // either step is logged and returns false. An exception thrown by DisconnectCard also
            // skips the reset, so the old information stays in tokenInfo.
            mToken.DisconnectCard();

            // IssuerCode, 최대 인증서 사용가능 개수, 각종 설정값 정보 초기화
            mToken.tokenInfo.InitTokenInfo();
            return true;
        } // end try
        catch (Exception e2)
        {
            LibLog.e(TAG, "!!!! 보안토큰 연결해제 처리중 오류 발생");
            e2.printStackTrace();
            return false;
        } // end catch(Exception e2)
    } // Disconnect()

    ///////////////////////////////////////////////////////////////////////////
    // 앱에서 보안토큰 명령수행 요청시 처리
    public void Transmit(Bundle requestBundle, Bundle responseBundle)
    {
        // Entry point for every token command. It normalises REQUEST_ACTION, checks the link,
        // writes a default failure into responseBundle, then calls the matching handler, which
        // overwrites those fields. Every path after the action is read writes RESPONSE_ACTION with
        // the normalised action. A missing or unknown action gets "0E02" with the
        // unsupported-function text.
        LibLog.i(TAG, "##### 보안토큰 명령 수행 요청(Transmit) #####");

        String      mRequestAction = null;

        // 보안 토큰 명령 구분을 위한 코드 추출(REQUEST_ACTION 추출)
        mRequestAction = requestBundle.getString("REQUEST_ACTION");
        // A missing action becomes the empty string, so the equals checks below need no null test.
        // A present action is upper-cased, so "get_token_info" and "GET_TOKEN_INFO" reach the same
        // handler.
        if(mRequestAction == null)
        {
            mRequestAction = "";
        } // end if(mRequestAction == null)
        else
        {
            mRequestAction = mRequestAction.toUpperCase();
        } // end if(mRequestAction == null)else

        // The link check runs before the empty-action check, so a request without an action on a
        // lost link reports the no-token code rather than 0E02.
        try
        {
            // NFC 연결여부 확인
            if (mToken.isConnectedCard() == false)
            {
                // NFC 보안토큰 연결 유실 오류 시
                responseBundle.putString("RESPONSE_ACTION", mRequestAction);
                responseBundle.putString("RESULT_CODE",
                        String.format("%04x", SecurityToken.TOKEN_E_NO_TOKEN_AVAILABLE).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "보안토큰과 연결 해제 상태임");
                return;
            } // end if(mToken.isConnectedCard() == false)

            // 명령 누락시 처리
            if (mRequestAction.equals(""))
            {
                responseBundle.putString("RESPONSE_ACTION", "");
                responseBundle.putString("RESULT_CODE", "0E02");
                responseBundle.putString("ERROR_MESSAGE", "미지원 기능");
                return;
            } // end if(mRequestAction.equals(""))

            LibLog.i(TAG, "##### 요청 명령: " + mRequestAction);

            // 기본적으로 오류 처리를 한 후 각 명령별로 처리 결과에 따라 응답코드를 달리 할 수 있다
            // 즉, 기본적으로 오류를 보내고 정상적인 경우에 성공코드를 보낸다
            responseBundle.putString("RESPONSE_ACTION", mRequestAction);
            // The handlers' own catch blocks only log, so an exception inside a handler leaves
            // this unknown-error result in place. On success no handler resets ERROR_MESSAGE, so
            // this default text can sit next to a "0000" RESULT_CODE; RESULT_CODE is the field to
            // test.
            responseBundle.putString("RESULT_CODE",
                    String.format("%04x", SecurityToken.TOKEN_E_UNKNOWN).toUpperCase());
            responseBundle.putString("ERROR_MESSAGE", "알 수 없는 오류");

            // Each action name maps to one handler. The handler decides the final RESULT_CODE and
            // adds its result fields; the branch itself adds nothing.
            if (mRequestAction.equals("GET_TOKEN_INFO"))
            {
                getTokenInfo(requestBundle, responseBundle);
            } // end if(mRequestAction.equals("GET_TOKEN_INFO"))
            else if (mRequestAction.equals("GET_APPLET_CONTROL_INFO"))
            {
                getAppletControlInfo(requestBundle, responseBundle);
            } // end if(mRequestAction.equals("GET_APPLET_CONTROL_INFO"))
            else if (mRequestAction.equals("GET_KEY_PIN_STATUS"))
            {
                getKeyPinStatus(requestBundle, responseBundle);
            } // end if(mRequestAction.equals("GET_KEY_PIN_STATUS"))
            else if (mRequestAction.equals("VERIFY_PIN"))
            {
                verifyPin(requestBundle, responseBundle);
            } // end if(mRequestAction.equals("VERIFY_PIN"))
            else if (mRequestAction.equals("PUT_PIN"))
            {
                putPin(requestBundle, responseBundle);
            } // end if(mRequestAction.equals("PUT_PIN"))
            else if (mRequestAction.equals("GET_CHALLENGE"))
            {
                getChallenge(requestBundle, responseBundle);
            } // end if(mRequestAction.equals("GET_CHALLENGE"))
            else if (mRequestAction.equals("MUTUAL_AUTHENTICATE"))
            {
                mutualAuthenticate(requestBundle, responseBundle);
            } // end if(mRequestAction.equals("MUTUAL_AUTHENTICATE"))
            else if (mRequestAction.equals("GET_CERTIFICATE_LIST"))
            {
                getCertificateList(requestBundle, responseBundle);
            } // end if(mRequestAction.equals("GET_CERTIFICATE_LIST"))
            else if (mRequestAction.equals("GET_CERTIFICATE"))
            {
                getCertificate(requestBundle, responseBundle);
            } // end if(mRequestAction.equals("GET_CERTIFICATE"))
            else if (mRequestAction.equals("GET_CERTIFICATE_R"))
            {
                getCertificateR(requestBundle, responseBundle);
            } // end if(mRequestAction.equals("GET_CERTIFICATE_R"))
            else if (mRequestAction.equals("GET_KEY_LENGTH"))
            {
                getKeyLength(requestBundle, responseBundle);
            } // end if(mRequestAction.equals("GET_KEY_LENGTH"))
            else if (mRequestAction.equals("GENERATE_SIGNATURE"))
            {
                generateSignature(requestBundle, responseBundle);
            } // end if(mRequestAction.equals("GENERATE_SIGNATURE"))
            else if (mRequestAction.equals("DECRYPT"))
            {
                decrypt(requestBundle, responseBundle);
            } // end if(mRequestAction.equals("DECRYPT"))
            else if (mRequestAction.equals("GENERATE_KEY_PAIR"))
            {
                generateKeyPair(requestBundle, responseBundle);
            } // end if(mRequestAction.equals("GENERATE_KEY_PAIR"))
            else if (mRequestAction.equals("STORE_PRIVATE_KEY"))
            {
                storePrivateKey(requestBundle, responseBundle);
            } // end if(mRequestAction.equals("STORE_PRIVATE_KEY"))
            else if (mRequestAction.equals("STORE_PUBLIC_KEY"))
            {
                storePublicKey(requestBundle, responseBundle);
            } // end if(mRequestAction.equals("STORE_PUBLIC_KEY"))
            else if (mRequestAction.equals("PUSH_CERTIFICATE"))
            {
                pushCertificate(requestBundle, responseBundle);
            } // end if(mRequestAction.equals("PUSH_CERTIFICATE"))
            else if (mRequestAction.equals("DELETE_CERTIFICATE"))
            {
                deleteCertificate(requestBundle, responseBundle);
            } // end if(mRequestAction.equals("DELETE_CERTIFICATE"))
            else if (mRequestAction.equals("PUT_CERTIFICATE_R"))
            {
                putCertificateR(requestBundle, responseBundle);
            } // end if(mRequestAction.equals("PUT_CERTIFICATE_R"))
            else if (mRequestAction.equals("SEND_APDU"))
            {
                sendAPDU(requestBundle, responseBundle);
            } // end if(mRequestAction.equals("SEND_APDU"))
            else
            {
                // Actions are matched only against the exact names above after upper-casing, so
                // anything else, including a name with extra spaces, ends here with 0E02.
                responseBundle.putString("RESPONSE_ACTION", mRequestAction);
                responseBundle.putString("RESULT_CODE", "0E02");
                responseBundle.putString("ERROR_MESSAGE", "미지원 기능");
                return;
            } // end if(mRequestAction.equals(...)) ~ else
        } // end try
        catch (Exception e2)
        {
            // Reached only by exceptions raised in this method itself, such as from
            // isConnectedCard, because each handler catches its own. The response is reset to the
            // unknown-error triple, replacing anything a handler had already written.
            LibLog.e(TAG, "!!!! 보안토큰 명령 수행중 오류 발생");
            e2.printStackTrace();

            // The action is echoed even on this path, so the app can always match a response to
            // its request.
            responseBundle.putString("RESPONSE_ACTION", mRequestAction);
            responseBundle.putString("RESULT_CODE",
                    String.format("%04x", SecurityToken.TOKEN_E_UNKNOWN).toUpperCase());
            responseBundle.putString("ERROR_MESSAGE", "알 수 없는 오류");
        } // end catch(Exception e2)

    } // end Transmit(Bundle requestBundle, Bundle responseBundle)

    // 보안토큰 오류코드 처리
    private void getDetailErrorMessage(short errCode, Bundle responseBundle)
    {
        // Replaces ERROR_MESSAGE with a code-specific text followed by the token's SW12 string,
        // for nine known codes. Any other code leaves the message the caller already wrote, which
        // in most callers already ends with SW12. getSW12 is read first, so if it throws, every
        // replacement is skipped and the failure is only logged.
        try
        {
            // 오류시 TokenMessage 명령수행 결과 가져오기
            String mTokenMessage = mToken.getSW12();

            // Each branch is a plain equality test against one constant, so the order of the
            // checks does not change the result. Only the first match writes.
            if (errCode == SecurityToken.TOKEN_E_NO_TOKEN_AVAILABLE)
            {
                // 사용 가능한 보안토큰이 존재하지 않음
                responseBundle.putString("ERROR_MESSAGE",
                        "사용 가능한 보안토큰이 존재하지 않음(NFC 보안토큰 재접촉)" + mTokenMessage);
            } // end if(errCode == SecurityToken.TOKEN_E_NO_TOKEN_AVAILABLE)
            else if (errCode == SecurityToken.TOKEN_E_TOKEN_LOST)
            {
                // 보안토큰과 NFC 통신문제 발생
                responseBundle.putString("ERROR_MESSAGE",
                        "보안토큰과 NFC 통신문제 발생(NFC 보안토큰 서비스 중지됨)" + mTokenMessage);
            } // end if(errCode == SecurityToken.TOKEN_E_TOKEN_LOST)
            else if (errCode == SecurityToken.TOKEN_E_SCARD_COMM_ERROR)
            {
                // 보안토큰과 통신문제 발생
                responseBundle.putString("ERROR_MESSAGE", "보안토큰과 통신문제 발생" + mTokenMessage);
            } // end if(errCode == SecurityToken.TOKEN_E_SCARD_COMM_ERROR)
            else if (errCode == SecurityToken.TOKEN_E_SCARD_CMD_FAIL)
            {
                // 보안토큰 내부명령 수행 실패
                responseBundle.putString("ERROR_MESSAGE", "보안토큰 내부명령 수행 실패" + mTokenMessage);
            } // end if(errCode == SecurityToken.TOKEN_E_SCARD_CMD_FAIL)
            else if (errCode == SecurityToken.TOKEN_E_NO_CERT)
            {
                // 인증서가 존재하지 않음
                responseBundle.putString("ERROR_MESSAGE", "인증서가 존재하지 않음" + mTokenMessage);
            } // end if(errCode == SecurityToken.TOKEN_E_NO_CERT)
            else if (errCode == SecurityToken.TOKEN_E_UNSUPPORTED_TOKEN)
            {
                // 미지원 보안토큰
                responseBundle.putString("ERROR_MESSAGE", "미지원 보안토큰" + mTokenMessage);
            } // end if(errCode == SecurityToken.TOKEN_E_UNSUPPORTED_TOKEN)
            else if (errCode == SecurityToken.TOKEN_E_VERIFY_PIN_FAIL)
            {
                // PIN 인증 실패
                responseBundle.putString("ERROR_MESSAGE", "PIN 인증 실패" + mTokenMessage);
            } // end if(errCode == SecurityToken.TOKEN_E_VERIFY_PIN_FAIL)
            else if (errCode == SecurityToken.TOKEN_E_SECURITY_NOT_SATISFY)
            {
                // Security 조건(PIN 인증, 상호인증 등) 불충족
                responseBundle.putString("ERROR_MESSAGE",
                        "Security 조건(PIN 인증, 상호인증 등) 불충족" + mTokenMessage);
            } // end if(errCode == SecurityToken.TOKEN_E_SECURITY_NOT_SATISFY)
            else if (errCode == SecurityToken.TOKEN_E_PIN_BLOCK)
            {
                // PIN 인증 오류로 인한 보안토큰 잠김
                responseBundle.putString("ERROR_MESSAGE", "PIN 인증 오류로 인한 보안토큰 잠김" + mTokenMessage);
            } // end if(errCode == SecurityToken.TOKEN_E_PIN_BLOCK)
        } // end try
        catch (Exception e)
        {
            // Errors while building the message are swallowed, so the caller's generic message and
            // its RESULT_CODE stay as they were.
            LibLog.e(TAG, "!!!! 에러 메시지 처리중 오류 발생");
            e.printStackTrace();
        } // end catch(Exception e)
    } // end private void getDetailErrorMessage(short errCode, Bundle responseBundle)

    ///////////////////////////////////////////////////////////////////////////
    // 토큰 기본 정보 확인 명령 수행
    private void getTokenInfo(Bundle requestBundle, Bundle responseBundle)
    {
        // Copies identification fields from mToken.tokenInfo into the response without sending a
        // token command. The values are whatever tokenInfo holds at that moment. Byte arrays are
        // stored as they are and the PIN limits as ints. If any array field is null, its hex
        // logging throws before RESULT_CODE is written.
        try
        {
            //////////////////////////////////////////////////
            // LABEL
            responseBundle.putByteArray("LABEL", mToken.tokenInfo.tokenLabel);
            // ##### LOG
            LibLog.d(TAG, "## LABEL:" + mConverter.HexToString(mToken.tokenInfo.tokenLabel, 0, mToken.tokenInfo.tokenLabel.length));
            //////////////////////////////////////////////////
            // MANUFACTURER_ID
            responseBundle.putByteArray("MANUFACTURER_ID", mToken.tokenInfo.manufacturerID);
            // ##### LOG
            LibLog.d(TAG, "## MANUFACTURER_ID:" + mConverter.HexToString(mToken.tokenInfo.manufacturerID, 0, mToken.tokenInfo.manufacturerID.length));
            //////////////////////////////////////////////////
            // MODEL
            responseBundle.putByteArray("MODEL", mToken.tokenInfo.tokenModel);
            // ##### LOG
            LibLog.d(TAG, "## MODEL:" + mConverter.HexToString(mToken.tokenInfo.tokenModel, 0, mToken.tokenInfo.tokenModel.length));
            //////////////////////////////////////////////////
            // CSN
            responseBundle.putByteArray("CSN", mToken.tokenInfo.tokenSerialNumber);
            // ##### LOG
            LibLog.d(TAG, "## CSN:" + mConverter.HexToString(mToken.tokenInfo.tokenSerialNumber, 0, mToken.tokenInfo.tokenSerialNumber.length));
            //////////////////////////////////////////////////
            // MAX_PIN_LENGTH
            responseBundle.putInt("MAX_PIN_LENGTH", mToken.tokenInfo.maxPinLen);
            // ##### LOG
            LibLog.d(TAG, "## MAX_PIN_LENGTH:" + mToken.tokenInfo.maxPinLen);
            //////////////////////////////////////////////////
            // MIN_PIN_LENGTH
            responseBundle.putInt("MIN_PIN_LENGTH", mToken.tokenInfo.minPinLen);
            // ##### LOG
            LibLog.d(TAG, "## MIN_PIN_LENGTH:" + mToken.tokenInfo.minPinLen);
            //////////////////////////////////////////////////
            // HW_VER
            responseBundle.putByteArray("HW_VER", mToken.tokenInfo.hwVersion);
            // ##### LOG
            LibLog.d(TAG, "## HW_VER:" + mConverter.HexToString(mToken.tokenInfo.hwVersion, 0, mToken.tokenInfo.hwVersion.length));
            //////////////////////////////////////////////////
            // FW_VER
            responseBundle.putByteArray("FW_VER", mToken.tokenInfo.fwVersion);
            // ##### LOG
            LibLog.d(TAG, "## FW_VER:" + mConverter.HexToString(mToken.tokenInfo.fwVersion, 0, mToken.tokenInfo.fwVersion.length));

            // Success is written last, so an exception on any earlier line leaves Transmit's
            // unknown-error code in the response.
            responseBundle.putString("RESULT_CODE", "0000");
        } // end try
        catch (Exception e2)
        {
            LibLog.e(TAG, "!!!! 보안토큰 기본정보 조회중 오류 발생");
            // Only logged. The unknown-error default from Transmit remains the reported result.
            e2.printStackTrace();
        } // end catch(Exception e2)
    } // end private void getTokenInfo(Bundle requestBundle, Bundle responseBundle)

    ///////////////////////////////////////////////////////////////////////////
    // 보안토큰 애플릿 제어정보 확인 명령 수행
    private void getAppletControlInfo(Bundle requestBundle, Bundle responseBundle)
    {
        // Same pattern for the applet control values: the issuer code array, the spec version
        // byte, the certificate slot count and three single-byte settings. The settings are logged
        // as two hex digits with %02x and stored as raw bytes.
        try
        {
            //////////////////////////////////////////////////
            // ISSUER_CODE
            responseBundle.putByteArray("ISSUER_CODE", mToken.tokenInfo.issuerCode);
            // ##### LOG
            LibLog.d(TAG, "## ISSUER_CODE:" + mConverter.HexToString(mToken.tokenInfo.issuerCode, 0, mToken.tokenInfo.issuerCode.length));
            //////////////////////////////////////////////////
            // VERSION
            responseBundle.putByte("VERSION", mToken.tokenInfo.tokenSpecVersion);
            // ##### LOG
            LibLog.d(TAG, "## VERSION:" + mToken.tokenInfo.tokenSpecVersion);
            //////////////////////////////////////////////////
            // CERT_MAX_COUNT
            responseBundle.putInt("CERT_MAX_COUNT", mToken.tokenInfo.maxCertificates);
            // ##### LOG
            LibLog.d(TAG, "## CERT_MAX_COUNT:" + mToken.tokenInfo.maxCertificates);
            //////////////////////////////////////////////////
            // SUPPORT_FUNCTION
            responseBundle.putByte("SUPPORT_FUNCTION", mToken.tokenInfo.tokenKeyFeature);
            // ##### LOG
            LibLog.d(TAG, "## SUPPORT_FUNCTION:" + String.format("%02x", mToken.tokenInfo.tokenKeyFeature));
            //////////////////////////////////////////////////
            // USER_AUTH_MODE
            responseBundle.putByte("USER_AUTH_MODE", mToken.tokenInfo.authType);
            // ##### LOG
            LibLog.d(TAG, "## USER_AUTH_MODE:" + String.format("%02x", mToken.tokenInfo.authType));
            //////////////////////////////////////////////////
            // CRYPTO_ALG
            responseBundle.putByte("CRYPTO_ALG", mToken.tokenInfo.cryptoAlgorithm);
            // ##### LOG
            LibLog.d(TAG, "## CRYPTO_ALG:" + String.format("%02x", mToken.tokenInfo.cryptoAlgorithm));

            // Written after all fields, so an exception on any earlier line leaves the
            // unknown-error default.
            responseBundle.putString("RESULT_CODE", "0000");
        } // end try
        catch (Exception e2)
        {
            LibLog.e(TAG, "!!!! 보안토큰 애플릿 제어정보 조회중 오류 발생");
            e2.printStackTrace();
        } // end catch(Exception e2)
    } // end private void getAppletControlInfo(Bundle requestBundle, Bundle responseBundle)

    ///////////////////////////////////////////////////////////////////////////
    // 발행기관의 키 및 PIN 상태 조회 명령 수행
    private void getKeyPinStatus(Bundle requestBundle, Bundle responseBundle)
    {
        try
        {
            // The token returns its status in a single byte. The result code is written before
            // branching, so the app gets the token's code on both success and failure.
            short           iRet = SecurityToken.TOKEN_E_UNKNOWN;
            byte[]          outKeyPinStatus = new byte[1];

            iRet = mToken.GetIssueKeyAndPinStatus(outKeyPinStatus);
            responseBundle.putString("RESULT_CODE", String.format("%04x", iRet).toUpperCase());
            if(iRet != 0)
            {
                // SW12 is appended to the generic text first. getDetailErrorMessage then replaces
                // the whole message for the codes it knows, so the generic text only remains for
                // other codes.
                responseBundle.putString("ERROR_MESSAGE", "발행기관 키 및 PIN 상태 조회 실패"+ mToken.getSW12());
                getDetailErrorMessage(iRet, responseBundle);
            } // end if(iRet != 0)
            else
            {
                // ##### LOG
                LibLog.d(TAG, "## "+"발행기관 키 및 PIN 상태 정보:" + mConverter.HexToString(outKeyPinStatus, 0, outKeyPinStatus.length));

                // Each flag is isolated by masking and scaled to 0 or 1. (b & 0x80) / 0x80 is 1
                // only when bit 7 is set, (b & 0x10) / 0x10 tests bit 4, and b & 0x01 tests bit 0.
                // For a status byte of 0x91 all three flags are 1; for 0x10 only PIN_INIT_STATUS
                // is 1. Masking works on the sign-extended int, but each mask keeps only its own
                // bit.
                responseBundle.putInt("ISSUER_KEY_STATUS", (outKeyPinStatus[0] & 0x80) / 0x80);
                responseBundle.putInt("PIN_INIT_STATUS", (outKeyPinStatus[0] & 0x10) / 0x10);
                responseBundle.putInt("PIN_VERIFY_STATUS", outKeyPinStatus[0] & 0x01);
            } // end if(iRet != 0)else
        } // end try
        catch (Exception e2)
        {
            LibLog.e(TAG, "!!!! 발행기관 키 및 PIN 상태 조회중 오류 발생");
            e2.printStackTrace();
        } // end catch(Exception e2)
    } // end private void getKeyPinStatus(Bundle requestBundle, Bundle responseBundle)

    ///////////////////////////////////////////////////////////////////////////
    // PIN 인증 명령 수행
    private void verifyPin(Bundle requestBundle, Bundle responseBundle)
    {
        try
        {
            byte[]          inPIN;
            byte[]          outRetryCount;

            // containsKey only proves the key exists. If the value is not a byte array, or is
            // null, getByteArray returns null and the length read below throws into the catch,
            // leaving the unknown-error default.
            if(requestBundle.containsKey("PIN") == false)
            {
                LibLog.e(TAG, "!!!! PIN 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "PIN 입력 오류");
                return;
            } // end if(requestBundle.containsKey("PIN") == false)

            inPIN = requestBundle.getByteArray("PIN");
            // ##### LOG
            LibLog.d(TAG, "## Pin Length: " + inPIN.length);

            // Both bounds are inclusive and come from tokenInfo. With limits 6 and 16, a PIN of 6
            // or 16 bytes passes and one of 5 or 17 bytes is rejected before any token command is
            // sent.
            if(inPIN.length < mToken.tokenInfo.minPinLen || inPIN.length > mToken.tokenInfo.maxPinLen)
            {
                LibLog.e(TAG, "!!!! PIN 입력범위 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "PIN 길이 입력 오류(최소 6자 이상, 최대 16자 이하 입력");
                return;
            } // end if(inPIN.length < mToken.tokenInfo.minPinLen || inPIN.length > mToken.tokenInfo.maxPinLen)

            short           iRet = SecurityToken.TOKEN_E_UNKNOWN;

            // One-byte buffer that receives the remaining retry count, which is reported only when
            // verification fails.
            outRetryCount = new byte[1];

            iRet = mToken.VerifyPIN(inPIN, outRetryCount);
            responseBundle.putString("RESULT_CODE", String.format("%04x", iRet).toUpperCase());
            // Only a failure adds RETRY_COUNT, read from the first byte. On success the response
            // carries just "0000" and the retry byte is not reported.
            if(iRet != 0)
            {
                // ##### LOG
                LibLog.d(TAG, "## 남은 재시도 횟수:" + outRetryCount[0]);

                responseBundle.putInt("RETRY_COUNT", outRetryCount[0]);
                responseBundle.putString("ERROR_MESSAGE", "PIN 인증 실패"+ mToken.getSW12());
                getDetailErrorMessage(iRet, responseBundle);
            } // end if(iRet != 0)
        } // end try
        catch (Exception e2)
        {
            LibLog.e(TAG, "!!!! PIN 인증 처리중 오류 발생");
            e2.printStackTrace();
        } // end catch(Exception e2)
    } // end private void verifyPin(Bundle requestBundle, Bundle responseBundle)

    ///////////////////////////////////////////////////////////////////////////
    // PIN 변경 명령 수행
    private void putPin(Bundle requestBundle, Bundle responseBundle)
    {
        try
        {
            byte[]          inPIN;

            // Checks match verifyPin: the key must exist, and the same inclusive tokenInfo length
            // window applies to the new PIN.
            if(requestBundle.containsKey("PIN") == false)
            {
                LibLog.e(TAG, "!!!! PIN 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "PIN 입력 오류");
                return;
            } // end if(requestBundle.containsKey("PIN") == false)

            inPIN = requestBundle.getByteArray("PIN");

            if(inPIN.length < mToken.tokenInfo.minPinLen || inPIN.length > mToken.tokenInfo.maxPinLen)
            {
                LibLog.e(TAG, "!!!! PIN 입력범위 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "PIN 길이 입력 오류(최소 6자 이상, 최대 16자 이하 입력");

                return;
            } // end if(inPIN.length < mToken.tokenInfo.minPinLen || inPIN.length > mToken.tokenInfo.maxPinLen)

            short           iRet = SecurityToken.TOKEN_E_UNKNOWN;

            // PutPIN receives the checked bytes. A non-zero code adds the token's SW12 text and,
            // for the codes getDetailErrorMessage knows, a specific message.
            iRet = mToken.PutPIN(inPIN);
            responseBundle.putString("RESULT_CODE", String.format("%04x", iRet).toUpperCase());
            if(iRet != 0)
            {
                responseBundle.putString("ERROR_MESSAGE", "PIN 저장 실패"+ mToken.getSW12());
                getDetailErrorMessage(iRet, responseBundle);
            } // end if(iRet != 0)
        } // end try
        catch (Exception e2)
        {
            LibLog.e(TAG, "!!!! PIN 변경 처리중 오류 발생");
            e2.printStackTrace();
        } // end catch(Exception e2)
    } // end private void putPin(Bundle requestBundle, Bundle responseBundle)

    ///////////////////////////////////////////////////////////////////////////
    // 난수 생성 명령 수행
    private void getChallenge(Bundle requestBundle, Bundle responseBundle)
    {
        try
        {
            int             inRandomLength;
            byte            inPurpose;
            byte[]          outRandom;

            // Both keys are checked before either is read, because Bundle.getInt and getByte
            // return 0 for a missing key, and 0 would pass as purpose 0.
            if(requestBundle.containsKey("RANDOM_LENGTH") == false)
            {
                LibLog.e(TAG, "!!!! 난수 길이 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "난수 길이 입력 오류");
                return;
            } // end if(requestBundle.containsKey("RANDOM_LENGTH") == false)
            if(requestBundle.containsKey("RANDOM_PURPOSE") == false)
            {
                LibLog.e(TAG, "!!!! 난수 사용용도 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "난수 사용용도 입력 오류");
                return;
            } // end if(requestBundle.containsKey("RANDOM_PURPOSE") == false)

            inRandomLength = requestBundle.getInt("RANDOM_LENGTH");
            inPurpose = requestBundle.getByte("RANDOM_PURPOSE");

            // The allowed length depends on the purpose byte. Purpose 0 allows 1 to 256 bytes,
            // purpose 1 allows 1 to 32, and any other purpose is rejected. For example, 64 bytes
            // passes with purpose 0 but fails with purpose 1.
            if (inPurpose == 0)
            {
                if (inRandomLength < 1 || inRandomLength > 256)
                {
                    LibLog.e(TAG, "!!!! 난수 길이값 입력 오류");
                    responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                    responseBundle.putString("ERROR_MESSAGE", "난수 길이 입력 오류(난수길이는 1 ~ 256 범위 내에서 사용)");
                    return;
                } // end if(inRandomLength < 1 || inRandomLength > 256)
            } // end if(inPurpose == 0)
            else if (inPurpose == 1)
            {
                if (inRandomLength < 1 || inRandomLength > 32)
                {
                    LibLog.e(TAG, "!!!! 난수 길이값 입력 오류");
                    responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                    responseBundle.putString("ERROR_MESSAGE", "난수 길이 입력 오류(난수길이는 1 ~ 32 범위 내에서 사용)");
                    return;
                } // end if(inRandomLength < 1 || inRandomLength > 32)
            } // end if(inPurpose == 0)else if(inPurpose == 1)
            else
            {
                LibLog.e(TAG, "!!!! 난수 사용용도 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "난수 사용용도 입력 오류");

                return;
            } // end if(inPurpose == 0)else if(inPurpose == 1)else

            short           iRet = SecurityToken.TOKEN_E_UNKNOWN;

            // The out buffer is exactly the requested length, so RANDOM holds that many bytes and
            // no trimming is needed.
            outRandom = new byte[inRandomLength];
            // The purpose and length are passed on together; the token may apply its own limits,
            // and any error code it returns is reported unchanged.
            iRet = mToken.GetChallenge(inPurpose, inRandomLength, outRandom);
            responseBundle.putString("RESULT_CODE", String.format("%04x", iRet).toUpperCase());
            if (iRet != 0)
            {
                responseBundle.putString("ERROR_MESSAGE", "난수 생성 실패"+ mToken.getSW12());
                getDetailErrorMessage(iRet, responseBundle);
            } // end if(iRet != 0)
            else
            {
                responseBundle.putByteArray("RANDOM", outRandom);
            } // end if(iRet != 0)else
        } // end try
        catch (Exception e2)
        {
            LibLog.e(TAG, "!!!! 난수 생성중 오류 발생");
            e2.printStackTrace();
        } // end catch(Exception e2)
    } // end private void getChallenge(Bundle requestBundle, Bundle responseBundle)

    ///////////////////////////////////////////////////////////////////////////
    // 상호인증 명령 수행
    private void mutualAuthenticate(Bundle requestBundle, Bundle responseBundle)
    {
        try
        {
            byte[]          inIssuerEncData;

            // The issuer data must be present and exactly 32 bytes long. Shorter or longer input
            // is rejected with the invalid-parameter code before the token sees it.
            if(requestBundle.containsKey("ISSUER_ENC_DATA") == false)
            {
                LibLog.e(TAG, "!!!! 발행기관 암호화 데이터 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "발행기관 암호화 데이터 입력 오류");
                return;
            } // end if(requestBundle.containsKey("ISSUER_ENC_DATA") == false)

            inIssuerEncData = requestBundle.getByteArray("ISSUER_ENC_DATA");
            if(inIssuerEncData.length != 32)
            {
                LibLog.e(TAG, "!!!! 발행기관 암호화 데이터 길이 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "발행기관 암호화 데이터 길이 오류");
                return;
            } // end if(inIssuerEncData.length != 32)


            short               iRet = SecurityToken.TOKEN_E_UNKNOWN;
            // The token's answer goes into a fixed 4-byte buffer, which is returned as
            // TOKEN_ENC_DATA only on success.
            byte[]              outTokenEncData = new byte[4];

            iRet = mToken.MutualAuthenticate(inIssuerEncData, outTokenEncData);
            responseBundle.putString("RESULT_CODE", String.format("%04x", iRet).toUpperCase());
            if(iRet != 0)
            {
                responseBundle.putString("ERROR_MESSAGE", "상호인증 실패"+ mToken.getSW12());
                getDetailErrorMessage(iRet, responseBundle);
            } // end if(iRet != 0)
            else
            {
                responseBundle.putByteArray("TOKEN_ENC_DATA", outTokenEncData);
            } // end if(iRet != 0)else
        } // end try
        catch (Exception e2)
        {
            LibLog.e(TAG, "!!!! 상호인증 처리중 오류 발생");
            e2.printStackTrace();
        } // end catch(Exception e2)
    } // end private void mutualAuthenticate(Bundle requestBundle, Bundle responseBundle)

    ///////////////////////////////////////////////////////////////////////////
    // 인증서 발급목록 조회 명령 수행
    private void getCertificateList(Bundle requestBundle, Bundle responseBundle)
    {
        try
        {
            short               iRet = SecurityToken.TOKEN_E_UNKNOWN;
            // outCertificateList holds the certificate count in [0] and one type byte per slot in
            // [1] to [7]. outCertificateLength keeps one size per zero-based slot and stays 0 for
            // empty slots, because Java zero-fills new arrays.
            byte[]              outCertificateList = new byte[8];
            int[]               outCertificateLength = new int[7];

            iRet = mToken.GetCertificateList(outCertificateList);

            if (iRet == 0)
            {
                // 7개 위치를 돌면서 해당 위치의 인증서 유형을 조사하여 인증서가 있으면 크기 조회
                int[] tmpCertificateLength = new int[1];

                // Slot idx is zero-based while its type byte sits at list index idx + 1. A size is
                // fetched only for slots with a non-zero type. A failed size query stops the loop,
                // and its code becomes the reported result, so no partial list is returned.
                for (int idx = 0; idx < 7; ++idx)
                {
                    if (outCertificateList[1 + idx] != 0)
                    {
                        iRet = mToken.GetCertificateSize(idx, tmpCertificateLength);
                        if (iRet != 0)
                        {
                            break;
                        } // end if(iRet != 0)
                        outCertificateLength[idx] = tmpCertificateLength[0];
                    } // if (outCertificateList[1 + idx] != 0)
                } // end for(int idx = 0; idx < 7; ++idx)
            } // end if(iRet == 0)

            // The same code covers the list query and the size queries, whichever failed last.
            responseBundle.putString("RESULT_CODE", String.format("%04x", iRet).toUpperCase());
            if (iRet != 0)
            {
                responseBundle.putString("ERROR_MESSAGE", "인증서 목록 조회 실패"+ mToken.getSW12());
                getDetailErrorMessage(iRet, responseBundle);
            } // end if(iRet != 0)
            else
            {
                // LOG
                LibLog.d(TAG, "## 인증서 발급목록 정보:" + mConverter.HexToString(outCertificateList, 0, outCertificateList.length));
                // CERT_COUNT is the count byte widened to int. Each CERTn_TYPE and CERTn_LENGTH
                // pair describes slot n; for example, CERT3 comes from list byte 3 and length
                // entry 2.
                responseBundle.putInt("CERT_COUNT", outCertificateList[0]);
                responseBundle.putByte("CERT1_TYPE", outCertificateList[1]);
                responseBundle.putByte("CERT2_TYPE", outCertificateList[2]);
                responseBundle.putByte("CERT3_TYPE", outCertificateList[3]);
                responseBundle.putByte("CERT4_TYPE", outCertificateList[4]);
                responseBundle.putByte("CERT5_TYPE", outCertificateList[5]);
                responseBundle.putByte("CERT6_TYPE", outCertificateList[6]);
                responseBundle.putByte("CERT7_TYPE", outCertificateList[7]);
                responseBundle.putInt("CERT1_LENGTH", outCertificateLength[0]);
                responseBundle.putInt("CERT2_LENGTH", outCertificateLength[1]);
                responseBundle.putInt("CERT3_LENGTH", outCertificateLength[2]);
                responseBundle.putInt("CERT4_LENGTH", outCertificateLength[3]);
                responseBundle.putInt("CERT5_LENGTH", outCertificateLength[4]);
                responseBundle.putInt("CERT6_LENGTH", outCertificateLength[5]);
                responseBundle.putInt("CERT7_LENGTH", outCertificateLength[6]);
            } // end if(iRet != 0)else
        } // end try
        catch (Exception e2)
        {
            LibLog.e(TAG, "!!!! 인증서 발급목록 정보 조회중 오류 발생");
            e2.printStackTrace();
        } // end catch(Exception e2)
    } // end private void getCertificateList(Bundle requestBundle, Bundle responseBundle)

    ///////////////////////////////////////////////////////////////////////////
    // 인증서 조회 명령 수행
    private void getCertificate(Bundle requestBundle, Bundle responseBundle)
    {
        try
        {
            int             inCertificateIndex;
            byte[]          certificate;

            if(requestBundle.containsKey("CERTIFICATE_INDEX") == false)
            {
                LibLog.e(TAG, "!!!! 인증서 저장위치번호 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "인증서 저장위치번호 입력 오류");
                return;
            } // end if(requestBundle.containsKey("CERTIFICATE_INDEX") == false)

            inCertificateIndex = requestBundle.getInt("CERTIFICATE_INDEX");
            // The request uses 1-based slots, bounded by tokenInfo.maxCertificates inclusive. A
            // missing key gets the invalid-parameter code, while an out-of-range value gets the
            // separate invalid-index code. With 7 slots, 0 and 8 are rejected and 7 becomes
            // internal slot 6.
            if(inCertificateIndex < 1 || inCertificateIndex > mToken.tokenInfo.maxCertificates)
            {
                LibLog.e(TAG, "!!!! 인증서 저장위치번호 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_CERTKEY_IDX).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "인증서 저장위치번호 입력 오류");
                return;
            } // end if(inCertificateIndex < 1 || inCertificateIndex > mToken.tokenInfo.maxCertificates)
            inCertificateIndex--; // 토큰 내부의 저장위치번호는 0부터, 요청의 저장위치번호는 1부터 시작

            short               iRet = SecurityToken.TOKEN_E_UNKNOWN;
            // The certificate is read into a 4096-byte work buffer and later copied into an array
            // of exactly the size GetCertificateSize reported.
            byte[]              outCertificate = new byte[4096];
            int[]               outCertificateLength = new int[1];

            // 해당 위치번호의 인증서 사이즈 정보 조회
            iRet = mToken.GetCertificateSize(inCertificateIndex, outCertificateLength);
            // The steps run in the order size → select file → read data, and each runs only if the
            // previous one returned 0. The first failing code becomes RESULT_CODE.
            if(iRet == 0)
            {
                // ##### LOG
                LibLog.d(TAG, "## 인증서 크기: " + outCertificateLength[0]);

                // 인증서의 길이가 0이면 즉, 해당 위치번호에 인증서가 없다면 응답
                if(outCertificateLength[0] == 0)
                {
                    // A stored size of 0 marks an empty slot. It is reported as the no-certificate
                    // code without selecting or reading the file.
                    iRet = SecurityToken.TOKEN_E_NO_CERT;

                } // end if(outCertificateLength[0] == 0)
                else
                {
                    // 해당 인증서의 파일 선택
                    iRet = mToken.SelectCertificateFile(inCertificateIndex);
                    if(iRet == 0)
                    {
                        // 해당 위치번호의 인증서 조회
                        iRet = mToken.GetCertificateData(outCertificateLength[0], outCertificate);
                    } // end if(iRet == 0)
                } // end if(outCertificateLength[0] == 0) ~ else
            } // end if(iRet == 0)

            responseBundle.putString("RESULT_CODE", String.format("%04x", iRet).toUpperCase());
            if(iRet != 0)
            {
                responseBundle.putString("ERROR_MESSAGE", "인증서 조회 실패"+ mToken.getSW12());
                getDetailErrorMessage(iRet, responseBundle);
            } // end if(iRet != 0)
            else
            {
                // Copies only the first size bytes out of the work buffer, so CERTIFICATE carries
                // no trailing zeros. For a size of 1200, CERTIFICATE is exactly 1200 bytes.
                certificate = new byte[outCertificateLength[0]];
                System.arraycopy(outCertificate, 0, certificate, 0, outCertificateLength[0]);
                // #### LOG
                LibLog.d(TAG, "## 인증서 사이즈:" + outCertificateLength[0]);

                responseBundle.putByteArray("CERTIFICATE", certificate);
            } // end if(iRet != 0)else
        } // end try
        catch (Exception e2)
        {
            LibLog.e(TAG, "!!!! 인증서 조회중 오류 발생");
            e2.printStackTrace();
        } // end catch(Exception e2)
    } // end private void getCertificate(Bundle requestBundle, Bundle responseBundle)

    ///////////////////////////////////////////////////////////////////////////
    // 인증서 R값 조회 명령 수행
    private void getCertificateR(Bundle requestBundle, Bundle responseBundle)
    {
        try
        {
            int         inCertificateIndex;

            if(requestBundle.containsKey("CERTIFICATE_INDEX") == false)
            {
                LibLog.e(TAG, "!!!! 인증서 저장위치번호 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "인증서 저장위치번호 입력 오류");
                return;
            } // end if(requestBundle.containsKey("CERTIFICATE_INDEX") == false)

            inCertificateIndex = requestBundle.getInt("CERTIFICATE_INDEX");
            if(inCertificateIndex < 1 || inCertificateIndex > mToken.tokenInfo.maxCertificates)
            {
                LibLog.e(TAG, "!!!! 인증서 저장위치번호 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_CERTKEY_IDX).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "인증서 저장위치번호 입력 오류");
                return;
            } // end if(inCertificateIndex < 1 || inCertificateIndex > mToken.tokenInfo.maxCertificates)
            inCertificateIndex--; // 토큰 내부의 저장위치번호는 0부터, 요청의 저장위치번호는 1부터 시작

            short           iRet = SecurityToken.TOKEN_E_UNKNOWN;
            // Sized to SecurityToken.LENGTH_CERTIFICATE_R, the same length pushCertificate and
            // putCertificateR require on input.
            byte[]          outCertificateR = new byte[SecurityToken.LENGTH_CERTIFICATE_R];

            // 해당 인증서의 파일 선택
            iRet = mToken.SelectCertificateFile(inCertificateIndex);
            // The certificate file is selected before GetCertificateR is called, and the R value
            // is read only if selection succeeded. A selection failure's code is what gets
            // reported.
            if (iRet == 0)
            {
                // 해당 위치번호의 인증서의 R 값 조회
                iRet = mToken.GetCertificateR(inCertificateIndex, outCertificateR);
            } // end if(iRet == 0)


            responseBundle.putString("RESULT_CODE", String.format("%04x", iRet).toUpperCase());
            if (iRet != 0)
            {
                responseBundle.putString("ERROR_MESSAGE", "인증서 R값 조회 실패"+ mToken.getSW12());
                getDetailErrorMessage(iRet, responseBundle);
            } // end if(iRet != 0)
            else
            {
                // LOG
                LibLog.d(TAG, "## 인증서 R값:" + mConverter.HexToString(outCertificateR, 0, outCertificateR.length));
                responseBundle.putByteArray("CERTIFICATE_R", outCertificateR);
            } // end if(iRet != 0)else
        } // end try
        catch (Exception e2)
        {
            LibLog.e(TAG, "!!!! 인증서 R값 조회중 오류 발생");
            e2.printStackTrace();
        } // end catch(Exception e2)
    } // end private void getCertificateR(Bundle requestBundle, Bundle responseBundle)

    ///////////////////////////////////////////////////////////////////////////
    // 키 길이 조회 명령 수행
    private void getKeyLength(Bundle requestBundle, Bundle responseBundle)
    {
        try
        {
            int         inCertificateIndex;

            if(requestBundle.containsKey("CERTIFICATE_INDEX") == false)
            {
                LibLog.e(TAG, "!!!! 인증서 저장위치번호 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "인증서 저장위치번호 입력 오류");
                return;
            } // end if(requestBundle.containsKey("CERTIFICATE_INDEX") == false)

            inCertificateIndex = requestBundle.getInt("CERTIFICATE_INDEX");
            if(inCertificateIndex < 1 || inCertificateIndex > mToken.tokenInfo.maxCertificates)
            {
                LibLog.e(TAG, "!!!! 인증서 저장위치번호 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_CERTKEY_IDX).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "인증서 저장위치번호 입력 오류");
                return;
            } // end if(inCertificateIndex < 1 || inCertificateIndex > mToken.tokenInfo.maxCertificates)
            inCertificateIndex--; // 토큰 내부의 저장위치번호는 0부터, 요청의 저장위치번호는 1부터 시작

            short           iRet = SecurityToken.TOKEN_E_UNKNOWN;
            byte[]          outKeyLength = new byte[1];

            // The token returns one length byte for the zero-based slot. It is passed back
            // unchanged as KEY_LENGTH.
            iRet = mToken.GetPublicKeyLength(inCertificateIndex, outKeyLength);

            responseBundle.putString("RESULT_CODE", String.format("%04x", iRet).toUpperCase());
            if (iRet != 0)
            {
                responseBundle.putString("ERROR_MESSAGE", "키 길이 조회 실패"+ mToken.getSW12());
                getDetailErrorMessage(iRet, responseBundle);
                return;
            } // end if (iRet != 0)
            else
            {
                // LOG
                LibLog.d(TAG, "## 키 길이:" + mConverter.HexToString(outKeyLength, 0, outKeyLength.length));

                // The failure branch above returns explicitly, so this runs only when the query
                // returned 0.
                responseBundle.putByte("KEY_LENGTH", outKeyLength[0]);
            } // end if(iRet != 0)else

        } // end try
        catch (Exception e2)
        {
            LibLog.e(TAG, "!!!! 키 길이 조회중 오류 발생");
            e2.printStackTrace();
        }

    } // end private void getKeyLength(Bundle requestBundle, Bundle responseBundle)

    ///////////////////////////////////////////////////////////////////////////
    // 키 쌍 생성 명령 수행
    private void generateKeyPair(Bundle requestBundle, Bundle responseBundle)
    {
        try
        {
            byte                inKeyTypeLength;
            byte                inPurpose;

            // KEY_TYPE_LENGTH must be one of four codes. The low nibble selects the size (1 or 2).
            // The high nibble separates the 0x0_ codes from the 0x1_ codes, which storePrivateKey
            // treats as modulus/private-exponent keys and CRT keys respectively.
            if (requestBundle.containsKey("KEY_TYPE_LENGTH") == false)
            {
                LibLog.e(TAG, "!!!! 키종류 및 키길이 코드 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "키종류 및 키길이 코드 입력 오류");
                return;
            } // end if (requestBundle.containsKey("KEY_TYPE_LENGTH") == false)
            inKeyTypeLength = requestBundle.getByte("KEY_TYPE_LENGTH");
            if (inKeyTypeLength != 0x01
                    && inKeyTypeLength != 0x02
                    && inKeyTypeLength != 0x11
                    && inKeyTypeLength != 0x12)
            {
                LibLog.e(TAG, "!!!! 키종류 및 키길이 코드 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "키종류 및 키길이 코드 입력 오류");
                return;
            } // end if(inKeyTypeLength != 0x01 ~ 0x12)

            if (requestBundle.containsKey("PURPOSE") == false)
            {
                LibLog.e(TAG, "!!!! 키 생성 용도코드 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "키 생성 용도코드 입력 오류");
                return;
            } // end if(requestBundle.containsKey("PURPOSE") == false)
            // PURPOSE must be 1 or 2 and is passed to GetNewKeyIndex. There, purpose 1 needs at
            // least two free slots and purpose 2 needs one.
            inPurpose = requestBundle.getByte("PURPOSE");
            if (inPurpose != 1
                    && inPurpose != 2)
            {
                LibLog.e(TAG, "!!!! 키 생성 용도코드 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "키 생성 용도코드 입력 오류");
                return;
            } // end if(inPurpose != 1 && inPurpose != 2)

            short               iRet = SecurityToken.TOKEN_E_UNKNOWN;
            int                 keyIndex;
            byte[]              outModulus;
            byte[]              outExponent;

            // GetNewKeyIndex returns a 1-based slot number, 0 when no slot is available and -1
            // when the certificate list could not be read. These two values are mapped to the
            // exceed-count and command-failure codes respectively.
            keyIndex = GetNewKeyIndex(inPurpose);
            if(keyIndex == 0)
            {
                LibLog.e(TAG, "!!!! 키 생성 가능 개수 초과");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_EXCEED_MAXCOUNT).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "키 생성 가능 개수 초과");
                return;
            } // end if(keyIndex == 0)
            else if(keyIndex == -1)
            {
                LibLog.e(TAG, "!!!! 키 생성 가능 위치 조회 실패");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_SCARD_CMD_FAIL).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "키 생성 가능 위치 조회 실패"+ mToken.getSW12());
                getDetailErrorMessage(SecurityToken.TOKEN_E_SCARD_CMD_FAIL, responseBundle);
                return;
            } // end if(keyIndex == -1)else

            // The modulus buffer is the low nibble times 128 bytes: 0x01 and 0x11 give 128 bytes,
            // 0x02 and 0x12 give 256. The public exponent is collected in a fixed 4-byte buffer.
            outModulus = new byte[(inKeyTypeLength & 0x0F) * 128];
            outExponent = new byte[4];

            // 키 쌍 생성
            iRet = mToken.GenerateKeyPair(keyIndex, inKeyTypeLength, outModulus, outExponent);

            // Written before the success bookkeeping. A failure returns without reserving the
            // slot, so GetNewKeyIndex can hand the same slot out again.
            responseBundle.putString("RESULT_CODE", String.format("%04x", iRet).toUpperCase());
            if (iRet != 0)
            {
                responseBundle.putString("ERROR_MESSAGE", "키 쌍 생성 실패"+ mToken.getSW12());
                getDetailErrorMessage(iRet, responseBundle);
                return;
            } // end if(iRet != 0)

            // The new key's slot is reserved locally: the created-key count in [0] goes up by one
            // and the slot is marked 0xFF. GetNewKeyIndex then skips the slot and counts it
            // against free space, until pushCertificate stores a certificate there and clears the
            // mark.
            mToken.tokenInfo.createdKeyIndex[0]++;
            mToken.tokenInfo.createdKeyIndex[keyIndex] = (byte) 0xFF;

            // 정상 실행 시 앱으로 응답 시작
            // ##### LOG
            LibLog.d(TAG, "## Modulus:" + mConverter.HexToString(outModulus, 0, outModulus.length));
            LibLog.d(TAG, "## Public exponent:" + mConverter.HexToString(outExponent, 0, outExponent.length));
            LibLog.d(TAG, "## 공개키 위치번호:" + keyIndex);

            responseBundle.putByteArray("MODULUS", outModulus);
            responseBundle.putByteArray("EXPONENT", outExponent);
            // KEY_INDEX is the 1-based slot from GetNewKeyIndex, the form storePublicKey and
            // pushCertificate accept before they subtract one.
            responseBundle.putInt("KEY_INDEX", keyIndex);
        } // end try
        catch (Exception e2)
        {
            LibLog.e(TAG, "!!!! 키 쌍 생성중 오류 발생");
            e2.printStackTrace();
        } // end catch(Exception e2)
    } // end private void generateKeyPair(Bundle requestBundle, Bundle responseBundle)

    ///////////////////////////////////////////////////////////////////////////
    // 개인키 주입 명령 수행
    private void storePrivateKey(Bundle requestBundle, Bundle responseBundle)
    {
        try
        {
            byte            inKeyTypeLength;
            byte[]          inModulus = null;
            byte[]          inPrivateExponent = null;
            byte[]          inPrime1 = null;
            byte[]          inPrime2 = null;
            byte[]          inExponent1 = null;
            byte[]          inExponent2 = null;
            byte[]          inCoefficient = null;
            int             crtLength;

            // KEY_TYPE_LENGTH is checked against the same four codes as in generateKeyPair. The
            // code picks which key parts must be present below.
            if (requestBundle.containsKey("KEY_TYPE_LENGTH") == false)
            {
                LibLog.e(TAG, "!!!! 키종류 및 키길이 코드 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "키종류 및 키길이 코드 입력 오류");
                return;
            } // end if (requestBundle.containsKey("KEY_TYPE_LENGTH") == false)
            inKeyTypeLength = requestBundle.getByte("KEY_TYPE_LENGTH");
            if (inKeyTypeLength != 0x01
                    && inKeyTypeLength != 0x02
                    && inKeyTypeLength != 0x11
                    && inKeyTypeLength != 0x12)
            {
                LibLog.e(TAG, "!!!! 키종류 및 키길이 코드 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "키종류 및 키길이 코드 입력 오류");
                return;
            } // end if(inKeyTypeLength != 0x01 ~ 0x12)

            // KeyTypeLength가 0x01 이거나 0x02 이면 Modulus, Private exponent 값이 전송되어야 함
            crtLength = (inKeyTypeLength & 0x0f) * 64;
            // crtLength is the size of one CRT part. 0x01 and 0x11 give 64 bytes, 0x02 and 0x12
            // give 128. Every CRT part must be exactly crtLength bytes, and the modulus and private
            // exponent twice that; any other length gets 0F02.
            if(inKeyTypeLength == 0x01
                    || inKeyTypeLength == 0x02)
            {
                // Modulus/private-exponent form: each part must be exactly 2 × crtLength bytes,
                // which is 128 bytes each for 0x01 and 256 bytes each for 0x02. The CRT fields are
                // not read on this path.
                if (requestBundle.containsKey("MODULUS") == false)
                {
                    LibLog.e(TAG, "!!!! Modulus 입력 오류");
                    responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                    responseBundle.putString("ERROR_MESSAGE", "Modulus 입력 오류");
                    return;
                } // end if (requestBundle.containsKey("MODULUS") == false)
                inModulus = requestBundle.getByteArray("MODULUS");
                LibLog.e(TAG, mConverter.HexToString(inModulus, 0, inModulus.length));
                if (inModulus.length != crtLength * 2)
                {
                    LibLog.e(TAG, "!!!! Modulus 입력 오류");
                    responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                    responseBundle.putString("ERROR_MESSAGE", "Modulus 입력 오류");
                    return;
                } // end if (inModulus.length != crtLength * 2)
                if (requestBundle.containsKey("PRIVATE_EXPONENT") == false)
                {
                    LibLog.e(TAG, "!!!! Private exponent 입력 오류");
                    responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                    responseBundle.putString("ERROR_MESSAGE", "Private exponent 입력 오류");
                    return;
                } // end if (requestBundle.containsKey("PRIVATE_EXPONENT") == false)
                inPrivateExponent = requestBundle.getByteArray("PRIVATE_EXPONENT");
                LibLog.e(TAG, "!!! inPrivateExponent length: " + inPrivateExponent.length);
                if (inPrivateExponent.length != crtLength * 2)
                {
                    LibLog.e(TAG, "!!!! Private exponent 입력 오류");
                    responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                    responseBundle.putString("ERROR_MESSAGE", "Private exponent 입력 오류");
                    return;
                } // end if (inPrivateExponent.length != crtLength * 2)
            } // end if(inKeyTypeLength == 0x01 || inKeyTypeLength == 0x02)
            else if(inKeyTypeLength == 0x11
                    || inKeyTypeLength == 0x12)
            {
                // CRT form: the five parts are checked in the order prime 1, prime 2, exponent 1,
                // exponent 2, coefficient. The first missing or wrongly sized part is named in the
                // error message, and nothing reaches the token.
                if (requestBundle.containsKey("CRT_PRIME1") == false)
                {
                    LibLog.e(TAG, "!!!! Prime-1 입력 오류");
                    responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                    responseBundle.putString("ERROR_MESSAGE", "Prime-1 입력 오류");
                    return;
                } // end if (requestBundle.containsKey("CRT_PRIME1") == false)
                inPrime1 = requestBundle.getByteArray("CRT_PRIME1");
                LibLog.e(TAG, "!!! inPrime1 length: " + inPrime1.length);
                if (inPrime1.length != crtLength)
                {
                    LibLog.e(TAG, "!!!! Prime-1 입력 오류");
                    responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                    responseBundle.putString("ERROR_MESSAGE", "Prime-1 입력 오류");
                    return;
                } // end if (inPrime1.length != crtLength)
                if (requestBundle.containsKey("CRT_PRIME2") == false)
                {
                    LibLog.e(TAG, "!!!! Prime-2 입력 오류");
                    responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                    responseBundle.putString("ERROR_MESSAGE", "Prime-2 입력 오류");
                    return;
                } // end if (requestBundle.containsKey("CRT_PRIME2") == false)
                inPrime2 = requestBundle.getByteArray("CRT_PRIME2");
                LibLog.e(TAG, "!!! inPrime2 length: " + inPrime2.length);
                if (inPrime2.length != crtLength)
                {
                    LibLog.e(TAG, "!!!! Prime-2 입력 오류");
                    responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                    responseBundle.putString("ERROR_MESSAGE", "Prime-2 입력 오류");
                    return;
                } // end if (inPrime2.length != crtLength)
                if (requestBundle.containsKey("CRT_EXPONENT1") == false)
                {
                    LibLog.e(TAG, "!!!! Exponent-1 입력 오류");
                    responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                    responseBundle.putString("ERROR_MESSAGE", "Exponent-1 입력 오류");
                    return;
                } // end if (requestBundle.containsKey("CRT_EXPONENT1") == false)
                inExponent1 = requestBundle.getByteArray("CRT_EXPONENT1");
                LibLog.e(TAG, "!!! inExponent1 length: " + inExponent1.length);
                if (inExponent1.length != crtLength)
                {
                    LibLog.e(TAG, "!!!! Exponent-1 입력 오류");
                    responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                    responseBundle.putString("ERROR_MESSAGE", "Exponent-1 입력 오류");
                    return;
                } // end if (inExponent1.length != crtLength)
                if (requestBundle.containsKey("CRT_EXPONENT2") == false)
                {
                    LibLog.e(TAG, "!!!! Exponent-2 입력 오류");
                    responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                    responseBundle.putString("ERROR_MESSAGE", "Exponent-2 입력 오류");
                    return;
                } // end if (requestBundle.containsKey("CRT_EXPONENT2") == false)
                inExponent2 = requestBundle.getByteArray("CRT_EXPONENT2");
                LibLog.e(TAG, "!!! inExponent2 length: " + inExponent2.length);
                if (inExponent2.length != crtLength)
                {
                    LibLog.e(TAG, "!!!! Exponent-2 입력 오류");
                    responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                    responseBundle.putString("ERROR_MESSAGE", "Exponent-2 입력 오류");
                    return;
                } // end if (inExponent2.length != crtLength)
                if (requestBundle.containsKey("CRT_COEFFICIENT") == false)
                {
                    LibLog.e(TAG, "!!!! Coefficient 입력 오류");
                    responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                    responseBundle.putString("ERROR_MESSAGE", "Coefficient 입력 오류");
                    return;
                } // end if (requestBundle.containsKey("CRT_COEFFICIENT") == false)
                inCoefficient = requestBundle.getByteArray("CRT_COEFFICIENT");
                LibLog.e(TAG, "!!! inCoefficient length: " + inCoefficient.length);
                if (inCoefficient.length != crtLength)
                {
                    LibLog.e(TAG, "!!!! Coefficient 입력 오류");
                    responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                    responseBundle.putString("ERROR_MESSAGE", "Coefficient 입력 오류");
                    return;
                } // end if (inCoefficient.length != crtLength)
            } // end if(inKeyTypeLength == 0x11 || inKeyTypeLength == 0x12)

            short                           iRet = SecurityToken.TOKEN_E_UNKNOWN;
            int                             tmpKeyindex;

            // 개인키를 저장할 빈 공간 확인
            tmpKeyindex = GetNewKeyIndex((byte) 2);
            // Private keys always reserve with purpose 2, so one free slot is enough here. The 0
            // and -1 results are mapped as in generateKeyPair.
            if(tmpKeyindex == 0)
            {
                LibLog.e(TAG, "!!!! 키 저장 가능 개수 초과");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_EXCEED_MAXCOUNT).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "키 저장 가능 개수 초과");
                return;
            } // end if(tmpKeyindex == 0)
            else if(tmpKeyindex == -1)
            {
                LibLog.e(TAG, "!!!! 키 저장 위치 조회 실패");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_SCARD_CMD_FAIL).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "키 저장 위치 조회 실패"+ mToken.getSW12());
                getDetailErrorMessage(SecurityToken.TOKEN_E_SCARD_CMD_FAIL, responseBundle);
                return;
            } // end if(tmpKeyindex == -1)else

            // 개인키 암호화에 사용할 대칭키 준비
            HSMCrypt                        mCryptoSymm = null;
            // Filled on exactly one of the two paths below, then used to encrypt every chunk of
            // the private key.
            byte[]                          symmetricKey = null;

            // The high nibble of authType chooses where the encrypting key comes from. For 0x20, a
            // fresh 16-byte key is generated here, RSA-encrypted with the token's encryption
            // public key and loaded into the token. Any other value reuses mToken's session key.
            // For example, authType 0x21 masks to 0x20 and takes the first path.
            if( ( byte ) ( mToken.tokenInfo.authType & 0xf0 ) == 0x20 )
            {
                // 대칭키 암호화를 위한 공개키 조회
                iRet = mToken.GetPublicKeyForEncrypt();
                // The public key must be fetched before the symmetric key can be wrapped. A
                // failure here returns before any key material is generated or sent.
                if (iRet != 0)
                {
                    LibLog.e(TAG, "!!!! 대칭키 암호화를 위한 공개키 조회 실패");
                    responseBundle.putString("RESULT_CODE", String.format("%04x", iRet).toUpperCase());
                    responseBundle.putString("ERROR_MESSAGE", "대칭키 암호화를 위한 공개키 조회 실패" + mToken.getSW12());
                    getDetailErrorMessage(iRet, responseBundle);
                    return;
                } // end if(iRet != 0)

                HSMCrypt            mCryptoRSA;

                // In debug mode the HSMCrypt constructor gets an extra string argument. Either way
                // the result is an RSA engine, used here for random generation and for wrapping
                // the key.
                if (LibLog.isDebugMode())
                {
                    mCryptoRSA = new HSMCrypt(HSMCrypt.HSMCRYPT_ALG_RSA, "MTKCrypto");
                } // end if(LibLog.isDebugMode())
                else
                {
                    mCryptoRSA = new HSMCrypt(HSMCrypt.HSMCRYPT_ALG_RSA);
                } // end if(LibLog.isDebugMode())else

                byte []             encSymmetricKey;
                // 랜덤 16바이트
                symmetricKey = new byte[16];
                // Preallocated at 128 bytes but replaced by the array EncryptSymmKey returns, so
                // the length sent to the token is whatever that call produced.
                encSymmetricKey = new byte[128];
                try {
                    // Random generation and wrapping share one try block. A failure in either
                    // returns the unknown code with the exception message, or an empty message
                    // when the exception has none.
                    mCryptoRSA.generateRandom(symmetricKey, 0, symmetricKey.length);
                    encSymmetricKey = mCryptoRSA.EncryptSymmKey(symmetricKey, mToken.tokenInfo.pubKeyForEnc);
                } // end try
                catch (HSMCryptException e)
                {
                    LibLog.e(TAG, "!!!! 대칭키 암호화시 오류 발생");
                    responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_UNKNOWN).toUpperCase());
                    String emsg = e.getMessage();
                    if (emsg == null)
                    {
                        emsg = "";
                    } // end if(emsg == null)
                    responseBundle.putString("ERROR_MESSAGE", emsg);
                    return;
                } // end catch (HSMCryptException e)

                byte                inP2 = (byte) 0x88;
                // 대칭키 임시 저장 초기화
                iRet = mToken.InitializeCrypto(SecurityToken.INIT_RSA_DECRYPT, inP2);
                // The token is initialised in RSA-decrypt mode with P2 0x88. PerformCrypto then
                // sends the wrapped key with no output buffer, so nothing comes back to this
                // method. Either failure returns with the token's code and specific message.
                if (iRet != 0)
                {
                    LibLog.e(TAG, "!!!! 암호화된 대칭키 임시 저장 초기화 오류 발생(InitializeCrypto)");
                    responseBundle.putString("RESULT_CODE", String.format("%04x", iRet).toUpperCase());
                    responseBundle.putString("ERROR_MESSAGE", "암호화된 대칭키 임시 저장 초기화 실패" + mToken.getSW12());
                    getDetailErrorMessage(iRet, responseBundle);
                    return;
                } // end if(iRet != 0)

                // 대칭키 임시 저장
                iRet = mToken.PerformCrypto(encSymmetricKey, null, encSymmetricKey.length);
                if (iRet != 0)
                {
                    LibLog.e(TAG, "!!!! 암호화된 대칭키 임시 저장 수행 오류 발생(PerformCrypto)");
                    responseBundle.putString("RESULT_CODE", String.format("%04x", iRet).toUpperCase());
                    responseBundle.putString("ERROR_MESSAGE", "암호화된 대칭키 임시 저장 수행 실패" + mToken.getSW12());
                    getDetailErrorMessage(iRet, responseBundle);
                    return;
                } // end if(iRet != 0)
            } // end if( ( byte ) ( mToken.tokenInfo.authType & 0xf0 ) == 0x20 )
            else
            {
                // 세션키를 대칭키로 사용
                symmetricKey = mToken.getSessionKey();

                // The session key must exist and have a length that is a multiple of 8 bytes; 16
                // or 24 passes, 20 fails. Either failure returns the unknown code before any key
                // bytes are assembled.
                if(symmetricKey == null)
                {
                    LibLog.e(TAG, "!!!! 개인키 암호화를 위한 세션키 취득 실패");
                    responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_UNKNOWN).toUpperCase());
                    responseBundle.putString("ERROR_MESSAGE", "개인키 암호화를 위한 세션키 취득 실패");
                    return;
                } // end if(symmetricKey == null)
                // ##### LOG
                LibLog.d(TAG, "## sessionkey length: " + symmetricKey.length);

                if(symmetricKey.length % 8 != 0)
                {
                    LibLog.e(TAG, "!!!! 개인키 암호화를 위한 세션키 취득 오류");
                    responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_UNKNOWN).toUpperCase());
                    responseBundle.putString("ERROR_MESSAGE", "개인키 암호화를 위한 세션키 취득 오류");
                    return;
                } // end if(symmetricKey.length % 8 != 0)
            } // end if( ( byte ) ( mToken.tokenInfo.authType & 0xf0 ) == 0x20 ) else

            // 비대칭키를 조립한다
            byte [] inPrivatekey = new byte [PRIVATEKEY_SIZE];
            // Assembly layout: byte 0 is the form tag (2 for modulus/exponent, 3 for CRT), byte 1
            // is crtLength / 2, and the parts follow back to back; the rest of the 642 bytes stays
            // zero. For 0x01, crtLength 64 gives header 02 20, modulus at bytes 2–129 and exponent
            // at bytes 130–257. For 0x12, crtLength 128 gives header 03 40 and five 128-byte parts
            // that fill bytes 2–641 exactly.
            if(inKeyTypeLength == 0x01
                    ||inKeyTypeLength == 0x02)
            {
                inPrivatekey[0]=2;
                inPrivatekey[1]=(byte)(crtLength / 2);

                System.arraycopy(inModulus, 0, inPrivatekey, 2, inModulus.length);
                System.arraycopy(inPrivateExponent, 0, inPrivatekey, 2+inModulus.length, inPrivateExponent.length);
            } // end if(inKeyTypeLength == 0x01 || inKeyTypeLength == 0x02)
            else
            {
                inPrivatekey[0]=3;
                inPrivatekey[1]=(byte)(crtLength / 2);

                // Each CRT part starts crtLength bytes after the previous one, at offsets 2, 2 +
                // c, 2 + 2c, 2 + 3c and 2 + 4c, where c is crtLength.
                System.arraycopy(inPrime1, 0, inPrivatekey, 2, crtLength);
                System.arraycopy(inPrime2, 0, inPrivatekey, 2+crtLength, crtLength);
                System.arraycopy(inExponent1, 0, inPrivatekey, 2+crtLength*2, crtLength);
                System.arraycopy(inExponent2, 0, inPrivatekey, 2+crtLength*3, crtLength);
                System.arraycopy(inCoefficient, 0, inPrivatekey, 2+crtLength*4, crtLength);
            } // end if(inKeyTypeLength == 0x01 || inKeyTypeLength == 0x02) else

            // 조립된 비대칭 키를 분할하여 암호화 후 전송한다
            int             offset = 0;
            // Chunks are 230 bytes. The full 642-byte buffer is sent whatever the key size,
            // including its zero tail, so every request sends the same three chunks.
            int             inPrivateKeyLength = 230;
            byte []         inPrivateKeyBlock =  new byte [inPrivateKeyLength];
            byte []         encPrivateKey = null;
            byte            tmpP1 = 0;
            byte            tmpP2 = 0;
            byte            tmpIVLen = 0;

            try {
                // cryptoAlgorithm selects the cipher and its init mode: 0x20 gives SEED with IV
                // length 16, 0x40 gives AES-128 with 16, and any other value gives triple DES with
                // 8. The same mode code goes to InitializeCrypto with every chunk, and the same
                // engine encrypts each chunk.
                if (mToken.tokenInfo.cryptoAlgorithm == 0x20) {
                    tmpP1 = SecurityToken.INIT_SEED_CBC_DECRYPT;
                    tmpIVLen = 16;
                    if (LibLog.isDebugMode()) {
                        mCryptoSymm = new HSMCrypt(HSMCrypt.HSMCRYPT_ALG_SEED, "MTKCrypto");
                    } // end if(LibLog.isDebugMode())
                    else {
                        mCryptoSymm = new HSMCrypt(HSMCrypt.HSMCRYPT_ALG_SEED);
                    } // end if(LibLog.isDebugMode())else
                } // end if(mToken.tokenInfo.cryptoAlgorithm == 0x20)
                else if (mToken.tokenInfo.cryptoAlgorithm == 0x40) {
                    tmpP1 = SecurityToken.INIT_AES128_CBC_DECRYPT;
                    tmpIVLen = 16;
                    if (LibLog.isDebugMode()) {
                        mCryptoSymm = new HSMCrypt(HSMCrypt.HSMCRYPT_ALG_AES128, "MTKCrypto");
                    } // end if(LibLog.isDebugMode())
                    else {
                        mCryptoSymm = new HSMCrypt(HSMCrypt.HSMCRYPT_ALG_AES128);
                    } // end if(LibLog.isDebugMode())else
                } // end if(mToken.tokenInfo.cryptoAlgorithm == 0x40)
                else {
                    tmpP1 = SecurityToken.INIT_TDES_CBC_DECRYPT;
                    tmpIVLen = 8;
                    if (LibLog.isDebugMode()) {
                        mCryptoSymm = new HSMCrypt(HSMCrypt.HSMCRYPT_ALG_TDES, "MTKCrypto");
                    } // end if(LibLog.isDebugMode())
                    else {
                        mCryptoSymm = new HSMCrypt(HSMCrypt.HSMCRYPT_ALG_TDES);
                    } // end if(LibLog.isDebugMode())else
                } // end if(mToken.tokenInfo.cryptoAlgorithm == ...)else
            } // end try
            catch (HSMCryptException e)
            {
                // If the cipher engine cannot be built, the request returns the unknown code with
                // the exception text before any chunk is sent. The symmetric key setup above has
                // already run by this point.
                LibLog.e(TAG, "!!!! 암호화 알고리즘 초기화 오류 발생(new HSMCrypt)");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_UNKNOWN).toUpperCase());
                String emsg = e.getMessage();
                if (emsg == null)
                {
                    emsg = "";
                } // end if(emsg == null)
                responseBundle.putString("ERROR_MESSAGE", emsg);
                return;
            } // end catch (HSMCryptException e)

            // 230바이트 단위로 분할하여 암호화
            do
            {
                // Trace with PRIVATEKEY_SIZE 642: offset 0 sends bytes 0–229, offset 230 sends
                // 230–459, and offset 460 finds 460 + 230 > 642 and sends the last 182 bytes. The
                // offset then becomes 690 and the loop ends. Each block is a fresh array, so the
                // encryption input is exactly that block.
                if (( offset + 230) > PRIVATEKEY_SIZE )
                {
                    inPrivateKeyLength = PRIVATEKEY_SIZE - offset;
                    inPrivateKeyBlock = new byte[inPrivateKeyLength];
                    System.arraycopy(inPrivatekey, offset, inPrivateKeyBlock, 0, inPrivateKeyLength);

                } // end if (( offset + 230) > PRIVATEKEY_SIZE )
                else
                {
                    inPrivateKeyLength = 230;
                    inPrivateKeyBlock = new byte[inPrivateKeyLength];
                    System.arraycopy(inPrivatekey, offset, inPrivateKeyBlock, 0, inPrivateKeyLength);
                } // end if (( offset + 230) > PRIVATEKEY_SIZE ) else

                iRet = SecurityToken.TOKEN_E_UNKNOWN;
                // P2 is 0x90 plus the slot when authType's high nibble is 0x80, and 0x80 plus the
                // slot otherwise; slot 3 gives 0x93 or 0x83. Both sides are cast to byte because
                // the masked value is -128 as a byte, while 0x80 as an int is 128; without the
                // right-hand cast the test could never be true.
                if ((byte) (mToken.tokenInfo.authType & 0xf0) == (byte) 0x80)
                {
                    tmpP2 = (byte) (0x90 + tmpKeyindex);
                } // end if ((byte) (mToken.tokenInfo.authType & 0xf0) == (byte) 0x80)
                else
                {
                    tmpP2 = (byte) (0x80 + tmpKeyindex);
                } // end if ((byte) (mToken.tokenInfo.authType & 0xf0) == (byte) 0x80) else

                // 암호화 알고리즘 초기화
                iRet = mToken.InitializeCrypto(tmpP1, tmpP2, tmpIVLen);
                // InitializeCrypto runs before every chunk with the same mode, P2 and IV length,
                // so each StorePrivateKey call follows its own initialisation. A failure aborts
                // with no further chunks sent.
                if (iRet != 0) {
                    LibLog.e(TAG, "!!!! 개인키 복호화를 위한 초기화 오류 발생(InitializeCrypto)");
                    responseBundle.putString("RESULT_CODE", String.format("%04x", iRet).toUpperCase());
                    responseBundle.putString("ERROR_MESSAGE", "개인키 복호화를 위한 초기화 실패" + mToken.getSW12());
                    getDetailErrorMessage(iRet, responseBundle);
                    return;
                } // end if(iRet != 0)

                // 분할되어있는 개인키 데이터 암호화
                try
                {
                    // Called with first argument 1, the symmetric key and the plain chunk. The
                    // returned array's own length, not 230, is what StorePrivateKey is told.
                    encPrivateKey = mCryptoSymm.EncryptPrivateKey(1, symmetricKey, inPrivateKeyBlock);
                } // end try
                catch (HSMCryptException e)
                {
                    LibLog.e(TAG, "!!!! 개인키 암호화시 오류 발생(EncryptPrivateKey)");
                    responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_UNKNOWN).toUpperCase());
                    String emsg = e.getMessage();
                    if (emsg == null)
                    {
                        emsg = "";
                    } // end if(emsg == null)
                    responseBundle.putString("ERROR_MESSAGE", emsg);
                    return;
                } // end catch (HSMCryptException e)

                // 암호화된 개인키 데이터를 분할하여 전송
                iRet = mToken.StorePrivateKey(offset, encPrivateKey, encPrivateKey.length);
                // The offset passed with the encrypted chunk is the chunk's position in the plain
                // 642-byte key (0, 230, 460). A failure breaks out of the loop, and its code is
                // what the check below reports.
                if (iRet != 0) {
                    break;
                } // end if(iRet != 0)

                offset += 230;

            } while (offset <= PRIVATEKEY_SIZE);

            // 암호화된 개인키 주입 결과
            responseBundle.putString("RESULT_CODE", String.format("%04x", iRet).toUpperCase());

            // Only a failure adds a message. On success the slot is reserved and KEY_INDEX is
            // added, and the "0000" written just above stands.
            if (iRet != 0)
            {
                // 개인키 주입 실패 시 오류 메시지 설정
                responseBundle.putString("ERROR_MESSAGE", "개인키 주입 실패"+ mToken.getSW12());
                getDetailErrorMessage(iRet, responseBundle);
                return;
            } // end if(iRet != 0)

            // Add Private Key Info
            mToken.tokenInfo.createdKeyIndex[0]++;
            // As in generateKeyPair, the stored private key reserves its slot: the count in [0]
            // was raised and the slot is marked 0xFF. The mark stays until pushCertificate fills
            // the slot.
            mToken.tokenInfo.createdKeyIndex[tmpKeyindex] = (byte) 0xFF;
            // ##### LOG
            LibLog.d(TAG, "## 임시관리 인증서목록정보:" + mConverter.HexToString(mToken.tokenInfo.createdKeyIndex, 0, mToken.tokenInfo.createdKeyIndex.length));
            LibLog.d(TAG, "## 저장된 키 위치번호:" + tmpKeyindex);

            // The 1-based slot is returned; storePublicKey and pushCertificate take this value and
            // subtract one.
            responseBundle.putInt("KEY_INDEX", tmpKeyindex);
        } // end try
        catch (Exception e2)
        {
            LibLog.e(TAG, "!!!! 개인키 주입중 오류 발생");
            e2.printStackTrace();
        } // end catch(Exception e2)
    } // end private void storePrivateKey(Bundle requestBundle, Bundle responseBundle)

    ///////////////////////////////////////////////////////////////////////////
    // 공개키 주입 명령 수행
    private void storePublicKey(Bundle requestBundle, Bundle responseBundle)
    {
        try
        {
            // Checks run in the order index, key length, modulus, exponent, and the first failure
            // returns before the token is contacted.
            int             inKeyIndex;
            int             inKeyLength;
            byte[]          inModulus;
            byte[]          inPublicExponent;

            if (requestBundle.containsKey("KEY_INDEX") == false)
            {
                LibLog.e(TAG, "!!!! 키 저장위치번호 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "키 저장위치번호 입력 오류");
                return;
            } // end if (requestBundle.containsKey("KEY_INDEX") == false)
            // KEY_INDEX is 1-based and limited by maxCertificates. Out-of-range values get the
            // invalid-index code and are logged with the value received.
            inKeyIndex = requestBundle.getInt("KEY_INDEX");
            if (inKeyIndex < 1 || inKeyIndex > mToken.tokenInfo.maxCertificates)
            {
                LibLog.e(TAG, "!!!! 키 저장위치번호 입력 오류: " + inKeyIndex);
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_CERTKEY_IDX).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "키 저장위치번호 입력 오류");
                return;
            } // end if(inKeyIndex < 1 || inKeyIndex > mToken.tokenInfo.maxCertificates)
            inKeyIndex--; // 토큰 내부의 저장위치번호는 0부터, 요청의 저장위치번호는 1부터 시작

            if (requestBundle.containsKey("KEY_LENGTH") == false)
            {
                LibLog.e(TAG, "!!!! 키 길이 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "키 길이 입력 오류");
                return;
            } // end if (requestBundle.containsKey("KEY_LENGTH") == false)
            // KEY_LENGTH is read as a byte and must be 32 or 64. The modulus must then be four
            // times that, 128 or 256 bytes, and the public exponent exactly 4 bytes.
            inKeyLength = requestBundle.getByte("KEY_LENGTH");
            if (inKeyLength != 32 && inKeyLength != 64)
            {
                LibLog.e(TAG, "!!!! 키 길이 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "키 길이 입력 오류");
                return;
            } // end if (inKeyLength != 32 && inKeyLength != 64)

            if (requestBundle.containsKey("MODULUS") == false)
            {
                LibLog.e(TAG, "!!!! Modulus 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "Modulus 입력 오류");
                return;
            } // end if (requestBundle.containsKey("MODULUS") == false)
            inModulus = requestBundle.getByteArray("MODULUS");
            if (inModulus.length != inKeyLength * 4)
            {
                LibLog.e(TAG, "!!!! Modulus 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "Modulus 입력 오류");
                return;
            } // end if (inModulus.length != inKeyLength * 4)

            if (requestBundle.containsKey("PUBLIC_EXPONENT") == false)
            {
                LibLog.e(TAG, "!!!! Public exponent 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "Public exponent 입력 오류");
                return;
            } // end if (requestBundle.containsKey("PUBLIC_EXPONENT") == false)
            inPublicExponent = requestBundle.getByteArray("PUBLIC_EXPONENT");
            if (inPublicExponent.length != 4)
            {
                LibLog.e(TAG, "!!!! Public exponent 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "Public exponent 입력 오류");
                return;
            } // end if (inPublicExponent.length != 4)

            short           iRet = SecurityToken.TOKEN_E_UNKNOWN;
            byte[]          inPublicKey = new byte[PUBLICKEY_SIZE];

            // Layout: tag 1, the length byte, the modulus, then the exponent. A length of 64 fills
            // all 262 bytes (2 + 256 + 4); a length of 32 uses 134 bytes and leaves the rest zero.
            inPublicKey[0] = 1;
            inPublicKey[1] = (byte) inKeyLength;
            System.arraycopy(inModulus, 0, inPublicKey, 2, inModulus.length);
            System.arraycopy(inPublicExponent, 0, inPublicKey, 2 + inModulus.length, inPublicExponent.length);

            iRet = mToken.PutPublicKey(inKeyIndex, inPublicKey);

            responseBundle.putString("RESULT_CODE", String.format("%04x", iRet).toUpperCase());
            if(iRet == 0)
            {
                // 특정 모델의 펌웨어 버전이 0.1 or 1.0 이면 공개키 저장 후 공개키 길이를 기록 해야 한다
                String                  tmpModel = "";
                // The model bytes are turned into upper-case hex for comparison. A model whose
                // first byte is zero is treated as "00", which cannot equal the fixed model string
                // below.
                if(mToken.tokenInfo.tokenModel[0] != 0x00)
                {
                    tmpModel = mConverter.HexToString(mToken.tokenInfo.tokenModel, 0,
                            mToken.tokenInfo.tokenModel.length).toUpperCase();
                } // end if(mToken.tokenInfo.tokenModel[0] != 0x00)
                else
                {
                    tmpModel = "00";
                } // end if(mToken.tokenInfo.tokenModel[0] != 0x00) else

                boolean                 bTargetModel = false;

                // TMN4072 모델의 펌웨어 버전이 0.1 및 1.0인 경우에만 키 길이 정보 기록
                bTargetModel = tmpModel.equals("544D4E34303732202020202020202020");
                // Only that model with firmware bytes 01 00 or 00 01 gets the extra
                // UpdateKeyLengthToKeyInfoFile call, which records the length byte for the
                // zero-based slot; its result replaces iRet. Other tokens go straight to the check
                // below.
                if((bTargetModel == true && mToken.tokenInfo.fwVersion[0] == 0x01 && mToken.tokenInfo.fwVersion[1] == 0x00)
                        || (bTargetModel == true && mToken.tokenInfo.fwVersion[0] == 0x00 && mToken.tokenInfo.fwVersion[1] == 0x01))
                {
                    // ##### LOG
                    LibLog.i(TAG, "** 0100");
                    iRet = mToken.UpdateKeyLengthToKeyInfoFile(inKeyIndex, (byte) inKeyLength);
                } // end if(bTargetModel == true ...)
            } // end if(iRet == 0)

            // A non-zero iRet here comes from PutPublicKey or from the extra update, and it adds
            // the failure text plus any code-specific message.
            if (iRet != 0)
            {
                // 공개키 주입 실패 시 오류 메시지 설정
                responseBundle.putString("ERROR_MESSAGE", "공개키 주입 실패"+ mToken.getSW12());
                getDetailErrorMessage(iRet, responseBundle);

            } // end if(iRet != 0)
        } // end try
        catch (Exception e2)
        {
            LibLog.e(TAG, "!!!! 공개키 주입중 오류 발생");
            e2.printStackTrace();
        } // end catch(Exception e2)
    } // end private void storePublicKey(Bundle requestBundle, Bundle responseBundle)

    ///////////////////////////////////////////////////////////////////////////
    // 인증서 저장 명령 수행
    private void pushCertificate(Bundle requestBundle, Bundle responseBundle)
    {
        try
        {
            int             inCertificateIndex;
            byte            inCertificateType;
            byte[]          inCertificateR;
            int             inCertificateLength;
            byte[]          inCertificate;

            if(requestBundle.containsKey("CERTIFICATE_INDEX") == false)
            {
                LibLog.e(TAG, "!!!! 인증서 저장위치번호 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "인증서 저장위치번호 입력 오류");
                return;
            } // end if(requestBundle.containsKey("CERTIFICATE_INDEX") == false)
            inCertificateIndex = requestBundle.getInt("CERTIFICATE_INDEX");
            if(inCertificateIndex < 1 || inCertificateIndex > mToken.tokenInfo.maxCertificates)
            {
                LibLog.e(TAG, "!!!! 인증서 저장위치번호 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_CERTKEY_IDX).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "인증서 저장위치번호 입력 오류");
                return;
            } // end if(inCertificateIndex < 1 || inCertificateIndex > mToken.tokenInfo.maxCertificates)
            inCertificateIndex--; // 토큰 내부의 저장위치번호는 0부터, 요청의 저장위치번호는 1부터 시작

            if(requestBundle.containsKey("CERTIFICATE_TYPE") == false)
            {
                LibLog.e(TAG, "!!!! 인증서 종류코드 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "인증서 인증서 종류코드 입력 오류");
                return;
            } // end if(requestBundle.containsKey("CERTIFICATE_TYPE") == false)
            // Type 0 is rejected because a zero type byte is how the certificate list marks an
            // empty slot; GetNewKeyIndex and deleteCertificate both test for 0.
            inCertificateType = requestBundle.getByte("CERTIFICATE_TYPE");
            if(inCertificateType == 0)
            {
                LibLog.e(TAG, "!!!! 인증서 종류코드 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "인증서 종류코드 입력 오류");
                return;
            } // end if(inCertificateType == 0)

            inCertificateR = null;
            // CERTIFICATE_R is optional. When present it must be exactly LENGTH_CERTIFICATE_R
            // bytes; when absent, the R write below is skipped.
            if(requestBundle.containsKey("CERTIFICATE_R") == true)
            {
                inCertificateR = requestBundle.getByteArray("CERTIFICATE_R");
                if(inCertificateR.length != SecurityToken.LENGTH_CERTIFICATE_R)
                {
                    LibLog.e(TAG, "!!!! 인증서 R값 길이 오류");
                    responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                    responseBundle.putString("ERROR_MESSAGE", "인증서 R값 길이 오류(인증서 R값의 길이 = 20bytes)");
                    return;
                } // end if(inCertificateR.length != SecurityToken.LENGTH_CERTIFICATE_R)
            } // end if(requestBundle.containsKey("CERTIFICATE_R") == true)

            if(requestBundle.containsKey("CERTIFICATE_LENGTH") == false)
            {
                LibLog.e(TAG, "!!!! 인증서 길이 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "인증서 길이 입력 오류");
                return;
            } // end if(requestBundle.containsKey("CERTIFICATE_LENGTH") == false)
            // The stored length comes from CERTIFICATE_LENGTH, not from the array size; only 0 is
            // rejected here. The data write and the size record both use this value.
            inCertificateLength = requestBundle.getInt("CERTIFICATE_LENGTH");
            if(inCertificateLength == 0)
            {
                LibLog.e(TAG, "!!!! 인증서 길이 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "인증서 길이 입력 오류");
                return;
            } // end if(inCertificateLength == 0)

            if(requestBundle.containsKey("CERTIFICATE") == false)
            {
                LibLog.e(TAG, "!!!! 인증서 데이터 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "인증서 데이터 입력 오류");
                return;
            } // end if(requestBundle.containsKey("CERTIFICATE") == false)
            inCertificate = requestBundle.getByteArray("CERTIFICATE");
            if(inCertificate.length == 0)
            {
                LibLog.e(TAG, "!!!! 인증서 데이터 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "인증서 데이터 입력 오류");
                return;
            } // end if(inCertificate.length == 0)

            short                           iRet = SecurityToken.TOKEN_E_UNKNOWN;


            // 해당 위치번호의 인증서 주입
            iRet = mToken.PutCertificate(inCertificateIndex, inCertificate, inCertificateLength);
            // Writes run in the order data, optional R, size, then list. Each failure returns with
            // its own code and message, without calling getDetailErrorMessage, and leaves the list
            // as it was.
            if (iRet != 0)
            {
                responseBundle.putString("RESULT_CODE", String.format("%04x", iRet).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "인증서 데이터 저장 실패"+ mToken.getSW12());

                return;
            } // end if(iRet != 0)

            // 해당 위치번호의 인증서 R값 전송
            if (inCertificateR != null)
            {
                // Sent only when the request carried an R value of the right length.
                iRet = mToken.PutCertificateR(inCertificateIndex, inCertificateR);
                if (iRet != 0)
                {
                    responseBundle.putString("RESULT_CODE", String.format("%04x", iRet).toUpperCase());
                    responseBundle.putString("ERROR_MESSAGE", "인증서 R값 저장 실패"+ mToken.getSW12());

                    return;
                } // end if(iRet != 0)
            } // end if(inCertificateR != null)

            // 해당 위치번호의 인증서 사이즈 정보 전송
            iRet = mToken.PutCertificateSize(inCertificateIndex, inCertificateLength);
            // The size record is what getCertificate reads back, and getCertificate treats a size
            // of 0 as no certificate.
            if (iRet != 0)
            {
                responseBundle.putString("RESULT_CODE", String.format("%04x", iRet).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "인증서 길이 저장 실패"+ mToken.getSW12());

                return;
            } // end if(iRet != 0)

            // The list is read back and edited in a local copy: the count goes up by one and the
            // slot's type byte is set. The whole 8-byte list is then written with
            // UpdateCertificateList. For zero-based slot 2, byte 3 receives the type.
            byte[] certificateList = new byte[8];
            iRet = mToken.GetCertificateList(certificateList);
            if (iRet == 0)
            {
                // ##### LOG
                LibLog.d(TAG, "!#### inCertificateIndex: " + inCertificateIndex);
                LibLog.d(TAG, "!#### certificateList: " + mConverter.HexToString(certificateList, 0, certificateList.length));

                certificateList[0]++;
                certificateList[inCertificateIndex + 1] = inCertificateType;
                iRet = mToken.UpdateCertificateList(certificateList);

            } // end if(iRet == 0)

            responseBundle.putString("RESULT_CODE", String.format("%04x", iRet).toUpperCase());
            if (iRet == 0)
            {
                // On success the reservation made by generateKeyPair or storePrivateKey is
                // released: the created count drops by one and the mark at position slot + 1, the
                // position GetNewKeyIndex scans, is cleared.
                mToken.tokenInfo.createdKeyIndex[0]--;
                mToken.tokenInfo.createdKeyIndex[inCertificateIndex + 1] = (byte) 0x00;

            } // end if(iRet == 0)
            else
            {
                responseBundle.putString("ERROR_MESSAGE", "인증서 등록 정보(인증서 저장개수와 인증서종류) 저장 실패"+ mToken.getSW12());
                getDetailErrorMessage(iRet, responseBundle);
            } // end if(iRet == 0)else
        } // end try
        catch (Exception e2)
        {
            LibLog.e(TAG, "!!!! 인증서 저장중 Exception 오류 발생");
            e2.printStackTrace();
        } // end catch(Exception e2)
    } // end private void pushCertificate(Bundle requestBundle, Bundle responseBundle)

    ///////////////////////////////////////////////////////////////////////////
    // 전자서명 수행 명령 수행
    private void generateSignature(Bundle requestBundle, Bundle responseBundle)
    {
        try
        {
            int             inCertificateIndex;
            byte[]          inDataToBeSigned;
            int             inKeyLength;
            byte            inMechanism;

            if(requestBundle.containsKey("CERTIFICATE_INDEX") == false)
            {
                LibLog.e(TAG, "!!!! 인증서 저장위치번호 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "인증서 저장위치번호 입력 오류");
                return;
            } // end if(requestBundle.containsKey("CERTIFICATE_INDEX") == false)
            inCertificateIndex = requestBundle.getInt("CERTIFICATE_INDEX");
            if(inCertificateIndex < 1 || inCertificateIndex > mToken.tokenInfo.maxCertificates)
            {
                LibLog.e(TAG, "!!!! 인증서 저장위치번호 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_CERTKEY_IDX).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "인증서 저장위치번호 입력 오류");
                return;
            } // end if(inCertificateIndex < 1 || inCertificateIndex > mToken.tokenInfo.maxCertificates)
            inCertificateIndex--; // 토큰 내부의 저장위치번호는 0부터, 요청의 저장위치번호는 1부터 시작


            if(requestBundle.containsKey("TO_BE_SIGNED_DATA") == false)
            {
                LibLog.e(TAG, "!!!! 서명할 데이터 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "서명할 데이터 입력 오류");
                return;
            } // end if(requestBundle.containsKey("TO_BE_SIGNED_DATA") == false)
            inDataToBeSigned = requestBundle.getByteArray("TO_BE_SIGNED_DATA");
            if(inDataToBeSigned.length == 0)
            {
                LibLog.e(TAG, "!!!! 서명할 데이터 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "서명할 데이터 입력 오류");
                return;
            } // end if(inDataToBeSigned.length == 0)

            if(requestBundle.containsKey("KEY_LENGTH") == false)
            {
                LibLog.e(TAG, "!!!! 키 길이 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "키 길이 입력 오류");
                return;
            } // end if(requestBundle.containsKey("KEY_LENGTH") == false)
            // KEY_LENGTH is multiplied by 4 to give the signature size in bytes, so only 32 and 64
            // pass (128 or 256 bytes). getByte yields a signed byte, so inputs above 127 become
            // negative and fail the check.
            inKeyLength = requestBundle.getByte("KEY_LENGTH") * 4;
            if(inKeyLength != 128 && inKeyLength != 256)
            {
                LibLog.e(TAG, "!!!! 키 길이 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "키 길이 입력 오류");
                return;
            } // end if(inKeyLength != 128 && inKeyLength != 256)

            if(requestBundle.containsKey("MECHANISM") == false)
            {
                LibLog.e(TAG, "!!!! 메커니즘 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "메커니즘 입력 오류");
                return;
            } // end if(requestBundle.containsKey("MECHANISM") == false)
            inMechanism = requestBundle.getByte("MECHANISM");
            // Only mechanism 1 is accepted, and the same value is passed to RSAPaddingForSign.
            if(inMechanism != 1)
            {
                LibLog.e(TAG, "!!!! 미지원 메커니즘 코드 사용");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "미지원 메커니즘 코드 사용");
                return;
            } // end if(inMechanism != 1)

            // 전자서명 원문 패딩
            HSMCrypt            mCryptoRSA = null;

            if (LibLog.isDebugMode())
            {
                mCryptoRSA = new HSMCrypt(HSMCrypt.HSMCRYPT_ALG_RSA, "MTKCrypto");
            } // end if(LibLog.isDebugMode())
            else
            {
                mCryptoRSA = new HSMCrypt(HSMCrypt.HSMCRYPT_ALG_RSA);
            } // end if(LibLog.isDebugMode())else


            short                       iRet = SecurityToken.TOKEN_E_UNKNOWN;
            // The signature buffer is the key size in bytes and is returned whole as SIGNATURE.
            byte[]                      outSignature = new byte[inKeyLength];
            byte[]                      inPaddingDataToBeSigned = null;

            try
            {
                // The data is padded in the app to the full key length before the token signs it.
                // A padding failure returns the unknown code with the exception message and sends
                // nothing to the token.
                inPaddingDataToBeSigned = mCryptoRSA.RSAPaddingForSign(inMechanism, inKeyLength, inDataToBeSigned);
            } // end try
            catch (HSMCryptException e)
            {
                LibLog.e(TAG, "!!!! 전자서명 원문 패딩 처리중 오류(RSAPaddingForSign)");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_UNKNOWN).toUpperCase());
                String emsg = e.getMessage();
                if (emsg == null)
                {
                    emsg = "";
                } // end if(emsg == null)
                responseBundle.putString("ERROR_MESSAGE", emsg);
                return;
            } // end catch (HSMCryptException e)

            // 대상 인증서 선택 및 선택된 인증서의 개인키 사용 준비
            byte            inP2 = 0;
            // P2 holds the 1-based slot in its high nibble: internal slot 2 gives (2 + 1) << 4 =
            // 0x30. The token is initialised in RSA-decrypt mode for that slot, and
            // GenerateSignature runs only if that succeeds.
            inP2 = (byte) ((inCertificateIndex + 1) << 4);
            iRet = mToken.InitializeCrypto(SecurityToken.INIT_RSA_DECRYPT, inP2);

            if(iRet == 0)
            {
                // 토큰에서 서명 수행
                iRet = mToken.GenerateSignature(inPaddingDataToBeSigned, outSignature, inKeyLength);
            } // end if(iRet == 0)

            // One code covers both token steps, whichever failed first; on success the raw
            // signature follows.
            responseBundle.putString("RESULT_CODE", String.format("%04x", iRet).toUpperCase());
            if (iRet != 0)
            {
                responseBundle.putString("ERROR_MESSAGE", "전자서명 생성 실패"+ mToken.getSW12());
                getDetailErrorMessage(iRet, responseBundle);
            } // end if(iRet != 0)
            else
            {
                // LOG
                LibLog.d(TAG, "## 전자서명 사이즈:" + inKeyLength);
                LibLog.d(TAG, "## 전자서명 데이타:" + mConverter.HexToString(outSignature, 0, outSignature.length));
                responseBundle.putByteArray("SIGNATURE", outSignature);
            } // end if(iRet != 0)else
        } // end try
        catch (Exception e2)
        {
            LibLog.e(TAG, "!!!! 전자서명 생성중 Exception 오류 발생");
            e2.printStackTrace();
        } // end catch(Exception e2)
    } // end private void generateSignature(Bundle requestBundle, Bundle responseBundle)

    ///////////////////////////////////////////////////////////////////////////
    // 복호화 수행 명령 수행
    private void decrypt(Bundle requestBundle, Bundle responseBundle)
    {
        try
        {
            int             inCertificateIndex;
            byte[]          inEncryptedData;
            byte            inMechanism;

            if(requestBundle.containsKey("CERTIFICATE_INDEX") == false)
            {
                LibLog.e(TAG, "!!!! 인증서 저장위치번호 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "인증서 저장위치번호 입력 오류");
                return;
            } // end if(requestBundle.containsKey("CERTIFICATE_INDEX") == false)
            inCertificateIndex = requestBundle.getInt("CERTIFICATE_INDEX");
            if(inCertificateIndex < 1 || inCertificateIndex > mToken.tokenInfo.maxCertificates)
            {
                LibLog.e(TAG, "!!!! 인증서 저장위치번호 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_CERTKEY_IDX).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "인증서 저장위치번호 입력 오류");
                return;
            } // end if(inCertificateIndex < 1 || inCertificateIndex > mToken.tokenInfo.maxCertificates)
            inCertificateIndex--; // 토큰 내부의 저장위치번호는 0부터, 요청의 저장위치번호는 1부터 시작

            if(requestBundle.containsKey("ENC_DATA") == false)
            {
                LibLog.e(TAG, "!!!! 암호문 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "암호문 입력 오류");
                return;
            } // end if(requestBundle.containsKey("ENC_DATA") == false)
            inEncryptedData = requestBundle.getByteArray("ENC_DATA");
            if(inEncryptedData.length == 0)
            {
                LibLog.e(TAG, "!!!! 암호문 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "암호문 입력 오류");
                return;
            } // end if(inEncryptedData.length == 0)

            // The ciphertext length doubles as the key size, so only 128- or 256-byte inputs are
            // accepted; no KEY_LENGTH is read.
            int             inKeyLength = inEncryptedData.length;

            if(inKeyLength != 128 && inKeyLength != 256)
            {
                LibLog.e(TAG, "!!!! 암호문 길이 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "암호문 길이 오류(입력된 암모문의 길이=" + String.format("%d", inKeyLength) + ")");
                return;
            } // end if(inKeyLength != 128 && inKeyLength != 256)

            if(requestBundle.containsKey("MECHANISM") == false)
            {
                LibLog.e(TAG, "!!!! 메커니즘 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "메커니즘 입력 오류");
                return;
            } // end if(requestBundle.containsKey("MECHANISM") == false)
            inMechanism = requestBundle.getByte("MECHANISM");
            if(inMechanism != 1)
            {
                LibLog.e(TAG, "!!!! 미지원 메커니즘 코드 사용");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "미지원 메커니즘 코드 사용");
                return;
            } // end if(inMechanism != 1)

            // 토큰에서 전송된 암호문 복호화
            short                               iRet = SecurityToken.TOKEN_E_UNKNOWN;
            // Receives the raw decrypted block at the key size. It is unpadded in the app below.
            byte[]                              outDecryptedData = new byte[inKeyLength];

            // 대상 인증서 선택 및 선택된 인증서의 개인키 사용 준비
            byte            inP2 = 0;
            // Same P2 rule as generateSignature: (zero-based slot + 1) << 4, so request slot 1
            // gives 0x10. Decrypt runs only after a successful initialisation.
            inP2 = (byte) ((inCertificateIndex + 1) << 4);
            iRet = mToken.InitializeCrypto(SecurityToken.INIT_RSA_DECRYPT, inP2);
            if(iRet == 0)
            {
                // 토큰에서 복호화 수행
                iRet = mToken.Decrypt(inEncryptedData, outDecryptedData, inKeyLength);
            } // end if(iRet == 0)

            responseBundle.putString("RESULT_CODE", String.format("%04x", iRet).toUpperCase());
            if(iRet != 0)
            {
                responseBundle.putString("ERROR_MESSAGE", "복호화 실패"+ mToken.getSW12());
                getDetailErrorMessage(iRet, responseBundle);
            } // end if(iRet != 0)
            else
            {
                // 보안토큰에서 전송된 암호문 복호화 후 언패딩 수행
                HSMCrypt            mCryptoRSA = null;

                // Unpadding happens in the app only after the token succeeds. DEC_DATA holds just
                // the recovered plaintext, at whatever length RSAUnpaddingForDecrypt returns.
                if (LibLog.isDebugMode())
                {
                    mCryptoRSA = new HSMCrypt(HSMCrypt.HSMCRYPT_ALG_RSA, "MTKCrypto");
                } // end if(LibLog.isDebugMode())
                else
                {
                    mCryptoRSA = new HSMCrypt(HSMCrypt.HSMCRYPT_ALG_RSA);
                } // end if(LibLog.isDebugMode())else


                try
                {
                    // An unpadding failure overwrites the "0000" written above with the unknown
                    // code and the exception text, so no DEC_DATA is added.
                    byte[] inUnpaddingData = mCryptoRSA.RSAUnpaddingForDecrypt(inMechanism, inKeyLength, outDecryptedData);

                    // LOG
                    LibLog.d(TAG, "## 평문 크기:" + inUnpaddingData.length);
                    LibLog.d(TAG, "## 평문:" + mConverter.HexToString(inUnpaddingData, 0, inUnpaddingData.length));
                    responseBundle.putByteArray("DEC_DATA", inUnpaddingData);
                } // end try
                catch (HSMCryptException e)
                {
                    LibLog.e(TAG, "!!!! 복호화된 데이터의 언패딩시 오류 발생(RSAUnpaddingForDecrypt)");
                    responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_UNKNOWN).toUpperCase());
                    String emsg = e.getMessage();
                    if (emsg == null)
                    {
                        emsg = "";
                    } // end if(emsg == null)
                    responseBundle.putString("ERROR_MESSAGE", emsg);
                    return;
                } // end catch (HSMCryptException e)
            } // end if(iRet != 0)else
        } // end try
        catch (Exception e2)
        {
            LibLog.e(TAG, "!!!! 복호화 수행중 Exception 오류 발생");
            e2.printStackTrace();
        } // end catch(Exception e2)
    } // end private void decrypt(Bundle requestBundle, Bundle responseBundle)

    ///////////////////////////////////////////////////////////////////////////
    // 인증서 삭제 명령 수행
    private void deleteCertificate(Bundle requestBundle, Bundle responseBundle)
    {
        try
        {
            int             inCertificateIndex;

            if(requestBundle.containsKey("CERTIFICATE_INDEX") == false)
            {
                LibLog.e(TAG, "!!!! 인증서 저장위치번호 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "인증서 저장위치번호 입력 오류");
                return;
            } // end if(requestBundle.containsKey("CERTIFICATE_INDEX") == false)
            inCertificateIndex = requestBundle.getInt("CERTIFICATE_INDEX");
            if(inCertificateIndex < 1 || inCertificateIndex > mToken.tokenInfo.maxCertificates)
            {
                LibLog.e(TAG, "!!!! 인증서 저장위치번호 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_CERTKEY_IDX).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "인증서 저장위치번호 입력 오류");
                return;
            } // end if(inCertificateIndex < 1 || inCertificateIndex > mToken.tokenInfo.maxCertificates)
            inCertificateIndex--; // 토큰 내부의 저장위치번호는 0부터, 요청의 저장위치번호는 1부터 시작

            short               iRet = SecurityToken.TOKEN_E_UNKNOWN;
            byte[]              certificateList = new byte[8];

            iRet = mToken.GetCertificateList(certificateList);
            if (iRet == 0)
            {
                // An empty slot (type 0 in the list) is reported as no-certificate before anything
                // on the token is changed.
                if (certificateList[inCertificateIndex + 1] == 0)
                {
                    responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_NO_CERT).toUpperCase());
                    responseBundle.putString("ERROR_MESSAGE", "해당 위치에 발급된 인증서가 없음");
                    return;
                } // end if (certificateList[inCertificateIndex + 1] == 0)

                // 해당 위치에 인증서가 있다면 해당 위치를 zero로 설정
                certificateList[0]--;
                // The count is decremented and the slot's type cleared, then the list is written
                // back. For zero-based slot 4, the type sits at list byte 5.
                certificateList[inCertificateIndex + 1] = 0;
                iRet = mToken.UpdateCertificateList(certificateList);

            } // end if(iRet == 0)

            // Removal runs list → size 0 → zeroed R → key and certificate files → key info,
            // stopping at the first failure with its own message. Because the list is updated
            // first, a failure in a later step leaves the slot already shown as empty.
            if (iRet != 0)
            {
                responseBundle.putString("RESULT_CODE", String.format("%04x", iRet).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "인증서 등록 정보 변경 실패"+ mToken.getSW12());
                getDetailErrorMessage(iRet, responseBundle);
                return;
            } // end if(iRet != 0)

            // 해당 위치번호의 인증서 사이즈 정보를 0으로 설정
            iRet = mToken.PutCertificateSize(inCertificateIndex, 0);
            if (iRet != 0)
            {
                responseBundle.putString("RESULT_CODE", String.format("%04x", iRet).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "인증서 길이 정보 삭제 실패"+ mToken.getSW12());
                getDetailErrorMessage(iRet, responseBundle);
                return;
            } // end if(iRet != 0)

            // 해당 위치의 인증서 R값을 0으로 설정
            byte[]              certificateR = new byte[SecurityToken.LENGTH_CERTIFICATE_R];
            // The R value is overwritten with LENGTH_CERTIFICATE_R zero bytes rather than removed.
            Arrays.fill(certificateR, (byte) 0x00);
            iRet = mToken.PutCertificateR(inCertificateIndex, certificateR);
            if (iRet != 0)
            {
                responseBundle.putString("RESULT_CODE", String.format("%04x", iRet).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "인증서 R값 삭제 실패"+ mToken.getSW12());
                getDetailErrorMessage(iRet, responseBundle);
                return;
            } // end if(iRet != 0)

            // 해당 위치의 공개키,개인키,인증서 파일 삭제
            iRet = mToken.ClearKeyAndCertificate(inCertificateIndex);
            if (iRet != 0)
            {
                responseBundle.putString("RESULT_CODE", String.format("%04x", iRet).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "공개키,개인키,인증서 파일 삭제 실패"+ mToken.getSW12());
                getDetailErrorMessage(iRet, responseBundle);
                return;
            } // end if(iRet != 0)

            // 해당 위치의 키정보 삭제
            iRet = mToken.ClearKeyInfo(inCertificateIndex);

            // Only the last step writes RESULT_CODE when it succeeds, which gives "0000"; the
            // earlier steps write it only on failure.
            responseBundle.putString("RESULT_CODE", String.format("%04x", iRet).toUpperCase());
            if (iRet != 0)
            {
                responseBundle.putString("ERROR_MESSAGE", "키정보 파일 삭제 실패"+ mToken.getSW12());
                getDetailErrorMessage(iRet, responseBundle);
            } // end if(iRet != 0)
        } // end try
        catch (Exception e2)
        {
            LibLog.e(TAG, "!!!! 인증서 삭제 처리중 Exception 오류 발생");
            e2.printStackTrace();
        } // end catch(Exception e2)
    } // end private void deleteCertificate(Bundle requestBundle, Bundle responseBundle)

    ///////////////////////////////////////////////////////////////////////////
    // 인증서 R값 저장 명령 수행
    private void putCertificateR(Bundle requestBundle, Bundle responseBundle)
    {
        try
        {
            int             inCertificateIndex;
            byte[]          inCertificateR;

            if(requestBundle.containsKey("CERTIFICATE_INDEX") == false)
            {
                LibLog.e(TAG, "!!!! 인증서 저장위치번호 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "인증서 저장위치번호 입력 오류");
                return;
            } // end if(requestBundle.containsKey("CERTIFICATE_INDEX") == false)
            inCertificateIndex = requestBundle.getInt("CERTIFICATE_INDEX");
            if(inCertificateIndex < 1 || inCertificateIndex > mToken.tokenInfo.maxCertificates)
            {
                LibLog.e(TAG, "!!!! 인증서 저장위치번호 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_CERTKEY_IDX).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "인증서 저장위치번호 입력 오류");
                return;
            } // end if(inCertificateIndex < 1 || inCertificateIndex > mToken.tokenInfo.maxCertificates)
            inCertificateIndex--; // 토큰 내부의 저장위치번호는 0부터, 요청의 저장위치번호는 1부터 시작

            if(requestBundle.containsKey("CERTIFICATE_R") == false)
            {
                LibLog.e(TAG, "!!!! 인증서 R값 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "인증서 R값 입력 오류");
                return;
            } // end if(requestBundle.containsKey("CERTIFICATE_R") == false)
            inCertificateR = requestBundle.getByteArray("CERTIFICATE_R");
            // R must be exactly LENGTH_CERTIFICATE_R bytes. Unlike pushCertificate, this writes
            // only the R value and leaves the list, the size record and the reservations
            // untouched.
            if(inCertificateR.length != SecurityToken.LENGTH_CERTIFICATE_R)
            {
                LibLog.e(TAG, "!!!! 인증서 R값 길이 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "인증서 R값 길이 오류");
                return;
            } // end if(inCertificateR.length != SecurityToken.LENGTH_CERTIFICATE_R)

            short           iRet = SecurityToken.TOKEN_E_UNKNOWN;

            iRet = mToken.PutCertificateR(inCertificateIndex, inCertificateR);

            // The token's code is reported directly; a failure adds SW12 and any code-specific
            // message.
            responseBundle.putString("RESULT_CODE", String.format("%04x", iRet).toUpperCase());
            if (iRet != 0)
            {
                responseBundle.putString("ERROR_MESSAGE", "인증서 R값 저장 실패"+ mToken.getSW12());
                getDetailErrorMessage(iRet, responseBundle);
            } // end if(iRet != 0)
        } // end try
        catch (Exception e2)
        {
            LibLog.e(TAG, "!!!! 인증서 R값 저장중 Exception 오류 발생");
            e2.printStackTrace();
        } // end catch(Exception e2)
    } // end private void putCertificateR(Bundle requestBundle, Bundle responseBundle)

    ///////////////////////////////////////////////////////////////////////////
    // 공개키, 개인키, 인증서가 새로 저장될 빈 저장위치번호를 찾는다.
    // 토큰의 인증서 발급목록과 생성했지만 아직 인증서가 저장되지 않은 키 목록(createdKeyIndex)을
    // 함께 확인한다. createdKeyIndex[0]은 생성한 키 개수, [1]부터는 위치별 사용 여부이다.
    // 남은 공간이 부족하면 0, 목록 조회에 실패하면 -1을 반환한다.
    ///////////////////////////////////////////////////////////////////////////
    private int GetNewKeyIndex(byte inPurpose)
    {

        // Starts at 0, so if the scan below finds no free position the method returns 0, which
        // callers report as no space left.
        int keyIndex = 0;

        try
        {
            byte[] outCertificateList = new byte[8];
            // The list is read fresh from the token on every call, while the reservations come
            // from the local table. Both are needed to count occupied slots.
            short iRet = mToken.GetCertificateList(outCertificateList);

            if (iRet == 0)
            {
                // ##### LOG
                LibLog.d(TAG, "## 인증서 발급 개수 : " + outCertificateList[0]);
                LibLog.d(TAG, "## 키쌍 생성 개수 : " + mToken.tokenInfo.createdKeyIndex[0]);
                LibLog.d(TAG, "## 남은 개수 : " + (mToken.tokenInfo.maxCertificates - mToken.tokenInfo.createdKeyIndex[0] - outCertificateList[0]));

                // Free space is maxCertificates minus reserved keys minus issued certificates.
                // With 7 slots, 1 reserved and 2 issued, 4 remain, enough for either purpose. With
                // 7, 3 and 3, only 1 remains, which fails purpose 1 but passes purpose 2.
                if (inPurpose == 1)
                {
                    // 용도 1인 경우 최소한 2개의 위치가 남아 있어야 한다
                    if (mToken.tokenInfo.maxCertificates - mToken.tokenInfo.createdKeyIndex[0] - outCertificateList[0] < 2)
                    {
                        return 0;
                    } // end if (... < 2)
                } // end if (inPurpose == 1)
                else
                {
                    if (mToken.tokenInfo.maxCertificates - mToken.tokenInfo.createdKeyIndex[0] - outCertificateList[0] < 1)
                    {
                        return 0;
                    } // end if (... < 1)
                } // end if (inPurpose == 1) else

                // Scans list positions 1 to maxCertificates and takes the first one that is free
                // in both the token's list and the local reservation table. The result is
                // therefore 1-based, matching the list layout where [0] holds the count. If
                // maxCertificates were above 7, reading position 8 of the 8-byte list would throw,
                // and the catch would return -1.
                for (int i = 1; i < mToken.tokenInfo.maxCertificates + 1; ++i)
                {
                    // 발급목록(outCertificateList)과 생성목록(createdKeyIndex)에 해당 값이 0이면 빈위치
                    if (outCertificateList[i] == 0
                            && mToken.tokenInfo.createdKeyIndex[i] == 0x00)
                    {
                        keyIndex = i;
                        break;
                    } // end if (outCertificateList[i] == 0 && ...)
                } // end for(int i = 1; i < maxCertificates + 1; ++i)
            } // end if (iRet == 0)
            else
            {
                // A failed list query gives -1, which callers map to the command-failure code.
                keyIndex = -1;
            } // end if (iRet == 0) else

            // ##### LOG
            LibLog.d(TAG, "## 새로운 인증서/키 저장위치 : " + keyIndex);
            return keyIndex;
        } // end try
        catch (Exception e)
        {
            LibLog.e(TAG, "!!!! 새로운 인증서/키 저장위치 확인중 Exception 오류 발생");
            e.printStackTrace();
            // Any exception is reported as -1, the same value as a failed list query.
            return -1;
        } // end catch (Exception e)
    } // end private int GetNewKeyIndex(byte inPurpose)

    ///////////////////////////////////////////////////////////////////////////
    // APDU 전송 명령 수행
    private void sendAPDU(Bundle requestBundle, Bundle responseBundle)
    {
        try
        {
            if(requestBundle.containsKey("APDU") == false)
            {
                LibLog.e(TAG, "!!!! APDU 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "APDU 입력 오류");
                return;
            } // end if(requestBundle.containsKey("APDU") == false)

            byte[]      tmpApdu = requestBundle.getByteArray("APDU");
            byte[]      apdu;
            int         transmitTimeout;

            // An APDU needs at least the 4 header bytes. A bare header becomes a 5-byte command,
            // and anything longer is sent unchanged.
            if (tmpApdu.length < 4)
            {
                LibLog.e(TAG, "!!!! APDU 입력 오류");
                responseBundle.putString("RESULT_CODE", String.format("%04x", SecurityToken.TOKEN_E_INVALID_PARAMETER).toUpperCase());
                responseBundle.putString("ERROR_MESSAGE", "APDU 입력 오류");
                return;
            } // end if(tmpApdu.length < 4)
            if (tmpApdu.length == 4)
            {
                // 헤더만 있으면 Le(0)를 붙인다
                apdu = new byte[5];
                // Only the four header bytes are copied. Index 4 is never assigned, so it keeps
                // Java's default of 0.
                apdu[0] = tmpApdu[0];
                apdu[1] = tmpApdu[1];
                apdu[2] = tmpApdu[2];
                apdu[3] = tmpApdu[3];
            } // end if(tmpApdu.length == 4)
            else
            {
                apdu = tmpApdu;
            } // end if(tmpApdu.length == 4) else
            // TIMEOUT, when present, overrides SecurityToken.ISODEP_TIMEOUT and is passed
            // unchanged to SendApdu.
            transmitTimeout = SecurityToken.ISODEP_TIMEOUT;
            if(requestBundle.containsKey("TIMEOUT") == true)
            {
                transmitTimeout = requestBundle.getInt("TIMEOUT");
            } // end if(requestBundle.containsKey("TIMEOUT") == true)


            short                       iRet = SecurityToken.TOKEN_E_UNKNOWN;
            // Response data is collected in a 4096-byte buffer and the status word in its own
            // 2-byte array.
            byte[]                      outData = new byte[4096];
            int[]                       outDataLength = new int[1];
            byte[]                      sw12 = new byte[2];


            iRet = mToken.SendApdu(apdu, outData, outDataLength, sw12, transmitTimeout);
            responseBundle.putString("RESULT_CODE", String.format("%04x", iRet).toUpperCase());
            // A non-zero iRet is reported with SW12 text. On success the status word is not
            // checked here; the app receives it as SW12.
            if(iRet != 0)
            {
                responseBundle.putString("ERROR_MESSAGE", "APDU 전송 실패"+ mToken.getSW12());
                getDetailErrorMessage(iRet, responseBundle);
            } // end if(iRet != 0)
            else
            {
                // Copies only the first outDataLength bytes, so RESPONSE_DATA has exactly the
                // length the token reported; a length of 0 gives an empty array.
                byte[]                  responseData = new byte[outDataLength[0]];

                System.arraycopy(outData, 0, responseData, 0, outDataLength[0]);
                // ##### LOG
                LibLog.d(TAG, "## 응답 데이타:" + mConverter.HexToString(responseData, 0, responseData.length));
                LibLog.d(TAG, "## 응답코드(SW12):" + mConverter.HexToString(sw12, 0, sw12.length));
                responseBundle.putByteArray("RESPONSE_DATA", responseData);
                responseBundle.putByteArray("SW12", sw12);
            } // end if(iRet != 0)else
        } // end try
        catch (Exception e2)
        {
            LibLog.e(TAG, "!!!! APDU 처리중 Exception 오류 발생");
            e2.printStackTrace();
        } // end catch(Exception e2)
    } // end private void sendAPDU(Bundle requestBundle, Bundle responseBundle)

    // LOG MODE 설정 메소드
    public void SetDebug(boolean mode)
    {
        // Sets LibLog's debug flag, which also decides which HSMCrypt constructor the key storage,
        // signing and decryption handlers use. Changing it therefore affects later crypto calls as
        // well as logging.
        LibLog.setDebugMode(mode);

    } // end public void SetDebug(boolean mode)

} // end TokenControl class
