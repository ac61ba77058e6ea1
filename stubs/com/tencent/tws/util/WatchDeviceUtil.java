// Stand-in for the host's watch utilities: a Bluetooth name fits a model when it starts with the
// model's name.
package com.tencent.tws.util;

public class WatchDeviceUtil
{
    public static boolean isDevice(String name, String model)
    {
        return name != null && model != null && name.startsWith(model);
    }
}
