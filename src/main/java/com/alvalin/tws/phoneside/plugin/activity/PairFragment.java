/*
 * Runs the Bluetooth pairing step for the device passed in the fragment arguments under "device",
 * acting as the PairView that a BluetoothPairPresenter drives. onActivityCreated reads the device,
 * wires the views, then creates the presenter and starts pairing. The presenter calls back through
 * showPairing, showPairSuccess, showState, goToNotification and cancelPairing. Those callbacks
 * change the animation and messages, or ask WatchPairActivity to show another fragment or finish.
 * The presenter is cancelled when the user taps cancel and again in onDestroy.
 */
package com.alvalin.tws.phoneside.plugin.activity;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.alvalin.tws.phoneside.plugin.presenter.BluetoothPairPresenter;
import com.alvalin.tws.phoneside.plugin.presenter.PairPresenter;
import com.alvalin.tws.phoneside.plugin.view.PairView;
import com.alvalin.tws.phoneside.plugin.pair.R;
import com.tencent.tws.assistant.support.v4.app.Fragment;

import qrom.component.log.QRomLog;

public class PairFragment extends Fragment implements PairView
{

    private LottieAnimationView animationView;
    private TextView cancelText;
    private TextView message1Text;
    private TextView message2Text;
    private View bottomLayout;

    private PairPresenter pairPresenter;
    private BluetoothDevice device;
    private WatchPairActivity pairActivity;

    /**
     * showPairing sets both flags false; showPairSuccess sets paired to true.
     */
    boolean pairing = false;
    boolean paired = false;

    /**
     * Needs the inflated layout, so it runs from onActivityCreated; it starts the looping loading
     * animation that the other states replace.
     */
    private void initViews()
    {
        cancelText = (TextView) findView(R.id.cancelTextView);

        animationView = (LottieAnimationView) findView(R.id.pairImageView);
        message1Text = (TextView) findView(R.id.message1TextView);
        message2Text = (TextView) findView(R.id.message2TextView);
        bottomLayout = findView(R.id.bottomLayout);
        animationView.setAnimation("pair_loading.json");
        animationView.loop(true);
        animationView.playAnimation();

        cancelText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Pairing is stopped through the presenter before the activity is asked to cancel.
                pairPresenter.cancel();

                pairActivity.cancelPair();
            }
        });

        // Retry opens a fresh scan screen and finishes the pairing activity.
        findView(R.id.retryTextView).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(pairActivity, WatchScanActivity.class);
                startActivity(intent);
                pairActivity.finish();

            }

        });

        findView(R.id.pairHelpTextView).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(pairActivity, PairHelpActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public Context provideContext()
    {
        return getActivity();
    }

    /**
     * The cancel text is made visible for every state. An account mismatch passes these same
     * arguments, device included, to AccountNotMatchFragment. Any other state plays the fail
     * animation once, shows the fail message and shows the bottom layout.
     */
    @Override
    public void showState(int state)
    {
        cancelText.setVisibility(View.VISIBLE);

        switch (state)
        {
        // An account mismatch leads to its own screen, any other state to the failure view
        case BluetoothPairPresenter.STATE_ACCOUNT_NOT_MATCH:
            navigateTo(AccountNotMatchFragment.class, getArguments());
            break;
        default:
            bottomLayout.setVisibility(View.VISIBLE);
            animationView.setAnimation("pair_fail.json");
            animationView.loop(false);
            animationView.playAnimation();
            message1Text.setText(R.string.pair_fail);
            message2Text.setVisibility(View.GONE);
            break;
        }
    }

    /**
     * Fragment switching is left to the hosting activity.
     */
    public void navigateTo(Class<?> cls, Bundle arguments)
    {
        pairActivity.showFragment(cls, arguments);
    }

    protected View findView(int id)
    {
        return getView().findViewById(id);
    }

    /**
     * The layout is reset for an attempt in progress: the bottom layout is hidden, and the second
     * message is formatted with the device name.
     */
    @Override
    public void showPairing()
    {
        QRomLog.i("TAG", "onShowPairing " + device.getName());

        pairing = false;

        cancelText.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.GONE);
        message1Text.setVisibility(View.VISIBLE);
        message2Text.setVisibility(View.VISIBLE);
        message1Text.setText(R.string.pair_pairing);
        message2Text.setText(getActivity().getResources().getString(R.string.pair_pairing_device,
                device.getName()));
        paired = false;

    }

    /**
     * Cancel is hidden once pairing succeeded, and the end animation plays once instead of
     * looping.
     */
    @Override
    public void showPairSuccess()
    {
        QRomLog.i("TAG", "onShowPairedSuccess " + device.getName());

        cancelText.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);
        message1Text.setVisibility(View.VISIBLE);
        message2Text.setVisibility(View.GONE);
        message1Text.setText(R.string.pair_success);

        paired = true;

        animationView.setAnimation("pair_end.json");
        animationView.loop(false);
        animationView.playAnimation();
    }

    /**
     * The same arguments, including the device, are passed on to the notification step.
     */
    @Override
    public void goToNotification()
    {
        navigateTo(NotificationFragment.class, getArguments());
    }

    /**
     * A presenter-driven stop calls finishPairing, while the cancel button calls cancelPair.
     */
    @Override
    public void cancelPairing(){
        pairActivity.finishPairing();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        QRomLog.w("PairFragment", "onActivityCreated");

        // The activity and device must be set, and the views found, before startPair, because the
        // presenter's callbacks use all three.
        pairActivity = (WatchPairActivity) getActivity();
        device = getArguments().getParcelable("device");

        initViews();

        pairPresenter = new BluetoothPairPresenter(this);
        pairPresenter.startPair(device);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_pair, container, false);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Pairing is cancelled when the fragment is destroyed; after a cancel tap this is the
        // second cancel call.
        pairPresenter.cancel();
    }
}
