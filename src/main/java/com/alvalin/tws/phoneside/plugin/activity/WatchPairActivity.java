/*
 * Hosts the pairing fragments in fragmentContent and gives them their exits. onCreate copies the
 * intent's device into PairFragment's arguments, showFragment swaps fragments, and the remaining
 * methods either hand over to READY_PAIR or just finish.
 */
package com.alvalin.tws.phoneside.plugin.activity;

import android.app.Fragment;
import android.os.Bundle;

import com.alvalin.tws.phoneside.plugin.pair.R;

/**
 * Holds the pair flow's fragments: PairFragment first, then the account mismatch or the
 * notification step. The device to pair comes under "device".
 */
public class WatchPairActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_pair);

        Bundle arguments = new Bundle();
        arguments.putParcelable("device", getIntent().getParcelableExtra("device"));
        showFragment(PairFragment.class, arguments);
    }

    /** Puts a new fragment of the class, with the arguments, in place of the current one. */
    public void showFragment(Class<?> cls, Bundle arguments)
    {
        Fragment fragment = Fragment.instantiate(this, cls.getName(), arguments);
        // commit runs the replace later on the main thread, so the new fragment cannot be found
        // until the looper has run.
        getFragmentManager().beginTransaction().replace(R.id.fragmentContent, fragment).commit();
    }

    public void cancelPair()
    {
        // onCancelClick does not use its View, so passing null is fine here.
        onCancelClick(null);
    }

    /** Runs after the sign-out: the host's READY_PAIR screen asks for an account. */
    public void switchAccount()
    {
        onCancelClick(null);
    }

    public void finishPairing()
    {
        finish();
    }

    public void onNotificationConfirmed()
    {
        finish();
    }
}
