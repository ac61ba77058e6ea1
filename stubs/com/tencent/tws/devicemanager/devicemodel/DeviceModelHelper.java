// Stand-in for the host's device model registry: the watch model the user chose in the host, read
// from the host's preferences under "device_model".
package com.tencent.tws.devicemanager.devicemodel;

import android.content.Context;

import com.tencent.tws.framework.HostApplication;

public class DeviceModelHelper
{
    private static final DeviceModelHelper INSTANCE = new DeviceModelHelper();

    public static DeviceModelHelper getInstance()
    {
        return INSTANCE;
    }

    public String getDeviceModel(Context context)
    {
        return context.getSharedPreferences(HostApplication.PREFERENCES, Context.MODE_PRIVATE)
                .getString("device_model", null);
    }
}
