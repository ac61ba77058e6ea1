/*
 * One test of the watch list. setup starts discovery, four ACTION_FOUND broadcasts leave two
 * distinct matching watches in the order found, and tapping the second row opens WatchPairActivity
 * with that device and finishes the list.
 */
package com.alvalin.tws.phoneside.plugin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.alvalin.tws.phoneside.plugin.pair.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WatchListActivityTest extends ScreenTest
{
    @Test
    public void listsEachFoundWatchOnceAndTappingOnePairsIt()
    {
        WatchListActivity activity = Robolectric.buildActivity(WatchListActivity.class).setup().get();
        assertTrue(adapter.isDiscovering());

        BluetoothDevice second = device("00:11:22:33:44:02", "W1-0002");
        found(device("00:11:22:33:44:01", "W1-0001"));
        // Named Phone, so it fails the W1 model check and is not listed.
        found(device("00:11:22:33:44:99", "Phone"));
        found(second);
        // A new object with the first watch's address, so it counts as the same device and is not
        // listed twice.
        found(device("00:11:22:33:44:01", "W1-0001"));

        ListView list = (ListView) activity.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        TextView row = (TextView) list.getAdapter().getView(1, null, list);
        assertEquals("W1-0002", row.getText().toString());

        // Position 1 picks devices.get(1), the second watch.
        list.performItemClick(row, 1, 1);
        Intent intent = nextStarted(activity);
        assertEquals(WatchPairActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(second, intent.getParcelableExtra("device"));
        assertTrue(activity.isFinishing());
    }
}
