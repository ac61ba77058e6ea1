// Stand-in for the host app's log component: hands on to android.util.Log.
package qrom.component.log;

import android.util.Log;

public class QRomLog
{
    public static void d(String tag, String msg)
    {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg)
    {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg)
    {
        Log.w(tag, msg);
    }
}
