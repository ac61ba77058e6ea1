/*
 * Gives every plug-in screen the shared cancel action, which leaves the pairing flow for the host.
 */
package com.alvalin.tws.phoneside.plugin.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;

import com.tencent.tws.assistant.app.TwsActivity;

/**
 * Base of the plug-in's activities, on the host UI framework's activity.
 */
public class BaseActivity extends TwsActivity
{
    /**
     * Hands over to the host's READY_PAIR screen. finish runs only if the READY_PAIR activity
     * started. If nothing handles the action, this screen stays.
     */
    public void onCancelClick(View view)
    {
        // The intent names only an action, so the system resolves the screen from whatever
        // component declares that action.
        Intent intent = new Intent("com.tencent.tws.gdevicemanager.action.READY_PAIR");
        try
        {
            startActivity(intent);
            finish();
        } catch (ActivityNotFoundException e)
        {
            e.printStackTrace();
        }
    }
}
