// Stand-in for the host UI framework's activity: its action bar is the platform one.
package com.tencent.tws.assistant.app;

import android.app.ActionBar;
import android.app.Activity;

public class TwsActivity extends Activity
{
    public ActionBar getTwsActionBar()
    {
        return getActionBar();
    }
}
