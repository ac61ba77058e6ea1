// Stand-in for the host app's Application, which loads the plug-in: it sets the global context.
package com.tencent.tws.framework;

import android.app.Application;

import com.tencent.tws.framework.global.GlobalObj;

public class HostApplication extends Application
{
    /** The host's own preferences: device model, signed-in account, watch bindings. */
    public static final String PREFERENCES = "tws_host";

    @Override
    public void onCreate()
    {
        super.onCreate();
        GlobalObj.g_appContext = this;
    }
}
