/*
 * Drives one pairing. startPair registers a receiver for bond and adapter state, then either
 * requests a bond or uses an existing one. The receiver turns BONDED into onBonded and NONE into
 * onFailed, and both stop listening before they report. On success the watch's account is checked,
 * the view shows success, and two seconds later the view moves to the notification step; cancel
 * removes that pending step and the receiver.
 */
package com.alvalin.tws.phoneside.plugin.presenter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.alvalin.tws.phoneside.plugin.view.PairView;
import com.tencent.tws.phoneside.account.AccountManager;

import qrom.component.log.QRomLog;

/**
 * Pairs a watch through the platform Bluetooth API and reports each step to a PairView. A bonded
 * watch must also belong to the signed-in account.
 */
public class BluetoothPairPresenter implements PairPresenter
{
    /** Any failure but 5, the account mismatch. */
    private static final int STATE_PAIR_FAILED = 1;
    public static final int STATE_ACCOUNT_NOT_MATCH = 5;
    /** How long the end animation plays before the notification step. */
    private static final long END_ANIMATION_MILLIS = 2000;

    private final PairView pairView;
    /**
     * A main-looper handler, so the notification step runs on the UI thread, like the broadcasts.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private BluetoothDevice device;
    /**
     * Tracks registration so that unregisterReceiver can be reached from several paths;
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered.
     */
    private boolean receiverRegistered;

    private final Runnable notificationStep = new Runnable()
    {
        @Override
        public void run()
        {
            pairView.goToNotification();
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
            {
                BluetoothDevice changed = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (!device.equals(changed))
                {
                    return;
                }
                // BONDING changes nothing; a missing state extra defaults to BOND_NONE and so
                // counts as a failure.
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                        BluetoothDevice.BOND_NONE);
                QRomLog.d("BluetoothPairPresenter", "bond state=" + state);
                if (state == BluetoothDevice.BOND_BONDED)
                {
                    onBonded();
                } else if (state == BluetoothDevice.BOND_NONE)
                {
                    onFailed();
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
                    && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0) == BluetoothAdapter.STATE_OFF)
            {
                // Cancelling first drops the pending notification step and the receiver before the
                // view ends the flow.
                cancel();
                pairView.cancelPairing();
            }
        }
    };

    public BluetoothPairPresenter(PairView pairView)
    {
        this.pairView = pairView;
    }

    @Override
    public void startPair(BluetoothDevice device)
    {
        this.device = device;
        context = pairView.provideContext();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered before createBond so that no state change it triggers is missed.
        context.registerReceiver(receiver, filter);
        receiverRegistered = true;

        pairView.showPairing();
        // An already bonded device skips createBond and goes straight to the account check; if
        // createBond returns false, the pairing fails at once.
        if (device.getBondState() == BluetoothDevice.BOND_BONDED)
        {
            onBonded();
        } else if (!device.createBond())
        {
            onFailed();
        }
    }

    private void onBonded()
    {
        // Unregistering first turns any later bond broadcast into a no-op.
        unregisterReceiver();
        if (!AccountManager.getInstance().isWatchOfCurrentAccount(device.getAddress()))
        {
            pairView.showState(STATE_ACCOUNT_NOT_MATCH);
            return;
        }
        pairView.showPairSuccess();
        // With END_ANIMATION_MILLIS at 2000, goToNotification runs two seconds after
        // showPairSuccess unless cancel comes first.
        handler.postDelayed(notificationStep, END_ANIMATION_MILLIS);
    }

    private void onFailed()
    {
        unregisterReceiver();
        pairView.showState(STATE_PAIR_FAILED);
    }

    @Override
    public void cancel()
    {
        handler.removeCallbacks(notificationStep);
        unregisterReceiver();
    }

    private void unregisterReceiver()
    {
        if (receiverRegistered)
        {
            receiverRegistered = false;
            context.unregisterReceiver(receiver);
        }
    }
}
