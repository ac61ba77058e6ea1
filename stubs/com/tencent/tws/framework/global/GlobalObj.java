// Stand-in for the host app's globals: the application context, set by HostApplication.
package com.tencent.tws.framework.global;

import android.content.Context;

public class GlobalObj
{
    public static Context g_appContext;
}
