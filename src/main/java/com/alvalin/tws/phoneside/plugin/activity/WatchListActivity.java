/*
 * Scans for watches while the screen is in the foreground and lists those that fit the host's
 * device model. onResume registers the ACTION_FOUND receiver and restarts discovery, and the
 * receiver appends each fitting watch to the device list and the names adapter. A tap hands the
 * chosen BluetoothDevice to WatchPairActivity and closes this screen.
 */
package com.alvalin.tws.phoneside.plugin.activity;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alvalin.tws.phoneside.plugin.manager.PairBluetoothManager;
import com.alvalin.tws.phoneside.plugin.pair.R;
import com.tencent.tws.devicemanager.devicemodel.DeviceModelHelper;
import com.tencent.tws.framework.global.GlobalObj;
import com.tencent.tws.util.WatchDeviceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists each watch that discovery finds; tapping one pairs it.
 */
public class WatchListActivity extends BaseActivity
{
    private PairBluetoothManager bluetoothManager;
    /**
     * Kept in step with the names adapter: both are only ever appended to together, so a list
     * position indexes the same device here.
     */
    private final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
    private ArrayAdapter<String> names;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_list);

        // Runs init here because getInstance returns null until init has run once.
        PairBluetoothManager.init(this);
        bluetoothManager = PairBluetoothManager.getInstance();

        names = new ArrayAdapter<String>(this, R.layout.layout_watch_item, R.id.textView);
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(names);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent intent = new Intent(WatchListActivity.this, WatchPairActivity.class);
                intent.putExtra("device", devices.get(position));
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registered before discovery starts so that no early ACTION_FOUND is missed; both lists
        // survive a pause and resume, so watches found earlier stay listed.
        registerReceiver(deviceFoundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        // Cancelling a running scan first makes startDiscovery begin a fresh one.
        if (bluetoothManager.isDiscovering())
        {
            bluetoothManager.cancelDiscovery();
        }
        bluetoothManager.startDiscovery();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Only the receiver is dropped here; discovery is left running.
        unregisterReceiver(deviceFoundReceiver);
    }

    private BroadcastReceiver deviceFoundReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Only watches that fit the current device model are listed, each once.
            if (!devices.contains(device) && WatchDeviceUtil.isDevice(device.getName(),
                    DeviceModelHelper.getInstance().getDeviceModel(GlobalObj.g_appContext)))
            {
                // contains relies on BluetoothDevice.equals, which compares addresses, so a later
                // broadcast for the same watch adds nothing.
                devices.add(device);
                names.add(device.getName());
            }
        }
    };
}
