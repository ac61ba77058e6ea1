/*
 * Base for the Robolectric screen tests. Before each test it makes AsyncTasks run inline and
 * writes model W1 into the host preferences. Its helpers create named shadow devices, deliver
 * broadcasts, advance the clock, find and click views by text, read a Lottie animation's repeat
 * count and pop started intents. Every helper that acts ends by running the main looper, so the
 * screen's reaction is visible to the next assertion.
 */
package com.alvalin.tws.phoneside.plugin.activity;

import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.tencent.tws.framework.HostApplication;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * What the screen tests share: the host's chosen model "W1", Bluetooth, and a user's taps.
 */
public abstract class ScreenTest
{
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final BluetoothAdapter adapter =
            app.getSystemService(BluetoothManager.class).getAdapter();

    @Before
    public void setUpHost()
    {
        // Lottie loads its animations in an AsyncTask: run those at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // commit writes synchronously, so the model is in place before the test builds an
        // activity.
        hostPreferences().edit().putString("device_model", "W1").commit();
    }

    protected android.content.SharedPreferences hostPreferences()
    {
        return app.getSharedPreferences(HostApplication.PREFERENCES, Context.MODE_PRIVATE);
    }

    protected static BluetoothDevice device(String address, String name)
    {
        // Devices compare equal by address, so two devices made with the same address count as one
        // watch.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    protected void broadcast(Intent intent)
    {
        // Receivers run on the paused main looper, so the broadcast has no effect until idle runs
        // it.
        app.sendBroadcast(intent);
        idle();
    }

    protected void found(BluetoothDevice device)
    {
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE,
                device));
    }

    protected void bluetoothState(int state)
    {
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }

    protected static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void later(long millis)
    {
        // Advances the clock by millis and runs whatever falls due, such as postDelayed callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static boolean shown(Activity activity, int id)
    {
        // Checks only this view's own visibility, whereas find needs the whole chain of ancestors
        // shown.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps the shown view with that text, as a user would. */
    protected static void tap(Activity activity, int textId)
    {
        View view = find(activity.getWindow().getDecorView(), activity.getString(textId));
        if (view == null)
        {
            throw new AssertionError("no view shows " + activity.getString(textId));
        }
        view.performClick();
        idle();
    }

    private static View find(View view, String text)
    {
        // The search is depth-first in child order, a hidden view hides its whole subtree, and the
        // first match wins, so of two views with the same text the earlier one is tapped.
        if (!view.isShown())
        {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
        {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    /** The repeat count that the view's animation was given: ValueAnimator.INFINITE loops. */
    protected static int repeatCount(LottieAnimationView view)
    {
        try
        {
            // Reads the private animator field of the view's drawable by reflection; if that field
            // is not found, the helper throws an AssertionError.
            Field field = view.getDrawable().getClass().getDeclaredField("animator");
            field.setAccessible(true);
            return shadowOf((ValueAnimator) field.get(view.getDrawable())).getActualRepeatCount();
        } catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    protected static Intent nextStarted(Activity activity)
    {
        // Pops from Robolectric's queue of started intents, so successive calls return successive
        // starts, and null once none are left.
        return shadowOf(activity).getNextStartedActivity();
    }
}
