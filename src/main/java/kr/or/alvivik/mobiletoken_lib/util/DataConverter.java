/*
 * Converts byte arrays into big-endian int values and into uppercase hex text, either as one
 * continuous string or as a labeled block of 16-byte rows. The methods keep no state and catch
 * their own exceptions. On an exception they print the stack trace and return 0, or the text built
 * so far, instead of throwing.
 */
package kr.or.alvivik.mobiletoken_lib.util;

public class DataConverter
{
    /**
     * Reads size bytes from off as unsigned big-endian, shifting the running value left one byte
     * per step: {0x01, 0x02} with size 2 gives 0x0102 = 258. Past 4 bytes the earliest bytes shift
     * out of the int. A null array or a range past the end yields 0.
     */
    public int  BytesToInt(byte[] b, int off, int size)
    {
        int retNum = 0;
    	try
    	{
           for(int i=0; i<size; i++)
           {
                retNum = retNum << 8 | (b[off+i] & 0xff);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            retNum = 0;
        }
        
        return retNum;
    }

    /**
     * Gives the same big-endian result as BytesToInt for size up to 4. It places byte i directly
     * at bit 8*(size-i-1) instead of shifting the running total.
     */
    public int BytesToIntByBidEndian(byte[] b, int off, int size)
    {
        int retNum = 0;
        try
        {
           for(int i=0; i<size; i++)
               retNum |= (b[off+i] & 0x0ff) << (8*(size-i-1));
            return retNum;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            retNum = 0;
        }
        
        return retNum;
    }


    /**
     * Writes bytes as two-digit uppercase hex with no separators. A len of 0 means the rest of the
     * array from off.
     */
    public String HexToString(byte[] b, int off, int len)
    {
        if(b==null) return "";
        if(b.length < off + len) return "";
        // A len of 0 is widened to the rest of the array after the length guard, so that guard
        // only checks off in this case.
        if(len == 0) len = b.length - off;
        if(off > len) return "";

        StringBuffer strBuf = new StringBuffer();

        try
        {
            String str;
            // Walks rows of 16 bytes as 8 pairs per row, and the checks against len stop output at
            // the end: for len 3, j=0 writes bytes 0 and 1, and j=1 writes byte 2 only.
            int size = (len/16)+1;

            for( int i=0; i<size; i++)
            {
                for( int j=0; j<8; j++)
                {
                    int offset = (i*16+j*2);
                    if(offset<len)
                    {
                        // Prefixing "00" and keeping the last two characters pads to two digits,
                        // so 0x0A becomes "000a", then "0A".
                        str = "00" + Integer.toHexString(b[off+offset+0] & 0xff);
                        str = str.substring(str.length()-2).toUpperCase();		// 2자리 스트링으로 변환
                        strBuf.append(str);
                    }

                    if( (offset+1)<len)
                    {
                        str = "00" + Integer.toHexString(b[off+offset+1] & 0xff);
                        str = str.substring(str.length()-2).toUpperCase();		// 2자리 스트링으로 변환
                        strBuf.append(str);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return strBuf.toString();
    }

    public String HexToStringForDisplay(byte[] b, int off, int len)
    {
        if(b==null) return "";
        if(b.length < off + len) return "";
        if(len == 0) len = b.length - off;
        if(off > len) return "";

        StringBuffer strBuf = new StringBuffer();

        try
        {
            String str;
            strBuf.append("Len:" + len);
            strBuf.append('\n');
            // Each row ends with a space and a newline, and a space follows every pair slot even
            // past len. Because size is len/16+1, a len of 16 yields a second row made only of
            // spaces.
            int size = (len/16)+1;

            for( int i=0; i<size; i++)
            {
                for( int j=0; j<8; j++)
                {
                    int offset = (i*16+j*2);
                    if(offset<len)
                    {
                        str = "00" + Integer.toHexString(b[off+offset+0] & 0xff);
                        str = str.substring(str.length()-2).toUpperCase();		// 2자리 스트링으로 변환
                        strBuf.append(str);
                    }

                    if( (offset+1)<len)
                    {
                        str = "00" + Integer.toHexString(b[off+offset+1] & 0xff);
                        str = str.substring(str.length()-2).toUpperCase();		// 2자리 스트링으로 변환
                        strBuf.append(str);
                    }
                    strBuf.append(' ');
                }
                strBuf.append(' ');
                strBuf.append('\n');
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return strBuf.toString();
    }
}
