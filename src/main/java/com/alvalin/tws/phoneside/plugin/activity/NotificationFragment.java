/*
 * Shows a prompt to turn on notifications; tapping its text enables them through
 * NotificationHelper and then reports the confirmation to the hosting WatchPairActivity. The click
 * is wired in onActivityCreated, once the layout from onCreateView exists.
 */
package com.alvalin.tws.phoneside.plugin.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvalin.tws.phoneside.plugin.manager.NotificationHelper;
import com.alvalin.tws.phoneside.plugin.pair.R;
import com.tencent.tws.assistant.support.v4.app.Fragment;

import qrom.component.log.QRomLog;

public class NotificationFragment extends Fragment
{

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        QRomLog.w("NotificationFragment", "onActivityCreated");

        getView().findViewById(R.id.notificationTextView).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Notifications are switched on before the activity is told, and the activity is
                // reached by casting getActivity to WatchPairActivity.
                NotificationHelper.setEnabled(true);

                ((WatchPairActivity) getActivity()).onNotificationConfirmed();
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_notification, container, false);
    }

}
