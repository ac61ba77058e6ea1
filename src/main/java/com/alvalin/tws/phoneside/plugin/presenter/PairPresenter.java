/*
 * The contract a pairing screen uses: start pairing one device, and cancel when the screen is
 * left.
 */
package com.alvalin.tws.phoneside.plugin.presenter;

import android.bluetooth.BluetoothDevice;

public interface PairPresenter
{
    void startPair(BluetoothDevice device);

    /** Safe to call more than once. */
    void cancel();
}
