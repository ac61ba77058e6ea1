/*
 * Callbacks through which a presenter asks the screen for a Context and has it show pairing,
 * success, the notification step, a failure state or a cancel.
 */
package com.alvalin.tws.phoneside.plugin.view;

import android.content.Context;

/**
 * What a PairPresenter reports to the pairing screen.
 */
public interface PairView
{
    Context provideContext();

    /** State 5 is an account mismatch; any other state is a failure. */
    void showState(int state);

    void showPairing();

    void showPairSuccess();

    void goToNotification();

    /** Pairing stopped, for example because Bluetooth was turned off. */
    void cancelPairing();
}
