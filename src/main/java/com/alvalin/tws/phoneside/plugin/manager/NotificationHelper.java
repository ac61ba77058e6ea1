/*
 * A single setter that stores the flag under notification_enabled in the pair_plugin preferences
 * of the host's application context.
 */
package com.alvalin.tws.phoneside.plugin.manager;

import android.content.Context;

import com.tencent.tws.framework.global.GlobalObj;

/**
 * The plug-in's notification setting, kept in its preferences.
 */
public class NotificationHelper
{
    public static final String PREFERENCES = "pair_plugin";
    public static final String KEY_ENABLED = "notification_enabled";

    public static void setEnabled(boolean enabled)
    {
        // apply updates the in-memory value at once and writes it to disk in the background.
        GlobalObj.g_appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_ENABLED, enabled).apply();
    }
}
