/*
 * Robolectric tests of the watch scan screen. Each test starts the activity through start(), which
 * records scanStarted, so every deadline the tests use counts from that moment. The tests then
 * feed the screen Bluetooth state broadcasts and found devices through the ScreenTest helpers and
 * move the clock with later() or untilScanTime(). They check which views are shown, whether the
 * adapter is discovering, the pairing dialog, and the intent the screen starts. A fitting watch is
 * offered only once 3000 ms of the scan have passed: one found earlier waits, and one found later
 * shows at once.
 */
package com.alvalin.tws.phoneside.plugin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.alvalin.tws.phoneside.plugin.pair.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

// Instrumenting the screen's package puts its System.currentTimeMillis() on Robolectric's clock.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.alvalin.tws.phoneside.plugin")
public class WatchScanActivityTest extends ScreenTest
{
    /**
     * Its name makes it count as a fitting watch in these tests, unlike the "Phone" device below,
     * which leaves discovery running.
     */
    private final BluetoothDevice watch = device("00:11:22:33:44:01", "W1-0001");

    private ActivityController<WatchScanActivity> controller;
    /**
     * Uptime right after resume, the zero point that untilScanTime measures from.
     */
    private long scanStarted;

    private WatchScanActivity start(boolean bluetoothOn)
    {
        shadowOf(adapter).setEnabled(bluetoothOn);
        controller = Robolectric.buildActivity(WatchScanActivity.class).create().start()
                .postCreate(null).resume();
        // This is read before visible(), because the animation frames run there and move the
        // clock. Reading it after would shift every deadline later by however long those frames
        // took.
        scanStarted = SystemClock.uptimeMillis();
        // Robolectric runs the shown animation's frames here, which moves its clock on.
        controller.visible();
        return controller.get();
    }

    /** Lets the clock run until that long after the scan started. */
    private void untilScanTime(long millis)
    {
        // The call converts an offset from the scan start into a step from now. For example, with
        // scanStarted at 1000 and the clock at 1200 after the animation frames,
        // untilScanTime(3000) calls later(2800) and ends at 4000.
        later(scanStarted + millis - SystemClock.uptimeMillis());
    }

    private static String message(WatchScanActivity activity)
    {
        return ((TextView) activity.findViewById(R.id.messageTextView)).getText().toString();
    }

    @Test
    public void startHidesActionBarLoopsAnimationAndScansOnlyWithBluetoothOn()
    {
        WatchScanActivity activity = start(false);

        assertFalse(activity.getActionBar().isShowing());
        assertTrue(shown(activity, R.id.openBluetoothView));
        assertFalse(shown(activity, R.id.contentView));
        assertFalse(adapter.isDiscovering());

        // No state broadcast is sent here, so the pause/resume cycle is what brings the screen to
        // notice that Bluetooth is on.
        shadowOf(adapter).setEnabled(true);
        controller.pause().resume();
        assertTrue(shown(activity, R.id.contentView));
        assertFalse(shown(activity, R.id.openBluetoothView));
        assertTrue(adapter.isDiscovering());
        // The loading animation must loop without end while the scan runs.
        assertEquals(ValueAnimator.INFINITE,
                repeatCount((LottieAnimationView) activity.findViewById(R.id.pairLoadingView)));
    }

    @Test
    public void openBluetoothEnablesItAndTheStateReceiverFollowsOnAndOff()
    {
        WatchScanActivity activity = start(false);

        // Buttons are found by their text resource, not by a view id.
        tap(activity, R.string.open_bluetooth_btn_text);
        assertTrue(adapter.isEnabled());

        // The test delivers the STATE_ON broadcast itself. Enabling the adapter above only changes
        // its enabled flag.
        bluetoothState(BluetoothAdapter.STATE_ON);
        assertFalse(shown(activity, R.id.openBluetoothView));
        assertTrue(shown(activity, R.id.contentView));
        assertTrue(adapter.isDiscovering());

        // This moves past the 3000 ms mark so that the watch found next is offered at once instead
        // of waiting.
        later(3000);
        found(watch);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Turning Bluetooth off must dismiss an open offer and bring back the open-Bluetooth view.
        bluetoothState(BluetoothAdapter.STATE_OFF);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(shown(activity, R.id.openBluetoothView));

        // Back on, the new scan offers the watch again.
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        bluetoothState(BluetoothAdapter.STATE_ON);
        found(watch);
        // A different dialog object shows that the found receiver came back with the new scan and
        // built a fresh offer.
        assertTrue(first != ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void firstFittingWatchStopsTheScanAndIsOfferedThreeSecondsAfterItStarted()
    {
        WatchScanActivity activity = start(true);

        // A name that does not fit is ignored, and discovery keeps running.
        found(device("00:11:22:33:44:99", "Phone"));
        assertTrue(adapter.isDiscovering());
        found(watch);
        // A fitting watch stops discovery at once, but its offer waits for the 3000 ms mark.
        assertFalse(adapter.isDiscovering());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // This checks the boundary: at 2999 ms after the scan start there is still no dialog, and
        // at exactly 3000 ms the dialog is showing.
        untilScanTime(2999);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        untilScanTime(3000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog text is the request string formatted with the watch's Bluetooth name.
        assertEquals(activity.getString(R.string.pair_dialog_message_request, "W1-0001"),
                shadowOf(dialog).getMessage().toString());

        // The found receiver is gone: a second watch is not offered.
        found(device("00:11:22:33:44:02", "W1-0002"));
        // If the latest dialog is unchanged, no second offer was built.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void watchFoundAfterThreeSecondsIsOfferedAtOnce()
    {
        start(true);
        later(3000);
        found(watch);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void pauseDropsAPendingOffer()
    {
        start(true);

        // The watch is found before the 3000 ms mark, so its offer is still pending when the pause
        // comes.
        found(watch);
        controller.pause();
        later(3000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Offers the watch 3 s into a scan and answers the dialog with that button. */
    private WatchScanActivity answerOffer(int button)
    {
        WatchScanActivity activity = start(true);
        later(3000);
        found(watch);

        // idle() lets the work posted by the click run before the caller checks its results.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
        return activity;
    }

    @Test
    public void pairOpensThePairScreenWithTheDevice()
    {
        WatchScanActivity activity = answerOffer(DialogInterface.BUTTON_POSITIVE);
        Intent intent = nextStarted(activity);
        assertEquals(WatchPairActivity.class.getName(), intent.getComponent().getClassName());
        // The pair screen receives the same device under the "device" extra.
        assertEquals(watch, intent.getParcelableExtra("device"));
        // The scan screen closes once it has handed over to the pair screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelShowsRefreshAndATapOnTheContentScansAgain()
    {
        // Cancelling swaps the loading animation for the refresh icon, shows the third message,
        // hides the summary and leaves discovery stopped.
        WatchScanActivity activity = answerOffer(DialogInterface.BUTTON_NEGATIVE);
        ImageView refresh = (ImageView) activity.findViewById(R.id.pairImageView);
        assertTrue(shown(activity, R.id.pairImageView));
        assertEquals(R.drawable.pair_refresh, shadowOf(refresh.getDrawable()).getCreatedFromResId());
        assertFalse(shown(activity, R.id.pairLoadingView));
        assertEquals(activity.getString(R.string.pair_scan_message3), message(activity));
        assertFalse(shown(activity, R.id.messageTextViewSummary));
        assertFalse(adapter.isDiscovering());

        View content = activity.findViewById(R.id.contentView);
        // The tap restores the first message, the summary and the animation, and restarts
        // discovery.
        content.performClick();
        assertEquals(activity.getString(R.string.pair_scan_message1), message(activity));
        assertTrue(shown(activity, R.id.messageTextViewSummary));
        assertTrue(shown(activity, R.id.pairLoadingView));
        assertFalse(shown(activity, R.id.pairImageView));
        assertTrue(adapter.isDiscovering());
        // The content's click listener is removed after one tap, so a second tap cannot start
        // another scan.
        assertFalse(content.hasOnClickListeners());

        // The new scan offers the next watch found after its own 3 s.
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        later(3000);
        found(device("00:11:22:33:44:02", "W1-0002"));
        assertTrue(first != ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void deviceListLinkOpensTheList()
    {
        WatchScanActivity activity = start(true);

        tap(activity, R.string.pair_look_device_list);
        assertEquals(WatchListActivity.class.getName(),
                nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void cancelHandsOverToReadyPairAndStaysWhenNoneAnswers()
    {
        WatchScanActivity activity = start(true);
        tap(activity, R.string.cancel);
        // Cancel hands over to the host by starting the ready-pair action and then finishes.
        assertEquals("com.tencent.tws.gdevicemanager.action.READY_PAIR",
                nextStarted(activity).getAction());
        assertTrue(activity.isFinishing());

        // With activity checking on, Robolectric's startActivity throws ActivityNotFoundException
        // when no activity resolves the intent. This second run shows that the screen stays open
        // when the hand-over fails.
        shadowOf(app).checkActivities(true);
        activity = start(true);
        tap(activity, R.string.cancel);
        assertFalse(activity.isFinishing());
    }
}
