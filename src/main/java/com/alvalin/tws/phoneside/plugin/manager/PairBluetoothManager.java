/*
 * A process-wide holder of the BluetoothAdapter whose methods forward straight to it; each init
 * replaces the instance, and getInstance returns null before the first init.
 */
package com.alvalin.tws.phoneside.plugin.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

/**
 * The plug-in's access to the platform BluetoothAdapter. init must run before getInstance.
 */
public class PairBluetoothManager
{
    private static PairBluetoothManager instance;

    private final BluetoothAdapter adapter;

    private PairBluetoothManager(Context context)
    {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE))
                .getAdapter();
    }

    public static void init(Context context)
    {
        // Holding the application context keeps the static instance from keeping an activity
        // alive.
        instance = new PairBluetoothManager(context.getApplicationContext());
    }

    public static PairBluetoothManager getInstance()
    {
        return instance;
    }

    public boolean isBluetoothEnabled()
    {
        return adapter.isEnabled();
    }

    public void enableBluetooth()
    {
        // enable only starts switching Bluetooth on; the adapter reports the change later through
        // ACTION_STATE_CHANGED.
        adapter.enable();
    }

    public boolean isDiscovering()
    {
        return adapter.isDiscovering();
    }

    public void cancelDiscovery()
    {
        adapter.cancelDiscovery();
    }

    public void startDiscovery()
    {
        adapter.startDiscovery();
    }
}
