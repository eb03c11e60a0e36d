/*
 * Wraps android.util.Log so that library messages are written only while a static debug flag is
 * on. Most methods log under one fixed tag, and a few take a caller tag instead. While the flag is
 * off, the logging methods skip Log and return 0; otherwise they return what Log returns. Object
 * overloads pass the value through getString first. The flag is shared by every caller in the
 * process, so one setDebugMode call changes the behaviour of all later calls.
 */
package kr.or.alvivik.mobiletoken_lib.util;

import android.util.Log;

public class LibLog
{
    /**
     * Starts false, so nothing is logged through the gated methods until setDebugMode(true) is
     * called.
     */
    private static boolean DEBUG_MODE = false;
    private static final String TAG = "KFTC-MobileTokenAPI";

    public static void setDebugMode(boolean useDebugMode)
    {
        DEBUG_MODE = useDebugMode;
    }
    
    public static boolean isDebugMode()
    {
        return DEBUG_MODE;
    }

    public static int v(String msg)
    {
        if(DEBUG_MODE)
            return Log.v(TAG, msg);
        else
            return 0;
    }

    /**
     * Overloads are chosen by static type, so a String-typed argument goes to v(String). A String
     * held in an Object variable comes here and logs as an empty message, because getString only
     * formats boxed numbers and characters.
     */
    public static int v(Object msg)
    {
        if(DEBUG_MODE)
            return Log.v(TAG, getString(msg));
        else
            return 0;
    }
    
    public static int v(String msg, Throwable tr)
    {
        if(DEBUG_MODE)
            return Log.v(TAG, msg, tr);
        else
            return 0;
    }
    
    public static int v(Object msg, Throwable tr)
    {
        if(DEBUG_MODE)
            return Log.v(TAG, getString(msg), tr);
        else
            return 0;
    }

    public static int d(String msg)
    {
        if(DEBUG_MODE)
            return Log.d(TAG, msg);
        else
            return 0;
    }
    
    /**
     * Logs under the caller's tag instead of the library tag, still gated by the debug flag.
     */
    public static int d(String tag, String msg)
    {
        if(DEBUG_MODE)
            return Log.d(tag, msg);
        else
            return 0;
    }

    public static int d(Object msg)
    {
        if(DEBUG_MODE)
            return Log.d(TAG, getString(msg));
        else
            return 0;
    }
    
    public static int d(String msg, Throwable tr)
    {
        if(DEBUG_MODE)
            return Log.d(TAG, msg, tr);
        else
            return 0;
    }
    
    public static int d(Object msg, Throwable tr)
    {
        if(DEBUG_MODE)
            return Log.d(TAG, getString(msg), tr);
        else
            return 0;
    }
    
    public static int i(String msg)
    {
        if(DEBUG_MODE)
            return Log.i(TAG, msg);
        else
            return 0;
    }
    
    public static int i(Object msg)
    {
        if(DEBUG_MODE)
            return Log.i(TAG, getString(msg));
        else
            return 0;
    }
    
    public static int i(String msg, Throwable tr)
    {
        if(DEBUG_MODE)
            return Log.i(TAG, msg, tr);
        else
            return 0;
    }
    
    public static int i(String tag, String msg)
    {
        if(DEBUG_MODE)
            return Log.i(tag, msg);
        else
            return 0;
    }
    
    public static int i(Object msg, Throwable tr)
    {
        if(DEBUG_MODE)
            return Log.i(TAG, getString(msg), tr);
        else
            return 0;
    }
    
    public static int w(String msg)
    {
        if(DEBUG_MODE)
            return Log.w(TAG, msg);
        else
            return 0;
    }
    
    public static int w(Object msg)
    {
        if(DEBUG_MODE)
            return Log.w(TAG, getString(msg));
        else
            return 0;
    }
    
    public static int w(String msg, Throwable tr)
    {
        if(DEBUG_MODE)
            return Log.w(TAG, msg, tr);
        else
            return 0;
    }
    
    public static int w(Object msg, Throwable tr)
    {
        if(DEBUG_MODE)
            return Log.w(TAG, getString(msg), tr);
        else
            return 0;
    }
    
    /**
     * Checks whether the library tag is loggable at the given level, regardless of debug mode.
     *
     * @param level The level to check for
     * @return Whether or not that this is allowed to be logged.
     */
    public static boolean isLoggable(int level)
    {
        return Log.isLoggable(TAG, level);
    }
    
    /**
     * Logs only the throwable's stack trace at warn level under the library tag.
     */
    public static int w(Throwable tr)
    {
        if(DEBUG_MODE)
            return Log.w(TAG, tr);
        else
            return 0;
    }

    public static int e(String msg)
    {
        if(DEBUG_MODE)
            return Log.e(TAG, msg);
        else
            return 0;
    }
    
    public static int e(String tag, String msg)
    {
        if(DEBUG_MODE)
            return Log.e(tag, msg);
        else
            return 0;
    }
    
    public static int e(Object msg)
    {
        if(DEBUG_MODE)
            return Log.e(TAG, getString(msg));
        else
            return 0;
    }
    
    public static int e(String msg, Throwable tr)
    {
        if(DEBUG_MODE)
            return Log.e(TAG, msg, tr);
        else
            return 0;
    }
    
    public static int e(Object msg, Throwable tr)
    {
        if(DEBUG_MODE)
            return Log.e(TAG, getString(msg), tr);
        else
            return 0;
    }
    
    /**
     * Logs an empty message followed by the throwable's stack trace.
     */
    public static int e(Throwable tr)
    {
        if(DEBUG_MODE)
            return Log.e(TAG, "", tr);
        else
            return 0;
    }
    
    /**
     * Like isLoggable and println, this method ignores the debug flag and always delegates to Log.
     */
    public static String getStackTraceString(Throwable tr)
    {
        return Log.getStackTraceString(tr);
    }
    
    /**
     * Writes at the given priority under the library tag even when debug mode is off, and returns
     * Log.println's result.
     */
    public static int println(int priority, String msg)
    {
        return Log.println(priority, TAG, msg);
    }
    
    /**
     * Formats a boxed Integer, Long, Float, Double or Character with its type's own toString, so
     * Integer 42 gives "42". Any other value, including null and String, falls through to the
     * empty string.
     */
    public static String getString(Object msg)
    {
        String stringMsg = "";
        
        try
        {
            if (msg instanceof Integer)
            {
                stringMsg = Integer.toString((Integer) msg);
            }
            else if (msg instanceof Long)
            {
                stringMsg = Long.toString((Long) msg);
            }
            else if (msg instanceof Float)
            {
                stringMsg = Float.toString((Float) msg);
            }
            else if (msg instanceof Double)
            {
                stringMsg = Double.toString((Double) msg);
            }
            else if (msg instanceof Character)
            {
                stringMsg = Character.toString((Character) msg);
            }
        }
        catch(Exception ex)
        {
            // This call goes through e(tag, msg), so the failure is logged only in debug mode,
            // while the stack trace prints regardless of the flag.
            e("KFTC-MobileTokenAPI", "!!!! getString Exception");
            ex.printStackTrace();
            return "";
        }
        return stringMsg;
    }
}
