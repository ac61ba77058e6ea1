/*
 * Follows WatchPairActivity through each pairing outcome with a shadow watch named W1-0001: cancel
 * while pairing, success followed by the notification step, a failed bond, a refused bond, a watch
 * of another account, and Bluetooth turned off. Each test opens the screen with the watch as the
 * device extra and steers the outcome through the shadow's bond settings or broadcasts. It then
 * checks texts, fragments, the animation's repeat count and the intents the screen starts.
 */
package com.alvalin.tws.phoneside.plugin.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import android.widget.VideoView;

import com.airbnb.lottie.LottieAnimationView;
import com.alvalin.tws.phoneside.plugin.manager.NotificationHelper;
import com.alvalin.tws.phoneside.plugin.pair.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WatchPairActivityTest extends ScreenTest
{
    /**
     * The name fits the W1 model set in setUpHost.
     */
    private final BluetoothDevice watch = device("00:11:22:33:44:01", "W1-0001");

    private ActivityController<WatchPairActivity> controller;

    private WatchPairActivity open()
    {
        Intent intent = new Intent(app, WatchPairActivity.class).putExtra("device", watch);
        controller = Robolectric.buildActivity(WatchPairActivity.class, intent).setup();
        // Runs the fragment commit and anything startPair posted, so PairFragment is in place when
        // the test begins.
        idle();
        return controller.get();
    }

    private void bondState(int state)
    {
        // Sets the shadow's own state too, so getBondState agrees with the broadcast.
        shadowOf(watch).setBondState(state);
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, watch)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
    }

    private static String text(WatchPairActivity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Class<?> fragment(WatchPairActivity activity)
    {
        return activity.getFragmentManager().findFragmentById(R.id.fragmentContent).getClass();
    }

    @Test
    public void pairingShowsTheWatchAndCancelHandsOverToReadyPair()
    {
        // setCreatedBond(true) makes createBond succeed, so pairing stays pending until a bond
        // broadcast arrives.
        shadowOf(watch).setCreatedBond(true);
        WatchPairActivity activity = open();

        assertEquals(PairFragment.class, fragment(activity));
        assertEquals(activity.getString(R.string.pair_pairing), text(activity, R.id.message1TextView));
        assertEquals(activity.getString(R.string.pair_pairing_device, "W1-0001"),
                text(activity, R.id.message2TextView));
        // INFINITE means the pairing animation loops while the screen waits.
        assertEquals(ValueAnimator.INFINITE,
                repeatCount((LottieAnimationView) activity.findViewById(R.id.pairImageView)));

        tap(activity, R.string.cancel);
        assertEquals("com.tencent.tws.gdevicemanager.action.READY_PAIR",
                nextStarted(activity).getAction());
        assertTrue(activity.isFinishing());
        // The presenter stopped listening: a late bond changes nothing, and destroying cancels
        // it a second time safely.
        bondState(BluetoothDevice.BOND_BONDED);
        assertEquals(activity.getString(R.string.pair_pairing), text(activity, R.id.message1TextView));
        controller.pause().stop().destroy();
    }

    @Test
    public void bondedWatchOfTheAccountSucceedsThenTheNotificationStepEndsTheFlow()
    {
        shadowOf(watch).setCreatedBond(true);
        WatchPairActivity activity = open();

        bondState(BluetoothDevice.BOND_BONDED);
        assertEquals(activity.getString(R.string.pair_success), text(activity, R.id.message1TextView));
        assertFalse(shown(activity, R.id.cancelTextView));
        // A repeat count of 0 plays the animation once and then stops.
        assertEquals(0, repeatCount((LottieAnimationView) activity.findViewById(R.id.pairImageView)));

        // 2000 ms equals END_ANIMATION_MILLIS, so advancing the clock runs the posted notification
        // step.
        later(2000);
        assertEquals(NotificationFragment.class, fragment(activity));
        tap(activity, R.string.pair_open_notification);
        assertTrue(app.getSharedPreferences(NotificationHelper.PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(NotificationHelper.KEY_ENABLED, false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedBondOffersRetryAndHelp()
    {
        shadowOf(watch).setCreatedBond(true);
        WatchPairActivity activity = open();

        // BOND_NONE leads to onFailed: the failure message, no device line, and the bottom actions
        // shown.
        bondState(BluetoothDevice.BOND_NONE);
        assertEquals(activity.getString(R.string.pair_fail), text(activity, R.id.message1TextView));
        assertFalse(shown(activity, R.id.message2TextView));
        assertTrue(shown(activity, R.id.bottomLayout));
        assertEquals(0, repeatCount((LottieAnimationView) activity.findViewById(R.id.pairImageView)));

        tap(activity, R.string.pair_common_problem);
        assertEquals(PairHelpActivity.class.getName(),
                nextStarted(activity).getComponent().getClassName());
        // nextStarted pops in order, so this reads the start that came after the help screen.
        tap(activity, R.string.pair_retry_pair);
        assertEquals(WatchScanActivity.class.getName(),
                nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedBondFailsAtOnce()
    {
        // Without setCreatedBond(true), the shadow's createBond returns false, so startPair
        // reports the failure before the test looks.
        WatchPairActivity activity = open();

        assertEquals(activity.getString(R.string.pair_fail), text(activity, R.id.message1TextView));
    }

    @Test
    public void watchOfAnotherAccountShowsTheResetVideoAndOffersAnAccountChange() throws Exception
    {
        // The host account is me while the watch's address is recorded under someone else, and the
        // watch is already bonded, so startPair goes straight to the account check, and the check
        // fails.
        hostPreferences().edit().putString("account", "me")
                .putString("bound_00:11:22:33:44:01", "someone else").commit();
        shadowOf(watch).setBondState(BluetoothDevice.BOND_BONDED);
        WatchPairActivity activity = open();

        assertEquals(AccountNotMatchFragment.class, fragment(activity));
        // The asset must be copied byte for byte into the files folder, and the VideoView must
        // play that copy.
        File video = new File(activity.getFilesDir(), "reset_watch.mp4");
        try (InputStream asset = activity.getAssets().open("reset_watch.mp4"))
        {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(video.toPath()));
        }
        VideoView videoView = (VideoView) activity.findViewById(R.id.resetWatchVideoView);
        assertEquals(video.getPath(), shadowOf(videoView).getVideoPath());

        // Retry, cancel and change account are tapped in turn on the same screen, and each start
        // is popped before the next tap.
        tap(activity, R.string.retry);
        assertEquals(WatchScanActivity.class.getName(),
                nextStarted(activity).getComponent().getClassName());
        tap(activity, R.string.cancel);
        assertEquals("com.tencent.tws.gdevicemanager.action.READY_PAIR",
                nextStarted(activity).getAction());
        // Changing account must clear the host's account and then hand over to READY_PAIR, as
        // cancel does.
        tap(activity, R.string.pair_change_account);
        assertNull(hostPreferences().getString("account", null));
        assertEquals("com.tencent.tws.gdevicemanager.action.READY_PAIR",
                nextStarted(activity).getAction());
    }

    @Test
    public void bluetoothTurnedOffWhilePairingEndsTheFlow()
    {
        shadowOf(watch).setCreatedBond(true);
        WatchPairActivity activity = open();

        // STATE_OFF makes the presenter cancel and the view end the flow, which finishes the
        // activity.
        bluetoothState(BluetoothAdapter.STATE_OFF);
        assertTrue(activity.isFinishing());
    }
}
