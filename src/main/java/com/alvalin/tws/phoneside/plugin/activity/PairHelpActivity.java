/*
 * A static screen: onCreate sets the help title and inflates the help layout, with no state or
 * callbacks.
 */
package com.alvalin.tws.phoneside.plugin.activity;

import android.os.Bundle;

import com.alvalin.tws.phoneside.plugin.pair.R;

/**
 * Tips for a watch that does not pair.
 */
public class PairHelpActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(R.string.pair_watch_help_title);
        setContentView(R.layout.activity_pair_help);
    }
}
