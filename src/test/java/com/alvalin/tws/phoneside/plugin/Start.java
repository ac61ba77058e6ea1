/*
 * Launches the scan screen under Robolectric and prints it. setup takes the activity through
 * create, start, resume and visible; then the text of every visible TextView is printed in tree
 * order, followed by whether the two content views are shown.
 */
package com.alvalin.tws.phoneside.plugin;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvalin.tws.phoneside.plugin.activity.WatchScanActivity;
import com.alvalin.tws.phoneside.plugin.pair.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command, not a test (the test run leaves it out): Robolectric, as the host, opens
 * WatchScanActivity with an explicit intent and prints what the screen shows.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start()
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WatchScanActivity.class);
        WatchScanActivity activity = Robolectric.buildActivity(WatchScanActivity.class, intent)
                .setup().get();

        System.out.println("Scan screen:");
        print(activity.getWindow().getDecorView());
        // isShown checks the view and all its ancestors, so a visible view inside a hidden parent
        // reports false.
        System.out.println("contentView shown: " + activity.findViewById(R.id.contentView).isShown());
        System.out.println("openBluetoothView shown: "
                + activity.findViewById(R.id.openBluetoothView).isShown());
    }

    private static void print(View view)
    {
        // A hidden view ends its whole subtree, so no text inside it is printed.
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        // Only non-empty text is printed; buttons are TextViews, so their labels print too.
        if (view instanceof TextView && ((TextView) view).length() > 0)
        {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
