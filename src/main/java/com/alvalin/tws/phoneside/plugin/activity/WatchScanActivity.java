/*
 * Scans for a nearby watch over Bluetooth and offers to pair with the first match. onCreate
 * prepares the views and the PairBluetoothManager and registers a Bluetooth state receiver for the
 * activity's whole life. onResume shows either the open-Bluetooth view or the content, registers
 * the found receiver and restarts discovery. deviceFoundReceiver keeps only devices matching the
 * model, stops scanning, and shows a pair dialog no earlier than 3 s after scanning began, either
 * at once or through message 100 on timeoutHandler. Accepting opens WatchPairActivity with the
 * device, while declining shows a refresh state whose tap rescans.
 */
package com.alvalin.tws.phoneside.plugin.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.alvalin.tws.phoneside.plugin.manager.PairBluetoothManager;
import com.alvalin.tws.phoneside.plugin.pair.R;
import com.tencent.tws.assistant.app.AlertDialog;
import com.tencent.tws.devicemanager.devicemodel.DeviceModelHelper;
import com.tencent.tws.framework.global.GlobalObj;
import com.tencent.tws.util.WatchDeviceUtil;

import qrom.component.log.QRomLog;

public class WatchScanActivity extends BaseActivity
{
    /**
     * Set when scanning starts in onResume and on a rescan tap; it is the base of the 3 s dialog
     * delay.
     */
    private long startTime;

    private ImageView pairImageView;
    private LottieAnimationView pairLoadingView;
    private View openBluetoothView;
    private TextView messageTextView;

    private PairBluetoothManager bluetoothManager;
    private AlertDialog dialog;

    /**
     * Keeps deviceFoundReceiver registered at most once and unregistered only while registered,
     * since unregistering an unregistered receiver throws IllegalArgumentException.
     */
    private boolean receiverRegistered;
    /**
     * True from onResume until onPause; the state receiver reads it to decide whether to register
     * the found receiver.
     */
    private boolean resumed;

    /**
     * Message 100 carries the found BluetoothDevice in obj and opens the pair dialog; other codes
     * are ignored. It is bound to the looper of the thread creating the activity.
     */
    private Handler timeoutHandler = new Handler() {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case 100:

                showPairDialog((BluetoothDevice) msg.obj);
                break;
            default:
                break;
            }
        }
    };
    private void initViews()
    {
    }

    /**
     * Any dialog already showing is dismissed first, so at most one is visible, and the field
     * keeps the newest one for dismissPairDialog.
     */
    private void showPairDialog(final BluetoothDevice device)
    {
        if (dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
        }
        dialog = new AlertDialog.Builder(this).setTitle(R.string.pair_dialog_title_request)
                .setMessage(getString(R.string.pair_dialog_message_request, device.getName()))
                .setPositiveButton(R.string.pair, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The device goes to the pairing activity as the "device" extra, and this
                        // activity finishes, so going back does not return to the scan.
                        Intent intent = new Intent(WatchScanActivity.this, WatchPairActivity.class);
                        intent.putExtra("device", device);
                        startActivity(intent);

                        finish();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                      // Tapping the content restarts discovery
                      findViewById(R.id.contentView).setOnClickListener(new View.OnClickListener() {
                          @Override
                          public void onClick(View v) {
                              // A rescan also puts back the scanning message and loading
                              // animation, and restarts the 3 s delay from now.
                              onReDiscoveryClick(v);
                              messageTextView.setText(R.string.pair_scan_message1);
                              findViewById(R.id.messageTextViewSummary).setVisibility(View.VISIBLE);
                              startTime = System.currentTimeMillis();
                              pairImageView.setVisibility(View.GONE);
                              pairLoadingView.setVisibility(View.VISIBLE);
                              // The listener removes itself, so each decline allows one tap to
                              // rescan.
                              findViewById(R.id.contentView).setOnClickListener(null);
                          }
                      });
                        // The refresh image replaces the loading animation until the user taps to
                        // rescan.
                        pairImageView.setVisibility(View.VISIBLE);
                        pairLoadingView.setVisibility(View.GONE);
                        pairImageView.setImageResource(R.drawable.pair_refresh);
                        messageTextView.setText(R.string.pair_scan_message3);
                        findViewById(R.id.messageTextViewSummary).setVisibility(View.GONE);

                    }
                }).create();
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getTwsActionBar().hide();

        setContentView(R.layout.activity_watch_scan);

        initViews();
        pairImageView = (ImageView) findViewById(R.id.pairImageView);
        pairLoadingView = (LottieAnimationView) findViewById(R.id.pairLoadingView);
        // This looping animation is what shows while scanning; pairImageView stays hidden until a
        // dialog is declined.
        pairLoadingView.setAnimation("pair_prepare.json");
        pairLoadingView.loop(true);
        pairLoadingView.playAnimation();

        pairImageView.setVisibility(View.GONE);
        openBluetoothView = findViewById(R.id.openBluetoothView);
        messageTextView = (TextView) findViewById(R.id.messageTextView);
        PairBluetoothManager.init(this);
        bluetoothManager = PairBluetoothManager.getInstance();

        // The state receiver stays registered from onCreate to onDestroy, so Bluetooth on/off is
        // tracked even while paused. The found receiver is registered per resume, rescan or
        // Bluetooth turning on while resumed.
        registerStateReceiver();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // This matches the registration in onCreate; the found receiver was already unregistered
        // by onPause, which runs before onDestroy.
        unregisterReceiver(bluetoothStateReceiver);
    }

    public void onLookDeviceListClick(View view)
    {
        // Opens the watch list with a push-up transition in place of the default one.
        Intent intent = new Intent(this, WatchListActivity.class);
        startActivity(intent);

        overridePendingTransition(com.tencent.tws.sharelib.R.anim.push_up_in,
                com.tencent.tws.sharelib.R.anim.push_up_out);
    }

    public void onOpenBluetoothClick(View view)
    {
        // Enabling is only requested when Bluetooth is off; the state receiver then reacts to
        // STATE_ON.
        if (!bluetoothManager.isBluetoothEnabled())
        {
            bluetoothManager.enableBluetooth();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Cleared first, so a STATE_ON broadcast arriving while paused does not register the found
        // receiver.
        resumed = false;

        // A dialog still waiting for its 3 s mark is withdrawn, so it cannot appear after the
        // screen is paused.
        if (timeoutHandler.hasMessages(100))
        {
            timeoutHandler.removeMessages(100);
        }
        unregisterFoundReceiver();
    }

    public void onReDiscoveryClick(View view)
    {
        // The receiver is registered before discovery starts, and a scan already running is
        // restarted.
        registerFoundReceiver();
        if (bluetoothManager.isDiscovering())
        {
            bluetoothManager.cancelDiscovery();
        }

        bluetoothManager.startDiscovery();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        resumed = true;

        showOpenBluetoothView(!bluetoothManager.isBluetoothEnabled());

        // Registered even with Bluetooth off, so a discovery later started on STATE_ON is heard.
        registerFoundReceiver();

        QRomLog.d("scandebug", "onResume");
        startTime = System.currentTimeMillis();

        // With Bluetooth off no scan starts here; the state receiver starts one when STATE_ON
        // arrives.
        if (bluetoothManager.isBluetoothEnabled())
        {
            if (bluetoothManager.isDiscovering())
            {
                bluetoothManager.cancelDiscovery();
            }

            bluetoothManager.startDiscovery();
        }
    }

    /**
     * Exactly one of the open-Bluetooth view and the content view is visible.
     */
    private void showOpenBluetoothView(boolean showOpenView)
    {
        if (showOpenView)
        {
            openBluetoothView.setVisibility(View.VISIBLE);
            findViewById(R.id.contentView).setVisibility(View.GONE);
        } else
        {
            openBluetoothView.setVisibility(View.GONE);
            findViewById(R.id.contentView).setVisibility(View.VISIBLE);
        }
    }

    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            QRomLog.d("WatchScanActivity", "action=" + action);
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
            {
                // A missing extra gives 0, which matches neither STATE_ON nor STATE_OFF, and
                // transitional states also fall through the switch.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                QRomLog.d("WatchScanActivity", "BluetoothAdapter.ACTION_STATE_CHANGED state=" + state);

                switch (state)
                {
                case BluetoothAdapter.STATE_ON:

                    showOpenBluetoothView(false);
                    // A match found before Bluetooth went off unregistered the found receiver.
                    // While paused, onResume registers it again.
                    if (resumed)
                    {
                        registerFoundReceiver();
                    }

                    // A scan is started only if none is running, and startTime keeps its value
                    // from the last resume or rescan.
                    if (!bluetoothManager.isDiscovering())
                    {
                        bluetoothManager.startDiscovery();
                    }

                    break;
                case BluetoothAdapter.STATE_OFF:

                    // A pair offer, shown or still pending, is withdrawn once Bluetooth is off.
                    timeoutHandler.removeMessages(100);
                    dismissPairDialog();
                    showOpenBluetoothView(true);

                    break;
                }
            }
        }
    };

    /**
     * Does nothing when no dialog exists or it is already hidden.
     */
    private void dismissPairDialog()
    {
        if (dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
        }
    }

    /**
     * Listens only for adapter on/off changes; onDestroy unregisters this receiver.
     */
    private void registerStateReceiver()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothStateReceiver, filter);
    }

    /**
     * Called from onResume, a rescan tap and STATE_ON while resumed; the flag makes repeated calls
     * harmless.
     */
    private void registerFoundReceiver()
    {
        if (!receiverRegistered)
        {
            receiverRegistered = true;

            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            registerReceiver(deviceFoundReceiver, filter);
        }
    }

    /**
     * Called from onPause and on the first matching device.
     */
    private void unregisterFoundReceiver()
    {
        if (receiverRegistered)
        {
            receiverRegistered = false;
            unregisterReceiver(deviceFoundReceiver);
        }
    }

    private BroadcastReceiver deviceFoundReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            QRomLog.d("WatchScanActivity", "action=" + action);
            if (BluetoothDevice.ACTION_FOUND.equals(action))
            {
                final BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                String name = device.getName();
                QRomLog.d("WatchScanActivity", "bluethooth.name=" + name);

                // A device whose name does not match the model is skipped, and the scan continues
                // with the receiver still registered.
                if (!WatchDeviceUtil.isDevice(name,
                        DeviceModelHelper.getInstance().getDeviceModel(GlobalObj.g_appContext)))
                {
                    return;
                }

                QRomLog.d("scandebug", "find a watch device " + name);
                // Unregistering on the first match means later matches in this scan are ignored,
                // so one dialog is offered per scan.
                unregisterFoundReceiver();

                if (bluetoothManager.isDiscovering())
                {
                    bluetoothManager.cancelDiscovery();
                }

                // The pair dialog is shown no earlier than 3 s after scanning started
                long sinceEarliest = System.currentTimeMillis() - (startTime + 3000);
                QRomLog.d("scandebug", "mStartTime =" + startTime);
                // Example: startTime 1000 and found at 2500 give sinceEarliest = 2500 - 4000 =
                // -1500. The message is then delayed by the remaining 1500 ms, so the dialog
                // appears at 4000.
                if (sinceEarliest >= 0)
                {
                    QRomLog.d("scandebug", "d =" + sinceEarliest);
                    // At or past the 3 s mark the dialog opens at once; for example, startTime
                    // 1000 and a find at 5000 give sinceEarliest 1000.
                    showPairDialog(device);
                } else
                {
                    // The delayed message can still be removed by onPause or by Bluetooth turning
                    // off before it fires.
                    Message msg = timeoutHandler.obtainMessage();
                    msg.what = 100;
                    msg.obj = device;
                    timeoutHandler.sendMessageDelayed(msg, -sinceEarliest);
                }
            }
        }
    };

}
